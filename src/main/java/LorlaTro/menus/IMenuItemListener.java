package LorlaTro.menus;

/**
 * Notified when a menu item is activated; event is the key state, or 256 for a tap.
 */
public interface IMenuItemListener
{
	public void handleStateChange(MenuItem item, int event);
}
