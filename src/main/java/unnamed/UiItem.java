/*
 * Base class for drawable menu items, linked into their owner MenuScreen, that holds cached sizes,
 * state flags, commands and four colour slots. Sizes are computed lazily: getHeight and getWidth
 * call the subclass layout only while the cache holds -2, and setHidden resets it. Colours come
 * from PALETTE through applyTheme, using the palette row named by config 106, and are read back by
 * getColor, setColorFor and drawArrow. A hidden item reports zero size and is never enabled,
 * focusable or visible.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class UiItem 
{
	// Colour table: one row per palette, four colour slots per state
	public static final int[][] PALETTE = new int[][] { { -1, 0xe20074, 0x333333, 0xffffff, 0x666666, 0xec008c, 0xffffff, 0xffffff, 0xa5e0f8, 0xec008c, 0x0, 0xffffff, 0xf8bb91, 0xec008c, 0x0, 0xffffff, -1, -1, 0x333333, 0x333333, 0x666666, 0xec008c, 0xffffff, 0xffffff}, { -1, 0xe20074, 0x333333, 0xffffff, 0x666666, 0xec008c, 0xffffff, 0xffffff, 0xe7d882, 0xec008c, 0x0, 0xffffff, 0xf8bb91, 0xec008c, 0x0, 0xffffff, -1, -1, 0x333333, 0x333333, 0x999999, 0xec008c, 0x0, 0xffffff}, { -1, 0xe20074, 0x333333, 0xffffff, 0x666666, 0xec008c, 0xffffff, 0xffffff, 0x90c6a9, 0xec008c, 0x0, 0xffffff, 0xf8bb91, 0xec008c, 0x0, 0xffffff, -1, -1, 0x333333, 0x333333, 0xcccccc, 0xec008c, 0x0, 0xffffff}};
	/**
	 * MenuScreen that setHidden notifies; it may be null, in which case hiding only updates local
	 * state.
	 */
	public MenuScreen owner;	
	public UiItem prev;
	public UiItem next;
	public int x;
	public int y;
	/**
	 * Per-slot indexes read by getIndex. An entry of -1 in focusedIndexes falls back to the normal
	 * index.
	 */
	public int[] indexes;
	public int[] focusedIndexes;
	public Command defaultCommand;
	public Command secondaryCommand;
	public int padding;
	public short kind;
	public String text;
	public int cachedHeight;
	public int cachedWidth;
	public StringBuffer buffer;
	public Font textFont;
	public String hint;
	public int align;
	public int focusTextColor;
	public int textColor;
	public int focusBorderColor;
	public int borderColor;
	public boolean hidden;
	public boolean enabled;
	public boolean visible;
	public short stateFlags;
	public boolean autoScroll;
	public boolean dirty;
	public boolean locked;	
	public int timeoutMs;
	/**
	 * Starts at -1 until resetTimeout sets it to now plus timeoutMs.
	 */
	public long deadline;
	public boolean painted;
	public boolean focusable;
	public boolean active;

	public UiItem() 
	{
		padding = 4;
		// -2 marks a size as not yet computed. getHeight and getWidth then call layout, and
		// setHidden resets it.
		cachedHeight = cachedWidth = -2;
		textFont = MenuScreen.defaultFont();
		hint = null;
        align = 0;
        hidden = false;
        enabled = true;
        visible = true;
        stateFlags = 0;
        autoScroll = true;
        dirty = false;
        locked = false;
		timeoutMs = 1000;
		deadline = -1;
        painted = false;
        focusable = false;
        active = true;		
		
		this.indexes = null;
		this.focusedIndexes = null;
		this.defaultCommand = null;
		this.secondaryCommand = null;
		// Runs after the defaults above and reads config 106, so the colour fields start from
		// entries 0 to 3 of the current theme's row.
		applyTheme(0);
	}

	public final void setCommands(Command defCommand, Command altCommand) {
		this.defaultCommand = defCommand;
		this.secondaryCommand = altCommand;
	}

	public final void setIndexArrays(int[] normalIndexes, int[] focusedIndexes) {
		this.indexes = normalIndexes;
		this.focusedIndexes = focusedIndexes;
	}

	public Command getDefaultCommand() {
		return null;
	}

	public Command[] getCommands() {
		return null;
	}

	/**
	 * A hidden item gives 0 without running layout. Otherwise layout runs only while the cache
	 * still holds -2, and the value returned is whatever layout stored.
	 */
	public final int getHeight() 
	{
		if (!hidden) 
		{
			if (cachedHeight == -2) 
			{
				layout();
			}
			return cachedHeight;
		}

		return 0;
	}

	public final int getWidth() 
	{
		if (!hidden) 
		{
			if (cachedWidth == -2) 
			{
				layout();
			}
			return cachedWidth;
		}
		return 0;
	}

	public abstract void layout();

	public abstract void paint(Graphics graphics, boolean cursor);

	public boolean onKeyPressed(int keyCode) 
	{
		return false;
	}

	public boolean onKeyReleased(int keyCode) 
	{
		return false;
	}

	public boolean onKeyRepeated(int keyCode) 
	{
		return false;
	}

	public boolean onCommandFired(Command command) 
	{
		return false;
	}

	public abstract void setFocused(boolean focused);

	/**
	 * Slots 0 to 2 return the border, focused border and text colours. Any other slot, not only 3,
	 * returns the focused text colour.
	 */
	public final int getColor(int slot) 
	{
		switch (slot) 
		{
			default:
				return this.focusTextColor;
		
			case 0:
				return this.borderColor;
		
			case 1:
				return this.focusBorderColor;
		
			case 2:
				return this.textColor;
		}
	}

	public void onPress(int key) 
	{
	}

	public void onLayout(int key) 
	{
	}

	public UiItem getNextItem()
	{
		return null;
	}

	/**
	 * Example: with indexes {5} and focusedIndexes {7}, slot 0 gives 7 when focused and 5
	 * otherwise, and slot 1 unfocused gives -1.
	 */
	public final int getIndex(int slot, boolean focused) 
	{
		if ((this.indexes != null) && (slot >= 0)) 
		{
			int normalIndex = -1;
			if (slot < this.indexes.length) 
			{
				normalIndex = this.indexes[slot];
			}
			// With focused set, focusedIndexes is read at slot and must be long enough. A -1 there
			// falls back to the normal index.
			if (!focused || this.focusedIndexes == null || this.focusedIndexes[slot] == -1) 
			{
				return normalIndex;
			}

			return this.focusedIndexes[slot];
		} 
		else 
		{
			return -1;
		}
	}

	public final void setFontSize(int fontKind) 
	{
		this.textFont = MenuScreen.getFont(fontKind);
	}

	/**
	 * Reads entry slot*4+state of one row; for example, slot 2 with state 1 reads entry 9. An
	 * index past the row's 24 entries yields 0x333333, but paletteIndex must be 0 to 2 because
	 * PALETTE has three rows.
	 */
	public static final int getPaletteColor(int state, int slot, int paletteIndex) 
	{
		int[] palette = PALETTE[paletteIndex];
		if (palette != null) 
		{
			slot = (slot << 2) + state;
			if (slot < palette.length) 
			{
				return palette[slot];
			}
		}
		return 0x333333;
	}

	public final boolean isEnabled() 
	{
		if (!this.hidden) 
		{
			return this.enabled;
		}
		return false;
	}

	public final boolean isFocusable() 
	{
		if (!this.hidden) 
		{
			return this.focusable;
		}
		return false;
	}

	public final boolean isVisible() 
	{
		if (!this.hidden) 
		{
			return this.visible;
		}
		return false;
	}

	/**
	 * true returns defaultCommand and false returns secondaryCommand.
	 */
	public Command getCommandFor(boolean isLeft) 
	{
		if (isLeft == false) 
		{
			return this.secondaryCommand;
		}
		return this.defaultCommand;
	}

	/**
	 * With the default timeoutMs of 1000, the deadline is one second from now.
	 */
	public final void resetTimeout() 
	{
		deadline = System.currentTimeMillis() + timeoutMs;
	}

	/**
	 * Passes the loop slot as getPaletteColor's state and state as its slot, so the entry read is
	 * state*4+slot. For state 1, entries 4 to 7 fill the border, focused border, text and focused
	 * text colours.
	 */
	public final void applyPalette(int state, int paletteIndex) 
	{
		for (int slot = 0; slot < 4; slot++) 
		{
			setColorSlot(getPaletteColor(slot, state, paletteIndex), slot);
		}
	}

	public final void applyTheme(int state) 
	{
		applyPalette(state, ImpsClient.getIntConfig((short) 106));
	}

	public final void setColorSlot(int colorValue, int slot) 
	{
		switch (slot) 
		{
			case 0:
				this.borderColor = colorValue;
				break;
		
			case 1:
				this.focusBorderColor = colorValue;
				break;
		
			case 2:
				this.textColor = colorValue;
				break;
		
			case 3:
				this.focusTextColor = colorValue;
				break;
		}
	}

	/**
	 * Each side becomes a one-element array, or null when negative. For example, (3, -1) gives
	 * indexes {3} and no focused override, so getIndex(0, true) returns 3.
	 */
	public final void setIndexes(int left, int right) 
	{
		if (left >= 0) 
		{
			this.indexes = new int[] { left };
		} 
		else 
		{
			this.indexes = null;
		}

		if (right >= 0) 
		{
			this.focusedIndexes = new int[] { right };
		} 
		else 
		{
			this.focusedIndexes = null;
		}
	}

	/**
	 * Only 0, 1 and 2, the values drawArrow handles, are stored; any other value leaves align
	 * unchanged. The previous value is returned in both cases.
	 */
	public final int setAlign(int align) 
	{
		int previous = this.align;
		
		switch (align) 
		{
			case 0:
			case 1:
			case 2:
				this.align = align;
				break;
		}
		
		return previous;
	}

	/**
	 * Returns the old flag; nothing changes unless the flag actually flips.
	 */
	public final boolean setHidden(boolean hidden) 
	{
		boolean previousHidden = this.hidden;
		this.hidden = hidden;
		
		if (previousHidden != this.hidden) 
		{
			this.cachedHeight = this.cachedWidth = -2;
			// When the owner's current item is hidden, the owner first scrolls to and shows the
			// item that findAdjacentItem(-2, this) returns, if there is one.
			if (this.hidden && (this.owner != null) && (this.owner.currentItem == this)) 
			{
				UiItem adjacent = this.owner.findAdjacentItem(-2, this);
				if (adjacent != null) 
				{
					this.owner.scrollToItem(adjacent);
					this.owner.showItem(adjacent, true);
				}
			}
			
			if (this.owner != null) 
			{
				this.owner.markDirty(this);
				this.owner.showItem(this, true);
			}
		}
		
		return previousHidden;
	}

	public final void setFont(Font font) 
	{
		if (font != null) 
		{
			this.textFont = font;
		}
	}

	/**
	 * Copies only the four colour slots from other; sizes and cached dimensions stay as they are.
	 */
	public final void copySizeFrom(UiItem other) 
	{
		this.borderColor = other.borderColor;
		this.focusBorderColor = other.focusBorderColor;
		this.textColor = other.textColor;
		this.focusTextColor = other.focusTextColor;
	}

	/**
	 * forText false picks border colours, true picks text colours. -1 leaves the graphics colour
	 * unchanged and returns false so nothing is drawn.
	 */
	public final boolean setColorFor(Graphics graphics, boolean forText, boolean isFocused) 
	{
		int colorValue;
		if (forText == false) 
		{
			if (isFocused) 
			{
				colorValue = this.focusBorderColor;
			} 
			else 
			{
				colorValue = this.borderColor;
			}
		} 
		else if (isFocused) 
		{
			colorValue = this.focusTextColor;
		} 
		else 
		{
			colorValue = this.textColor;
		}

		if (colorValue != -1) 
		{
			graphics.setColor(colorValue);
			return true;
		}

		return false;
	}

	/**
	 * arrowLeft selects the focused border colour through setColorFor, and nothing is drawn if
	 * that colour is -1. Align 0 fills the whole box, while 1 and 2 keep 8 pixels on the left or
	 * right for a triangle whose tip sits on that edge at mid-height. For example, with x 0, width
	 * 40 and align 2, the body spans 0 to 32, the triangle's base is at 32 and its tip at 40.
	 */
	public final void drawArrow(Graphics graphics, boolean arrowLeft, int x, int y, int width, int height) 
	{
		if (setColorFor(graphics, false, arrowLeft)) 
		{
			int baseX = -1;
			int tipX = -1;

			switch (align) 
			{
				case 0:
					graphics.fillRect(x, y, width, height);
					break;

				case 1:
					baseX = x + 8;
					graphics.fillRect(x + 8, y, width - 8, height);
					tipX = x;
					break;

				case 2:
					tipX = x + width;
					baseX = tipX - 8;
					graphics.fillRect(x, y, width - 8, height);
					break;
			}

			if (tipX >= 0) 
			{
				graphics.fillTriangle(tipX, y + height / 2, baseX, y, baseX, y + height - 1);
			}
		}
	}
}
