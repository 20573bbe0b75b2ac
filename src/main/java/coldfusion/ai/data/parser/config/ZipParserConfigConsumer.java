package coldfusion.ai.data.parser.config;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

/**
 * Consumer for ZipParserConfig field validation and conversion.
 * Centralizes ZIP parser configuration logic.
 */
public enum ZipParserConfigConsumer {
    INSTANCE;
    
    private final ConsumerMap<ZipParserConfig.Builder> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
    
    ZipParserConfigConsumer() {
        this.consumerMap = new ConsumerMap<>();
        
        // maxDepth: recursion depth for nested ZIPs
        consumerMap.put(ZipParserConfig.CONFIG_MAX_DEPTH,
            new ConsumerValidator<>(
                (b, v) -> b.maxDepth(typeCaster.getIntegerProperty(v)),
                Collections.emptyList()
            ));

        // maxFileSize: maximum size per file entry
        consumerMap.put(ZipParserConfig.CONFIG_MAX_FILE_SIZE,
            new ConsumerValidator<>(
                (b, v) -> b.maxFileSize(typeCaster.getLongProperty(v)),
                Collections.emptyList()
            ));

        // maxTotalUncompressedSize: maximum total uncompressed size
        consumerMap.put(ZipParserConfig.CONFIG_MAX_TOTAL_UNCOMPRESSED_SIZE,
            new ConsumerValidator<>(
                (b, v) -> b.maxTotalUncompressedSize(typeCaster.getLongProperty(v)),
                Collections.emptyList()
            ));

        // maxCompressionRatio: maximum allowed compression ratio (ZIP bomb protection)
        consumerMap.put(ZipParserConfig.CONFIG_MAX_COMPRESSION_RATIO,
            new ConsumerValidator<>(
                (b, v) -> b.maxCompressionRatio(typeCaster.getDoubleProperty(v)),
                Collections.emptyList()
            ));

        // maxEntries: maximum number of entries to process
        consumerMap.put(ZipParserConfig.CONFIG_MAX_ENTRIES,
            new ConsumerValidator<>(
                (b, v) -> b.maxEntries(typeCaster.getIntegerProperty(v)),
                Collections.emptyList()
            ));

        // charset: accepted but not stored in ZipParserConfig
        consumerMap.put("charset",
            new ConsumerValidator<>(
                (b, v) -> {}, // No-op
                Collections.emptyList()
            ));

        // encoding: accepted but not stored in ZipParserConfig
        consumerMap.put("encoding",
            new ConsumerValidator<>(
                (b, v) -> {}, // No-op
                Collections.emptyList()
            ));
    }
    
    public ConsumerMap<ZipParserConfig.Builder> getConsumerMap() {
        return consumerMap;
    }
    
    public ZipParserConfig validateAndFill(Map config) {
        if (config == null) {
            return ZipParserConfig.defaultConfig();
        }
        
        ZipParserConfig.Builder builder = ZipParserConfig.builder();
        ValidatorFiller.INSTANCE.fillObject(builder, config, consumerMap);
        return builder.build();
    }
}
