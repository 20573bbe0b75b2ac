/* Stand-in for the ColdFusion server: facts about the operating system. */
package coldfusion.server;

public class SystemInfo {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
