package coldfusion.ai.llm.jsonschema;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import dev.langchain4j.model.chat.request.json.JsonArraySchema;
import dev.langchain4j.model.chat.request.json.JsonBooleanSchema;
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema;
import dev.langchain4j.model.chat.request.json.JsonNumberSchema;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.model.chat.request.json.JsonSchema;
import dev.langchain4j.model.chat.request.json.JsonSchemaElement;
import dev.langchain4j.model.chat.request.json.JsonStringSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for mapping ColdFusion Struct definitions to LangChain4j {@link JsonSchema}.
 * <p>
 * The Struct is walked recursively and each entry is mapped directly to the matching JSON Schema element.
 */
public final class CFJsonSchemaMapper {

    // Constant for the suffix indicating an optional field in the Struct definition.
    private static final String OPTIONAL_MARKER = "?";
    
    // Type constants for better maintainability
    private static final String TYPE_STRING = "string";
    private static final String TYPE_INTEGER = "integer";
    private static final String TYPE_NUMBER = "number";
    private static final String TYPE_BOOLEAN = "boolean";

    private CFJsonSchemaMapper() {
        // Prevent instantiation
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Builds a LangChain4j JsonSchema object from a ColdFusion Struct definition.
     * Uses a default schema name.
     * @param cfStruct The Struct defining the schema structure.
     * @return JsonSchema representing structured output.
     * @throws AIExceptions.JsonSchemaException if the input struct is null/empty or if schema generation fails.
     */
    public static JsonSchema fromStruct(Struct cfStruct) {
        return fromStruct(AiUtils.generateDefaultSchemaName(), cfStruct);
    }

    /**
     * Builds a LangChain4j JsonSchema object from a ColdFusion Struct definition with a specified name.
     * <p>
     * The Struct is converted recursively into a {@link JsonObjectSchema} that becomes the root element.
     * <p>
     * CF Struct syntax support.
     * ─────────────────────────┬────────────────────┬───────────────────────────────────
     * CF Struct syntax     │ Mapped JSON Schema │ Notes
     * ─────────────────────────┼────────────────────┼───────────────────────────────────
     * "string"             │ type: "string"     │ String value type specified as string
     * "number"             │ type: "number"     │ Number type (supports integers/decimals)
     * "integer"            │ type: "integer"    │ Integer type specified as string
     * "boolean"            │ type: "boolean"    │ Boolean type specified as string
     * A nested Struct      │ type: "object"     │ Recursively generated
     * [ itemDefinition ]   │ type: "array"      │Array with proper 'items' structure
     * <p>
     * Optional Key	        │ required: false	 │ Append a question mark (?) to the type value, e.g. "number?"
     * <p>
     * Arrays:               
     * An Array must contain exactly one item — either a primitive type or an object/array schema.
     * [ arrayItems : { 
     * [Struct] - Array of objects.
     * [array]	- Array of arrays.
     * }]
     *
     * @param cfStruct The Struct defining the schema structure.
     * @param schemaName The name to assign to the root schema element.
     * @return JsonSchema representing structured output.
     * @throws AIExceptions.JsonSchemaException if the input struct is null/empty or if schema generation fails.
     * @throws AIExceptions.JsonSchemaUnsupportedTypeException if an unsupported type is encountered.
     */
    public static JsonSchema fromStruct(String schemaName, Struct cfStruct) {
        if (cfStruct == null || cfStruct.isEmpty()) {
            String errorMsg = RB.getString(LLMServiceHelper.class, "jsonSchemaStructNullOrEmpty");
            CFLogs.SERVER_LOG.error(errorMsg);
            throw new AIExceptions.JsonSchemaException(errorMsg);
        }

        try {
            // Build schema directly from Struct recursively
            JsonObjectSchema rootSchema = buildObjectSchema(cfStruct);

            // Ensure non-null schema name
            String finalName = (schemaName != null && !schemaName.isEmpty()) ? schemaName : AiUtils.generateDefaultSchemaName();

            CFLogs.SERVER_LOG.debug("Created JSON schema '" + finalName + "' with " + cfStruct.size() + " root fields");
            return JsonSchema.builder()
                    .name(finalName)
                    .rootElement(rootSchema)
                    .build();

        } catch (AIExceptions.JsonSchemaUnsupportedTypeException e) {
            // Re-throw specific exception from recursive calls
            throw e;
        } catch (AIExceptions.JsonSchemaException e) {
            // Re-throw specific schema exceptions
            throw e;
        } catch (Exception e) {
            // Wrap other unexpected errors
            CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "jsonSchemaBuildFailed") + " " + e.getMessage(), e);
            throw new AIExceptions.JsonSchemaException(RB.getString(LLMServiceHelper.class, "jsonSchemaBuildFailed"));
        }
    }

    /**
     * Builds a JsonObjectSchema recursively from a CF Struct.
     * @param cfStruct The Struct defining the current object level.
     * @return JsonObjectSchema.
     */
    private static JsonObjectSchema buildObjectSchema(Struct cfStruct) {
        return buildObjectSchemaInternal(cfStruct, JsonObjectSchema.builder());
    }

    /**
     * Internal helper to build a JsonObjectSchema recursively.
     * @param cfStruct The Struct defining the current object level.
     * @param builder The builder instance to use.
     * @return JsonObjectSchema.
     */
    private static JsonObjectSchema buildObjectSchemaInternal(Struct cfStruct, JsonObjectSchema.Builder builder) {
        List<String> requiredFields = new ArrayList<>();

        for (Object keyObj : cfStruct.keySet()) {
            String fieldName = keyObj.toString();
            Object value = cfStruct.get(fieldName);

            if (value == null) {
                // Null values are valid in ColdFusion, skip them
                CFLogs.SERVER_LOG.warn("CFJsonSchemaMapper: Skipping null value for field '" + fieldName + "'");
                continue;
            }

            boolean isRequired = true; // Default to required

            if (value instanceof String) {
                String typeString = (String) value;
                String actualType = typeString;

                if (typeString.endsWith(OPTIONAL_MARKER)) {
                    isRequired = false;
                    actualType = typeString.substring(0, typeString.length() - OPTIONAL_MARKER.length());
                }
                if (isRequired) {
                    requiredFields.add(fieldName);
                }
                addSimpleProperty(builder, fieldName, actualType);

            } else if (value instanceof Struct) {
                if (isRequired) {
                    requiredFields.add(fieldName);
                }
                JsonObjectSchema nestedSchema = buildObjectSchema((Struct) value);
                builder.addProperty(fieldName, nestedSchema);

            } else if (value instanceof Array arrayDefinition) {
                if (isRequired) {
                    requiredFields.add(fieldName);
                }
                JsonArraySchema arraySchema = buildArraySchema(arrayDefinition);
                builder.addProperty(fieldName, arraySchema);

            } else {
                CFLogs.SERVER_LOG.warn("CFJsonSchemaMapper: Unsupported value type for field '" + fieldName + "': " + value.getClass().getSimpleName());
            }
        }

        if (!requiredFields.isEmpty()) {
            builder.required(requiredFields.toArray(new String[0]));
        }

        return builder.build();
    }

    /**
     * Builds a JsonArraySchema from a CF Array definition.
     * Expects the Array to contain a single element which defines the item type/schema.
     * @param cfArray The Array defining the array structure.
     * @return JsonArraySchema.
     */
    private static JsonArraySchema buildArraySchema(Array cfArray) {
        if (cfArray.size() != 1) {
            // Array should define the type of items it contains (e.g., Struct or a type String)
            String errorMsg = RB.getString(LLMServiceHelper.class, "jsonSchemaArrayDefinition");
            CFLogs.SERVER_LOG.error(errorMsg + " Found " + cfArray.size() + " elements.");
            throw new AIExceptions.JsonSchemaException(errorMsg);
        }

        Object itemDefinition = cfArray.get(0);
        JsonArraySchema.Builder builder = JsonArraySchema.builder();

        if (itemDefinition instanceof String) {
            String typeString = (String) itemDefinition;
            String actualType = typeString;
            
            // Handle optional flag in array items (though unusual)
            if (typeString.endsWith(OPTIONAL_MARKER)) {
                actualType = typeString.substring(0, typeString.length() - OPTIONAL_MARKER.length());
            }
            
            // Array of simple types (e.g., [String])
            JsonSchemaElement itemSchema = createPrimitiveSchema(actualType);
            builder.items(itemSchema);
            
        } else if (itemDefinition instanceof Struct) {
            // Schema for the items is defined by the Struct element within the Array
            JsonObjectSchema itemSchema = buildObjectSchema((Struct) itemDefinition);
            builder.items(itemSchema);
            
        } else if (itemDefinition instanceof Array) {
            // Nested array: array of arrays (e.g., [[String]])
            JsonArraySchema itemSchema = buildArraySchema((Array) itemDefinition);
            builder.items(itemSchema);
            
        } else {
            String errorMsg = RB.getString(LLMServiceHelper.class, "jsonSchemaUnsupportedArrayItemType", itemDefinition.getClass().getSimpleName());
            CFLogs.SERVER_LOG.error(errorMsg);
            throw new AIExceptions.JsonSchemaException(errorMsg);
        }
        
        return builder.build();
    }

    /**
     * Validates and normalizes a type string, throwing an exception if unsupported.
     * @param type The type string to validate (case-insensitive)
     * @param errorMessageConstant Text describing the supported types, appended to the error message
     * @return The normalized lowercase type string
     * @throws AIExceptions.JsonSchemaUnsupportedTypeException if the type is unsupported
     */
    private static String validateAndNormalizeType(String type, String errorMessageConstant) {
        String lowerType = type.toLowerCase();
        switch (lowerType) {
            case TYPE_STRING:
            case TYPE_INTEGER:
            case TYPE_NUMBER:
            case TYPE_BOOLEAN:
                return lowerType;
            default:
                String errorMsg = RB.getString(LLMServiceHelper.class, "jsonSchemaUnsupportedType", type, errorMessageConstant);
                CFLogs.SERVER_LOG.error(errorMsg);
                throw new AIExceptions.JsonSchemaUnsupportedTypeException(type, errorMessageConstant);
        }
    }

    /**
     * Adds a simple property (primitive type) to the object schema builder.
     * @param builder The object schema builder.
     * @param fieldName The field name.
     * @param type The type string (case-insensitive): "string", "number", "integer", or "boolean".
     */
    private static void addSimpleProperty(JsonObjectSchema.Builder builder, String fieldName, String type) {
        String normalizedType = validateAndNormalizeType(type, "Supported types: String, Number, Boolean");
        
        // The type has already been validated, so only supported values reach here
        switch (normalizedType) {
            case TYPE_STRING:
                builder.addStringProperty(fieldName);
                break;
            case TYPE_INTEGER:
                builder.addIntegerProperty(fieldName);
                break;
            case TYPE_NUMBER:
                builder.addNumberProperty(fieldName);
                break;
            case TYPE_BOOLEAN:
                builder.addBooleanProperty(fieldName);
                break;
        }
    }

    /**
     * Creates a JsonSchemaElement for a primitive type.
     * Used for array items, so we can't add required directly.
     * @param type The type string (case-insensitive): "string", "number", "integer", or "boolean".
     * @return JsonSchemaElement for the primitive type.
     */
    private static JsonSchemaElement createPrimitiveSchema(String type) {
        String normalizedType = validateAndNormalizeType(type, "Supported array item types: String, Number, Boolean, or nested objects/arrays");
        
        return switch (normalizedType) {
            case TYPE_STRING -> JsonStringSchema.builder().build();
            case TYPE_INTEGER -> JsonIntegerSchema.builder().build();
            case TYPE_NUMBER -> JsonNumberSchema.builder().build();
            case TYPE_BOOLEAN -> JsonBooleanSchema.builder().build();
            default -> throw new AIExceptions.JsonSchemaUnsupportedTypeException(type, "Supported array item types: String, Number, Boolean, or nested objects/arrays");
        };
    }
}
