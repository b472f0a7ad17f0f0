/*
 * Sums draw time per category and reports each category as a whole percentage of the frame, then
 * clears the sums.
 */
package platforms.Android.tools;

public class GLPerf {
	public static int SPRITE_DRAW = 0;
	public static int BACKGROUND_DRAW = 1;
	public static int FONT_DRAW = 2;
	
	private static int[] mCategories = new int[] {
		0, 0, 0
	};
	
	public static void addStat(int category, int time) {
		mCategories[category] += time;
	}
	
	/**
	 * totalTime must be nonzero. For example, a sprite sum of 30 with totalTime 120 gives "SPRITE:
	 * 25".
	 */
	public static String[] getFrameStats(int totalTime) {
		String[] res = new String[] {
			"SPRITE: " + mCategories[SPRITE_DRAW]*100/totalTime,
			"BG: " + mCategories[BACKGROUND_DRAW]*100/totalTime,
			"FONT: " + mCategories[FONT_DRAW]*100/totalTime
		};
		for (int i=0; i<mCategories.length; i++)
			mCategories[i] = 0;
		return res;
	}
}
