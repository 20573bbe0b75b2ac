package coldfusion.ai.data.parser;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.log.CFLogs;
import coldfusion.util.Utils;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Parser selector that detects file types
 * and returns the appropriate parser type identifier.
 * <p>
 * This class builds extension-to-parser mappings by querying
 * each parser's getSupportedExtensions() method.
 */
public class ParserSelector {

    /** Mapping of file extensions to parser types - built dynamically */
    private static volatile Map<String, String> EXTENSION_MAP = new HashMap<>();

    /** Default fallback parser type */
    private static final String DEFAULT_PARSER = "text";

    /** Flag to track initialization state */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    // Static initializer - builds initial mappings
    static {
        initializeExtensionMap();
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private ParserSelector() {
        throw new UnsupportedOperationException(RAGException.getMessage("UTILITY_CLASS_NO_INSTANTIATION"));
    }

    /**
     * Detect the appropriate parser type for a given file path.
     * Falls back to the default parser type for unknown extensions.
     *
     * @param filePath Path to the file (absolute or relative)
     * @return Parser type identifier (never null, defaults to "text")
     */
    public static String detectParserType(String filePath) {
        ensureInitialized();

        // Null or blank input returns the default without consulting the map.
        if (filePath == null || filePath.trim().isEmpty()) {
            CFLogs.SERVER_LOG.debug("[ParserSelector] Null/empty path, using default parser: " + DEFAULT_PARSER);
            return DEFAULT_PARSER;
        }

        String path = filePath.trim();

        // URLs are resolved separately: query and fragment are ignored, and a URL without an
        // extension yields "tika" rather than "text".
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return detectFromUrl(path);
        }

        String extension = Utils.getExtension(path);
        if (extension.isEmpty()) {
            CFLogs.SERVER_LOG.debug("[ParserSelector] No extension found in: " + path +
                    ", using default parser");
            return DEFAULT_PARSER;
        }

        // The volatile field is read once, so the lookup and the logged size come from the same
        // map even if a rebuild swaps it meanwhile.
        Map<String, String> currentMap = EXTENSION_MAP;
        String parserType = currentMap.getOrDefault(extension.toLowerCase(), DEFAULT_PARSER);

        CFLogs.SERVER_LOG.debug("[ParserSelector] Detected parser type '" + parserType +
                "' for extension '" + extension + "' (from " + currentMap.size() +
                " registered parsers)");

        return parserType;
    }

    /**
     * Detect parser type from a Path object.
     *
     * @param filePath Path to the file
     * @return Parser type identifier (never null, defaults to "text")
     */
    public static String detectParserType(Path filePath) {
        if (filePath == null) {
            CFLogs.SERVER_LOG.debug("[ParserSelector] Null path, using default parser");
            return DEFAULT_PARSER;
        }
        return detectParserType(filePath.toString());
    }

    /**
     * Try to detect parser type based on file extension only.
     * Always returns a parser type, defaults to DEFAULT_PARSER if unknown.
     *
     * @param extension File extension (without dot, e.g., "pdf")
     * @return Parser type identifier (never null, defaults to "text")
     */
    public static String detectParserTypeFromExtension(String extension) {

        String parserType = detectStrictParserFromExtension(extension);

        // A null from the strict lookup means unregistered and maps to DEFAULT_PARSER.
        if (parserType == null) {
            return DEFAULT_PARSER;
        }
        return parserType;
    }

    /**
     * Look up the parser type registered for an extension.
     *
     * @param extension File extension (leading dot optional)
     * @return Parser type identifier, or null if none is registered
     */
    public static String detectStrictParserFromExtension(String extension) {
        if (extension == null || extension.trim().isEmpty()) {
            return null;
        }
        String ext = extension.trim();
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        // Keys are stored lowercase without a leading dot, so " .PDF " is normalized to "pdf"
        // before lookup. Returns null for unknown, unlike the non-strict variant.
        return EXTENSION_MAP.get(ext.toLowerCase());
    }

    /**
     * Detect parser type from URL (considers URL path and extension).
     *
     * @param url URL to analyze
     * @return Parser type (defaults to DEFAULT_PARSER for unknown, "tika" for HTML without extension)
     */
    private static String detectFromUrl(String url) {
        String cleanUrl = url;

        // The query is cut before the fragment, so a '#' inside the query is already gone when the
        // fragment is searched.
        int queryIndex = cleanUrl.indexOf('?');
        if (queryIndex > 0) {
            cleanUrl = cleanUrl.substring(0, queryIndex);
        }

        int fragmentIndex = cleanUrl.indexOf('#');
        if (fragmentIndex > 0) {
            cleanUrl = cleanUrl.substring(0, fragmentIndex);
        }

        int pathStart = cleanUrl.indexOf('/', cleanUrl.indexOf("://") + 3);
        String extension = pathStart < 0 ? "" : Utils.getExtension(cleanUrl.substring(pathStart));
        if (extension.isEmpty()) {
            CFLogs.SERVER_LOG.debug("[ParserSelector] No extension in URL, assuming HTML");
            return "tika";
        }

        return EXTENSION_MAP.getOrDefault(extension.toLowerCase(), DEFAULT_PARSER);
    }

    /**
     * Ensures the extension map is initialized (lazy initialization with double-checked locking).
     */
    private static void ensureInitialized() {
        // initializeExtensionMap() is itself synchronized and rechecks the flag, so concurrent
        // callers build the map once.
        if (!initialized.get()) {
            synchronized (ParserSelector.class) {
                if (!initialized.get()) {
                    initializeExtensionMap();
                }
            }
        }
    }

    /**
     * Initializes the extension-to-parser mapping by querying all registered parsers.
     * Falls back to text-only mappings if the registry cannot be queried.
     */
    private static synchronized void initializeExtensionMap() {
        if (initialized.get()) {
            return;
        }

        CFLogs.SERVER_LOG.debug("[ParserSelector] Building extension mappings from ParserRegistry...");

        Map<String, String> newMap = new HashMap<>();

        try {
            ParserRegistry registry = ParserRegistry.getInstance();

            String[] builtInTypes = registry.getBuiltInParserTypes();
            CFLogs.SERVER_LOG.debug("[ParserSelector] Processing " + builtInTypes.length +
                    " built-in parser(s)");

            // Built-ins are processed before custom parsers. Because later puts win, a custom
            // parser overrides a built-in on a shared extension. Between two built-ins, the one
            // listed later wins.
            for (String parserType : builtInTypes) {
                processParserExtensions(registry, parserType, newMap, false);
            }

            String[] customTypes = registry.getCustomParserTypes();
            CFLogs.SERVER_LOG.debug("[ParserSelector] Processing " + customTypes.length +
                    " custom parser(s)");

            for (String parserType : customTypes) {
                processParserExtensions(registry, parserType, newMap, true);
            }

            // The new map is filled completely before this single volatile write, so readers see
            // either the old map or the finished one, never a half-built map. The flag is set only
            // after the swap.
            EXTENSION_MAP = newMap;
            initialized.set(true);

            int totalParsers = builtInTypes.length + customTypes.length;
            CFLogs.SERVER_LOG.info(String.format(
                    "[ParserSelector] Initialized with %d extension mappings from %d parsers " +
                            "(%d built-in, %d custom)",
                    newMap.size(), totalParsers, builtInTypes.length, customTypes.length));

        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("[ParserSelector] Failed to initialize extension mappings: " +
                    e.getMessage(), e);

            // The flag is still set, so a failed build is not retried until
            // rebuildExtensionMappings() or reset(). Every other extension then resolves to
            // DEFAULT_PARSER.
            Map<String, String> fallbackMap = new HashMap<>();
            fallbackMap.put("txt", "text");
            fallbackMap.put("md", "text");
            fallbackMap.put("text", "text");
            fallbackMap.put("markdown", "text");

            EXTENSION_MAP = fallbackMap;
            initialized.set(true);

            CFLogs.SERVER_LOG.warn("[ParserSelector] Using fallback text-only mappings");
        }
    }

    /**
     * Helper method to create a parser instance and register its extensions.
     */
    private static void processParserExtensions(ParserRegistry registry, String parserType,
                                                Map<String, String> extensionMap, boolean isCustom) {
        // If one parser cannot be created or listed, it is logged and skipped so the others still
        // map. Only failures in the registry calls themselves reach the text-only fallback.
        try {
            DocumentParser parser = registry.createParser(parserType);
            Set<String> extensions = parser.getSupportedExtensions();

            for (String extension : extensions) {
                String normalizedExt = extension.toLowerCase();

                if (normalizedExt.startsWith(".")) {
                    normalizedExt = normalizedExt.substring(1);
                }

                if (extensionMap.containsKey(normalizedExt)) {
                    String oldParserType = extensionMap.get(normalizedExt);
                    CFLogs.SERVER_LOG.info(String.format(
                            "[ParserSelector] Extension '%s' handled by multiple parsers: '%s' \u00e2\u2020\u2019 '%s' (%s %s built-in)",
                            normalizedExt,
                            oldParserType,
                            parserType,
                            isCustom ? "custom overriding" : "replacing",
                            isCustom ? "" : "another"
                    ));
                }

                extensionMap.put(normalizedExt, parserType);
            }

            CFLogs.SERVER_LOG.debug(String.format(
                    "[ParserSelector] Parser '%s' (%s) registered for %d extensions: %s",
                    parserType,
                    isCustom ? "custom" : "built-in",
                    extensions.size(),
                    extensions
            ));

            // The parser is created only to read its extensions. A failure to close it does not
            // undo the mappings already put.
            try {
                parser.close();
            } catch (Exception e) {
                // Ignore close errors for temporary parsers
            }

        } catch (Exception e) {
            CFLogs.SERVER_LOG.warn(String.format(
                    "[ParserSelector] Failed to discover extensions for %s parser '%s': %s",
                    isCustom ? "custom" : "built-in",
                    parserType,
                    e.getMessage()
            ));
        }
    }

    /**
     * Rebuild the extension-to-parser mappings from the parser registry.
     */
    public static void rebuildExtensionMappings() {
        CFLogs.SERVER_LOG.info("[ParserSelector] Rebuilding extension mappings...");
        // The flag must be cleared first, or initializeExtensionMap() would return at its guard
        // without rebuilding. Until the swap, readers keep using the old map.
        initialized.set(false);
        initializeExtensionMap();
    }

    /**
     * Add extension-to-parser-type mappings.
     *
     * @param parser     Parser type identifier
     * @param extensions Extensions to register (leading dots are stripped)
     */
    static void addExtension(String parser, Set<String> extensions) {
        for (String ext : extensions) {
            // Uses the same normalization as processParserExtensions so lookups match. Writes go
            // into the current map, so a later rebuild drops these entries unless the registry's
            // parsers report them.
            String normalizedExt = ext.toLowerCase();
            if (normalizedExt.startsWith(".")) {
                normalizedExt = normalizedExt.substring(1);
            }
            EXTENSION_MAP.put(normalizedExt, parser);
        }
    }

    /**
     * Remove all extension mappings that point to the given parser type.
     *
     * @param parser Parser type identifier (case-insensitive)
     */
    static void remove(String parser) {
        Iterator<Map.Entry<String, String>> it = EXTENSION_MAP.entrySet().iterator();
        while (it.hasNext()) {
            // The parser type is matched case-insensitively, and every extension pointing to it is
            // removed.
            if (it.next().getValue().equalsIgnoreCase(parser)) {
                it.remove();
            }
        }
    }

    /**
     * Get all supported file extensions (from all registered parsers).
     *
     * @return Array of supported extensions (without dots)
     */
    public static String[] getSupportedExtensions() {
        // Returns a snapshot of the keys in no defined order.
        return EXTENSION_MAP.keySet().toArray(new String[0]);
    }

    /**
     * Check if an extension is supported by any registered parser.
     *
     * @param extension File extension (without dot)
     * @return true if supported by at least one parser, false otherwise
     */
    public static boolean isExtensionSupported(String extension) {
        if (extension == null || extension.trim().isEmpty()) {
            return false;
        }

        String ext = extension.trim();
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }

        return EXTENSION_MAP.containsKey(ext.toLowerCase());
    }

    /**
     * Get the default parser type.
     *
     * @return Default parser type identifier
     */
    public static String getDefaultParserType() {
        return DEFAULT_PARSER;
    }

    /**
     * Resets the initialization state.
     * This will cause the mappings to be rebuilt on next detection.
     */
    public static void reset() {
        // Only the flag is cleared. The old map stays in use until the next
        // detectParserType(String) call rebuilds it. Other lookups do not trigger a rebuild.
        initialized.set(false);
    }
}
