/* Stand-in for the ColdFusion server: the value must be present. */
package coldfusion.cloud.validator;

public enum NotNullValidator implements Validator<Object> {
    INSTANCE;

    @Override
    public boolean validate(Object value) {
        return value != null;
    }
}
