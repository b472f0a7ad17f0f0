package norrolio.common.utils;

import android.content.Context;
import android.os.StrictMode;

public class StrictModeDisabler {

    /** Sets permissive thread and VM policies, so disk and network work on any thread is allowed. */
    public static void disableStrictMode(Context context) {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }
}
