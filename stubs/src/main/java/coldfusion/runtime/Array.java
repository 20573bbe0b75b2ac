/* Stand-in for the ColdFusion server: CFML array (0-based from Java). */
package coldfusion.runtime;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class Array extends ArrayList {
    public Array() {
    }

    /** CFML arrayNew(dimension); only one-dimensional arrays are held here. */
    public Array(int dimension) {
    }
}
