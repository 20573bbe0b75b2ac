package coldfusion.ai.rag.model;

import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import lombok.Getter;
import lombok.Setter;

/**
 * Batch configuration for document loading: the batch settings of BatchProcessingOptions
 * plus the UDF consuming each batch and the parser configurations.
 */
@Getter
@Setter
public class DocumentLoaderBatchConfig extends BatchProcessingOptions {
    private UDFMethod batchConsumer;
    private Struct parserConfigs;

    /**
     * Archive entries are not handed to the batch consumer in batches of their own:
     * the archive parser runs in non-batch mode.
     */
    public boolean isZipBatchingEnabled() {
        return false;
    }
}
