package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageRow extends Widget {
  private final ChatScreen chat;
  /**
   * Items in display order; update may replace one item with several wrapped pieces, which raises
   * countItems.
   */
  private Vector items = null;
  /**
   * Layout width last used; -2 makes the first update lay out.
   */
  private int width = -2;
  private String chatId = null;
  /**
   * Tells ChatScreen whether this row counts toward messageCount.
   */
  public boolean counted;

  /**
   * Lays out again only when the width changed or cachedX is -2. getY() serves as an item's width
   * and getX() as its height. Each item sits 6 pixels in from the left and is centred in its line,
   * so an item 12 high gets y = lineY + 3.
   */
  public final void update() {
    if (items != null && items.size() != 0 && owner != null) {
      int oldWidth = this.width;
      this.width = computeWidth(true);

      if (this.width != oldWidth || this.cachedX == -2) {
        int currentX = 0;
        int lineY = 0;
        this.cachedX = 0;

        for (int i = 0; i < items.size(); ++i) {
          Widget m1 = (Widget) items.elementAt(i);

          int itemWidth = m1.getY();

          // An item wider than the remaining space starts a new line, unless it is editable text
          // that can be split.
          if (currentX + itemWidth > this.width) {
            boolean needsIndentReset = (currentX != 0);

            if (FormItem.isEditable(m1)) {
              int wrapWidth = 0;
              if (currentX != 0) {
                // The first piece gets what remains of the line, or 0 at line start. Example:
                // width 100 and currentX 70 give 30 for the first piece and 100 for the rest.
                wrapWidth = this.width - currentX;
              }

              Vector wrappedLines = FormItem.wrapText(this.chat.form, ((FormItem) m1).getText(), m1.font, wrapWidth, this.width);

              if (wrappedLines.size() > 1) {
                items.removeElementAt(i);
                for (int j = wrappedLines.size() - 1; j >= 0; --j) {
                  Widget newItem = (FormItem) wrappedLines.elementAt(j);
                  // Every piece but the last is flagged dirty so the piece after it starts a new
                  // line.
                  newItem.dirty = (j != wrappedLines.size() - 1);
                  newItem.copyColors(m1);
                  items.insertElementAt(newItem, i);
                }
                m1 = (Widget) wrappedLines.elementAt(0);
                // If the first piece fits the remaining space, it stays on the current line.
                if (currentX + m1.getY() <= this.width) {
                  needsIndentReset = false;
                }
              }
            }

            if (needsIndentReset) {
              currentX = 0;
              lineY += 18;
            }
          }

          m1.x = currentX + 6;
          m1.y = lineY + (18 - m1.getX()) / 2;

          if (!m1.dirty) {
            currentX += m1.getY();
          } else {
            lineY += 18;
            currentX = 0;
          }
        }
        // Row height: the top of the last line plus one line height.
        this.cachedX = lineY + 18;
      }
    }
  }

  /**
   * The first strip uses the full clip width and the row's alignment. For alignment 1 or 2, later
   * strips are 4 narrower, and alignment 1 also shifts them right by 4. Strips are drawn with
   * alignment 0, which is restored afterwards.
   */
  public final void paint(Graphics g, boolean paintFlag) {
    int i = g.getClipWidth();
    paintArrow(g, false, 0, 0, i, 18);
    int paintX = 0;
    if (items != null) {
      Enumeration en = items.elements();
      if (en != null) {
        int line = 0;
        if ((this.alignment == 1) || (this.alignment == 2)) {
          i -= 4;
          if (this.alignment == 1) paintX += 4;
        }
        while (en.hasMoreElements()) {
          Widget m1 = (Widget)en.nextElement();

          int offsetX = m1.x;
          int y = m1.y;
          int j = y / 18;
          if (j != line) {
            int oldAlign = this.alignment;
            this.alignment = 0;
            paintArrow(g, false, paintX, j * 18, i, 18);
            this.alignment = oldAlign;
          }
          g.translate(offsetX, y);

          boolean focused = paintFlag && (m1 == null);
          m1.paint(g, focused);
          g.translate(-offsetX, -y);

          line = j;
        }
      }
    }
  }

  public MessageRow(ChatScreen chat, MenuScreen form, String label, String text, boolean counted, ViewBase view) {
    this(chat, form, label, text, counted);
  }

  public final void setFocused(boolean paramBoolean)
  {
  }

  public static final int countItems(MessageRow messageRow)
  {
    if (messageRow.items != null) return messageRow.items.size();
    return 0;
  }

  /**
   * The owner's viewport value less 12 pixels.
   */
  private int computeWidth(boolean includeArrows) {
    return owner.viewportHeight(true, includeArrows) - 12;
  }

  /**
   * Style starts at colorSetup 2 and fontSize 0. Code 1 sets alignment 2, font 5 and the colour
   * from setting 47. Code 2 sets alignment 1, font 2 and the colour from the channel type of
   * label. Codes 4 and 5 keep the alignment and choose colorSetup 0 or 1. Each marker also
   * reapplies the row's own colour set.
   */
  private MessageRow(ChatScreen chat, MenuScreen form, String label, String text, boolean counted) {
    this.chat = chat;
    this.items = null;
    this.width = -2;
    this.chatId = null;

    this.owner = form;

    this.chatId = label;
    this.counted = counted;

    this.cachedY = 65535;
    this.enabled = false;

    int len = text.length();

    StringBuffer sb = new StringBuffer();
    char[] outChar = new char[1];
    short[] outArg = new short[1];

    this.items = new Vector();
    int fontSize = 0;
    int pos = 0;
    int colorSetup = 2;
    boolean formatMode = false;
    int colorCode = 0;

    if (this.items != null)
    {
      computeWidth(true);
      while (pos < len)
      {
        pos = UiUtils.readToken(text, pos, len, sb, outChar, outArg);

        char currentChar = outChar[0];
        short currentArg = outArg[0];
        int colorSet = -1;
        int colorState = -1;
        Widget newItem = null;
        if (currentChar == '\ue003')
        {
          switch (currentArg)
          {
          case 1:
            formatMode = false;
            colorSetup = 2;
            this.alignment = 2;
            fontSize = 5;
            colorCode = ContactManager.getIntSetting((short) 47);
            break;
          case 2:
            formatMode = true;
            fontSize = 2;
            colorSetup = 2;
            this.alignment = 1;
            colorCode = AppController.current.connection.channels.typeOf(this.chatId);
            break;
          case 4:
            formatMode = true;
            fontSize = 0;
            colorSetup = 0;
            break;
          case 5:
            fontSize = 0;
            formatMode = true;
            colorSetup = 1;
            break;
          default:
            break;
          }
          setColorSet(fontSize, colorCode);
        }
        else if (currentChar != '\ue004') {
          if (currentChar == '\ue007') {
            if (formatMode) {
              colorSet = 15466636;
              colorState = 2;
            } else {
              colorState = 2;
              colorSet = 15466636;
            }
          }
        } else {
          newItem = FormItem.createImageItem(this.owner, 393216, null, currentArg, UiUtils.entryCount, false, false, true);
        }
        // Text gathered in sb becomes a text item only when the token produced no image;
        // colorState falls back to the current colorSetup.
        if ((newItem == null) && (sb.length() > 0)) {
          if (colorState < 0) colorState = colorSetup;
          newItem = FormItem.createTextItem(this.owner, sb.toString(), false, false);
          newItem.setFontSize(colorState);
          newItem.setColorSet(fontSize, colorCode);
          if (colorSet >= 0) newItem.setColorState(colorSet, 2);
        }
        if (newItem != null)
          this.items.addElement(newItem);
      }
    }
    // Initial layout, run once the item list is complete.
    update();
  }
}
