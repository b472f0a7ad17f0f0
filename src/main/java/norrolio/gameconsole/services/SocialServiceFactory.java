package norrolio.gameconsole.services;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import norrolio.common.utils.Ln;

/**
 * Binds to the social service of the old standalone console app. Also holds the intent extras keys
 * with which a game hands its package and launch event to the console screens.
 */
public class SocialServiceFactory {

    public static final String LAUNCH_EVENT_KEY = "norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY";
    public static final String BUNDLED_PACKAGE_NAME_KEY = "norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY";

    static final String STANDALONE_PACKAGE_NAME = "dalrodex.norrolio.gameconsole.com";
    private static final String SOCIAL_SERVICE_ACTION = "norrolio.gameconsole.services.IGameSocialService";

    public interface IConnectionCallback {
        void onServiceConnected(IGameSocialService socialService);

        void onServiceDisconnected();
    }

    /**
     * Starts binding; the callback hears of the connection.
     *
     * @return false when the service could not be bound (the callback is then never called)
     */
    public static boolean getSocialService(Application app, final IConnectionCallback callback) {
        Intent intent = new Intent(SOCIAL_SERVICE_ACTION);
        intent.setPackage(STANDALONE_PACKAGE_NAME);
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                callback.onServiceConnected(new IGameSocialService.Proxy(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                callback.onServiceDisconnected();
            }
        };
        try {
            return app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Ln.e(e, "Can't bind to the social service of %s", STANDALONE_PACKAGE_NAME);
            return false;
        }
    }
}
