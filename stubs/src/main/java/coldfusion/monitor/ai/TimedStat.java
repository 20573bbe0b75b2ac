/* Stand-in for the ColdFusion server: timing shared by the AI monitoring records. */
package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class TimedStat {
    private long startTime;
    private long endTime;
    private long durationMs;

    /** Stamps the start time. */
    public void setStarted() {
        startTime = System.currentTimeMillis();
    }

    /** Stamps the end time and the duration since the start. */
    public void setCompleted() {
        endTime = System.currentTimeMillis();
        durationMs = startTime > 0 ? Math.max(0L, endTime - startTime) : 0L;
    }
}
