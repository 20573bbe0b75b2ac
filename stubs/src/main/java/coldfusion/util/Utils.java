/* Stand-in for the ColdFusion server: file and string helpers. */
package coldfusion.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public final class Utils {
    private Utils() {
    }

    public static File getCanonicalFile(File file) throws IOException {
        return file.getCanonicalFile();
    }

    public static boolean isNullOrEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    /** The extension of the last path segment, without the dot; "" when there is none. */
    public static String getExtension(String fileName) {
        return fileName == null ? "" : FilenameUtils.getExtension(fileName);
    }
}
