package norrolio.common.utils;

import android.os.Build;

/**
 * Stores an editor's changes with apply() where the platform has it (API 9+), else commit().
 */
public class SharedPreferencesHelper implements ISharedPreferencesHelper {
    @Override
    public void apply(FilePref.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
