package coldfusion.ai.batch.adapter;

import coldfusion.ai.batch.BatchItem;
import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.loader.impl.AbstractDocumentLoader;
import coldfusion.ai.rag.exception.RAGException;

/**
 * Batch item adapter for document loading and processing.
 * Wraps SourceDescriptor and optional CFDocument for batch processing.
 */
public class DocumentBatchItem implements BatchItem<CFDocument> {

    private final AbstractDocumentLoader.SourceDescriptor source;
    private CFDocument document;

    /**
     * Create batch item with source descriptor only.
     *
     * @param source Source descriptor for the document
     */
    public DocumentBatchItem(AbstractDocumentLoader.SourceDescriptor source) {
        if (source == null) {
            throw new IllegalArgumentException(RAGException.getMessage("BATCH_SOURCE_DESCRIPTOR_NULL"));
        }
        this.source = source;
    }

    /**
     * Create batch item with source descriptor and document.
     *
     * @param source Source descriptor
     * @param document Loaded document
     */
    public DocumentBatchItem(AbstractDocumentLoader.SourceDescriptor source, CFDocument document) {
        if (source == null) {
            throw new IllegalArgumentException(RAGException.getMessage("BATCH_SOURCE_DESCRIPTOR_NULL"));
        }
        this.source = source;
        this.document = document;
    }

    /**
     * Get unique identifier from source descriptor.
     *
     * @return Source identifier
     */
    @Override
    public String getIdentifier() {
        return source.getIdentifier();
    }

    /**
     * Get loaded document data.
     *
     * @return Loaded document, or null if not yet loaded
     */
    @Override
    public CFDocument getData() {
        return document;
    }

    /**
     * Set loaded document data.
     *
     * @param document Document to set
     */
    @Override
    public void setData(CFDocument document) {
        this.document = document;
    }

    /**
     * Get source descriptor.
     *
     * @return Source descriptor
     */
    public AbstractDocumentLoader.SourceDescriptor getSource() {
        return source;
    }

    @Override
    public String toString() {
        return String.format("DocumentBatchItem{source=%s, processed=%s}",
            source.getIdentifier(), isProcessed());
    }
}
