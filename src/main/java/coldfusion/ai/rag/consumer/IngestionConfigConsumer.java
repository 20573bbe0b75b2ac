/*
 * Turns a ColdFusion options Struct into an IngestionConfig: a single shared enum instance builds,
 * once, a map from option names to consumers, and validateAndExtract hands each call's options and
 * that map to ValidatorFiller. Each consumer ignores a null value and leaves that setting as the
 * new config holds it. Type checks reject wrong kinds with IllegalArgumentException, while
 * batchSize and continueOnError are converted through FieldTypecastUtil instead.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.model.IngestionConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.Collections;

/**
 * Validates ingestion options and fills an {@link IngestionConfig} from them.
 */
public enum IngestionConfigConsumer {
    /**
     * The sole constant, so every caller shares one consumer map built by the constructor below
     * and only read afterwards.
     */
    INSTANCE;

    /**
     * Keys are the accepted option names; each value pairs a setter lambda with an empty list
     * passed as ConsumerValidator's second argument.
     */
    private final ConsumerMap<IngestionConfig> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    IngestionConfigConsumer() {
        consumerMap = new ConsumerMap<>();

        // Accepts either a single String or an Array and stores it unchanged; a Struct or number
        // here throws.
        consumerMap.put("source", new ConsumerValidator<>(
                (config, value) -> {
                    if (value == null) {
                        return;
                    }
                    if (!(value instanceof String) && !(value instanceof Array)) {
                        throw new IllegalArgumentException(
                            "ingestion.source must be a String (path/URL) or Array of sources");
                    }
                    config.setSource(value);
                },
                Collections.emptyList()
        ));

        // The message text comes from the RAGException message lookup rather than a literal,
        // unlike the source check above.
        consumerMap.put("documentLoader", new ConsumerValidator<>(
                (config, value) -> {
                    if (value == null) {
                        return;
                    }
                    if (!(value instanceof Struct)) {
                        throw new IllegalArgumentException(
                            RAGException.getMessage("INGESTION_DOCUMENT_LOADER_TYPE"));
                    }
                    config.setDocumentLoader((Struct) value);
                },
                Collections.emptyList()
        ));

        consumerMap.put("documentSplitter", new ConsumerValidator<>(
                (config, value) -> {
                    if (value == null) {
                        return;
                    }
                    if (!(value instanceof Struct)) {
                        throw new IllegalArgumentException(
                            RAGException.getMessage("INGESTION_DOCUMENT_SPLITTER_TYPE"));
                    }
                    config.setDocumentSplitter((Struct) value);
                },
                Collections.emptyList()
        ));

        // Only the presence of the vectorStore key is checked, not its value, so {vectorStore: x}
        // passes whatever x is while an empty Struct throws; the whole Struct is stored as given.
        consumerMap.put("vectorStoreIngestor", new ConsumerValidator<>(
                (config, value) -> {
                    if (value == null) {
                        return;
                    }
                    if (!(value instanceof Struct)) {
                        throw new IllegalArgumentException(
                            "ingestion.vectorStoreIngestor must be a Struct");
                    }
                    Struct ingestorConfig = (Struct) value;
                    if (!ingestorConfig.containsKey("vectorStore")) {
                        throw new IllegalArgumentException(
                            "ingestion.vectorStoreIngestor must contain 'vectorStore' " +
                            "(VectorStore object from vectorStore() or Struct config)");
                    }
                    config.setVectorStoreIngestor(ingestorConfig);
                },
                Collections.emptyList()
        ));

        // Only a UDFMethod passes, so a string naming a function is rejected.
        consumerMap.put("documentTransformer", new ConsumerValidator<>(
                (config, value) -> {
                    if (value == null) {
                        return;
                    }
                    if (!(value instanceof UDFMethod)) {
                        throw new IllegalArgumentException(
                            "ingestion.documentTransformer must be a function/closure");
                    }
                    config.setDocumentTransformer((UDFMethod) value);
                },
                Collections.emptyList()
        ));

        consumerMap.put("segmentTransformer", new ConsumerValidator<>(
                (config, value) -> {
                    if (value == null) {
                        return;
                    }
                    if (!(value instanceof UDFMethod)) {
                        throw new IllegalArgumentException(
                            "ingestion.segmentTransformer must be a function/closure");
                    }
                    config.setSegmentTransformer((UDFMethod) value);
                },
                Collections.emptyList()
        ));

        // Converted by getIntegerProperty with no range check here, so zero or a negative number
        // reaches setBatchSize unchanged; failures come from the type caster.
        consumerMap.put("batchSize", new ConsumerValidator<>(
                (config, value) -> {
                    if (value != null) {
                        config.setBatchSize(typeCaster.getIntegerProperty(value));
                    }
                },
                Collections.emptyList()
        ));

        // Unlike the Struct options, no instanceof test is made; any non-null value is handed to
        // getBooleanProperty to convert.
        consumerMap.put("continueOnError", new ConsumerValidator<>(
                (config, value) -> {
                    if (value != null) {
                        config.setContinueOnError(typeCaster.getBooleanProperty(value));
                    }
                },
                Collections.emptyList()
        ));
    }

    /**
     * Returns a fresh IngestionConfig per call, so results never share state between calls.
     */
    public IngestionConfig validateAndExtract(Struct options) {
        IngestionConfig config = new IngestionConfig();
        // A null or empty Struct skips the filler entirely and yields a config with only its
        // constructor defaults.
        if (options == null || options.isEmpty()) {
            return config;
        }

        // Validation and filling happen inside fillObject using the consumers above, so any
        // IllegalArgumentException they throw propagates out of this method and no config is
        // returned.
        ValidatorFiller.INSTANCE.fillObject(config, options, consumerMap);
        return config;
    }
}
