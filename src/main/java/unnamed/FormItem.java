/*
 * FormItem is a single UI item whose drawing, sizing and key handling are chosen by its kind
 * field. Static factory methods build each kind by setting kind, fonts, icon indexes and padding;
 * layout then fills cachedWidth and cachedHeight, paint draws by kind, and the key and command
 * handlers edit state before asking the owner MenuScreen to repaint through showItem, setCurrent
 * or markDirty. The kinds include text rows, multi-tap text fields, choice groups, images, a
 * progress bar, a collapsible list, a status-indicator strip, spacers and colour swatches. The
 * collapsible list keeps ImageFetchTask entries in a doubly linked list sorted by label, with peer
 * as the next link and chain as the previous link, and creates a FormItem view for each entry only
 * when it is needed. Static state is shared by every instance: the progress value, and the
 * indicator flags, states and image that refreshIndicators redraws.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Implements CommandListener so it can receive the commands of the TextBox that openTextBox shows;
 * commandAction is that callback.
 */
public final class FormItem extends UiItem implements CommandListener
{
  // Characters cycled through by each keypad key ('0'..'9', '*', '#')
  public static final char[][] KEY_CHARS =
  {
    { '0', '+' },
    { '.', ',', '\'', '-', '?', '!', '1', '@', ':', '/', '_' },
    { 'a', 'b', 'c', '2', 'ä', 'æ', 'å', 'à', 'á', 'â', 'ã', 'ç' },
    { 'd', 'e', 'f', '3', 'è', 'é', 'ê', 'ë', 'ð' },
    { 'g', 'h', 'i', '4', 'ì', 'í', 'î', 'ï' },
    { 'j', 'k', 'l', '5', '£' },
    { 'm', 'n', 'o', '6', 'ö', 'ø', 'ò', 'ó', 'ô', 'õ', 'ñ' },
    { 'p', 'q', 'r', 's', '7', 'ß', '$' },
    { 't', 'u', 'v', '8', 'ù', 'ú', 'û', 'ü' },
    { 'w', 'x', 'y', 'z', '9', 'ý', 'þ' }, { '.', ',', '\'', '-', '?', '!', '*', '@', ':', '/', '_', '+' }, { ' ' }
  };
  // Per key: character indexes for normal, restricted and digit input
  public static final int[][][] KEY_INDEXES =
  {
    { null, { 0, 1 }, { 0, 1 } }, { null, { 0, 3, 6, 7, 8, 10 }, { 6 } }, { null, { 0, 1, 2, 3 }, { 3 } },
    { null, { 0, 1, 2, 3 }, { 3 } }, { null, { 0, 1, 2, 3 }, { 3 } }, { null, { 0, 1, 2, 3 }, { 3 } },
    { null, { 0, 1, 2, 3 }, { 3 } }, { null, { 0, 1, 2, 3, 4 }, { 4 } }, { null, { 0, 1, 2, 3 }, { 3 } },
    { null, { 0, 1, 2, 3, 4 }, { 4 } }, new int[3][0], { { 0 }, new int[0], new int[0] }
  };
  // Labels shown for each input mode
  public static final char[][] MODE_LABELS =
  {
    { 'A', 'b', 'c' }, { 'a', 'b', 'c' }, { 'A', 'B', 'C' }, { '1', '2', '3' }, { 'T', '9' }
  };
  /**
   * Equals the number of MODE_LABELS rows (five). cycleMode wraps inputMode back to 0 when it
   * reaches this value.
   */
  public static final int MODE_COUNT;
  /**
   * Tick counter used by the frame animation branch of setFocused.
   */
  private static int frameTicks;
  /**
   * Blink phase flipped by toggleShift. setIndicator copies it into the low bit of a set
   * indicator, and that bit decides which icon is drawn.
   */
  private static boolean flashOn;
  /**
   * Off-screen strip shared by every kind 17 item. createEmptyItem creates it once, sized to the
   * first such item, and redrawIndicators repaints it in place.
   */
  private static Image indicatorImage;
  /**
   * One state per visible channel (0 plain, 1 current, 2 listed), stored in reverse order; null
   * when there are no channels.
   */
  private static int[] indicatorStates;
  /**
   * Static, so every gauge item shares one value. setProgressClamped keeps it within 0..100, and
   * addProgress caps it at 100.
   */
  public static short progress;
  /**
   * Four indicator slots; the array is also the lock for all indicator state. In each slot, bit 0
   * selects the active icon.
   */
  public static int[] indicatorFlags;
  /**
   * Created once by the first createEmptyItem call; it runs a SlotTickTask after 200 ms and then
   * every 500 ms.
   */
  private static Timer blinkTimer;
  /**
   * Head of the entry list; entries follow each other through peer.
   */
  private ImageFetchTask firstEntry;
  /**
   * Tail of the entry list; entries link backwards through chain.
   */
  private ImageFetchTask lastEntry;
  /**
   * Entry that currently has focus inside the list; null means the header row has focus.
   */
  private ImageFetchTask selectedEntry;
  /**
   * Entry most recently found by a list walk in findEntry, checked first on the next lookup.
   */
  private ImageFetchTask cachedEntry;
  /**
   * Alignment value passed to setAlign on every entry view that initEntryItem creates.
   */
  private int entryOffset;
  /**
   * Receives bindEntry for each entry view that is created, together with the entry's flags.
   */
  private FileBrowserScreen listener;
  public Font labelFont = MenuScreen.getFont(1);
  public int cursorPos = 0;
  /**
   * 65535 means the caret x is stale; paint recomputes it and updates scrollX together.
   */
  public int cachedCursorX = 65535;
  /**
   * X at which the field text is drawn; it becomes negative when long text is scrolled left. 65535
   * makes paint reset it to the content start.
   */
  public int scrollX = 65535;
  public boolean cursorVisible = true;
  public int cycleIndex = 0;
  /**
   * Starts at a value no key produces, so the first key press is never taken as a multi-tap
   * repeat.
   */
  public int lastKey = -9999;
  /**
   * Time of the last handled key, used by isRecent for the 1000 ms multi-tap window and by
   * setFocused for the 30 s idle check.
   */
  public long lastInputTime = -1;
  public int flags;
  /**
   * Index into MODE_LABELS; see cycleMode for the order in which modes follow each other.
   */
  public int inputMode;
  /**
   * Caps the buffer in setValue, appendText and handleKey. A value of 999 hides the length counter
   * in paint.
   */
  public int maxLength = 50;
  public TextBox textBox;
  public String label;
  /**
   * onCommandFired toggles choices independently when this is 2 and makes them exclusive
   * otherwise; setChoice makes them exclusive only when it is 1.
   */
  public int choiceType;
  public String[] choices;
  /**
   * Parallel to choices, with one checked state per row.
   */
  public boolean[] selected;
  public int focusIndex = 0;
  /**
   * 0 never scrolls, 1 scrolls only while focused, and 2 lets drawRow show the scrolled text even
   * when unfocused.
   */
  private short scrollMode;
  private boolean scrolling;
  /**
   * +1 or -1: the direction scrollText moves scrollOffset on each tick.
   */
  private int scrollStep;
  /**
   * Number of leading characters of the buffer that drawRow skips while scrolling.
   */
  private int scrollOffset;
  /**
   * Width of the last string drawRow laid out, plus any unused row width; scrollText reverses once
   * the remaining text is narrower than this.
   */
  private int scrollWidth;
  public String imageKey;
  public boolean keepAspect;
  public int frameCount = 1;
  public int currentFrame = 0;
  /**
   * For a list item, whether entries are shown below the header; for entry rows, createEntry sets
   * it from its argument.
   */
  public boolean expanded;
  /**
   * Set for list items so that paint and layout reserve a row for the empty-list text when there
   * are no entries.
   */
  public boolean showEmptyHint;
  
  static
  {
    // MODE_COUNT is final, so it must be assigned exactly once here; the null check yields 0
    // modes, which makes cycleMode return early.
    int length;
    if (MODE_LABELS != null) {
      length = MODE_LABELS.length;
    } else {
      length = 0;
    }
    MODE_COUNT = length;
    // Allocated here because setIndicator and redrawIndicators synchronize on this array and must
    // never see it null.
    indicatorFlags = new int[4];
  }
  
  /**
   * Sets the shared value with no clamping and no repaint, unlike setProgressClamped.
   */
  public final void setProgress(short value)
  {
    progress = value;
  }
  
  /**
   * The order matters: new content first, then layout recomputes the size, then the owner marks
   * this item dirty and shows it with the new size.
   */
  public final void setText(String content)
  {
    setContent(content);
    layout();
    owner.markDirty(this);
    owner.showItem(this, false);
  }
  
  /**
   * Builds a kind 6 image item through createConfigured with icon index -2. labelText becomes the
   * buffer text and label becomes the image cache key. A focusable item gets 2 extra pixels in
   * each dimension for the focus border, which paint makes room for by translating by 1,1; for
   * example, 30x30 becomes 32x32. An empty url or "default" switches the key to "default" and
   * caches a built-in icon instead of loading one asynchronously.
   */
  public static final FormItem createWithImage(MenuScreen ownerScreen, String url, String label, String labelText,
      boolean autoScroll, boolean focusable, boolean visible, int imageWidth, int imageHeight)
  {
    FormItem item = createConfigured(ownerScreen, -2, labelText, 0, 1, autoScroll, focusable, visible);
    item.imageKey = label;
    item.keepAspect = false;
    if (!focusable)
    {
      item.cachedWidth = imageWidth;
      item.cachedHeight = imageHeight;
    }
    else
    {
      item.cachedWidth = imageWidth + 2;
      item.cachedHeight = imageHeight + 2;
    }
    if (!GraphicsUtil.isEmpty(url) && !url.equals("default"))
    {
      GraphicsUtil.loadImageAsync(url, label);
    }
    else
    {
      item.imageKey = "default";
      GraphicsUtil.cacheIcon(327680, item.imageKey);
    }
    return item;
  }
  
  /**
   * Same choice as createWithImage between async loading and the built-in "default" icon, but
   * without touching the size or repainting.
   */
  public final void setImage(String url, String label)
  {
    imageKey = label;
    if (!GraphicsUtil.isEmpty(url) && !url.equals("default"))
    {
      GraphicsUtil.loadImageAsync(url, label);
    }
    else
    {
      imageKey = "default";
      GraphicsUtil.cacheIcon(327680, imageKey);
    }
  }
  
  /**
   * Lookup order: the cached hit, then the selected entry, then a linear walk from the head. The
   * walk leaves entry null when it reaches the end, so a missing key returns null. cachedEntry
   * changes only on a walk hit. An empty key returns null at once.
   */
  private ImageFetchTask findEntry(String url)
  {
    if (GraphicsUtil.isEmpty(url)) {
      return null;
    }
    if ((cachedEntry != null) && (cachedEntry.url.equals(url)))
    {
      return cachedEntry;
    }
    if ((selectedEntry != null) && (selectedEntry.url.equals(url)))
    {
      return selectedEntry;
    }
    ImageFetchTask entry;
    for (entry = firstEntry; entry != null; entry = entry.peer) {
      if (entry.url.equals(url))
      {
        cachedEntry = entry;
        break;
      }
    }
    return entry;
  }
  
  /**
   * Kind 9 text row with no icons and padding 4, which drawRow treats as left alignment.
   */
  public static final FormItem createRange(MenuScreen ownerScreen, String text)
  {
    return createRawItem(ownerScreen, text, null, null, (short) 0, 4);
  }
  
  /**
   * Same as createRange, but the caller chooses how the text scrolls when it does not fit.
   */
  public static final FormItem createLabel(MenuScreen owner, String text, short scrollMode)
  {
    return createRawItem(owner, text, null, null, scrollMode, 4);
  }
  
  /**
   * Padding 1 makes drawRow centre the row's content horizontally.
   */
  public static final FormItem createTitle(MenuScreen owner, String text)
  {
    return createRawItem(owner, text, null, null, (short) 0, 1);
  }
  
  /**
   * Adds a trailing colon to a non-empty label unless it already has one. With text present and
   * flag 0x10000 set, flag 524288 is raised so that the first typed character or delete in
   * handleKey clears the prefilled text.
   */
  public static final FormItem createTextField(MenuScreen owner, String label, String text, int flags, int maxLength)
  {
    if ((!GraphicsUtil.isEmpty(label)) && (!label.endsWith(":"))) {
      label = label + ":";
    }
    FormItem field = createInputField(owner, label, text, maxLength);
    field.kind = 3;
    field.flags = flags;
    if ((!GraphicsUtil.isEmpty(text)) && ((flags & 0x10000) != 0)) {
      field.setFlag(524288, true);
    }
    field.visible = true;
    field.stateFlags = 0;
    field.applyTheme(4);
    return field;
  }
  
  /**
   * Splits text at newlines, wraps each paragraph to the width, and makes each wrapped line its
   * own kind 0 string item. Only the last line of each paragraph gets the strongText flag; for
   * example, "a b c\nd" wrapped to "a b", "c" and "d" flags "c" and "d". A negative maxWidth means
   * the owner's available width minus its horizontal margin. Returns null when owner or text is
   * null or the split yields nothing.
   */
  public static final Vector wrapTextWidth(MenuScreen owner, String text, Font font, int offset, int maxWidth)
  {
    if ((owner == null) || (text == null)) {
      return null;
    }
    if (font == null) {
      font = MenuScreen.defaultFont();
    }
    if (maxWidth < 0) {
      maxWidth = owner.availableWidth(true, true) - owner.marginX;
    }
    String[] lines = GraphicsUtil.split(text, '\n');
    Vector wrapped = new Vector();
    if ((lines != null) && (lines.length != 0))
    {
      for (int i = 0; i < lines.length; i++)
      {
        Vector sublines = GraphicsUtil.wrapText(lines[i], font, offset, maxWidth);
        int count = sublines.size();
        for (int j = 0; j < count; j++)
        {
          String line = (String) sublines.elementAt(j);
          boolean strongText = j == count - 1;
          UiItem stringItem = createStringItem(owner, line, false, strongText);
          stringItem.setFont(font);
          wrapped.addElement(stringItem);
        }
      }
      return wrapped;
    }
    return null;
  }
  
  public static final void updateIndicators(String currentChannelName, boolean forceCurrentHighlight)
  {
    // Rebuilds the channel part of the indicator strip and the state of slots 1 and 2 from the
    // current channels.
    String[] channelNames = ChannelManager.getChannels();
    if (channelNames.length == 0)
    {
      indicatorStates = null;
      indicatorFlags[1] = 0;
      indicatorFlags[2] = 0;
      refreshIndicators();
      return;
    }
    int length = channelNames.length;
    int[] tempStates = new int[length];
    boolean hasHidden = false;
    boolean hasListed = false;
    int count = 0;
    for (int i = 0; i < length; i++)
    {
      // Hidden channels get no icon but mark slot 2. The current channel is 1, a channel in the
      // list is 2 and marks slot 1, and any other channel is 0; count counts only the visible
      // ones.
      if (!ChannelManager.isHidden(channelNames[i]))
      {
        if (!DocumentPage.isCurrent(channelNames[i]))
        {
          if (ChannelManager.isInList(channelNames[i]))
          {
            tempStates[count] = 2;
            hasListed = true;
          }
          else
          {
            tempStates[count] = 0;
          }
        }
        else {
          tempStates[count] = 1;
        }
        count++;
      }
      else
      {
        hasHidden = true;
      }
    }
    // Stored in reverse order
    indicatorStates = new int[count];
    // Reversing means that element 0 is the last visible channel; redrawIndicators draws from the
    // right edge leftwards, so channels appear left to right in their original order. For example,
    // [0,1,2] is stored as [2,1,0].
    for (int i = 0; i < count; i++) {
      indicatorStates[i] = tempStates[(count - 1 - i)];
    }
    // The hasHidden and hasListed checks run after this block, so a slot set here stays set only
    // if some channel also matched that slot.
    if (forceCurrentHighlight)
    {
      if (!ChannelManager.isHidden(currentChannelName))
      {
        if ((currentChannelName != null) && (forceCurrentHighlight) && 
            (!DocumentPage.isCurrent(currentChannelName))) {
          setIndicator(1, true);
        }
      }
      else {
        setIndicator(2, true);
      }
    }
    if (hasHidden)
    {
      // Only a cleared slot is raised to 1. A blinking value of 7 or 8 written by setIndicator is
      // kept, and so is its phase.
      if (indicatorFlags[2] == 0) {
        indicatorFlags[2] = 1;
      }
    }
    else {
      setIndicator(2, false);
    }
    if (hasListed)
    {
      if (indicatorFlags[1] == 0) {
        indicatorFlags[1] = 1;
      }
    }
    else {
      setIndicator(1, false);
    }
    refreshIndicators();
  }
  
  /**
   * Handles commands from getCommands. For a choice group, multi-select mode toggles the focused
   * row, while exclusive mode selects the focused row only if it is not already selected. The
   * method still returns true when nothing changed. For a list whose header has focus, menu or
   * extra toggles expanded. Collapsing drops every entry view, so the views are recreated when
   * shown again.
   */
  public final boolean onCommandFired(Command cmd)
  {
    if (kind == 5)
    {
      boolean state = false;
      if ((cmd == MenuScreen.cmdCancel) || (cmd == MenuScreen.cmdRetry) || (cmd == MenuScreen.cmdOpen))
      {
        if (choiceType != 2)
        {
          if (!selected[focusIndex])
          {
            for (int i = 0; i < selected.length; i++) {
              selected[i] = false;
            }
            selected[focusIndex] = true;
            state = true;
          }
        }
        else
        {
          selected[focusIndex] = (!selected[focusIndex] ? true : false);
          state = true;
        }
        if (state)
        {
          owner.invalidate();
          owner.showItem(this, state);
        }
        return true;
      }
    }
    else if ((kind == 14) && ((cmd == MenuScreen.cmdMenu) || (cmd == MenuScreen.cmdExtra)) && (selectedEntry == null))
    {
      expanded = (!expanded);
      if (!expanded) {
        for (ImageFetchTask ref = firstEntry; ref != null; ref = ref.peer) {
          ref.view = null;
        }
      }
      owner.markDirty(this);
      owner.showItem(this, true);
      return true;
    }
    return false;
  }
  
  /**
   * Unlinks an entry and keeps the head, tail and cache consistent. A selected entry hands focus
   * to its next entry, or to its previous one at the tail. Its own links are cleared so that
   * renameEntry can insert it again.
   */
  private void removeEntry(ImageFetchTask ref)
  {
    if (ref == cachedEntry) {
      cachedEntry = null;
    }
    if (ref == selectedEntry) {
      if (ref.peer != null) {
        selectedEntry = ref.peer;
      } else {
        selectedEntry = ref.chain;
      }
    }
    if (ref == firstEntry) {
      firstEntry = ref.peer;
    }
    if (ref == lastEntry) {
      lastEntry = ref.chain;
    }
    if (ref.peer != null) {
      ref.peer.chain = ref.chain;
    }
    if (ref.chain != null) {
      ref.chain.peer = ref.peer;
    }
    ref.chain = null;
    ref.peer = null;
    owner.markDirty(this);
  }
  
  /**
   * Runs only for a non-empty label that differs from the current one; the label first goes
   * through GraphicsUtil.rotateNonAlpha. The entry is unlinked and then inserted before the first
   * entry whose label is not smaller. For example, with "b" and "d" in the list, "c" goes between
   * them, and a label equal to an existing one goes before it. When no such entry exists, it is
   * appended at the tail.
   */
  private void renameEntry(ImageFetchTask ref, String label)
  {
    if (!GraphicsUtil.isEmpty(label)) {
      label = GraphicsUtil.rotateNonAlpha(label);
      if ((ref != null) && (!label.equals(ref.label)))
      {
        removeEntry(ref);
        ref.label = label;
        // Re-insert keeping the list sorted by label
        ImageFetchTask it;
        for (it = firstEntry; (it != null) && (ref.label.compareTo(it.label) > 0); it = it.peer) {}
        if (it != null)
        {
          ref.peer = it;
          ref.chain = it.chain;
          if (it.chain != null) {
            it.chain.peer = ref;
          }
          it.chain = ref;
        }
        else
        {
          ref.chain = lastEntry;
          ref.peer = null;
          if (lastEntry != null) {
            lastEntry.peer = ref;
          }
          lastEntry = ref;
        }
        // An entry without a previous link is now first, whether it was inserted before the old
        // head or into an empty list.
        if (ref.chain == null) {
          firstEntry = ref;
        }
        owner.markDirty(this);
      }
    }
  }
  
  /**
   * Focusing an entry creates its view if needed and restarts that view's text scroll from the
   * beginning.
   */
  private void selectEntry(ImageFetchTask ref)
  {
    selectedEntry = ref;
    if (selectedEntry != null)
    {
      if (selectedEntry.view == null) {
        initEntryItem(selectedEntry);
      }
      FormItem item = selectedEntry.view;
      item.scrollStep = 1;
      item.scrollOffset = 0;
    }
  }
  
  /**
   * Adds or updates a list entry by key. It returns true for a new entry and false when an
   * existing one was re-labelled and moved to its sorted place. Empty key, empty label or a
   * non-list item returns false and changes nothing.
   */
  public final boolean addEntry(String key, String label, int flags)
  {
    if ((GraphicsUtil.isEmpty(key)) || (GraphicsUtil.isEmpty(label)) || (kind != 14)) {
      return false;
    }
    ImageFetchTask entry = findEntry(key);
    boolean created = true;
    if (entry == null)
    {
      entry = new ImageFetchTask(this, null);
    }
    else
    {
      removeEntry(entry);
      // Cleared so renameEntry links the unlinked entry back even when its label is unchanged.
      entry.label = null;
      created = false;
    }
    entry.url = key;
    entry.flags = flags;
    renameEntry(entry, label);
    owner.markDirty(this);
    return created;
  }
  
  public static final FormItem createInputWithFlags(MenuScreen owner, String label, String text, int flags, int maxLength)
  {
    FormItem item = createInputField(owner, label, text, maxLength);
    item.flags = flags;
    return item;
  }
  
  /**
   * Commands offered for the current state. A multi-select group offers retry once any choice is
   * checked and cancel before that. An exclusive group offers open only while the focused row is
   * not the selected one. A list header offers extra when expanded and menu when collapsed.
   * Everything else returns null.
   */
  public final Command[] getCommands()
  {
    if (kind == 5)
    {
      if (choiceType == 2)
      {
        if (getSelectedIndex() >= 0) {
          return new Command[] { MenuScreen.cmdRetry };
        }
        return new Command[] { MenuScreen.cmdCancel };
      }
      if (getSelectedIndex() != focusIndex) {
        return new Command[] { MenuScreen.cmdOpen };
      }
    }
    else if ((kind == 14) && (selectedEntry == null))
    {
      if (expanded) {
        return new Command[] { MenuScreen.cmdExtra };
      }
      return new Command[] { MenuScreen.cmdMenu };
    }
    return null;
  }
  
  /**
   * Re-sorts the entry under its new label; an unknown key is ignored because renameEntry skips a
   * null entry.
   */
  public final void setEntryLabel(String key, String label)
  {
    ImageFetchTask entry = findEntry(key);
    renameEntry(entry, label);
  }
  
  public final void selectEntryByKey(String key)
  {
    ImageFetchTask entry = findEntry(key);
    selectEntry(entry);
  }
  
  /**
   * Replaces the buffer and clears hint so that drawRow recomputes any truncation; cursorPos is
   * left unchanged.
   */
  public final void setContent(String content)
  {
    hint = null;
    if (content == null) {
      buffer = new StringBuffer();
    } else {
      buffer = new StringBuffer(content);
    }
  }
  
  /**
   * Returns the entry's view and creates it on first use; returns null for a null entry.
   */
  public final FormItem getEntryItem(ImageFetchTask ref)
  {
    if (ref != null)
    {
      if (ref.view == null)
      {
        initEntryItem(ref);
        return ref.view;
      }
      return ref.view;
    }
    return null;
  }
  
  public final boolean hasEntry(String key)
  {
    ImageFetchTask entry = findEntry(key);
    if (entry == null) {
      return false;
    }
    return true;
  }
  
  /**
   * True only for FormItems of kind 0 or 10 to 13; any other kind or class is false.
   */
  public static final boolean isInteractive(UiItem item)
  {
    if ((item instanceof FormItem))
    {
      switch (item.kind)
      {
      case 0: 
      case 10: 
      case 11: 
      case 12: 
      case 13: 
        return true;
      }
      return false;
    }
    return false;
  }
  
  /**
   * Progress only moves forward. A value below the current one is ignored and the current value is
   * returned without a repaint. Otherwise the value is clamped to 0..100; for example, 120 stores
   * 100, while 30 against a current 40 returns 40.
   */
  public final short setProgressClamped(short value)
  {
    if (progress <= value)
    {
      progress = value;
      if (progress < 0) {
        progress = 0;
      }
      if (progress > 100) {
        progress = 100;
      }
      owner.showItem(this, false);
      return progress;
    }
    return progress;
  }
  
  /**
   * Only the upper bound of 100 is applied, and nothing is repainted.
   */
  public final short addProgress(short value)
  {
    progress = ((short) (progress + value));
    if (progress > 100) {
      progress = 100;
    }
    return progress;
  }
  
  /**
   * Kind 1 row whose third argument is passed to setIndexes as the first icon index.
   */
  public static final FormItem createWithWidth(MenuScreen owner, String text, int maxLength)
  {
    FormItem item = createPlainItem(owner, text);
    item.setIndexes(maxLength, -1);
    return item;
  }
  
  /**
   * Kind 18 row with scroll mode 1, so its text scrolls only while focused; returns null without
   * an owner.
   */
  public static final FormItem createSlider(MenuScreen owner, String text, int indexImage, int indexText, boolean enabled)
  {
    if (owner == null) {
      return null;
    }
    FormItem item = createPlainItem(owner, text);
    item.setScrollMode((short) 1);
    item.setIndexes(indexImage, indexText);
    item.enabled = enabled;
    item.kind = 18;
    return item;
  }
  
  public final String getSelectedKey()
  {
    if (selectedEntry != null) {
      return selectedEntry.url;
    }
    return null;
  }
  
  /**
   * Inserts the whole text while the result stays below maxLength. Otherwise only the characters
   * that fit up to maxLength are inserted. For example, with maxLength 10, buffer length 8 and
   * "abcd", only "ab" goes in; with buffer length 6, all four characters fit exactly. A full
   * buffer adds nothing.
   */
  public final void appendText(String text, int position)
  {
    char[] chars = text.toCharArray();
    if ((chars == null) || (chars.length == 0)) {
      return;
    }
    if (buffer.length() + chars.length < maxLength)
    {
      insertChars(chars, position);
    }
    else if (buffer.length() < maxLength)
    {
      int remaining = maxLength - buffer.length();
      if (remaining < 1) {
        return;
      }
      char[] trimmed = new char[remaining];
      System.arraycopy(chars, 0, trimmed, 0, remaining);
      insertChars(trimmed, position);
    }
  }
  
  /**
   * One colour swatch per value, each tagged with its array position as text.
   */
  public static final FormItem[] createIndexedItems(MenuScreen owner, int[] indexes)
  {
    FormItem[] result = new FormItem[indexes.length];
    for (int i = 0; i < indexes.length; i++)
    {
      result[i] = createIconItem(owner, indexes[i], false);
      result[i].text = Integer.toString(i);
    }
    return result;
  }
  
  /**
   * Builds a kind 6 image item. frameCount is forced to at least 1, and a single-frame item always
   * starts at frame 0. Padding doubles as the text anchor in paint: 1 centres the text for
   * autoScroll items and 4 left-aligns it for the others.
   */
  public static final FormItem createConfigured(MenuScreen owner, int iconIndex, String text, int frameIndex, int frameCount, boolean autoScroll, boolean focusable, boolean visible)
  {
    FormItem item = createImageItem(owner, iconIndex, text, visible);
    if (frameCount < 1) {
      frameCount = 1;
    }
    item.frameCount = frameCount;
    if (item.frameCount <= 1) {
      frameIndex = 0;
    }
    item.currentFrame = frameIndex;
    item.autoScroll = autoScroll;
    item.enabled = focusable;
    if (!autoScroll) {
      item.padding = 4;
    } else {
      item.padding = 1;
    }
    return item;
  }
  
  /**
   * Like createWithImage with icon index -1 and the url as text, but it starts no image load.
   */
  public static final FormItem createSourcedItem(MenuScreen owner, String label, String url, int frameIndex, int frameCount, boolean autoScroll, boolean focusable, boolean visible, int imageWidth, int imageHeight)
  {
    FormItem item = createConfigured(owner, -1, url, frameIndex, frameCount, autoScroll, focusable, visible);
    item.imageKey = label;
    if (!focusable)
    {
      item.cachedWidth = imageWidth;
      item.cachedHeight = imageHeight;
    }
    else
    {
      item.cachedWidth = (imageWidth + 2);
      item.cachedHeight = (imageHeight + 2);
    }
    return item;
  }
  
  /**
   * The enabled argument becomes the list's initial expanded state; entries are added later
   * through addEntry.
   */
  public static final FormItem createWithListener(MenuScreen owner, String label, boolean enabled, int indexImage, FileBrowserScreen listener)
  {
    FormItem item = createEntry(owner, label, null, null, (short) 14, enabled, (short) 1, 0);
    item.entryOffset = indexImage;
    item.listener = listener;
    return item;
  }
  
  public final String getText()
  {
    return buffer.toString();
  }
  
  public final int getChoiceCount()
  {
    return selected.length;
  }
  
  public final boolean isSelected(int index)
  {
    return selected[index];
  }
  
  public final String getChoice(int index)
  {
    return choices[index];
  }
  
  /**
   * clearText sets cursorPos to 0 and the append does not move it, so the cursor stays at the
   * start of the new text.
   */
  public final void appendString(String value)
  {
    clearText();
    buffer.append(value);
  }
  
  /**
   * Creates the kind 15 view for one entry: its text field holds the entry key, its alignment
   * comes from entryOffset, and the listener, when present, binds it with the entry's flags.
   */
  private void initEntryItem(ImageFetchTask ref)
  {
    MenuScreen owner = this.owner;
    int[] iconIndexes = -1 >= 0 ? new int[] { -1 } : null;
    int[] focusedIconIndexes = -1 >= 0 ? new int[] { -1 } : null;
    FormItem item = createEntry(owner, "", iconIndexes, focusedIconIndexes, (short) 15, true, (short) 1, 0);
    ref.view = item;
    item.setAlign(entryOffset);
    item.text = ref.url;
    if (listener != null) {
      listener.bindEntry(this, ref.view, ref.flags);
    }
  }
  
  /**
   * Reserves 16 px for each side that has a command and draws the arrow icons only when focused
   * and that side is visible. The return value is the width of a single side, 16 if either command
   * exists and otherwise 0; paint doubles it while paintLabelRow subtracts it once. Anchors 6 and
   * 10 are LEFT or RIGHT combined with VCENTER.
   */
  private int drawSideIcons(Graphics g, boolean focused, int width, int y, boolean leftVisible, boolean rightVisible)
  {
    int leftWidth = 0;
    if (defaultCommand != null)
    {
      if ((leftVisible) && (focused))
      {
        Image indexLeft = GraphicsUtil.getIcon(34080519);
        if (indexLeft != null) {
          g.drawImage(indexLeft, 2, y, 6);
        }
      }
      leftWidth = 16;
    }
    if (secondaryCommand != null)
    {
      if ((rightVisible) && (focused))
      {
        Image indexRight = GraphicsUtil.getIcon(34080517);
        if (indexRight != null) {
          g.drawImage(indexRight, width - 2, y, 10);
        }
      }
      return 16;
    }
    return leftWidth;
  }
  
  /**
   * autoScroll is true, so layout leaves cachedWidth at 65535 instead of taking it from the icon;
   * padding 1 centres any overlay text.
   */
  public static final FormItem createImageItem(MenuScreen ownerScreen, int indexImage, String defaultImageKey, boolean visible)
  {
    FormItem item = new FormItem(ownerScreen, visible, false);
    item.autoScroll = true;
    item.setIndexes(indexImage, -1);
    item.setContent(defaultImageKey);
    item.kind = 6;
    item.padding = 1;
    return item;
  }
  
  /**
   * Kind 0 uses the default paint branch, which draws the buffer at the top left; showStrongText
   * is stored in dirty.
   */
  public static final FormItem createStringItem(MenuScreen ownerScreen, String text, boolean showHint, boolean showStrongText)
  {
    FormItem item = new FormItem(ownerScreen, true, showHint);
    item.autoScroll = false;
    item.setContent(text);
    item.kind = 0;
    item.locked = false;
    item.dirty = showStrongText;
    return item;
  }
  
  /**
   * Kind 1 row in font 1 with centred content, drawn with an icon, an optional avatar and the
   * text.
   */
  public static final FormItem createPlainItem(MenuScreen owner, String content)
  {
    FormItem item = new FormItem(owner, false, false);
    item.autoScroll = true;
    item.setContent(content);
    item.textFont = MenuScreen.getFont(1);
    item.kind = 1;
    item.locked = false;
    item.padding = 1;
    item.applyTheme(1);
    return item;
  }
  
  /**
   * maxLength must be set before setValue, or the default of 50 would truncate the initial text.
   * The field starts locked with a 700 ms timeout and in lower-case mode 1, and the owner's level
   * is set to 250.
   */
  public static final FormItem createInputField(MenuScreen ownerScreen, String label, String text, int maxLength)
  {
    FormItem item = new FormItem(ownerScreen, true, true);
    item.autoScroll = true;
    item.label = label;
    item.maxLength = maxLength;
    item.setValue(text);
    item.kind = 2;
    item.locked = true;
    item.timeoutMs = 700;
    item.resetTimeout();
    ownerScreen.setLevel(250);
    item.inputMode = 1;
    item.textFont = MenuScreen.getFont(0);
    item.applyTheme(4);
    return item;
  }
  
  /**
   * A previous gauge is first pushed to 100 and then replaced as the owner's progress bar; the
   * shared progress is reset to the new value.
   */
  public static final FormItem createGaugeItem(MenuScreen ownerScreen, short value)
  {
    if (MenuScreen.progressBar != null) {
      MenuScreen.progressBar.setProgressClamped((short) 100);
    }
    MenuScreen.progressBar = new FormItem(ownerScreen, true, false);
    MenuScreen.progressBar.autoScroll = true;
    MenuScreen.progressBar.kind = 8;
    String imageKey = MenuScreen.progressBar.imageKey;
    progress = value;
    return MenuScreen.progressBar;
  }
  
  public static final FormItem createEmptyItem(MenuScreen ownerScreen)
  {
    // Ends up as kind 17, the indicator strip: screen width minus 4 by 18 px, drawn from the
    // shared image.
    FormItem item = new FormItem(ownerScreen, false, false);
    item.autoScroll = false;
    item.setIndexes(-1, -1);
    item.setContent("");
    item.kind = 6;
    item.painted = true;
    item.x = 0;
    item.y = 0;
    item.frameCount = 1;
    item.currentFrame = 0;
    item.padding = 4;
    item.kind = 17;
    item.painted = false;
    item.autoScroll = true;
    item.cachedWidth = (ownerScreen.getScreenWidth() - 2 - 2);
    item.cachedHeight = 18;
    // Only the first strip sizes the shared image; later strips reuse it at its original size.
    if (indicatorImage == null) {
      indicatorImage = Image.createImage(item.cachedWidth, item.cachedHeight);
    }
    if (indicatorImage == null) {
      // Returns null when no image could be created, so callers must check the result.
      return null;
    }
    redrawIndicators();
    // Only one blink timer is ever scheduled, however many strips are created.
    if (blinkTimer == null)
    {
      blinkTimer = new Timer();
      if (blinkTimer != null) {
        blinkTimer.schedule(new SlotTickTask(), 200L, 500L);
      }
    }
    return item;
  }
  
  /**
   * Base builder for kind 9 text rows. A buffer of exactly "-" becomes a non-focusable separator,
   * which paint draws as a line.
   */
  public static final FormItem createRawItem(MenuScreen owner, String text, int[] iconIndexes, int[] focusedIconIndexes, short scrollMode, int padding)
  {
    FormItem item = new FormItem(owner, true, true);
    item.autoScroll = true;
    item.kind = 9;
    item.buffer = new StringBuffer(text);
    item.indexes = iconIndexes;
    item.focusedIndexes = focusedIconIndexes;
    item.padding = padding;
    item.setScrollMode(scrollMode);
    if (item.isDash()) {
      item.enabled = false;
    }
    item.applyTheme(0);
    return item;
  }
  
  /**
   * A null choices array throws. All rows start unchecked, and choiceType 1 uses a different icon
   * pair from the other types.
   */
  public static final FormItem createChoiceGroup(MenuScreen ownerScreen, String label, int choiceType, String[] choices)
  {
    if (choices != null)
    {
      FormItem choiceGroup = new FormItem(ownerScreen, true, true);
      choiceGroup.autoScroll = true;
      choiceGroup.label = label;
      choiceGroup.choiceType = choiceType;
      choiceGroup.choices = choices;
      choiceGroup.selected = new boolean[choiceGroup.choices.length];
      choiceGroup.kind = 5;
      if (choiceType != 1) {
        choiceGroup.indexes = new int[] { 196608, 131072 };
      } else {
        choiceGroup.indexes = new int[] { 917504, 851968 };
      }
      choiceGroup.focusedIndexes = null;
      return choiceGroup;
    }
    throw new IllegalArgumentException("Illegal to create empty ChoiceGroup");
  }
  
  /**
   * List headers (kind 14) get four normal and four focused icons, indexed by state in
   * paintLabelRow, plus the empty-list hint. Every other kind gets font 0. Both are 20 px tall
   * with cachedWidth 65535.
   */
  private static FormItem createEntry(MenuScreen owner, String text, int[] iconIndexes, int[] focusedIconIndexes, short itemKind, boolean expanded, short scrollMode, int paletteIndex)
  {
    FormItem item = createRawItem(owner, text, iconIndexes, focusedIconIndexes, (short) 0, 4);
    item.kind = itemKind;
    item.expanded = expanded;
    item.cachedWidth = 65535;
    if (itemKind == 14)
    {
      item.indexes = new int[] { 34080512, 34080514, 34080516, 34080518 };
      item.focusedIndexes = new int[] { 34080513, 34080515, 34080517, 34080519 };
      item.showEmptyHint = true;
      item.textFont = MenuScreen.getFont(1);
      item.cachedHeight = 20;
      item.applyPalette(3, paletteIndex);
    }
    else
    {
      item.textFont = MenuScreen.getFont(0);
      item.applyPalette(2, paletteIndex);
      item.cachedHeight = 20;
    }
    item.setScrollMode(scrollMode);
    return item;
  }
  
  /**
   * Indexes outside 0..3 are ignored. Slot 0 is set to -1 or -2 and the other slots to 7 or 8, so
   * bit 0, which selects the active icon, follows flashOn at the moment of setting. For example,
   * flashOn true gives -1 or 7, which draw active, while false gives -2 or 8, which draw inactive.
   * Clearing writes 0, and the strip is redrawn only when the value actually changes.
   */
  public static final void setIndicator(int indicatorIndex, boolean indicatorState)
  {
    if ((indicatorIndex < 0) || (indicatorIndex >= 4)) {
      return;
    }
    synchronized (indicatorFlags)
    {
      int currentState = indicatorFlags[indicatorIndex];
      switch (indicatorIndex)
      {
      case 0: 
        indicatorFlags[indicatorIndex] = (indicatorState ? flashOn ? -1 : -2 : 0);
        break;
      default: 
        indicatorFlags[indicatorIndex] = (indicatorState ? 7 + (flashOn ? 0 : 1) : 0);
        break;
      }
      if (currentState != indicatorFlags[indicatorIndex]) {
        refreshIndicators();
      }
    }
  }
  
  /**
   * Repaints the shared strip under the indicatorFlags lock. Channel icons start 26 px from the
   * right edge and step 8 px leftwards; the four slots start at x 9 and step 22 px rightwards.
   * Slot 0 shows an icon only when active, slots 1 and 2 have an icon for each state, and slot 3
   * has no icon index assigned but still takes its step. Anchor 3 centres each icon on its point.
   */
  private static void redrawIndicators()
  {
    if (indicatorImage == null) {
      return;
    }
    int width = indicatorImage.getWidth();
    int height = indicatorImage.getHeight();
    Graphics g = indicatorImage.getGraphics();
    g.setColor(16777215);
    g.fillRect(0, 0, width, height);
    synchronized (indicatorFlags)
    {
      if (indicatorImage == null) {
        return;
      }
      int offset = indicatorImage.getHeight() / 2;
      if (indicatorStates != null)
      {
        int x = indicatorImage.getWidth() - 26;
        for (int i = 0; i < indicatorStates.length; i++)
        {
          int index;
          switch (indicatorStates[i])
          {
          case 0: 
            index = 33620480;
            break;
          case 1: 
            index = 33620481;
            break;
          case 2: 
            index = 33620482;
            break;
          default: 
            index = -1;
          }
          Image icon = GraphicsUtil.getIcon(index);
          if (icon != null) {
            g.drawImage(icon, x, offset, 3);
          }
          x -= 8;
        }
      }
      int x = 9;
      for (int i = 0; i < 4; i++)
      {
        boolean active = (indicatorFlags[i] & 0x1) == 1;
        int index = -1;
        switch (i)
        {
        case 0: 
          if (active) {
            index = 34277637;
          }
          break;
        case 1: 
          index = active ? 34277633 : 34277632;
          break;
        case 2: 
          index = active ? 34277635 : 34277634;
          break;
        }
        Image icon = GraphicsUtil.getIcon(index);
        if (icon != null) {
          g.drawImage(icon, x, offset, 3);
        }
        x += 22;
      }
    }
  }
  
  public final int paintLabelRow(Graphics g, boolean focused)
  {
    // A list header always uses a 20 px row at y 0. Entry views use their cachedHeight at the y
    // stored in their y field. Returns the y just below this row.
    int cellHeight = kind != 14 ? cachedHeight : 20;
    int state = 0;
    g.setFont(textFont);
    boolean rowFocused = (focused) && (selectedEntry == null);
    int y = this.y;
    int width = g.getClipWidth();
    if (kind == 14)
    {
      // A list header draws its icon for state 1 when expanded and state 0 when collapsed.
      state = expanded ? 1 : 0;
      y = 0;
    }
    drawArrow(g, rowFocused, 0, y, width, cellHeight);
    int sideWidth = drawSideIcons(g, focused, width, y + cellHeight / 2, false, true);
    if (sideWidth > 0) {
      width -= sideWidth + 2;
    }
    int padding = 2;
    if (align == 1) {
      padding += 8;
    }
    int textWidth = width - padding - 2;
    Image icon;
    // An image key takes priority over the state icon; either way the icon is scaled down to fit
    // 16x16.
    if (GraphicsUtil.isEmpty(imageKey)) {
      icon = GraphicsUtil.getIcon(getIndex(state, focused));
    } else {
      icon = GraphicsUtil.loadScaledImage(imageKey, imageKey, 1, 16, 16);
    }
    if ((icon != null) && ((icon.getWidth() > 16) || (icon.getHeight() > 16))) {
      icon = GraphicsUtil.scaleImage(icon, 16, 16);
    }
    drawRow(g, rowFocused, padding, y, textWidth, cellHeight, new Object[] { icon, buffer });
    return this.y + cellHeight + owner.marginY;
  }
  
  /**
   * Per-tick update driven by the item timeout, which is reset at the end. A focused text field, 1
   * s after the last key, toggles the caret and re-evaluates auto-capitalisation. A masked field
   * (flag 65536) gets flag 524288 after 30 s without input, so the next key clears it. Kind 6
   * advances its frame and wraps to 0 when it reaches frameCount, for example 0, 1, 2, 0 with
   * three frames. Rows scroll their text, and a list scrolls its focused entry or its header.
   */
  public final void setFocused(boolean focused)
  {
    switch (kind)
    {
    case 2: 
    case 3: 
      if ((focused) && (!isRecent(System.currentTimeMillis())))
      {
        cursorVisible = (!cursorVisible ? true : false);
        tryCommitWord();
        owner.showItem(this, false);
      }
      if ((hasFlag(65536)) && (!hasFlag(524288)))
      {
        long current = System.currentTimeMillis();
        if (current - lastInputTime > 30000L)
        {
          setFlag(524288, true);
          owner.showItem(this, false);
        }
      }
      break;
    case 6: 
      currentFrame += 1;
      if (0 != 0)
      {
        frameTicks += 1;
        if (currentFrame >= frameCount - 1)
        {
          frameTicks += 1;
          if ((0 > 0) && (frameTicks * timeoutMs < 3000))
          {
            currentFrame = (frameCount - 1);
          }
          else
          {
            if (0 <= 0)
            {
              if (currentFrame > frameCount - 1) {
                currentFrame = 0;
              }
            }
            else {
              currentFrame = (frameCount - 1);
            }
            if ((AppController.screenState != 3) && (AppController.screenState != 2)) {
              locked = false;
            } else {
              FormItem statusItem = AppController.current.menuItem;
            }
          }
        }
      }
      else if (currentFrame == frameCount - 0)
      {
        frameTicks = 0;
        currentFrame = 0;
      }
      owner.showItem(this, false);
      break;
    case 18: 
    case 9: 
      scrollText(focused);
      break;
    case 14: 
      if (selectedEntry != null) {
        getEntryItem(selectedEntry).scrollText(focused);
      } else {
        scrollText(focused);
      }
      break;
    }
    resetTimeout();
  }
  
  /**
   * Scrolls only when drawRow has truncated the text (hint is set), scrolling is enabled and, in
   * mode 1, the item is focused; otherwise the scroll is reset. The first active tick switches the
   * timeout to 250 ms. The offset then bounces: it reverses when the remaining text becomes
   * narrower than scrollWidth and starts forward again at 1 after dropping below 0.
   */
  public final void scrollText(boolean focused)
  {
    if ((hint == null) || (scrollMode == 0) || ((scrollMode == 1) && (!focused)))
    {
      resetScroll();
      return;
    }
    if (timeoutMs != 250)
    {
      timeoutMs = 250;
      resetTimeout();
      owner.setLevel(timeoutMs);
    }
    scrolling = true;
    scrollOffset += scrollStep;
    if (scrollOffset < 0)
    {
      scrollStep = 1;
      scrollOffset = 1;
    }
    if (textFont.stringWidth(buffer.toString().substring(scrollOffset)) < scrollWidth) {
      scrollStep = -1;
    }
    owner.showItem(this, true);
  }
  
  /**
   * Fills a kind 18 row with the default account. An unknown presence mode (-1) is treated as 0,
   * and an out-of-range sort value is treated as 0 before it selects palette 5. A missing image
   * setting falls back to the "default" icon.
   */
  public final void loadSettings()
  {
    int status = ImpsClient.getPresenceMode();
    if (status == -1) {
      status = 0;
    }
    appendString(ImpsClient.getDefaultAccount());
    setIndexes(ImpsClient.getIconId(status, false), ImpsClient.getIconId(status, true));
    imageKey = ImpsClient.getStringSetting((short) 40);
    if (!GraphicsUtil.isEmpty(imageKey)) {
      GraphicsUtil.loadImageAsync(imageKey, imageKey);
    } else {
      GraphicsUtil.cacheIcon(327680, imageKey = "default");
    }
    int sort = ImpsClient.getIntConfig((short) 47);
    if ((sort < 0) || (sort > 2)) {
      sort = 0;
    }
    applyPalette(5, sort);
    owner.showItem(this, false);
  }
  
  /**
   * Flips flashOn when count is odd and keeps it when count is even, then returns the new phase;
   * for example, true with count 1 gives false.
   */
  public static final boolean toggleShift(int count)
  {
    byte toggled = (byte) ((flashOn ? 1 : 0) ^ count);
    flashOn = (toggled & 0x1) != 0;
    return (toggled & 0x1) != 0;
  }
  
  /**
   * Returns to the unscrolled state: no offset and a forward direction.
   */
  public final void resetScroll()
  {
    scrolling = false;
    scrollStep = 1;
    scrollOffset = 0;
  }
  
  /**
   * Empties the text and invalidates the cached caret x and the truncation hint, so the next paint
   * recomputes both.
   */
  public final void clearText()
  {
    buffer.setLength(0);
    cursorPos = 0;
    cachedCursorX = 65535;
    hint = null;
    resetScroll();
  }
  
  /**
   * Returns the focused entry's view, or null while the header has focus.
   */
  public final UiItem getNextItem()
  {
    return getEntryItem(selectedEntry);
  }
  
  public static final Vector wrapText(MenuScreen owner, String text, Font font, int maxWidth)
  {
    return wrapTextWidth(owner, text, font, 0, maxWidth);
  }
  
  /**
   * Input field with visible set to false, which removes the label width from the constructor's
   * scroll-width calculation, and with caller-chosen state flags.
   */
  public static final FormItem createShortStyled(MenuScreen owner, String label, String text, int flags, int maxLength, short stateFlags)
  {
    FormItem item = createInputField(owner, label, text, maxLength);
    item.flags = flags;
    item.visible = false;
    item.stateFlags = stateFlags;
    return item;
  }
  
  public static final FormItem createNamed(MenuScreen owner, String label, String text, int iconIndex, int focusedIconIndex, boolean enabled)
  {
    FormItem item = createRange(owner, text, iconIndex, focusedIconIndex);
    item.label = label;
    item.enabled = enabled;
    item.applyTheme(1);
    return item;
  }
  
  /**
   * Like the text-only createRange, but with a single normal icon and a single focused icon.
   */
  public static final FormItem createRange(MenuScreen owner, String text, int iconIndex, int focusedIconIndex)
  {
    return createRawItem(owner, text, new int[] { iconIndex }, new int[] { focusedIconIndex }, (short) 0, 4);
  }
  
  /**
   * Fills the row from the session's contact store. A blocked contact gets a fixed icon pair
   * instead of its presence icons. The image is requested with the session id appended as a query
   * parameter, but it is cached under the plain label so that paint can look it up by imageKey.
   * The contact's counter selects palette 2. Nothing happens without an id or a store.
   */
  public final void loadFromResources(String contactId)
  {
    if (contactId == null) {
      return;
    }
    ImpsClient store = AppController.current.session.store;
    if (store == null) {
      return;
    }
    appendString(store.getDisplayNameOf(contactId));
    if (!store.isBlocked(contactId))
    {
      int state = store.getPresenceStateByName(contactId);
      setIndexes(ImpsClient.getIconId(state, false), ImpsClient.getIconId(state, true));
    }
    else
    {
      setIndexes(34149129, 34149128);
    }
    imageKey = store.getLabel(contactId);
    if (!GraphicsUtil.isEmpty(imageKey)) {
      GraphicsUtil.loadImageAsync(imageKey + "?sid=" + AppController.current.session.getCurrentSid(), imageKey);
    } else {
      GraphicsUtil.cacheIcon(327680, imageKey = "default");
    }
    applyPalette(2, store.getCounterByName(contactId));
    owner.showItem(this, false);
  }
  
  /**
   * Kind 19 swatch: paint fills 32x32 with textColor and adds a double border when focused.
   */
  public static final FormItem createIconItem(MenuScreen owner, int textColor, boolean autoScroll)
  {
    FormItem item = new FormItem(owner, true, true);
    item.kind = 19;
    item.cachedWidth = 32;
    item.cachedHeight = 32;
    item.textColor = textColor;
    item.autoScroll = autoScroll;
    return item;
  }
  
  /**
   * Kind 16 paints nothing; its width of Integer.MAX_VALUE spans the row.
   */
  public static final FormItem createSpacer(MenuScreen owner, int height)
  {
    FormItem item = new FormItem(owner, true, false);
    item.cachedHeight = height;
    item.cachedWidth = Integer.MAX_VALUE;
    item.locked = false;
    item.kind = 16;
    return item;
  }
  
  public FormItem(MenuScreen owner, boolean visible, boolean enabled)
  {
    scrollMode = 0;
    scrolling = false;
    scrollStep = 1;
    scrollOffset = 0;
    scrollWidth = 0;
    this.owner = owner;
    this.visible = visible;
    this.enabled = enabled;
    if (owner != null) {
      // The initial scroll width is the owner's width for this item; drawRow overwrites it on
      // every row draw.
      scrollWidth = this.owner.availableWidth(this.visible, false);
    }
  }
  
  /**
   * Text longer than maxLength is cut to that length; for example, with maxLength 5, "abcdefg"
   * becomes "abcde". The cursor moves to the end, and the caret x is recomputed on the next paint.
   * value must not be null.
   */
  public final void setValue(String value)
  {
    if (value.length() > maxLength) {
      buffer = new StringBuffer(value.substring(0, maxLength));
    } else {
      setContent(value);
    }
    cachedCursorX = 65535;
    cursorPos = buffer.length();
    owner.showItem(this, true);
  }
  
  /**
   * Repaints without relayout, so the new text must fit the current size.
   */
  public final void setTextAndNotify(String value)
  {
    setContent(value);
    if (kind == 14) {
      hint = null;
    }
    owner.showItem(this, false);
  }
  
  /**
   * Empties the list. When an entry had focus, focus is first handed back to this item so the
   * owner does not keep pointing at a dropped view.
   */
  public final void reset()
  {
    if (selectedEntry != null) {
      owner.setCurrent(this, true, true);
    }
    cachedEntry = null;
    selectedEntry = null;
    lastEntry = null;
    firstEntry = null;
    owner.markDirty(this);
  }
  
  /**
   * Dismiss copies the edited text back and refocuses the field. Any command from the text box
   * returns to the owner screen and drops the text box.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if (textBox != null)
    {
      if (command == MenuScreen.cmdDismiss) {
        setValue(textBox.getString());
        owner.setCurrent(this, true, true);
      }
      ImpsClient.setCurrentScreen(owner);
      textBox = null;
    }
  }
  
  /**
   * Opens the native editor only for text fields that have neither flag 1 nor flag 65536. It
   * starts from the current text and maxLength, with constraint 0 (any text).
   */
  public final void openTextBox()
  {
    if (((kind == 2) || (kind == 3)) && (!hasFlag(1)) && (!hasFlag(65536)))
    {
      textBox = new TextBox(label, buffer.toString(), maxLength, 0);
      textBox.addCommand(MenuScreen.cmdDismiss);
      textBox.addCommand(MenuScreen.cmdHelp);
      textBox.setCommandListener(this);
      ImpsClient.setCurrentScreen(new ScreenItem(textBox));
    }
  }
  
  // Switches letter case after a sentence end or inside a word
  private boolean tryCommitWord()
  {
    // In lower-case mode, a sentence-ending character followed by a space just before the cursor
    // switches to capitalised mode 0; for example, "Hi. " with the cursor at 4. This is skipped
    // only when flags 524288 and 65536 are both set, because 589824 is their sum and hasFlag needs
    // every bit. In mode 0, any other preceding character switches back to lower case. A true
    // result tells handleKey to reload the key characters in the new case.
    if ((buffer.length() > 0) && (cursorPos > 0))
    {
      if (inputMode != 0)
      {
        if ((inputMode == 1) && (!hasFlag(589824)) && (cursorPos > 1)
            && (".!?\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd".indexOf(buffer.charAt(cursorPos - 2)) > -1)
            && (" ".indexOf(buffer.charAt(cursorPos - 1)) > -1))
        {
          setCaseMode(true);
          return true;
        }
      }
      else if ((".!?\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd".indexOf(buffer.charAt(cursorPos - 1)) == -1)
          && (" ".indexOf(buffer.charAt(cursorPos - 1)) == -1))
      {
        setCaseMode(false);
        return true;
      }
    }
    return false;
  }
  
  /**
   * Only a non-empty field is cleared. Lower-case mode becomes capitalised mode so that new text
   * starts a sentence.
   */
  public final void clearAll()
  {
    if (buffer.length() > 0)
    {
      if (inputMode == 1) {
        inputMode = 0;
      }
      setValue("");
    }
  }
  
  /**
   * Offers the space command only without soft keys, in a text field with text and with the cursor
   * past the start.
   */
  public final Command getDefaultCommand()
  {
    if ((MenuScreen.isSoftKeyEnabled()) || ((kind != 2) && (kind != 3)) || (getText().length() <= 0) || (cursorPos <= 0)) {
      return null;
    }
    return MenuScreen.cmdSpace;
  }
  
  /**
   * Text fields pass true to handleKey here; onKeyReleased passes false.
   */
  public final boolean onKeyPressed(int key)
  {
    if ((kind != 2) && (kind != 3)) {
      return false;
    }
    return handleKey(key, true);
  }
  
  /**
   * Delete (-8), or -7 when soft keys are off, wipes the whole text on press.
   */
  public final void onPress(int key)
  {
    if (((kind == 2) || (kind == 3)) && ((key == -8) || ((key == -7) && (!MenuScreen.isSoftKeyEnabled())))) {
      clearText();
    }
  }
  
  /**
   * Entering the list with up (-1) or left (-3) while it is expanded focuses the last entry; any
   * other way focuses the header. The view then scrolls to the focused row.
   */
  public final void onLayout(int key)
  {
    if (((key != -1) && (key != -3)) || (!expanded)) {
      selectEntry(null);
    } else {
      selectEntry(lastEntry);
    }
    updateCursor();
  }
  
  /**
   * While an entry has focus, its own view decides the command.
   */
  public final Command getCommandFor(boolean focused)
  {
    if ((kind == 14) && (selectedEntry != null)) {
      return getEntryItem(selectedEntry).getCommandFor(focused);
    }
    return super.getCommandFor(focused);
  }
  

  /**
   * Any scrolling mode locks the item and starts a 200 ms timeout; scrollText later switches it to
   * 250 ms.
   */
  public final void setScrollMode(short mode)
  {
    scrollMode = mode;
    if (scrollMode != 0)
    {
      locked = true;
      timeoutMs = 200;
      resetTimeout();
    }
    else
    {
      locked = false;
    }
  }
  
  /**
   * Digit mode and native-editor mode keep their mode; otherwise true gives capitalised mode 0 and
   * false gives lower-case mode 1.
   */
  public final void setCaseMode(boolean upper)
  {
    if ((inputMode == 4) || (inputMode == 3)) {
      return;
    }
    if (upper) {
      inputMode = 0;
    } else {
      inputMode = 1;
    }
  }
  
  public static final FormItem createFromResource(MenuScreen owner, boolean enabled, String contactId, ImpsClient client)
  {
    // Starts as a kind 18 row with the presence icon for state 0, which loadFromResources then
    // replaces.
    FormItem item = createSlider(owner, "", ImpsClient.getIconId(0, false), -1, enabled);
    if (item != null) {
      item.loadFromResources(contactId);
    }
    return item;
  }
  
  public static final FormItem createDefault(MenuScreen owner, boolean enabled)
  {
    // Same as createFromResource, but filled from the stored account settings.
    FormItem item = createSlider(owner, "", ImpsClient.getIconId(0, false), -1, enabled);
    if (item != null) {
      item.loadSettings();
    }
    return item;
  }
  
  /**
   * Setting ORs the bits in. Clearing uses XOR, which flips them, so a flag must be set before it
   * is cleared; every shown caller clears 524288 only after hasFlag found it set.
   */
  public final void setFlag(int flag, boolean set)
  {
    if (set) {
      flags |= flag;
    } else {
      flags ^= flag;
    }
  }
  
  /**
   * Redraws the shared strip, then repaints the title item of the current screen when that screen
   * is a MenuScreen.
   */
  public static final void refreshIndicators()
  {
    redrawIndicators();
    BaseCanvas canvas = ImpsClient.getCurrentScreen();
    if ((canvas == null) || (!(canvas instanceof MenuScreen))) {
      return;
    }
    MenuScreen screen = (MenuScreen) canvas;
    FormItem titleItem = screen.titleItem;
    if (titleItem != null) {
      screen.showItem(titleItem, false);
    }
  }
  
  /**
   * Drops the entry's view so that it is rebuilt from current data on the next paint.
   */
  public final void clearEntryItem(String key)
  {
    ImageFetchTask entry = findEntry(key);
    if (entry != null) {
      entry.view = null;
    }
  }
  
  /**
   * Returns false when no entry has the key.
   */
  public final boolean removeEntryByKey(String key)
  {
    ImageFetchTask entry = findEntry(key);
    if (entry != null)
    {
      removeEntry(entry);
      return true;
    }
    return false;
  }
  
  /**
   * Removes the character before the cursor and moves the cursor left; returns false at the start
   * of the text.
   */
  public final boolean deleteLast()
  {
    if (cursorPos > 0)
    {
      cachedCursorX = 65535;
      buffer.deleteCharAt(--cursorPos);
      return true;
    }
    return false;
  }
  
  /**
   * A buffer of exactly "-" marks a separator row.
   */
  public final boolean isDash()
  {
    if ((buffer != null) && (buffer.toString().compareTo("-") == 0)) {
      return true;
    }
    return false;
  }
  
  /**
   * True within 1000 ms of the last handled key. The initial lastInputTime of -1 makes it false
   * for any current clock time.
   */
  public final boolean isRecent(long time)
  {
    if (time - lastInputTime < 1000L) {
      return true;
    }
    return false;
  }
  
  public final boolean onKeyRepeated(int key)
  {
    if (owner != null)
    {
      owner.invalidate();
      return true;
    }
    return false;
  }
  
  /**
   * True only when every bit of flag is set, not just one of them.
   */
  public final boolean hasFlag(int flag)
  {
    if ((flags & flag) == flag) {
      return true;
    }
    return false;
  }
  
  /**
   * Index of the first checked choice, or -1 when none is checked.
   */
  public final int getSelectedIndex()
  {
    for (int i = 0; i < selected.length; i++) {
      if (selected[i]) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Out-of-range rows return null, which handleKey treats as a non-character key. Lower-case mode
   * returns the shared row itself, so callers must not modify it. Every other mode gets an
   * upper-cased copy; for example, key '2' gives 'A','B','C','2','Ä' and so on.
   */
  public final char[] getKeyChars(int index, boolean unused)
  {
    if ((index < 0) || (index >= KEY_CHARS.length)) {
      return null;
    }
    if (inputMode == 1) {
      return KEY_CHARS[index];
    }
    char[] source = KEY_CHARS[index];
    int count = source.length;
    char[] upper = new char[count];
    if (0 != 0) {
      count = 1;
    }
    for (int j = 0; j < count; j++) {
      upper[j] = Character.toUpperCase(source[j]);
    }
    return upper;
  }
  
  public final void cycleMode(boolean reset)
  {
    // A table with no modes leaves inputMode unchanged.
    if (MODE_COUNT == 0) {
      return;
    }
    // Flag 4 or flag 131072 locks the field in digit mode.
    if ((hasFlag(4)) || (hasFlag(131072)))
    {
      inputMode = 3;
      return;
    }
    // Without flag 262144, reset returns to lower case; otherwise the mode advances and wraps at
    // MODE_COUNT. Mode 4 needs flag 1048576, so without it the cycle from 1 runs 2, 3, 1, and with
    // it 2, 3, 4, 0, 1.
    if (!hasFlag(262144))
    {
      if (reset)
      {
        inputMode = 1;
        return;
      }
      if (++inputMode == MODE_COUNT) {
        inputMode = 0;
      }
      if ((inputMode == 4) && (!hasFlag(1048576)))
      {
        inputMode = 1;
        return;
      }
    }
    else
    {
      // With flag 262144, the field only toggles between digits and lower case, and reset forces
      // digits.
      if ((reset) || (inputMode != 3))
      {
        inputMode = 3;
        return;
      }
      inputMode = 1;
    }
  }
  
  /**
   * Appends when the cursor is at the end or the position is past the end; otherwise inserts at
   * the position. The cursor moves forward by the number of characters either way.
   */
  public final void insertChars(char[] chars, int position)
  {
    if ((cursorPos == buffer.length()) || (position >= buffer.length())) {
      buffer.append(chars);
    } else {
      buffer.insert(position, chars);
    }
    cursorPos += chars.length;
    cachedCursorX = 65535;
  }
  
  /**
   * values must have at least as many elements as there are choices.
   */
  public final void setSelection(boolean[] values)
  {
    for (int i = 0; i < selected.length; i++) {
      selected[i] = values[i];
    }
  }
  
  /**
   * An out-of-range index checks the first choice, but only when nothing is checked yet. Checking
   * a choice when choiceType is 1 unchecks all the others; any other case sets just that one
   * value.
   */
  public final void setChoice(int index, boolean value)
  {
    if ((index < 0) || (index >= selected.length))
    {
      if (getSelectedIndex() < 0)
      {
        selected[0] = true;
        return;
      }
    }
    else if ((choiceType == 1) && (value))
    {
      for (int i = 0; i < selected.length; i++) {
        selected[i] = (i == index);
      }
    }
    else {
      selected[index] = value;
    }
  }
  
  public final boolean onKeyReleased(int key)
  {
    // Text fields handle the release through handleKey with cycleToDigits false.
    if ((kind == 2) || (kind == 3)) {
      return handleKey(key, false);
    }
    if (kind == 5)
    {
      boolean handled = false;
      int previousFocus = focusIndex;
      // In a choice group, up and down move focusIndex within the rows and scroll it into view; a
      // repaint happens only when it actually moved.
      if (key == -1)
      {
        if ((selected.length > 1) && (focusIndex > 0))
        {
          handled = true;
          focusIndex -= 1;
          updateCursor();
        }
      }
      else if ((key == -2) && (selected.length > 1) && (focusIndex < selected.length - 1))
      {
        focusIndex += 1;
        updateCursor();
        handled = true;
      }
      if (focusIndex != previousFocus) {
        owner.showItem(this, false);
      }
      return handled;
    }
    if (kind == 14)
    {
      ImageFetchTask previousEntry = selectedEntry;
      owner.invalidate();
      boolean relayout = false;
      boolean handled = false;
      // Left or right yields to the focused row's own command when it has one, by returning false
      // so the command can run.
      if ((key == -3) || (key == -4))
      {
        UiItem target = selectedEntry == null ? this : getEntryItem(selectedEntry);
        if (((key == -3) && (target.defaultCommand != null)) || ((key == -4) && (target.secondaryCommand != null))) {
          return false;
        }
      }
      // Up or left moves to the previous entry; from the first entry the previous link is null, so
      // focus returns to the header.
      if ((key == -1) || (key == -3)) {
        if (selectedEntry != null)
        {
          handled = true;
          selectEntry(selectedEntry.chain);
          relayout = true;
        }
      }
      else if ((key == -2) || (key == -4)) {
        // Down or right moves to the next entry and stays on the last one. From the header, it
        // enters the first entry only when the list is expanded.
        if (selectedEntry != null)
        {
          if (selectedEntry.peer != null)
          {
            handled = true;
            selectEntry(selectedEntry.peer);
          }
        }
        else if ((expanded) && (firstEntry != null))
        {
          selectEntry(firstEntry);
          handled = true;
        }
        relayout = true;
      }
      else if (key != -10)
      {
        // Any other key forces lower-case mode and updates only the multi-tap state (cycleIndex,
        // lastKey, lastInputTime); it is not reported as handled.
        long now = System.currentTimeMillis();
        inputMode = 1;
        if (key == 35) {
          key = 59;
        }
        char[] chars = getKeyChars(key - 48, false);
        if (chars != null)
        {
          int[] keyIndexes = inputMode != 3 ? (!hasFlag(1)) && (!hasFlag(65536)) ? KEY_INDEXES[(key - 48)][0] : KEY_INDEXES[(key - 48)][1] : KEY_INDEXES[(key - 48)][2];
          int count = keyIndexes == null ? chars.length : keyIndexes.length;
          if ((count > 1) && (lastKey == key) && ((0 != 0) || (isRecent(now))))
          {
            deleteLast();
            if (0 != 0)
            {
              cycleIndex = 0;
              keyIndexes = KEY_INDEXES[(key - 48)][2];
            }
            else
            {
              cycleIndex += 1;
              if (count == cycleIndex) {
                cycleIndex = 0;
              }
            }
          }
          else
          {
            cycleIndex = 0;
            if (tryCommitWord()) {
              chars = getKeyChars(key - 48, false);
            }
          }
          char c = keyIndexes != null ? chars[keyIndexes[cycleIndex]] : chars[cycleIndex];
          lastInputTime = now;
          lastKey = key;
        }
      }
      else
      {
        // Key -10 goes to the main list's openSelected and always counts as handled.
        relayout = true;
        handled = true;
        AppController.current.contactList.openSelected();
      }
      // Scrolls the newly focused row into view only when focus actually moved between entries.
      if (selectedEntry != previousEntry) {
        updateCursor();
      }
      if (handled) {
        owner.showItem(this, relayout);
      }
      return handled;
    }
    return false;
  }
  
  public final boolean handleKey(int key, boolean cycleToDigits)
  {
    // changed tells the owner whether the text changed, and refresh whether to repaint, in the
    // final setCurrent call.
    boolean changed = false;
    long now = System.currentTimeMillis();
    boolean refresh = true;
    boolean handled;
    if (key == 35) {
      key = 59;
    }
    char[] chars = getKeyChars(key - 48, false);
    if (chars != null)
    {
      // Native-editor mode sends any character key straight to the text box.
      if (inputMode == 4)
      {
        openTextBox();
        return true;
      }
      // Prefilled text marked with flag 524288 is replaced by the first typed character.
      if (hasFlag(524288))
      {
        setFlag(524288, false);
        clearText();
      }
      int[] keyIndexes = inputMode != 3 ? (!hasFlag(1)) && (!hasFlag(65536)) ? KEY_INDEXES[(key - 48)][0] : KEY_INDEXES[(key - 48)][1] : KEY_INDEXES[(key - 48)][2];
      // For example, key '2' in slot 0 has a null index list, so all 12 characters cycle: a, b, c,
      // 2, ä and so on back to a. In slot 1, only a, b, c and 2 cycle.
      int count = keyIndexes != null ? keyIndexes.length : chars.length;
      handled = true;
      // Multi-tap: the same key again, with more than one candidate, replaces the last character
      // instead of adding one. On a key press this needs the previous key under 1000 ms ago; on a
      // key repeat (cycleToDigits) it always happens and swaps in the key's digit-mode character.
      if ((count > 1) && (lastKey == key) && ((cycleToDigits) || (isRecent(now))))
      {
        deleteLast();
        if (cycleToDigits)
        {
          cycleIndex = 0;
          keyIndexes = KEY_INDEXES[(key - 48)][2];
          count = keyIndexes.length;
        }
        else
        {
          cycleIndex += 1;
          if (count == cycleIndex) {
            cycleIndex = 0;
          }
        }
      }
      else
      {
        cycleIndex = 0;
        if (tryCommitWord()) {
          chars = getKeyChars(key - 48, false);
        }
      }
      // A full buffer, or a key with nothing to type in this mode, consumes the key without
      // inserting.
      if ((buffer.length() >= maxLength) || (count < 1)) {
        return true;
      }
      char c = keyIndexes != null ? chars[keyIndexes[cycleIndex]] : chars[cycleIndex];
      // The character goes in at the cursor, which then moves past it; the caret is hidden while
      // typing.
      if (buffer.length() < maxLength)
      {
        if (cursorPos == buffer.length()) {
          buffer.append(c);
        } else {
          buffer.insert(cursorPos, c);
        }
        cursorPos += 1;
        cachedCursorX = 65535;
      }
      cursorVisible = false;
      changed = true;
    }
    else
    {
      // Non-character keys reset the multi-tap cycle.
      handled = true;
      cycleIndex = 0;
      switch (key)
      {
      case -8: 
      case -7: 
        if ((MenuScreen.isSoftKeyEnabled()) && (key == -7))
        {
          handled = false;
          break;
        }
        if (hasFlag(524288))
        {
          setFlag(524288, false);
          clearText();
          changed = true;
        }
        else
        {
          changed = deleteLast();
        }
        cursorVisible = false;
        // On a key repeat a delete always counts as handled and skips the refresh. On a key press
        // it counts only if a character was actually removed.
        if (!cycleToDigits)
        {
          handled = changed;
          break;
        }
        handled = true;
        refresh = false;
        break;
      // Right moves the cursor forward and wraps from the end to the start.
      case -4: 
        if (cursorPos < buffer.length()) {
          cursorPos += 1;
        } else {
          cursorPos = 0;
        }
        cachedCursorX = 65535;
        cursorVisible = true;
        resetTimeout();
        break;
      // Left moves the cursor back and wraps from the start to the end.
      case -3: 
        if (cursorPos <= 0)
        {
          if (buffer != null) {
            cursorPos = buffer.length();
          }
        }
        else {
          cursorPos -= 1;
        }
        cachedCursorX = 65535;
        cursorVisible = true;
        resetTimeout();
        break;
      // The '*' key cycles the input mode.
      case 42: 
        cycleMode(false);
        break;
      case 10000: 
        openTextBox();
        break;
      default: 
        handled = false;
      }
    }
    // Every key that reaches this point, including cursor moves, updates lastKey, so a cursor move
    // between two presses of the same key starts a new character instead of cycling.
    lastInputTime = now;
    lastKey = key;
    owner.setCurrent(this, changed, refresh);
    return handled;
  }
  
  /**
   * Draws the item at its own origin according to kind; hidden items draw nothing.
   */
  public final void paint(Graphics g, boolean focused)
  {
    if (hidden) {
      return;
    }
    switch (kind)
    {
    case 1: 
    case 18: 
    {
      // Kind 1 and 18 rows: both side arrows are drawn, and the text area loses the side width on
      // both sides. For example, a 176 px clip with a 16 px side gives rowWidth 172 - 36 = 136,
      // starting at x 20. An avatar is loaded at 32 px and scaled to 16 px.
      int baseY = cachedHeight / 2;
      int clipWidth = g.getClipWidth();
      int rowWidth = clipWidth - 4;
      drawArrow(g, focused, 0, 0, clipWidth, cachedHeight);
      int startX = 2;
      int sideWidth = drawSideIcons(g, focused, clipWidth, baseY, true, true);
      if (sideWidth > 0)
      {
        rowWidth -= 2 * (sideWidth + 2);
        startX = 2 + (sideWidth + 2);
      }
      Image defaultIcon = GraphicsUtil.getIcon(getIndex(0, focused));
      Image avatar = null;
      if (imageKey != null) {
        avatar = GraphicsUtil.scaleImage(GraphicsUtil.loadScaledImage(imageKey, imageKey, 1, 32, 32), 16, 16);
      }
      drawRow(g, focused, startX, 0, rowWidth, cachedHeight, new Object[] { defaultIcon, avatar, buffer });
      return;
    }
    case 2: 
    case 3: 
    {
      int leftX = 0;
      int textY = 0;
      // A field label takes its font height plus 4 px above the input box.
      if (!GraphicsUtil.isEmpty(label))
      {
        if (owner != null) {
          g.setColor(owner.textColor);
        }
        g.setFont(labelFont);
        g.drawString(label, 0, 2, 20);
        textY = 2 + (labelFont.getHeight() + 2);
      }
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int textRight = clipWidth - 2;
      int oldClipHeight = g.getClipHeight();
      if (align != 2)
      {
        int line1Height;
        // The mode box is 82x16 at the right edge and shows the mode label plus "length/max", such
        // as "abc 3/50", unless maxLength is 999. The 20 px input frame sits below it.
        if ((inputMode >= 0) && (inputMode < MODE_COUNT))
        {
          char[] modeChars = MODE_LABELS[inputMode];
          StringBuffer contentBuilder = new StringBuffer();
          if (modeChars != null)
          {
            contentBuilder.append(modeChars);
            String modeContent = contentBuilder.toString();
            Font smallFont = MenuScreen.getFont(2);
            String maxLengthString;
            if (maxLength != 999)
            {
              String maxString = Integer.toString(maxLength);
              maxLengthString = " " + Integer.toString(buffer.length()) + "/" + maxString;
            }
            else
            {
              maxLengthString = "";
            }
            int paddedClipX = 0 + clipWidth - 82;
            g.setColor(10855845);
            g.fillRect(paddedClipX, textY, 82, 16);
            if (owner != null) {
              g.setColor(owner.textColor);
            }
            g.drawRect(paddedClipX, textY, 81, 16);
            g.setColor(16777215);
            g.setFont(smallFont);
            g.drawString(modeContent + maxLengthString, 0 + clipWidth - 1, textY + 1, 24);
          }
          line1Height = 16;
        }
        else
        {
          line1Height = 0;
        }
        textY += line1Height;
        setColorFor(g, true, focused);
        g.drawRect(0, textY, clipWidth - 1, 19);
      }
      else
      {
        // This style draws the mode icon at the left and an arrow-shaped frame whose tip takes 8
        // px at the right, so the text area ends 8 px earlier.
        int inputModeIndex = -1;
        switch (inputMode)
        {
        case 0: 
          inputModeIndex = 34210820;
          break;
        case 1: 
          inputModeIndex = 34210816;
          break;
        case 2: 
          inputModeIndex = 34210817;
          break;
        case 3: 
          inputModeIndex = 34210818;
          break;
        case 4: 
          inputModeIndex = 34210819;
          break;
        }
        Image inputModeIcon;
        int inputModeIconWidth;
        if ((inputModeIndex != 1) && ((inputModeIcon = GraphicsUtil.getIcon(inputModeIndex)) != null))
        {
          inputModeIconWidth = inputModeIcon.getWidth() + 1;
          g.drawImage(inputModeIcon, 0, textY, 20);
        }
        else
        {
          inputModeIconWidth = 0;
        }
        int arrowTip = clipWidth - 1;
        int arrowLeft = arrowTip - 8;
        setColorFor(g, true, focused);
        leftX = 0 + inputModeIconWidth;
        int bottomY = textY + 20 - 1;
        g.drawLine(leftX, textY, leftX, bottomY);
        g.drawLine(leftX, textY, arrowLeft, textY);
        g.drawLine(leftX, bottomY, arrowLeft, bottomY);
        g.drawLine(arrowLeft, textY, arrowTip, textY + 10);
        g.drawLine(arrowLeft, bottomY, arrowTip, textY + 10);
        textRight -= 8;
      }
      int contentX = leftX + 2;
      g.setFont(textFont);
      // Text is clipped to the 20 px box between contentX and textRight; the clip is restored at
      // the end.
      g.clipRect(contentX, textY, textRight - contentX, 20);
      if (scrollX == 65535) {
        scrollX = contentX;
      }
      int fontHeight = textFont.getHeight();
      int textOffsetY = textY + (20 - fontHeight) / 2;
      if (!GraphicsUtil.isEmpty(buffer.toString()))
      {
        String shownText;
        if ((hasFlag(65536)) && (buffer.length() > 0))
        {
          // Masked input: show only the last typed character briefly
          int masked = 0;
          // Masking shows every character but the last as '*'. The last character is shown in
          // clear only while focused, just typed (caret hidden) and within 1 s of the key.
          StringBuffer maskedBuilder = new StringBuffer(buffer.length());
          while (masked < buffer.length() - 1) {
            masked++;
            maskedBuilder.append('*');
          }
          if ((focused) && (!cursorVisible) && (isRecent(System.currentTimeMillis()))) {
            maskedBuilder.append(buffer.charAt(buffer.length() - 1));
          } else {
            maskedBuilder.append('*');
          }
          shownText = maskedBuilder.toString();
        }
        else
        {
          shownText = buffer.toString();
        }
        // Recomputes the scroll so the caret stays inside the box. A caret past the right edge
        // puts the caret at the right edge, a caret before the left edge puts it at the left edge,
        // and otherwise short text is shifted so its end meets the right edge. The text never
        // starts right of contentX. For example, with contentX 2, textRight 174, text 300 px wide
        // and the cursor at the end, scrollX becomes -126 and the caret x becomes 174.
        if (cachedCursorX == 65535)
        {
          if (cursorPos == shownText.length()) {
            scrollX = contentX;
          }
          int cursorOffset = textFont.stringWidth(shownText.substring(0, cursorPos));
          cachedCursorX = (scrollX + cursorOffset);
          if (cachedCursorX <= textRight)
          {
            if (cachedCursorX >= contentX)
            {
              int fullWidth = textFont.stringWidth(shownText);
              if (scrollX + fullWidth < textRight) {
                scrollX = (textRight - fullWidth);
              }
            }
            else
            {
              scrollX = (contentX - cursorOffset);
            }
          }
          else {
            scrollX = (textRight - cursorOffset);
          }
          if (scrollX >= contentX) {
            scrollX = contentX;
          }
          cachedCursorX = (scrollX + cursorOffset);
        }
        g.drawString(shownText, scrollX, textOffsetY, 20);
      }
      else
      {
        cachedCursorX = contentX;
        scrollX = contentX;
      }
      // The caret is drawn 1 px left of the cursor position unless it is at the content start, and
      // never past textRight.
      if ((enabled) && (focused) && (cursorVisible))
      {
        int caretX = textRight;
        if (cachedCursorX < caretX) {
          caretX = cachedCursorX;
        }
        if (caretX > contentX) {
          caretX--;
        }
        g.drawLine(caretX, textOffsetY, caretX, textOffsetY + fontHeight - 1);
      }
      g.setClip(oldClipX, oldClipY, clipWidth, oldClipHeight);
      return;
    }
    case 5: 
    {
      // Each choice is a 20 px row below the optional label; rows outside the owner's visible
      // range are skipped, but their height is still counted.
      int rowY = 0;
      if (!GraphicsUtil.isEmpty(label))
      {
        g.setColor(owner.textColor);
        g.setFont(labelFont);
        g.drawString(label, 2, 2, 20);
        rowY = 2 + (labelFont.getHeight() + 2);
      }
      g.setFont(textFont);
      Image checkUnchecked = GraphicsUtil.getIcon(getIndex(0, false));
      Image checkChecked = GraphicsUtil.getIcon(getIndex(1, false));
      Image checkUncheckedSelected = null;
      Image checkCheckedSelected = null;
      if (focused)
      {
        checkUncheckedSelected = GraphicsUtil.getIcon(getIndex(0, true));
        checkCheckedSelected = GraphicsUtil.getIcon(getIndex(1, true));
      }
      int labelTop = (20 - textFont.getHeight()) / 2;
      for (int i = 0; i < choices.length; i++)
      {
        if (owner.isRangeVisible(rowY + y, 20))
        {
          boolean selectedRow = (enabled) && (focused) && (focusIndex == i);
          drawArrow(g, selectedRow, 0, rowY, g.getClipWidth(), 20);
          // Four icons cover checked or unchecked combined with whether the row is the focused
          // row.
          Image checkIcon = selected[i] ? selectedRow ? checkCheckedSelected : checkChecked : selectedRow ? checkUncheckedSelected : checkUnchecked;
          if (checkIcon != null) {
            g.drawImage(checkIcon, 9, rowY + 10, 3);
          }
          setColorFor(g, true, selectedRow);
          g.drawString(choices[i], 19, rowY + labelTop, 20);
        }
        rowY += 20;
      }
      break;
    }
    case 6: 
    {
      int iconWidth = getWidth();
      int iconHeight = getHeight();
      g.setColor(focusBorderColor);
      // Enabled images were sized 2 px larger in each dimension, so drawing is shifted 1 px to
      // leave room for the focus border.
      if (enabled) {
        g.translate(1, 1);
      }
      if (!GraphicsUtil.isEmpty(imageKey)) {
        GraphicsUtil.drawThumb(imageKey, g, frameCount, currentFrame, padding, getWidth(), getHeight(), keepAspect);
      } else {
        GraphicsUtil.drawIcon(getIndex(0, focused), g, frameCount, currentFrame, padding, -1, -1);
      }
      if (enabled) {
        g.translate(-1, -1);
      }
      if (focused)
      {
        g.setColor(focusBorderColor);
        g.drawRect(0, 0, iconWidth - 1, iconHeight - 1);
      }
      if ((0 != 0) && (!focused))
      {
        int[] borderBuffer = new int[iconWidth * iconHeight];
        for (int i = 0; i < borderBuffer.length; i++) {
          borderBuffer[i] = 1426063359;
        }
        g.drawRGB(borderBuffer, 0, iconWidth, 0, 0, iconWidth, iconHeight, true);
      }
      // padding is used as the horizontal text anchor, combined with TOP (0x10): 1 centres the
      // text on the clip width, 8 aligns it to the right edge, and other values start it at x 2.
      if ((buffer != null) && (buffer.length() > 0))
      {
        int textX = 2;
        if (padding != 1)
        {
          if (padding == 8) {
            textX = g.getClipWidth() - 2;
          }
        }
        else
        {
          textX = g.getClipWidth() / 2;
        }
        int textY = (iconHeight - textFont.getHeight()) / 2;
        g.setColor(owner.textColor);
        g.drawString(buffer.toString(), textX, textY, padding | 0x10);
        return;
      }
      break;
    }
    case 8: 
    {
      // A 160x7 bar centred in the clip, with a fill up to 156 px wide; for example, progress 50
      // gives 78 px.
      int baseX = (g.getClipWidth() - 160) / 2;
      g.setColor(13421772);
      g.fillRect(baseX, 0, 160, 7);
      g.setColor(13369446);
      g.fillRect(baseX + 2, 2, progress * 156 / 100, 3);
      break;
    }
    case 9: 
    {
      int clipWidth = g.getClipWidth();
      int heightWithoutLabel = getHeight();
      // A separator row ("-") is only a line; other rows draw the label above and then the icon
      // and text row in the remaining height.
      if (!isDash())
      {
        int startY = 0;
        boolean hasLabel = GraphicsUtil.isEmpty(label) ? false : true;
        if (hasLabel)
        {
          g.setFont(labelFont);
          g.setColor(owner.textColor);
          g.drawString(label, 2, 2, 20);
          startY = 2 + (labelFont.getHeight() + 1);
          heightWithoutLabel -= startY;
        }
        drawArrow(g, focused, 0, startY, clipWidth, heightWithoutLabel);
        Image startIcon = GraphicsUtil.getIcon(getIndex(0, focused));
        drawRow(g, focused, 2, startY, clipWidth - 2 - 2, heightWithoutLabel, new Object[] { startIcon, buffer });
        return;
      }
      g.setColor(14737632);
      g.drawLine(3, 3, clipWidth - 6, 3);
      return;
    }
    case 14: 
    {
      // The header counts as focused only while no entry is selected; each entry is focused only
      // when it is the selected one.
      boolean rowFocused = (focused) && (selectedEntry == null);
      paintLabelRow(g, rowFocused);
      if (expanded)
      {
        if (firstEntry != null)
        {
          // Entries start below the 20 px header and take 20 px plus marginY each, the same
          // spacing that layout and updateCursor use.
          int yPos = 20 + owner.marginY;
          for (ImageFetchTask currentEntry = firstEntry; currentEntry != null; currentEntry = currentEntry.peer)
          {
            if (owner.isRangeVisible(y + yPos, 20))
            {
              if (currentEntry.view == null) {
                initEntryItem(currentEntry);
              }
              // An entry view draws at its own y field, so the row's y is set on the view
              // just before painting.
              currentEntry.view.y = yPos;
              currentEntry.view.paintLabelRow(g, (focused) && (currentEntry == selectedEntry));
            }
            else
            {
              // Views of entries scrolled out of sight are dropped and rebuilt when they come back
              // into view.
              currentEntry.view = null;
            }
            yPos += 20 + owner.marginY;
          }
          break;
        }
        // An expanded list without entries shows the localized empty text, centred one row below
        // the header.
        if (showEmptyHint)
        {
          g.setFont(MenuScreen.getFont(0));
          int yPos = 20 + owner.marginY + (20 - textFont.getHeight()) / 2;
          String emptyHintText = Localization.getString(67);
          g.setColor(owner.textColor);
          g.drawString(emptyHintText, g.getClipWidth() / 2, yPos, 17);
          return;
        }
      }
      break;
    }
    case 16: 
      break;
    case 17: 
      if (indicatorImage != null) {
        g.drawImage(indicatorImage, 0, 0, 20);
        return;
      }
      break;
    case 19: 
      g.setColor(textColor);
      g.fillRect(0, 0, cachedWidth, cachedHeight);
      if (focused)
      {
        g.setColor(focusBorderColor);
        g.drawRect(0, 0, cachedWidth - 1, cachedHeight - 1);
        g.drawRect(1, 1, cachedWidth - 3, cachedHeight - 3);
        return;
      }
      break;
    default: 
      if (buffer.length() > 0)
      {
        drawArrow(g, focused, 0, 0, getWidth(), getHeight());
        setColorFor(g, true, focused);
        g.setFont(textFont);
        g.drawString(buffer.toString(), 0, 0, 20);
        return;
      }
      break;
    }
  }
  
  // Lays out images and strings in one row, truncating or scrolling the last string to fit
  public final void drawRow(Graphics g, boolean focused, int x, int y, int width, int height, Object[] parts)
  {
    // First pass: records each part's x offset. The gap is 3 px between an image and the text
    // after it, 0 between two texts and 2 px in every other pair. Non-image, non-text parts are
    // skipped.
    int requiredWidth = 0;
    int[] offsets = new int[parts.length];
    int lastStringIndex = -1;
    int lastItemType = -1;
    boolean scrolledText = false;
    scrollWidth = 0;
    for (int i = 0; i < parts.length; i++)
    {
      int previousType = lastItemType;
      Object item = parts[i];
      offsets[i] = requiredWidth;
      int itemEnd;
      if (item instanceof Image)
      {
        itemEnd = requiredWidth + ((Image) item).getWidth();
        lastItemType = 6;
      }
      else if ((item instanceof String) || (item instanceof StringBuffer))
      {
        lastItemType = 0;
        // The item's own buffer becomes its scrolled suffix while scrolling (when focused or in
        // mode 2), or its stored truncation in hint otherwise.
        if (item == buffer)
        {
          if (((focused) || (scrollMode == 2)) && (scrolling) && (item == buffer))
          {
            scrolledText = true;
            item = buffer.toString().substring(scrollOffset);
          }
          else if (hint != null)
          {
            item = hint;
          }
        }
        parts[i] = item;
        scrollWidth = textFont.stringWidth(item.toString());
        itemEnd = requiredWidth + scrollWidth;
        lastStringIndex = i;
      }
      else
      {
        continue;
      }
      int gap;
      if (previousType >= 0)
      {
        if ((lastItemType == 0) && (previousType == 6)) {
          gap = 3;
        } else if ((lastItemType == 0) && (previousType == 0)) {
          gap = 0;
        } else {
          gap = 2;
        }
      }
      else
      {
        gap = 0;
      }
      requiredWidth = itemEnd + gap;
      offsets[i] += gap;
    }
    // On overflow, only the last text part shrinks. For example, a 16 px icon plus 100 px of text
    // in an 80 px row needs 119 px, so the text gets 100 - 39 = 61 px. Truncating the buffer
    // stores the result in hint, which tells scrollText that there is hidden text. Parts after it
    // move left by the width removed.
    if ((requiredWidth > width) && (lastStringIndex >= 0))
    {
      Object item = parts[lastStringIndex];
      int fullWidth = textFont.stringWidth(item.toString());
      int maxWidth = fullWidth - (requiredWidth - width);
      if (item != buffer)
      {
        if (!scrolledText)
        {
          String clipped = MenuScreen.truncateText(textFont, item.toString(), maxWidth);
          parts[lastStringIndex] = clipped;
          maxWidth = textFont.stringWidth(clipped);
        }
      }
      else
      {
        hint = MenuScreen.truncateText(textFont, buffer.toString(), maxWidth);
        parts[lastStringIndex] = hint;
        maxWidth = textFont.stringWidth(hint);
      }
      int indent = fullWidth - maxWidth;
      requiredWidth -= indent;
      for (int i = lastStringIndex + 1; i < offsets.length; i++) {
        offsets[i] -= indent;
      }
      scrollWidth -= indent;
    }
    // Leftover width aligns the row by padding (1 centres it, 8 right-aligns it) unless text is
    // scrolling, and it is added to scrollWidth so scrolling stops once the remaining text fits.
    if (requiredWidth < width)
    {
      if (!scrolledText) {
        switch (padding)
        {
        case 1: 
          x += (width - requiredWidth) / 2;
          break;
        case 8: 
          x += width - requiredWidth;
          break;
        }
      }
      scrollWidth += width - requiredWidth;
    }
    // Text is drawn with a top anchor at a vertically centred y; images are drawn with anchor 6,
    // LEFT and VCENTER, at the row's middle.
    int textY = y + (height - textFont.getHeight()) / 2;
    int imageY = y + height / 2;
    for (int i = 0; i < parts.length; i++)
    {
      Object item = parts[i];
      int startX = offsets[i] + x;
      if (item instanceof Image)
      {
        g.drawImage((Image) item, startX, imageY, 6);
      }
      else if ((item instanceof String) || (item instanceof StringBuffer))
      {
        int oldClipX = 0;
        int oldClipHeight = 0;
        int oldClipWidth = 0;
        int oldClipY = 0;
        // Scrolling text is clipped to its own slot, up to the next part or the row end, so the
        // shifted string does not draw over its neighbours.
        if (scrolledText)
        {
          oldClipX = g.getClipX();
          oldClipY = g.getClipY();
          oldClipWidth = g.getClipWidth();
          int clipEndWidth = width + x - startX;
          oldClipHeight = g.getClipHeight();
          if (i < parts.length - 1) {
            clipEndWidth = offsets[(i + 1)] + x - startX;
          }
          g.setClip(startX, oldClipY, clipEndWidth - 1, oldClipHeight);
        }
        setColorFor(g, true, focused);
        g.setFont(textFont);
        g.drawString(item.toString(), startX, textY, 20);
        if (scrolledText) {
          g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
      }
    }
  }
  
  /**
   * Sets cachedWidth to 65535 and then the height for each kind; a few kinds also set a fixed or
   * image-based width.
   */
  public final void layout()
  {
    int index = getIndex(0, false);
    cachedWidth = 65535;
    switch (kind)
    {
    case 1: 
    case 18: 
      cachedHeight = 20;
      return;
    case 2: 
    case 3: 
      // A text field is 20 px tall, plus the label font height and 4 px when it has a label, plus
      // 16 px for the mode box when align is 0.
      cachedHeight = 20;
      if (!GraphicsUtil.isEmpty(label)) {
        cachedHeight += labelFont.getHeight() + 2 + 2;
      }
      if (align == 0) {
        cachedHeight += 16;
      }
      break;
    case 5: 
      cachedHeight = (choices.length * 20);
      if (!GraphicsUtil.isEmpty(label)) {
        cachedHeight += labelFont.getHeight() + 2 + 2;
      }
      break;
    case 6: 
      // Without keepAspect, an icon-based image takes its height from the icon and, unless
      // autoScroll is set, its width per frame; enabled items add the 2 px border. An image key
      // sets cachedWidth to -1 instead. With keepAspect the size is a fixed 30x30.
      if (!keepAspect)
      {
        Image image = null;
        if (GraphicsUtil.isEmpty(imageKey)) {
          image = GraphicsUtil.getIcon(index);
        } else {
          cachedWidth = -1;
        }
        if (image != null)
        {
          cachedHeight = image.getHeight();
          if (!autoScroll) {
            cachedWidth = (image.getWidth() / frameCount);
          }
          if (enabled)
          {
            cachedWidth += 2;
            cachedHeight += 2;
          }
        }
        break;
      }
      cachedWidth = 30;
      cachedHeight = 30;
      break;
    case 8: 
      cachedHeight = 7;
      return;
    case 9: 
      // A text row is as tall as the taller of its font and icon plus 4 px, plus the label height
      // and 3 px when it has a label; a separator is 5 px.
      if (!isDash())
      {
        cachedHeight = textFont.getHeight();
        Image startIcon = GraphicsUtil.getIcon(index);
        if ((startIcon != null) && (startIcon.getHeight() > cachedHeight)) {
          cachedHeight = startIcon.getHeight();
        }
        cachedHeight += 4;
        if (!GraphicsUtil.isEmpty(label)) {
          cachedHeight += labelFont.getHeight() + 1 + 2;
        }
        break;
      }
      cachedWidth = 65535;
      cachedHeight = 5;
      return;
    case 14: 
      // The header is 20 px, and an expanded list adds 20 px plus marginY per entry; for example,
      // three entries with marginY 2 give 20 + 3 * 22 = 86. An empty expanded list with the hint
      // adds one row.
      cachedHeight = 20;
      if (expanded)
      {
        for (ImageFetchTask currentLink = firstEntry; currentLink != null; currentLink = currentLink.peer) {
          cachedHeight += (owner.marginY + 20);
        }
        if ((showEmptyHint) && (firstEntry == null)) {
          cachedHeight = cachedHeight + 20 + owner.marginY;
        }
      }
      break;
    case 16: 
      break;
    case 19: 
      cachedWidth = 32;
      cachedHeight = 32;
      return;
    default: 
      cachedHeight = textFont.getHeight();
      cachedWidth = textFont.stringWidth(buffer.toString());
      return;
    }
  }
  
  private void updateCursor()
  {
    // Layout runs first so that the y values used below are current before the owner scrolls.
    owner.layoutIfNeeded();
    switch (kind)
    {
    case 5: 
    {
      // Scrolls the focused choice row into view, below the optional label.
      int y = 0;
      if (!GraphicsUtil.isEmpty(label)) {
        y = 0 + (labelFont.getHeight() + 2 + 2);
      }
      int rowY = y + focusIndex * 20;
      owner.setScrollTo(this.y + rowY, this.y + rowY + 20);
      break;
    }
    case 14: 
      if (selectedEntry != null)
      {
        // The focused entry's y is the header plus one 20 px row and marginY for each entry before
        // it; for example, the third entry with marginY 2 is at this.y + 66.
        int y = this.y + 20 + owner.marginY;
        for (ImageFetchTask entry = firstEntry; (entry != null) && (entry != selectedEntry); entry = entry.peer) {
          y += 20 + owner.marginY;
        }
        owner.setScrollTo(y, y + 20);
        return;
      }
      owner.setScrollTo(y, y + 20);
      return;
    default: 
      if ((visible) && (owner != null)) {
        owner.setScrollTo(y, y + getHeight());
      }
      break;
    }
  }
}
