/*
 * Holds one menu entry: a label with a left, right or centre layout, an optional inverse font used
 * when it is hovered, and a listener that receives key and pointer activations. paint and
 * getHeight share the same font-based spacing, so the height a menu reserves matches the wrapped
 * text that is drawn. Hovering is set from outside through onHover and onHoverEnded, and it
 * changes how paint marks the item.
 */
package LorlaTro.menus;

import LorlaTro.AbstractCanvas;
import LorlaTro.tools.java.MutableString;

import platforms.base.GraphicFont;
import platforms.base.GraphicsEx;
import platforms.base.ResourceManager;

public class MenuItem
{
	public static final int LAYOUT_LEFT = 0;

	public static final int LAYOUT_RIGHT = 1;

	public static final int LAYOUT_CENTER = 2;

	private String myLabel;

	private int myLayout;

	private IMenuItemListener myListener;

	private int myWidth;

	private int myHeight;

	private boolean myIsHovered = false;

	private boolean myIsSelectable;

	private GraphicFont myFont;

	protected GraphicFont myFontInverse;

	private boolean myUseFontInversing;

	/**
	 * Inversing stays off when there is no inverse font, whatever is requested.
	 */
	public void setUseFontInversing(boolean useFontInversing)
	{
		myUseFontInversing = useFontInversing && myFontInverse != null;
	}

	public MenuItem(String label, int layout, GraphicFont font, GraphicFont inverseFont)
	{
		this(label, layout, true, font, inverseFont);
	}

	public MenuItem(String label, int layout, boolean isSelectable, GraphicFont font)
	{
		this(label, layout, isSelectable, font, null);
	}

	/**
	 * Any layout value other than the three constants is rejected, and inversing starts on exactly
	 * when an inverse font is given.
	 */
	public MenuItem(String label, int layout, boolean isSelectable, GraphicFont font,
			GraphicFont inverseFont)
	{
		if (layout != LAYOUT_CENTER && layout != LAYOUT_LEFT && layout != LAYOUT_RIGHT)
		{
			throw new IllegalArgumentException(ResourceManager.Strings[52]);
		}
		setLabel(label);
		setLayout(layout);
		myIsSelectable = isSelectable;
		myFont = font;
		myFontInverse = inverseFont;
		myUseFontInversing = inverseFont == null ? false : true;
	}

	private void setLabel(String label)
	{
		myLabel = label;
	}

	public String getLabel()
	{
		return myLabel;
	}

	public void setLayout(int layout)
	{
		myLayout = layout;
	}

	public int getLayout()
	{
		return myLayout;
	}

	/**
	 * Sizes come from the chosen font's height; for height 16, the hover bars are 8 by 4 with a
	 * 2-pixel gap. A selectable item then loses 24 pixels of text width, 12 on each side, so the
	 * bars have room. With inversing, hovering fills a band inset width/40 on each side. Without
	 * it, two small bars are drawn beside the text; each layout case first moves x to the text's
	 * left edge for that purpose.
	 */
	public void paint(GraphicsEx g, int x, int y, int width)
	{
		GraphicFont currentFont;
		if (isSelectable() && myUseFontInversing && isHovered())
		{
			currentFont = myFontInverse;
		}
		else
		{
			currentFont = myFont;
		}

		int colorBackup = g.getColor();

		int rectWidth = currentFont.getHeight() / 2;
		int rectHeight = currentFont.getHeight() / 4;
		int rectGap = currentFont.getHeight() / 8;
		int maxTextWidth;
		int selectableGap;
		if (isSelectable())
		{
			maxTextWidth = width - (rectGap * 2 + rectWidth) * 2;
			selectableGap = (width - maxTextWidth) / 2;
		}
		else
		{
			maxTextWidth = width;
			selectableGap = 0;

		}
		MutableString displayedLabel = new MutableString().append(getDisplayedLabel());
		int textWidth = currentFont.stringWidth(displayedLabel, 0, maxTextWidth);
		// getHeight measures with myFont, while text is drawn with currentFont, which can be the
		// inverse font.
		int itemHeight = getHeight(width);
		if (myIsHovered && myUseFontInversing)
		{
			g.setColor(0xffff0000);
			g.fillRect(x + width / 40, y, width - width / 20, itemHeight);
		}
		switch (getLayout())
		{
		case LAYOUT_LEFT:
		{
			x += selectableGap;
			currentFont.draw(g, displayedLabel, x, y, maxTextWidth, 1000, GraphicFont.ALIGN_LEFT, true,
					true);
			break;
		}
		case LAYOUT_RIGHT:
		{
			currentFont.draw(g, displayedLabel, x + selectableGap, y, maxTextWidth, 1000,
					GraphicFont.ALIGN_RIGHT, true, true);
			x = x + width - textWidth - selectableGap;
			break;
		}
		case LAYOUT_CENTER:
		{
			currentFont.draw(g, displayedLabel, x + selectableGap, y, maxTextWidth, 1000,
					GraphicFont.ALIGN_CENTER, true, true);
			x = x + (width - textWidth) / 2;
			break;
		}
		}
		if (myIsHovered && !myUseFontInversing)
		{
			g.setColor(0xffff0000);
			g.fillRect(x - rectWidth - rectGap, y + (itemHeight - rectHeight) / 2, rectWidth,
					rectHeight);
			g.fillRect(x + textWidth + rectGap, y + (itemHeight - rectHeight) / 2, rectWidth,
					rectHeight);
		}

		g.setColor(colorBackup);
	}

	public void onHover()
	{
		myIsHovered = true;
	}

	public void onHoverEnded()
	{
		myIsHovered = false;
	}

	/**
	 * Both paint and getHeight use this text, so a subclass that overrides it stays consistent in
	 * size and drawing.
	 */
	protected String getDisplayedLabel()
	{
		return getLabel();
	}

	/**
	 * Only fire, left or right reach the listener, and the full key state is passed on so it can
	 * tell them apart.
	 */
	public void handleClick(int keyState)
	{
		boolean somePartPressed = (keyState & AbstractCanvas.FIRE_PRESSED) != 0;
		somePartPressed |= (keyState & AbstractCanvas.LEFT_PRESSED) != 0;
		somePartPressed |= (keyState & AbstractCanvas.RIGHT_PRESSED) != 0;
		if (somePartPressed && myListener != null)
		{
			myListener.handleStateChange(this, keyState);
		}
	}

	/**
	 * A pointer tap is reported as fire, and a listener must already be set.
	 */
	public void handlePointerEvent()
	{
		myListener.handleStateChange(this, AbstractCanvas.FIRE_PRESSED);
	}

	/**
	 * The label wrapped to the same text width paint uses, plus one gap above and one below.
	 */
	public int getHeight(int maxWidth)
	{
		int rectWidth = myFont.getHeight() / 2;
		int rectGap = myFont.getHeight() / 8;
		int maxTextWidth;
		if (isSelectable())
		{
			maxTextWidth = maxWidth - (rectGap * 2 + rectWidth) * 2;
		}
		else
		{
			maxTextWidth = maxWidth;
		}
		return myFont.stringHeight(new MutableString().append(getDisplayedLabel()), 0, maxTextWidth)
				+ rectGap * 2;
	}

	public boolean isHovered()
	{
		return myIsHovered;
	}

	public void setButtonListener(IMenuItemListener listener)
	{
		myListener = listener;
	}

	public boolean isSelectable()
	{
		return myIsSelectable;
	}
}
