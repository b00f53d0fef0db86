package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLine extends UiItem {
	private String chatId;
	private final DocumentPage chat;
	private Vector items;
	private int layoutWidth;
	/**
	 * Set from the newline argument; DocumentPage counts shared lines in its itemCount.
	 */
	public boolean shared;

	private int computeWidth(final boolean assumeScrollbar) {
		// 20 less than owner.availableWidth(true, assumeScrollbar).
		return owner.availableWidth(true, assumeScrollbar) - 20;
	}

	public TextLine(final DocumentPage page, final MenuScreen screen, final String channelId, final String data, final boolean shared, final BaseCanvas canvas) {
		this(page, screen, channelId, data, shared);
	}

	public final void setFocused(final boolean focused) {
	}

	/**
	 * Returns 0 when no children were built.
	 */
	public static final int itemCount(final TextLine line) {
		return line.items != null ? line.items.size() : 0;
	}

	public final void layout() {
		if (items == null || items.size() == 0 || owner == null) return;
		final int oldWidth = layoutWidth;
		layoutWidth = computeWidth(true);
		// layoutWidth starts at -2, and cachedHeight -2 forces a new layout at an unchanged width.
		if (layoutWidth != oldWidth || cachedHeight == -2) {
			cachedHeight = 0;
			int rowY = 0;
			int rowX = 0;
			for (int i = 0; i < items.size(); ++i) {
				UiItem item = (UiItem) items.elementAt(i);
				if (rowX + item.getWidth() > layoutWidth) {
					// A row wraps only if it already holds something, so a first item wider than
					// the row stays on it.
					boolean wrapRow = (rowX != 0);
					if (FormItem.isInteractive(item)) {
						// The space left in the current row. Example: layoutWidth 200 and rowX 150
						// give 50.
						final int initialOffset = rowX != 0 ? layoutWidth - rowX : 0;
						final Vector pieces = FormItem.wrapTextWidth(chat.form, ((FormItem) item).getText(), item.textFont, initialOffset, layoutWidth);
						boolean split = pieces.size() > 1;
						if (split) {
							// Replace the item with its wrapped pieces
							items.removeElementAt(i);
							// Insert in reverse order; every piece but the last ends its row
							for (int n = pieces.size() - 1; n >= 0; --n) {
								FormItem piece = (FormItem) pieces.elementAt(n);
								// Every piece except the last is marked dirty, which makes the
								// next item start a new row.
								piece.dirty = (n != pieces.size() - 1);
								piece.copySizeFrom(item);
								items.insertElementAt(piece, i);
							}
							item = (UiItem) pieces.elementAt(0);
							// When the first piece fits the current row, no wrap is needed.
							if (rowX + item.getWidth() <= layoutWidth) wrapRow = false;
						}
					}
					if (wrapRow) {
						rowX = 0;
						rowY += 20;
					}
				}
				// x and y hold the piece's offset in the line. x starts at 10, and each piece
				// is centred vertically in its 20-pixel row.
				item.x = rowX + 10;
				item.y = rowY + (20 - item.getHeight()) / 2;
				if (!item.dirty) {
					rowX += item.getWidth();
				} else {
					rowY += 20;
					rowX = 0;
				}
			}
			// The height covers every row. Example: three rows end with rowY 40, giving a height
			// of 60.
			cachedHeight = rowY + 20;
		}
	}

	public final void paint(final Graphics surface, final boolean focused) {
		int itemWidth = surface.getClipWidth();
		// The first row's background spans the full clip width.
		drawArrow(surface, false, 0, 0, itemWidth, 20);
		int drawOffset = 0;
		if (items == null) return;
		final Enumeration enumeration = items.elements();
		if (enumeration == null) return;
		int lastRow = 0;
		// Alignments 1 and 2 narrow the later row backgrounds by 8, and alignment 1 also shifts
		// them right by 8.
		if (this.align == 1 || this.align == 2) {
			itemWidth -= 8;
			if (this.align == 1) drawOffset += 8;
		}
		while (enumeration.hasMoreElements()) {
			final UiItem item = (UiItem) enumeration.nextElement();
			final int x = item.x;
			final int y = item.y;
			final int row = y / 20;
			if (row != lastRow) {
				int previousAlign = this.align;
				// Later row backgrounds are drawn with alignment 0, and the line's alignment is
				// restored afterwards.
				this.align = 0;
				drawArrow(surface, false, drawOffset, row * 20, itemWidth, 20);
				this.align = previousAlign;
			}
			lastRow = row;
			surface.translate(x, y);
			boolean active = focused && item == null;
			item.paint(surface, active);
			surface.translate(-x, -y);
		}
	}

	private TextLine(final DocumentPage page, final MenuScreen screen, final String channelId, final String data, final boolean shared) {
		chat = page;
		items = null;
		layoutWidth = -2;
		chatId = null;
		owner = screen;
		chatId = channelId;
		this.shared = shared;
		this.cachedWidth = 65535;
		enabled = false;

		// Build items from the encoded string
		final int inputLength = data.length();
		int position = 0;
		StringBuffer itemBuilder = new StringBuffer();
		final char[] tagHolder = new char[1];
		final short[] styleHolder = new short[1];
		items = new Vector();
		int emphasis = 0;
		int color = 0;
		int fontSize = 2;
		int paletteStyle = 0;
		if (items != null) {
			computeWidth(true);
			while (position < inputLength) {
				UiItem itemHolder = null;
				position = GraphicsUtil.decodeNext(data, position, inputLength, itemBuilder, tagHolder, styleHolder);
				int forceColor = -1;
				final char decodedChar = tagHolder[0];
				final short styleCode = styleHolder[0];
				int itemFontSize = -1;
				// Style 1 gives alignment 2 and the colour from setting 47, style 2 gives
				// alignment 1 and the store's counter for this chat, and styles 4 and 5 give
				// emphasis at font sizes 0 and 1.
				if (decodedChar == '\ue003') {
					switch (styleCode) {
					case 1:
						paletteStyle = 5;
						emphasis = 0;
						align = 2;
						fontSize = 2;
						color = ImpsClient.getIntConfig((short) 47);
						break;
					case 2:
						emphasis = 1;
						align = 1;
						paletteStyle = 2;
						fontSize = 2;
						color = AppController.current.session.store.getCounterByName(this.chatId);
						break;
					case 4:
						emphasis = 1;
						fontSize = 0;
						paletteStyle = 0;
						break;
					case 5:
						emphasis = 1;
						fontSize = 1;
						paletteStyle = 0;
						break;
					default:
						break;
					}
					applyPalette(paletteStyle, color);
				} else if (decodedChar != '\ue004') {
					if (decodedChar == '\ue007') {
						if (emphasis != 0) {
							itemFontSize = 2;
							forceColor = 15466636;
						} else {
							itemFontSize = 2;
							forceColor = 15466636;
						}
					}
				} else {
					itemHolder = FormItem.createConfigured(owner, 393216, null, styleCode, GraphicsUtil.wordGroupCount, false, false, true);
				}
				// Text collected since the last code becomes a string item in the current style,
				// unless an item was already made for this step.
				if (itemHolder == null && itemBuilder.length() > 0) {
					if (itemFontSize < 0) itemFontSize = fontSize;
					itemHolder = FormItem.createStringItem(owner, itemBuilder.toString(), false, false);
					itemHolder.setFontSize(itemFontSize);
					itemHolder.applyPalette(paletteStyle, color);
					if (forceColor >= 0) {
						itemHolder.setColorSlot(forceColor, 2);
					}
				}
				if (itemHolder != null) items.addElement(itemHolder);
			}
		}
		// Lays the children out once at construction.
		layout();
	}
}
