/* Stand-in for the ColdFusion server: the server's named logs. */
package coldfusion.log;

public final class CFLogs {
    public static final Logger SERVER_LOG = Logger.getLogger("server");
    public static final Logger RAGAUDIT_LOG = Logger.getLogger("ragaudit");

    private CFLogs() {
    }
}
