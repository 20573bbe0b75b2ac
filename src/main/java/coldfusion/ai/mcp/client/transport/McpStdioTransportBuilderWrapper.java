package coldfusion.ai.mcp.client.transport;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.mcp.client.consumer.McpStdioTransportConfigConsumer;
import coldfusion.ai.security.McpCommandAllowlist;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;

import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder wrapper for STDIO transport with support for:
 * - Setting the command (required)
 * - Setting arguments (optional)
 * - Setting environment variables (optional)
 * - Configuring via CFML struct with field consumers
 * - Command security validation — see {@link StdioCommandSecurityValidator}
 */
public class McpStdioTransportBuilderWrapper {

    private String command;
    private final List<String> args = new ArrayList<>();
    private final Map<String, String> env = new HashMap<>();
    private List<String> commandWhitelist = Collections.emptyList();

    /**
     * Set the command to execute for STDIO transport.
     *
     * @param command the command to run
     * @return this builder instance for method chaining
     * @throws MCPStdioCommandEmptyException if command is null or empty
     */
    public McpStdioTransportBuilderWrapper command(String command) {
        if (command == null) {
            throw new AIExceptions.MCPStdioCommandEmptyException(null);
        }

        if (command.trim().isEmpty()) {
            throw new AIExceptions.MCPStdioCommandEmptyException(command);
        }

        this.command = command.trim();
        return this;
    }

    /**
     * Set command arguments.
     *
     * @param args array of string arguments
     * @return this builder instance for method chaining
     * @throws MCPStdioArgumentEmptyException if any argument is null or empty
     */
    public McpStdioTransportBuilderWrapper args(String... args) {
        if (args == null) {
            throw new AIExceptions.MCPStdioArgumentsListNullException();
        }

        for (String arg : args) {
            if (arg == null) {
                throw new AIExceptions.MCPStdioArgumentEmptyException(null);
            }
            if (arg.trim().isEmpty()) {
                throw new AIExceptions.MCPStdioArgumentEmptyException(arg);
            }
            this.args.add(arg.trim());
        }
        return this;
    }

    /**
     * Set command arguments from a List.
     *
     * @param args List of string arguments
     * @return this builder instance for method chaining
     * @throws MCPStdioArgumentEmptyException if any argument is null or empty
     */
    public McpStdioTransportBuilderWrapper args(List<String> args) {
        if (args == null) {
            throw new AIExceptions.MCPStdioArgumentsListNullException();
        }

        for (String arg : args) {
            if (arg == null) {
                throw new AIExceptions.MCPStdioArgumentEmptyException(null);
            }
            if (arg.trim().isEmpty()) {
                throw new AIExceptions.MCPStdioArgumentEmptyException(arg);
            }
            this.args.add(arg.trim());
        }
        return this;
    }

    /**
     * Untyped overload for CFML callers.
     * Accepts CFML arrays (as List) or Java String[] and delegates to the typed overloads.
     *
     * @param args the arguments array (List or String[])
     * @return this builder instance for method chaining
     * @throws MCPStdioArgumentsTypeException if args is neither a List nor a String[]
     * @throws MCPStdioArgumentEmptyException if any argument is null or empty
     */
    public McpStdioTransportBuilderWrapper args(Object args) {
        if (args == null) {
            throw new AIExceptions.MCPStdioArgumentsListNullException();
        }
        if (args instanceof List<?>) {
            return args((List<String>) args);
        }
        if (args instanceof String[]) {
            return args((String[]) args);
        }
        throw new AIExceptions.MCPStdioArgumentsTypeException(args.getClass().getSimpleName());
    }

    /**
     * Add a single argument.
     *
     * @param arg the argument to add
     * @return this builder instance for method chaining
     * @throws MCPStdioArgumentEmptyException if argument is null or empty
     */
    public McpStdioTransportBuilderWrapper arg(String arg) {
        if (arg == null) {
            throw new AIExceptions.MCPStdioArgumentEmptyException(null);
        }
        if (arg.trim().isEmpty()) {
            throw new AIExceptions.MCPStdioArgumentEmptyException(arg);
        }
        args.add(arg.trim());
        return this;
    }

    /**
     * Set environment variables for the command.
     *
     * @param env map of environment variable names to values
     * @return this builder instance for method chaining
     * @throws MCPStdioEnvKeyEmptyException if any key is null or empty
     * @throws MCPStdioEnvValueNullException if any value is null
     */
    public McpStdioTransportBuilderWrapper env(Map<String, String> env) {

        if (env == null) {
            throw new AIExceptions.MCPStdioEnvironmentMapNullException();
        }

        for (Map.Entry<String, String> entry : env.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (key == null || key.trim().isEmpty()) {
                throw new AIExceptions.MCPStdioEnvKeyEmptyException(key);
            }

            if (value == null) {
                throw new AIExceptions.MCPStdioEnvValueNullException(key);
            }

            this.env.put(key.trim(), value);
        }
        return this;
    }

    /**
     * Untyped overload for CFML callers.
     * Accepts any Map and delegates via unchecked cast.
     *
     * @param env the environment map
     * @return this builder instance for method chaining
     * @throws MCPStdioEnvironmentTypeException if env is not a Map
     * @throws MCPStdioEnvKeyEmptyException if any key is null or empty
     * @throws MCPStdioEnvValueNullException if any value is null
     */
    public McpStdioTransportBuilderWrapper env(Object env) {
        if (env == null) {
            throw new AIExceptions.MCPStdioEnvironmentMapNullException();
        }
        if (env instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, String> envMap = (Map<String, String>) env;
            return env(envMap);
        }
        throw new AIExceptions.MCPStdioEnvironmentTypeException(env.getClass().getSimpleName());
    }

    /**
     * Add a single environment variable.
     *
     * @param key the variable name
     * @param value the variable value
     * @return this builder instance for method chaining
     * @throws MCPStdioEnvKeyEmptyException if key is null or empty
     * @throws MCPStdioEnvValueNullException if value is null
     */
    public McpStdioTransportBuilderWrapper addEnvVar(String key, String value) {

        if (key == null || key.trim().isEmpty()) {
            throw new AIExceptions.MCPStdioEnvKeyEmptyException(key);
        }

        if (value == null) {
            throw new AIExceptions.MCPStdioEnvValueNullException(key);
        }

        env.put(key.trim(), value);
        return this;
    }

    /**
     * Sets the allowlist of permitted commands. Each non-blank entry is validated
     * through {@link McpCommandAllowlist} before being stored; {@link #build()}
     * passes the list to {@link StdioCommandSecurityValidator}.
     *
     * <p>Pass null to clear the whitelist.
     *
     * @param whitelist list of allowed command entries
     * @return this builder instance for method chaining
     */
    public McpStdioTransportBuilderWrapper commandWhitelist(List<String> whitelist) {
        if (whitelist == null) {
            commandWhitelist = Collections.emptyList();
            return this;
        }
        List<String> validated = new ArrayList<>(whitelist.size());
        for (Object entry : whitelist) {
            if (entry instanceof String s && !s.trim().isEmpty()) {
                McpCommandAllowlist.INSTANCE.validateEntry(s.trim());
                validated.add(s.trim());
            }
        }
        commandWhitelist = Collections.unmodifiableList(validated);
        return this;
    }

    /**
     * Untyped overload for CFML callers; non-string elements are skipped.
     *
     * @param whitelist a List of command entries
     * @return this builder instance for method chaining
     */
    public McpStdioTransportBuilderWrapper commandWhitelist(Object whitelist) {
        if (whitelist == null) {
            commandWhitelist = Collections.emptyList();
            return this;
        }
        if (whitelist instanceof List<?>) {
            List<String> strings = new ArrayList<>(((List<?>) whitelist).size());
            for (Object o : (List<?>) whitelist) {
                if (o instanceof String) {
                    strings.add((String) o);
                }
            }
            return commandWhitelist(strings);
        }
        throw new AIExceptions.MCPServerConfigurationException("commandWhitelist",
                "Expected an array of strings, got: " + whitelist.getClass().getSimpleName());
    }

    /**
     * Apply configuration from a CFML struct via the STDIO field consumers.
     *
     * @param configStruct the configuration struct
     * @return this builder instance for method chaining
     * @throws MCPServerConfigurationException if validation or field processing fails
     */
    public McpStdioTransportBuilderWrapper configure(Struct configStruct) {
        try {
            ValidatorFiller.INSTANCE.fillObject(
                    this,
                    configStruct,
                    McpStdioTransportConfigConsumer.getConsumerMap());
            return this;
        } catch (AIExceptions.MCPServerConfigurationException e) {
            // Re-throw exceptions specifically from wrapper (field consumers)
            throw e;
        } catch (Exception e) {
            // Wrap other exceptions with generic message
            throw new AIExceptions.MCPServerConfigurationException("configure from struct", "Error configuring STDIO transport: " + e.getMessage());
        }
    }

    /**
     * Build the final STDIO transport with all validations.
     *
     * <p><strong>Security:</strong> validates the command against
     * {@link StdioCommandSecurityValidator} (with the optional whitelist)
     * before constructing {@link StdioClientTransport}.
     *
     * @return McpTransportWrapper configured with StdioClientTransport
     * @throws MCPStdioCommandEmptyException if command is not set
     */
    public McpTransportWrapper build() {
        if (command == null || command.trim().isEmpty()) {
            throw new AIExceptions.MCPStdioCommandEmptyException(command);
        }

        StdioCommandSecurityValidator.validateCommand(
                command, commandWhitelist.isEmpty() ? null : commandWhitelist);

        ServerParameters.Builder builder = new ServerParameters.Builder(command);

        if (!args.isEmpty()) {
            builder.args(args);
        }

        if (!env.isEmpty()) {
            builder.env(env);
        }

        return new McpTransportWrapper(
                new StdioClientTransport(builder.build())
        );
    }

}
