package coldfusion.ai.mcp.client.transport;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.client.consumer.McpHttpTransportConfigConsumer;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;
import coldfusion.security.SsrfUrlValidator;

import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Builder wrapper for HTTP/Streamable HTTP transport with custom headers support.
 */
public class McpHttpTransportBuilderWrapper {

    private static final Consumer<Throwable> NO_OP_EXCEPTION_HANDLER = t -> {};
    private static final SsrfUrlValidator URL_FILTER = new SsrfUrlValidator();

    private String url;
    private final Map<String, String> headers = new HashMap<>();

    /**
     * Add a custom HTTP header.
     * Multiple headers can be added by calling this method multiple times.
     *
     * @param name the header name, must not be null or empty
     * @param value the header value, must not be null
     * @return this builder instance for method chaining
     * @throws MCPServerConfigurationException if name is null/empty or value is null
     */
    public McpHttpTransportBuilderWrapper header(String name, String value) {

        if (name == null || name.trim().isEmpty()) {
            throw new AIExceptions.MCPServerConfigurationException("header", AiUtils.getLocalizedMessage("mcp.http.error.header.name.empty"));
        }

        if (value == null) {
            throw new AIExceptions.MCPServerConfigurationException("header", AiUtils.getLocalizedMessage("mcp.http.error.header.value.null"));
        }

        headers.put(name.trim(), value);
        return this;
    }

    /**
     * Add multiple HTTP headers from a Struct.
     * All values must be strings.
     *
     * @param headersStruct Struct containing header name-value pairs
     * @return this builder instance for method chaining
     * @throws MCPServerConfigurationException if headersStruct is null or contains non-string values
     */
    public McpHttpTransportBuilderWrapper headers(Struct headersStruct) {

        if (headersStruct == null) {
            throw new AIExceptions.MCPServerConfigurationException("headers", AiUtils.getLocalizedMessage("mcp.http.error.headers.null"));
        }

        for (Object keyObj : headersStruct.keySet()) {
            String key = keyObj.toString();
            Object value = headersStruct.get(key);

            if (!(value instanceof String)) {
                throw new AIExceptions.MCPServerConfigurationException(
                        "headers",
                        AiUtils.getLocalizedMessage("mcp.http.error.header.value.type", key,
                                value == null ? "null" : value.getClass().getSimpleName())
                );
            }

            this.header(key, (String) value);
        }

        return this;
    }

    /**
     * Set the server URL for HTTP transport.
     * Validates URL format, protocol, and host.
     * URL must be in format: protocol://host (e.g., http://localhost:8080, https://example.com)
     *
     * @param url the server URL, must not be null or empty
     * @return this builder instance for method chaining
     * @throws MCPHttpUrlEmptyException if URL is null or empty
     * @throws MCPHttpUrlInvalidException if URL format is invalid, protocol not http/https, or host is missing
     */
    public McpHttpTransportBuilderWrapper url(String url) {

        if (url == null) {
            throw new AIExceptions.MCPHttpUrlEmptyException(null);
        }

        String trimmedUrl = url.trim();
        if (trimmedUrl.isEmpty()) {
            throw new AIExceptions.MCPHttpUrlEmptyException(url);
        }

        // Manual validation to catch URLs that java.net.URI might accept
        validateUrlManually(trimmedUrl);

        try {
            URI uri = new URI(trimmedUrl);

            // Additional validation for protocol
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                throw new AIExceptions.MCPHttpUrlInvalidException(
                        AiUtils.getLocalizedMessage("mcp.http.error.url.protocol")
                );
            }

            // Additional validation for host
            String host = uri.getHost();
            if (host == null || host.trim().isEmpty()) {
                throw new AIExceptions.MCPHttpUrlInvalidException(
                        AiUtils.getLocalizedMessage("mcp.http.error.url.host")
                );
            }

        } catch (URISyntaxException e) {
            throw new AIExceptions.MCPHttpUrlInvalidException(
                    AiUtils.getLocalizedMessage("mcp.http.error.url.format")
            );
        }

        if (!URL_FILTER.validateUrl(trimmedUrl, true)) {
            throw new AIExceptions.MCPHttpUrlInvalidException(
                    AiUtils.getLocalizedMessage("mcp.http.error.url.ssrf")
            );
        }

        this.url = trimmedUrl;
        return this;
    }

    /**
     * Manually validate URL to catch edge cases that java.net.URI might accept.
     * This provides more explicit validation for security and correctness.
     *
     * @param url the URL string to validate
     * @throws MCPHttpUrlInvalidException if URL format is invalid
     */
    private void validateUrlManually(String url) {
        // Security check: URL must contain protocol
        if (!url.contains("://")) {
            throw new AIExceptions.MCPHttpUrlInvalidException(
                    AiUtils.getLocalizedMessage("mcp.http.error.url.protocol")
            );
        }

        // Split at protocol and validate parts
        String[] parts = url.split("://", 2);
        if (parts.length != 2 || parts[0].trim().isEmpty()) {
            throw new AIExceptions.MCPHttpUrlInvalidException(
                    AiUtils.getLocalizedMessage("mcp.http.error.url.protocol")
            );
        }

        String protocol = parts[0].trim().toLowerCase();

        // Validate allowed protocols
        if (!protocol.equals("http") && !protocol.equals("https")) {
            throw new AIExceptions.MCPHttpUrlInvalidException(
                    AiUtils.getLocalizedMessage("mcp.http.error.url.protocol")
            );
        }

        String hostPart = parts[1].trim();

        // Check if host part is empty or just spaces
        if (hostPart.isEmpty()) {
            throw new AIExceptions.MCPHttpUrlInvalidException(
                    AiUtils.getLocalizedMessage("mcp.http.error.url.host")
            );
        }

        // Check if host part is only whitespace
        if (hostPart.matches("^\\s*$")) {
            throw new AIExceptions.MCPHttpUrlInvalidException(
                    AiUtils.getLocalizedMessage("mcp.http.error.url.host")
            );
        }

        // Check if host starts with colon (invalid like :80 or :8080)
        if (hostPart.startsWith(":")) {
            throw new AIExceptions.MCPHttpUrlInvalidException(
                    AiUtils.getLocalizedMessage("mcp.http.error.url.host")
            );
        }

        // Check if host contains spaces (invalid URL format)
        if (hostPart.contains(" ") || hostPart.contains("\t") || hostPart.contains("\n")) {
            throw new AIExceptions.MCPHttpUrlInvalidException(
                    AiUtils.getLocalizedMessage("mcp.http.error.url.format")
            );
        }

        // URL passes all manual validations
    }

    /**
     * Apply configuration from a CFML struct.
     * Goes through Validators and Consumer implementations to validate
     * and fill in the builder wrapper attributes.
     * Propagates exceptions from individual field filling for clear error messages.
     *
     * @param configStruct the configuration struct
     * @return this builder instance for method chaining
     * @throws MCPServerConfigurationException if validation or field processing fails
     */
    public McpHttpTransportBuilderWrapper configure(Struct configStruct) {
        try {
            ValidatorFiller.INSTANCE.fillObject(
                    this,
                    configStruct,
                    McpHttpTransportConfigConsumer.getConsumerMap());
            return this;
        } catch (AIExceptions.MCPServerConfigurationException e) {
            // Re-throw exceptions specifically from wrapper (field consumers)
            throw e;
        } catch (Exception e) {
            // Wrap other exceptions with generic message
            throw new AIExceptions.MCPServerConfigurationException("configure from struct", AiUtils.getLocalizedMessage("mcp.http.error.config"));
        }
    }

    /**
     * Applies the exception handler via reflection when the SDK's builder supports it.
     * When the builder has no such method, this is a no-op.
     */
    private static void applyExceptionHandlerIfSupported(
            HttpClientStreamableHttpTransport.Builder builder,
            Consumer<Throwable> handler) {
        try {
            Method m = builder.getClass().getMethod("exceptionHandler", Consumer.class);
            m.invoke(builder, handler);
        } catch (NoSuchMethodException e) {
            // exceptionHandler not available; no-op
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Build the final HTTP transport with all validations.
     * Validates that required URL field is set.
     *
     * @return McpTransportWrapper configured with HttpClientStreamableHttpTransport
     * @throws MCPHttpUrlEmptyException if URL has not been configured
     * @throws MCPHttpUrlInvalidException if the resolved host addresses fail SSRF validation
     */
    public McpTransportWrapper build() {
        if (url == null || url.trim().isEmpty()) {
            throw new AIExceptions.MCPHttpUrlEmptyException(url);
        }

        // Resolve DNS and validate all resolved addresses
        try {
            URI uri = URI.create(url);
            URL_FILTER.validateResolvedAddresses(uri.getHost());
        } catch (IOException e) {
            throw new AIExceptions.MCPHttpUrlInvalidException(AiUtils.getLocalizedMessage("mcp.http.error.url.ssrf"));
        }

        HttpClientStreamableHttpTransport.Builder httpBuilder =
                HttpClientStreamableHttpTransport.builder(url)
                .endpoint(url);

        // Disable all redirect following — DNS was resolved against the original host.
        httpBuilder.customizeClient(clientBuilder ->
                clientBuilder.followRedirects(HttpClient.Redirect.NEVER));

        applyExceptionHandlerIfSupported(httpBuilder, NO_OP_EXCEPTION_HANDLER);

        // Add headers if any were configured
        if (!headers.isEmpty()) {
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                requestBuilder.header(header.getKey(), header.getValue());
            }
            httpBuilder.requestBuilder(requestBuilder);
        }

        return new McpTransportWrapper(
                httpBuilder.build(),
                url
        );
    }

}
