/*
 * Keeps decoded bitmaps under keys made of namespace and key joined by a slash, and counts holds
 * per entry. All map access goes through synchronized methods. mEntries holds every cached bitmap,
 * and mUnused is the subset with no holds, ordered by release so eviction can walk from the
 * oldest. decodeAsync runs decodeSync on the injected executor and posts the result to a
 * main-looper handler, so callbacks run on the main thread even when the result is null.
 */
package norrolio.gameconsole.services.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.services.ImageCache;

/**
 * Decodes on the shared executor and hands results to the main thread. get and put each take a
 * hold on the bitmap, release drops one; bitmaps nobody holds stay cached until more than
 * MAX_UNUSED of them pile up, then the least recently released go.
 */
public class ImageCacheImpl implements ImageCache {

    /**
     * Only bitmaps with no holds count toward this cap; held bitmaps are never evicted, however
     * many there are.
     */
    private static final int MAX_UNUSED = 32;

    private static class Entry {
        final Bitmap mBitmap;
        /**
         * Number of get or put calls not yet matched by a release.
         */
        int mHolds;

        Entry(Bitmap bitmap) {
            mBitmap = bitmap;
        }
    }

    private final Executor mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Entry> mEntries = new HashMap<String, Entry>();
    /** Keys of entries with no holds, least recently released first */
    private final LinkedHashMap<String, Entry> mUnused = new LinkedHashMap<String, Entry>();

    @Inject
    public ImageCacheImpl(Executor executor) {
        mExecutor = executor;
    }

    @Override
    public Bitmap decodeSync(ImageDataProvider provider) {
        try {
            byte[] data = provider.getImageData();
            // Null data gives a null bitmap, and decodeByteArray returns null for bytes it can't
            // decode, so callers must handle null from both paths.
            return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        } catch (IOException e) {
            Ln.e(e, "Can't read image data");
            return null;
        }
    }

    @Override
    public void decodeAsync(final ImageDataProvider provider, final DecodeCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = decodeSync(provider);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.handleResult(result);
                    }
                });
            }
        });
    }

    @Override
    public synchronized Bitmap get(String namespace, String key) {
        // Because the parts are joined with a slash, namespace a/b with key c and namespace a with
        // key b/c share one entry.
        Entry entry = mEntries.get(namespace + '/' + key);
        if (entry == null) {
            return null;
        }
        hold(namespace + '/' + key, entry);
        return entry.mBitmap;
    }

    @Override
    public synchronized void put(String namespace, String key, Bitmap bitmap) {
        String k = namespace + '/' + key;
        Entry entry = mEntries.get(k);
        // Putting the same bitmap again keeps the entry and only adds a hold. A different bitmap
        // replaces it but inherits the old hold count, so earlier holders' releases still balance.
        if (entry == null || entry.mBitmap != bitmap) {
            Entry replaced = entry;
            entry = new Entry(bitmap);
            if (replaced != null) {
                entry.mHolds = replaced.mHolds;
            }
            mEntries.put(k, entry);
            // The new entry is about to be held, so it must not stay listed as unused.
            mUnused.remove(k);
        }
        hold(k, entry);
    }

    @Override
    public synchronized void release(String namespace, String key) {
        String k = namespace + '/' + key;
        Entry entry = mEntries.get(k);
        // Releases without a matching hold are ignored, so counts never go negative.
        if (entry == null || entry.mHolds == 0) {
            return;
        }
        if (--entry.mHolds == 0) {
            // hold removed the key from mUnused, so this adds it at the end of the
            // insertion-ordered map as the newest unused entry.
            mUnused.put(k, entry);
            Iterator<Map.Entry<String, Entry>> oldest = mUnused.entrySet().iterator();
            // Evicts from the front, oldest first. With 32 unused entries, a 33rd release removes
            // the earliest released one from both maps.
            while (mUnused.size() > MAX_UNUSED) {
                mEntries.remove(oldest.next().getKey());
                oldest.remove();
            }
        }
    }

    @Override
    public synchronized void clear() {
        mEntries.clear();
        mUnused.clear();
    }

    private void hold(String k, Entry entry) {
        entry.mHolds++;
        // A held entry leaves the unused list so eviction can't drop it.
        mUnused.remove(k);
    }
}
