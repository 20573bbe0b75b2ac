package coldfusion.ai.util;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.function.Function;

/**
 * Utility methods for AI-related operations.
 * This class provides helper functions for common operations used across
 * different AI modules including secret decryption and JSON conversions.
 */
public class AiUtils {

    private AiUtils() {
        throw new AssertionError("Utility class should not be instantiated");
    }

    /**
     * Converts a JsonObject to a ColdFusion Struct.
     * Handles nested objects and arrays recursively.
     *
     * @param json The JsonObject to convert (must not be null)
     * @return Struct containing the JSON properties
     */
    public static Struct jsonObjectToStruct(JsonObject json) {
        Struct struct = new Struct();
        for (String key : json.keySet()) {
            JsonElement element = json.get(key);
            Object value = jsonElementToObject(element);
            struct.put(key, value);
        }
        return struct;
    }

    /**
     * Converts a JsonElement to a Java Object.
     * Handles primitives, objects, and arrays.
     *
     * @param element The JsonElement to convert
     * @return Converted Java object (String, Number, Boolean, Struct, Array, or null)
     */
    public static Object jsonElementToObject(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }

        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isNumber()) {
                Number num = primitive.getAsNumber();
                // Check if it's actually an integer
                if (num.doubleValue() == num.longValue()) {
                    return num.longValue();
                } else {
                    return num.doubleValue();
                }
            } else if (primitive.isString()) {
                return primitive.getAsString();
            } else {
                // For any other JsonPrimitive types, return as string
                return primitive.getAsString();
            }
        } else if (element.isJsonObject()) {
            return jsonObjectToStruct(element.getAsJsonObject());
        } else if (element.isJsonArray()) {
            JsonArray jsonArray = element.getAsJsonArray();
            Array cfArray = new Array();
            for (JsonElement item : jsonArray) {
                cfArray.add(jsonElementToObject(item));
            }
            return cfArray;
        }

        return null;
    }

    /**
     * Decrypts encrypted secrets in an AI configuration struct.
     * Automatically handles API keys and proxy passwords if present.
     * Modifies the struct in place.
     *
     * @param config     The configuration struct containing encrypted secrets
     * @param configName Name of the configuration for logging
     * @param decryptFunction Function to decrypt secret values
     */
    public static void decryptConfigSecrets(Struct config, String configName, Function<String, String> decryptFunction) {
        // Decrypt API key
        decryptFieldIfPresent(config, "APIKEY", configName, "API key", decryptFunction);

        // Decrypt nested proxy password
        Object httpClientObj = config.get("HTTPCLIENT");
        if (httpClientObj instanceof Struct) {
            Struct httpClient = (Struct) httpClientObj;
            Object proxyObj = httpClient.get("PROXY");
            if (proxyObj instanceof Struct) {
                Struct proxy = (Struct) proxyObj;
                decryptFieldIfPresent(proxy, "PASS", configName, "proxy password", decryptFunction);
            }
        }
    }

    /**
     * Decrypts a field in a struct if it exists and is a non-empty string.
     * Updates the struct in place with the decrypted value.
     *
     * @param struct           The struct containing the field to decrypt
     * @param fieldKey         The key of the field to decrypt
     * @param configName       Name of the configuration for logging
     * @param fieldDescription Human-readable description of the field for logging
     * @param decryptFunction  Function to decrypt the field value
     */
    public static void decryptFieldIfPresent(Struct struct, String fieldKey, String configName, String fieldDescription, Function<String, String> decryptFunction) {
        if (!struct.containsKey(fieldKey)) {
            return;
        }

        Object fieldValue = struct.get(fieldKey);
        if (!(fieldValue instanceof String)) {
            return;
        }

        String encryptedValue = (String) fieldValue;
        if (encryptedValue == null || encryptedValue.isEmpty()) {
            return;
        }

        String decryptedValue = decryptFunction.apply(encryptedValue);
        struct.put(fieldKey, decryptedValue);
        CFLogs.SERVER_LOG.debug("Decrypted " + fieldDescription + " for config: " + configName);
    }
}
