package norrolio.gameconsole.common;

import norrolio.gameconsole.services.ImageCache;

/**
 * Hands image bytes that are already in memory to the {@link ImageCache} decoder.
 */
public class ByteArrayImageDataProvider implements ImageCache.ImageDataProvider {

    private final byte[] mData;

    public ByteArrayImageDataProvider(byte[] data) {
        mData = data;
    }

    @Override
    public byte[] getImageData() {
        return mData;
    }
}
