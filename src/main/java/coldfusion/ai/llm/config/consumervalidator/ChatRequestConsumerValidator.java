/*
 * Rejects a chat request struct that has any key outside a fixed set of four names, and throws one
 * FieldValidationFailedException that lists every unknown key; a null or empty struct passes
 * without any check.
 */
package coldfusion.ai.llm.config.consumervalidator;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Struct;
import coldfusion.util.Key;

import java.util.Set;
import java.util.StringJoiner;

public enum ChatRequestConsumerValidator {
    INSTANCE;

    /**
     * The names are stored uppercased, and each incoming key is uppercased before lookup, so the
     * match ignores case.
     */
    private static final Set<String> ALLOWED_KEYS = Set.of(
            "SYSTEMMESSAGE".toUpperCase(), 
            "USERMESSAGE".toUpperCase(), 
            "SCHEMA".toUpperCase(), 
            "schemaDefinition".toUpperCase()
    );

    public void validate(Struct chatRequest) {
        if (chatRequest == null || chatRequest.isEmpty()) {
            return;
        }

        StringJoiner unknownKeys = null;
        boolean greaterThanOne = false;

        for (Object keyObj : chatRequest.keySet()) {
            String key = (keyObj instanceof Key) ? ((Key) keyObj).getKeyString().toUpperCase() : keyObj.toString().toUpperCase();
            if (!ALLOWED_KEYS.contains(key)) {
                if (unknownKeys == null) {
                    unknownKeys = new StringJoiner(", ");
                } else {
                    // This is set only from the second unknown key onward, so unknown keys foo and
                    // bar give "Unknown Fields in chat request: foo, bar".
                    greaterThanOne = true;
                }
                // The message uses the key's own spelling, not the uppercased form used for
                // matching.
                unknownKeys.add(keyObj.toString());
            }
        }

        if (unknownKeys != null) {
            throw new FieldValidationFailedException(
                    (greaterThanOne ? "Unknown Fields in chat request: " : "Unknown Field in chat request: ") + unknownKeys
            );
        }
    }
}
