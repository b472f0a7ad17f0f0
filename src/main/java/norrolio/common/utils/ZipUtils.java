package norrolio.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Writes a zip holding src as its single entry entryName. Errors are logged, not thrown; the
     * zip is then incomplete or empty.
     */
    public static void CreateZip(File src, File zip, String entryName) {
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            try {
                InputStream in = new FileInputStream(src);
                try {
                    out.putNextEntry(new ZipEntry(entryName));
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    out.closeEntry();
                } finally {
                    in.close();
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            L.e(e, "Cannot zip %s into %s", src, zip);
        }
    }
}
