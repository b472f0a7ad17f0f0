package norrolio.gameconsole.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;

/**
 * Listens for packages being added, removed or replaced and passes the package name to every
 * registered observer. The receiver is registered at run time (package broadcasts can't reach a
 * manifest receiver on API 26+) on the application context, for the life of this singleton.
 */
public class PackageStateReceiverObservable extends BroadcastReceiver implements IPackageStateReceiverObservable {

    private final List<IObserver<PackageStateEventArgs>> mObservers = new CopyOnWriteArrayList<IObserver<PackageStateEventArgs>>();

    @Inject
    public PackageStateReceiverObservable(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        // The system's broadcasts reach a not-exported receiver too.
        if (Build.VERSION.SDK_INT >= 33) {
            context.getApplicationContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Uri data = intent.getData();
        // An update also sends REMOVED and ADDED with EXTRA_REPLACING; the REPLACED that follows
        // is the one reported.
        if (data == null || (!Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
                && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {
            return;
        }
        final PackageStateEventArgs args = new PackageStateEventArgs(data.getSchemeSpecificPart());
        Ln.d("Package state changed: %s %s", intent.getAction(), args.getPackageName());
        for (IObserver<PackageStateEventArgs> observer : mObservers) {
            observer.onChanged(this, args);
        }
    }

    @Override
    public void registerObserver(IObserver<PackageStateEventArgs> observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(IObserver<PackageStateEventArgs> observer) {
        mObservers.remove(observer);
    }
}
