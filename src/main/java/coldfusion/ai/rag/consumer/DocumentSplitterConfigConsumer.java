/*
 * Builds the ConsumerMap that maps a splitter-settings Struct onto a DocumentSplitterConfig,
 * covering the split strategy, chunk size and overlap, custom separators and a regex pattern. The
 * constructor registers each key once for the single enum constant. Three nested validators back
 * the typed keys. Each returns true for null and throws IllegalArgumentException with a
 * descriptive message for a bad value, so failures surface as exceptions rather than a false
 * result. The setter lambdas then convert the raw value through FieldTypecastUtil.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.model.DocumentSplitterConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Array;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Enum implementation of ConsumerMap for DocumentSplitterConfig creation and validation.
 */
public enum DocumentSplitterConfigConsumer {

    INSTANCE;

    // Field key constants
    private static final String SPLITTER_TYPE_KEY = "splitterType";
    private static final String CHUNK_SIZE_KEY = "chunkSize";
    private static final String CHUNK_OVERLAP_KEY = "chunkOverlap";
    private static final String SEPARATORS_KEY = "separators";
    private static final String REGEX_PATTERN_KEY = "regexPattern";

    // Validation constants
    private static final int MIN_CHUNK_SIZE = 100;
    /**
     * These are inclusive bounds, enforced by ChunkSizeValidator: 100 and 10000 pass, while 99 and
     * 10001 throw.
     */
    private static final int MAX_CHUNK_SIZE = 10000;

    private final ConsumerMap<DocumentSplitterConfig> consumerMap;
    private final FieldTypecastUtil typeCaster;

    DocumentSplitterConfigConsumer() {
        this.consumerMap = new ConsumerMap<>();
        this.typeCaster = FieldTypecastUtil.INSTANCE;

        // splitterType validator - case-insensitive with lowercase conversion
        // Accepts: recursive, paragraph, sentence, line, character, word, regex (case-insensitive)
        Set<String> allowedSplitterTypes = new HashSet<>(Arrays.asList(
            "recursive", "paragraph", "sentence", "line", "character", "word", "regex"
        ));
        consumerMap.put(SPLITTER_TYPE_KEY, new ConsumerValidator<>(
                (config, value) -> {
                    // The validator compares a lowercased copy but does not change the value, so
                    // the lambda lowercases again before storing. For example, "Regex" is accepted
                    // and stored as "regex".
                    String typeValue = typeCaster.getStringProperty(value);
                    // Convert to lowercase to handle case-insensitivity
                    if (typeValue != null) {
                        typeValue = typeValue.toLowerCase();
                    }
                    config.setSplitterType(typeValue);
                },
                Arrays.asList(new Validator[]{
                    NonEmptyStringValidator.INSTANCE,
                    new CaseInsensitiveEnumValidator(allowedSplitterTypes, SPLITTER_TYPE_KEY)
                })
        ));

        // chunkSize validator - must be between 100 and 10000
        consumerMap.put(CHUNK_SIZE_KEY, new ConsumerValidator<>(
                (config, value) -> config.setChunkSize(typeCaster.getIntegerProperty(value)),
                Arrays.asList(new Validator[]{new ChunkSizeValidator()})
        ));

        // chunkOverlap validator
        consumerMap.put(CHUNK_OVERLAP_KEY, new ConsumerValidator<>(
                (config, value) -> config.setChunkOverlap(typeCaster.getIntegerProperty(value)),
                Arrays.asList(new Validator[]{new ChunkOverlapValidator()})
        ));

        // separators validator
        consumerMap.put(SEPARATORS_KEY, new ConsumerValidator<>(
                (config, value) -> {
                    // A runtime Array is copied element by element into a String[] using toString.
                    // A plain String[] is passed through as is, and any other type is skipped.
                    if (value instanceof Array) {
                        Array cfArray = (Array) value;
                        String[] separators = new String[cfArray.size()];
                        // Try 1-based indexing first
                        try {
                            // Reads with 1-based indices first. If the array rejects an index with
                            // IndexOutOfBoundsException, the whole array is read again with
                            // 0-based indices, overwriting any slots already filled. For a
                            // 3-element array the first pass reads indices 1 to 3 and the fallback
                            // reads 0 to 2.
                            for (int i = 1; i <= cfArray.size(); i++) {
                                separators[i - 1] = cfArray.get(i).toString();
                            }
                        } catch (IndexOutOfBoundsException e) {
                            // Fall back to 0-based indexing
                            for (int i = 0; i < cfArray.size(); i++) {
                                separators[i] = cfArray.get(i).toString();
                            }
                        }
                        config.setSeparators(separators);
                    } else if (value instanceof String[]) {
                        config.setSeparators((String[]) value);
                    }
                },
                Collections.emptyList()
        ));

        // regexPattern validator
        consumerMap.put(REGEX_PATTERN_KEY, new ConsumerValidator<>(
                (config, value) -> config.setRegexPattern(typeCaster.getStringProperty(value)),
                Collections.emptyList()
        ));
    }

    public ConsumerMap<DocumentSplitterConfig> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Validator for chunk size fields with integer parsing and range checks.
     */
    private static class ChunkSizeValidator implements Validator<Object> {
        @Override
        public boolean validate(Object value) {
            // Null is allowed (optional field)
            if (value == null) {
                // Returning true for null lets an absent chunkSize pass validation and leaves its
                // conversion to the setter lambda.
                return true;
            }

            int chunkSize;
            // Numbers are truncated with intValue, so 150.9 becomes 150. Strings are parsed
            // strictly, so "150" parses but "150.5" or "abc" throws. Booleans and any other types
            // throw as well.
            if (value instanceof Number) {
                chunkSize = ((Number) value).intValue();
            } else if (value instanceof String) {
                try {
                    chunkSize = Integer.parseInt((String) value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("chunkSize must be a number, got: " + value);
                }
            } else {
                throw new IllegalArgumentException("chunkSize must be a number, got: " + value);
            }

            // The range check runs after conversion: 99 throws as too small, and 10000 passes.
            if (chunkSize < MIN_CHUNK_SIZE) {
                throw new IllegalArgumentException("chunkSize must be at least " + MIN_CHUNK_SIZE + ", got: " + chunkSize);
            }
            if (chunkSize > MAX_CHUNK_SIZE) {
                throw new IllegalArgumentException("chunkSize must be at most " + MAX_CHUNK_SIZE + ", got: " + chunkSize);
            }

            return true;
        }
    }

    /**
     * Validator for chunk overlap field with integer parsing.
     */
    private static class ChunkOverlapValidator implements Validator<Object> {
        @Override
        public boolean validate(Object value) {
            // Null is allowed (optional field)
            if (value == null) {
                return true;
            }

            int chunkOverlap;
            // Conversion mirrors ChunkSizeValidator. Only the sign is checked, so 0 is allowed and
            // -1 throws, and the overlap is not compared with chunkSize here.
            if (value instanceof Number) {
                chunkOverlap = ((Number) value).intValue();
            } else if (value instanceof String) {
                try {
                    chunkOverlap = Integer.parseInt((String) value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("chunkOverlap must be a number, got: " + value);
                }
            } else {
                throw new IllegalArgumentException("chunkOverlap must be a number, got: " + value);
            }

            if (chunkOverlap < 0) {
                throw new IllegalArgumentException("chunkOverlap must be non-negative, got: " + chunkOverlap);
            }

            return true;
        }
    }

    /**
     * Case-insensitive enum validator that compares values in lowercase.
     * Supports both uppercase and lowercase user input.
     */
    private static class CaseInsensitiveEnumValidator implements Validator<Object> {
        private final Set<String> allowedValues;
        private final String fieldName;

        /**
         * The set is stored by reference. Only the input is lowercased, so an allowed entry
         * containing uppercase letters could never match.
         */
        public CaseInsensitiveEnumValidator(Set<String> allowedValues, String fieldName) {
            this.allowedValues = allowedValues;
            this.fieldName = fieldName;
        }

        @Override
        public boolean validate(Object value) {
            // null is allowed (treated as no validation)
            if (value == null) {
                return true;
            }

            // Convert to lowercase for case-insensitive comparison
            String strValue = value.toString().toLowerCase();
            // The value's toString form is lowercased before lookup, so "PARAGRAPH" matches. The
            // error message reports the original value together with the allowed set.
            if (!allowedValues.contains(strValue)) {
                throw new IllegalArgumentException("Invalid value for field " + fieldName + " " + value + ". Allowed values (case-insensitive): " + allowedValues);
            }
            return true;
        }
    }
}
