package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen item. Sibling items are chained through next. Position is computed lazily
 * by update() and cached until setHidden clears it.
 */
public abstract class Widget {
	/**
	 * colour sets, four state colours per entry, see {@link #getPaletteColor(int, int, int)}
	 */
	public static final int[][] PALETTE= {
		{ -1, 14811252, 3355443, 16777215, 6710886, 15466636, 16777215, 16777215, 10871032, 15466636, 0, 16777215, 16300945, 15466636, 0, 16777215, -1, -1, 3355443, 3355443, 6710886, 15466636, 16777215, 16777215 },
		{ -1, 14811252, 3355443, 16777215, 6710886, 15466636, 16777215, 16777215, 15194242, 15466636, 0, 16777215, 16300945, 15466636, 0, 16777215, -1, -1, 3355443, 3355443, 10066329, 15466636, 0, 16777215 },
		{ -1, 14811252, 3355443, 16777215, 6710886, 15466636, 16777215, 16777215, 9488041, 15466636, 0, 16777215, 16300945, 15466636, 0, 16777215, -1, -1, 3355443, 3355443, 13421772, 15466636, 0, 16777215 }
};
	
	/**
	 *  screen holding this widget
	 */
	public MenuScreen owner;

	public Widget parent;

	public Widget next; 

	public int x;

	public int y;

	/**
	 *  optional values
	 */
	public int[] values= null;

	/**
	 *  optional overrides for {@link #values}
	 */
	public int[] altValues= null;
	
	/**
	 *  returned by {@link #getCommand(boolean)} for {@code true}
	 */
	public Command primaryCommand= null;

	/**
	 *  returned by {@link #getCommand(boolean)} for {@code false}
	 */
	public Command secondaryCommand= null;

	public int columns= 4;
	
	public short type;

	public String text;

	/**
	 * -2 until computed by {@link #update()}
	 */
	public int cachedX= -2;
	public int cachedY= -2;

	public StringBuffer buffer;
	/**
	 * reference to font assigned to widget
	 */
	public Font font= MenuScreen.defaultFont();

	public String label= null; 

	/**
	 * 0 = plain, 1 = arrow tip on the left, 2 = arrow tip on the right
	 */
	public int alignment= 0;

	public int colorSelected;

	public int colorFocused;

	public int colorPressed;

	public int colorIdle;
	
	public boolean hidden= false;
	public boolean enabled= true;
	
	public boolean focusable= true;
	public short flags= 0;

	public boolean visible= true;

	public boolean dirty= false;
	public boolean pressed= false;
	
	public int timeoutMillis= 1000;

	/** set by {@link #startTimer()} to the current time plus {@link #timeoutMillis} */
	public long deadline= -1;

	public boolean locked= false;
	public boolean selectable= false;

	public boolean active= true;
	
	/**
	 * Colours come from the palette row chosen by setting 0x6a when the widget is built, so a
	 * later change of that setting only affects new widgets or a later resetColorSet call.
	 */
	public Widget() {
		values = null;
		altValues = null;
		primaryCommand = null;
		secondaryCommand = null;
		resetColorSet(0);
	}
	
	public abstract void setFocused(boolean item);
	
	/**
	 * @param graphics instance of Graphics
	 * @param active state indicator (i.e highlight or focus)
	 */
	public abstract void paint(Graphics graphics, boolean active);
	
	public abstract void update();
	
	/**
	 * @param key action code
	 */
	public void onKeyPressed(int key) {}
	
	/**
	 * @param key action code
	 */
	public void onKeyReleased(int key) {}

	public boolean handleKey(int key) {
		return false;
	}

	public boolean handleKeyRepeat(int key) {
		return false;
	}

	public boolean handleKeyHold(int key) {
		return false;
	}

	/**
	 * @param command {@link Command}
	 */
	public boolean handleCommand(Command command) {
		return false;
	}
	
	public Command getDefaultCommand() {
		return null;
	}
	
	public Widget getChildItem() {
		return null;
	}
	
	public Command[] getCommands() {
		return null;
	}

	/**
	 * A true argument yields primaryCommand and false yields secondaryCommand, as the field docs
	 * state.
	 */
	public Command getCommand(boolean secondary) {
		if (!secondary) {
			return secondaryCommand;
		}

		return primaryCommand;
	}
	
	/**
	 * @param stateIndex 0 = idle, 1 = pressed, 2 = focused, otherwise selected
	 * @return {@code int} RGB hex value
	 */
	public final int getColorState(int stateIndex) {
		// Any index other than 0, 1 or 2 falls through to the selected colour, including negative
		// ones.
		switch (stateIndex) {
			case 0:		return this.colorIdle;
			case 1:		return this.colorPressed;
			case 2:		return this.colorFocused;
		}
		return this.colorSelected;
	}

	/**
	 * @param value {@code int} RGB hex colour value
	 * @param stateIndex 0 = idle, 1 = pressed, 2 = focused, 3 = selected
	 */
	public final void setColorState(int value, int stateIndex) {
		// Unlike getColorState, indices outside 0..3 change nothing.
		switch (stateIndex) {
			case 0:		this.colorIdle= value;		return;
			case 1:		this.colorPressed= value;	return;
			case 2:		this.colorFocused= value;	return;
			case 3:		this.colorSelected= value;	return;
		}
	}
	
	/**
	 * @param alignment 0, 1 or 2; other values are ignored
	 * @return the previous alignment
	 */
	public final int setAlignment(int alignment) {
		int prev= this.alignment;
		switch (alignment) {
			case 0: case 1: case 2: this.alignment= alignment; break;
		}
		return prev;
	}

	/**
	 * @param hidden boolean value
	 * @return the previous value
	 */
	public final boolean setHidden(boolean hidden) {
		// The cached position is reset so the next getX/getY calls update() again. When the
		// current item is hidden, selection moves to a neighbour before the owner repaints.
		// Otherwise focus would stay on an item that can no longer be focused.
		boolean prev= this.hidden;

		this.hidden= hidden;
		if (prev != this.hidden) {
			cachedX = -2;
			cachedY = -2;
			if (this.hidden && this.owner != null
			 && this.owner.currentItem == this){
				Widget item= this.owner.findNeighbor(-2, this);
				if (item != null) {
					this.owner.selectItem(item);
					this.owner.focusItem(item, true);
				}
			}
			// This runs on both hide and show, and only when the value actually changed.
			if (this.owner != null) {
				this.owner.markDirty(this);
				this.owner.focusItem(this, true);
			}
		}
		return prev;
	}

	public final int getX() {
		// A hidden widget reports 0 and never triggers update().
		if (!this.hidden) {
			if (this.cachedX == -2) {
				update();
			}
			return this.cachedX;
		}
		return 0;
	}

	public final int getY() {
		if (!this.hidden) {
			if (this.cachedY == -2) {
				update();
			}
			return this.cachedY;
		}
		return 0;
	}

	public final boolean isEnabled() {
		// Hidden overrides the enabled, focusable and selectable flags in these three getters.
		if (this.hidden) {
			return false;
		}
		return this.enabled;
	}

	public final boolean isFocusable() {
		if (!this.hidden) {
			return this.focusable;
		}
		return false;
	}

	public final boolean isSelectable() {
		if (!this.hidden) {
			return this.selectable;
		}
		return false;
	}

	/**
	 * @return {@code false} if the chosen colour is -1 (nothing set)
	 */
	public final boolean applyColor(Graphics graphics, boolean active, boolean focused) {
		int i;

		// The mapping is: inactive and unfocused gives idle, inactive and focused gives pressed,
		// active and focused gives selected, and active alone gives focused.
		if (!active) {
			if (!focused) {
				i= this.colorIdle;
			} else {
				i= this.colorPressed;
			}
		} else if (focused) {
			i= this.colorSelected;
		} else {
			i= this.colorFocused;
		}

		if (i != -1) {
			graphics.setColor(i);
			return true;
		}
		// A false result tells the caller to skip drawing, because -1 means no colour.
		return false;
	}

	/**
	 * @param index             integer array index
	 * @param desaturate        prefer {@link #altValues} when it holds a value other than -1
	 */
	public final int getIndexedValue(int index, boolean desaturate) {
		if (this.values != null && index >= 0) {
			int value= -1;

			// An index past the end of values gives -1 here. With desaturate set, altValues is
			// still read at that index.
			if (index < this.values.length) {
				value= this.values[index];
			}

			if (desaturate && this.altValues != null) {
				if (this.altValues[index] != -1) {
					value= this.altValues[index];
				}
			}
			return value;
		}
		return -1;
	}

	/**
	 * @param type entry within the palette row
	 * @param index row of {@link #PALETTE}
	 */
	public final void setColorSet(int type, int index) {
		// For type 2 and row 0, this reads PALETTE[0][8..11], so idle is 10871032, pressed
		// 15466636, focused 0 and selected 16777215.
		for (int i= 0; i < 4; i++) {
			setColorState(getPaletteColor(i, type, index), i);
		}
	}
	
	/**
	 * @param index entry within the palette row chosen by setting 0x6a
	 */
	public final void resetColorSet(int index) {
		for (int i= 0; i < 4; i++) {
			// Setting 0x6a must lie within 0..2. getPaletteColor only falls back for entries past
			// the end of a row, not for a bad row.
			setColorState(getPaletteColor(i, index, ContactManager.getIntSetting((short) 0x6a)), i);
		}
	}

	/**
	 * negative values clear the corresponding array
	 */
	public final void setValues(int integerValue, int type) {
		// Each non-negative argument replaces its array with a fresh one-element array, so 0 is
		// kept as a value.
		if (integerValue >= 0) {
			this.values= new int[]{integerValue};
		} else {
			this.values= null;
		}
		if(type >= 0) {
			this.altValues= new int[] { type };
		} else {
			this.altValues= null;
		}
	}
	
	public final void setValueArrays(int[] mediaValue, int[] type) {
		// The arrays are stored as given, so later changes by the caller show through.
		this.values= mediaValue;
		this.altValues= type;
	}

	public final void setCommands(Command commandTypePrimary, Command commandTypeSecondary) {
		this.primaryCommand= commandTypePrimary;
		this.secondaryCommand= commandTypeSecondary;
	}

	/**
	 * fills the background; for alignment 1 or 2 a triangle tip is drawn on that side
	 */
	public final void paintArrow(Graphics graphics, boolean state, int x, int y, int width, int height) {
		// Passing false for active means the background uses the idle colour, or the pressed
		// colour when state is set.
		if (applyColor(graphics, false, state)) {
			int baseX= -1;
			int tipX= -1;

			// For example, with x=10, width=50 and height=20, alignment 1 fills the rect from 14
			// with width 46. The tip is then at (10, y+10) and the base at x=14. Alignment 2 puts
			// the tip at 60 and the base at 56.
			switch (this.alignment) {
				case 0:
					graphics.fillRect(x, y, width, height);
				break;
				case 1:
					tipX= x;
					graphics.fillRect(x + 4, y, width - 4, height);
					baseX= x + 4;
				break;
				case 2:
					tipX= x + width;
					baseX=	 tipX - 4;
					graphics.fillRect(x, y, width - 4, height);
				break;
				default:
				break;
			}			
			// Alignment 0 leaves tipX at -1, so no triangle is drawn. A left tip at a negative x is
			// skipped too.
			if (tipX >= 0) {
				graphics.fillTriangle(tipX, y + height / 2, baseX, y, baseX, y + height - 1);
			}
		}
	}

	/**
	 * @return {@code PALETTE[paletteIndex][slot * 4 + state]}, or 3355443 when out of range
	 */
	public static final int getPaletteColor(int state, int slot, int paletteIndex) {
		int[] integerArray;

		// For state=1, slot=2 and paletteIndex=0, the entry is 9, giving 15466636. With 24 entries
		// per row, slot of 6 or more falls back.
		if ((integerArray= PALETTE[paletteIndex]) != null && (slot= slot * 4 + state) < integerArray.length) {
			return integerArray[slot];
		}
		return 3355443;
	}

	/**
	 * @param font ignored when {@code null}
	 */
	public final void setFont(Font font) {
		if (font != null) {
			this.font= font;
		}
	}

	public final void copyColors(Widget widget) {
		this.colorIdle= widget.colorIdle;
		this.colorPressed= widget.colorPressed;
		this.colorFocused= widget.colorFocused;
		this.colorSelected= widget.colorSelected;
	}

	public final void setFontSize(int size) {
		this.font= MenuScreen.getFont(size);
	}

	public final void startTimer() {
		// The deadline is an absolute time in milliseconds, so callers compare it with
		// currentTimeMillis.
		this.deadline= System.currentTimeMillis() + timeoutMillis;
	}
}
