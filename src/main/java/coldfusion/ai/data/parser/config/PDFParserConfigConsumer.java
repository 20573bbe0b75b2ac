/*
 * Turns a CFML struct of PDF parsing options into a PDFParserConfig by mapping each supported key
 * to a setter on PDFParserConfig.Builder. The single enum instance builds its ConsumerMap once in
 * its constructor, and every validateAndFill call reuses that map. A null struct yields the
 * default configuration; any other struct fills a fresh builder through ValidatorFiller, which is
 * then built. String options reach the builder by a plain cast, while boolean options are first
 * converted through FieldTypecastUtil.
 */
package coldfusion.ai.data.parser.config;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

/**
 * Consumer for PDFParserConfig that handles CFML struct property extraction
 * and validation.
 */
public enum PDFParserConfigConsumer {
    /**
     * Enum singleton: the constructor runs once, so the map built there is shared by all callers
     * of INSTANCE.
     */
    INSTANCE;

    /**
     * Key-to-setter table keyed by the constant names on PDFParserConfig, so changing one of those
     * constants changes which struct key is read here.
     */
    private final ConsumerMap<PDFParserConfig.Builder> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    PDFParserConfigConsumer() {
        consumerMap = new ConsumerMap<>();

        // Register all supported fields with their consumers
        consumerMap.put(PDFParserConfig.CONFIG_PASSWORD, new ConsumerValidator<>(
            (builder, obj) -> builder.password((String) obj),
            Collections.emptyList()
        ));

        // String entries cast the raw struct value directly, so a non-String value, such as a
        // number given for pages, raises ClassCastException when its consumer is applied.
        consumerMap.put(PDFParserConfig.CONFIG_PAGES, new ConsumerValidator<>(
            (builder, obj) -> builder.pages((String) obj),
            Collections.emptyList()
        ));

        // The empty list attaches no per-field validators to this key, and the same holds for
        // every key registered here.
        consumerMap.put(PDFParserConfig.CONFIG_EXTRACTION_TYPE, new ConsumerValidator<>(
            (builder, obj) -> builder.extractionType((String) obj),
            Collections.emptyList()
        ));

        // Boolean entries pass the raw value to typeCaster.getBooleanProperty rather than casting
        // it, so the accepted forms are whatever FieldTypecastUtil converts.
        consumerMap.put(PDFParserConfig.CONFIG_ADD_QUADS, new ConsumerValidator<>(
            (builder, obj) -> builder.addQuads(typeCaster.getBooleanProperty(obj)),
            Collections.emptyList()
        ));

        consumerMap.put(PDFParserConfig.CONFIG_HONOR_SPACES, new ConsumerValidator<>(
            (builder, obj) -> builder.honorSpaces(typeCaster.getBooleanProperty(obj)),
            Collections.emptyList()
        ));

        consumerMap.put(PDFParserConfig.CONFIG_USE_STRUCTURE, new ConsumerValidator<>(
            (builder, obj) -> builder.useStructure(typeCaster.getBooleanProperty(obj)),
            Collections.emptyList()
        ));

        consumerMap.put(PDFParserConfig.CONFIG_CHARSET, new ConsumerValidator<>(
            (builder, obj) -> builder.charset((String) obj),
            Collections.emptyList()
        ));

        consumerMap.put(PDFParserConfig.CONFIG_EXTRACT_IMAGES, new ConsumerValidator<>(
            (builder, obj) -> builder.extractImages(typeCaster.getBooleanProperty(obj)),
            Collections.emptyList()
        ));

        consumerMap.put(PDFParserConfig.CONFIG_IMAGE_DESTINATION, new ConsumerValidator<>(
            (builder, obj) -> builder.imageDestination((String) obj),
            Collections.emptyList()
        ));

        consumerMap.put(PDFParserConfig.CONFIG_IMAGE_PREFIX, new ConsumerValidator<>(
            (builder, obj) -> builder.imagePrefix((String) obj),
            Collections.emptyList()
        ));

        consumerMap.put(PDFParserConfig.CONFIG_IMAGE_FORMAT, new ConsumerValidator<>(
            (builder, obj) -> builder.imageFormat((String) obj),
            Collections.emptyList()
        ));
    }

    /**
     * Returns the shared map itself, not a copy, so anything a caller puts into it affects every
     * later validateAndFill.
     */
    public ConsumerMap<PDFParserConfig.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Parses and validates configuration from struct.
     *
     * @param config Map (Struct) containing configuration properties
     * @return Configured PDFParserConfig instance, or the default configuration if config is null
     * @throws IllegalArgumentException if the resulting configuration is invalid
     */
    public PDFParserConfig validateAndFill(Map config) {
        // A null struct returns the defaults without touching the consumers; an empty struct still
        // takes the builder path below.
        if (config == null) {
            return PDFParserConfig.defaultConfig();
        }

        // A new builder for each call keeps per-request values out of the shared enum state.
        PDFParserConfig.Builder builder = PDFParserConfig.builder();
        // ValidatorFiller applies the registered consumers to the builder
        ValidatorFiller.INSTANCE.fillObject(builder, config, consumerMap);
        // build() runs only after the filler has applied the consumers, so it sees the final field
        // values.
        return builder.build();
    }
}
