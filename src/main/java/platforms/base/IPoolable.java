package platforms.base;

/**
 * Interfaces for objects that can be pooled.
 */
public interface IPoolable
{
	/**
	 * Type codes that tell which kind of pooled object an instance is.
	 */
	public static final int TYPE_PHYSICAL_SPRITE = 0;
	public static final int TYPE_MOVABLE_SPRITE = 1;
	public static final int TYPE_BASIC_SPRITE = 2;
	public static final int TYPE_CANVAS_MANAGER = 3;
	public static final int TYPE_TIMER_TASK_DESCRIPTION = 4;

	/**
	 * Must reset the object to the state when it was
	 * created within the new() operator.
	 */
	public void resetToNew();
}
