package coldfusion.ai.data.parser.config;

import coldfusion.ai.data.parser.ParserRegistry;
import coldfusion.runtime.Struct;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Interface for parser configuration classes.
 *
 * <p>Each parser type should implement this interface
 * to provide type-safe, validated configuration.</p>
 *
 * <p><b>Benefits:</b></p>
 * <ul>
 *   <li>Validation - constraints checked at construction time</li>
 *   <li>Immutability - config cannot be modified after creation</li>
 *   <li>Testability - easy to construct test configs</li>
 *   <li>Defaults - sensible defaults documented in one place</li>
 * </ul>
 */
public interface ParserConfig {

    /**
     * Returns the configuration as a struct.
     *
     * @return Struct representation of this configuration
     */
    Struct toStruct();

    /**
     * Validates the configuration parameters.
     *
     * @throws IllegalArgumentException if validation fails
     */
    default void validate() {
        // Default: no validation. Override if the specific config needs validation.
    }

    /**
     * Returns a human-readable description of the configuration for debugging/logging.
     *
     * @return Human-readable configuration summary
     */
    default String getDescription() {
        return this.getClass().getSimpleName();
    }

    /**
     * Extract common configuration by removing registered parser type keys.
     *
     * This method is used internally by getMergedConfigForParser to separate
     * common configuration from parser-type-specific configuration (pdf, docx, etc.).
     *
     * @param parserConfigs Full configuration struct
     * @param knownParserTypes Lowercase parser type names; keys are lowercased before lookup
     * @return New Struct with parser-type keys removed
     */
    private static Struct extractCommonConfig(Struct parserConfigs, Set<String> knownParserTypes) {
        if (parserConfigs == null || parserConfigs.isEmpty()) {
            return new Struct();
        }

        Set<String> parserTypeKeys = knownParserTypes != null ? knownParserTypes : Set.of();

        // Build common config by filtering out parser type keys
        Struct commonConfig = new Struct();
        parserConfigs.forEach((key, value) -> {
            String keyLower = key.toString().toLowerCase();
            // If this key is a parser type (e.g., "pdf", "docx"), skip it
            if (!parserTypeKeys.contains(keyLower)) {
                commonConfig.put(key, value);
            }
        });
        return commonConfig;
    }

    /**
     * Merge parser configuration by specificity, using the types registered in the ParserRegistry.
     *
     * Combines common parser settings with parser-type-specific settings, where
     * parser-type-specific settings override common settings when keys overlap.
     *
     * <p><b>Example:</b></p>
     * <pre>{@code
     * // Input config
     * {
     *   "timeout": 30,
     *   "pdf": { "timeout": 60 }
     * }
     *
     * // For "pdf" parser, returns:
     * { timeout: 60 }  // pdf-specific overrides common
     * }</pre>
     *
     * @param parserType Type of parser (e.g., "pdf", "txt", "xml")
     * @param parserConfigs Parser configuration struct with common and parser-type settings
     * @return Merged Struct containing common and parser-type settings
     */
    static Struct getMergedConfigForParser(String parserType, Struct parserConfigs) {
        Set<String> types = Arrays.stream(ParserRegistry.getInstance().getRegisteredTypes())
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
        return getMergedConfigForParser(parserType, parserConfigs, types);
    }

    /**
     * Merge parser configuration by specificity.
     *
     * Combines common parser settings with parser-type-specific settings, where
     * parser-type-specific settings override common settings when keys overlap.
     *
     * @param parserType Type of parser (e.g., "pdf", "txt", "xml")
     * @param parserConfigs Parser configuration struct with common and parser-type settings
     * @param knownParserTypes Lowercase parser type names excluded from the common settings
     * @return Merged Struct containing common and parser-type settings
     */
    static Struct getMergedConfigForParser(String parserType,
                                           Struct parserConfigs,
                                           Set<String> knownParserTypes) {
        // Create merged output
        Struct mergedConfig = new Struct();

        // Phase 1: Extract common config from the parser configs (handles empty, creates a copy)
        Struct commonConfig = extractCommonConfig(parserConfigs, knownParserTypes);

        // Phase 2: Add common config to merged output
        if (commonConfig != null && !commonConfig.isEmpty()) {
            commonConfig.forEach(mergedConfig::put);
        }

        // Phase 3: Add parser-specific config (overrides common)
        if (parserConfigs != null && parserConfigs.containsKey(parserType)) {
            Object parserSpecific = parserConfigs.get(parserType);
            if (parserSpecific instanceof Struct) {
                ((Struct) parserSpecific).forEach(mergedConfig::put);
            }
        }

        return mergedConfig;
    }
}
