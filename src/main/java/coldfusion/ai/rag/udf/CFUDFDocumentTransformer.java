/*
 * Adapts a one-argument ColdFusion UDF into a document transformer. Each CFDocument is converted
 * to a Struct and passed to the UDF. The Struct the UDF returns is turned back into a document
 * whose metadata is merged over the original's. Batch calls run documents one at a time and log
 * progress. Async calls submit one task per document plus a collector task that gathers the
 * results in input order. Every failure surfaces as DocumentTransformationException.
 */
package coldfusion.ai.rag.udf;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.rag.exception.DocumentTransformationException;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Executor;
import coldfusion.runtime.async.Future;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CFUDFDocumentTransformer extends AbstractUDFWrapper {

    public CFUDFDocumentTransformer(UDFMethod udfClosure,
            FusionContext fusionContext,
            NeoPageContext pageContext) {
        super(udfClosure, fusionContext, pageContext);

        int count = getUDFParameterCount(udfClosure);
        // The UDF must declare exactly one parameter. A null or unreadable UDF counts as 0 and is
        // rejected, although the base constructor has already logged its creation.
        if (count != 1) {
            String msg = RAGException.getMessage(
                    "DOC_TRANSFORMER_UDF_ONE_PARAM_REQUIRED", count);
            throw new DocumentTransformationException(msg);
        }
    }

    public CFDocument transform(CFDocument document) {
        long startTime = System.currentTimeMillis();

        try {
            RAGLogger.logDebug(getComponentType(), "TRANSFORM", "DOC_TRANSFORMER_SINGLE_TRANSFORM");

            Struct cfStruct = CFTypeConverter.cfDocumentToStruct(document);

            Object[] args = {cfStruct};
            // A result that is not a Struct fails this cast. The ClassCastException is caught
            // below and wrapped.
            Struct resultStruct = (Struct) executeUDFSync(args);

            CFDocument transformedDoc = structToCFDocumentWithMerge(resultStruct, document);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logDebug(getComponentType(), "TRANSFORM", "DOC_TRANSFORMER_SINGLE_COMPLETE", duration);

            return transformedDoc;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(getComponentType(), "TRANSFORM", "DOC_TRANSFORMER_SINGLE_ERROR", e.getMessage());
            throw wrapException(e);
        }
    }

    public List<CFDocument> transformAll(List<CFDocument> documents) {
        long startTime = System.currentTimeMillis();

        try {
            // A null list throws here, inside the try, so it is also reported as
            // DocumentTransformationException.
            RAGLogger.logInfo(getComponentType(), "TRANSFORM", "DOC_TRANSFORMER_TRANSFORM_START", documents.size());

            List<CFDocument> transformed = new ArrayList<>(documents.size());

            int processed = 0;
            int lastLoggedProgress = 0;

            for (CFDocument doc : documents) {
                // Each document goes through the sync transform. Its failure is already a
                // DocumentTransformationException and is rethrown as is by wrapException.
                CFDocument transformedDoc = transform(doc);
                transformed.add(transformedDoc);

                processed++;
                // Progress is logged each time it rises at least ten points past the last logged
                // value. For example, with 25 documents, the third gives 300/25 = 12% and is
                // logged. The next log needs at least 22%, which comes at the sixth document
                // (24%). An empty list never enters the loop, so this division cannot be by zero.
                int progressPercentage = (processed * 100) / documents.size();

                if (progressPercentage >= lastLoggedProgress + 10) {
                    RAGLogger.logDebug(getComponentType(), "TRANSFORM", "DOC_TRANSFORMER_PROGRESS",
                            progressPercentage, processed, documents.size());
                    lastLoggedProgress = progressPercentage;
                }
            }

            long duration = System.currentTimeMillis() - startTime;
            // The zero-size guard keeps an empty batch from dividing by zero.
            long avgDuration = documents.size() > 0 ? duration / documents.size() : 0;
            RAGLogger.logInfo(getComponentType(), "TRANSFORM", "DOC_TRANSFORMER_TRANSFORM_COMPLETE",
                    documents.size(), duration, avgDuration);

            return transformed;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(getComponentType(), "TRANSFORM", "DOC_TRANSFORMER_TRANSFORM_ERROR", duration,
                    e.getMessage());
            throw wrapException(e);
        }
    }

    public Future transformAsync(CFDocument document) {
        try {
            RAGLogger.logDebug(getComponentType(), "ASYNC", "DOC_TRANSFORMER_ASYNC_START", 1);

            Struct cfStruct = CFTypeConverter.cfDocumentToStruct(document);

            Object[] args = {cfStruct};

            // Conversion and metadata merging run on the executor thread, using the original
            // document captured here.
            return executeUDFAsync(args, (result) -> {
                Struct resultStruct = (Struct) result;
                return structToCFDocumentWithMerge(resultStruct, document);
            });

        } catch (Exception e) {
            RAGLogger.logError(getComponentType(), "ASYNC", "DOC_TRANSFORMER_SINGLE_ERROR", e.getMessage());
            throw wrapException(e);
        }
    }

    public Future transformAllAsync(List<CFDocument> documents) {
        try {
            RAGLogger.logInfo(getComponentType(), "ASYNC", "DOC_TRANSFORMER_ASYNC_START", documents.size());

            List<Future> futures = new ArrayList<>(documents.size());
            for (CFDocument doc : documents) {
                // All per-document tasks are submitted before the collector task, so the documents
                // can run concurrently.
                futures.add(transformAsync(doc));
            }

            // The collector occupies an executor task while it waits on each per-document future
            // in list order. The aggregated list therefore keeps the input order.
            java.util.concurrent.Future<List<CFDocument>> javaFuture =
                    Executor.getInstance().submit(() -> {
                        List<CFDocument> results = new ArrayList<>(futures.size());
                        for (Future future : futures) {
                            results.add((CFDocument) future.get());
                        }
                        return results;
                    });

            return new Future(javaFuture);

        } catch (Exception e) {
            RAGLogger.logError(getComponentType(), "ASYNC", "DOC_TRANSFORMER_TRANSFORM_ERROR", 0, e.getMessage());
            throw wrapException(e);
        }
    }


    /**
     * The text always comes from the UDF result. Metadata starts from the original, and the
     * result's keys overwrite it. For example, an original {source=a, page=1} and a result
     * {page=2} give {source=a, page=2}. Keys the UDF drops are kept, not removed.
     */
    private CFDocument structToCFDocumentWithMerge(Struct resultStruct, CFDocument originalDoc) {
        CFDocument converted = CFTypeConverter.structToCFDocumentValidated(resultStruct);

        Map<String, Object> mergedMetadata = new HashMap<>(originalDoc.getMetadata());
        mergedMetadata.putAll(converted.getMetadata());

        return new CFDocument(converted.getText(), mergedMetadata);
    }

    @Override
    protected String getComponentType() {
        return "DocumentTransformer";
    }

    @Override
    protected RuntimeException wrapException(Throwable e) {
        // An existing DocumentTransformationException is returned as is, so the batch method does
        // not wrap the single-document error twice.
        if (e instanceof DocumentTransformationException) {
            return (DocumentTransformationException) e;
        }
        return new DocumentTransformationException(
                "Document transformation failed: " + e.getMessage(), e);
    }
}
