/*
 * Full loader contract behind the CFML wrapper, covering eager list loading, streaming through a
 * DocumentIterator, counting, loading one source, discovering sources and closing with no checked
 * exceptions. It also defines BatchLoadResult, a value type for one batch of documents.
 */
package coldfusion.ai.data.loader;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.loader.impl.AbstractDocumentLoader;
import coldfusion.runtime.Struct;

import java.util.List;

public interface InternalDocumentLoader extends AutoCloseable {
    List<CFDocument> loadDocumentsInternal(Struct config);
    DocumentIterator createDocumentIterator(Struct config);
    long getTotalDocumentCount(Struct config);
    Struct getStats();
    CFDocument loadDocument(AbstractDocumentLoader.SourceDescriptor source);
    List<AbstractDocumentLoader.SourceDescriptor> discoverAllSources(Struct config);
    @Override
    void close();
    long getDocumentProcessed();

    /**
     * Pairs one batch's documents with skip and failure counts, an int index and a more-data flag;
     * the fields are final, but the list is kept exactly as passed in, not copied.
     */
    class BatchLoadResult {
        private final List<CFDocument> documents;
        private final long skippedCount;
        private final long failedCount;
        private final int nextIndex;
        private final boolean hasMore;

        public BatchLoadResult(List<CFDocument> documents, long skippedCount, long failedCount, int nextIndex, boolean hasMore) {
            this.documents = documents;
            this.skippedCount = skippedCount;
            this.failedCount = failedCount;
            this.nextIndex = nextIndex;
            this.hasMore = hasMore;
        }

        public List<CFDocument> getDocuments() { return documents; }
        public long getSkippedCount() { return skippedCount; }
        public long getFailedCount() { return failedCount; }
        public int getNextIndex() { return nextIndex; }
        public boolean hasMore() { return hasMore; }
    }
}
