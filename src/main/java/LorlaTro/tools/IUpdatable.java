package LorlaTro.tools;

/**
 * Anything the game loop advances each logical step. A frozen object is skipped by its owner.
 */
public interface IUpdatable
{
	public void update(long timeElapsed);

	public boolean isFrozen();

	public void setFrozen(boolean frozen);
}
