/*
 * Wraps one GL buffer object with static-draw usage, either filled from an NIO buffer at creation
 * or allocated empty and filled by appends. Static fields record the last array and element buffer
 * bound through bindBuffer, so begin can skip redundant binds; the constructor, begin, dispose and
 * unbind all go through bindBuffer to keep that record current. Appends write to whatever buffer
 * is bound to the type, so begin must come first.
 */
package platforms.Android.tools;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

import platforms.base.GraphicsEx;

public class VBO
{
    /**
     * Leaves the new buffer bound and recorded as last of its type; null data allocates size bytes
     * without contents.
     */
    private VBO(int bufferType, Buffer data, int size)
    {
	final GL11 gl = GraphicsEx.GL11;
	mBufferType = bufferType;
	gl.glGenBuffers(1, mScratch, 0);
	mBufferName = mScratch[0];
	assert mBufferName != INVALID_VBO_NAME;

	bindBuffer(mBufferType, this);
	gl.glBufferData(mBufferType, size, data, GL11.GL_STATIC_DRAW);
	Utils.GLCheck("VBO.VBO()", "glBufferData", true);
    }

    public static VBO createArrayBuffer(int size)
    {
	return new VBO(GL11.GL_ARRAY_BUFFER, size);
    }

    public static VBO createArrayBuffer(ByteBuffer data)
    {
	// A ByteBuffer's remaining count is already bytes; the other overloads multiply by element
	// width, e.g. 10 floats give 40 bytes.
	final int size = data.remaining();
	return new VBO(GL11.GL_ARRAY_BUFFER, data, size);
    }

    public static VBO createArrayBuffer(FloatBuffer data)
    {
	final int size = data.remaining() * Utils.FLOAT_SIZE;
	return new VBO(GL11.GL_ARRAY_BUFFER, data, size);
    }

    public static VBO createElementBuffer(int size)
    {
	return new VBO(GL11.GL_ELEMENT_ARRAY_BUFFER, size);
    }

    public static VBO createElementBuffer(ShortBuffer data)
    {
	final int size = data.remaining() * Utils.SHORT_SIZE;
	return new VBO(GL11.GL_ELEMENT_ARRAY_BUFFER, data, size);
    }

    private VBO(int bufferType, int size)
    {
	this(bufferType, null, size);
    }

    /**
     * Binds made outside bindBuffer are not seen by this check.
     */
    public void begin()
    {
	if (mBufferType == GL11.GL_ARRAY_BUFFER && mLastArrayVBO != this)
	{
	    bindBuffer(mBufferType, this);
	}
	else if (mBufferType == GL11.GL_ELEMENT_ARRAY_BUFFER && mLastElementVBO != this)
	{
	    bindBuffer(mBufferType, this);
	}
    }

    // Returns the offset of the data in the VBO.
    public int appendElements(FloatBuffer data)
    {
	final GL11 gl = GraphicsEx.GL11;
	// The byte count comes from limit(); e.g. 6 floats at offset 0 write 24 bytes, return 0, and
	// the next append starts at 24.
	final int size = data.limit() * Utils.FLOAT_SIZE;
	final int bufferOffset = mVboOffset;
	
	gl.glBufferSubData(mBufferType, mVboOffset, size, data);
	Utils.GLCheck("VBO.appendElements(FloatBuffer)", "glBufferSubData", true);

	mVboOffset += size;

	return bufferOffset;
    }

    public int appendElements(ShortBuffer data)
    {
	final GL11 gl = GraphicsEx.GL11;
	final int size = data.limit() * Utils.SHORT_SIZE;
	final int bufferOffset = mVboOffset;

	gl.glBufferSubData(mBufferType, mVboOffset, size, data);
	Utils.GLCheck("VBO.appendElements(ShortBuffer)", "glBufferSubData", true);

	mVboOffset += size;

	return bufferOffset;
    }

    public void end()
    {
    }
    
    public void dispose()
    {
	final GL11 gl = GraphicsEx.GL11;

	// Unbinds the whole target even if another VBO was the tracked one.
	bindBuffer(mBufferType, null);
	
	// Buffers are not deleted on the software renderer.
	if (!Utils.isSoftwareRenderer() && mBufferName != INVALID_VBO_NAME)
	{
	    mScratch[0] = mBufferName;
	    gl.glDeleteBuffers(1, mScratch, 0);
	    Utils.GLCheck("VBO.dispose()", "glDeleteBuffers", false);
	}

	// Resetting to 0 makes a repeated dispose skip the delete.
	mBufferName = INVALID_VBO_NAME;
    }

    // Unbinds any array or element buffer last bound through this class.
    public static void unbind()
    {
	if (mLastArrayVBO != null)
	{
	    bindBuffer(GL11.GL_ARRAY_BUFFER, null);
	}

	if (mLastElementVBO != null)
	{
	    bindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, null);
	}
    }

    /**
     * Binding name 0 unbinds the target; the tracked slot is updated afterwards so begin and
     * unbind see the current state.
     */
    private static void bindBuffer(int bufferType, VBO vbo)
    {
	final GL11 gl = GraphicsEx.GL11;
	if (vbo != null)
	{
	    gl.glBindBuffer(bufferType, vbo.mBufferName);
	    Utils.GLCheck("VBO.bindBuffer(int,VBO)", "glBindBuffer", false);
	}
	else
	{
	    gl.glBindBuffer(bufferType, 0);
	    Utils.GLCheck("VBO.bindBuffer(int,VBO)", "glBindBuffer", false);
	}
	

	if (bufferType == GL11.GL_ARRAY_BUFFER)
	{
	    mLastArrayVBO = vbo;
	}
	else if (bufferType == GL11.GL_ELEMENT_ARRAY_BUFFER)
	{
	    mLastElementVBO = vbo;
	}
    }

    /**
     * Byte offset of the next append; it only grows.
     */
    private int mVboOffset = 0;

    private static VBO mLastArrayVBO = null;
    private static VBO mLastElementVBO = null;

    private static int[] mScratch = new int[1];

    private int mBufferType;
    private int mBufferName;

    private static final int INVALID_VBO_NAME = 0;
}
