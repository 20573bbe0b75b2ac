/* Stand-in for the ColdFusion server: the CFML Future value handed back by asynchronous calls. */
package coldfusion.runtime.async;

import java.util.concurrent.ExecutionException;

public class Future {
    private final java.util.concurrent.Future<?> future;

    public Future(java.util.concurrent.Future<?> future) {
        this.future = future;
    }

    /** Waits for the result; a failure of the task is thrown as it was raised. */
    public Object get() throws Exception {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception ex) {
                throw ex;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw e;
        }
    }
}
