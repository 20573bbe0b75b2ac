/*
 * Pull-based source of CFDocument values that also exposes loading counters; it is AutoCloseable,
 * and its close may throw checked exceptions.
 */
package coldfusion.ai.data.loader;

import coldfusion.ai.data.document.CFDocument;

public interface DocumentIterator extends AutoCloseable {
    boolean hasNext();
    CFDocument next();
    long getEstimatedTotal();
    long getLoadedCount();
    long getSourceProcessed();
    long getFailedCount();
    long getSkippedCount();
    long getActualDocumentCount();
    @Override
    void close() throws Exception;
}
