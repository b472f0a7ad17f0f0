package norrolio.gameconsole.common;

/**
 * Tells the observers of {@link IPackageStateReceiverObservable} which package was added, removed
 * or replaced.
 */
public class PackageStateEventArgs extends EventArgs {

    private final String mPackageName;

    public PackageStateEventArgs(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public String toString() {
        return mPackageName;
    }
}
