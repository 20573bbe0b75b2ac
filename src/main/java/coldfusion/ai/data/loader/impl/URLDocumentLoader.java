package coldfusion.ai.data.loader.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.loader.config.URLRequestOptions;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.data.parser.ParserRegistry;
import coldfusion.ai.data.parser.ParserSelector;
import coldfusion.ai.rag.exception.DocumentLoadingException;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.exception.UnsupportedExtensionException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.model.DocumentLoadOperationConfig;
import coldfusion.runtime.Struct;
import coldfusion.security.SsrfUrlValidator;
import coldfusion.util.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.BoundedInputStream;

public class URLDocumentLoader extends AbstractDocumentLoader {
    
    private static final SsrfUrlValidator URL_FILTER = new SsrfUrlValidator();
    private final URLRequestOptions requestOptions;
    /* Records the current operation's max file size so loadDocument() can use it
     * for Content-Length pre-checking. Set in discoverSources(). */
    private volatile Long operationMaxFileSize;
    private static final int MAX_REDIRECTS = 5;
    
    /* [SECURITY] LRU-evicting compiled Pattern cache for user-supplied includePatterns/excludePatterns.
     * LinkedHashMap with accessOrder=true automatically evicts the least-recently-used entry
     * when the cache size exceeds MAX_PATTERN_CACHE_SIZE.
     * Lookups go through computeIfAbsent() to avoid TOCTOU races. */
    private static final int MAX_PATTERN_CACHE_SIZE = 200;
    private static final Map<String, Pattern> COMPILED_PATTERN_CACHE = Collections.synchronizedMap(
        new LinkedHashMap<String, Pattern>(MAX_PATTERN_CACHE_SIZE, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Pattern> eldest) {
                return size() > MAX_PATTERN_CACHE_SIZE;
            }
        }
    );
    
    /* Detects common nested-quantifier (ReDoS) patterns like (a+)+ or (a*)* */
    private static final Pattern NESTED_QUANTIFIER_PATTERN =
            Pattern.compile("\\([^()]*[+*][^()]*\\)[+*?{]");

    /* [SECURITY] Pre-compiled patterns for Content-Disposition filename extraction.
     * Avoids creating new Pattern instances per HTTP response. */
    private static final Pattern CONTENT_DISPOSITION_QUOTED =
            Pattern.compile("filename\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTENT_DISPOSITION_UNQUOTED =
            Pattern.compile("filename\\s*=\\s*([^;\\s]+)", Pattern.CASE_INSENSITIVE);

    /* Generic MIME types that should trigger deep detection via Tika. */
    private static final Set<String> GENERIC_MIME_TYPES = Set.of(
        "application/octet-stream",
        "application/xml",
        "text/xml",
        "text/plain"
    );

    /* Lazy-initialized Tika detector for deep MIME type detection. */
    private static volatile org.apache.tika.detect.Detector tikaDetector;
    
    public URLDocumentLoader(DocumentParser parser, boolean enableCache) {
        this(parser, enableCache, null, null);
    }
    
    public URLDocumentLoader(DocumentParser parser, boolean enableCache, Struct parserConfigs) {
        this(parser, enableCache, parserConfigs, null);
    }
    
    public URLDocumentLoader(DocumentParser parser, boolean enableCache, Struct parserConfigs, URLRequestOptions requestOptions) {
        super(parser, enableCache, parserConfigs);
        this.requestOptions = requestOptions != null ? requestOptions : URLRequestOptions.defaultOptions();
    }
    
    protected URLDocumentLoader(boolean enableCache, ParserRegistry parserRegistry) {
        this(enableCache, parserRegistry, null, null);
    }
    
    protected URLDocumentLoader(boolean enableCache, ParserRegistry parserRegistry, Struct parserConfigs) {
        this(enableCache, parserRegistry, parserConfigs, null);
    }
    
    protected URLDocumentLoader(boolean enableCache, ParserRegistry parserRegistry, Struct parserConfigs, URLRequestOptions requestOptions) {
        super(enableCache, parserRegistry, parserConfigs);
        this.requestOptions = requestOptions != null ? requestOptions : URLRequestOptions.defaultOptions();
    }
    
    public URLRequestOptions getRequestOptions() {
        return requestOptions;
    }
    
    public static URLDocumentLoader createAutoLoader(boolean enableCache) {
        return new URLDocumentLoader(enableCache, ParserRegistry.getInstance());
    }
    
    public static URLDocumentLoader createAutoLoader(boolean enableCache, Struct parserConfigs) {
        return new URLDocumentLoader(enableCache, ParserRegistry.getInstance(), parserConfigs);
    }
    
    public static URLDocumentLoader createAutoLoader(boolean enableCache, Struct parserConfigs, URLRequestOptions requestOptions) {
        return new URLDocumentLoader(enableCache, ParserRegistry.getInstance(), parserConfigs, requestOptions);
    }
    
    @Override
    protected List<SourceDescriptor> discoverSources(DocumentLoadOperationConfig config) {
        operationMaxFileSize = config.getMaxFileSize();
        List<SourceDescriptor> sources = new ArrayList<>();
        String[] urlStrings = config.getPath().split("\\s*,\\s*");
        
        for (String urlString : urlStrings) {
            urlString = urlString.trim();
            if (urlString.isEmpty()) {
                continue;
            }
            if (!URL_FILTER.validateUrl(urlString, true)) {
                throw new RAGException(RAGException.getMessage("URL_NOT_ALLOWED", urlString));
            }
            if (!isValidUrl(urlString)) {
                RAGLogger.logWarn("URLDocumentLoader", "INVALID_URL", "URL_INVALID_URL", urlString);
                continue;
            }
            
            if (!matchesFilters(urlString, config)) {
                continue;
            }
            
            try {
                Map<String, Object> metadata = new HashMap<>();
                if (config.getUserMetadata() != null) {
                    config.getUserMetadata().forEach((key, value) -> metadata.put(key.toString(), value));
                }
                metadata.put("sourceType", "url");
                metadata.put("path", urlString);
                
                String fileName = extractFileNameFromUrl(urlString);
                String extension = Utils.getExtension(fileName);

                SourceDescriptor source = new SourceDescriptor(urlString, extension, null, null, metadata);
                sources.add(source);
                
            } catch (Exception e) {
                RAGLogger.logWarn("URLDocumentLoader", "URL_ERROR", "URL_ERROR", urlString, e.getMessage());
            }
        }
        
        return sources;
    }
    
    @Override
    protected InputStream openInputStream(SourceDescriptor source) throws Exception {
        String urlString = source.getIdentifier();
        Exception lastException = null;
        
        for (int attempt = 0; attempt <= requestOptions.getMaxRetries(); attempt++) {
            try {
                if (attempt > 0) {
                    long waitTime = Math.min(1000 * (1L << (attempt - 1)), 10000);
                    Thread.sleep(waitTime);
                }
                
                /* Capture Content-Type from the HTTP response header before returning
                 * the stream, so parser detection can use it on this path too, not only
                 * in loadDocument(). */
                URLConnectionResult connResult = openUrlConnectionWithContentType(urlString, requestOptions);
                source.setContentType(connResult.contentType);
                return connResult.inputStream;
                
            } catch (Exception e) {
                lastException = e;
                RAGLogger.logWarn("URLDocumentLoader", "RETRY", "URL_RETRY", attempt + 1, urlString);
            }
        }
        
        throw lastException != null ? lastException : new IOException(RAGException.getMessage("URL_LOAD_FAILED", urlString));
    }
    
    @Override
    protected String getLoaderType() {
        return "URL";
    }
    
    @Override
    public CFDocument loadDocument(SourceDescriptor source) {
        String urlString = source.getIdentifier();
        Exception lastException = null;
        
        for (int attempt = 0; attempt <= requestOptions.getMaxRetries(); attempt++) {
            try {
                if (attempt > 0) {
                    long waitTime = Math.min(1000 * (1L << (attempt - 1)), 10000);
                    Thread.sleep(waitTime);
                }
    
                URLConnectionResult result = openUrlConnectionWithContentType(urlString, requestOptions);

                if (operationMaxFileSize != null && result.contentLength > 0
                        && result.contentLength > operationMaxFileSize) {
                    result.inputStream.close();
                    RAGLogger.logWarn("URLDocumentLoader", "FILE_TOO_LARGE", "URL_FILE_TOO_LARGE",
                            urlString, result.contentLength, operationMaxFileSize);
                    return null;
                }
                
                InputStream sizedStream = operationMaxFileSize != null
                        ? BoundedInputStream.builder().setInputStream(result.inputStream)
                                .setMaxCount(operationMaxFileSize).get()
                        : result.inputStream;
                
                try (BufferedInputStream is = new BufferedInputStream(sizedStream)) {
                    String httpContentType = result.contentType;
                    source.setContentType(httpContentType);

                    /* If HTTP Content-Type is generic (binary/octet-stream, xml, text/plain),
                     * use Tika deep detection on the body bytes for a more precise type
                     * (e.g., reveals PDF, DOCX, ZIP magic bytes hidden behind generic headers). */
                    if (isGenericMimeType(httpContentType)) {
                        String detectedMime = detectMimeTypeWithTika(is, urlString, httpContentType);
                        if (detectedMime != null) {
                            source.setContentType(detectedMime);
                            RAGLogger.logDebug("URLDocumentLoader", "TIKA_DEEP_DETECT", "URL_TIKA_DEEP_DETECT",
                                    httpContentType, detectedMime, urlString);
                        }
                    }

                    if ((source.getExtension() == null || source.getExtension().isEmpty()) 
                            && result.dispositionFileName != null) {
                        String ext = Utils.getExtension(result.dispositionFileName);
                        source.setContentDispositionFileName(result.dispositionFileName);
                        if (!ext.isEmpty()) {
                            source.setExtension(ext);
                        }
                        RAGLogger.logDebug("URLDocumentLoader", "CONTENT_DISPOSITION", "URL_CONTENT_DISPOSITION",
                                result.dispositionFileName, ext, urlString);
                    }

                    DocumentParser parser = selectParser(source);
                    if (parser == null) {
                        throw new UnsupportedExtensionException(source.getExtension());
                    }
                    
                    Map<String, Object> metadata = source.getMetadata();
                    if (source.getContentType() != null) {
                        metadata.put("contentType", source.getContentType());
                    }
                    return parser.parse(is, metadata);
                }
                
            } catch (Exception e) {
                lastException = e;
                RAGLogger.logWarn("URLDocumentLoader", "RETRY", "URL_RETRY", attempt + 1, urlString);
            }
        }
        
        RAGLogger.logError("URLDocumentLoader", "LOAD_ERROR", "LOADER_LOAD_ERROR", urlString, 
            lastException != null ? lastException.getMessage() : "Max retries exceeded");
        throw new DocumentLoadingException(RAGException.getMessage("URL_LOAD_FAILED", urlString), 
            lastException != null ? lastException : new IOException("Max retries exceeded"));
    }
    
    @Override
    protected String detectParserType(SourceDescriptor source) {
        String parserType = null;

        /* Priority 1: when a Content-Disposition filename supplied the extension, a strict
         * extension match is used if the Content-Type agrees with it or is generic. */
        String fileName = source.getContentDispositionFileName();
        if (fileName != null && !fileName.isEmpty()) {
            String extension = source.getExtension();
            if (extension != null && !extension.isEmpty()) {
                parserType = ParserSelector.detectStrictParserFromExtension(extension);
                if (parserType != null) {
                    RAGLogger.logDebug("URLDocumentLoader", "PARSER_FROM_SOURCE_EXTENSION", "URL_PARSER_FROM_EXTENSION", 
                        extension, source.getIdentifier());
                }
            }
        }

        /* Priority 2: Content-Type from HTTP response header */
        String contentType = source.getContentType();
        if (contentType != null && !contentType.isEmpty()) {
            RAGLogger.logDebug("URLDocumentLoader", "CONTENT_TYPE_DETECTION", "URL_CONTENT_TYPE_DETECTION", 
                contentType, source.getIdentifier());
            
            String parserFromContentType = getParserTypeFromContentType(contentType); 
            if (parserType != null && (parserType.equals(parserFromContentType) || isGenericMimeType(contentType))) {
                return parserType;
            }
            if (parserFromContentType != null) {
                RAGLogger.logDebug("URLDocumentLoader", "PARSER_FROM_CONTENT_TYPE", "URL_PARSER_FROM_CONTENT_TYPE", 
                    parserFromContentType, contentType);
                return parserFromContentType;                
            }
        }

        /* Priority 3: Extension of the source */
        String extension = source.getExtension();
        if (extension != null && !extension.isEmpty()) {
            parserType = ParserSelector.detectParserTypeFromExtension(extension);
            if (parserType != null) {
                RAGLogger.logDebug("URLDocumentLoader", "PARSER_FROM_SOURCE_EXTENSION", "URL_PARSER_FROM_EXTENSION", 
                    extension, source.getIdentifier());
                return parserType;
            }
        }
        
        /* Priority 4: Fall back to the base class detection */
        RAGLogger.logDebug("URLDocumentLoader", "PARSER_FROM_URL_PATH", "URL_PARSER_FROM_EXTENSION", source.getIdentifier());
        return super.detectParserType(source);

    }
    
    /* Opens HTTP connection to the given URL using the provided request options.
     * Handles redirects manually (up to MAX_REDIRECTS hops) so that:
     * - Each redirect target is validated against the SSRF URL filter.
     * - Headers not on the safe list (Authorization, cookies, etc.) are stripped on cross-origin redirects.
     * - HTTPS-to-HTTP downgrades are blocked.
     * Returns a URLConnectionResult with the final InputStream, Content-Type, Content-Disposition filename
     * and Content-Length. */
    private URLConnectionResult openUrlConnectionWithContentType(String urlString, URLRequestOptions options) 
            throws IOException {
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        
        connection.setConnectTimeout(options.getConnectionTimeout());
        connection.setReadTimeout(options.getReadTimeout());
        connection.setRequestProperty("User-Agent", options.getUserAgent());
        
        Map<String, String> headers = options.getHeaders();
        if (headers != null && !headers.isEmpty()) {
            headers.forEach(connection::setRequestProperty);
        }
        
        /* Disable automatic redirect following so we can validate each target */
        if (connection instanceof HttpURLConnection httpConn) {
            httpConn.setRequestMethod("GET");
            httpConn.setInstanceFollowRedirects(false);
            
            int responseCode = httpConn.getResponseCode();
            String originalOrigin = extractOrigin(url);
            int redirectCount = 0;
            String currentUrl = urlString;
            
            while (responseCode >= 300 && responseCode < 400 && redirectCount < MAX_REDIRECTS) {
                String location = httpConn.getHeaderField("Location");
                if (location == null || location.isEmpty()) {
                    break;
                }
                
                /* Resolve relative redirect URLs against the current URL */
                URL redirectUrl = new URL(new URL(currentUrl), location);
                String redirectTarget = redirectUrl.toString();
                
                /* Block non-HTTP(S) redirect targets (e.g. file:, ftp:, jar:) — defense in depth */
                if (!isValidUrl(redirectTarget)) {
                    throw new IOException("Redirect target is not a valid HTTP(S) URL: " + redirectTarget);
                }
                
                /* Block HTTPS-to-HTTP protocol downgrades */
                if (currentUrl.startsWith("https://") && redirectTarget.startsWith("http://")) {
                    throw new IOException("Redirect blocked: HTTPS to HTTP downgrade not allowed");
                }
                
                /* Validate the redirect target against SSRF filter */
                if (!URL_FILTER.validateUrl(redirectTarget, true)) {
                    throw new IOException("Redirect target blocked by security filter: " + redirectTarget);
                }

                currentUrl = redirectTarget;
                httpConn.disconnect();
                connection = redirectUrl.openConnection();
                connection.setConnectTimeout(options.getConnectionTimeout());
                connection.setReadTimeout(options.getReadTimeout());
                connection.setRequestProperty("User-Agent", options.getUserAgent());
                
                /* Re-apply headers but strip sensitive ones on cross-origin redirect */
                if (headers != null && !headers.isEmpty()) {
                    boolean isCrossOrigin = !originalOrigin.equals(extractOrigin(redirectUrl));
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        if (isCrossOrigin && !isSafeToForwardCrossOrigin(entry.getKey())) {
                            continue;
                        }
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                
                httpConn = (HttpURLConnection) connection;
                httpConn.setRequestMethod("GET");
                httpConn.setInstanceFollowRedirects(false);
                responseCode = httpConn.getResponseCode();
                redirectCount++;
            }
            
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException(RAGException.getMessage("URL_HTTP_ERROR", responseCode, urlString));
            }
        }
        
        String contentType = connection.getContentType();
        String dispositionFileName = parseContentDispositionFileName(
                connection.getHeaderField("Content-Disposition"));

        long contentLength = connection.getContentLengthLong();

        InputStream inputStream = connection.getInputStream();
        return new URLConnectionResult(inputStream, contentType, dispositionFileName, contentLength);
    }
    
    /* Extracts the filename attribute from a Content-Disposition header.
     * Handles both quoted and unquoted values:
     * - attachment; filename="document.pdf"
     * - attachment; filename=document.pdf; size=604
     * Returns the bare filename (no path) or null if not present. */
    private String parseContentDispositionFileName(String headerValue) {
        if (headerValue == null || headerValue.isEmpty()) {
            return null;
        }
        String fileName = null;
        Matcher quoted = CONTENT_DISPOSITION_QUOTED.matcher(headerValue);
        if (quoted.find()) {
            fileName = quoted.group(1).trim();
        }
        if (fileName == null) {
            Matcher unquoted = CONTENT_DISPOSITION_UNQUOTED.matcher(headerValue);
            if (unquoted.find()) {
                fileName = unquoted.group(1).trim();
            }
        }
        if (fileName == null) {
            return null;
        }
        int lastSlash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (lastSlash >= 0) {
            fileName = fileName.substring(lastSlash + 1);
        }
        if (fileName.contains("..") || fileName.isEmpty()) {
            return null;
        }
        return fileName;
    }

    /* Lazily initializes the Tika Detector singleton (thread-safe, double-checked locking).
     * Returns null if Tika initialization fails for any reason, so callers can degrade gracefully. */
    private static org.apache.tika.detect.Detector getTikaDetector() {
        if (tikaDetector == null) {
            synchronized (URLDocumentLoader.class) {
                if (tikaDetector == null) {
                    try {
                        tikaDetector = org.apache.tika.config.TikaConfig.getDefaultConfig().getDetector();
                    } catch (Exception e) {
                        RAGLogger.logWarn("URLDocumentLoader", "TIKA_INIT", "URL_TIKA_INIT_FAILED", e.getMessage());
                        return null;
                    }
                }
            }
        }
        return tikaDetector;
    }

    /* Checks whether a Content-Type string is too generic to be reliable
     * (e.g., application/octet-stream from misconfigured CDNs/servers). */
    private static boolean isGenericMimeType(String contentType) {
        if (contentType == null || contentType.isEmpty()) {
            return true;
        }
        String baseType = contentType.split(";")[0].trim().toLowerCase();
        return GENERIC_MIME_TYPES.contains(baseType);
    }

    /* Uses Apache Tika deep detection on the body bytes to refine a generic HTTP Content-Type.
     * Feeds the buffered input stream directly to Tika's magic-byte based Detector.
     * The BufferedInputStream supports mark/reset, so Tika can read bytes without consuming
     * the stream permanently. Supplies the URL's filename as a TikaCoreProperties.RESOURCE_NAME_KEY
     * hint so that detection can combine content magic-bytes with filename extension.
     * Returns the detected MIME type string, or null if detection fails or yields octet-stream. */
    private String detectMimeTypeWithTika(BufferedInputStream buffered, String urlString,
            String httpContentType) {
        try {
            org.apache.tika.detect.Detector detector = getTikaDetector();
            if (detector == null) {
                return null;
            }

            org.apache.tika.metadata.Metadata tikaMeta = new org.apache.tika.metadata.Metadata();
            /* Pass the HTTP Content-Type header as Content-Type hint */
            if (httpContentType != null) {
                tikaMeta.set(org.apache.tika.metadata.Metadata.CONTENT_TYPE, httpContentType);
            }
            /* Pass the URL filename so Tika can use extension + magic bytes together */
            String fileName = extractFileNameFromUrl(urlString);
            if (fileName != null && !fileName.isEmpty()) {
                tikaMeta.set(org.apache.tika.metadata.TikaCoreProperties.RESOURCE_NAME_KEY, fileName);
            }

            org.apache.tika.mime.MediaType detected = detector.detect(buffered, tikaMeta);
            if (detected == null || org.apache.tika.mime.MediaType.OCTET_STREAM.equals(detected)) {
                return null;
            }
            return detected.toString();
        } catch (Exception e) {
            RAGLogger.logWarn("URLDocumentLoader", "TIKA_DETECTION_FAILED", "URL_TIKA_DETECTION_FAILED",
                    urlString, e.getMessage());
            return null;
        }
    }

    private boolean isValidUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
    
    /* RFC 6454-style origin comparison.
     * Compares scheme + host + effective port. This is stricter than host-only comparison,
     * preventing HTTPS-to-HTTP downgrade redirects from forwarding credentials cross-origin,
     * and correctly treating example.com:443 vs example.com:8443 as different origins. */
    
    // Headers safe to forward on cross-origin redirects:
    private static final Set<String> SAFE_CROSS_ORIGIN_HEADERS = Set.of(
            "accept",
            "accept-language",
            "accept-encoding",
            "content-type",
            "user-agent",
            "cache-control",
            "if-none-match",
            "if-modified-since"
    );

    static String extractOrigin(URL url) {
        String scheme = url.getProtocol().toLowerCase(java.util.Locale.ROOT);
        String host = url.getHost().toLowerCase(java.util.Locale.ROOT);
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }
        return scheme + "://" + host + ":" + port;
    }

    /* Whitelist approach for cross-origin redirects: only headers explicitly considered
     * safe (e.g., Accept, Content-Type) are forwarded. All others — including custom
     * headers like X-API-Key, auth headers, cookies, and proxy headers —
     * are stripped by default, preventing credential leakage to third-party CDNs/storage
     * when a URL redirects cross-origin. Case-insensitive: uses {@link java.util.Locale#ROOT}
     * for lowercasing to prevent Turkish-locale I/i mapping issues. */
    static boolean isSafeToForwardCrossOrigin(String headerName) {
        return SAFE_CROSS_ORIGIN_HEADERS.contains(headerName.toLowerCase(java.util.Locale.ROOT));
    }
    
    private boolean matchesFilters(String url, DocumentLoadOperationConfig config) {
        if (config.getIncludePatterns() != null && !config.getIncludePatterns().isEmpty()) {
            boolean matches = false;
            for (String pattern : config.getIncludePatterns()) {
                if (safePatternMatch(pattern, url)) {
                    matches = true;
                    break;
                }
            }
            if (!matches) {
                return false;
            }
        }

        if (config.getExcludePatterns() != null && !config.getExcludePatterns().isEmpty()) {
            for (String pattern : config.getExcludePatterns()) {
                if (safePatternMatch(pattern, url)) {
                    return false;
                }
            }
        }
        
        
        if (config.getPattern() != null && !config.getPattern().isEmpty()) {
            return safePatternMatch(config.getPattern(), url);
        }
        
        return true;
    }
    
    /* Safely matches a user-supplied regex against a URL string.
     * Rejects obviously dangerous patterns (nested quantifiers) to reduce ReDoS risk. */
    private static boolean safePatternMatch(String regex, String input) {
        if (NESTED_QUANTIFIER_PATTERN.matcher(regex).find()) {
            RAGLogger.logWarn("URLDocumentLoader", "DANGEROUS_PATTERN", "URL_INVALID_PATTERN",
                    regex, "nested quantifier rejected (ReDoS risk)");
            return false;
        }
        
        try {
            Pattern compiled;
            synchronized (COMPILED_PATTERN_CACHE) {
                compiled = COMPILED_PATTERN_CACHE.computeIfAbsent(regex, Pattern::compile);
            }
            return compiled.matcher(input).matches();
        } catch (java.util.regex.PatternSyntaxException e) {
            RAGLogger.logWarn("URLDocumentLoader", "INVALID_PATTERN", "URL_INVALID_PATTERN", regex, e.getMessage());
            return false;
        }
    }
    
    private String extractFileNameFromUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            String path = url.getPath();
            int lastSlash = path.lastIndexOf('/');
            return lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
        } catch (Exception e) {
            return "document";
        }
    }
    
    @Override
    public long getDocumentProcessed() {
        return documentsLoaded.get();
    }
    
    private static class URLConnectionResult {
        final InputStream inputStream;
        final String contentType;
        final String dispositionFileName;
        /** Content-Length from HTTP response, or -1 if unknown. */
        final long contentLength;

        URLConnectionResult(InputStream inputStream, String contentType, String dispositionFileName, long contentLength) {
            this.inputStream = inputStream;
            this.contentType = contentType;
            this.dispositionFileName = dispositionFileName;
            this.contentLength = contentLength;
        }
    }
}
