package coldfusion.ai.mcp.server.prompts;

import coldfusion.ai.mcp.validation.McpParameterValidator;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a prompt defined from a ColdFusion application.
 * This class encapsulates the prompt metadata and template processing logic.
 * 
 * A prompt in MCP is a template for AI model interactions, allowing users to discover
 * and retrieve structured prompt templates with arguments.
 */
public class McpPromptDefinition {
    private final String name;
    private final String title;
    private final String description;
    private final List<Map<String, Object>> arguments;
    private final String template;

    /**
     * Creates a new prompt definition.
     * 
     * @param name The prompt name
     * @param title The prompt title
     * @param description The prompt description
     * @param arguments The prompt arguments with their metadata
     * @param template The prompt template with placeholder arguments
     */
    public McpPromptDefinition(String name, String title, String description,
                             List<Map<String, Object>> arguments,
                             String template) {
        this.name = name;
        this.title = title;
        this.description = description;
        this.arguments = arguments;
        this.template = template;
    }

    /**
     * Returns the prompt name.
     * 
     * @return The prompt name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the prompt title.
     * 
     * @return The prompt title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the prompt description.
     * 
     * @return The prompt description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the prompt arguments.
     * 
     * @return The prompt arguments
     */
    public List<Map<String, Object>> getArguments() {
        return arguments;
    }

    /**
     * Returns the prompt template.
     * 
     * @return The prompt template
     */
    public String getTemplate() {
        return template;
    }

    /**
     * Returns the schema of the prompt for JSON-RPC transmission.
     * 
     * @return The prompt schema as a Map
     */
    public Map<String, Object> getPromptSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("name", name);
        schema.put("title", title);
        schema.put("description", description);
        schema.put("template", template);

        // Add arguments array
        schema.put("arguments", arguments);

        return schema;
    }

    /**
     * Creates a prompt definition from a ColdFusion Struct.
     * 
     * @param promptStruct The ColdFusion Struct containing prompt definition
     * @return A new McpPromptDefinition instance
     */
    public static McpPromptDefinition createFromStruct(Struct promptStruct) {
        try {
            // Extract and validate prompt name
            String name = (String) promptStruct.get("name");
            name = (name != null) ? name.trim() : null;
            
            String title = (String) promptStruct.get("title");
            String description = (String) promptStruct.get("description");
            String template = (String) promptStruct.get("template");
            
            // Validate required fields
            if (name == null || name.trim().isEmpty()) {
                throw new IllegalArgumentException("Prompt name is required");
            }

            // Extract arguments if present
            List<Map<String, Object>> arguments = new ArrayList<>();
            Object argsObj = promptStruct.get("arguments");

            if (argsObj instanceof Array) {
                Array argsArray = (Array) argsObj;
                for (int i = 0; i < argsArray.size(); i++) {
                    Object argObj = argsArray.get(i);
                    if (argObj instanceof Struct) {
                        Struct argStruct = (Struct) argObj;
                        Map<String, Object> argument = new LinkedHashMap<>();
                        argument.put("name", ((String) argStruct.get("name")).trim());
                        argument.put("description", argStruct.get("description"));

                        // Handle required property - convert from String to Boolean if needed
                        Object requiredObj = argStruct.get("required");
                        boolean required = false;
                        if (requiredObj != null) {
                            if (requiredObj instanceof Boolean) {
                                required = (Boolean) requiredObj;
                            } else if (requiredObj instanceof String) {
                                required = "true".equalsIgnoreCase((String) requiredObj);
                            } else {
                                // Try to convert to string and then to boolean
                                required = "true".equalsIgnoreCase(requiredObj.toString());
                            }
                        }
                        argument.put("required", required);

                        arguments.add(argument);
                    }
                }
            }

            return new McpPromptDefinition(name, title, description, arguments, template);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid prompt structure: " + e.getMessage(), e);
        }
    }

    /**
     * Transforms a prompt template by replacing argument placeholders with provided values.
     * Uses curly braces to identify arguments in the template, matched case-insensitively.
     * 
     * @param arguments The arguments to use in template processing
     * @return The transformed prompt content
     */
    public String processTemplate(JsonObject arguments) {
        // Validate arguments against defined parameters
        validateArguments(arguments);
        
        if (arguments == null) {
            return template;
        }

        String result = template;

        // Replace each argument in the template
        for (Map.Entry<String, JsonElement> entry : arguments.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();

            if (value.isJsonPrimitive() || value.isJsonNull()) {
                String stringValue;
                if (value.isJsonNull()) {
                    stringValue = "";
                } else {
                    // Extract string value, properly handling different JsonPrimitive types
                    stringValue = value.getAsString();
                    // Escape replacement-sensitive characters for Matcher.replaceAll
                    stringValue = Matcher.quoteReplacement(stringValue);
                }

                // Replace {key} placeholders
                if (!stringValue.isEmpty()) {
                    Pattern pattern = Pattern.compile("\\{" + Pattern.quote(key) + "\\}", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(result);
                    result = matcher.replaceAll(stringValue);
                }
            }
        }

        return result;
    }
    
    /**
     * Validates the provided arguments against the prompt definition requirements.
     * Throws IllegalArgumentException if required arguments are missing.
     */
    private void validateArguments(JsonObject arguments) {
        // Without provided arguments, no argument may be required
        if (arguments == null) {
            for (Map<String, Object> arg : this.arguments) {
                Boolean required = (Boolean) arg.get("required");
                if (Boolean.TRUE.equals(required)) {
                    throw new IllegalArgumentException("Required arguments missing");
                }
            }
            return;
        }
        
        // Convert JsonObject to Map for validation
        Map<String, Object> argsMap = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : arguments.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() || value.isJsonNull()) {
                argsMap.put(entry.getKey(), value.isJsonNull() ? "" : value.getAsString());
            }
        }
        
        // Convert expected arguments to parameter definitions and validate using McpParameterValidator
        List<McpParameterValidator.PromptParameterDefinition> expectedParamDefs = new ArrayList<>();
        for (Map<String, Object> expectedArg : this.arguments) {
            String nameLocal = (String) expectedArg.get("name");
            Boolean required = (Boolean) expectedArg.get("required");
            expectedParamDefs.add(new McpParameterValidator.PromptParameterDefinition(nameLocal, Boolean.TRUE.equals(required)));
        }
        
        McpParameterValidator.validatePromptParameters(this.name, argsMap, expectedParamDefs);
    }

    /**
     * Converts the prompt definition back to a ColdFusion Struct.
     * 
     * @return The prompt definition as a ColdFusion Struct
     */
    public Struct toStruct() {
        Struct promptStruct = new Struct();
        promptStruct.put("name", name);
        promptStruct.put("title", title);
        promptStruct.put("description", description);
        promptStruct.put("template", template);

        // Convert arguments to Array of Structs
        Array argsArray = new Array();
        for (Map<String, Object> arg : arguments) {
            Struct argStruct = new Struct();
            argStruct.put("name", arg.get("name"));
            argStruct.put("description", arg.get("description"));
            argStruct.put("required", arg.get("required"));
            argsArray.add(argStruct);
        }
        promptStruct.put("arguments", argsArray);

        return promptStruct;
    }

    @Override
    public String toString() {
        return "McpPromptDefinition{" +
               "name='" + name + '\'' +
               ", title='" + title + '\'' +
               ", description='" + description + '\'' +
               ", arguments=" + arguments +
               ", template='" + template + '\'' +
               '}';
    }
}
