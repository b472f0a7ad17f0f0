package LorlaTro.menus;

import LorlaTro.AbstractCanvas;
import LorlaTro.tools.ConstantTiledBackground;
import LorlaTro.tools.TiledBackground;

import java.util.Vector;

import platforms.base.GraphicFont;
import platforms.base.GraphicsEx;

/**
 * A screen with a column of menu items, centred vertically in its content area. A touch hovers
 * the selectable item under the finger; releasing on a selectable item activates it (state 256).
 * Up and down keys move the hover, and fire, left and right go to the hovered item. The menu grows
 * taller when its items do not fit the given height.
 */
public class BasicMenu extends BasicScreen
{
	/** Room whose tiled background enableBackground() draws behind the items. */
	public static int InGameMenuBgRoomNumber = 0;

	private final Vector<MenuItem> myItems = new Vector<MenuItem>();

	private TiledBackground myBackground = null;

	/**
	 * The two values after the size (2, 1 for menus, 3, 2 for the hidden menu) came from the
	 * original layout options; the layout here is always a centred column.
	 */
	public BasicMenu(int x, int y, int width, int height, int layout, int style, int flags,
			AbstractCanvas canvas, GraphicFont font)
	{
		super(x, y, width, height, flags, canvas, font);
	}

	public void appendItem(MenuItem item)
	{
		myItems.addElement(item);
	}

	public void clearItems()
	{
		myItems.removeAllElements();
	}

	public int getItemCount()
	{
		return myItems.size();
	}

	public MenuItem getHoveredItem()
	{
		for (int i = 0; i < myItems.size(); i++)
		{
			if (myItems.elementAt(i).isHovered())
				return myItems.elementAt(i);
		}
		return null;
	}

	/**
	 * Draws the room InGameMenuBgRoomNumber, clipped to the menu, behind the items.
	 */
	public void enableBackground()
	{
		if (myBackground != null)
		{
			myBackground.dispose();
		}
		myBackground = ConstantTiledBackground.CreateInstance(InGameMenuBgRoomNumber);
	}

	public int getHeight()
	{
		return Math.max(super.getHeight(), getItemsHeight() + getPadding() * 2 + getSoftKeyBarHeight());
	}

	private int getPadding()
	{
		return myFont.getHeight() / 2;
	}

	private int getItemsHeight()
	{
		int height = 0;
		for (int i = 0; i < myItems.size(); i++)
		{
			height += myItems.elementAt(i).getHeight(getWidth());
		}
		return height;
	}

	private int getItemsTop()
	{
		return getYForChild() + (getHeightForChild() - getItemsHeight()) / 2;
	}

	/** The item whose row holds the point, or null. */
	private MenuItem getItemAt(int x, int y)
	{
		if (x < getX() || x >= getX() + getWidth())
			return null;
		int top = getItemsTop();
		for (int i = 0; i < myItems.size(); i++)
		{
			MenuItem item = myItems.elementAt(i);
			int bottom = top + item.getHeight(getWidth());
			if (y >= top && y < bottom)
				return item;
			top = bottom;
		}
		return null;
	}

	public void paint(GraphicsEx g)
	{
		if (!isVisible())
			return;
		super.paint(g);
		if (myBackground != null)
		{
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.clipRect(getX(), getY(), getWidth(), getHeightForChild());
			// The layer's first column and row are map cell -1, so it starts one cell up and left.
			myBackground.getTiledLayer().setPosition(getX() - myBackground.getCellWidth(),
					getY() - myBackground.getCellHeight());
			myBackground.getTiledLayer().paint(g);
			g.flushPendingGraphics();
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		int width = getWidth();
		int y = getItemsTop();
		for (int i = 0; i < myItems.size(); i++)
		{
			MenuItem item = myItems.elementAt(i);
			item.paint(g, getX(), y, width);
			y += item.getHeight(width);
		}
	}

	protected void handlePointerState(int x, int y, boolean isRelease)
	{
		MenuItem touched = getItemAt(x, y);
		if (touched != null && !touched.isSelectable())
			touched = null;
		for (int i = 0; i < myItems.size(); i++)
		{
			MenuItem item = myItems.elementAt(i);
			if (item == touched && !isRelease)
				item.onHover();
			else
				item.onHoverEnded();
		}
		// Called after the loop: the listener may change this menu or the screen stack.
		if (touched != null && isRelease)
		{
			touched.handlePointerEvent();
		}
	}

	protected void handleKeyState(int keyStates)
	{
		if ((keyStates & (AbstractCanvas.UP_PRESSED | AbstractCanvas.DOWN_PRESSED)) != 0)
		{
			moveHover((keyStates & AbstractCanvas.UP_PRESSED) != 0 ? -1 : 1);
		}
		else
		{
			MenuItem item = getHoveredItem();
			if (item != null)
				item.handleClick(keyStates);
		}
	}

	/** Moves the hover to the next selectable item in the direction, wrapping around. */
	private void moveHover(int direction)
	{
		int count = myItems.size();
		MenuItem current = getHoveredItem();
		int index = current == null ? (direction > 0 ? -1 : count) : myItems.indexOf(current);
		for (int step = 0; step < count; step++)
		{
			index = (index + direction + count) % count;
			MenuItem item = myItems.elementAt(index);
			if (item.isSelectable())
			{
				if (current != null)
					current.onHoverEnded();
				item.onHover();
				return;
			}
		}
	}
}
