/* Stand-in for the ColdFusion server: an object CFML can iterate over (for-in). */
package coldfusion.runtime;

public interface CFIterable<T> extends Iterable<T> {
}
