/* Stand-in for the ColdFusion server: the value must be a non-blank string. */
package coldfusion.cloud.validator;

public enum NonEmptyStringValidator implements Validator<Object> {
    INSTANCE;

    @Override
    public boolean validate(Object value) {
        return value instanceof CharSequence && !value.toString().trim().isEmpty();
    }
}
