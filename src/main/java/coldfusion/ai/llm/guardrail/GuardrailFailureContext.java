package coldfusion.ai.llm.guardrail;

import coldfusion.server.ServiceFactory;
import coldfusion.util.Utils;

import java.io.File;
import java.nio.file.Path;

/**
 * Thread-scoped correlation of a CFC guardrail <em>blocking</em> outcome (failure, fatal, unknown
 * result type, invalid struct, or execution error) so callers can append it to server log lines
 * when a guardrail blocks.
 *
 * <p>Happy-path guardrail invocations ({@code success} / {@code successwith}) do not record—so idle
 * requests never register paths.
 *
 * <p>The server log segment uses stable tokens ({@code guardrailDirection}, {@code guardrailCfcPath}).
 * {@code guardrailCfcPath} is the <strong>document-root-relative</strong> path starting with {@code /}
 * when the CFC is under {@code wwwroot}, otherwise the original path unchanged.
 */
public final class GuardrailFailureContext {

    /** Guardrail wired as {@link dev.langchain4j.guardrail.InputGuardrail}. */
    public static final String DIRECTION_INPUT = "input";

    /** Guardrail wired as {@link dev.langchain4j.guardrail.OutputGuardrail}. */
    public static final String DIRECTION_OUTPUT = "output";

    private static final ThreadLocal<Holder> CURRENT = new ThreadLocal<>();

    private static final class Holder {
        final String cfcPath;
        final String direction;

        Holder(String cfcPath, String direction) {
            this.cfcPath = cfcPath;
            this.direction = direction;
        }
    }

    /**
     * Immutable snapshot for callers that need log fields without clearing the thread-local twice.
     */
    public static final class Snapshot {
        public static final Snapshot EMPTY = new Snapshot(null, null, "");

        /** e.g. {@link #DIRECTION_INPUT} / {@link #DIRECTION_OUTPUT}, or {@code null}. */
        public final String direction;

        /**
         * Document-root-relative path when applicable, otherwise the original CFC path string.
         */
        public final String cfcPathWebRelative;

        /**
         * Text suffix to append to a log message, e.g.
         * {@code " | guardrailDirection=input | guardrailCfcPath=/ai/guardrails/InputGuardrail.cfc"}
         * or empty string if nothing was recorded.
         */
        public final String logSuffix;

        private Snapshot(String direction, String cfcPathWebRelative, String logSuffix) {
            this.direction = direction;
            this.cfcPathWebRelative = cfcPathWebRelative;
            this.logSuffix = logSuffix;
        }
    }

    private GuardrailFailureContext() {
    }

    private static final String WWWROOT = GuardrailConstants.WEBROOT_DIRECTORY;

    /**
     * Maps an absolute filesystem CFC path under {@code {cf.root}/wwwroot} to a web-style
     * path starting with {@code /} (e.g. {@code /ai/guardrails/InputGuardrail.cfc}). Returns the
     * original string when it is not under webroot, is not a filesystem path (dot notation), or
     * cannot be relativized safely.
     *
     * <p>Uses {@link coldfusion.server.ServiceFactory#getRuntimeService()} for {@code cf.root}.
     */
    public static String toWebRelativeGuardrailPathForLog(String cfcPath) {
        if (cfcPath == null || cfcPath.isBlank()) {
            return cfcPath;
        }
        if (!cfcPath.contains("/") && !cfcPath.contains("\\")) {
            return cfcPath;
        }
        try {
            String cfRoot = ServiceFactory.getRuntimeService().getRootDir();
            if (cfRoot == null || cfRoot.isBlank()) {
                return cfcPath;
            }
            File webrootDir = Utils.getCanonicalFile(new File(cfRoot, WWWROOT));
            File cfcFile = Utils.getCanonicalFile(new File(cfcPath));
            Path webrootPath = webrootDir.toPath().toAbsolutePath().normalize();
            Path cfcPathObj = cfcFile.toPath().toAbsolutePath().normalize();
            if (!cfcPathObj.startsWith(webrootPath)) {
                return cfcPath;
            }
            Path relative = webrootPath.relativize(cfcPathObj);
            String rel = relative.toString();
            if (rel.isEmpty()) {
                return cfcPath;
            }
            return "/" + rel.replace(File.separatorChar, '/');
        } catch (Exception e) {
            return cfcPath;
        }
    }

    /** Clears any guardrail correlation on this thread. */
    public static void clear() {
        CURRENT.remove();
    }

    /**
     * Records that this guardrail blocked the request (non-success outcome).
     *
     * @param cfcPath filesystem or dot-notation path of the guardrail CFC
     * @param direction {@link #DIRECTION_INPUT} or {@link #DIRECTION_OUTPUT}
     */
    public static void record(String cfcPath, String direction) {
        if (cfcPath != null && direction != null) {
            CURRENT.set(new Holder(cfcPath, direction));
        }
    }

    /**
     * Returns a snapshot and clears the thread-local. Use when you need structured fields plus
     * {@link Snapshot#logSuffix} for log lines.
     */
    public static Snapshot takeSnapshotAndClear() {
        try {
            Holder h = CURRENT.get();
            if (h == null) {
                return Snapshot.EMPTY;
            }
            String webRel = toWebRelativeGuardrailPathForLog(h.cfcPath);
            String suffix = " | guardrailDirection=" + h.direction
                    + " | guardrailCfcPath=" + webRel;
            return new Snapshot(h.direction, webRel, suffix);
        } finally {
            CURRENT.remove();
        }
    }

    /**
     * Returns a suffix to append to a log message, then clears the thread-local.
     *
     * <p>If a guardrail blocked this request, the suffix includes direction and the
     * web-relative path when applicable (see {@link #toWebRelativeGuardrailPathForLog}).
     * Otherwise returns empty string and clears any state (defensive).
     */
    public static String formatForServerLogAndClear() {
        return takeSnapshotAndClear().logSuffix;
    }

    /** @return recorded CFC path for the current thread, or null */
    public static String getBlockingCfcPath() {
        Holder h = CURRENT.get();
        return h != null ? h.cfcPath : null;
    }

    /** @return recorded direction for the current thread, or null */
    public static String getBlockingDirection() {
        Holder h = CURRENT.get();
        return h != null ? h.direction : null;
    }
}
