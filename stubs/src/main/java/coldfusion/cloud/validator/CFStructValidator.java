/* Stand-in for the ColdFusion server: the value must be a struct (absent is allowed). */
package coldfusion.cloud.validator;

import java.util.Map;

public enum CFStructValidator implements Validator<Object> {
    INSTANCE;

    @Override
    public boolean validate(Object value) {
        return value == null || value instanceof Map;
    }
}
