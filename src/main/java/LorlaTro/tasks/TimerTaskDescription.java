package LorlaTro.tasks;

import LorlaTro.tools.BasicSprite;

import platforms.base.IPoolable;

/**
 * A pending timer: which timer (TaskId) fires for which sprite after Time ms. Guaranteed-precision
 * timers cut the logic steps so they fire exactly on time. Pooled as type 4 by ResourceManager.
 */
public class TimerTaskDescription implements IPoolable
{
	public int TaskId;

	public int SpriteIndex;

	public BasicSprite Sprite;

	public long Time;

	public boolean GuaranteePrecision;

	public void resetToNew()
	{
		TaskId = 0;
		SpriteIndex = 0;
		Sprite = null;
		Time = 0;
		GuaranteePrecision = false;
	}
}
