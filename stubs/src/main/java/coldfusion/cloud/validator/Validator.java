/* Stand-in for the ColdFusion server: a check on a struct field value. */
package coldfusion.cloud.validator;

@FunctionalInterface
public interface Validator<T> {
    /** False (or an unchecked exception) when the value is not acceptable. */
    boolean validate(T value);
}
