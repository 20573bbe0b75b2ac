/* Stand-in for the ColdFusion server: the value must be one of the allowed values, ignoring case (absent is allowed). */
package coldfusion.cloud.validator;

import java.util.Set;

public class EnumValidator implements Validator<Object> {
    private final Set<String> allowed;
    private final String field;

    public EnumValidator(Set<String> allowed, String field) {
        this.allowed = allowed;
        this.field = field;
    }

    @Override
    public boolean validate(Object value) {
        if (value == null) {
            return true;
        }
        for (String a : allowed) {
            if (a.equalsIgnoreCase(value.toString().trim())) {
                return true;
            }
        }
        throw new FieldValidationFailedException("Invalid value for " + field + ": " + value + ". Allowed values: "
                + String.join(", ", allowed) + ".");
    }
}
