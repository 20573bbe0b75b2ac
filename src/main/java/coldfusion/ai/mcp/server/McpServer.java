package coldfusion.ai.mcp.server;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.server.capabilities.McpServerCapabilities;
import coldfusion.ai.mcp.server.commands.McpCommand;
import coldfusion.ai.mcp.server.commands.McpCommandRegistry;
import coldfusion.ai.mcp.server.prompts.McpPromptRegistry;
import coldfusion.ai.mcp.server.resources.McpResourceRegistry;
import coldfusion.ai.mcp.server.tools.McpToolRegistry;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.MonitoringConstants;
import coldfusion.monitor.ai.MCPServerCallStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Core MCP server implementation.
 * 
 * This class implements the Model Context Protocol (MCP) server that exposes
 * registered tools, prompts and resources to AI clients
 * through JSON-RPC 2.0 communication over HTTP.
 * 
 * Tools, prompts and resources are provided through {@code McpToolRegistry},
 * {@code McpPromptRegistry} and {@code McpResourceRegistry}.
 */

public class McpServer {
    
    private final String serverName;
    private final String serverVersion;
    private final McpServerCapabilities capabilities;
    private final McpToolRegistry toolRegistry;
    private final McpPromptRegistry promptRegistry;
    private final McpResourceRegistry resourceRegistry;
    private final McpCommandRegistry commandRegistry;
    private final boolean cfcCachingEnabled;
    
    // CORS configuration fields
    private final boolean corsEnabled;
    private final List<String> corsAllowedOrigins;
    
    // Basic Auth configuration fields
    private final String basicAuthUsername;
    private final String basicAuthPassword;
    
    // Request size limit (bytes, 0 = unlimited)
    private final long maxRequestBodySize;
    
    /**
     * Request-scoped marker to enforce ONE MCP server instance per request.
     * This prevents multiple handleRequest() calls in the same CFML request lifecycle.
     */
    private static final String REQUEST_ATTR_HANDLE_REQUEST_INVOKED = 
        "coldfusion.ai.mcp.handleRequest.invoked";
    
    // Constants for error messages
    private static final String ERROR_MSG_MULTIPLE_HANDLE_REQUEST = 
        "Only one handleRequest() call is allowed per request. " +
        "Multiple MCP servers or handleRequest invocations in the same CFML template are not supported.";
    
    private static final Gson GSON = new Gson();
    
    /**
     * Constructor for MCP server with all extensions configured.
     * CORS is disabled by default (empty allowlist).
     * Basic authentication is disabled by default (no credentials).
     * 
     * @param serverName Name of the MCP server
     * @param serverVersion Version of the server
     * @param capabilities Server capabilities
     * @param toolRegistry Registry of discovered CFC methods
     * @param promptRegistry Registry of discovered UDF prompts
     * @param resourceRegistry Registry of discovered UDF resources
     * @param cfcCachingEnabled Whether CFC caching is enabled
     */
    public McpServer(String serverName, String serverVersion,
                    McpServerCapabilities capabilities,
                    McpToolRegistry toolRegistry, McpPromptRegistry promptRegistry,
                    McpResourceRegistry resourceRegistry, boolean cfcCachingEnabled) {
        // This sets CORS to disabled with an empty allowlist, no Basic auth, and 0 for no size
        // limit.
        this(serverName, serverVersion, capabilities, toolRegistry, promptRegistry,
             resourceRegistry, cfcCachingEnabled, false, new ArrayList<>(), null, null, 0);
    }
    
    /**
     * Constructor for MCP server with CORS switched on or off.
     * When CORS is enabled, all origins are allowed.
     * 
     * @param serverName Name of the MCP server
     * @param serverVersion Version of the MCP server
     * @param capabilities MCP capabilities object describing supported features
     * @param toolRegistry Registry of tools (CFC methods)
     * @param promptRegistry Registry of prompts (UDFs)
     * @param resourceRegistry Registry of resources (UDFs)
     * @param cfcCachingEnabled Whether CFC caching is enabled
     * @param corsEnabled Whether CORS enforcement is enabled
     */
    public McpServer(String serverName, String serverVersion,
                    McpServerCapabilities capabilities,
                    McpToolRegistry toolRegistry, McpPromptRegistry promptRegistry,
                    McpResourceRegistry resourceRegistry, boolean cfcCachingEnabled, boolean corsEnabled) {
        // When CORS is enabled, the allowlist is set to "*", so every origin is accepted.
        this(serverName, serverVersion, capabilities, toolRegistry, promptRegistry,
             resourceRegistry, cfcCachingEnabled, corsEnabled, corsEnabled ? List.of("*") : new ArrayList<>(), null, null, 0);
    }
    
    /**
     * Full constructor with CORS, Basic Auth, and request size limit configuration.
     * 
     * @param serverName Name of the MCP server
     * @param serverVersion Version of the MCP server
     * @param capabilities MCP capabilities object describing supported features
     * @param toolRegistry Registry of tools (CFC methods)
     * @param promptRegistry Registry of prompts (UDFs)
     * @param resourceRegistry Registry of resources (UDFs)
     * @param cfcCachingEnabled Whether CFC caching is enabled
     * @param corsEnabled Whether CORS enforcement is enabled
     * @param corsAllowedOrigins List of allowed CORS origins (* for all)
     * @param basicAuthUsername Basic auth username (null if no auth)
     * @param basicAuthPassword Basic auth password (null if no auth)
     * @param maxRequestBodySize Maximum request body size in bytes (0 = unlimited)
     */
    public McpServer(String serverName, String serverVersion,
                    McpServerCapabilities capabilities,
                    McpToolRegistry toolRegistry, McpPromptRegistry promptRegistry,
                    McpResourceRegistry resourceRegistry, boolean cfcCachingEnabled, 
                    boolean corsEnabled, List<String> corsAllowedOrigins,
                    String basicAuthUsername, String basicAuthPassword,
                    long maxRequestBodySize) {
        this.serverName = serverName;
        this.serverVersion = serverVersion;
        this.capabilities = capabilities;
        this.toolRegistry = toolRegistry;
        this.promptRegistry = promptRegistry;
        this.resourceRegistry = resourceRegistry;
        // The registry receives this before the fields below are assigned. Its constructor must
        // not read cfcCachingEnabled, CORS, auth or size settings from the server.
        this.commandRegistry = new McpCommandRegistry(this);
        this.cfcCachingEnabled = cfcCachingEnabled;
        this.corsEnabled = corsEnabled;
        // The list is copied, so later changes to the caller's list do not change this server's
        // CORS policy.
        this.corsAllowedOrigins = corsAllowedOrigins != null ? new ArrayList<>(corsAllowedOrigins) : new ArrayList<>();
        this.basicAuthUsername = basicAuthUsername;
        this.basicAuthPassword = basicAuthPassword;
        this.maxRequestBodySize = maxRequestBodySize;
    }
    
    /**
     * Validates the Accept header to ensure client supports application/json.
     * 
     * @param request HTTP servlet request
     * @return true if Accept header is valid, false otherwise
     */
    private boolean validateAcceptHeader(HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        
        if (accept == null || accept.trim().isEmpty()) {
            CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.http.accept.missing"));
            return false;
        }
        
        // Check for application/json or */* (accepts anything)
        String acceptLower = accept.toLowerCase();
        if (acceptLower.contains("application/json") || acceptLower.contains("*/*")) {
            CFLogs.SERVER_LOG.debug("MCP Server: Accept header validation passed: " + accept);
            return true;
        }
        
        CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.http.accept.invalid", accept, "application/json"));
        return false;
    }
    
    /**
     * Validates the HTTP method is allowed (POST, GET, or OPTIONS for CORS).
     * 
     * @param request HTTP servlet request
     * @return true if HTTP method is valid, false otherwise
     */
    private boolean validateHttpMethod(HttpServletRequest request) {
        String method = request.getMethod();
        
        // Allow POST (main JSON-RPC), GET (server info), and OPTIONS (CORS preflight)
        if ("POST".equals(method) || "GET".equals(method) || "OPTIONS".equals(method)) {
            CFLogs.SERVER_LOG.debug("MCP Server: HTTP method validation passed: " + method);
            return true;
        }
        
        CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.http.method.invalid", method));
        return false;
    }
    
    /**
     * Validates the Content-Type header is application/json.
     * 
     * @param request HTTP servlet request
     * @return true if Content-Type is valid, false otherwise
     */
    private boolean validateContentType(HttpServletRequest request) {
        String contentType = request.getContentType();
        
        // A substring check lets parameters through, so "application/json; charset=utf-8" is
        // accepted. A missing Content-Type fails.
        if (contentType != null && contentType.toLowerCase().contains("application/json")) {
            CFLogs.SERVER_LOG.debug("MCP Server: Content-Type validation passed: " + contentType);
            return true;
        }
        
        CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.http.contenttype.invalid", contentType, "application/json"));
        return false;
    }
    
    /**
     * Validates the request body size is within limits.
     * The body may not exceed 4MB.
     * 
     * @param body Request body string
     * @return true if body size is valid, false otherwise
     */
    private boolean validateBodySize(String body) {
        if (body == null) {
            CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.http.body.null"));
            return false;
        }
        
        // The comparison uses the string length, counted in chars. This limit applies even when
        // maxRequestBodySize is 0.
        if (body.length() > AIConstants.MAX_MCP_BODY_SIZE) {
            CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.http.body.toolarge", 
                body.length(), AIConstants.MAX_MCP_BODY_SIZE));
            return false;
        }
        
        CFLogs.SERVER_LOG.debug("MCP Server: Body size validation passed: " + body.length() + " bytes");
        return true;
    }
    
    /**
     * Validates MCP-Protocol-Version header if present.
     * Supported versions are defined in {@link AIConstants#SUPPORTED_MCP_PROTOCOL_VERSIONS}.
     * If header is absent, defaults are assumed: {@link #getDefaultProtocolVersion()}.
     * 
     * @param request HTTP servlet request
     * @return true if header is absent or valid, false if invalid
     */
    private boolean validateProtocolVersion(HttpServletRequest request) {
        // Servlet header lookup ignores case, so "MCP-Protocol-Version" is found too. A header
        // that is present but empty counts as unsupported unless "" is listed.
        String protocolVersion = request.getHeader("mcp-protocol-version");
        
        // If header is not present, that's okay (will use default: 2024-11-05)
        if (protocolVersion == null) {
            CFLogs.SERVER_LOG.debug("MCP Server: No protocol version header, using default: " + getDefaultProtocolVersion());
            return true;
        }
        
        // Check if provided version is in the list of supported versions
        boolean isSupported = false;
        for (String supportedVersion : AIConstants.SUPPORTED_MCP_PROTOCOL_VERSIONS) {
            if (supportedVersion.equals(protocolVersion)) {
                isSupported = true;
                break;
            }
        }
        
        if (!isSupported) {
            CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.http.protocol.unsupported", 
                protocolVersion, String.join(", ", AIConstants.SUPPORTED_MCP_PROTOCOL_VERSIONS)));
            return false;
        }
        
        CFLogs.SERVER_LOG.debug("MCP Server: Protocol version validation passed: " + protocolVersion);
        return true;
    }
    
    /**
     * Returns the list of supported MCP protocol versions.
     * This is a copy of {@link AIConstants#SUPPORTED_MCP_PROTOCOL_VERSIONS}.
     * 
     * @return Array of supported protocol version strings
     */
    public String[] getSupportedProtocolVersions() {
        // The clone keeps callers from changing the shared constant array.
        return AIConstants.SUPPORTED_MCP_PROTOCOL_VERSIONS.clone();
    }
    
    /**
     * Returns the latest/preferred MCP protocol version.
     * 
     * @return Latest protocol version string (e.g., "2025-03-26")
     */
    public String getLatestProtocolVersion() {
        return "2025-03-26";
    }
    
    /**
     * Returns the fallback protocol version used when no MCP-Protocol-Version header is present.
     * 
     * @return Default fallback protocol version (e.g., "2024-11-05")
     */
    public String getDefaultProtocolVersion() {
        // When no header is provided, assume the older protocol version
        return "2024-11-05";
    }
    
    /**
     * Validates the HTTP request.
     * Validates HTTP method (POST/GET/OPTIONS), headers (Accept, Content-Type, Protocol Version), and body size.
     * 
     * @param request HTTP servlet request
     * @param body Request body string
     * @return true if all validations pass, false otherwise
     */
    private boolean validateRequest(HttpServletRequest request, String body) {
        try {
            // 1. Validate HTTP method FIRST (allows OPTIONS for CORS preflight)
            if (!validateHttpMethod(request)) {
                return false;
            }
            
            // 2. If OPTIONS method (CORS preflight), skip other validations
            String method = request.getMethod();
            if ("OPTIONS".equals(method)) {
                CFLogs.SERVER_LOG.debug("MCP Server: OPTIONS request validation passed (CORS preflight)");
                return true;
            }
            
            // 3. If GET method (server info request), skip header/body validations
            if ("GET".equals(method)) {
                CFLogs.SERVER_LOG.debug("MCP Server: GET request validation passed (will return 405)");
                return true;
            }
            
            // 4. For POST requests, validate all headers and body
            if (!validateAcceptHeader(request)) {
                return false;
            }
            
            if (!validateContentType(request)) {
                return false;
            }
            
            // 5. Validate MCP protocol version header (if present)
            if (!validateProtocolVersion(request)) {
                return false;
            }
            
            if (!validateBodySize(body)) {
                return false;
            }
            
            CFLogs.SERVER_LOG.debug("MCP Server: All request validations passed");
            return true;
            
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.server.http.validation.exception", e.getMessage()), e);
            return false;
        }
    }
    
    /**
     * Checks if the given origin is allowed by CORS policy.
     * Supports exact matching and wildcard patterns.
     * 
     * @param origin The origin to check (from Origin header)
     * @return true if origin is allowed, false otherwise
     */
    public boolean isCorsAllowed(String origin) {
        if (origin == null || origin.isEmpty()) {
            return false;
        }
        
        // If wildcard is configured, allow all
        if (corsAllowedOrigins.contains("*")) {
            return true;
        }
        
        for (String allowedOrigin : corsAllowedOrigins) {
            // Exact match
            if (allowedOrigin.equals(origin)) {
                return true;
            }
            
            // Wildcard pattern match (e.g., *.example.com)
            if (allowedOrigin.startsWith("*")) {
                String pattern = allowedOrigin.substring(1); // Remove the *
                if (origin.endsWith(pattern)) {
                    // Extract protocol and verify
                    int protocolEnd = origin.indexOf("://");
                    if (protocolEnd > 0) {
                        String domainPart = origin.substring(protocolEnd + 3);
                        if (domainPart.endsWith(pattern)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Gets the list of allowed CORS origins.
     * 
     * @return Immutable list of allowed origins
     */
    public List<String> getCorsAllowedOrigins() {
        // Callers get an unmodifiable snapshot, so they cannot change the allowlist.
        return List.copyOf(corsAllowedOrigins);
    }
    
    /**
     * Applies CORS headers if origin is allowed and CORS is enabled.
     * 
     * @param request HTTP servlet request
     * @param response HTTP servlet response
     * @return true if CORS is allowed, false if rejected
     */
    private boolean applyCorsHeaders(HttpServletRequest request, HttpServletResponse response) {
        if (!corsEnabled) {
            CFLogs.SERVER_LOG.debug("MCP Server: CORS disabled (corsEnabled=false)");
            return false;
        }
        
        String requestOrigin = request.getHeader("Origin");
        CFLogs.SERVER_LOG.debug("MCP Server: applyCorsHeaders() - Request origin: " + requestOrigin + 
            ", Allowed origins: " + corsAllowedOrigins);
        
        // If corsEnabled=true with empty list, allow all origins (same as wildcard)
        if (corsAllowedOrigins.isEmpty()) {
            CFLogs.SERVER_LOG.debug("MCP Server: CORS enabled with empty allowlist - allowing all origins");
            response.setHeader("Access-Control-Allow-Origin", "*");
        } else if (corsAllowedOrigins.contains("*")) {
            CFLogs.SERVER_LOG.debug("MCP Server: CORS wildcard (*) in allowlist - allowing all origins");
            response.setHeader("Access-Control-Allow-Origin", "*");
        } else if (requestOrigin != null && isCorsAllowed(requestOrigin)) {
            // Origin-specific whitelist
            CFLogs.SERVER_LOG.debug("MCP Server: Origin ALLOWED: " + requestOrigin);
            response.setHeader("Access-Control-Allow-Origin", requestOrigin);
            // Vary: Origin is needed because the header echoes a specific origin. Without it, a
            // cache could serve one origin's response to another.
            response.setHeader("Vary", "Origin"); // Important for caching
        } else {
            CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.cors.origin.rejected", requestOrigin));
            return false;
        }
        
        // These headers are only reached when an allow-origin header was set. For OPTIONS, the
        // Max-Age here is replaced by the preflight value.
        response.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", "Content-Type, Accept, Mcp-Protocol-Version, Authorization, X-API-Key");
        response.setHeader("Access-Control-Max-Age", "3600");
        
        CFLogs.SERVER_LOG.debug("MCP Server: CORS headers applied for origin: " + requestOrigin);
        return true;
    }
    
    /**
     * Handles OPTIONS and GET HTTP methods with special processing.
     * OPTIONS: CORS preflight requests
     * GET: Server information endpoint
     * 
     * @param request HTTP servlet request
     * @param response HTTP servlet response
     * @param corsAllowed Whether CORS is allowed for this request
     * @return true if request was handled, false to continue normal processing
     */
    private boolean handleSpecialHttpMethods(HttpServletRequest request, HttpServletResponse response, boolean corsAllowed) {
        String method = request.getMethod();
        
        if ("OPTIONS".equals(method)) {
            String origin = request.getHeader("Origin");
            CFLogs.SERVER_LOG.debug("MCP Server: Received OPTIONS request (CORS preflight) from origin: " + origin);
            CFLogs.SERVER_LOG.debug("MCP Server: CORS allowed for this origin: " + corsAllowed);
            
            try {
                if (corsAllowed) {
                    // Ensure CORS headers are set for preflight
                    response.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
                    response.setHeader("Access-Control-Allow-Headers", "Content-Type, Accept, Mcp-Protocol-Version, Authorization, X-API-Key");
                    // setHeader replaces the 3600 set in applyCorsHeaders, so preflight results
                    // are cached for 86400 seconds.
                    response.setHeader("Access-Control-Max-Age", "86400"); // 24 hours
                    
                    // Additional security headers
                    response.setHeader("X-Content-Type-Options", "nosniff");
                    response.setHeader("X-Frame-Options", "DENY");
                    response.setHeader("Referrer-Policy", "strict-origin-when-cross-origin");
                    
                    response.setStatus(HttpServletResponse.SC_OK); // 200 for preflight
                    response.getWriter().write("CORS preflight approved");
                    response.getWriter().flush();
                    CFLogs.SERVER_LOG.debug("MCP Server: CORS preflight approved, returning 200");
                } else {
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN); // 403 for rejected preflight
                    response.setContentType("text/plain");
                    response.getWriter().write("CORS policy: Origin not allowed");
                    response.getWriter().flush();
                    CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.cors.preflight.rejected"));
                }
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.server.cors.options.error", e.getMessage()), e);
            }
            return true; // Request handled
        }
        
        // GET always returns server info with 200, whatever the CORS result, and does not require
        // Basic auth.
        if ("GET".equals(method)) {
            CFLogs.SERVER_LOG.debug("MCP Server: Received GET request, returning server info");
            try {
                response.setContentType("application/json");
                response.setStatus(HttpServletResponse.SC_OK);
                
                // Create server info response using Map for consistency with other endpoints
                Map<String, Object> serverInfo = new LinkedHashMap<>();
                serverInfo.put("name", serverName);
                serverInfo.put("version", serverVersion);
                serverInfo.put("protocol", "MCP");
                serverInfo.put("protocolVersion", getLatestProtocolVersion());
                
                // Add capabilities
                Map<String, Object> caps = new LinkedHashMap<>();
                caps.put("tools", capabilities.hasTools());
                caps.put("prompts", capabilities.hasPrompts());
                caps.put("resources", capabilities.hasResources());
                serverInfo.put("capabilities", caps);
                
                // Add registered items count
                Map<String, Object> counts = new LinkedHashMap<>();
                // A null registry is reported as a count of 0. The capability flags above are read
                // from capabilities without a null check.
                counts.put("tools", toolRegistry != null ? toolRegistry.getAllTools().size() : 0);
                counts.put("prompts", promptRegistry != null ? promptRegistry.getPromptSchemas().size() : 0);
                counts.put("resources", resourceRegistry != null ? resourceRegistry.getResourceSchemas().size() : 0);
                serverInfo.put("registered", counts);
                
                serverInfo.put("message", "MCP Server is running. Use POST for JSON-RPC requests.");
                
                response.getWriter().write(GSON.toJson(serverInfo));
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.server.info.error", e.getMessage()), e);
            }
            return true; // Request handled
        }
        
        return false; // Continue with normal POST processing
    }
    
    /**
     * Gets server information as a Struct.
     * 
     * @return Struct containing serverName and serverVersion
     */
    public Struct getServerInfo() {
        Struct info = new Struct();
        info.put("name", this.serverName);
        info.put("version", this.serverVersion);
        return info;
    }
    
    /**
     * Gets the server's capabilities configuration.
     * 
     * @return McpServerCapabilities object
     */
    public McpServerCapabilities getCapabilities() {
        return capabilities;
    }
    
    /**
     * Gets the tool registry containing registered CFC tool schemas.
     * 
     * @return McpToolRegistry instance
     */
    public McpToolRegistry getToolRegistry() {
        return toolRegistry;
    }
    
    /**
     * Gets the prompt registry containing registered prompt schemas.
     * 
     * @return McpPromptRegistry instance
     */
    public McpPromptRegistry getPromptRegistry() {
        return promptRegistry;
    }
    
    /**
     * Gets the resource registry containing registered resource schemas.
     * 
     * @return McpResourceRegistry instance
     */
    public McpResourceRegistry getResourceRegistry() {
        return resourceRegistry;
    }
    
    /**
     * Gets the command registry for this server.
     * 
     * @return McpCommandRegistry instance
     */
    public McpCommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
    
    /**
     * Checks if CFC method caching is enabled for this server.
     * 
     * @return true if caching is enabled, false otherwise
     */
    public boolean isCfcCachingEnabled() {
        return cfcCachingEnabled;
    }
    
    /**
     * Checks if Basic authentication is enabled for this server.
     * 
     * @return true if Basic auth credentials are configured, false otherwise
     */
    public boolean hasBasicAuth() {
        // Both values must be non-blank. If only a username or only a password is set,
        // authentication is off entirely.
        return basicAuthUsername != null && !basicAuthUsername.trim().isEmpty() &&
               basicAuthPassword != null && !basicAuthPassword.trim().isEmpty();
    }
    
    /**
     * Verifies HTTP Basic authentication using constant-time comparison.
     * 
     * @param authHeader The Authorization header value (format: "Basic base64(username:password)")
     * @return true if credentials match, false otherwise
     */
    public boolean verifyBasicAuth(String authHeader) {
        if (!hasBasicAuth()) {
            // With no credentials configured, every request is accepted, including one that has no
            // Authorization header.
            return true; // No auth configured, allow all
        }
        
        if (authHeader == null || !authHeader.startsWith("Basic ")) {
            CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.auth.missing"));
            return false;
        }
        
        try {
            // Extract and decode credentials
            String base64Credentials = authHeader.substring("Basic ".length()).trim();
            // An invalid Base64 string throws IllegalArgumentException, which is caught below and
            // rejects the request.
            byte[] decodedBytes = Base64.getDecoder().decode(base64Credentials);
            String credentials = new String(decodedBytes, StandardCharsets.UTF_8);
            
            // Split into username:password
            int colonIndex = credentials.indexOf(':');
            if (colonIndex == -1) {
                CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.auth.format.invalid"));
                return false;
            }
            
            String providedUsername = credentials.substring(0, colonIndex);
            String providedPassword = credentials.substring(colonIndex + 1);
            
            // Constant-time comparison to prevent timing attacks
            boolean usernameMatch = constantTimeEquals(basicAuthUsername, providedUsername);
            boolean passwordMatch = constantTimeEquals(basicAuthPassword, providedPassword);
            
            if (usernameMatch && passwordMatch) {
                CFLogs.SERVER_LOG.debug("MCP Server: Basic auth verification successful");
                return true;
            } else {
                CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.auth.mismatch"));
                return false;
            }
            
        } catch (IllegalArgumentException e) {
            CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.auth.decode.failed", e.getMessage()));
            return false;
        }
    }
    
    /**
     * Performs constant-time string comparison to prevent timing attacks.
     * Two null strings are considered equal.
     * 
     * @param a First string
     * @param b Second string
     * @return true if strings are equal, false otherwise
     */
    private boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        
        // The comparison runs on UTF-8 bytes, so two strings are equal only when their encoded
        // bytes are identical.
        byte[] aBytes = a.getBytes(StandardCharsets.UTF_8);
        byte[] bBytes = b.getBytes(StandardCharsets.UTF_8);
        
        // Differing lengths return at once. Equal-length inputs are always compared across every
        // byte, with no exit inside the loop.
        if (aBytes.length != bBytes.length) {
            return false;
        }
        
        int result = 0;
        for (int i = 0; i < aBytes.length; i++) {
            // Any differing byte leaves a non-zero bit in result, and it stays set for the rest of
            // the loop.
            result |= aBytes[i] ^ bBytes[i];
        }
        
        return result == 0;
    }
    
    /**
     * Gets the maximum allowed request body size in bytes.
     * 
     * @return Maximum size in bytes (0 = unlimited)
     */
    public long getMaxRequestBodySize() {
        return maxRequestBodySize;
    }
    
    /**
     * Checks if the given size exceeds the configured limit.
     * Sets HTTP status 413 if limit is exceeded.
     * 
     * @param size Size in bytes to check
     * @param context Context description for error message
     * @param httpResponse HTTP response object to send error
     * @return Error response object if limit exceeded, null if OK
     */
    private Object checkSizeLimit(long size, String context, HttpServletResponse httpResponse) {
        // A limit of 0 or less disables the check. The error is built with a null body, so its id
        // comes out as "unknown".
        if (maxRequestBodySize > 0 && size > maxRequestBodySize) {
            CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.size.exceeded", context, size, maxRequestBodySize));
            // The 413 status is set here, but the JSON body is written by handleRequest after the
            // status is already set.
            httpResponse.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            return createErrorResponse(null, AIConstants.ERROR_INVALID_REQUEST, 
                String.format("Request body too large. Maximum allowed: %d bytes", maxRequestBodySize));
        }
        return null;
    }
    
    /**
     * Handles an MCP request within a CFML template.
     * This method reads the HTTP request body, processes the JSON-RPC request
     * using the configured MCP commands, and writes the JSON response.
     * 
     * IMPORTANT: Only ONE handleRequest() call is allowed per HTTP request.
     * Multiple MCP servers or handleRequest invocations in the same CFML template
     * are not supported and will return an error.
     */
    public void handleRequest() {
        CFLogs.SERVER_LOG.debug("MCP Server: Starting handleRequest");
        
        Object response;
        try {
            // Get HTTP request and response objects
            HttpServletRequest req = (HttpServletRequest) FusionContext.getCurrent().pageContext.getRequest();
            HttpServletResponse httpResponse = (HttpServletResponse) FusionContext.getCurrent().pageContext.getResponse();
            
            // Check if handleRequest() has already been invoked in this request
            // This prevents multiple MCP servers or handleRequest invocations in the same CFML request.
            // Only one MCP server handler is allowed per request.
            if (req.getAttribute(REQUEST_ATTR_HANDLE_REQUEST_INVOKED) != null) {
                CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.error.multiple.handlerequest"));
                
                // Send error response immediately
                httpResponse.setContentType("application/json");
                Map<String, Object> errorResponse = createErrorResponse(null,
                    AIConstants.ERROR_INVALID_REQUEST,
                    ERROR_MSG_MULTIPLE_HANDLE_REQUEST);
                String jsonError = GSON.toJson(errorResponse);
                httpResponse.getWriter().write(jsonError);
                // The default response status is left unchanged, so the error is reported only in
                // the JSON body.
                return; // Exit immediately without processing
            }
            
            // Mark this request as having invoked handleRequest()
            req.setAttribute(REQUEST_ATTR_HANDLE_REQUEST_INVOKED, java.lang.Boolean.TRUE);
            
            // Apply CORS headers if origin is allowed
            boolean corsAllowed = applyCorsHeaders(req, httpResponse);
            
            // Handle OPTIONS and GET special cases
            if (handleSpecialHttpMethods(req, httpResponse, corsAllowed)) {
                return; // Request was handled by OPTIONS or GET handler
            }
            
            // Handle the request
            response = _handleRequest();
            CFLogs.SERVER_LOG.debug("MCP Server: Request handled, response type: " + (response != null ? response.getClass().getSimpleName() : "null"));
            
            // Set content type to JSON
            httpResponse.setContentType("application/json");
            CFLogs.SERVER_LOG.debug("MCP Server: Content type set to application/json");
            
            // Serialize response and write to output
            // For notifications (null response), send no body
            if (response == null || "".equals(response)) {
                CFLogs.SERVER_LOG.debug("MCP Server: Sending empty response for notification");
                return;
            }
            
            String jsonResponse = GSON.toJson(response);
            CFLogs.SERVER_LOG.debug("MCP Server: Serialized response to JSON: " + jsonResponse);
            FusionContext.getCurrent().pageContext.getResponse().getWriter().write(jsonResponse);
            CFLogs.SERVER_LOG.debug("MCP Server: Response written to output stream");
            
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.server.error.handlerequest", e.getMessage()), e);
            // Try to write error response
            try {
                // This response status is not set here either. Any status already set, such as 401
                // or 413, stays in place.
                FusionContext.getCurrent().pageContext.getResponse().setContentType("application/json");
                Map<String, Object> errorResponse = createErrorResponse(null, AIConstants.ERROR_INTERNAL_ERROR, "Internal server error");
                String jsonError = GSON.toJson(errorResponse);
                FusionContext.getCurrent().pageContext.getResponse().getWriter().write(jsonError);
                CFLogs.SERVER_LOG.debug("MCP Server: Error response written to output stream");
            } catch (Exception writeError) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.server.error.writeresponse"), writeError);
            }
        }
    }

    /**
     * Internal method that processes MCP JSON-RPC requests.
     * This method reads the request body, parses the JSON-RPC message,
     * and routes it to the appropriate MCP command.
     * 
     * @return Object response (Map or String) to be serialized as JSON
     */
    Object _handleRequest() {
        CFLogs.SERVER_LOG.debug("MCP Server: Starting request handling");
        // An empty body that passes validation never reaches the JSON-RPC branch below, so this
        // placeholder is what gets returned; Gson serializes a bare Object as {}.
        Object response = new Object();
        
        // Get HTTP request and response objects
        HttpServletRequest req = (HttpServletRequest) FusionContext.getCurrent().pageContext.getRequest();
        HttpServletResponse httpResponse = (HttpServletResponse) FusionContext.getCurrent().pageContext.getResponse();
        
        // CORS already applied in handleRequest(), but applied again here
        // in case _handleRequest() is called directly
        boolean corsAllowed = applyCorsHeaders(req, httpResponse);
        
        // Handle OPTIONS and GET already done in handleRequest()
        // but check again if _handleRequest() is called directly
        if (handleSpecialHttpMethods(req, httpResponse, corsAllowed)) {
            return null; // Already handled
        }
        
        // Verify Basic authentication if configured
        if (hasBasicAuth()) {
            String authHeader = req.getHeader("Authorization");
            if (!verifyBasicAuth(authHeader)) {
                // Authentication failed - send 401 Unauthorized
                CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.auth.failed", serverName));
                httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"MCP Server\"");
                return createErrorResponse(null, AIConstants.ERROR_INVALID_REQUEST,
                    "Unauthorized: Invalid credentials");
            }
        }
        
        // Check Content-Length header against configured limit (early rejection)
        int contentLength = req.getContentLength();
        // getContentLength returns -1 when the length is unknown, for example with chunked
        // transfer. The declared value is only checked when positive; the real size is checked
        // after reading.
        if (contentLength > 0) {
            Object sizeError = checkSizeLimit(contentLength, "Request Content-Length", httpResponse);
            if (sizeError != null) {
                return sizeError;
            }
        }
        
        String body = "";
        
        // Read and parse JSON-RPC request
        try (BufferedReader reader = new BufferedReader(req.getReader())) {
            body = reader.lines().collect(Collectors.joining(System.lineSeparator()));
            CFLogs.SERVER_LOG.debug("MCP Server: Received request body: " + body);
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.server.error.readbody", e.getMessage()), e);
            return createErrorResponse(null, AIConstants.ERROR_INTERNAL_ERROR, "Error reading request body");
        }
        
        // Validate actual body size against configured limit (actual size check)
        Object sizeError = checkSizeLimit(body.length(), "Request body size", httpResponse);
        if (sizeError != null) {
            return sizeError;
        }
        
        JsonObject jsonBody = null;
        if (!body.isEmpty()) {
            try {
                // getAsJsonObject throws for any top-level value that is not an object, such as a
                // JSON-RPC batch array or a bare string. Those end up as Invalid Request with an
                // "unknown" id.
                jsonBody = JsonParser.parseString(body).getAsJsonObject();
                CFLogs.SERVER_LOG.debug("MCP Server: Parsed JSON body: " + jsonBody.toString());
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.server.error.json.invalid", e.getMessage()));
                // Return JSON-RPC "Invalid Request" error (-32600) when body is not valid JSON or JSON structure is malformed
                return createErrorResponse(null, AIConstants.ERROR_INVALID_REQUEST, 
                    "Invalid Request: The JSON sent does not conform to a valid Request object structure.");
            }
        }
        
        // Request validation (method, headers, protocol version, body size)
        if (!validateRequest(req, body)) {
            CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.request.validation.failed"));
            return createErrorResponse(jsonBody, AIConstants.ERROR_INVALID_REQUEST, 
                "Request validation failed - check HTTP method (POST, GET, or OPTIONS), headers " +
                "(Accept: application/json, Content-Type: application/json), MCP protocol version " +
                "(supported: " + String.join(", ", AIConstants.SUPPORTED_MCP_PROTOCOL_VERSIONS) + "), " +
                "and body size (max: " + AIConstants.MAX_MCP_BODY_SIZE + " bytes)");
        }
        
        if (jsonBody != null) {
            try {
                // Extract method name
                String jsonRpcMethod = null;
                if (jsonBody.has("method")) {
                    jsonRpcMethod = jsonBody.get("method").getAsString();
                    CFLogs.SERVER_LOG.debug("MCP Server: Extracted method: " + jsonRpcMethod);
                } else {
                    CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.request.method.missing"));
                }
                
                // A request without an id (or with a null id) is a notification
                boolean isNotification = !jsonBody.has("id") || jsonBody.get("id").isJsonNull();
                CFLogs.SERVER_LOG.debug("MCP Server: Is notification: " + isNotification);
                
                // Check if method is null or missing and process accordingly
                if (jsonRpcMethod == null) {
                    CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.server.request.method.null"));
                    // For notifications, return null immediately without processing
                    if (isNotification) {
                        CFLogs.SERVER_LOG.debug("MCP Server: Returning null for notification without method");
                        return null;
                    } else {
                        // For requests, return proper error response
                        CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.server.request.method.null.error"));
                        return createErrorResponse(jsonBody, AIConstants.ERROR_METHOD_NOT_FOUND, "Method not found: null method");
                    }
                } else {
                    // Process the method normally
                    response = processMethod(jsonRpcMethod, jsonBody, isNotification);
                    if (response != null) {
                        CFLogs.SERVER_LOG.debug("MCP Server: Response for method '" + jsonRpcMethod + "': " + response.toString());
                    } else {
                        CFLogs.SERVER_LOG.debug("MCP Server: Response for method '" + jsonRpcMethod + "': null (notification)");
                    }
                }
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.server.request.processing.exception", e.getMessage()), e);
                // The client gets only the fixed text here, and the exception detail goes only to
                // the log. A non-string "method" value (getAsString throws) also lands here.
                response = createErrorResponse(jsonBody, AIConstants.ERROR_INTERNAL_ERROR, "Internal error: ");
                CFLogs.SERVER_LOG.debug("MCP Server: Error response: " + response.toString());
            }
        }
        
        CFLogs.SERVER_LOG.debug("MCP Server: Final response: " + response);
        return response;
    }
    
    /**
     * Processes an MCP method by routing it to the appropriate command.
     * Uses the command registry to execute the command.
     * 
     * @param method The JSON-RPC method name
     * @param jsonBody The complete JSON-RPC request body
     * @param isNotification Whether this is a notification (no ID)
     * @return Response object, or null or an empty string for notifications
     */
    private Object processMethod(String method, JsonObject jsonBody, boolean isNotification) {
        CFLogs.SERVER_LOG.debug("MCP Server: Processing method: " + method);
        
        // Get request-scoped monitoring data (only if monitoring is enabled)
        boolean monitoringEnabled = AiUtils.isMonitoringEnabled();
        boolean persistIO = monitoringEnabled && AiUtils.shouldPersistInputOutput();
        RequestMonitorData rmd = null;
        MCPServerCallStat stat = null;
        
        // Without monitoring, rmd and stat stay null and the finally block records nothing.
        if (monitoringEnabled) {
            rmd = RequestMonitorData.getCurrent();
            
            // Create MCPServerCallStat for this method call
            stat = createMCPServerCallStat(method, jsonBody, persistIO);
        }
        
        boolean isError = false;
        String errorMessage = null;
        String errorCode = null;
        Object result = null;
        
        try {
            // First, check if this method has a registered command
            if (commandRegistry.hasCommand(method)) {
                McpCommand command = commandRegistry.getCommand(method);
                
                // Check if command can execute (capability gate)
                if (!command.canExecute(this)) {
                    CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.command.notallowed", method));
                    String capabilityError = "Method '" + method + "' not allowed - required capability not supported";
                    isError = true;
                    errorMessage = capabilityError;
                    errorCode = String.valueOf(AIConstants.ERROR_METHOD_NOT_FOUND);
                    // This notification path returns null, while the others below return the empty
                    // string. handleRequest treats both as "no body".
                    if (isNotification) {
                        CFLogs.SERVER_LOG.debug("MCP Server: Returning null for notification");
                        return null;
                    } else {
                        result = createErrorResponse(jsonBody, AIConstants.ERROR_METHOD_NOT_FOUND, capabilityError);
                        return result;
                    }
                }
                
                CFLogs.SERVER_LOG.debug("MCP Server: Executing command for method: " + method);
                result = command.execute(jsonBody);
                
                // The command has already run when this check happens. For a notification its
                // result is dropped, and handleRequest writes no body for the empty string.
                if (isNotification) {
                    CFLogs.SERVER_LOG.debug("MCP Server: Returning null for notification");
                    // Notifications get an empty string instead of a JSON-RPC 2.0 response
                    return "";
                }
                
                return result;
            }
            
            // No command is registered for this method
            CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.server.method.unsupported", method));
            isError = true;
            // A null method cannot reach this branch from _handleRequest, which rejects it
            // earlier. The null check only matters for other callers.
            errorMessage = "Method not found: " + (method != null ? method : "null");
            errorCode = String.valueOf(AIConstants.ERROR_METHOD_NOT_FOUND);
            if (isNotification) {
                CFLogs.SERVER_LOG.debug("MCP Server: Returning null for unsupported notification");
                // Notifications get an empty string instead of a JSON-RPC 2.0 response
                return "";
            } else {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.server.method.unsupported.error", method));
                result = createErrorResponse(jsonBody, AIConstants.ERROR_METHOD_NOT_FOUND, errorMessage);
                return result;
            }
        } catch (AIExceptions.MCPCfcMethodExecutionException e) {
            // Handle CFC method execution exceptions
            CFLogs.SERVER_LOG.error("MCP Server: Error executing command for method '" + method + "': " + e.getMessage(), e);
            isError = true;
            errorMessage = e.getMessage();
            errorCode = String.valueOf(AIConstants.ERROR_INTERNAL_ERROR);
            // For CFC execution failures, the exception message is passed to the client. Every
            // other exception gets only the fixed "Internal error: " text below.
            return createErrorResponse(jsonBody, AIConstants.ERROR_INTERNAL_ERROR, e.getMessage());
            
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("MCP Server: Error executing command for method '" + method + "': " + e.getMessage(), e);
            isError = true;
            errorMessage = e.getMessage();
            errorCode = String.valueOf(AIConstants.ERROR_INTERNAL_ERROR);
            return createErrorResponse(jsonBody, AIConstants.ERROR_INTERNAL_ERROR, "Internal error: ");
        } finally {
            // Complete monitoring stat if monitoring is enabled
            if (monitoringEnabled && stat != null) {
                completeMCPServerCallStat(stat, result, isError, errorMessage, errorCode, persistIO);
                
                // Add stat to request monitor data
                if (rmd != null) {
                    rmd.getMCPServerCallStatList().add(stat);
                    CFLogs.SERVER_LOG.debug("MCP Server Monitoring: Added MCPServerCallStat for method '" + method + 
                        "' (server: " + serverName + ", duration: " + stat.getDurationMs() + "ms)");
                }
            }
        }
    }
    
    /**
     * Extracts the JSON-RPC ID from the request body.
     * Used to match responses with requests.
     * 
     * @param jsonBody The JSON-RPC request
     * @return The ID as sent (string or number)
     */
    private Object extractId(JsonObject jsonBody) {
        if (jsonBody == null) {
            return "unknown";
        }
        // The id is returned as the parsed JsonElement, so a numeric, string or null id is echoed
        // with its JSON type. "unknown" is used only when there is no id or no body.
        return jsonBody.has("id") ? jsonBody.get("id") : "unknown";
    }

    /**
     * Creates a basic JSON-RPC 2.0 response structure.
     * Used as the base for all responses.
     * 
     * @param jsonBody The JSON-RPC request
     * @return Map with basic JSON-RPC response fields
     */
    private Map<String, Object> createJsonRpcResponse(JsonObject jsonBody) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        response.put("id", extractId(jsonBody));
        return response;
    }
    
    /**
     * Creates a properly structured error response with specific error message.
     * 
     * @param jsonBody The JSON-RPC request
     * @param errorCode The error code
     * @param errorMessage The error message
     * @return Map containing the error response
     */
    private Map<String, Object> createErrorResponse(JsonObject jsonBody, int errorCode, String errorMessage) {
        // Every error response is also logged at error level, including routine rejections such as
        // a failed auth or an unknown method.
        CFLogs.SERVER_LOG.error("MCP Server: Creating error response - Code: " + errorCode + ", Message: " + errorMessage);
        Map<String, Object> errorResponse = createJsonRpcResponse(jsonBody);
        
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", errorCode);
        error.put("message", errorMessage);
        errorResponse.put("error", error);
        
        CFLogs.SERVER_LOG.debug("MCP Server: Error response created");
        return errorResponse;
    }
    
    /**
     * Creates an MCPServerCallStat for method calls.
     * Only populates detailed tracking fields if persistIO is enabled.
     * Sets initial fields including start time and status.
     *
     * @param method JSON-RPC method name
     * @param jsonBody Request JSON body
     * @param persistIO Whether to persist method arguments
     * @return MCPServerCallStat instance
     */
    private MCPServerCallStat createMCPServerCallStat(String method, JsonObject jsonBody, boolean persistIO) {
        MCPServerCallStat stat = new MCPServerCallStat();
        
        // Set basic fields that are always populated
        stat.setCallId(AiUtils.generateMCPServerCallId());
        stat.setServerName(this.serverName);
        stat.setOperation(method);
        
        // Extract tool/resource name for display purposes
        String toolOrResourceName = extractToolOrResourceName(method, jsonBody);
        
        // Privacy: When input/output is not persisted and this is a resources/read operation,
        // use the method name instead of actual resource URI to prevent exposing arguments
        if ("resources/read".equals(method) && !persistIO) {
            // Without input/output persistence, the resource URI is not recorded. It could carry
            // request arguments, so the method name is stored instead.
            stat.setToolName(method); // Use "resources/read" instead of actual resource URI
        } else {
            stat.setToolName(toolOrResourceName != null ? toolOrResourceName : method);
        }
        stat.setStarted();
        stat.setStatus("executing");
        
        // Try to extract server endpoint and client IP from current request
        try {
            jakarta.servlet.http.HttpServletRequest request = 
                (jakarta.servlet.http.HttpServletRequest) FusionContext.getCurrent().pageContext.getRequest();
            stat.setServerEndpoint(request.getRequestURL().toString());
            stat.setClientIp(request.getRemoteAddr());
        } catch (Exception e) {
            // Request info is optional; log and continue
            CFLogs.SERVER_LOG.debug("MCP Server Monitoring: Could not extract request info: " + e.getMessage());
        }
        
        // ====================================================================================
        // BEGIN: Conditionally populate input/output fields based on persistIO flag
        // ====================================================================================
        if (persistIO) {
            // Store method arguments (truncated to the configured maximum length)
            if (jsonBody != null && jsonBody.has("params") && jsonBody.get("params").isJsonObject()) {
                int maxLen = AiUtils.getPersistedStringMaxLength();
                stat.setArguments(MonitoringConstants.truncateForPersistence(jsonBody.getAsJsonObject("params").toString(), maxLen));
            }
        }
        // ====================================================================================
        // END: Conditional population based on persistIO
        // ====================================================================================
        
        return stat;
    }
    
    /**
     * Updates an MCPServerCallStat on method call completion.
     * Handles both success and error scenarios.
     * 
     * @param stat MCPServerCallStat instance to update
     * @param response Response object (success or error)
     * @param isError Whether the call resulted in an error
     * @param errorMessage Error message if applicable
     * @param errorCode Error code if applicable
     * @param persistIO Whether to persist input/output data
     */
    private void completeMCPServerCallStat(MCPServerCallStat stat, Object response, boolean isError,
                                          String errorMessage, String errorCode, boolean persistIO) {
        // Always mark completion time for timing calculation
        stat.setCompleted();
        
        // Set status based on error flag
        if (isError) {
            stat.setStatus("error");
            stat.setError(errorMessage);
            stat.setErrorCode(errorCode);
        } else {
            stat.setStatus("success");
        }
        
        // ====================================================================================
        // BEGIN: Conditionally store response data based on persistIO flag
        // ====================================================================================
        if (persistIO && response != null) {
            int maxLen = AiUtils.getPersistedStringMaxLength();
            try {
                stat.setResult(MonitoringConstants.truncateForPersistence(GSON.toJson(response), maxLen));
            } catch (Exception e) {
                // If Gson cannot serialize the response, toString() is stored instead, truncated
                // to the same limit.
                stat.setResult(MonitoringConstants.truncateForPersistence(response.toString(), maxLen));
            }
        }
        // ====================================================================================
        // END: Conditional storage of response data
        // ====================================================================================
    }
    
    /**
     * Extracts tool or resource name from method and JSON body.
     * Helps identify what was actually called.
     * 
     * @param method JSON-RPC method name
     * @param jsonBody Request JSON body
     * @return Tool or resource name, or null if not applicable
     */
    private String extractToolOrResourceName(String method, JsonObject jsonBody) {
        if (jsonBody == null || !jsonBody.has("params")) {
            return null;
        }
        
        try {
            // getAsJsonObject throws when params is not an object. That case is caught below and
            // the name is reported as null.
            JsonObject params = jsonBody.getAsJsonObject("params");
            
            // Extract name from tools/call
            if ("tools/call".equals(method)) {
                // A name that is not a primitive makes getAsString throw. That is caught below,
                // and the name is reported as null.
                return params.has("name") ? params.get("name").getAsString() : null;
            }
            
            // Extract name from prompts/get
            if ("prompts/get".equals(method)) {
                return params.has("name") ? params.get("name").getAsString() : null;
            }
            
            // Extract uri from resources/read
            if ("resources/read".equals(method)) {
                return params.has("uri") ? params.get("uri").getAsString() : null;
            }
            
        } catch (Exception e) {
            // Extraction failures are only logged
            CFLogs.SERVER_LOG.debug("MCP Server Monitoring: Could not extract tool/resource name: " + e.getMessage());
        }
        
        return null;
    }
}
