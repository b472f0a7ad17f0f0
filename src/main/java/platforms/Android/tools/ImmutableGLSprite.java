/*
 * Holds a list of textured quads taken from a shared static pool and draws them all through the
 * global batch painter, shifted by one sprite-wide offset.
 */
package platforms.Android.tools;

import LorlaTro.tools.java.AbstractObjectPool;

import java.util.Vector;

import platforms.base.GraphicsEx;
import platforms.base.IPoolable;

public class ImmutableGLSprite implements IPoolable
{
	/**
	 * One pool shared by every sprite, constructed with 1000; resetToNew returns quads to it.
	 */
	private static final AbstractObjectPool sQuadPool = new AbstractObjectPool(1000){

	  @Override
	  protected IPoolable newObject ()
	  {
	    return new Quad();
	  }};
  public Texture Texture;

	private Vector<Quad>	mQuads;

	private float mDrawingOffsetX  = 0.0f;

  private float mDrawingOffsetY  = 0.0f;

	public ImmutableGLSprite(int maxQuadCount, Texture texture) {
	  Texture = texture;
		mQuads = new Vector<Quad>(maxQuadCount);
	}

	public void mapTexture (int quadIndex, short u, short v, short uend, short vend)
	{
		Quad quad = mQuads.elementAt(quadIndex);
		quad.u = u;
		quad.v = v;
		quad.uend = uend;
		quad.vend = vend;
	}

	public void setQuad (int quadIndex, float x, float y, float width, float height)
	{
		Quad quad = mQuads.elementAt(quadIndex);
		quad.x = x;
		quad.y = y;
		quad.width = width;
		quad.height = height;
	}

	/**
	 * Quad.resetToNew is empty, so a pooled quad keeps its old texture coordinates; call
	 * mapTexture with the returned index afterward.
	 */
	public int addQuad (int x, int y, int width, int height)
	{
	  final int quadIndex = mQuads.size();
	  mQuads.add((Quad)sQuadPool.get());
	  setQuad(quadIndex, x, y, width, height);
	  return quadIndex;
	}

	public void setPosition (float x, float y)
	{
	  mDrawingOffsetX = x;
	  mDrawingOffsetY = y;
	}

	/**
	 * Rotation and sfx stay at the Quad defaults of 0, because no method here changes them.
	 */
	public void draw()
	{
	  BatchPainter batcher = GraphicsEx.BatchPainter;
	  final int count = mQuads.size();

    for (int i = 0; i < count; i++) {
      Quad source = mQuads.elementAt(i);
      batcher.draw(Texture, mDrawingOffsetX + source.x, mDrawingOffsetY + source.y, 0, source.width, source.height, source.u, source.v,
          source.uend, source.vend, source.rotation, source.sfx);
    }
	}

	private static final class Quad implements IPoolable{
		short		u;
		short		v;
		short		uend;
		short		vend;

		float		x;
		float		y;
		float		width;
		float		height;

    float   rotation = 0;
    int     sfx = 0;

	  @Override
    public void resetToNew ()
    {
    }
	}

  /**
   * Returns every quad to the pool and empties the list, so indices returned by addQuad no longer
   * apply.
   */
  @Override
  public void resetToNew ()
  {
    for(int i = 0; i < mQuads.size(); i++) {
      sQuadPool.recycle(mQuads.elementAt(i));
    }

    mQuads.clear();

  }
}
