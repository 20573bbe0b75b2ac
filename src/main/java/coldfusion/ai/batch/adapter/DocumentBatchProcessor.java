package coldfusion.ai.batch.adapter;

import coldfusion.ai.batch.BatchItemProcessor;
import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.loader.impl.AbstractDocumentLoader;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.runtime.Struct;

/**
 * Batch processor adapter for document loading operations.
 * Uses AbstractDocumentLoader to load documents and wraps them in batch items.
 */
public class DocumentBatchProcessor implements BatchItemProcessor<DocumentBatchItem, DocumentBatchItem> {

    private final AbstractDocumentLoader loader;

    /**
     * Create processor with document loader.
     * The operational config is not used.
     *
     * @param loader Document loader implementation
     * @param operationalConfig Configuration for operational settings (ignored)
     */
    public DocumentBatchProcessor(AbstractDocumentLoader loader, Struct operationalConfig) {
        if (loader == null) {
            throw new IllegalArgumentException(RAGException.getMessage("BATCH_DOCUMENT_LOADER_NULL"));
        }
        this.loader = loader;
    }

    /**
     * Create processor with document loader only.
     *
     * @param loader Document loader implementation
     */
    public DocumentBatchProcessor(AbstractDocumentLoader loader) {
        this(loader, null);
    }

    @Override
    public DocumentBatchItem process(DocumentBatchItem item) throws Exception {
        AbstractDocumentLoader.SourceDescriptor source = item.getSource();

        try {
            CFDocument document = this.loader.loadDocument(source);


            item.setData(document);
            return item;

        } catch (Exception e) {
            RAGLogger.logError("DocumentBatchProcessor", "PROCESS_ERROR", "PROCESSING_FAILED", e,
                              new Object[]{source.getIdentifier(), e.getMessage()});
            throw e;
        }
    }

}
