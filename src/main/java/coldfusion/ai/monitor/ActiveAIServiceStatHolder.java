package coldfusion.ai.monitor;

import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.util.RequestMonitorData;

/**
 * Thread-local holder with a fallback for resolving the active
 * {@link AIServiceStat} instance.
 *
 * <p>The stat set on the current thread via {@link #CURRENT} takes precedence.
 * When it is absent, callers fall back to the stat held by the given
 * {@link RequestMonitorData}.
 */
public final class ActiveAIServiceStatHolder {
    private static final ThreadLocal<AIServiceStat> CURRENT = new ThreadLocal<AIServiceStat>();

    private ActiveAIServiceStatHolder() {
    }

    /** Sets the stat for the current thread. */
    public static void set(AIServiceStat stat) {
        CURRENT.set(stat);
    }

    /** Returns the current ThreadLocal value, or {@code null} if not set. */
    public static AIServiceStat get() {
        return CURRENT.get();
    }

    /** Removes the stat of the current thread. */
    public static void clear() {
        CURRENT.remove();
    }

    /**
     * Resolves the active stat from the thread-local, with a
     * fallback to {@link RequestMonitorData#getActiveAIServiceStat()}.
     */
    public static AIServiceStat resolve(RequestMonitorData rmd) {
        AIServiceStat stat = CURRENT.get();
        if (stat == null && rmd != null) {
            stat = rmd.getActiveAIServiceStat();
        }
        return stat;
    }

    /**
     * Resolves the active stat and clears the reference it was found in:
     * the thread-local if set, otherwise the one held by the request monitor
     * data, unless that stat is still streaming.
     */
    public static AIServiceStat resolveAndClear(RequestMonitorData rmd) {
        AIServiceStat stat = CURRENT.get();
        if (stat != null) {
            CURRENT.remove();
        } else if (rmd != null) {
            stat = rmd.getActiveAIServiceStat();
            if (stat != null && !stat.isStreaming()) {
                rmd.setActiveAIServiceStat(null);
            }
            // A streaming stat stays attached to the request monitor data.
        }
        return stat;
    }
}
