/* Stand-in for the ColdFusion server: marks a class whose named-argument CFML invoke dispatch is generated (written by hand here). */
package coldfusion.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface GenerateCFNamedInvoke {
}
