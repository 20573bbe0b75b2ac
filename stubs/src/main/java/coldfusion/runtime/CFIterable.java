/* Stand-in for the ColdFusion server: an object CFML can iterate over (for-in), possibly of unknown size. */
package coldfusion.runtime;

public interface CFIterable<T> extends Iterable<T> {

    /** Whether {@link #size()} is known. */
    boolean canGetSize();

    /** The object to show for this iterable (e.g. in a dump). */
    Object getObject();

    int size();

    /** Releases the underlying source; false when already closed. */
    boolean close();
}
