/*
 * Holds game-wide constants and shared static state, and the helpers that convert between rounded
 * integers, fixed-point numbers and the internal, logical and screen coordinate systems. A
 * fixed-point number stores PRECISION units per whole unit. The coordinate helpers write into the
 * shared TransformedCoords array instead of returning values, so a caller must read the slots it
 * needs before the next conversion overwrites them. updateLogicalToInternalRatios must run after
 * AbstractCanvas sets its logical and internal sizes, and before any internal/logical conversion,
 * because those conversions multiply by the ratios it stores.
 */
package LorlaTro.tools;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;

import platforms.base.GraphicsEx;

public final class Defines
{
	public static final boolean HAS_MAIN_MENU = false;
	public static final int MAIN_MENU_LEVEL = 2;
	public static final int FIRST_GAME_LEVEL = 2;
	
	/**
	 * One whole unit equals 2880 fixed-point units. PRECISION_SQUARED is a long so that products
	 * with it stay in long arithmetic.
	 */
	public static final int PRECISION = 2880;
	public static final long PRECISION_SQUARED = (long)PRECISION * (long)PRECISION; 
	
	public static final int JUMP_UPDATE_RATE = 1000;
	public static final int JUMP_UPDATE_RATE_SQUARED = JUMP_UPDATE_RATE * JUMP_UPDATE_RATE;
	
	public static final int UPDATE_RATE = 1000;
	
	
	public static final int DIP = 160;					//reference dpi for dip conversions
	
	//transform coordinates
	public static final int TRANS_X = 0;
	public static final int TRANS_Y = 1;
	public static final int TRANS_W = 2;
	public static final int TRANS_H = 3;
	public static final int TRANS_AUX_W = 4;
	public static final int TRANS_AUX_H = 5;
	
	//multipliers in fixed point fractional numbers
	public static int LogicalToInternalWidthRatio = 0;
	public static int LogicalToInternalHeightRatio = 0;
	
	//inherit from canvas internal size
	public static long InternalToLogicalWidthRatio = 0;
	public static long InternalToLogicalHeightRatio = 0;
	
	public static int SpriteCounter = 0;
	
	//keys
	public static boolean KeysEnabled = true;
	public static int KeyMask = 0;
	public static int UpcomingKeyMask = 0;	//for multiple-press detection
	
	//transformation
	public static GraphicsEx TargetGraphics = null;
	/**
	 * Output slots of every conversion, indexed by the TRANS_* constants.
	 */
	public static final int[] TransformedCoords = new int[6];
	
	/**
	 * Rounds half away from zero to whole units. 4320 (1.5) gives (4320+1440)/2880 = 2, and -4320
	 * gives -5760/2880 = -2. Zero gives -1440/2880 = 0 because Java division truncates.
	 */
	public static final int unPrecise(long value) {return (int)((value > 0 ? value + PRECISION / 2 : value - PRECISION / 2) / PRECISION);}
	
	public static final long unPreciseLong(long value) {return (value > 0 ? value + PRECISION / 2 : value - PRECISION / 2) / PRECISION;}
	
	/**
	 * Returns the size of the fractional part with the sign dropped, so -4000 gives 1120.
	 */
	public static final int preciseFraction(long value) {return (int)(SuperMath.abs(value) % PRECISION);}
	
	public static final void internalToScreen(int x, int y) {internalToScreen(x, y, 0, 0);}
	
	/**
	 * With no TargetGraphics only X and Y are zeroed, and W and H keep whatever an earlier call
	 * left. Otherwise the position is only shifted by the draw offset, with no scaling.
	 */
	public static final void internalToScreen(int x, int y, int w, int h)
	{
		if (TargetGraphics == null)
		{
			TransformedCoords[TRANS_X] = 0;
			TransformedCoords[TRANS_Y] = 0;
		}
		else
		{
			TransformedCoords[TRANS_X] = x;
			TransformedCoords[TRANS_Y] = y;
			TransformedCoords[TRANS_W] = w;
			TransformedCoords[TRANS_H] = h;
			TransformedCoords[TRANS_X] += TargetGraphics.DrawOffsetX;
			TransformedCoords[TRANS_Y] += TargetGraphics.DrawOffsetY;
		}
	}
	
	/**
	 * The aux slots are set even when TargetGraphics is null.
	 */
	public static final void internalToScreen(int x, int y, int w, int h, int auxw, int auxh)
	{
		internalToScreen(x, y, w, h);
		TransformedCoords[TRANS_AUX_W] = auxw;
		TransformedCoords[TRANS_AUX_H] = auxh;
	}
	
	/**
	 * Applies no rotation or size swap and gives the same result as the four-argument
	 * internalToScreen.
	 */
	public static final void internalToScreenRotatedSize(int x, int y, int w, int h)
	{
		internalToScreen(x, y, w, h);
	}
	
	/**
	 * Works in the reverse order of internalToScreen: it scales first by PRECISION /
	 * ScreenDrawingScaleRatio, then removes the draw offset.
	 */
	public static final void screenToInternal(int x, int y, int w, int h)
	{
		if (TargetGraphics == null)
		{
			TransformedCoords[TRANS_X] = 0;
			TransformedCoords[TRANS_Y] = 0;
		}
		else
		{
			TransformedCoords[TRANS_X] = x;
			TransformedCoords[TRANS_Y] = y;
			TransformedCoords[TRANS_X] = TransformedCoords[TRANS_X] * PRECISION / BasicCanvas.ScreenDrawingScaleRatioX;
			TransformedCoords[TRANS_Y] = TransformedCoords[TRANS_Y] * PRECISION / BasicCanvas.ScreenDrawingScaleRatioY;
			
			TransformedCoords[TRANS_X] -= TargetGraphics.DrawOffsetX;
			TransformedCoords[TRANS_Y] -= TargetGraphics.DrawOffsetY;
		}		
	}
	
	// the logical canvas is 800x480 in PRECISION units
	public static final void updateLogicalToInternalRatios() {
		// Integer division, so the ratio is truncated. If LogicalWidth is 2304000 and
		// InternalWidth is 1280, the ratio is 1800.
		LogicalToInternalWidthRatio = AbstractCanvas.LogicalWidth / AbstractCanvas.InternalWidth;
		LogicalToInternalHeightRatio = AbstractCanvas.LogicalHeight / AbstractCanvas.InternalHeight;
		
		// Kept scaled by PRECISION_SQUARED to keep the fraction. With the same sizes,
		// 1280*8294400/2304000 = 4608, which is 1.6 times PRECISION.
		InternalToLogicalWidthRatio = (AbstractCanvas.InternalWidth * PRECISION_SQUARED) / AbstractCanvas.LogicalWidth;
		InternalToLogicalHeightRatio = (AbstractCanvas.InternalHeight * PRECISION_SQUARED) / AbstractCanvas.LogicalHeight;
		
		Log.d("LogicalToInternalWidthRatio = "+LogicalToInternalWidthRatio);
		Log.d("LogicalToInternalHeightRatio = "+LogicalToInternalHeightRatio);
		Log.d("InternalToLogicalWidthRatio = "+InternalToLogicalWidthRatio);
		Log.d("InternalToLogicalHeightRatio = "+InternalToLogicalHeightRatio);
	}
	
	// Multi-screen compatibility functions
	// set of functions for conversion between internal and logical
	// coordinate systems used in tools, BasicSprite, etc.
	public static final int internalToLogicalX(int x) {return x * LogicalToInternalWidthRatio;}
	/**
	 * Multiplies by the truncated ratio from updateLogicalToInternalRatios, so the results are
	 * exact only when the sizes divide evenly.
	 */
	public static final int internalToLogicalY(int y) {return y * LogicalToInternalHeightRatio;}
	/**
	 * Undoes the PRECISION_SQUARED scaling. With ratio 4608, x = 2304000 gives 1280. roundup adds
	 * PRECISION-1 first, so a partial unit rounds up instead of down.
	 */
	public static final int logicalToInternalX(int x, boolean roundup) {
		return (int)(((roundup == true) ? x + PRECISION - 1 : x) * InternalToLogicalWidthRatio / PRECISION_SQUARED);
	}
	public static final int logicalToInternalY(int y, boolean roundup) {
		return (int)(((roundup == true) ? y + PRECISION - 1 : y) * InternalToLogicalHeightRatio / PRECISION_SQUARED);
	}
	
	/**
	 * Both conversions round up: at 240 DPI, pos 100 gives 67 dip, and 10 dip gives 15.
	 */
	public static int toDip(int pos) {return (pos * Defines.DIP + AbstractCanvas.DPI - 1) / AbstractCanvas.DPI;	}
	public static int fromDip(int dip) {return ((AbstractCanvas.DPI * dip) + Defines.DIP - 1) / Defines.DIP;}
	
	/**
	 * True when both are null, or when both are non-null and o1.equals(o2). Only o1's equals is
	 * consulted.
	 */
	public static final boolean isNullOrEquals(Object o1, Object o2) {
		return ((o1 == null) == (o2 == null)) && (o1 == null || o1.equals(o2));
	}
	
    public static boolean showHighScores = false;
    
    public static int hasWallet = 0;
    public static int isDalrodexCompatible = 0;
    public static int isDalrodexInstalled = 0;
    /**
     * Configuration compares this marker with the saved record, so changing it makes the saved
     * settings be discarded on the next load.
     */
    public static String COMPILATION_GUID = "4045405b-9208-4637-bb6c-c4b88866adae";
}
