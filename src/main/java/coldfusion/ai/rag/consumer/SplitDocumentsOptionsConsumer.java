/*
 * Registers the per-key consumers for document splitting options in one shared map, exposed
 * through getConsumerMap for callers that fill a SplitDocumentsOptions. Checks for splitterType,
 * chunkSize and chunkOverlap are declared as validator objects attached to each key, not written
 * inside the setter. No cross-field rules live here: chunkOverlap is not compared with chunkSize,
 * and regexPattern is not tied to splitterType.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.model.SplitDocumentsOptions;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFNonNegativeIntegerValidator;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Array;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Consumer for validating and extracting document splitting options
 * from user-provided CFML structs.
 */
public enum SplitDocumentsOptionsConsumer {
    INSTANCE;

    private static final String SPLITTER_TYPE_KEY = "splitterType";
    private static final String CHUNK_SIZE_KEY = "chunkSize";
    private static final String CHUNK_OVERLAP_KEY = "chunkOverlap";
    private static final String SEPARATORS_KEY = "separators";
    private static final String REGEX_PATTERN_KEY = "regexPattern";
    private final ConsumerMap<SplitDocumentsOptions> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    SplitDocumentsOptionsConsumer() {
        consumerMap = new ConsumerMap<>();

        Set<String> allowedSplitterTypes = new HashSet<>(Arrays.asList(
                "recursive", "paragraph", "sentence", "line", "character", "word", "regex"));

        // splitterType carries two validators: a non-empty string check and an EnumValidator over
        // the seven allowed names. The setter stores the cast string as given, without
        // lower-casing.
        consumerMap.put(SPLITTER_TYPE_KEY, new ConsumerValidator<>(
                (options, value) -> options.setSplitterType(typeCaster.getStringProperty(value)),
                Arrays.<Validator>asList(
                        NonEmptyStringValidator.INSTANCE,
                        new EnumValidator(allowedSplitterTypes, SPLITTER_TYPE_KEY))));

        consumerMap.put(CHUNK_SIZE_KEY, new ConsumerValidator<>(
                (options, value) -> options.setChunkSize(typeCaster.getIntegerProperty(value)),
                Collections.singletonList(new CFPositiveIntegerValidator(CHUNK_SIZE_KEY))));

        consumerMap.put(CHUNK_OVERLAP_KEY, new ConsumerValidator<>(
                (options, value) -> options.setChunkOverlap(typeCaster.getIntegerProperty(value)),
                Collections.singletonList(new CFNonNegativeIntegerValidator(CHUNK_OVERLAP_KEY))));

        consumerMap.put(SEPARATORS_KEY, new ConsumerValidator<>(
                (options, value) -> {
                    // A value that is not an Array is ignored instead of rejected, so separators
                    // stays unset. An Array is stored as given, without its elements being
                    // checked.
                    if (value instanceof Array) {
                        options.setSeparators((Array) value);
                    }
                },
                Collections.emptyList()));

        consumerMap.put(REGEX_PATTERN_KEY, new ConsumerValidator<>(
                (options, value) -> options.setRegexPattern(typeCaster.getStringProperty(value)),
                Collections.emptyList()));
    }

    /**
     * Returns the enum's own map, so every caller shares the same consumer instances.
     */
    public ConsumerMap<SplitDocumentsOptions> getConsumerMap() {
        return consumerMap;
    }
}
