package norrolio.gameconsole.services;

import java.io.IOException;

import android.graphics.Bitmap;

/**
 * Decodes images off the UI thread and keeps decoded bitmaps by namespace and key, counting
 * references: put adds one, release drops one and the bitmap goes when none is left.
 */
public interface ImageCache {

    interface ImageDataProvider {
        byte[] getImageData() throws IOException;
    }

    interface DecodeCallback {
        /** @param result the bitmap, or null when the data could not be read or decoded */
        void handleResult(Bitmap result);
    }

    Bitmap decodeSync(ImageDataProvider provider);

    void decodeAsync(ImageDataProvider provider, DecodeCallback callback);

    Bitmap get(String namespace, String key);

    void put(String namespace, String key, Bitmap bitmap);

    void release(String namespace, String key);

    void clear();
}
