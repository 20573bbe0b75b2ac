package coldfusion.ai.mcp.utils;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.NeoPageContext;

/**
 * Manages the full ColdFusion execution context (FusionContext + NeoPageContext) for tasks that
 * run on a background thread rather than on the original CF request thread.
 *
 * <p>A background thread does not inherit the original context, so
 * {@code FusionContext.getCurrent()} returns {@code null} there.
 *
 * <p>This class addresses the problem by <b>cloning both {@code FusionContext} and
 * {@code NeoPageContext}</b>, then setting the clones as the active context on the executing
 * thread.
 *
 * <h3>Lifecycle</h3>
 * <pre>
 * // Capture on the calling thread (must have a live FusionContext):
 * AsyncCFContext ctx = AsyncCFContext.capture();
 *
 * // Attach on the worker thread; the handle saves whatever context was already there:
 * try (AsyncCFContext.Handle h = ctx.attach()) {
 *     // ... run task ...
 * } // FusionContext.setCurrent(previous) is called in close()
 * </pre>
 *
 * <p><b>Shared mode</b> — pass {@code true} to {@link #attach(boolean)}
 * to reuse the captured {@code FusionContext}/{@code NeoPageContext} objects directly (no clone).
 * When in doubt, use the default (cloned) mode.
 *
 * <p>{@link #capture()} returns {@code null} when the calling thread has no active
 * {@code FusionContext}; callers must check for that before attaching.
 */
public final class AsyncCFContext {

    private final FusionContext  snapshotFC;
    private final NeoPageContext snapshotPC;

    private AsyncCFContext(FusionContext fc, NeoPageContext pc) {
        this.snapshotFC = fc;
        this.snapshotPC = pc;
    }

    // ── Capture ──────────────────────────────────────────────────────────────

    /**
     * Snapshots the current thread's {@link FusionContext} and {@link NeoPageContext}.
     *
     * <p>Must be called on a thread that already has a live {@code FusionContext}.
     *
     * @return a new {@code AsyncCFContext}, or {@code null} if the current thread has no
     *         {@code FusionContext} or {@code NeoPageContext}, or cloning failed.
     */
    public static AsyncCFContext capture() {
        FusionContext fc = FusionContext.getCurrent();
        if (fc == null || fc.pageContext == null) {
            return null;
        }
        try {
            FusionContext  snapFC = (FusionContext)  fc.clone();
            NeoPageContext snapPC = (NeoPageContext)  fc.pageContext.clone();
            snapFC.pageContext = snapPC;
            snapPC.setFusionContext(snapFC);
            return new AsyncCFContext(snapFC, snapPC);
        } catch (CloneNotSupportedException e) {
            CFLogs.SERVER_LOG.error("AsyncCFContext: failed to snapshot FusionContext", e);
            return null;
        }
    }

    // ── Attach ───────────────────────────────────────────────────────────────

    /**
     * Installs this snapshot as the current thread's active {@code FusionContext} by cloning the
     * <em>clones</em> stored in this instance. Equivalent to {@code attach(false)} — each worker
     * thread is given its own independent {@code FusionContext}/{@code NeoPageContext} pair.
     *
     * @return a {@link Handle} which restores the previous context when closed.
     */
    public Handle attach() {
        return attach(false);
    }

    /**
     * Installs this snapshot as the current thread's active {@code FusionContext}, optionally
     * using the captured objects directly instead of cloning them.
     *
     * <ul>
     *   <li>{@code shared=false} (default) — a fresh clone of the snapshot is created for this
     *       worker thread; each invocation is isolated.</li>
     *   <li>{@code shared=true} — the snapshot {@code FusionContext}/{@code NeoPageContext}
     *       objects are used directly (no clone), so invocations are not isolated.</li>
     * </ul>
     *
     * <p>If cloning fails, the previous context is kept active.
     *
     * @param shared {@code true} to reuse captured objects directly; {@code false} to clone per call.
     * @return a {@link Handle} which restores the previous context when closed.
     */
    public Handle attach(boolean shared) {
        FusionContext previous = FusionContext.getCurrent();
        try {
            FusionContext target;
            if (shared) {
                target = snapshotFC;
            } else {
                target = (FusionContext) snapshotFC.clone();
                NeoPageContext clonedPC = (NeoPageContext) snapshotPC.clone();
                target.pageContext = clonedPC;
                clonedPC.setFusionContext(target);
            }
            target.setAsyncThread(true);
            FusionContext.setCurrent(target);
            return new Handle(previous);
        } catch (CloneNotSupportedException e) {
            CFLogs.SERVER_LOG.error("AsyncCFContext: failed to clone FusionContext", e);
            FusionContext.setCurrent(previous);
            return new Handle(previous);
        }
    }

    // ── Handle ───────────────────────────────────────────────────────────────

    /**
     * AutoCloseable handle that restores the previously active {@code FusionContext} on the
     * worker thread once the task is complete.  Designed for use in a try-with-resources block.
     */
    public static final class Handle implements AutoCloseable {

        private final FusionContext previous;

        Handle(FusionContext previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            FusionContext current = FusionContext.getCurrent();
            if (current != null) {
                current.setAsyncThread(false);
            }
            FusionContext.setCurrent(previous);
        }
    }
}
