package norrolio.gameconsole.common;

/**
 * Reads files bundled under the app's assets/ folder.
 */
public interface IResourceHelper {

    /**
     * @return the asset's text (UTF-8)
     * @throws RuntimeException when the asset can't be read
     */
    String readAsset(String assetPath);

    /**
     * @return the asset's bytes, or null when the asset can't be read
     */
    byte[] readImageFromAssets(String assetPath);
}
