/*
 * Keeps prompt definitions in a concurrent map and serves them by name, with every lookup trimming
 * the requested name first. Registration takes a CFML array of structs and handles each entry in
 * order. Each entry is fully validated first: its keys are checked by McpParameterValidator, then
 * the name and template rules, then each argument. Only then is a definition built and stored. The
 * first bad entry throws MCPPromptRegistrationException, and entries before it stay registered.
 * Schema listing and template processing log failures and return an empty list or null instead of
 * throwing.
 */
package coldfusion.ai.mcp.server.prompts;

import coldfusion.ai.AIExceptions;
import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class McpPromptRegistry {

    /**
     * Keyed by the name the built definition reports. ConcurrentHashMap lets lookups run while
     * registration adds entries, but it rejects null keys.
     */
    private final Map<String, McpPromptDefinition> registeredPrompts = new ConcurrentHashMap<>();

    /**
     * Builds one schema map per registered prompt, in the map's unspecified iteration order. If
     * any definition throws, the whole result becomes an empty list rather than a partial one, so
     * callers cannot tell a failure from having no prompts.
     */
    public List<Map<String, Object>> getPromptSchemas() {
        try {
            List<Map<String, Object>> schemas = new ArrayList<>();
            for (McpPromptDefinition prompt : registeredPrompts.values()) {
                schemas.add(prompt.getPromptSchema());
            }
            return schemas;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("MCP Prompt Registry: Error getting prompt schemas: " + e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * A null name throws NullPointerException from trim, and nothing here catches it. An unknown
     * name yields null.
     */
    public String getPromptTemplate(String promptName) {
        McpPromptDefinition prompt = registeredPrompts.get(promptName.trim());
        return prompt != null ? prompt.getTemplate() : null;
    }

    /**
     * Same trimmed lookup as getPromptTemplate, but hands back the whole definition. Null means no
     * prompt is registered under that name.
     */
    public McpPromptDefinition getPromptDefinition(String promptName) {
        return registeredPrompts.get(promptName.trim());
    }

    /**
     * Null comes back both for an unknown prompt and for any exception during processing,
     * including a null name, whose trim fails inside the try. Callers therefore cannot tell the
     * two cases apart; only the log records the error.
     */
    public String processPrompt(String promptName, com.google.gson.JsonObject arguments) {
        try {
            McpPromptDefinition prompt = registeredPrompts.get(promptName.trim());
            if (prompt == null) {
                return null;
            }

            return prompt.processTemplate(arguments);
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("MCP Prompt Registry: Error processing prompt '" + promptName + "': " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Validates and registers entries one at a time, so a failure at entry 3 leaves entries 1 and
     * 2 already in the registry. Error messages use 1-based CFML positions.
     */
    public void registerPrompts(coldfusion.runtime.Array prompts) {
        if (prompts == null) {
            CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompts array cannot be null");
            throw new AIExceptions.MCPPromptRegistrationException("Prompts array cannot be null");
        }

        for (int i = 0; i < prompts.size(); i++) {
            Object promptObj = prompts.get(i);
            // Converts the Java index to the CFML position used in messages; the first element is
            // reported as index 1, not 0.
            int cfIndex = i + 1;

            if (!(promptObj instanceof coldfusion.runtime.Struct)) {
                CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompt configuration at index " + cfIndex + " must be a Struct");
                throw new AIExceptions.MCPPromptRegistrationException("Prompt configuration at index " + cfIndex + " must be a Struct");
            }

            coldfusion.runtime.Struct promptStruct = (coldfusion.runtime.Struct) promptObj;

            // Validation must come first because registerSinglePrompt checks neither the name
            // format nor the arguments.
            validatePromptConfiguration(promptStruct, i, cfIndex);

            registerSinglePrompt(promptStruct);

        }

    }

    /**
     * Repeats the null/empty checks and adds the one check validation cannot make: whether the
     * trimmed name is already in the map. Registration exceptions are rethrown unchanged. Any
     * other exception, such as one from createFromStruct, is wrapped as "Invalid prompt structure"
     * with the original message.
     */
    private void registerSinglePrompt(coldfusion.runtime.Struct promptStruct) {
        try {
            String name = (String) promptStruct.get("name");

            if (name == null || name.trim().isEmpty()) {
                CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompt name cannot be null or empty");
                throw new AIExceptions.MCPPromptRegistrationException("Prompt name cannot be null or empty");
            }

            name = name.trim();

            // Names are compared after trimming, so "summary " collides with an existing
            // "summary".
            if (registeredPrompts.containsKey(name)) {
                CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompt name already registered: " + name);
                throw new AIExceptions.MCPPromptRegistrationException("Prompt name already registered: " + name);
            }

            String template = (String) promptStruct.get("template");

            if (template == null || template.trim().isEmpty()) {
                CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompt template cannot be null or empty for prompt: " + name);
                throw new AIExceptions.MCPPromptRegistrationException("Prompt template cannot be null or empty for prompt: " + name);
            }

            McpPromptDefinition prompt = McpPromptDefinition.createFromStruct(promptStruct);
            registeredPrompts.put(prompt.getName(), prompt);
            CFLogs.SERVER_LOG.debug("MCP Prompt Registry: Successfully registered prompt '" + name + "'");

        } catch (AIExceptions.MCPPromptRegistrationException e) {
            throw e;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("MCP Prompt Registry: Error registering prompt: " + e.getMessage(), e);
            throw new AIExceptions.MCPPromptRegistrationException("Invalid prompt structure: " + e.getMessage());
        }
    }

    /**
     * Accepts a letter or underscore followed by letters, digits or underscores. "summarize_v2"
     * and "_draft" pass, while "2fast", "my-prompt" and "" fail. Callers trim before calling, so
     * surrounding spaces never reach this check.
     */
    private void validatePromptName(String promptName) {
        if (!promptName.matches("^[a-zA-Z_][a-zA-Z0-9_]*$")) {
            CFLogs.SERVER_LOG.error("MCP Prompt Registry: Invalid prompt name format: " + promptName);
            throw new AIExceptions.MCPPromptRegistrationException("Invalid prompt name format: " + promptName);
        }
    }

    /**
     * Checks run in a fixed order: allowed keys, then name presence, emptiness and format, then
     * template presence and emptiness, then each argument. The first failure throws, so only one
     * problem is reported per call.
     */
    private void validatePromptConfiguration(coldfusion.runtime.Struct promptConfig, int index, int cfIndex) {

        validatePromptRegistrationParameters(promptConfig, cfIndex);

        String name = (String) promptConfig.get("name");
        if (name == null) {
            CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompt at index " + cfIndex + " missing required 'name' field");
            throw new AIExceptions.MCPPromptRegistrationException("Prompt at index " + cfIndex + " missing required 'name' field");

        }
        if (name.trim().isEmpty()) {
            CFLogs.SERVER_LOG.error("MCP Prompt Registry: The 'name' field in the Prompt at index " + cfIndex + " has an empty value.");
            throw new AIExceptions.MCPPromptRegistrationException("The 'name' field in the Prompt at index " + cfIndex + " has an empty value.");
        }

        name = name.trim();

        validatePromptName(name);

        String template = (String) promptConfig.get("template");
        if (template == null) {
            CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompt at index " + cfIndex + " missing required 'template' field");
            throw new AIExceptions.MCPPromptRegistrationException("Prompt at index " + cfIndex + " missing required 'template' field");
        }

        if (template.trim().isEmpty()) {
            CFLogs.SERVER_LOG.error("MCP Prompt Registry: The 'template' field in the Prompt at index " + cfIndex + " has an empty value.");
            throw new AIExceptions.MCPPromptRegistrationException("The 'template' field in the Prompt at index " + cfIndex + " has an empty value.");
        }

        // Arguments are optional; a missing key skips the loop entirely. Any value present must be
        // a CFML Array, even an empty one.
        Object argumentsObj = promptConfig.get("arguments");
        if (argumentsObj != null) {
            if (!(argumentsObj instanceof coldfusion.runtime.Array)) {
                CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompt at index " + cfIndex + " has invalid 'arguments' field - must be an Array");
                throw new AIExceptions.MCPPromptRegistrationException("Prompt at index " + cfIndex + " has invalid 'arguments' field - must be an Array");
            }
            // Holds trimmed argument names. "topic" and " topic" count as duplicates.
            Set<String> seenArgNames = new HashSet<>();

            coldfusion.runtime.Array arguments = (coldfusion.runtime.Array) argumentsObj;
            for (int i = 0; i < arguments.size(); i++) {
                int cfArgPosition = i + 1;
                Object argObj = arguments.get(i);

                if (!(argObj instanceof coldfusion.runtime.Struct)) {
                    CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompt at index " + cfIndex + " has invalid argument at position " + cfArgPosition
                            + " - must be a Struct");
                    throw new AIExceptions.MCPPromptRegistrationException("Prompt at index " + cfIndex + " has invalid argument at position " + cfArgPosition
                            + " - must be a Struct");
                }

                coldfusion.runtime.Struct arg = (coldfusion.runtime.Struct) argObj;
                String argName = (String) arg.get("name");
                if (argName == null) {
                    CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompt at index " + cfIndex + " has argument at position " + cfArgPosition + " missing 'name' field");
                    throw new AIExceptions.MCPPromptRegistrationException("Prompt at index " + cfIndex + " has argument at position " + cfArgPosition
                            + " missing 'name' field");
                }

                if (argName.trim().isEmpty()) {
                    CFLogs.SERVER_LOG.error(
                            "MCP Prompt Registry: The 'name' field in the argument at position " + cfArgPosition + " of the Prompt at index " + cfIndex + " has an empty value.");
                    throw new AIExceptions.MCPPromptRegistrationException(
                            "The 'name' field in the argument at position " + cfArgPosition + " of the Prompt at index " + cfIndex + " has an empty value.");
                }

                argName = argName.trim();

                // Set.add returns false when the name was already seen. Because this runs before
                // the format check, a repeated invalid name is reported as a duplicate.
                if (!seenArgNames.add(argName)) {
                    CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompt '" + name + "' has duplicate argument name: " + argName);
                    throw new AIExceptions.MCPPromptRegistrationException("Prompt '" + name + "' has duplicate argument name: " + argName);
                }

                if (!argName.matches("^[a-zA-Z_][a-zA-Z0-9_]*$")) {
                    CFLogs.SERVER_LOG.error("MCP Prompt Registry: Prompt at index " + cfIndex + " has invalid argument name format: " + argName);

                    throw new AIExceptions.MCPPromptRegistrationException("Prompt at index " + cfIndex + " has invalid argument name format: " + argName);
                }

                // Key checking for an argument happens last, after its name has passed every rule.
                validatePromptArgumentParameters(arg, cfIndex, cfArgPosition);
            }
        }

        CFLogs.SERVER_LOG.debug("MCP Prompt Registry: Prompt configuration at index " + cfIndex + " validated successfully");
    }

    /**
     * Lists the keys a prompt struct may carry and passes "at index N" as message context. Any
     * RuntimeException the validator throws is logged and rethrown as a registration exception
     * with the same message.
     */
    private void validatePromptRegistrationParameters(coldfusion.runtime.Struct promptConfig, int cfIndex) {
        String[] expectedParams = { "name", "title", "description", "arguments", "template" };

        try {
            coldfusion.ai.mcp.validation.McpParameterValidator.validateStructParameters(promptConfig, expectedParams, "Prompt", "at index " + cfIndex);
        } catch (RuntimeException e) {
            CFLogs.SERVER_LOG.error("MCP Prompt Registry: " + e.getMessage());
            throw new AIExceptions.MCPPromptRegistrationException(e.getMessage());
        }
    }

    /**
     * Same key check for a single argument struct, whose allowed keys are name, required and
     * description. The context text names both the prompt index and the argument position, e.g.
     * "at index 2 has argument at position 3".
     */
    private void validatePromptArgumentParameters(coldfusion.runtime.Struct arg, int cfPromptIndex, int cfArgPosition) {
        String[] expectedParams = { "name", "required", "description" };

        try {
            coldfusion.ai.mcp.validation.McpParameterValidator.validateStructParameters(arg, expectedParams, "Prompt", "at index " + cfPromptIndex
                    + " has argument at position " + cfArgPosition);
        } catch (RuntimeException e) {
            CFLogs.SERVER_LOG.error("MCP Prompt Registry: " + e.getMessage());
            throw new AIExceptions.MCPPromptRegistrationException(e.getMessage());
        }
    }
}
