package coldfusion.ai.rag.model;

import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import lombok.Getter;
import lombok.Setter;

/**
 * Advanced ingestion pipeline settings: source, loader, splitter, transformers and ingestor.
 * Unset fields keep the pipeline defaults.
 */
@Getter
@Setter
public class IngestionConfig {
    private Object source;
    private Struct documentLoader;
    private Struct documentSplitter;
    private Struct vectorStoreIngestor;
    private UDFMethod documentTransformer;
    private UDFMethod segmentTransformer;
    private Integer batchSize;
    private Boolean continueOnError;
}
