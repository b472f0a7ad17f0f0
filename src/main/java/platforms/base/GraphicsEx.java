/*
 * Draws 2D shapes, images and an FPS overlay through OpenGL ES 1.x from a single shared instance,
 * and tracks the EGL surface lifecycle that decides when drawing may happen. Surface and activity
 * callbacks only set flags under the instance lock; updateGLState then starts or finishes EGL,
 * creates the surface, rebuilds the unit shapes and sets up projection and clipping. Most drawing
 * calls check isGLReady first and do nothing while it is false. The clip rectangle is kept in
 * virtual-screen coordinates and mirrored into the GL scissor box, always after flushing the
 * shared BatchPainter. flushGraphics ends a frame by flushing the batch, drawing the overlay,
 * swapping, clearing and reapplying the clip.
 */
package platforms.base;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.tools.Defines;
import LorlaTro.tools.Log;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.view.SurfaceHolder;

import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import platforms.Android.tools.BatchPainter;
import platforms.Android.tools.EglHelper;
import platforms.Android.tools.GLPerf;
import platforms.Android.tools.GLShape;
import platforms.Android.tools.Texture;
import platforms.Android.tools.Utils;

/** @noinspection UnusedDeclaration*/
public class GraphicsEx
{
    /**
     * Both handles stay null until updateGLState creates a surface, and GL11 is the same object
     * cast; isGLReady reports false while GL is null.
     */
    public static GL11 GL11;
    public static GL10 GL;
    /**
     * Shared sprite batch; it is flushed before every scissor change and at frame end, so queued
     * sprites are drawn under the clip that was active when they were queued.
     */
    public static BatchPainter BatchPainter = new BatchPainter();

    public static final GraphicsEx createGraphicsFromImage(Texture image)
    {
        return null;
    }

    // Singleton related members
    private static Object mySingletonMonitor = new Object();
    private static GraphicsEx myInstance = null;

    /**
     * Double-checked locking; the first call builds the instance with a 0x0 size, and the real
     * size arrives later through onResize.
     */
    public static GraphicsEx getInstance()
    {
        if (myInstance == null)
        {
            synchronized (mySingletonMonitor)
            {
                if (myInstance == null)
                {
                    myInstance = new GraphicsEx(0, 0);
                }
            }
        }

        return myInstance;
    }

    /**
     * Registers itself as Defines.TargetGraphics. With Width and Height at zero, updateGLState
     * will not create a surface until onResize supplies positive dimensions.
     */
    private GraphicsEx(int width, int height)
    {
        Width = width;
        Height = height;

        Defines.TargetGraphics = this;

        myViewport = new Rect(0, 0, width, height);

        // Hardware buffers are disabled on "sapphire" devices
        if (Pattern.matches("(.*sapphire.*)", Build.DEVICE.toLowerCase()) == true)
        {
            useHardwareBuffers = false;
        }

        Log.d("Constructed (" + width + ", " + height + ")");
    }

    // Instance members
    private Canvas myCanvas;
    private int myColor;
    private Rect myClip = new Rect();
    private Rect myViewport;
    private GLShape myFrameShape;
    private GLShape myRectShape;
    private GLShape myFilledEllipseShape;
    private GLShape myHollowEllipseShape;

    /**
     * EGL attribute list of key/value pairs ended by EGL_NONE; it asks for a zero-bit depth
     * buffer, matching the depth test being disabled in setupOpenGL.
     */
    private int[] myEglConfig =
    {
            EGL10.EGL_DEPTH_SIZE,   0,
            EGL10.EGL_NONE,
    };

    // Public members
    public int Width, Height;
    public int DrawOffsetX, DrawOffsetY;
    public boolean useHardwareBuffers = true;
    /**
     * Added to the translation and subtracted from the scale of the unit shapes. For example,
     * drawRect(10, 20, 30, 40) with no screen offset translates to (10.5, 20.5) and scales by 29.5
     * x 39.5. It is set to 0 when a software renderer is detected.
     */
    public float vertexOffset = 0.5f;

    // Private Members
    private boolean mIsGLInitialized = false;
    /**
     * Starts true, so nothing renders until onResume has run and updateGLState has started EGL.
     */
    private boolean mPaused = true;
    private boolean mSurfaceInitialized = false;
    private boolean mHasSurface = false;
    /**
     * Starts true so the first updateGLState call that sees a valid surface and a positive size
     * creates the GL surface.
     */
    private boolean mSurfaceChanged = true;
    private boolean mSurfaceSizeChanged = false;
    private EglHelper mEglHelper = new EglHelper();

    //  Backup Internal vars
    private Rect myClipBackup = new Rect();

    //////////////////////////////////////////////////////////////////////////////
    //
    //	FPS indicator stuff
    //
    private long myFrameTime = 0;
    /**
     * Off-screen 64x128 bitmap that the overlay text is painted into, then uploaded as a texture
     * at most about once per second.
     */
    private Bitmap myFpsBitmap = Bitmap.createBitmap(64, 128, Bitmap.Config.RGB_565);
    private Canvas myFpsCanvas = new Canvas(myFpsBitmap);
    /**
     * Frames drawn since the overlay was last rebuilt; drawFps divides it by the elapsed time.
     */
    private int myFpsCount = 0;
    private Texture myFpsTexture = null;
    private Paint myFpsPaint = new Paint();

    /**
     * Intersects the requested box with the current clip. For example, clip (0,0)-(100,100) with
     * clipRect(50, -10, 80, 40) becomes (50,0)-(100,30). A disjoint box yields a non-positive
     * width or height, which updateGLClipping turns into an empty scissor.
     */
    public void clipRect(int x, int y, int width, int height)
    {
        myClip.set(
            Math.max(x, myClip.left),
            Math.max(y, myClip.top),
            Math.min(x + width, myClip.right),
            Math.min(y + height, myClip.bottom));

        updateGLClipping(myClip);
    }

    /**
     * Only a full circle (0 degrees start, 360 sweep) is drawn, by scaling the unit hollow ellipse
     * to the bounding box; any other angles are only logged.
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        if (isGLReady() == true)
        {
            if (startAngle == 0 && arcAngle == 360)
            {
                myHollowEllipseShape.setColor(myColor);
                myHollowEllipseShape.begin();
                // The modelview matrix is reset before each shape so the translate and scale do
                // not compound with earlier draws.
                GL.glLoadIdentity();
                GL.glTranslatef(BasicCanvas.ScreenDrawingOffsetX + x + vertexOffset, BasicCanvas.ScreenDrawingOffsetY + y + vertexOffset, 0);
                GL.glScalef(width - vertexOffset, height - vertexOffset, 0);
                myHollowEllipseShape.draw();
                myHollowEllipseShape.end();
            }
            else
            {
                Log.e("Cannot draw circle with angles " + startAngle + ", " + arcAngle);
            }
        }
    }

    /**
     * glClear fills with the clear colour that setupOpenGL sets to opaque black.
     */
    public void clearScreen()
    {
        if (isGLReady() == true)
        {
            GL.glColor4f(0, 0, 0, 1);
            GL.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        int width = (x1  > x2) ? (x1 + 1) : (x2 + 1);
        int height = (y1  > y2) ? (y1 + 1) : (y2 + 1);
    }

    /**
     * Draws the unit outline rectangle built in rebuildShapes, scaled to the requested box.
     */
    public void drawRect(int x, int y, int width, int height)
    {
        if (isGLReady() == true)
        {
	        myFrameShape.setColor(myColor);
	        myFrameShape.begin();
	        GL.glLoadIdentity();
	        GL.glTranslatef(BasicCanvas.ScreenDrawingOffsetX + x + vertexOffset, BasicCanvas.ScreenDrawingOffsetY + y + vertexOffset, 0);
	        GL.glScalef(width - vertexOffset, height - vertexOffset, 0);
	        myFrameShape.draw();
	        myFrameShape.end();
        }
    }

    /**
     * Defines.internalToScreen leaves the converted values in Defines.TransformedCoords. A new
     * shape is built from them each call, with corner radii of half the arc sizes.
     */
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        Defines.internalToScreen(x, y, width, height, arcWidth, arcHeight);

        GLShape shape = GLShape.createHollowRoundRectangle(
                Defines.TransformedCoords[0] + vertexOffset,
                Defines.TransformedCoords[1] + vertexOffset,
                Defines.TransformedCoords[2] - vertexOffset,
                Defines.TransformedCoords[3] - vertexOffset,
                Defines.TransformedCoords[4] / 2,
                Defines.TransformedCoords[5] / 2);

        shape.commitBuffers();
        shape.setColor(myColor);
        shape.begin();
        // The vertices are already in screen coordinates, so only an identity modelview is loaded
        // and there is no translate or scale.
        GL.glLoadIdentity();
        shape.draw();
        shape.end();
    }

    /**
     * Same full-circle restriction as drawArc, using the filled unit ellipse.
     */
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        if (isGLReady() == true)
        {
            if (startAngle == 0 && arcAngle == 360)
            {
                myFilledEllipseShape.setColor(myColor);
                myFilledEllipseShape.begin();
                GL.glLoadIdentity();
                GL.glTranslatef(BasicCanvas.ScreenDrawingOffsetX + x + vertexOffset, BasicCanvas.ScreenDrawingOffsetY + y + vertexOffset, 0);
                GL.glScalef(width - vertexOffset, height - vertexOffset, 0);
                myFilledEllipseShape.draw();
                myFilledEllipseShape.end();
            }
            else
            {
                Log.e("GLGraphicsEx.drawArc: Cannot draw circle with angles " + startAngle + ", " + arcAngle, (Throwable) null);
            }
        }
    }

    /**
     * The old GL buffers belong to the previous surface, so each existing shape is disposed and
     * the four unit shapes spanning (0,0)-(1,1) are recreated. Draw calls scale these shapes to
     * size. This needs GL set, so it runs only after createSurface in updateGLState.
     */
    private void rebuildShapes()
    {
        Log.d("GLGraphicsEx.rebuildShapes");
        if (myFrameShape != null)
        {
            myFrameShape.dispose();
        }

        myFrameShape = GLShape.createRectangle(0, 0, 1, 1, false);
        myFrameShape.commitBuffers();

        if (myRectShape != null)
        {
            myRectShape.dispose();
        }

        myRectShape = GLShape.createRectangle(0, 0, 1, 1, true);
        myRectShape.commitBuffers();

        if (myHollowEllipseShape != null)
        {
            myHollowEllipseShape.dispose();
        }

        myHollowEllipseShape = GLShape.createHollowEllipse(0, 0, 1, 1);
        myHollowEllipseShape.commitBuffers();

        if (myFilledEllipseShape != null)
        {
            myFilledEllipseShape.dispose();
        }

        myFilledEllipseShape = GLShape.createFilledEllipse(0, 0, 1, 1);
        myFilledEllipseShape.commitBuffers();
    }

    /**
     * Draws the unit filled rectangle, scaled and offset the same way as drawRect.
     */
    public void fillRect(int x, int y, int width, int height)
    {
        if (isGLReady() == true)
        {
            myRectShape.setColor(myColor);
            myRectShape.begin();
            GL.glLoadIdentity();
            GL.glTranslatef(BasicCanvas.ScreenDrawingOffsetX + x + vertexOffset, BasicCanvas.ScreenDrawingOffsetY + y + vertexOffset, 0);
            GL.glScalef(width - vertexOffset, height - vertexOffset, 0);
            myRectShape.draw();
            myRectShape.end();
        }
    }

    /**
     * Filled counterpart of drawRoundRect: a fresh shape built from the converted coordinates on
     * every call.
     */
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        Defines.internalToScreen(x, y, width, height, arcWidth, arcHeight);

        GLShape shape = GLShape.createFilledRoundRectangle(
                Defines.TransformedCoords[0] + vertexOffset,
                Defines.TransformedCoords[1] + vertexOffset,
                Defines.TransformedCoords[2] - vertexOffset,
                Defines.TransformedCoords[3] - vertexOffset,
                Defines.TransformedCoords[4] / 2,
                Defines.TransformedCoords[5] / 2);

        shape.commitBuffers();
        shape.setColor(myColor);
        shape.begin();
        GL.glLoadIdentity();
        shape.draw();
        shape.end();
    }

    /**
     * Derived from the clip edges; after an empty intersection in clipRect this can be zero or
     * negative.
     */
    public int getClipHeight()
    {
        return myClip.bottom - myClip.top;
    }

    public int getClipWidth()
    {
        return myClip.right - myClip.left;
    }

    public int getClipX()
    {
        return myClip.left;
    }

    public int getClipY()
    {
        return myClip.top;
    }

    public int getColor()
    {
        return myColor;
    }

    public int getTranslateX()
    {
        return 0;
    }

    public int getTranslateY()
    {
        return 0;
    }

    /**
     * Replaces the clip rather than intersecting it. When the rectangle is unchanged it skips
     * updateGLClipping, which avoids a needless batch flush.
     */
    public void setClip(int x, int y, int width, int height)
    {
        if (x != myClip.left ||
            x + width != myClip.right ||
            y != myClip.top ||
            y + height != myClip.bottom)
        {
            myClip.left = x;
            myClip.top = y;
            myClip.right = x + width;
            myClip.bottom = y + height;

            updateGLClipping(myClip);
        }
    }

    /**
     * GL's scissor origin is at the bottom-left, so y is flipped against VirtualScreenHeight and
     * then scaled to physical pixels. For example, with height 480, no offset and a clip from top
     * 100 to bottom 150, y = 330 and h = 50 before scaling. An empty clip gets a zero-size
     * scissor, which hides all drawing.
     */
    private void updateGLClipping(Rect clip)
    {
        if (isGLReady() == true)
        {
            // clipping must be reset only after we flush. Otherwise there is no way to flush a batch
            // over an oversized frame buffer and the result may look terrible
            BatchPainter.flush();
            // Enabled on every call because flushGraphics disables the scissor test so that its
            // clear covers the whole buffer.
            GL.glEnable(GL10.GL_SCISSOR_TEST);

            if (clip.width() <= 0 || clip.height() <= 0)
            {
                GL.glScissor(0, 0, 0, 0);
            }
            else
            {
                int x = BasicCanvas.ScreenDrawingOffsetX + clip.left;
                int y = AbstractCanvas.VirtualScreenHeight - (BasicCanvas.ScreenDrawingOffsetY + clip.bottom);
                int w = clip.width();
                int h = clip.height();

                GL.glScissor(
                        Defines.unPrecise(BasicCanvas.ScreenDrawingScaleRatioX * x),
                        Defines.unPrecise(BasicCanvas.ScreenDrawingScaleRatioY * y),
                        Defines.unPrecise(BasicCanvas.ScreenDrawingScaleRatioX * w),
                        Defines.unPrecise(BasicCanvas.ScreenDrawingScaleRatioY * h));
            }
        }
    }

    /**
     * Packs the components as 0xRRGGBB; for example, (255, 128, 0) gives 0x00FF8000.
     */
    public void setColor(int red, int green, int blue)
    {
        myColor = (red << 16 | green << 8 | blue);
    }

    /**
     * Forces the alpha byte to 0xFF; for example, 0x336699 becomes 0xFF336699.
     */
    public void setColor(int RGB)
    {
        myColor = 0xff000000 | RGB;
    }

    public static boolean isDrawTextureSupported()
    {
        return true;
    }

    public void setViewPort(int x, int y, int width, int height)
    {
        myViewport.set(x, y, x + width, y + height);
    }

    /**
     * Moves the clip by the opposite amount so it covers the same area in the new origin; for
     * example, translate(10, 0) moves a clip left edge of 50 to 40.
     */
    public void translate(int x, int y)
    {
        myCanvas.translate(x, y);
        myClip.left -= x;
        myClip.right -= x;
        myClip.top -= y;
        myClip.bottom -= y;
    }

    public void flushPendingGraphics()
    {
        BatchPainter.flush();
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        if (isGLReady() == true)
        {
            Path path = new Path();
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.lineTo(x1, y1);
        }
    }

    /**
     * Order matters: the batch is flushed and timed into GLPerf, the overlay is drawn over it, and
     * the per-frame bound-pixel count is reset after drawFps has read it. Then the buffers are
     * swapped, and the scissor is disabled so the clear reaches the whole new back buffer before
     * the clip is reapplied.
     */
    public void flushGraphics()
    {
        if (isGLReady() == true)
        {
            long start = System.currentTimeMillis();
            BatchPainter.flush();
            GLPerf.addStat(GLPerf.SPRITE_DRAW, (int)(System.currentTimeMillis() - start));
            drawFps();
            Texture.BoundPixels = 0;
            mEglHelper.swap();
            GL.glDisable(GL10.GL_SCISSOR_TEST);
            GL.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

            // clipping must be reset only after we flush. Otherwise there is no way to flush a batch
            // over an oversized frame buffer and the result may look terrible
            updateGLClipping(myClip);
        }
    }

    /**
     * Once at least 1000 ms have passed, repaints the bitmap with fps, the GLPerf stats, the
     * sprite count, logical iterations per second and bound pixels per frame, then re-uploads it.
     * Every call draws the last texture. For example, 58 frames over 1000 ms shows 58.0.
     */
    private void drawFps()
    {
        // Cast to the draw_texture extension so glDrawTexfOES can place the overlay directly in
        // window coordinates, without the matrices.
        GL11Ext glex = (GL11Ext)GL;
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - myFrameTime;

        if (delta >= 1000)
        {
            myFpsPaint.setStyle(Paint.Style.FILL);
            myFpsPaint.setColor(Color.YELLOW);

            myFrameTime = currentTime;

            myFpsCanvas.drawColor(Color.BLUE);

            float fps = myFpsCount * 1000f / delta;

            float height = myFpsPaint.getTextSize();
            myFpsCanvas.drawText(String.valueOf(fps), 0, height, myFpsPaint);

            String[] stats = GLPerf.getFrameStats((int)delta);
            float drawYPosition = height * 2;
            for (int i = 0; i < stats.length; i++)
            {
                myFpsCanvas.drawText(stats[i], 0, drawYPosition, myFpsPaint);
                drawYPosition += height;
            }

            BasicCanvas canvas = BasicCanvas.getInstance();
            // count all active sprites
            myFpsCanvas.drawText(
                    "sprites: " + (canvas.Manager.mySprites.size() + canvas.Manager.myOverlaySprites.size()),
                    0,
                    drawYPosition,
                    myFpsPaint);
            drawYPosition += height;

            float lfps = canvas.myPerformedLogicalIterations * 1000f / delta;
            myFpsCanvas.drawText(
                    "lfps: " + lfps,
                    0,
                    drawYPosition,
                    myFpsPaint);
            drawYPosition += height;

            // Scales the count for display. For example, 2,345,678 gives main 2 and fraction
            // (345678 * 100) / 1000000 = 34, shown as "2.34M"; a fraction of 5 is padded to "05".
            // The remainder times 100 stays below 100,000,000, so it fits in an int.
            if (Texture.BoundPixels > 100000000)
            {
                myFpsCanvas.drawText("tp/f: " + (Texture.BoundPixels / 1000000) + "M", 0, drawYPosition, myFpsPaint);
            }
            else if (Texture.BoundPixels > 1000000)
            {
                int main = Texture.BoundPixels / 1000000;
                int fraction = ((Texture.BoundPixels % 1000000 * 100) / 1000000);
                String fractionString = fraction < 10 ? "0" + fraction : Integer.toString(fraction);
                myFpsCanvas.drawText("tp/f: " + main + "." + fractionString + "M", 0, drawYPosition, myFpsPaint);
            }
            else if (Texture.BoundPixels > 1000)
            {
                myFpsCanvas.drawText("tp/f: " + (Texture.BoundPixels / 1000) + "K", 0, drawYPosition, myFpsPaint);
            }
            else
            {
                myFpsCanvas.drawText("tp/f: " + Texture.BoundPixels, 0, drawYPosition, myFpsPaint);
            }

            // The previous overlay texture is disposed before a new one is created from the
            // repainted bitmap, so the GL textures do not pile up.
            if (myFpsTexture != null)
            {
                myFpsTexture.dispose();
            }

            myFpsTexture = Texture.createFromBitmap(myFpsBitmap);
            myFrameTime = System.currentTimeMillis();
            myFpsCount = 0;
            canvas.myPerformedLogicalIterations = 0;
        }

        if (myFpsTexture != null)
        {
            GL.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            GL.glEnable(GL10.GL_TEXTURE_2D);
            GL.glDisableClientState(GL10.GL_COLOR_ARRAY);
            myFpsTexture.bind(false);
            GL.glColor4f(0, 0, 0, 1);
            // Placed at the left drawing offset and vertically centred within InternalHeight.
            glex.glDrawTexfOES(
                BasicCanvas.ScreenDrawingOffsetX,
                BasicCanvas.ScreenDrawingOffsetY + (AbstractCanvas.InternalHeight - myFpsTexture.getHeight()) / 2,
                0,
                myFpsBitmap.getWidth(),
                myFpsBitmap.getHeight());
        }

        myFpsCount++;
    }

    ////////////////////////////////////////
    //
    //		GL synch stuff
    //
    public synchronized boolean isGLReady()
    {
        // Synchronized so that the flags written by the lifecycle callbacks on other threads are
        // seen consistently.
        return !mPaused && mHasSurface && mIsGLInitialized && mSurfaceInitialized && GL != null;
    }

    /**
     * If the surface is gone, it only wakes the thread waiting in onSurfaceDestroyed. Otherwise it
     * finishes EGL when paused, starts EGL when resumed, and creates the GL surface only if the
     * surface is valid, something has changed, EGL is running and the size is positive.
     */
    public synchronized void updateGLState(SurfaceHolder holder)
    {
        if (mHasSurface == false)
        {
            // Releases onSurfaceDestroyed's wait(), so surface teardown blocks until this side has
            // seen that the surface is gone.
            notifyAll();
        }
        else
        {
            if (mPaused == true && mIsGLInitialized == true)
            {
                mEglHelper.finish();
                mIsGLInitialized = false;
            }

            if (mPaused == false && mIsGLInitialized == false)
            {
                // A fresh EGL context needs a new surface, so the changed flag is raised and the
                // surface is marked not initialised.
                mEglHelper.start(myEglConfig);
                mIsGLInitialized = true;
                mSurfaceChanged = true;
                mSurfaceInitialized = false;
            }

            // todo: better handle situation with invalid surface
            if (holder.getSurface() == null || holder.getSurface().isValid() == false)
            {
                Log.e("!!! BAD - createSurface probably called with invalid surface (" +
                    (holder.getSurface() == null ? "surface is null" : "invalid surface") + ")");
            }

            if (holder.getSurface() != null &&
                holder.getSurface().isValid() == true &&
                (mSurfaceChanged == true || mSurfaceSizeChanged == true) &&
                mIsGLInitialized == true &&
                Width > 0 && Height > 0)
            {
                GL = (GL10) mEglHelper.createSurface(holder);
                GL11 = (GL11)GL;

                // Condition for pixel imperfect rendering
                if (Utils.isSoftwareRenderer())
                {
                	vertexOffset = 0.0f;
                }

                // Textures from the previous context are no longer valid, so every cached resource
                // and the overlay texture are marked for reload.
                ResourceManager.invalidateAll();
                if (myFpsTexture != null)
                {
                    myFpsTexture.invalidate();
                }

                rebuildShapes();
                setupOpenGL();

                // Set before the flushes because flushGraphics checks isGLReady; without this the
                // three calls would do nothing.
                mSurfaceInitialized = true;
                // Flush several times to clear the render buffers
                flushGraphics();
                flushGraphics();
                flushGraphics();

                // Cleared only after a successful setup, so a call that meets an invalid surface
                // or a zero size leaves the flags raised and a later call retries.
                mSurfaceChanged = false;
                mSurfaceSizeChanged = false;
            }
        }
    }

    /**
     * Sets fixed 2D state: no depth test, flat shading, dithering on, lighting off. The texture
     * matrix is scaled so that texture coordinates are divided by TEXTURE_SCALE_FACTOR.
     */
    private void setupOpenGL()
    {
        Log.d("GLGraphicsEx.setupOpenGL");
        GL.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

        GL.glClearColor(0, 0, 0, 1);
        GL.glShadeModel(GL10.GL_FLAT);
        GL.glDisable(GL10.GL_DEPTH_TEST);
        GL.glEnable(GL10.GL_TEXTURE_2D);

        GL.glEnable(GL10.GL_DITHER);
        GL.glDisable(GL10.GL_LIGHTING);

        GL.glMatrixMode(GL10.GL_TEXTURE);
        GL.glLoadIdentity();

        GL.glScalef(1f / TEXTURE_SCALE_FACTOR, 1f / TEXTURE_SCALE_FACTOR, 1);
        GL.glMatrixMode(GL10.GL_MODELVIEW);

        updateSize();
        updateGLClipping(myClip);

        GL.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * A texture coordinate equal to this value (16384) maps to 1.0 through the texture matrix set
     * in setupOpenGL.
     */
    public static final int TEXTURE_SCALE_FACTOR = 0x4000;

    /**
     * The viewport covers the physical screen, while the orthographic projection spans the virtual
     * size with top at 0, so drawing uses virtual coordinates with a top-left origin. BatchPainter
     * is told of the change. Blending uses ONE / ONE_MINUS_SRC_ALPHA, the premultiplied-alpha
     * form, and glColor4x with 0x10000 (1.0 in 16.16 fixed point) sets opaque white. Nothing
     * happens while ScreenConfig is null.
     */
    public void updateSize()
    {
        if (AbstractCanvas.ScreenConfig != null)
        {
            // OpenGL parameters
            GL.glViewport(0, 0, AbstractCanvas.ScreenWidth, AbstractCanvas.ScreenHeight);
            GL.glMatrixMode(GL10.GL_PROJECTION);
            GL.glLoadIdentity();

            GL.glOrthof(0, AbstractCanvas.VirtualScreenWidth, AbstractCanvas.VirtualScreenHeight, 0, 0, 1);
            BatchPainter.glProjectionChanged();

            GL.glShadeModel(GL10.GL_FLAT);
            GL.glEnable(GL10.GL_BLEND);
            GL.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            GL.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);

            GL.glEnable(GL10.GL_TEXTURE_2D);
            GL.glMatrixMode(GL10.GL_MODELVIEW);
            GL.glLoadIdentity();
        }
    }

    ////////////////////////////////////////
    //
    //		GL event handlers
    //
    public synchronized void onPause()
    {
        Log.d("GLGraphicsEx.onPause");
        mPaused = true;
    }

    public synchronized void onResume()
    {
        Log.d("GLGraphicsEx.onResume");
        mPaused = false;
    }

    /**
     * If a GL surface was set up, it blocks until updateGLState sees mHasSurface false and calls
     * notifyAll; an interrupt ends the wait quietly.
     */
    public synchronized void onSurfaceDestroyed()
    {
        Log.d("GLGraphicsEx.onSurfaceDestroyed");
        mHasSurface = false;
        if(mSurfaceInitialized)
        {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        mSurfaceInitialized = false;

    }

    /**
     * Zeroes the size so no GL surface is created until onResize reports the new dimensions.
     */
    public synchronized void onSurfaceCreated()
    {
        Log.d("GLGraphicsEx.onSurfaceCreated");
        mHasSurface = true;
        mSurfaceInitialized = false;
        Width = 0;
        Height = 0;
    }

    /**
     * Raises the size-changed flag so the next updateGLState recreates the GL surface at the new
     * size.
     */
    public synchronized void onResize(int width, int height)
    {
        Log.d("GLGraphicsEx.onResize: " + width + "x" + height);
        Width = width;
        Height = height;
        mSurfaceSizeChanged = true;
    }

    ////////////////////////////////////////
    //
    //		Drawing methods
    //
    public void pushClip()
    {
        myClipBackup.set(myClip);
    }

    public void popClip()
    {
        myClip.set(myClipBackup);
        updateGLClipping(myClip);
    }

    /**
     * Narrows the clip to the destination box, draws the whole texture in window coordinates with
     * the y axis flipped against Height, then restores the clip. For example, with Height 800, no
     * offset, a texture 64 high and y 100, the window y is 636. Because pushClip has one slot,
     * this replaces any backup the caller made.
     */
    public void drawImage(Texture texture, int x, int y, int width, int height)
    {
        if (isGLReady() == true)
        {
            texture.bind(true);
            pushClip();
            clipRect(x, y, width, height);

            ((GL11Ext)GraphicsEx.GL).glDrawTexfOES(
                BasicCanvas.ScreenDrawingOffsetX + x,
                Height - (BasicCanvas.ScreenDrawingOffsetY + texture.Height + y),
                0,
                texture.Width,
                texture.Height);
            popClip();
        }
    }

    /**
     * The drawn position is the destination plus the source offsets, and the clip set to the
     * destination box limits what appears.
     */
    public void drawImage(Texture texture, int src_x, int src_y, int dst_x, int dst_y, int width, int height)
    {
        if (isGLReady() == true)
        {
            texture.bind(true);
            pushClip();
            clipRect(dst_x, dst_y, width, height);

            ((GL11Ext)GraphicsEx.GL).glDrawTexfOES(
                BasicCanvas.ScreenDrawingOffsetX + dst_x + src_x,
                Height - (BasicCanvas.ScreenDrawingOffsetY + texture.Height + dst_y + src_y),
                0,
                texture.Width,
                texture.Height);
            popClip();
        }
    }

    /**
     * Loads the image by id from the images subfolder through ResourceManager, then draws it at
     * its natural size.
     */
    public void drawImage(short imageId, int x, int y)
    {
        Texture tex = ResourceManager.getImage(imageId, ResourceManager.IMAGES_SUBFOLDER, true);
        drawImage(tex, x, y, tex.Width, tex.Height);
    }

    public void drawImage(Texture img, int x, int y)
    {
        drawImage(img, x, y, img.getWidth(), img.getHeight());
    }
}
