/*
 * Connects an Android SurfaceView to the game: surface lifecycle and size changes go to the shared
 * GraphicsEx renderer, and key and touch input go to the BasicCanvas logic singleton. The
 * constructor picks a touch dispatcher by API level, registers the view as its own surface
 * callback, and reads the activity's declared orientation. The first surfaceCreated starts the
 * logic. Until then, touch events are dropped and size changes reach only the renderer. Each touch
 * is converted through Defines.screenToInternal, which leaves its result in the shared
 * Defines.TransformedCoords array, and the dispatcher reads that array immediately afterwards.
 */
package platforms.Android;

import LorlaTro.BasicCanvas;
import LorlaTro.tools.Defines;
import LorlaTro.tools.Log;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import platforms.base.GraphicsEx;

public class Canvas extends SurfaceView implements SurfaceHolder.Callback {
	private BasicCanvas mLogic;
	/**
	 * Set after the first surfaceCreated, so BasicCanvas is initialized and started once even when
	 * the surface is destroyed and recreated.
	 */
	private boolean mStarted;
	private SurfaceHolder mHolder;

	private GraphicsEx mGraphics;
	private TouchDispatcher mTouchDispatcher;

	private Context	mContext;

	private boolean	mIsTracking	= false;

	public Canvas(Context context) {
		super(context);

		mContext = context;
		createTouchDispatcher();
		init();
		setFocusableInTouchMode(true);
		requestFocus();
		
		// Attempt to resolve main activity class
		// This is necessary because each game can have different screen orientation
        try {
        	PackageManager pm = context.getPackageManager();
        	if (pm != null) {
        		// Reads the manifest entry of the LorlaTro activity so size changes can be
        		// checked against its declared orientation.
        		ActivityInfo activity = pm.getActivityInfo(new ComponentName(context, LorlaTro_2.class), 0);
        		if (activity != null) {
        			// Field initializers run right after super(context), before this body, so this
        			// value is not overwritten by the portrait default declared below.
        			mOrientation = activity.screenOrientation;
        		}
        	}
        } catch (PackageManager.NameNotFoundException e) {
        	// On failure mOrientation keeps its portrait default, so surfaceChanged then accepts
        	// only sizes with width <= height.
        	Log.e("Cannot resolve main game activity for sake of orientation query!", e);
        }
	}

	private void createTouchDispatcher() {
		// Build.VERSION.SDK is a string and is parsed here. Devices below ECLAIR_MR1 get the
		// single-pointer dispatcher, which always reports pointer id 0.
		final int apiLevel = Integer.parseInt(Build.VERSION.SDK);

		if (apiLevel < Build.VERSION_CODES.ECLAIR_MR1)
			mTouchDispatcher = new CupcakeTouchDispatcher();
		else
			mTouchDispatcher = new EclairTouchDispatcher();
	}

	private void init() {
		mHolder = getHolder();
		// Registers this view so the holder delivers surfaceCreated, surfaceChanged and
		// surfaceDestroyed to it.
		mHolder.addCallback(this);

		// Create OpenGL surface view
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

		mGraphics = GraphicsEx.getInstance();

		// Runs before any surface exists, so the shared renderer starts in the same state it has
		// after a surface is destroyed.
		mGraphics.onSurfaceDestroyed();
	}
	
	public void onSizeChanged() {
		// Copies the static drawing offsets from BasicCanvas into the renderer before it
		// recomputes its size.
		mGraphics.DrawOffsetX = BasicCanvas.ScreenDrawingOffsetX;
		mGraphics.DrawOffsetY = BasicCanvas.ScreenDrawingOffsetY;
		mGraphics.updateSize();
	}

	/** Screen orientation declared for the main game activity */
	private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Example: with landscape declared, 800x480 is accepted and 480x800 ignored. With any
		// other orientation, 480x800 is accepted and a square 600x600 also passes.
		boolean sizeChangeIsApplicable;
		// Accept size changes only in orientation that is relevant for this specific version of the game
		if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			// Screen for this game should be in landscape
			sizeChangeIsApplicable = (width > height);
		} else {
			// Screen for this game should be in portrait
			sizeChangeIsApplicable = (width <= height);
		}
	
		if (sizeChangeIsApplicable) {
			mGraphics.onResize(width, height);
			// mLogic stays null until the first surfaceCreated, so an earlier size change updates
			// only the renderer.
			if (mLogic != null)
				mLogic.sizeChanged(width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mGraphics.onSurfaceCreated();

		// Later surface recreations only notify the renderer and keep the running logic.
		if (mStarted == false) {
			BasicCanvas.init(this);
			mLogic = BasicCanvas.getInstance();
			mLogic.start();

			mStarted = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mGraphics.onSurfaceDestroyed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent aEvent) {
		// MENU and BACK both raise a pause event and return true, so the default handling for
		// these keys is not run. Every other key goes to super and returns its result.
		boolean consumed = true;

		switch (keyCode) {
		default:
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (BasicCanvas.Canvas != null) {
					BasicCanvas.Canvas.onPauseEvent();
				}
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (BasicCanvas.Canvas != null) {
					BasicCanvas.Canvas.onPauseEvent();
				}
			} else {
				consumed = super.onKeyDown(keyCode, aEvent);
			}
			break;
		}

		return consumed;
	}

	public void clearScreen() {
		mGraphics.clearScreen();
	}

	public void flushGraphics() {
		mGraphics.flushGraphics();
	}

	public GraphicsEx getBackbufferGraphics() {
		return mGraphics;
	}

	public void setViewPort(int x, int y, int w, int h) {
		mGraphics.setViewPort(x, y, w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events that arrive before the logic starts are dropped, but true is still returned so
		// the view keeps receiving the gesture.
		if (mLogic != null) {
			mTouchDispatcher.onTouchEvent(event);
		}

		return true;
	}
	
	public void handleGraphicsEvents() {
		mGraphics.updateGLState(getHolder());
	}

	public boolean isRendererReady() {
		return mGraphics.isGLReady();
	}
	
	public void onPause() {
		mGraphics.onPause();
	}
	
	public void onResume() {
		mGraphics.onResume();
	}

	abstract private class TouchDispatcher {
		public abstract void onTouchEvent(MotionEvent event);
	}

	private class CupcakeTouchDispatcher extends TouchDispatcher {
		@Override
		public void onTouchEvent(MotionEvent ev) {
			// Uses only the primary pointer's coordinates and reports every event as pointer 0.
			// Other action codes are ignored.
			Defines.screenToInternal((int) ev.getX(), (int) ev.getY(), 0, 0);

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLogic.pointerPressed(Defines.TransformedCoords[0], Defines.TransformedCoords[1], 0);

				break;
			case MotionEvent.ACTION_UP:
				mLogic.pointerReleased(Defines.TransformedCoords[0], Defines.TransformedCoords[1], 0);

				break;
			case MotionEvent.ACTION_MOVE:
				mLogic.pointerDragged(Defines.TransformedCoords[0], Defines.TransformedCoords[1], 0);
				break;
			}
		}

	}

	private class EclairTouchDispatcher extends TouchDispatcher {

		@Override
		public void onTouchEvent(MotionEvent event) {

			int pointerCount = event.getPointerCount();
			// The pointer index sits in the action's upper bits. Example: action 0x0105 gives
			// index 1 with ACTION_POINTER_DOWN.
			int index = ((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			// The logic receives the pointer id, not the index. Ids stay stable while other
			// fingers go down or up.
			int pointerID = event.getPointerId(index);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				Defines.screenToInternal((int) event.getX(index), (int) event.getY(index), 0, 0);
				mLogic.pointerPressed(Defines.TransformedCoords[0], Defines.TransformedCoords[1],
						pointerID);
			}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP: {
				Defines.screenToInternal((int) event.getX(index), (int) event.getY(index), 0, 0);
				mLogic.pointerReleased(Defines.TransformedCoords[0], Defines.TransformedCoords[1],
						pointerID);
			}
				break;
			case MotionEvent.ACTION_MOVE:
				// A MOVE event carries every active pointer, so each pointer is converted and
				// reported with its own id.
				for (int i = 0; i < pointerCount; i++) {
					Defines.screenToInternal((int) event.getX(i), (int) event.getY(i), 0, 0);
					mLogic.pointerDragged(Defines.TransformedCoords[0], Defines.TransformedCoords[1],
							event.getPointerId(i));
				}
				break;
			}

		}
	}
}
