/* Stand-in for the ColdFusion server: the value must be a non-empty array (absent is allowed). */
package coldfusion.cloud.validator;

import java.util.Collection;

public class EmptyListValidator implements Validator<Object> {
    private final String field;

    public EmptyListValidator(String field) {
        this.field = field;
    }

    @Override
    public boolean validate(Object value) {
        if (value == null) {
            return true;
        }
        boolean empty = value instanceof Collection ? ((Collection<?>) value).isEmpty()
                : value instanceof Object[] ? ((Object[]) value).length == 0 : true;
        if (empty) {
            throw new FieldValidationFailedException(field + " must be a non-empty array.");
        }
        return true;
    }
}
