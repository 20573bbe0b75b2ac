/* Stand-in for the ColdFusion server: one settable field - its setter and the validators its value must pass. */
package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

public class ConsumerValidator<T, V> {
    private final BiConsumer<T, V> setter;
    private final List<? extends Validator> validators;

    public ConsumerValidator(BiConsumer<T, V> setter, List<? extends Validator> validators) {
        this.setter = setter;
        this.validators = validators == null ? Collections.emptyList() : validators;
    }

    BiConsumer<T, V> setter() {
        return setter;
    }

    List<? extends Validator> validators() {
        return validators;
    }
}
