/*
 * Builds the key-to-handler table that turns a user-supplied key/value Struct into a
 * DocumentLoadOperationConfig describing what to load and how. The constructor registers one
 * ConsumerValidator per recognised key, each pairing a setter lambda with a list of validators,
 * and getConsumerMap hands the finished table to the code that fills the config. The table is
 * built once, when the single enum constant is created, and this code does not change it
 * afterwards. Several lambdas do their own checks and throw IllegalArgumentException rather than
 * relying on their validator list.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.model.DocumentLoadOperationConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Struct;

import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Consumer for creating a DocumentLoadOperationConfig from an input key value map (Struct)
 */
public enum DocumentLoadOperationConsumer {

    /**
     * An enum singleton, so the constructor and all of its map setup run once for the shared
     * INSTANCE.
     */
    INSTANCE;

    private static final String PATH_KEY = "path";
    private static final String RECURSIVE_KEY = "recursive";
    private static final String PATTERN_KEY = "pattern";
    private static final String METADATA_KEY = "metadata";
    private static final String PATTERN_TYPE_KEY = "patternType";
    private static final String INCLUDE_PATTERNS_KEY = "includePatterns";
    private static final String EXCLUDE_PATTERNS_KEY = "excludePatterns";
    private static final String MAX_FILE_SIZE_KEY = "maxFileSize";
    private static final String CHARSET_KEY = "charset";
    private static final String PARALLEL_PROCESSING_KEY = "parallel";
    private static final String MAX_THREADS_KEY = "maxThreads";

    private final ConsumerMap<DocumentLoadOperationConfig> consumerMap;
    private final FieldTypecastUtil typeCaster;

    DocumentLoadOperationConsumer() {
        this.consumerMap = new ConsumerMap<>();
        this.typeCaster = FieldTypecastUtil.INSTANCE;

        // path validator
        consumerMap.put(PATH_KEY, new ConsumerValidator<>(
                (config, value) -> config.setPath(typeCaster.getStringProperty(value)),
                Arrays.asList(NotNullValidator.INSTANCE, NonEmptyStringValidator.INSTANCE, new DocumentPathValidator())
        ));

        // recursive validator
        consumerMap.put(RECURSIVE_KEY, new ConsumerValidator<>(
                (config, value) -> config.setRecursive(typeCaster.getBooleanProperty(value)),
                Collections.singletonList(CFBooleanValidator.INSTANCE)
        ));

        // pattern validator
        consumerMap.put(PATTERN_KEY, new ConsumerValidator<>(
                (config, value) -> config.setPattern(typeCaster.getStringProperty(value)),
                Collections.emptyList()
        ));

        // metadata validator
        consumerMap.put(METADATA_KEY, new ConsumerValidator<>(
                (config, value) -> {
                    // Only a Struct is stored. Any other value type is skipped, and the config
                    // keeps whatever metadata it already had.
                    if (value instanceof Struct) {
                        config.setUserMetadata((Struct) value);
                    }
                },
                Collections.emptyList()
        ));

        // patternType validator
        consumerMap.put(PATTERN_TYPE_KEY, new ConsumerValidator<>(
                (config, value) -> {
                    String type = typeCaster.getStringProperty(value);
                    // The check ignores case but stores the original spelling, so "GLOB" passes
                    // and is set as "GLOB". A null type fails both comparisons and is rejected
                    // with "got: null".
                    if (!"glob".equalsIgnoreCase(type) && !"regex".equalsIgnoreCase(type)) {
                        throw new IllegalArgumentException("patternType must be 'glob' or 'regex', got: " + type);
                    }
                    config.setPatternType(type);
                },
                Collections.emptyList()
        ));

        // includePatterns validator
        consumerMap.put(INCLUDE_PATTERNS_KEY, new ConsumerValidator<>(
                (config, value) -> {
                    List<String> patterns = typeCaster.getStringListProperty(value);
                    config.setIncludePatterns(patterns);
                },
                Collections.emptyList()
        ));

        // excludePatterns validator
        consumerMap.put(EXCLUDE_PATTERNS_KEY, new ConsumerValidator<>(
                (config, value) -> {
                    List<String> patterns = typeCaster.getStringListProperty(value);
                    config.setExcludePatterns(patterns);
                },
                Collections.emptyList()
        ));

        // maxFileSize validator
        consumerMap.put(MAX_FILE_SIZE_KEY, new ConsumerValidator<>(
                (config, value) -> {
                    // Numbers are narrowed with longValue, so 1024.9 becomes 1024. Numeric strings
                    // are parsed, so "2048" becomes 2048 and "2k" throws. Any other type leaves
                    // the size unset.
                    if (value instanceof Number) {
                        config.setMaxFileSize(((Number) value).longValue());
                    } else if (value instanceof String) {
                        try {
                            config.setMaxFileSize(Long.parseLong((String) value));
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("maxFileSize must be a valid number, got: " + value);
                        }
                    }
                },
                Collections.emptyList()
        ));

        // charset validator
        consumerMap.put(CHARSET_KEY, new ConsumerValidator<>(
                (config, value) -> {
                    String charset = typeCaster.getStringProperty(value);
                    try {
                        // Charset.forName is called only to check the name and throws for illegal,
                        // unsupported or null names. The name string itself is what gets stored,
                        // so "utf-8" is kept as written. Any such failure is rethrown as
                        // IllegalArgumentException carrying the cause's message.
                        Charset.forName(charset);
                        config.setCharset(charset);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Invalid charset name: " + charset + ". " + e.getMessage());
                    }
                },
                Collections.emptyList()
        ));

        // parallel validator
        consumerMap.put(PARALLEL_PROCESSING_KEY, new ConsumerValidator<>(
                (config, value) -> config.setParallelProcessing(typeCaster.getBooleanProperty(value)),
                Collections.singletonList(CFBooleanValidator.INSTANCE)
        ));

        // maxThreads validator
        consumerMap.put(MAX_THREADS_KEY, new ConsumerValidator<>(
                (config, value) -> {
                    // Only Number values are checked and applied, so a string such as "4" is
                    // skipped. intValue truncates, so 2.9 becomes 2. The accepted range is 1 to
                    // 100 inclusive: 0 and 101 throw, while 1 and 100 pass.
                    if (value instanceof Number) {
                        int threads = ((Number) value).intValue();
                        if (threads < 1) {
                            throw new IllegalArgumentException("maxThreads must be at least 1, got: " + threads);
                        }
                        if (threads > 100) {
                            throw new IllegalArgumentException("maxThreads cannot exceed 100, got: " + threads);
                        }
                        config.setMaxThreads(threads);
                    }
                },
                Collections.emptyList()
        ));
    }

    public ConsumerMap<DocumentLoadOperationConfig> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Validator for document paths, rejecting null bytes and path traversal sequences.
     */
    static class DocumentPathValidator implements Validator<Object> {
        /**
         * Matches the NUL character anywhere in the path.
         */
        private static final Pattern NULL_BYTE = Pattern.compile("\\x00");
        /**
         * Matches ".." only as a whole path segment. It needs the string start or a slash or
         * backslash on its left, and the string end or a separator on its right. So "docs/../x",
         * "..\x" and "a/.." match, while "a..b" and "..." do not.
         */
        private static final Pattern TRAVERSAL = Pattern.compile("(^|[\\\\/])\\.\\.($|[\\\\/])");

        @Override
        public boolean validate(Object obj) {
            // Null and empty paths are rejected first, and NUL is checked on the raw string. Only
            // then is the path NFKC-normalised, which folds compatibility characters such as the
            // fullwidth full stop and solidus to '.' and '/' before the traversal check. A false
            // result is the only rejection signal; nothing is thrown.
            if (obj == null) return false;
            // Any object is accepted and checked through its toString form.
            String path = obj.toString();
            if (path.isEmpty()) return false;
            if (NULL_BYTE.matcher(path).find()) return false;
            String normalized = Normalizer.normalize(path, Normalizer.Form.NFKC);
            return !TRAVERSAL.matcher(normalized).find();
        }
    }
}
