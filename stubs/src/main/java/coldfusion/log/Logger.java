/* Stand-in for the ColdFusion server: a server log, handed on to java.util.logging. */
package coldfusion.log;

import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

/** Level of all logs: system property cf.log.level (trace, debug, info, warn, error; default info). */
public class Logger {
    private static final java.util.logging.Logger ROOT = java.util.logging.Logger.getLogger("coldfusion");

    static {
        Level level = switch (System.getProperty("cf.log.level", "info").toLowerCase(Locale.ROOT)) {
            case "trace" -> Level.FINEST;
            case "debug" -> Level.FINE;
            case "warn" -> Level.WARNING;
            case "error" -> Level.SEVERE;
            default -> Level.INFO;
        };
        ROOT.setLevel(level);
        if (level.intValue() < Level.INFO.intValue()) {
            ConsoleHandler handler = new ConsoleHandler();
            handler.setLevel(level);
            ROOT.addHandler(handler);
            ROOT.setUseParentHandlers(false);
        }
    }

    private final java.util.logging.Logger log;

    private Logger(String name) {
        log = java.util.logging.Logger.getLogger("coldfusion." + name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public boolean isDebugEnabled() {
        return log.isLoggable(Level.FINE);
    }

    public void trace(Object message) {
        log(Level.FINEST, message, null);
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void debug(Object message, Throwable t) {
        log(Level.FINE, message, t);
    }

    public void info(Object message) {
        log(Level.INFO, message, null);
    }

    public void warn(Object message) {
        log(Level.WARNING, message, null);
    }

    public void warn(Object message, Throwable t) {
        log(Level.WARNING, message, t);
    }

    public void error(Object message) {
        log(Level.SEVERE, message, null);
    }

    public void error(Object message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    private void log(Level level, Object message, Throwable t) {
        if (!log.isLoggable(level)) {
            return;
        }
        if (t == null && message instanceof Throwable th) {
            t = th;
        }
        log.logp(level, log.getName(), null, String.valueOf(message), t);
    }
}
