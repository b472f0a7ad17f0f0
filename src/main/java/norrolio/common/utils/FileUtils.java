package norrolio.common.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import norrolio.common.DalrodexSdk;

public class FileUtils {

    /**
     * A file in the app's files directory, or with external set in the shared
     * DalrodexSdk.EXTERNAL_DIRECTORY on external storage. Null when the directory cannot be had.
     */
    public static File getFile(Context context, String name, boolean external) {
        File dir = external
                ? new File(Environment.getExternalStorageDirectory(), DalrodexSdk.EXTERNAL_DIRECTORY)
                : context.getFilesDir();
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            L.e("Cannot use directory %s for %s", dir, name);
            return null;
        }
        return new File(dir, name);
    }
}
