/* Stand-in for the ColdFusion server: virtual file system access; serves local files only. */
package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class VFSFileFactory {

    public static InputStream getInputStream(String path) throws FileNotFoundException {
        return new FileInputStream(getFileObject(path));
    }

    public static File getFileObject(String path) {
        return new File(path);
    }
}
