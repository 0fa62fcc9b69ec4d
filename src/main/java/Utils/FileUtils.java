/*
 * Returns true if the path already exists, or else whether mkdirs managed to create it along with
 * every missing parent directory.
 */
package Utils;

import java.io.File;

class FileUtils {
    static boolean fileIsExist(String strFile) {
        boolean bisExit;
        File file = new File(strFile);
        if (file.exists())
            bisExit = true;
        else
            bisExit = file.mkdirs();
        return bisExit;
    }
}
