package coldfusion.ai.batch.adapter;

import coldfusion.ai.batch.BatchItemReader;
import coldfusion.ai.data.loader.impl.AbstractDocumentLoader;
import coldfusion.ai.rag.exception.RAGException;

import java.util.Iterator;
import java.util.List;

/**
 * Batch reader adapter for document sources.
 * Wraps a list of SourceDescriptor objects for batch processing.
 */
public class DocumentBatchReader implements BatchItemReader<DocumentBatchItem> {

    private final Iterator<AbstractDocumentLoader.SourceDescriptor> sourceIterator;
    private final int totalSources;
    private int readCount = 0;

    /**
     * Create reader with list of source descriptors.
     *
     * @param sources List of source descriptors to read
     */
    public DocumentBatchReader(List<AbstractDocumentLoader.SourceDescriptor> sources) {
        if (sources == null) {
            throw new IllegalArgumentException(RAGException.getMessage("BATCH_SOURCES_NULL"));
        }
        this.sourceIterator = sources.iterator();
        this.totalSources = sources.size();
    }

    /**
     * Read next source descriptor and wrap in batch item.
     *
     * @return Next document batch item, or null if no more sources
     * @throws Exception if reading fails
     */
    @Override
    public DocumentBatchItem read() throws Exception {
        if (!sourceIterator.hasNext()) {
            return null; // End of items
        }

        AbstractDocumentLoader.SourceDescriptor source = sourceIterator.next();
        readCount++;

        return new DocumentBatchItem(source);
    }

    /**
     * Get total number of sources.
     *
     * @return Total sources count
     */
    public int getTotalSources() {
        return totalSources;
    }

    /**
     * Get number of sources read so far.
     *
     * @return Read count
     */
    public int getReadCount() {
        return readCount;
    }

    /**
     * Check if more sources are available.
     *
     * @return true if more sources remain
     */
    public boolean hasMore() {
        return sourceIterator.hasNext();
    }
}
