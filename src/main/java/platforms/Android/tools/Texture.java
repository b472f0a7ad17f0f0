package platforms.Android.tools;

import LorlaTro.tools.Log;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import platforms.Android.LorlaTro_2;
import platforms.base.GraphicsEx;
import platforms.base.ResourceManager;

// A texture type that is loaded lazily on first use.
public class Texture
{
    public final int Width;
    public final int Height;

    private int mName;
    private Bitmap mSourceBitmap; // Only used when a texture is explicitly created from a bitmap
    private final String mIdentifier; // Always null when a texture is explicitly created from a bitmap


    /**
     * Only the image size is decoded here; pixels are not read until the first bind(). A missing
     * resource fails now with IOException.
     */
    private Texture(String identifier) throws IOException
    {
	// If this is the first usage of this type, create the bounds decode options
	if (sBoundsDecodeOptions == null)
	{
	    // One shared options object serves every bounds decode. inJustDecodeBounds makes
	    // decodeStream fill outWidth/outHeight without allocating a bitmap.
	    sBoundsDecodeOptions = new BitmapFactory.Options();
	    sBoundsDecodeOptions.inJustDecodeBounds = true;
	    sBoundsDecodeOptions.inTempStorage = sTempStorage;
	}

	// Load the texture bounds and fail fast if the resource doesn't exist
	InputStream bitmapStream = null;
	bitmapStream = LorlaTro_2.openInputStream(identifier);
	BitmapFactory.decodeStream(bitmapStream, null, sBoundsDecodeOptions);
	bitmapStream.close();

	mName = INVALID_TEXTURE_ID;
	mSourceBitmap = null;
	// The size is read from the shared options, so no other bounds decode may run between the
	// decode above and these reads.
	Width = sBoundsDecodeOptions.outWidth;
	Height = sBoundsDecodeOptions.outHeight;
	mIdentifier = identifier;
	myDisposed = false;
    }

    /**
     * The caller's bitmap supplies the pixels and is never recycled here, so it can be uploaded
     * again after invalidate().
     */
    private Texture(Bitmap bitmap)
    {
	mName = INVALID_TEXTURE_ID;
	mSourceBitmap = bitmap;
	Width = bitmap.getWidth();
	Height = bitmap.getHeight();
	mIdentifier = null;
	myDisposed = false;
    }

    public static Texture loadTexture(String identifier) throws IOException
    {
	return new Texture(identifier);
    }

    public static Texture createFromBitmap(Bitmap bitmap)
    {
	return new Texture(bitmap);
    }

    /**
     * Needs GraphicsEx.GL to be usable. It leaves this texture bound, and it throws once dispose()
     * has run.
     */
    private void load(boolean enableAutoPageOut)
    {
	if (myDisposed)
	{
	    throw new RuntimeException("load() was called on a disposed texture! (" + mIdentifier + ")");
	}

	final GL10 gl = GraphicsEx.GL;

	// The static one-element workspace is shared by all textures, so the name is copied into mName
	// before anything else reuses it.
	gl.glGenTextures(1, mTextureNameWorkspace, 0);
	Utils.GLCheck("Texture.load", "glGenTextures", true);

	mName = mTextureNameWorkspace[0];
	gl.glBindTexture(GL10.GL_TEXTURE_2D, mName);
	Utils.GLCheck("Texture.load", "glBindTexture", true);

	if (mIdentifier != null)
	{
	    Log.d("Loading " + mIdentifier + " (" + mName + ")");
	}

	// Set the filtering modes (linear for both min/mag)
	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

	// Set the wrap modes for u and v to repeat
	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
	Utils.GLCheck("Texture.load", "glTexParameterf", false);

	// Set the texture mode
	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
	Utils.GLCheck("Texture.load", "glTexEnvf", false);

	// The static loaders hold per-call state, so load() must not be reentered. The finally blocks
	// below clear every reference they hold, even on failure.
	sBitmapLoader.Texture = this;
	boolean loaded = false;

	try
	{
	    // Stage 1: Load the bitmap into the CPU's memory
	    if (mSourceBitmap == null)
	    {
		if (enableAutoPageOut)
		{
		    // The pixel count passed is Width * Height; e.g. 256x128 gives 32768.
		    ResourceManager.tryMemoryAction("Load texture bitmap", Width * Height, sBitmapLoader, false);
		}
		else
		{
		    sBitmapLoader.run();
		}
	    }
	    else
	    {
		sBitmapLoader.LoadedBitmap = mSourceBitmap;
	    }

	    // Checked only when assertions are enabled.
	    assert sBitmapLoader.LoadedBitmap != null;

	    // Stage 2: Copy the loaded bitmap into the GPU
	    sGPUTextureLoader.Bitmap = sBitmapLoader.LoadedBitmap;

	    try
	    {
		if (enableAutoPageOut)
		{
		    loaded = ResourceManager.tryMemoryAction("Allocate texture on GPU", Width * Height, sGPUTextureLoader, false);
		}
		else
		{
		    sGPUTextureLoader.run();
		    loaded = true;
		}
	    }
	    finally
	    {
		// Cleared even when the upload throws, so the shared loader never keeps a bitmap alive.
		sGPUTextureLoader.Bitmap = null;
	    }
	}
	finally
	{
	    if (!loaded)
	    {
		mTextureNameWorkspace[0] = mName;
		gl.glDeleteTextures(1, mTextureNameWorkspace, 0);
		mName = INVALID_TEXTURE_ID;
	    }
	    // If we used the mSourceBitmap field, we shouldn't dispose it here.
	    if (mSourceBitmap == null && sBitmapLoader.LoadedBitmap != null)
	    {
		// Only bitmaps decoded here are recycled. They are no longer needed once the pixels are on
		// the GPU.
		sBitmapLoader.LoadedBitmap.recycle();
	    }

	    sBitmapLoader.LoadedBitmap = null;
	    sBitmapLoader.Texture = null;
	}

	if (!loaded)
	{
	    return;
	}

	// At this point, the work is done.
	ResourceManager.myAllocatedPixels += Width * Height;

	// Stage 3: Set parameters for the drawTexture extension, if supported
	if (GraphicsEx.isDrawTextureSupported())
	{
	    // Crop rect {x, y, w, h} with a negative height flips rows vertically; e.g. 64x32 gives
	    // {0, 32, 64, -32}.
	    mCropWorkspace[0] = 0;
	    mCropWorkspace[1] = Height;
	    mCropWorkspace[2] = Width;
	    mCropWorkspace[3] = -Height;

	    ((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mCropWorkspace, 0);
	}
    }

    public void bind(boolean enableAutoPageOut)
    {
	// Load the texture lazily if it hasn't already been loaded
	if (mName == INVALID_TEXTURE_ID)
	{
	    load(enableAutoPageOut);

	    // Invalidate mLastTexture to avoid a problem if load() was called while another
	    // texture is active.
	    mLastTexture = null;
	}

	// glBindTexture is skipped when this texture is already the last one bound. BoundPixels only
	// grows on real binds.
	if (mLastTexture != this && mName != INVALID_TEXTURE_ID)
	{
	    BoundPixels += Width * Height;
	    GraphicsEx.GL.glBindTexture(GL10.GL_TEXTURE_2D, mName);
	    mLastTexture = this;
	}
    }

    /**
     * Drops the GL name without glDeleteTextures, so the next bind() generates a name and uploads
     * again.
     */
    public void invalidate()
    {
	if (mIdentifier != null)
	{
	    Log.d("Texture: Invalidating " + mIdentifier + " (" + mName + ")");
	}

	if (mName != INVALID_TEXTURE_ID)
	{
	    ResourceManager.myAllocatedPixels -= Width * Height;
	}

	mName = INVALID_TEXTURE_ID;
	mLastTexture = null;
    }

    /**
     * Decodes the whole image on every call, and the caller owns the result. decodeStream returns
     * null when the data can't be decoded.
     */
    public Bitmap getBitmap() throws IOException
    {
	if (sFullDecodeOptions == null)
	{
	    sFullDecodeOptions = new BitmapFactory.Options();
	    // Shares sTempStorage with the bounds options, so two decodes must never overlap.
	    sFullDecodeOptions.inTempStorage = sTempStorage;
	}

	InputStream bitmapStream = LorlaTro_2.openInputStream(mIdentifier);

	Bitmap originalBMP = null;

	try
	{
	    originalBMP = BitmapFactory.decodeStream(bitmapStream, null, sFullDecodeOptions);
	}
	finally
	{
	    bitmapStream.close();
	}

	return originalBMP;
    }

    public int getHeight()
    {
	return Height;
    }

    public int getWidth()
    {
	return Width;
    }

    private static final class BitmapLoader implements Runnable
    {
	public Texture Texture;
	public Bitmap LoadedBitmap;

	@Override
	public void run()
	{
	    try
	    {
		// run() cannot throw checked exceptions, so the IOException is wrapped.
		LoadedBitmap = Texture.getBitmap();
	    }
	    catch (IOException ex)
	    {
		throw new RuntimeException(ex);
	    }
	}
    }

    private static final class GPUTextureLoader implements Runnable
    {
	public Bitmap Bitmap;

	@Override
	public void run()
	{
	    // Reading the flag clears it, so the check below reports only texImage2D's error.
	    GraphicsEx.GL.glGetError(); // Clear prior error flags

	    // Uploads mip level 0 with border 0; format and type come from the bitmap.
	    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, Bitmap, 0);

	    Utils.GLCheck("Texture.GPUTextureLoader.run()", "GLUtils.texImage2D", true);
	}
    }

    public void dispose()
    {
	final GL10 gl = GraphicsEx.GL;

	if (mIdentifier != null)
	{
	    Log.d("Texture: Disposing " + mIdentifier + " (" + mName + ")");
	}

	ResourceManager.unregisterTexture(this);

	if (mName != INVALID_TEXTURE_ID)
	{
	    mTextureNameWorkspace[0] = mName;
	    gl.glDeleteTextures(1, mTextureNameWorkspace, 0);
	    mName = INVALID_TEXTURE_ID;

	    // The deleted name may be handed out again, so the next bind() must always issue
	    // glBindTexture.
	    mLastTexture = null;

	    ResourceManager.myAllocatedPixels -= Width * Height;
	}

	myDisposed = true;
    }
    private boolean myDisposed;
    private static Texture mLastTexture;
    private static int[] mTextureNameWorkspace = new int[1];
    private static int[] mCropWorkspace = new int[4];
    /**
     * 16 KiB scratch buffer for BitmapFactory, shared by both decode option sets.
     */
    private static final byte[] sTempStorage = new byte[16 * 1024];
    private static BitmapFactory.Options sBoundsDecodeOptions;
    private static BitmapFactory.Options sFullDecodeOptions;
    /**
     * Sum of Width * Height over every real bind; never reset in this class.
     */
    public static int BoundPixels = 0;

    // Shared loader instances, reused for every texture load.
    private static final BitmapLoader sBitmapLoader = new BitmapLoader();
    private static final GPUTextureLoader sGPUTextureLoader = new GPUTextureLoader();

    /**
     * Marks "no GL texture yet". Both bind() and dispose() test for it.
     */
    private static final int INVALID_TEXTURE_ID = -1;
}
