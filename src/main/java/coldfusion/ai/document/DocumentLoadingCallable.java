/*
 * Wraps one document-loading run as a Callable: it delegates to the processing service singleton,
 * and on failure logs the error with elapsed time and rethrows it.
 */
package coldfusion.ai.document;

import coldfusion.ai.data.loader.InternalDocumentLoader;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.concurrent.Callable;

class DocumentLoadingCallable implements Callable<Array> {
    private final Struct config;
    private final InternalDocumentLoader loader;
    private final String userId;
    /**
     * Supplied by the creator rather than read in call, so durations count from that moment.
     */
    private final long startTime;

    DocumentLoadingCallable(Struct config, InternalDocumentLoader loader, String userId, long startTime) {
        this.config = config;
        this.loader = loader;
        this.userId = userId;
        this.startTime = startTime;
    }

    @Override
    public Array call() throws Exception {
        try {
            return DocumentProcessingServiceImpl.getInstance().executeDocumentLoading(loader, config, startTime, "LOAD_DOCUMENTS_ASYNC", userId);
        } catch (Exception e) {
            long totalDuration = System.currentTimeMillis() - startTime;
            RAGLogger.logError("DocumentProcessingServiceImpl", "LOAD_DOCUMENTS_ASYNC", "DPS_OPERATION_FAILED", e, totalDuration, e.getMessage());
            // Rethrown after logging so the caller, or a Future wrapping this task, still sees the
            // failure.
            throw e;
        }
    }
}
