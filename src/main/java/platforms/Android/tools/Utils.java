/*
 * Answers questions about the current GL context and reports GL errors. Both capability queries
 * read a GL string once, cache the result in static fields, and return the cache on later calls,
 * so GraphicsEx.GL must be set before the first query. GLCheck pulls one error code with
 * glGetError (which clears that flag) and either throws or logs it.
 */
package platforms.Android.tools;

import LorlaTro.tools.Log;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

import platforms.base.GraphicsEx;

public class Utils
{
    public static boolean isSoftwareRenderer()
    {
	if (GraphicsEx.GL == null)
	{
	    throw new RuntimeException("Fatal Error: Attempted to use isSoftwareRenderer() before initializing GLGraphicsEx.GL!");
	}

	// The renderer string is read only once, so later calls return the cached answer without
	// touching GL.
	if (!mIsPixelFlingerRead)
	{
	    String rendererName = GraphicsEx.GL.glGetString(GL10.GL_RENDERER);

	    mIsPixelFlinger = rendererName.contains("PixelFlinger");
	    mIsPixelFlingerRead = true;
	}

	return mIsPixelFlinger;
    }

    public static boolean hasVboARB()
    {
	// A null Boolean means not yet queried; the GL null check runs only on that first call.
	if (hasVboExt == null)
	{
	    if (GraphicsEx.GL == null)
	    {
		throw new RuntimeException("Fatal Error: Attempted to use hasVboARB() before initializing GLGraphicsEx.GL!");
	    }

	    String supportedExt = GraphicsEx.GL.glGetString(GL10.GL_EXTENSIONS);
	    hasVboExt = supportedExt.contains("ARB_vertex_buffer_object");
	}

	return hasVboExt;
    }
    private static boolean mIsPixelFlinger = false;
    private static boolean mIsPixelFlingerRead = false;
    private static Boolean hasVboExt = null;

    public static void GLCheck(String location, String glCall, boolean throwOnError)
    {
	final GL10 gl = GraphicsEx.GL;

	int errCode = gl.glGetError();

	if (errCode != GL10.GL_NO_ERROR)
	{
	    String errMsg = String.format("GL call '%s' failed in '%s' with error code: 0x%08x (%s)", glCall, location, errCode, GLU.gluErrorString(errCode));
	    
	    if (throwOnError)
	    {
		throw new RuntimeException(errMsg);
	    }
	    else
	    {
		Log.d(errMsg);
	    }
	}
    }

    /**
     * Byte widths: 16/8 = 2 for short and 32/8 = 4 for fixed-point ints and floats, used to turn
     * element counts into byte sizes.
     */
    static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;
    static final int FIXED_SIZE = Integer.SIZE / Byte.SIZE;
    static final int FLOAT_SIZE = Float.SIZE / Byte.SIZE;
}
