/*
 * Builds flat 2D rectangles, rounded rectangles, capsules and ellipses as indexed vertex lists
 * through GLShapeBuilder, and draws them from OpenGL ES 1.1 vertex and element buffer objects.
 * Rounded rectangles are memoized in two static caches keyed by a hash of their parameters. Once a
 * cache holds 50 shapes, the least recently used ones are evicted and disposed. A shape gets its
 * data from setBuffers (via GLShapeBuilder.toShape), uploads it with commitBuffers, and is drawn
 * between begin and end; dispose frees the GPU buffers. Every arc advances in 15-degree steps, and
 * the "top" arcs sit at the smallest y, so y grows downward.
 */
package platforms.Android.tools;

import LorlaTro.tools.SuperMath;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

import platforms.base.GraphicsEx;

public class GLShape
{
	/**
	 * Outlines and fills get separate caches because the same parameters hash to the same key in
	 * both. Each cache has its own ShapePurgeStrategy, so each counts to 50 independently.
	 */
	private static MruHashCache<GLShape>	myHollowRoundRectCache	= new MruHashCache<GLShape>(new ShapePurgeStrategy());
	private static MruHashCache<GLShape>	myFilledRoundRectCache	= new MruHashCache<GLShape>(new ShapePurgeStrategy());

	/**
	 * Chains FNV1a over the raw IEEE bit patterns of all six floats, so 0.0f and -0.0f give
	 * different keys.
	 */
	private static int getRoundRectHash (float x, float y, float width, float height, float arcWidth, float arcHeight)
	{
		int result = SuperMath.FNV1a(Float.floatToIntBits(x));

		result = SuperMath.FNV1a(result, Float.floatToIntBits(y));
		result = SuperMath.FNV1a(result, Float.floatToIntBits(width));
		result = SuperMath.FNV1a(result, Float.floatToIntBits(height));
		result = SuperMath.FNV1a(result, Float.floatToIntBits(arcWidth));
		result = SuperMath.FNV1a(result, Float.floatToIntBits(arcHeight));

		return result;

	}

	/**
	 * Clearing runs onRemove on every entry, which disposes each cached shape's VBOs, and then
	 * resets both counts. A caller still holding such a shape must run commitBuffers again before
	 * drawing it.
	 */
	public static void invalidateAll ()
	{
		myHollowRoundRectCache.clear();
		myFilledRoundRectCache.clear();
	}

	/**
	 * Not cached: each call builds a new four-corner shape, filled as a fan or outlined as a
	 * closed loop, and nothing here ever disposes it.
	 */
	public static GLShape createRectangle (int x, int y, int width, int height, boolean isFilled)
	{
		GLShapeBuilder shapeBuilder = new GLShapeBuilder(isFilled ? GL11.GL_TRIANGLE_FAN : GL11.GL_LINE_LOOP);

		shapeBuilder.addVertex(x, y, 0.0f);
		shapeBuilder.addVertex(x + width, y, 0.0f);
		shapeBuilder.addVertex(x + width, y + height, 0.0f);
		shapeBuilder.addVertex(x, y + height, 0.0f);

		return shapeBuilder.toShape();
	}

	/**
	 * Plot a 90degree arc of an ellipse
	 *
	 * @param precision
	 *          the number of arc segments to plot
	 * @param horizontalRadius
	 * @param verticalRadius
	 * @param arcCenterX
	 * @param arcCenterY
	 * @param beginDegrees
	 * @param endDegrees
	 * @param vbuilder
	 */
	private static void plotEllipse (int precision, float horizontalRadius, float verticalRadius, float arcCenterX,
			float arcCenterY, int beginDegrees, int endDegrees, GLShapeBuilder vbuilder)
	{
		float angle = (float) Math.toRadians(90 / precision);

		float lastAngle = (float) Math.toRadians(beginDegrees);

		int firstVindex = vbuilder.addVertex(arcCenterX, arcCenterY, 0);
		// move to first position
		vbuilder.addVertex((float) (horizontalRadius * Math.cos(lastAngle)) + arcCenterX, (float) (verticalRadius * Math.sin(lastAngle))
				+ arcCenterY, 0);

		int secondVindex = vbuilder.addVertex((float) (horizontalRadius * Math.cos(lastAngle + angle)) + arcCenterX,
				(float) (verticalRadius * Math.sin(lastAngle + angle)) + arcCenterY, 0);

		lastAngle += 2 * angle;

		for (int q = 1; q < precision - 1; q++) {

			vbuilder.addVertexReference(firstVindex); // center !!

			vbuilder.addVertexReference(secondVindex);

			// move to next position
			secondVindex = vbuilder.addVertex((float) (horizontalRadius * Math.cos(lastAngle)) + arcCenterX, (float) (verticalRadius * Math
					.sin(lastAngle))
					+ arcCenterY, 0);

			lastAngle += angle;
		}

		vbuilder.addVertexReference(firstVindex); // center !!

		vbuilder.addVertexReference(secondVindex);

		vbuilder.addVertex((float) (horizontalRadius * Math.cos(Math.toRadians(endDegrees))) + arcCenterX, (float) (verticalRadius * Math
				.sin(Math.toRadians(endDegrees)))
				+ arcCenterY, 0);

	}

	private static void plotQuad (float x, float y, float width, float height, GLShapeBuilder vbuilder)
	{
		int index0 = vbuilder.addVertex(x, y, 0);

		vbuilder.addVertex(x + width, y, 0);

		int index2 = vbuilder.addVertex(x + width, y + height, 0);

		// now add the two triangles.
		vbuilder.addVertexReference(index0);
		vbuilder.addVertexReference(index2);
		vbuilder.addVertex(x, y + height, 0);

	}

	/**
	 * Appends precision + 1 points from beginDegrees to endDegrees inclusive, with no center
	 * vertex. The step is computed in whole degrees: 90 to 180 with precision 6 gives 90 / 6 = 15,
	 * so points fall at 90, 105, ..., 180.
	 */
	private static void plotEllipseLines (int precision, float horizontalRadius, float verticalRadius, float arcCenterX, float arcCenterY,
			int beginDegrees, int endDegrees, GLShapeBuilder vbuilder)
	{
		float angle = (float) Math.toRadians((endDegrees - beginDegrees) / precision);

		float beginAngle = (float) Math.toRadians(beginDegrees);

		float lastAngle = beginAngle;

		for (int q = 0; q <= precision; q++) {
			// move to next position
			vbuilder.addVertex((float) (horizontalRadius * Math.cos(lastAngle)) + arcCenterX, (float) (verticalRadius * Math.sin(lastAngle))
					+ arcCenterY, 0);

			lastAngle += angle;
		}

	}

	/**
	 * Builds only on a cache miss, and caches either a capsule or a fan made of four quarter-arcs.
	 */
	public static GLShape createFilledRoundRectangle (float x, float y, float width, float height, float arcWidth, float arcHeight)
	{

		int hash = getRoundRectHash(x, y, width, height, arcWidth, arcHeight);

		GLShape result = myFilledRoundRectCache.get(hash);

		if (result == null) {
			// Corners that would meet or overlap, e.g. width 20 with arcWidth 10, switch to a
			// capsule whose end radius is half the shorter side, so the arc sizes are ignored.
			if (2 * arcWidth >= width || 2 * arcHeight >= height) {
				result = createFilledCapsule(x, y, width, height);

			} else {
				GLShapeBuilder vbuilder = new GLShapeBuilder(GL11.GL_TRIANGLE_FAN);
				 // Fan hub at the rectangle's center; each later perimeter point forms a triangle
				 // with it and the previous point.
				 vbuilder.addVertex(x + width / 2, y + height / 2, 0);

				// Each corner adds 7 points, clockwise on screen, starting at the left edge at 180
				// degrees. With x=0, y=0 and both arcs 10, the top-left arc runs from (0,10) to
				// (10,0). The closing vertex repeats (x, y+arcHeight) so the fan closes, giving 1
				// + 28 + 1 = 30 vertices.
				int steps = 6;
				// top left
				plotEllipseLines(steps, arcWidth, arcHeight, x + arcWidth, y + arcHeight, 180, 270, vbuilder);

				// top right
				plotEllipseLines(steps, arcWidth, arcHeight, x + width - arcWidth, y + arcHeight, 270, 360, vbuilder);

				// bottom right
				plotEllipseLines(steps, arcWidth, arcHeight, x + width - arcWidth, y + height - arcHeight, 0, 90, vbuilder);

				// bottom left
				plotEllipseLines(steps, arcWidth, arcHeight, x + arcWidth, y + height - arcHeight, 90, 180, vbuilder);

				// now finish by adding the closing vertex
				vbuilder.addVertex(x, y + arcHeight, 0);

				result = vbuilder.toShape();

			}
			// This put may evict and dispose least recently used shapes once the count reaches 50.
			myFilledRoundRectCache.put(hash, result);
		}

		return result;
	}

	public static GLShape createHollowRoundRectangle (float x, float y, float width, float height, float arcWidth, float arcHeight)
	{

		int hash = getRoundRectHash(x, y, width, height, arcWidth, arcHeight);

		GLShape result = myHollowRoundRectCache.get(hash);

		if (result == null) {
			if (2 * arcWidth >= width || 2 * arcHeight >= height) {
				result = createHollowCapsule(x, y, width, height);

			} else {
				// No hub here: the 28 arc points form a line loop, which joins the last point back
				// to the first without a closing vertex.
				GLShapeBuilder vbuilder = new GLShapeBuilder(GL11.GL_LINE_LOOP);

				// top left !
				plotEllipseLines(6, arcWidth, arcHeight, x + arcWidth, y + arcHeight, 180, 270, vbuilder);

				// top right

				plotEllipseLines(6, arcWidth, arcHeight, x + width - arcWidth, y + arcHeight, 270, 360, vbuilder);

				// bottom right

				plotEllipseLines(6, arcWidth, arcHeight, x + width - arcWidth, y + height - arcHeight, 0, 90, vbuilder);

				// bottom left
				plotEllipseLines(6, arcWidth, arcHeight, x + arcWidth, y + height - arcHeight, 90, 180, vbuilder);


				 result = vbuilder.toShape();

			}
			myHollowRoundRectCache.put(hash, result);
		}

		return result;
	}

	/**
	 * The straight sides come from the loop joining the two half circles. Exactly equal width and
	 * height fall back to a circle.
	 */
	private static GLShape createHollowCapsule (float x, float y, float width, float height)
	{
		if (width == height) { return createHollowEllipse(x, y, width, height); }

		GLShapeBuilder vbuilder = new GLShapeBuilder(GL11.GL_LINE_LOOP);
		int precision = 12;
		// The shorter side sets the cap radius; e.g. width 100 and height 40 give radius 20, with
		// cap centers at x+20 and x+80.
		if (width > height) {
			// left half circle
			plotEllipseLines(precision, height / 2, height / 2, height / 2 + x, height / 2 + y, 90, 270, vbuilder);

			// right half circle
			plotEllipseLines(precision, height / 2, height / 2, x + width - height / 2, height / 2 + y, 270, 450, vbuilder);

		} else {
			// top half circle
			plotEllipseLines(precision, width / 2, width / 2, width / 2 + x, width / 2 + y, 180, 360, vbuilder);

			// bottom half circle
			plotEllipseLines(precision, width / 2, width / 2, width / 2 + x, y + height - width / 2, 0, 180, vbuilder);

		}

		return vbuilder.toShape();

	}

	private static GLShape createFilledCapsule (float x, float y, float width, float height)
	{
		if (width == height) { return createFilledEllipse(x, y, width, height); }

		GLShapeBuilder vbuilder = new GLShapeBuilder(GL11.GL_TRIANGLE_FAN);

		// Hub at the capsule's center, as in the filled round rectangle.
		vbuilder.addVertex(x + width / 2, y + height / 2, 0);

		int precision = 12;
		if (width > height) {
			// left half circle
			plotEllipseLines(precision, height / 2, height / 2, height / 2 + x, height / 2 + y, 90, 270, vbuilder);

			// right half circle
			plotEllipseLines(precision, height / 2, height / 2, x + width - height / 2, height / 2 + y, 270, 450, vbuilder);

			// Repeats the left cap's 90-degree start point, its bottom, to close the fan: 1 + 13 +
			// 13 + 1 = 28 vertices.
			vbuilder.addVertex(height / 2 + x, y + height, 0);

		} else {
			// top half circle
			plotEllipseLines(precision, width / 2, width / 2, width / 2 + x, width / 2 + y, 180, 360, vbuilder);

			// bottom half circle
			plotEllipseLines(precision, width / 2, width / 2, width / 2 + x, y + height - width / 2, 0, 180, vbuilder);
			// Repeats the top cap's 180-degree start point, its left end, to close the fan.
			vbuilder.addVertex(x, width / 2 + y, 0);

		}

		return vbuilder.toShape();

	}

	/**
	 * Plots 25 points at 0, 15, ..., 360 degrees; the last one lands on the first, and the loop
	 * primitive also joins the ends.
	 */
	public static GLShape createHollowEllipse (float x, float y, float width, float height)
	{

		float arcCenterX = x + width / 2;
		float arcCenterY = y + height / 2;

		GLShapeBuilder builder = new GLShapeBuilder(GL11.GL_LINE_LOOP);

		plotEllipseLines(24, width / 2, height / 2, arcCenterX, arcCenterY, 0, 360, builder);

		return builder.toShape();

	}

	public static GLShape createFilledEllipse (float x, float y, float width, float height)
	{
		// Plots its points inline rather than through plotEllipseLines: a center hub, then 360 /
		// 15 = 24 points from 0 to 345 degrees.
		float angle = (float) Math.toRadians(15);
		float lastAngle = (float) Math.toRadians(0);
		GLShapeBuilder builder = new GLShapeBuilder(GL11.GL_TRIANGLE_FAN);

		float centerX = x + width / 2;
		float centerY = y + height / 2;
		builder.addVertex(centerX, centerY, 0);

		for (int q = 0; q < 360 / 15; q++) {

			// move to next position
			builder.addVertex((float) (width * Math.cos(lastAngle) / 2.0) + centerX, (float) (height * Math.sin(lastAngle) / 2.0) + centerY, 0);

			lastAngle += angle;
		}

		// The 0-degree point again, written exactly rather than from the accumulated float angle,
		// so the fan closes on 26 vertices.
		builder.addVertex(x + width, centerY, 0);

		return builder.toShape();

	}

	/**
	 * GPU copies of the vertex and index data, created lazily by commitBuffers and set back to
	 * null by dispose.
	 */
	private VBO		mVertexVBO;
	private VBO		mIndexVBO;

	private int	mColor;

	private int	mElementsCount;
	private int										mDrawingMode;
	private FloatBuffer						mVertexBuffer;
	private ShortBuffer						mIndexBuffer;
	private float									alpha;
	private float									red;
	private float									green;
	private float									blue;

	public GLShape(int drawingMode) {
		mDrawingMode = drawingMode;
	}

	public void setBuffers (FloatBuffer vertexBuffer, ShortBuffer indexBuffer)
	{
		mVertexBuffer = vertexBuffer;
		mIndexBuffer = indexBuffer;
		// GLShapeBuilder.getIndexBuffer sizes the buffer to exactly the used indices, so limit is
		// the index count handed to glDrawElements.
		mElementsCount = indexBuffer.limit();

	}

	/**
	 * Creates each VBO only while it is null. After dispose the CPU-side buffers remain, so
	 * calling this again re-uploads them. It must run before begin, which dereferences both VBOs.
	 */
	public void commitBuffers ()
	{
		if (mVertexVBO == null)
			mVertexVBO = VBO.createArrayBuffer(mVertexBuffer);
		if (mIndexVBO == null)
			mIndexVBO = VBO.createElementBuffer(mIndexBuffer);
	}

	/**
	 * Splits an ARGB int into 0..1 channel floats; e.g. 0xFF336699 gives red 0.2, green 0.4 and
	 * blue 0.6.
	 */
	public void setColor (int c)
	{
		mColor = c;
		alpha = ((c >> 24) & 0xFF) / 255f;
		red = ((c >> 16) & 0xFF) / 255f;
		green = ((c >> 8) & 0xFF) / 255f;
		blue = ((c >> 0) & 0xFF) / 255f;
	}

	public void draw ()
	{
		draw(mDrawingMode);
	}

	public void draw (int drawingMode)
	{

		GL11 gl = GraphicsEx.GL11;
		// The 0 is an offset into the currently bound array buffer rather than a client array, so
		// draw belongs between begin and end. Each vertex is three floats, matching
		// GLShapeBuilder.
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
		Utils.GLCheck("GLShape.draw(int)", "glVertexPointer", false);

		gl.glColor4f(red, green, blue, 1.0f);
		Utils.GLCheck("GLShape.draw(int)", "glColor4f", false);

		// Unsigned shorts match the short indices written by GLShapeBuilder.
		gl.glDrawElements(drawingMode, mElementsCount, GL11.GL_UNSIGNED_SHORT, 0);
		Utils.GLCheck("GLShape.draw(int)", "glDrawElements", false);

	}

	/**
	 * Flushes pending batched drawing first, because this changes shared GL state: texturing and
	 * the texture, colour and normal arrays go off, and the vertex array goes on.
	 */
	public void begin ()
	{
		// flush any existing drawings
		GraphicsEx.BatchPainter.flush();

		GL11 g = GraphicsEx.GL11;
		g.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

		g.glDisableClientState(GL11.GL_COLOR_ARRAY);

		g.glDisable(GL11.GL_TEXTURE_2D);

		g.glEnableClientState(GL11.GL_VERTEX_ARRAY);

		g.glDisableClientState(GL11.GL_NORMAL_ARRAY);

		mVertexVBO.begin();
		mIndexVBO.begin();
	}

	/**
	 * Leaves the vertex array disabled; texturing is not turned back on here.
	 */
	public void end ()
	{
		mVertexVBO.end();
		mIndexVBO.end();

		GraphicsEx.GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
	}

	/**
	 * A second call finds both VBOs null and does nothing.
	 */
	public void dispose ()
	{
		if (mVertexVBO != null) {
			mVertexVBO.dispose();
			mVertexVBO = null;
		}
		if (mIndexVBO != null) {
			mIndexVBO.dispose();
			mIndexVBO = null;
		}

	}

	// Shape mruHashedCache purge strategy
	private static class ShapePurgeStrategy implements MruHashCache.PurgeStrategy<GLShape>
	{
		/**
		 * Count at which put triggers a purge. The purge then evicts least recently used shapes
		 * until the count drops to 49.
		 */
		private static final int	SHAPE_THRESHOLD	= 50;

		private int								myShapeCount		= 0;

		@Override
		public boolean canPurge (int hash, GLShape item)
		{
			// all shapes are subjects to the MRU cache purge
			return true;
		}

		@Override
		public void onAdd (int key, GLShape item)
		{
			myShapeCount++;
		}

		@Override
		public void onClear ()
		{
			myShapeCount = 0;
		}

		@Override
		public void onRemove (int key, GLShape item)
		{
			// Every eviction or clear passes through here and disposes the shape's VBOs.
			myShapeCount--;
			if (item != null) {
				item.dispose();
			}
		}

		@Override
		public boolean thresholdReached ()
		{
			return myShapeCount >= SHAPE_THRESHOLD;
		}

	}
}
