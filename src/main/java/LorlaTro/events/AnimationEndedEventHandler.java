/*
 * Queues animation-ended notices as flat (sprite index, animation) pairs in one int vector and
 * drains them on the next update, pointing the shared Variables sprite slots at each queued sprite
 * in turn before clearing the queue.
 */
package LorlaTro.events;

import LorlaTro.BasicCanvas;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.IUpdatable;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.Variables;

public class AnimationEndedEventHandler implements IUpdatable {

	/**
	 * Pairs are stored flattened as [spriteIndex, animation, spriteIndex, animation, ...]; update
	 * depends on this even/odd layout, so entries must always be added two at a time.
	 */
	private IntVector mDispatchQueue;

	public static final AnimationEndedEventHandler Instance = new AnimationEndedEventHandler();

	private AnimationEndedEventHandler() {
		mDispatchQueue = new IntVector();
	}

	public void enqueueEvent(final BasicSprite sprite, int animation) {
		GameManager myManager = BasicCanvas.Canvas.Manager;

		// Stores the animation ended event to be dispatched on the next update
		mDispatchQueue.addElement(myManager.getSpriteIndex(sprite));
		mDispatchQueue.addElement(animation);
	}

	@Override
	public void update(long timeElapsed) {
		GameManager myManager = BasicCanvas.Canvas.Manager;

		int size = mDispatchQueue.ItemCount;
		final int[] array = mDispatchQueue.Array;

		// Steps by 2 to read one pair per pass; for example the queue [7, 3, 9, 1] gives sprite 7
		// with animation 3, then sprite 9 with animation 1.
		for (int i = 0; i < size; i += 2) {
			Variables.groupElementIndex = array[i];
			Variables.firstSprite = Variables.groupElementIndex;

			int animation = array[i + 1];

			myManager.getSprite(Variables.firstSprite);
		}

		// Emptied after the loop so each queued event is handled in exactly one update.
		mDispatchQueue.removeAllElements();
	}

	@Override
	public boolean isFrozen() {
		return false;
	}

	@Override
	public void setFrozen(boolean frozen) {
	}

	public String getProfilingStatistics() {
		return null;
	}

}
