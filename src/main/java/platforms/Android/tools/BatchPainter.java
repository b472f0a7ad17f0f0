/*
 * Batches textured quads in native geometry and submits them with one draw call per texture. draw
 * queues a quad through native code, flushing first when the texture changes and again once
 * MAX_QUADS quads are queued. flush binds the last texture, passes its size, unbinds any VBO and
 * resets the matrix before the native submit. The SFX values are distinct bits, so they can be
 * combined with OR.
 */
package platforms.Android.tools;

import platforms.base.GraphicsEx;

public class BatchPainter {
	static {
        System.loadLibrary("glutils");
    }
	
	public static final int SFX_NONE = 0;
	public static final int SFX_FLIP_VERTICAL = 1;
	public static final int SFX_FLIP_HORIZONTAL = 2;
	public static final int SFX_ROTATE_90 = 4;
	
	public static final int MAX_QUADS;
	Texture mLastTexture;
	
	private int mQuadsToDraw = 0;
	
	static {
		MAX_QUADS = jniGetMaxQuads();
	}
	
	public void draw(Texture texture,
			float x, float y, float z,
			float width, float height,
			short u, short v, short uend, short vend,
			float rotation, int sfx) {
		// On the first call mLastTexture is null, so this flush runs with zero queued quads and
		// does nothing.
		if (mLastTexture != texture) {
			flush();
		}
		mLastTexture = texture;
		jniDraw(x, y, z, width, height, u, v, uend, vend,
				rotation, sfx);
		mQuadsToDraw ++;
		
		if (mQuadsToDraw == MAX_QUADS) {
			flush();
		}
	}
	
	public native void glProjectionChanged();
	
	public void flush() {
		if (mQuadsToDraw != 0) {
			mLastTexture.bind(true);
			setTextureSize(mLastTexture.Width, mLastTexture.Height);
			VBO.unbind();
			GraphicsEx.GL.glLoadIdentity();
			jniFlushGeometry();	
			mQuadsToDraw = 0;
		}
	}
	
	public native void setTextureSize(int width, int height);
	private static native int jniGetMaxQuads();
	private native void jniDraw(float x, float y, float z,
			float width, float height,
			short u, short v, short uend, short vend,
			float rotation, int sfx);
	private native void jniClear();
	private native void jniInvalidate();
	private native void jniFlushGeometry();
	private native int jniGetQuadsToDraw();
}
