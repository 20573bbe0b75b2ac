/* Stand-in for the ColdFusion server: the value must be a CFML function (absent is allowed). */
package coldfusion.cloud.validator;

import coldfusion.runtime.UDFMethod;

public enum UDFMethodValidator implements Validator<Object> {
    INSTANCE;

    @Override
    public boolean validate(Object value) {
        return value == null || value instanceof UDFMethod;
    }
}
