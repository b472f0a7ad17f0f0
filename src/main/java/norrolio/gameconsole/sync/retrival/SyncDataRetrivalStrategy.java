package norrolio.gameconsole.sync.retrival;

import java.io.IOException;

/**
 * Where the catalog and missions syncs read their data: the server, or the assets bundled under
 * dalrodex_bootstrap. Both hand out the same JSON formats (see the sync adapters). Timeouts are in ms.
 */
public interface SyncDataRetrivalStrategy {

    /** A catalog screen size; the catalog (its thumbnails) is made per size. */
    class CatalogSize {
        public final int Width;
        public final int Height;

        public CatalogSize(int width, int height) {
            Width = width;
            Height = height;
        }
    }

    String getCategoriesJson(int timeout) throws IOException;

    String getResolutionsJson(int timeout) throws IOException;

    String getCatalogJson(CatalogSize size, int timeout) throws IOException;

    String getMissionsJson(int timeout) throws IOException;

    /** @return the image's bytes, or null when it can't be had */
    byte[] getImage(String uri, boolean noCache, int timeout) throws IOException;

    /** @return the server's clock (ms) at the last reply, 0 when unknown */
    long getServerCurrentTimestamp();
}
