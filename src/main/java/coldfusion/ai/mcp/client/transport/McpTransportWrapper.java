package coldfusion.ai.mcp.client.transport;

import coldfusion.ai.AIExceptions;

import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.spec.McpClientTransport;

/**
 * Wrapper for MCP client transports.
 *
 * <p>This class wraps the internal transport implementation and provides
 * a common interface for all transport types.
 *
 * <p>Instances are created by the builder wrappers in this package
 * ({@link McpHttpTransportBuilderWrapper} and {@link McpStdioTransportBuilderWrapper})
 */
public class McpTransportWrapper {

    private final McpClientTransport internalTransport;
    private final String serverUrl;

    /**
     * Create a transport wrapper with internal transport implementation.
     *
     * @param internalTransport the actual transport implementation
     * @param serverUrl the server URL (for HTTP transports), or null for STDIO
     * @throws MCPInternalTransportNullException if internalTransport is null
     */
    protected McpTransportWrapper(
            McpClientTransport internalTransport,
            String serverUrl) {

        if (internalTransport == null) {
            throw new AIExceptions.MCPInternalTransportNullException();
        }

        this.internalTransport = internalTransport;
        this.serverUrl = serverUrl;
    }

    /**
     * Create a transport wrapper with internal transport implementation (STDIO).
     *
     * @param internalTransport the actual transport implementation
     */
    protected McpTransportWrapper(McpClientTransport internalTransport) {
        this(internalTransport, null);
    }

    /**
     * Get the internal transport implementation.
     *
     * @return the internal transport
     */
    public McpClientTransport getInternalTransport() {
        return this.internalTransport;
    }

    /**
     * Get the server URL for HTTP transports.
     *
     * @return the server URL, or null for other transport types
     */
    public String getServerUrl() {
        return this.serverUrl;
    }

    /**
     * Get the transport type identifier.
     *
     * @return "http", "stdio", or "unknown"
     */
    public String getTransportType() {
        if (internalTransport instanceof HttpClientStreamableHttpTransport) {
            return "http";
        }
        if (internalTransport instanceof StdioClientTransport) {
            return "stdio";
        }
        return "unknown";
    }

}
