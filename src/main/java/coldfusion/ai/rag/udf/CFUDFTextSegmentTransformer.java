/*
 * Adapts a two-argument ColdFusion UDF into a text-segment transformer. The UDF receives the
 * parent document as a Struct, or null when there is no document, followed by the segment as a
 * Struct. Its returned Struct becomes a new segment whose metadata is merged over the original's.
 * Single, batch and async entry points share this flow. The batch methods pass the same document
 * with every segment. All failures surface as TextSegmentTransformationException.
 */
package coldfusion.ai.rag.udf;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.exception.TextSegmentTransformationException;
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

public class CFUDFTextSegmentTransformer extends AbstractUDFWrapper {

    public CFUDFTextSegmentTransformer(UDFMethod udfClosure,
            FusionContext fusionContext,
            NeoPageContext pageContext) {
        super(udfClosure, fusionContext, pageContext);

        int count = getUDFParameterCount(udfClosure);
        // The UDF must declare exactly two parameters, in the order document then segment. A null
        // or unreadable UDF counts as 0 and is rejected, and the error message reports the count
        // found.
        if (count != 2) {
            String base = RAGException.getMessage("SEG_TRANSFORMER_UDF_TWO_PARAMS_REQUIRED");
            throw new TextSegmentTransformationException(base + " Found: " + count + " parameter(s).");
        }
    }

    public CFTextSegment transform(CFTextSegment textSegment) {
        // Without a document, the UDF's first argument is null.
        return transform(textSegment, null);
    }

    public CFTextSegment transform(CFTextSegment textSegment, CFDocument document) {
        long startTime = System.currentTimeMillis();

        try {
            RAGLogger.logDebug(getComponentType(), "TRANSFORM", "SEG_TRANSFORMER_SINGLE_TRANSFORM");

            Struct cfDocStruct = (document != null ? CFTypeConverter.cfDocumentToStruct(document) : null);

            Struct cfSegmentStruct = CFTypeConverter.cfSegmentToStruct(textSegment);

            // The order is fixed: the document Struct first, then the segment Struct. This matches
            // the two-parameter rule checked in the constructor.
            Object[] args = {cfDocStruct, cfSegmentStruct};
            // A result that is not a Struct fails this cast and is reported through wrapException.
            Struct resultStruct = (Struct) executeUDFSync(args);

            CFTextSegment transformedSegment = structToCFSegmentWithMerge(resultStruct, textSegment);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logDebug(getComponentType(), "TRANSFORM", "SEG_TRANSFORMER_SINGLE_COMPLETE", duration);

            return transformedSegment;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(getComponentType(), "TRANSFORM", "SEG_TRANSFORMER_SINGLE_ERROR", e.getMessage());
            throw wrapException(e);
        }
    }

    public List<CFTextSegment> transformAll(List<CFTextSegment> textSegments) {
        return transformAll(textSegments, null);
    }

    public List<CFTextSegment> transformAll(List<CFTextSegment> textSegments, CFDocument document) {
        long startTime = System.currentTimeMillis();

        try {
            // A null list throws here, inside the try, and is reported as
            // TextSegmentTransformationException.
            RAGLogger.logInfo(getComponentType(), "TRANSFORM", "SEG_TRANSFORMER_TRANSFORM_START",
                    textSegments.size());

            List<CFTextSegment> transformed = new ArrayList<>(textSegments.size());

            int processed = 0;
            int lastLoggedProgress = 0;

            for (CFTextSegment segment : textSegments) {
                // Every segment in the batch is transformed against the same parent document, or
                // against null.
                CFTextSegment transformedSegment = transform(segment, document);
                transformed.add(transformedSegment);

                processed++;
                // Progress is logged each time it rises at least ten points past the last logged
                // value. For example, with 40 segments, the fourth gives 10% and is logged, and
                // the next log comes at the eighth segment (20%). An empty list never reaches this
                // division.
                int progressPercentage = (processed * 100) / textSegments.size();

                if (progressPercentage >= lastLoggedProgress + 10) {
                    RAGLogger.logDebug(getComponentType(), "TRANSFORM", "SEG_TRANSFORMER_PROGRESS",
                            progressPercentage, processed, textSegments.size());
                    lastLoggedProgress = progressPercentage;
                }
            }

            long duration = System.currentTimeMillis() - startTime;
            // The zero-size guard keeps an empty batch from dividing by zero.
            long avgDuration = textSegments.size() > 0 ? duration / textSegments.size() : 0;
            RAGLogger.logInfo(getComponentType(), "TRANSFORM", "SEG_TRANSFORMER_TRANSFORM_COMPLETE",
                    textSegments.size(), duration, avgDuration);

            return transformed;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(getComponentType(), "TRANSFORM", "SEG_TRANSFORMER_TRANSFORM_ERROR",
                    duration, e.getMessage());
            throw wrapException(e);
        }
    }

    public Future transformAsync(CFTextSegment textSegment, CFDocument document) {
        try {
            RAGLogger.logDebug(getComponentType(), "ASYNC", "SEG_TRANSFORMER_ASYNC_START", 1);

            // The document and segment are converted on the calling thread before submission, so
            // conversion errors are thrown synchronously from this method.
            Struct cfDocStruct = (document != null ? CFTypeConverter.cfDocumentToStruct(document) : null);

            Struct cfSegmentStruct = CFTypeConverter.cfSegmentToStruct(textSegment);

            Object[] args = {cfDocStruct, cfSegmentStruct};

            return executeUDFAsync(args, (result) -> {
                Struct resultStruct = (Struct) result;
                // The merge runs on the executor thread against the original segment captured by
                // this lambda.
                return structToCFSegmentWithMerge(resultStruct, textSegment);
            });

        } catch (Exception e) {
            RAGLogger.logError(getComponentType(), "ASYNC", "SEG_TRANSFORMER_SINGLE_ERROR", e.getMessage());
            throw wrapException(e);
        }
    }

    /**
     * Submits one task per segment first. It then submits a collector task that waits on each
     * future in list order, so the returned list matches the input order.
     */
    public Future transformAllAsync(List<CFTextSegment> textSegments, CFDocument document) {
        try {
            RAGLogger.logInfo(getComponentType(), "ASYNC", "SEG_TRANSFORMER_ASYNC_START", textSegments.size());

            List<Future> futures = new ArrayList<>(textSegments.size());
            for (CFTextSegment segment : textSegments) {
                futures.add(transformAsync(segment, document));
            }

            java.util.concurrent.Future<List<CFTextSegment>> javaFuture =
                    Executor.getInstance().submit(() -> {
                        List<CFTextSegment> results = new ArrayList<>(futures.size());
                        for (Future future : futures) {
                            results.add((CFTextSegment) future.get());
                        }
                        return results;
                    });

            return new Future(javaFuture);

        } catch (Exception e) {
            // The logged duration is fixed at 0 because this method keeps no start time.
            RAGLogger.logError(getComponentType(), "ASYNC", "SEG_TRANSFORMER_TRANSFORM_ERROR", 0, e.getMessage());
            throw wrapException(e);
        }
    }

    /**
     * The text always comes from the UDF result. The result's metadata keys overwrite the
     * original's, and the original's other keys are kept. For example, {lang=en, idx=3} merged
     * with {idx=4} gives {lang=en, idx=4}.
     */
    private CFTextSegment structToCFSegmentWithMerge(Struct resultStruct, CFTextSegment originalSegment) {
        CFTextSegment converted = CFTypeConverter.structToCFSegmentValidated(resultStruct);

        Map<String, Object> mergedMetadata = new HashMap<>(originalSegment.getMetadata());
        mergedMetadata.putAll(converted.getMetadata());

        return new CFTextSegment(converted.getText(), mergedMetadata);
    }

    @Override
    protected String getComponentType() {
        return "TextSegmentTransformer";
    }

    @Override
    protected RuntimeException wrapException(Throwable e) {
        // An existing TextSegmentTransformationException is returned unchanged, so errors from
        // transform are not wrapped twice by the batch method.
        if (e instanceof TextSegmentTransformationException) {
            return (TextSegmentTransformationException) e;
        }
        return new TextSegmentTransformationException(
                "Text segment transformation failed: " + e.getMessage(), e);
    }
}
