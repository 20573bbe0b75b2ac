/* Stand-in for the ColdFusion server: the value must be a CFML boolean (absent is allowed). */
package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

public enum CFBooleanValidator implements Validator<Object> {
    INSTANCE;

    @Override
    public boolean validate(Object value) {
        return value == null || FieldTypecastUtil.toBoolean(value) != null;
    }
}
