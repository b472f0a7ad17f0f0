/*
 * Collects xyz vertices and an index list for one GL primitive, then packs them into exactly sized
 * buffers and a new GLShape through toShape.
 */
package platforms.Android.tools;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GLShapeBuilder
{
	/**
	 * Past 100 vertices (with the default constructor) or 200 indices, the next add throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int	MAX_VERTEXES		= 100;
	private static final int	MAX_INDEXES			= 200;

	int												mIndexBufferIndex	= 0;
	int												mVertexIndex			= 0;
	float[]										mVertexes;
	short[]										mIndexBuffer;
	private int								mDrawingMode;

	public GLShapeBuilder(int drawingMode) {
	  this(drawingMode, MAX_VERTEXES);
	}

  public GLShapeBuilder(int drawingMode, int vertexCount) {
    mVertexes = new float[3 * vertexCount];
    mIndexBuffer = new short[MAX_INDEXES];
    mDrawingMode = drawingMode;
  }

	/**
	 * mVertexIndex counts floats, so the new vertex number is that count over three; with 6 floats
	 * stored, the new vertex is 2. Each vertex also appends its own index.
	 */
	public int addVertex (float x, float y, float z)
	{
		int vindex = mVertexIndex / 3;

		mVertexes[mVertexIndex++] = x;
		mVertexes[mVertexIndex++] = y;
		mVertexes[mVertexIndex++] = z;

		addVertexReference(vindex);
		return vindex;
	}

	/**
	 * Reuses an existing vertex; the cast to short limits vertex numbers to 32767.
	 */
	public void addVertexReference (int vIndex)
	{
		mIndexBuffer[mIndexBufferIndex++] = (short) vIndex;
	}

	// Access
	public int getVerticesBufferLength ()
	{
		return mVertexIndex;
	}

	public int getIndexBufferLength ()
	{
		return mIndexBufferIndex;
	}

	public void writeVertexBuffer (FloatBuffer buffer)
	{
		buffer.put(mVertexes, 0, mVertexIndex);
	}

	public void writeIndexBuffer (ShortBuffer buffer)
	{
		buffer.put(mIndexBuffer, 0, mIndexBufferIndex);
	}

	public ShortBuffer getIndexBuffer ()
	{
		ShortBuffer buffer = ShortBuffer.allocate(mIndexBufferIndex);
		buffer.put(mIndexBuffer, 0, mIndexBufferIndex);
		buffer.position(0);
		return buffer;
	}

	public FloatBuffer getVertexBuffer ()
	{
		FloatBuffer buffer = FloatBuffer.allocate(mVertexIndex);
		buffer.put(mVertexes, 0, mVertexIndex);
		buffer.position(0);

		return buffer;
	}

	/**
	 * Rewinds both counters; old array contents stay until later adds overwrite them.
	 */
	public void reset ()
	{
		mIndexBufferIndex = 0;
		mVertexIndex = 0;
	}

	public GLShape toShape ()
	{
		GLShape result = new GLShape(mDrawingMode);
		result.setBuffers(getVertexBuffer(), getIndexBuffer());
		return result;
	}
}
