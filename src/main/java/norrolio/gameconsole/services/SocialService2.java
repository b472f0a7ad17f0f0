/*
 * Talks to the old app's content provider, whose cloudvars and player paths hold rows of name and
 * value. Each public call gets a ContentProviderClient from acquire, which throws
 * NoServiceInstalledException when no provider answers for the authority, and releases it in
 * finally. Reads go through queryValue, which returns the value of the row with the given name, or
 * 0 when there is no cursor or no row. Writes insert one row per variable.
 */
package norrolio.gameconsole.services;

import java.util.HashMap;
import java.util.Map;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

/**
 * Reads and writes the player data that the old standalone console app shares through its content
 * provider (rows of name and value).
 */
public class SocialService2 {

    /**
     * The authority is the old app's package name followed by ".social". Both paths below hang off
     * it.
     */
    private static final Uri BASE_URI = Uri.parse("content://" + SocialServiceFactory.STANDALONE_PACKAGE_NAME + ".social");
    private static final Uri CLOUD_VARS_URI = Uri.withAppendedPath(BASE_URI, "cloudvars");
    private static final Uri PLAYER_URI = Uri.withAppendedPath(BASE_URI, "player");
    private static final String NAME_COLUMN = "name";
    private static final String VALUE_COLUMN = "value";
    private static final String SHARED_PARAM = "shared";

    private final Application mApp;

    public SocialService2(Application app) {
        mApp = app;
    }

    public float getSharedCloudVariable(String name) throws NoServiceInstalledException, RemoteException {
        // Reads with shared=true added as a query parameter on the cloud variables uri.
        return queryValue(CLOUD_VARS_URI.buildUpon().appendQueryParameter(SHARED_PARAM, "true").build(), name);
    }

    public int getPlayerXp() throws NoServiceInstalledException, RemoteException {
        // The stored float is cast to int, which truncates toward zero: 12.9 becomes 12. A missing
        // row gives 0.
        return (int) queryValue(PLAYER_URI, "xp");
    }

    public void setAllCloudVariables(HashMap<String, Float> vars, boolean shared) throws NoServiceInstalledException, RemoteException {
        ContentProviderClient client = acquire();
        try {
            // The shared flag becomes the text "true" or "false" on the insert uri.
            Uri uri = CLOUD_VARS_URI.buildUpon().appendQueryParameter(SHARED_PARAM, String.valueOf(shared)).build();
            for (Map.Entry<String, Float> var : vars.entrySet()) {
                ContentValues values = new ContentValues();
                values.put(NAME_COLUMN, var.getKey());
                values.put(VALUE_COLUMN, var.getValue());
                // Each entry is a separate insert, not a batch. If one throws RemoteException, the
                // earlier inserts remain and the client is still released.
                client.insert(uri, values);
            }
        } finally {
            client.release();
        }
    }

    private float queryValue(Uri uri, String name) throws NoServiceInstalledException, RemoteException {
        ContentProviderClient client = acquire();
        try {
            Cursor cursor = client.query(uri, new String[] { VALUE_COLUMN }, NAME_COLUMN + "=?", new String[] { name }, null);
            if (cursor == null) {
                // A null cursor reads as 0, the same as a missing row, so callers cannot tell
                // either case from a stored 0.
                return 0;
            }
            try {
                // If several rows match, moveToFirst takes the first one the provider returns.
                return cursor.moveToFirst() ? cursor.getFloat(0) : 0;
            } finally {
                cursor.close();
            }
        } finally {
            client.release();
        }
    }

    private ContentProviderClient acquire() throws NoServiceInstalledException {
        // acquireContentProviderClient returns null when no provider is registered for the
        // authority, for example when the old app is not installed.
        ContentProviderClient client = mApp.getContentResolver().acquireContentProviderClient(BASE_URI);
        if (client == null) {
            throw new NoServiceInstalledException("No provider for " + BASE_URI);
        }
        return client;
    }
}
