package coldfusion.ai.data.parser;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFMethod;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Struct;
import coldfusion.vfs.VFSFileFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Custom document parser that invokes CFML functions or CFCs.
 * <p>
 * This parser allows users to define custom parsing logic in CFML by providing
 * a function reference or CFC method in the parser configuration. The parser
 * invokes the function within the current CF request context.
 * </p>
 */
public class CustomDocumentParser implements DocumentParser {

	// Configuration keys
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String SUPPORTED_EXTENSIONS = "supportedExtensions";
	public static final String CUSTOM_METADATA = "customMetadata";
	public static final String CLOSED = "closed";
	public static final String URL = "url";
	public static final String STREAM = "stream";

	public static final String FILE_NAME = "fileName";
	public static final String CONTENT = "content";
	public static final String LOCATION = "location";
	public static final String METADATA = "metadata";
	public static final String TEXT = "text";
	public static final String UNKNOWN = "unknown";
	public static final String FILE = "file";
	public static final String ZIP = ".zip";
	public static final String PARSE = "parse";
	public static final String EXTENSIONS = "extensions";
	public static final String PARSE_FUNCTION = "parseFunction";
	public static final String CUSTOM  = "custom";

	/**
	 * Cached parser configuration created from Struct
	 */
	private static class ParserConfig {
		// Parser name for logging and identification
		final String name;
		// Supported file extensions
		final Set<String> supportedExtensions;
		// CFML function or CFC method to invoke for parsing
		final Object parseFunction;
		// Custom metadata map for parser details
		final Struct metadata;

		ParserConfig(String name, Set<String> extensions, Object parseFunction, Struct metadata) {
			this.name = name;
			this.supportedExtensions = extensions;
			this.parseFunction = parseFunction;
			this.metadata = metadata;
		}
	}

	/**
	 * Factory for lazy instantiation of CustomDocumentParser
	 * Config is parsed once when factory is created, not on each get() call
	 */
	public static class Factory implements Supplier<DocumentParser> {
		private final ParserConfig config;

		public Factory(Struct configStruct) {
			this.config = createParserConfig(configStruct);
			CFLogs.SERVER_LOG.info(String.format(
				"[CustomDocumentParser.Factory] Cached config for parser '%s' with extensions: %s",
				config.name, config.supportedExtensions));
		}

		@Override
		public DocumentParser get() {
			return new CustomDocumentParser(config);
		}
	}

	private final ParserConfig config;
	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Create a custom parser from configuration struct
	 *
	 * @param configStruct Configuration containing:
	 *                     - name: Parser name (for logging)
	 *                     - extensions: Supported file extensions (array or string)
	 *                     - parseFunction: CFML function or CFC method to invoke
	 *                     - metadata: Optional custom metadata struct
	 */
	public CustomDocumentParser(Struct configStruct) {
		this(createParserConfig(configStruct));
	}

	/**
	 * Private constructor that accepts parsed config
	 */
	private CustomDocumentParser(ParserConfig config) {
		this.config = config;
		CFLogs.SERVER_LOG.debug("[CustomDocumentParser] Created instance of: " + config.name);
	}

	/**
	 * Parse config struct into ParserConfig
	 */
	private static ParserConfig createParserConfig(Struct configStruct) {
		try {
			// Parse name
			String name = configStruct.containsKey(NAME)
				? Cast._String(configStruct.get(NAME))
				: "Custom Parser";

			// Parse supported extensions
			Set<String> supportedExtensions = getExtensions(configStruct);


			// Parse parseFunction (CFC page or CFMethod)
			if (!configStruct.containsKey(PARSE_FUNCTION)) {
				throw new IllegalArgumentException(
					"Custom parser config must include 'parseFunction' - a CFML function or CFC method");
			}
			Object parseFunction = configStruct.get(PARSE_FUNCTION);

			// Parse optional metadata
			Struct metadata = configStruct.containsKey(METADATA)
				? (Struct) configStruct.get(METADATA) : new Struct();

			CFLogs.SERVER_LOG.info(String.format(
				"[CustomDocumentParser] Registered custom parser '%s' for extensions: %s",
				name, supportedExtensions));

			return new ParserConfig(name, supportedExtensions, parseFunction, metadata);

		} catch (Exception e) {
			throw new RuntimeException(RAGException.getMessage("CUSTOM_PARSER_CONFIG_FAILED", e.getMessage()), e);
		}
	}

	static Set<String> getExtensions(Struct config) {
		// Parse supported extensions
		Set<String> supportedExtensions = new HashSet<>();
		if (config.containsKey(EXTENSIONS)) {
			Object extensionsObj = config.get(EXTENSIONS);
			if (extensionsObj instanceof Array extArray) {
				for (int i = 0; i < extArray.size(); i++) {
					String ext = Cast._String(extArray.get(i));
					if (!ext.startsWith(".")) {
						ext = "." + ext;
					}
					supportedExtensions.add(ext.toLowerCase());
				}
			} else if (extensionsObj instanceof String) {
				// Single extension as string
				String ext = Cast._String(extensionsObj);
				if (!ext.startsWith(".")) {
					ext = "." + ext;
				}
				supportedExtensions.add(ext.toLowerCase());
			}
		}
		return supportedExtensions;
	}

	@Override
	public Set<String> getSupportedExtensions() {
		return new HashSet<>(config.supportedExtensions);
	}

	@Override
	public String getParserName() {
		return config.name;
	}

	@Override
	public Struct getMetadata() {
		Struct meta = new Struct();
		meta.put(NAME, config.name);
		meta.put(TYPE, CUSTOM);
		meta.put(SUPPORTED_EXTENSIONS, config.supportedExtensions);
		meta.put(CUSTOM_METADATA, config.metadata);
		meta.put(CLOSED, closed.get());
		return meta;
	}

	@Override
	public Struct getConfiguration() {
		Struct configStruct = new Struct();
	    configStruct.put(TYPE, CUSTOM);
	    configStruct.put(NAME, config.name);
		configStruct.put(SUPPORTED_EXTENSIONS, config.supportedExtensions.toArray(new String[0]));
	    return configStruct;
	}

	@Override
	public void close() {
		if (closed.compareAndSet(false, true)) {
			CFLogs.SERVER_LOG.debug("[CustomDocumentParser] Closed: " + config.name);
		}
	}

	@Override
	public CFDocument parse(InputStream inputStream, Map<String, Object> metadata) {
		checkNotClosed();

		try {
			// Determine how to provide the content to the CFML function
			// Priority: 1) Use actual file path, 2) Read archive entry stream into a string
			String sourceLocation = null;
			String sourceType = FILE;

			// Check if we have an actual file path (not from archive)
			// BUT: Archive files may have path pointing to parent archive, so skip those
			if (metadata.containsKey("path") && !metadata.containsKey("archiveEntry")) {
				String filePath = metadata.get("path").toString();
				if (filePath != null && !filePath.equals(UNKNOWN) && !filePath.endsWith(ZIP)) {
					// File path provided - verify it exists and is readable
					File file = VFSFileFactory.getFileObject(filePath);
					if (file.exists() && file.isFile() && file.canRead()) {
						sourceLocation = filePath;
						sourceType = FILE;
						CFLogs.SERVER_LOG.debug(String.format(
							"[CustomDocumentParser] Using file path: %s", filePath));
					} else {
						CFLogs.SERVER_LOG.warn(String.format(
							"[CustomDocumentParser] File cannot be read (exists=%b, isFile=%b, canRead=%b): %s",
							file.exists(), file.isFile(), file.canRead(), filePath));
					}
				}
			}

			// If no valid file path, check for archive entry or require location
			if (!metadata.containsKey("archiveEntry") && sourceLocation == null) {
				throw new IllegalArgumentException(
					RAGException.getMessage("CUSTOM_PARSER_SOURCE_LOCATION_NULL", config.name));
			}

			// Buffer the stream for archive entries - read directly to String (no temp file)
			String streamContent = null;
			if (metadata.containsKey("archiveEntry")) {
				try {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] tempBuffer = new byte[8192];
					int bytesRead;
					while ((bytesRead = inputStream.read(tempBuffer)) != -1) {
						buffer.write(tempBuffer, 0, bytesRead);
					}
					// Convert bytes to String using UTF-8 encoding
					byte[] contentBytes = buffer.toByteArray();
					streamContent = new String(contentBytes, StandardCharsets.UTF_8);
					sourceType = STREAM;
					CFLogs.SERVER_LOG.debug(String.format(
						"[CustomDocumentParser] Read %d bytes from stream directly (no temp file created)",
						contentBytes.length));
				} catch (OutOfMemoryError e) {
					CFLogs.SERVER_LOG.error("[CustomDocumentParser] OutOfMemoryError reading stream, skipping document");
					return null;
				}
			}

			// Convert metadata to CFML-accessible format
			Struct cfmlMetadata = new Struct();
			metadata.forEach((k, v) -> {
				try {
					cfmlMetadata.put(k, v);
				} catch (Exception ignored) {}
			});

			// Invoke the CFML function
			Object result = invokeCFMLFunction(sourceLocation, sourceType, streamContent, cfmlMetadata);

			// Convert result to CFDocument
			return convertResultToCFDocument(result, metadata);

		} catch (Throwable e) {
			CFLogs.SERVER_LOG.error("[CustomDocumentParser] Parsing failed: " + e.getMessage(), e);
			throw new RuntimeException(
				RAGException.getMessage("CUSTOM_PARSER_FAILED", config.name, e.getMessage()), e);
		}
	}

	/**
	 * Extract file extension from metadata or supported extensions
	 */
	private String extractExtension(Map<String, Object> metadata) {
		// Try to get extension from fileName in metadata
		if (metadata.containsKey(FILE_NAME)) {
			String fileName = metadata.get(FILE_NAME).toString();
			int dotIndex = fileName.lastIndexOf('.');
			if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
				return fileName.substring(dotIndex);
			}
		}

		// Fall back to first supported extension
		if (!config.supportedExtensions.isEmpty()) {
			return config.supportedExtensions.iterator().next();
		}

		return ".tmp";
	}

	/**
	 * Invoke the CFML function or CFC method with source and metadata arguments
	 *
	 * @param sourceLocation File path (if available) or null for stream content
	 * @param sourceType     "file" or "stream"
	 * @param streamContent  Stream content as UTF-8 text (if stream from archive), null otherwise
	 * @param metadata       Metadata struct
	 */
	private Object invokeCFMLFunction(String sourceLocation, String sourceType, String streamContent, Struct metadata) throws Throwable {
		// Get the current context
		FusionContext context = FusionContext.getCurrent();
		if (context == null) {
			throw new IllegalStateException(
				"No FusionContext available - custom parsers must be invoked within a CF request context");
		}

		CfJspPage page = (CfJspPage) context.pageContext.getPage();

		// Prepare source struct
		Struct source = new Struct();
		source.put(TYPE, sourceType);

		// Determine source content based on type
		if (STREAM.equals(sourceType) && streamContent != null) {
			// Use stream content as string
			source.put(CONTENT, streamContent);
			source.put(LOCATION, null);
		} else {
			// Use file location
			source.put(LOCATION, sourceLocation);
			source.put(CONTENT, null);
		}

		// Get the function reference
		if (config.parseFunction instanceof CfJspPage) {
			return page._invoke(config.parseFunction, PARSE, new Object[]{source, metadata});
		} else if (config.parseFunction instanceof CFMethod cfMethod) {
			// CFC method reference - need to invoke through page
			return cfMethod.invoke(cfMethod, cfMethod.getName(), page, new Object[]{source, metadata});
		} else {
			throw new IllegalArgumentException(
				"parseFunction must be a CFML function or CFC, got: " + config.parseFunction.getClass().getName());
		}
	}

	/**
	 * Convert CFML function result to CFDocument
	 * Supports both simple string return and struct return with text + metadata
	 */
	private CFDocument convertResultToCFDocument(Object result, Map<String, Object> originalMetadata) throws Exception {
		if (result instanceof String text) {
			// Simple string return - use as document content
			return new CFDocument(text, originalMetadata);

		} else if (result instanceof Struct resultStruct) {
			// Struct return - expect text and optional metadata
			String text = resultStruct.containsKey(TEXT)
				? Cast._String(resultStruct.get(TEXT))
				: "";

			// Merge metadata
			Map<String, Object> mergedMetadata = new HashMap<>(originalMetadata);
			if (resultStruct.containsKey(METADATA)) {
				Object metadataObj = resultStruct.get(METADATA);
				if (metadataObj instanceof Struct customMetadata) {
					// Merge custom metadata
					Map<Object, Object> metaMap = customMetadata;
					metaMap.forEach((k, v) -> mergedMetadata.put(k.toString(), v));
				}
			}
			return new CFDocument(text, mergedMetadata);

		} else {
			throw new IllegalArgumentException(
				"Custom parser must return String (text) or Struct (with 'text' key), got: "
					+ (result != null ? result.getClass().getName() : "null"));
		}
	}

	/**
	 * Check if parser has been closed
	 */
	private void checkNotClosed() {
		if (closed.get()) {
			throw new IllegalStateException(
				RAGException.getMessage("CUSTOM_PARSER_CLOSED", config.name));
		}
	}

}
