package coldfusion.ai.data.parser;

import coldfusion.ai.data.parser.impl.AcrobatPDFDocumentParser;
import coldfusion.ai.data.parser.impl.ApachePOIDocumentParser;
import coldfusion.ai.data.parser.impl.ApacheTikaDocumentParser;
import coldfusion.ai.data.parser.impl.CSVDocumentParser;
import coldfusion.ai.data.parser.impl.FeedDocumentParser;
import coldfusion.ai.data.parser.impl.JSONDocumentParser;
import coldfusion.ai.data.parser.impl.MarkdownDocumentParser;
import coldfusion.ai.data.parser.impl.PropertiesDocumentParser;
import coldfusion.ai.data.parser.impl.TextDocumentParser;
import coldfusion.ai.data.parser.impl.XMLDocumentParser;
import coldfusion.ai.data.parser.impl.ZipDocumentParser;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Thread-safe singleton for managing document parsers.
 * 
 * This registry provides built-in parsers with lazy loading support.
 * Parsers are registered with Supplier<DocumentParser> factories and instantiated on demand.
 *
 */
public class ParserRegistry {

    // Singleton instance
    private static final ParserRegistry INSTANCE = new ParserRegistry();
    
    // Parser type constants
    public static final String CSV = "csv";
    public static final String PDF = "pdf";
    public static final String ZIP = "zip";
    public static final String MARKDOWN = "markdown";
    public static final String TEXT = "text";
	public static final String POI = "poi";
	public static final String TIKA = "tika";
	public static final String JSON = "json";
    public static final String XML = "xml";
    public static final String FEED = "feed";
    public static final String PROPERTIES = "properties";

    // Built-in parsers: type -> factory
    private final Map<String, Supplier<DocumentParser>> builtInParsers = new ConcurrentHashMap<>();
    
    // Custom parsers: type -> factory
    private final Map<String, Supplier<DocumentParser>> customParsers = new ConcurrentHashMap<>();
    
    /**
     * Private constructor for thread-safe singleton pattern.
     * Initializes the registry and registers all built-in parsers.
     */
    private ParserRegistry() {
        registerBuiltInParsers();
    }
    
    /**
     * Gets the singleton instance of the ParserRegistry.
     */
    public static ParserRegistry getInstance() {
        // The instance is built during class initialization, so built-ins are registered before
        // any caller can obtain it.
        return INSTANCE;
    }
    
    /**
     * Registers a parser factory for a specific parser type.
     */
    public void register(String type, Supplier<DocumentParser> factory) {
        if (type == null || type.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("PARSER_TYPE_NULL"));
        }
        if (factory == null) {
            throw new IllegalArgumentException(RAGException.getMessage("PARSER_FACTORY_CANNOT_BE_NULL"));
        }
        
        // All keys are stored trimmed and lower-cased, so " CSV " and "csv" address the same
        // entry. Every lookup method applies the same normalization.
        String normalizedType = type.trim().toLowerCase();
        
        // Warning for overwriting existing custom parser
        if (customParsers.containsKey(normalizedType)) {
            // Replacing an earlier custom parser discards it silently apart from this warning.
            // Overriding a built-in is only informational because the built-in remains
            // recoverable.
            CFLogs.SERVER_LOG.warn("[ParserRegistry] Overriding existing custom parser: " + normalizedType);
        } 
        // Info for overriding built-in parser with custom parser
        else if (builtInParsers.containsKey(normalizedType)) {
            CFLogs.SERVER_LOG.info("[ParserRegistry] Custom parser overriding built-in parser: " + normalizedType);
        }
        
        // The built-in entry is left in place, so unregistering this type later makes the built-in
        // parser active again.
        customParsers.put(normalizedType, factory);
        CFLogs.SERVER_LOG.debug("[ParserRegistry] Registered custom parser: " + normalizedType);
    }

    /**
     * Registers a built-in parser for a specific parser type.
     * This method is called during registry initialization for built-in parsers.
     */
    private void registerBuiltIn(String type, Supplier<DocumentParser> factory) {
        // No null or blank check here, since this is only called with the type constants above.
        String normalizedType = type.trim().toLowerCase();
        builtInParsers.put(normalizedType, factory);
        CFLogs.SERVER_LOG.debug("[ParserRegistry] Registered built-in parser: " + normalizedType);
    }
    
    /**
     * Registers a custom CFML parser from a configuration struct.
     * This is a convenience method that creates a CustomDocumentParser factory internally.
     */
    public void registerCustomParser(String type, Struct config) {
        if (type == null || type.trim().isEmpty()) {
            throw new IllegalArgumentException("Parser type cannot be null or empty");
        }
        if (config == null) {
            throw new IllegalArgumentException("Parser configuration cannot be null");
        }
        
        String normalizedType = type.trim().toLowerCase();
        
        // Create factory that instantiates CustomDocumentParser
        CustomDocumentParser.Factory factory = new CustomDocumentParser.Factory(config);
        
        // Register the factory
        register(normalizedType, factory);
        // Extensions are mapped only after register succeeds. If register throws, no extension
        // mapping is added for this type.
        ParserSelector.addExtension(normalizedType, CustomDocumentParser.getExtensions(config));
        
        CFLogs.SERVER_LOG.info(String.format(
            "[ParserRegistry] Registered custom CFML parser: type=%s, name=%s", 
            normalizedType, 
            config.containsKey(CustomDocumentParser.NAME) ? config.get(CustomDocumentParser.NAME) : "Unknown"));
    }
    
    /**
     * Removes a parser from the registry.
     * Can only remove custom parsers, not built-in parsers.
     */
    public boolean unregister(String type) {
        if (type == null || type.trim().isEmpty()) {
            return false;
        }
        
        String normalizedType = type.trim().toLowerCase();
        
        // Try to remove from custom parsers
        boolean removed = customParsers.remove(normalizedType) != null;
        
        // When a custom parser was overriding a built-in one, removal succeeds and returns true;
        // the built-in parser then serves that type again.
        if (removed) {
            // Remove from ParserSelector
            ParserSelector.remove(normalizedType);
            // Reset instances so new config will be used next time
            ParserSelector.reset();
            CFLogs.SERVER_LOG.info("[ParserRegistry] Unregistered custom parser: " + normalizedType);
        } else if (builtInParsers.containsKey(normalizedType)) {
            // Cannot remove built-in parsers
            throw new IllegalStateException("Cannot remove built-in parser: " + normalizedType);
        }
        
        // False for null, blank or unknown types. Built-in-only types throw instead of returning
        // false.
        return removed;
    }
    
    /**
     * Creates a parser instance for a specific parser type without configuration.
     */
    public DocumentParser createParser(String type) {
        return createParser(type, null);
    }
    
    /**
     * Creates a parser instance for a specific parser type with optional configuration.
     */
    public DocumentParser createParser(String type, Struct config) {
        if (type == null || type.trim().isEmpty()) {
            throw new RAGException(RAGException.getMessage("PARSER_TYPE_NULL"));
        }
        
        String normalizedType = type.trim().toLowerCase();
        
        // If config is provided, try to use config constructor
        boolean hasConfig = config != null && !config.isEmpty();

		// A type with a custom parser skips the config constructors, so a registered override wins
		// even when config is supplied. In that case the config is not passed to the custom
		// factory at all.
		if (hasConfig && !customParsers.containsKey(normalizedType)) {
			try {
				DocumentParser parser = createParserWithConfig(normalizedType, config);
				if (parser != null) {
					return parser;
				}
			} catch (Exception e) {
				// Log the config constructor failure and rethrow
				CFLogs.SERVER_LOG.debug("[ParserRegistry] Failed to create parser with config for type: " +
						normalizedType + ", falling back to default constructor. Error: " + e.getMessage());
				// The config constructor's own exception is rethrown unwrapped. Callers therefore
				// see it directly rather than a PARSER_CREATE_FAILED RAGException, unlike failures
				// from the factory path below.
				throw e;
			}
		}
        
        // Check custom parsers (overrides built-ins)
        Supplier<DocumentParser> factory = customParsers.get(normalizedType);
        
        // If not found in custom, check built-ins
        if (factory == null) {
            factory = builtInParsers.get(normalizedType);
        }
        
        if (factory == null) {
            throw new RAGException(RAGException.getMessage("PARSER_TYPE_UNKNOWN", normalizedType));
        }
        
        try {
            // Use factory to create parser instance
            DocumentParser parser = factory.get();
            
            if (parser == null) {
                throw new RAGException(RAGException.getMessage("PARSER_FACTORY_NULL", normalizedType));
            }
            
            return parser;
        } catch (Exception e) {
            // This also catches the PARSER_FACTORY_NULL RAGException thrown just above. A null
            // result therefore surfaces wrapped inside PARSER_CREATE_FAILED.
            throw new RAGException(RAGException.getMessage("PARSER_CREATE_FAILED", normalizedType, e.getMessage()), e);
        }
    }

    /**
     * Creates a parser instance with configuration if the parser supports it.
     * Otherwise returns null to fall back to default constructor.
     */
    private DocumentParser createParserWithConfig(String type, Struct config) {
        switch (type) {
            case CSV:
                return new CSVDocumentParser(config);
            case ParserRegistry.PDF:
                return new AcrobatPDFDocumentParser(config);
            case ParserRegistry.ZIP:
                return new ZipDocumentParser(config);
            case ParserRegistry.MARKDOWN:
                return new MarkdownDocumentParser(config);
            case ParserRegistry.TEXT:
                return new TextDocumentParser(config);
            case ParserRegistry.POI:
                return new ApachePOIDocumentParser(config);
			case ParserRegistry.TIKA:
				return new ApacheTikaDocumentParser(config);
			case ParserRegistry.JSON:
                return new JSONDocumentParser(config);
            case ParserRegistry.XML:
                return new XMLDocumentParser(config);
            case ParserRegistry.FEED:
                return new FeedDocumentParser(config);
            case ParserRegistry.PROPERTIES:
                return new PropertiesDocumentParser(config);
            default:
                // Null here lets createParser fall through to the factory lookup. Every built-in
                // type has a case above, so only unknown types reach this, and they then fail with
                // PARSER_TYPE_UNKNOWN.
                return null;
        }
    }
    
    /**
     * Checks if a parser type is registered (built-in or custom).
     */
    public boolean isRegistered(String type) {
        if (type == null || type.trim().isEmpty()) {
            return false;
        }
        
        String normalizedType = type.trim().toLowerCase();
        return customParsers.containsKey(normalizedType) || builtInParsers.containsKey(normalizedType);
    }
    
    /**
     * Gets a list of all registered parser types (built-in + custom).
     */
    public String[] getRegisteredTypes() {
        Set<String> allTypes = new HashSet<>();
        allTypes.addAll(builtInParsers.keySet());
        allTypes.addAll(customParsers.keySet());
        // The set removes duplicates where a custom parser overrides a built-in type. Order of the
        // returned array is unspecified.
        return allTypes.toArray(new String[0]);
    }
    
    /**
     * Gets the total number of registered parsers (built-in + custom).
     */
    public int getParserCount() {
        Set<String> allTypes = new HashSet<>();
        allTypes.addAll(builtInParsers.keySet());
        allTypes.addAll(customParsers.keySet());
        // Overridden types count once. For example, 11 built-ins plus customs "csv" and "foo" give
        // 12, not 13.
        return allTypes.size();
    }
    
    /**
     * Gets only the custom registered parser types.
     */
    public String[] getCustomParserTypes() {
        return customParsers.keySet().toArray(new String[0]);
    }
    
    /**
     * Gets only the built-in parser types.
     */
    public String[] getBuiltInParserTypes() {
        return builtInParsers.keySet().toArray(new String[0]);
    }
    
    /**
     * Gets the number of custom parsers registered.
     */
    public int getCustomParserCount() {
        return customParsers.size();
    }
    
    /**
     * Gets the number of built-in parsers.
     */
    public int getBuiltInParserCount() {
        return builtInParsers.size();
    }
    
    /**
     * Checks if a parser type is a custom parser (not built-in).
     */
    public boolean isCustomParser(String type) {
        if (type == null || type.trim().isEmpty()) {
            return false;
        }
        return customParsers.containsKey(type.trim().toLowerCase());
    }
    
    /**
     * Checks if a custom parser is overriding a built-in parser.
     */
    public boolean isOverridingBuiltIn(String type) {
        if (type == null || type.trim().isEmpty()) {
            return false;
        }
        String normalizedType = type.trim().toLowerCase();
        // True only while both maps hold the type. Unregistering the custom entry turns this false
        // again.
        return customParsers.containsKey(normalizedType) && builtInParsers.containsKey(normalizedType);
    }
    
    /**
     * Registers all built-in parsers with lazy-loading factories.  
     * Parsers are instantiated only when createParser() is called.
     */
    private void registerBuiltInParsers() {
        // Register all parsers - DocumentParser::new provides lazy instantiation
        // Config constructors are selected in createParserWithConfig when config is provided
        registerBuiltIn(TEXT, TextDocumentParser::new);
        registerBuiltIn(PDF, AcrobatPDFDocumentParser::new);
        registerBuiltIn(POI, ApachePOIDocumentParser::new);
        registerBuiltIn(ZIP, ZipDocumentParser::new);
        registerBuiltIn(TIKA, ApacheTikaDocumentParser::new);
        registerBuiltIn(MARKDOWN, MarkdownDocumentParser::new);
        registerBuiltIn(CSV, CSVDocumentParser::new);
        registerBuiltIn(JSON, JSONDocumentParser::new);
        registerBuiltIn(XML, XMLDocumentParser::new);
        registerBuiltIn(FEED, FeedDocumentParser::new);
        registerBuiltIn(PROPERTIES, PropertiesDocumentParser::new);
        
        // With the registrations above this reports 11.
        CFLogs.SERVER_LOG.info("[ParserRegistry] Initialized with " + builtInParsers.size() + " built-in parser(s)");  
    }
    
    /**
     * Removes all custom parsers but preserves built-in parsers.
     * Built-in parsers cannot be removed.
     */
    public void resetCustomParsers() {
        int count = customParsers.size();
        // Built-in parsers stay registered and become active again for any types that were
        // overridden.
        customParsers.clear();
        // Reset ParserSelector to remove any cached custom parser instances
        ParserSelector.reset();
        CFLogs.SERVER_LOG.info("[ParserRegistry] Reset " + count + " custom parser(s), " + 
                              builtInParsers.size() + " built-in parsers remain");
    }

    /**
     * Resets the entire registry including built-in parsers.
     */
    void resetToDefaults() {
        customParsers.clear();
        builtInParsers.clear();
        registerBuiltInParsers();
        // The selector is reset after the maps are repopulated, so it does not keep instances
        // created from the old registrations.
        ParserSelector.reset();
        CFLogs.SERVER_LOG.info("[ParserRegistry] Reset to default parsers");
    }
}
