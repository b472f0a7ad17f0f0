package norrolio.common.utils;

public interface ISharedPreferencesHelper {
    /** Stores the editor's changes. */
    void apply(FilePref.Editor editor);
}
