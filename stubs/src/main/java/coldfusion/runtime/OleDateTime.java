/* Stand-in for the ColdFusion server: CFML date/time value. */
package coldfusion.runtime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OleDateTime extends Date {
    public OleDateTime(long millis) {
        super(millis);
    }

    /** CFML rendering of a date/time: {ts 'yyyy-MM-dd HH:mm:ss'}. */
    @Override
    public String toString() {
        return "{ts '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this) + "'}";
    }
}
