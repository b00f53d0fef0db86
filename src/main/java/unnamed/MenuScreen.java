/*
 * Shows UiItems held in a doubly linked list, lays them out in wrapping rows, moves focus and
 * scrolls on keys, maps commands onto soft keys, and paints the items, a scrollbar and a soft key
 * bar. Items whose isVisible() is true scroll, between anchorItem and topItem. Items from topItem
 * on are stacked at the screen bottom and drawn without the scroll offset. List changes set
 * needsLayout, and layoutIfNeeded must run before paint reads positions and view bounds.
 * rebuildCommands gathers item, listener and added commands; when several are left over, the right
 * soft key opens a child MenuScreen that reports the choice back through onCommand.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Implements MenuCallback so that a child MenuScreen opened as the command menu can report
 * selections, digit choices and visibility changes back to the screen that opened it.
 */
public final class MenuScreen extends BaseCanvas implements MenuCallback {

    /**
     * Four fonts by index: 0 medium plain, 1 medium bold, 2 small plain, 3 small underlined.
     * getFont maps any other index to 0.
     */
    private static final Font fonts[];
    /**
     * Set once initResources has run; it guards the lazy creation of the SCREEN commands and of
     * fontHeight.
     */
    private static boolean resourcesLoaded;
    /**
     * Copied into backgroundImageId by each constructor; -1 means no background image is drawn.
     */
    private static int defaultBackgroundImageId;
    private static String ellipsis;
    /**
     * When true, truncateText keeps the end of the string after the ellipsis instead of cutting it
     * off.
     */
    private static boolean keepTailOnTruncate;
    /**
     * Timer and task driving the loading animation of the most recent progress screen;
     * createProgressScreen cancels the old timer before starting a new one.
     */
    private static Timer animTimer;
    private static TimerTask animTask;
    public static Command cmdSubmenu;
    /**
     * Used by the command submenu as its select command; onCommand recognises it and turns the
     * chosen item's text back into a command index.
     */
    public static Command cmdSelect = new Command(Localization.getString(21), Command.OK, 1);
    public static Command cmdBack;
    public static Command cmdClose;
    public static Command cmdDismiss;
    public static Command cmdHelp = new Command(Localization.getString(14), Command.EXIT, 9);
    public static Command cmdYes;
    public static Command cmdNo;
    public static Command cmdCancel;
    public static Command cmdSpace;
    public static Command cmdMenu;
    public static Command cmdExtra;
    public static Command cmdOpen;
    public static Command cmdRetry;
    public static Command cmdSelectScreen;
    public static Command cmdReturn;
    public static Command cmdTimeout;
    public static Command cmdEmpty;
    public static Command cmdNumber;
    public static Command cmdHidden;
    /**
     * Height of font 0, set in initResources; adjustScroll moves the view by this many pixels per
     * step.
     */
    public static int fontHeight;
    public static Command cmdSpacer;
    /**
     * Gauge of the most recently created progress screen, shared by all screens; setMessage on any
     * screen updates it.
     */
    public static FormItem progressBar;
    /**
     * When -1, getScreenWidth and getScreenHeight fall back to the canvas size.
     */
    private int overrideWidth;
    private int overrideHeight;
    /**
     * Set by createAlert; invalidate and rebuildCommands then do nothing, so the soft key slots
     * fixed at creation stay in place.
     */
    private boolean isAlertDialog;
    /**
     * Lines of the message added by setMessage; once this is non-null, later messages are not
     * added again.
     */
    private Vector wrappedLines;
    /**
     * With numberedMode set by setInitialItem, digit keys count links from this item to choose the
     * focus.
     */
    private UiItem numberedStart;
    private boolean numberedMode;
    /**
     * True while commands are being rebuilt or mapped to keys; invalidate ignores calls during
     * that time so the slots being filled are not wiped.
     */
    private boolean updatingCommands;
    /**
     * Commands added with addCommand; they come after item and listener commands in
     * visibleCommands, and getCommandAtIndex numbers them for digit selection.
     */
    private Vector extraCommands;
    /**
     * Priority for the next command made by newCommand or newCommandFromKeys; it starts at 1 and
     * grows, so commands keep creation order.
     */
    private int commandIdCounter;
    /**
     * Child menu opened for the right soft key, or null; dispatchCommand and onCommand clear it.
     */
    private MenuScreen submenu;
    /**
     * Commands offered on this screen, in the order the submenu lists them; each submenu item's
     * text is an index into this vector. Null after invalidate.
     */
    private Vector visibleCommands;
    private boolean commandsValid;
    private Command leftCommand;
    private Command centerCommand;
    private Command rightCommand;
    private Command defaultCommand;
    private Command extraBackCommand;
    /**
     * Time in milliseconds after which onHide dispatches cmdTimeout; 0 means no timeout.
     */
    private long autoDismissTime;
    /**
     * Mutually exclusive with autoScroll: setting either one clears the other. When set without
     * autoScroll, layout centres each row but not the whole block.
     */
    public boolean lockedScroll;
    public int marginX;
    public int marginY;
    /**
     * -1 means no background image; any other value is passed to GraphicsUtil.getIcon and the
     * image is drawn centred.
     */
    public int backgroundImageId;
    /**
     * Set by layoutIfNeeded; onShow and isEnabled ignore keys until it is true.
     */
    public boolean visible;
    public boolean drawItems;
    /**
     * With numericMode, digit keys build a number item and stop there. With numericInputOpen, that
     * item is also sent to the listener as cmdNumber.
     */
    public boolean numericMode;
    public boolean numericInputOpen;
    public int itemCount;
    /**
     * Focused item; stays null while no enabled item exists.
     */
    public UiItem currentItem;
    /**
     * Head and tail of the doubly linked item list.
     */
    public UiItem firstItem;
    public UiItem lastItem;
    /**
     * Item that paint may redraw alone under a partial clip; paint clears it after drawing.
     */
    public UiItem repaintItem;
    /**
     * Item that receives focus and a replay of keys nothing else handled, such as star, pound or
     * digits unused by numbered or numeric modes.
     */
    public UiItem defaultItem;
    public MenuCallback listener;
    /**
     * First item whose isVisible() is true; the scrolling area starts here, and findFirstVisible
     * searches from it.
     */
    public UiItem anchorItem;
    /**
     * First item of the fixed group stacked at the screen bottom; layout ends the scrolling area
     * just above it. Null when there is no such group.
     */
    public UiItem topItem;
    public boolean needsLayout = true;   // Item positions need recalculating
    public int visibleItemCount; // Items in the scrolling area
    public int focusIndex = -1;        // Index of the focused item
    /**
     * Whether the content is taller than the view; layout sets it, and availableWidth reserves
     * scrollbar width from it.
     */
    public boolean scrollable;
    /**
     * 1 draws a scrollbar and reserves 8 + marginX pixels for it; 0 draws up and down arrows
     * instead.
     */
    public int scrollbarStyle = 1;
    /**
     * Top and bottom of the scrolling view in screen pixels; -1 until layout runs. adjustScroll
     * and setScrollTo do nothing while either one is negative.
     */
    public int viewTop = -1;
    public int viewBottom = -1;
    /**
     * Pixels by which scrolling items are drawn above their laid-out y; paint clamps it to between
     * 0 and the end of the content.
     */
    public int scrollOffset;
    public boolean canScrollDown;
    /**
     * Set when setScrollTo moves the view; paint then does a full redraw instead of a single-item
     * one, and clears the flag.
     */
    public boolean scrollChanged;
    /**
     * When set, focus wraps from one end of the list to the other; the command submenu sets it.
     */
    public boolean skipHidden;
    public boolean autoScroll = true;
    public int textColor;
    public int backgroundColor;
    /**
     * Height of the scrolling content measured from the first scrolling item. layout sets it, and
     * paint uses it to size the scrollbar thumb.
     */
    public int contentHeight;    
    /**
     * Time of the last key seen by onShow. onHide treats a key as held when 1000 ms pass without
     * isEnabled or onPointer clearing it.
     */
    public long lastKeyTime;
    public int heldKey;         
    /**
     * Focused item and its getNextItem() at the moment a submenu opened; dispatchCommand compares
     * them to tell whether the focus changed meanwhile.
     */
    public UiItem savedFocus;    
    public UiItem savedFocusState;   
    public FormItem titleItem;

    static {
        // Shared commands. The third argument is the MIDP priority, so within one type a lower
        // value is placed first.
        cmdBack = new Command(Localization.getString(13), Command.BACK, 1);
        cmdDismiss = new Command(Localization.getString(18), Command.OK, 1);
        cmdClose = new Command(Localization.getString(15), Command.EXIT, 14);
        cmdCancel = new Command(Localization.getString(20), Command.OK, 1);
        cmdYes = new Command(Localization.getString(16), Command.OK, 1);
        cmdNo = new Command(Localization.getString(17), Command.CANCEL, 1);
        cmdSpace = new Command(" ", Command.OK, 1);
        cmdSpacer = new Command("", Command.ITEM, -1);
        cmdHidden = new Command("", Command.ITEM, 1);
        defaultBackgroundImageId = -1;
        ellipsis = "...";
        fonts = new Font[4];
        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    }

    /**
     * Command types passed here are MIDP constants: 1 is SCREEN, 2 is BACK and 8 is ITEM. The
     * label comes from Localization.
     */
    public final Command createPrimaryCommand(int key) {
        return createCommandFromKey(key, 1);
    }


    public final Command createSecondaryCommand(int key) {
        return createCommandFromKey(key, 2);
    }


    public final Command createTertiaryCommand(int key) {
        return createCommandFromKey(key, 8);
    }


    /**
     * Makes an ITEM command with a literal label rather than a localisation key.
     */
    public final Command createLabelCommand(String label) {
        return newCommand(label, 8);
    }



    /**
     * Makes a SCREEN command with a literal label.
     */
    public final Command createTextCommand(String label) {
        return newCommand(label, 1);
    }

    public static final Font defaultFont() {
        return fonts[0];
    }


    /**
     * Empty MenuCallback hooks: a child submenu calls them back, and this screen does not need its
     * visibility or show events.
     */
    public final void onAlertResult(MenuScreen screen, UiItem formItem, boolean checked) {
    }


    public final void onShow(UiItem formItem, MenuScreen screen) {
    }

    private Command newCommand(String label, int type) {
        return new Command(label, type, commandIdCounter++);
    }


    public final Command newCommandFromKeys(int labelKey, int hintKey) {
        return new Command(Localization.getString(labelKey), Localization.getString(hintKey), Command.ITEM, commandIdCounter++);
    }

    private Command createCommandFromKey(int key, int type) {
        return newCommand(Localization.getString(key), type);
    }


    /**
     * Returns null, so a child submenu built with this screen as its listener offers only its own
     * select and back commands.
     */
    public final Command[] commandsFor(UiItem formItem, MenuScreen screen) {
        return null;
    }


    /**
     * Notifies the listener about the item and requests a repaint without forcing a relayout.
     */
    public final void showItem(UiItem formItem, boolean notifyListener) {
        setCurrent(formItem, notifyListener, false);
    }

    public static final void setTruncateKeepTail(boolean keepTail) {
        keepTailOnTruncate = keepTail;
    }

    /**
     * Creates the SCREEN commands and measures fontHeight once. Any exception while building the
     * commands is swallowed, and the flag is still set, so the work is not repeated.
     */
    public static final synchronized void initResources() {
        if (!resourcesLoaded) {
            try {
                cmdOpen = new Command(Localization.getString(62), Command.SCREEN, 1);
                cmdRetry = new Command(Localization.getString(63), Command.SCREEN, 1);
                cmdReturn = new Command(Localization.getString(64), Command.BACK, 1);
                cmdSelectScreen = new Command(Localization.getString(21), Command.SCREEN, 1);
                cmdSubmenu = new Command(Localization.getString(1035), Command.SCREEN, 1);
                cmdMenu = new Command(Localization.getString(1061), Command.SCREEN, 1);
                cmdExtra = new Command(Localization.getString(1062), Command.SCREEN, 1);
                cmdTimeout = new Command("", Command.SCREEN, 1);
                cmdEmpty = new Command("", Command.SCREEN, 1);
                cmdNumber = new Command("", Command.SCREEN, 1);
            } catch (Exception e) {
            }
            fontHeight = getFont(0).getHeight();
            resourcesLoaded = true;
        }
    }


    /**
     * Only clears the background image id, so paint stops drawing a background image.
     */
    public final void resetFocus() {
        backgroundImageId = -1;
    }


    public static final boolean isPointerSupported() {
        return false;
    }


    public static final boolean isSoftKeyEnabled() {
        return true;
    }

    /**
     * Builds an error alert with cmdDismiss on the left soft key but does not show it; the caller
     * must make it current.
     */
    public static final MenuScreen createErrorAlert(String label, String message, MenuCallback callback) {
        return createAlert(label, message, AlertType.ERROR, cmdDismiss, null, false, callback);
    }

    /**
     * Builds an info alert and makes it the current screen right away.
     */
    public static final void showInfoAlert(String label, String message, Command dismissCmd, MenuCallback callback) {
        MenuScreen alert = createAlert(label, message, AlertType.INFO, dismissCmd, null, false, callback);
        ImpsClient.setCurrentScreen(alert);
    }

    /**
     * Handles a key that neither the focused item nor the listener took in onKey. The key is first
     * offered to the focused item's onKeyReleased, then mapped to a command slot, and only if
     * still unused does it move the focus or scroll. It also stamps lastKeyTime and heldKey so
     * onHide can detect a held key.
     */
    public final void onShow(int keyCode) {
        boolean consumed = false;
        if (visible) {
            heldKey = keyCode;
            lastKeyTime = System.currentTimeMillis();
            if (currentItem != null && currentItem.isFocusable()) {
                consumed = currentItem.onKeyReleased(keyCode);
            }
            if (!consumed) {
                Command selectedCommand = null;
                // Keeps invalidate from clearing the slots while they are rebuilt and read.
                updatingCommands = true;
                rebuildCommands();
                // Key -5 acts like -6, so both fire the left soft key command.
                if (keyCode == -5) {
                    keyCode = -6;
                }
                switch (keyCode) {
                    case -6:
                        selectedCommand = leftCommand;
                        break;
                    case -7:
                        selectedCommand = rightCommand;
                        break;
                    case -11:
                        selectedCommand = extraBackCommand;
                        break;
                    case 10000:
                        selectedCommand = centerCommand;
                        break;
                    // Keys -4 and -3 may carry a command of the focused item itself, chosen by
                    // getCommandFor(false) and getCommandFor(true).
                    case -4:
                        if (currentItem != null) {
                            selectedCommand = currentItem.getCommandFor(false);
                        }
                        break;
                    case -3:
                        if (currentItem != null) {
                            selectedCommand = currentItem.getCommandFor(true);
                        }
                        break;
                    default:
                        break;
                }
                updatingCommands = false;
                if (selectedCommand != null) {
                    consumed = true;
                    // More than one leftover command: open a child menu listing visibleCommands.
                    // This screen is its listener, so onCommand receives the choice.
                    if (selectedCommand == cmdSubmenu) {
                        submenu = new MenuScreen(this);
                        submenu.setAutoScroll(false);
                        submenu.skipHidden = true;
                        MenuCallback cb = submenu.listener;
                        // The child uses tighter margins of 2 pixels across and 1 pixel down.
                        int hMargin = 2;
                        if (hMargin >= 0) {
                            submenu.marginX = hMargin;
                        }
                        int vMargin = 1;
                        if (vMargin >= 0) {
                            submenu.marginY = vMargin;
                        }
                        // Remember where focus was, so dispatchCommand can tell whether it moved
                        // before the choice came back.
                        submenu.savedFocus = currentItem;
                        if (currentItem != null) {
                            submenu.savedFocusState = currentItem.getNextItem();
                        } else {
                            submenu.savedFocusState = null;
                        }
                        // Numbering starts only in numericMode, at the first real command in
                        // extraCommands. Labels then run 1 to 9 and then 0, matching digit keys
                        // that map '1' to index 0 and '0' to index 9.
                        int numericCounter = -1;
                        Command lastCmd = null;
                        UiItem lastItem = null;
                        updatingCommands = true;
                        rebuildCommands();
                        submenu.addCommand(cmdSelect);
                        submenu.setBackCommand(cmdBack);
                        if (numericMode) {
                            lastCmd = getCommandAtIndex(0);
                        }

                        // Each real command becomes an item whose text is its index in
                        // visibleCommands. cmdEmpty entries become '-' separators, but leading
                        // ones are dropped.
                        for (int i = 0; i < visibleCommands.size(); i++) {
                            Command cmd = getCommandAt(visibleCommands, i);
                            if (cmd != cmdEmpty) {
                                // Prefer the long label, and fall back to the short one when the
                                // long one is empty.
                                String label = cmd.getLongLabel();
                                if (GraphicsUtil.isEmpty(label)) {
                                    label = cmd.getLabel();
                                }
                                if (numericCounter < 0 && lastCmd == cmd) {
                                    numericCounter = 1;
                                    submenu.numericInputOpen = true;
                                }
                                if (numericCounter >= 0) {
                                    // For example, the third numbered command is labelled "3. "
                                    // followed by its label.
                                    label = new StringBuffer().append(Integer.toString(numericCounter)).append(". ").append(label).toString();
                                    numericCounter++;
                                    if (numericCounter == 10) {
                                        numericCounter = 0;
                                    }
                                }
                                lastItem = FormItem.createRange(submenu, label);
                                lastItem.setFontSize(2);
                                lastItem.applyTheme(0);
                                lastItem.text = String.valueOf(i);
                            } else if (lastItem == null) {
                                continue;
                            } else {
                                lastItem = FormItem.createRange(submenu, "-");
                            }
                            submenu.addItem(lastItem);
                        }
                        ImpsClient.setCurrentScreen(submenu);
                        updatingCommands = false;
                    } else {
                        // Any other command goes first to the focused item and then to the
                        // listener.
                        dispatchCommand(selectedCommand);
                    }
                }
            }
            // Navigation: -1 and -3 move backward through the list and -2 and -4 forward, both
            // through findAdjacentItem.
            if (!consumed) {
                boolean moved = false;
                UiItem previousItem = currentItem;
                switch (keyCode) {
                    case -4:
                    case -3:
                    case -2:
                    case -1: {
                        UiItem candidate;
                        // Walk the candidates in the key's direction. An enabled fixed item takes
                        // focus at once. A disabled scrolling item only scrolls the view toward
                        // itself, and the walk ends once the view moves. An enabled scrolling item
                        // takes focus.
                        for (candidate = findAdjacentItem(keyCode, previousItem); candidate != null; candidate = findAdjacentItem(keyCode, candidate)) {
                            if (!candidate.isVisible()) {
                                if (candidate.isEnabled()) {
                                    moved = true;
                                    currentItem = candidate;
                                    break;
                                }
                            } else {
                                if (!candidate.isEnabled()) {
                                    if (keyCode != -3 && keyCode != -1) {
                                        moved = adjustScroll(false, candidate.y + candidate.getHeight());
                                    } else {
                                        moved = adjustScroll(true, candidate.y);
                                    }
                                } else {
                                    moved = true;
                                    currentItem = candidate;
                                }
                                if (moved) {
                                    break;
                                }
                            }
                        }
                        // No candidate took focus or scrolled: scroll toward the nearest scrolling
                        // item still partly outside the view. Forward searches from the start of
                        // the list; backward searches from the last scrolling item.
                        if (!moved) {
                            if (keyCode != -3 && keyCode != -1) {
                                candidate = firstItem;
                                while (candidate != null) {
                                    if (candidate.isVisible() && adjustScroll(false, candidate.y + candidate.getHeight())) {
                                        moved = true;
                                        break;
                                    }
                                    candidate = findAdjacentItem(keyCode, candidate);
                                }
                            } else {
                                if (topItem != null) {
                                    candidate = topItem.prev;
                                } else {
                                    candidate = lastItem;
                                }
                                while (candidate != null) {
                                    if (candidate.isVisible() && adjustScroll(true, candidate.y)) {
                                        moved = true;
                                        break;
                                    }
                                    candidate = findAdjacentItem(keyCode, candidate);
                                }
                            }
                        }

                        // Wrap around to the other end of the list
                        if (candidate == null && skipHidden) {
                            UiItem focusCandidate;
                            if (keyCode != -3 && keyCode != -1) {
                                focusCandidate = firstItem;
                                scrollOffset = 0;
                            } else {
                                // Paint clamps this large offset back to the end of the content,
                                // so wrapping backward shows the bottom of the list.
                                focusCandidate = lastItem;
                                scrollOffset = 65535;
                            }

                            while (focusCandidate != null) {
                                if (focusCandidate.isEnabled()) {
                                    currentItem = focusCandidate;
                                    moved = true;
                                    break;
                                }
                                focusCandidate = findAdjacentItem(keyCode, focusCandidate);
                            }
                        }
                        break;
                    }
                    case 35:
                    case 42:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        // Key codes 48 to 57 are '0' to '9'. '1' gives 0 and '0' gives 9, so the
                        // ten keys cover indexes 0 to 9. Star (42) and pound (35) go straight to
                        // the defaultItem branch.
                        if (keyCode != 42 && keyCode != 35) {
                            int number = keyCode - 49;
                            if (keyCode == 48) {
                                number = 9;
                            }
                            // In numeric mode the digit stops here. Only with numericInputOpen is
                            // it sent, as cmdNumber with the digit in the item text, to the
                            // listener; in a submenu that listener is the parent screen.
                            if (numericMode || numericInputOpen) {
                                FormItem num = new FormItem(this, false, false);
                                num.text = Integer.toString(number);
                                if (numericInputOpen) {
                                    listener.onCommand(cmdNumber, num, this);
                                }
                                break;
                            }
                            // With setInitialItem, the digit counts links from numberedStart. Key
                            // '3' gives 2, which focuses the third item, and centerCommand is then
                            // fired on it.
                            if (numberedMode) {
                                UiItem numItem = numberedStart;
                                for (int j = 0; j != number && numItem != null; j++) {
                                    numItem = numItem.next;
                                }
                                currentItem = numItem;
                                listener.onCommand(centerCommand, currentItem, this);
                                break;
                            }
                        }
                        // Other keys move focus to an enabled defaultItem and replay the key to
                        // it, so keys go to that item from wherever focus was.
                        if (defaultItem != null && currentItem != defaultItem && defaultItem.isEnabled()) {
                            scrollToItem(defaultItem);
                            currentItem.onKeyReleased(keyCode);
                        }
                        break;
                    default:
                        break;
                }
                // focusIndex follows each move with wrap: stepping back from 0 gives
                // visibleItemCount - 1, and stepping forward past the end gives 0.
                if (previousItem != currentItem && currentItem != null) {
                    currentItem.onLayout(keyCode);
                    if (keyCode == -3 || keyCode == -1) {
                        focusIndex--;
                        if (focusIndex < 0) {
                            focusIndex = visibleItemCount - 1;
                        }
                    } else {
                        focusIndex++;
                        if (focusIndex >= visibleItemCount) {
                            focusIndex = 0;
                        }
                    }
                }
                // invalidate is needed because the new focus may bring different item commands.
                if (moved) {
                    updateScrollFlags();
                    invalidate();
                    requestRepaint();
                } else if (false) {
                    dispatchCommand(cmdTimeout);
                }
            }
        }
    }


    /**
     * Recomputes the soft key slots and visibleCommands after an invalidate, except on alerts,
     * whose slots are fixed. The left key gets the focused item's first command, else
     * defaultCommand, else the first gathered command. If exactly one command remains it takes the
     * right key; if several remain, the right key gets cmdSubmenu. Example: item commands [A, B]
     * and one added command C, with no defaultCommand, give left A and a right cmdSubmenu listing
     * A, B and C.
     */
    public final void rebuildCommands() {
        if (!commandsValid && !isAlertDialog) {
            Command[] defaultCommands = null;
            updatingCommands = true;
            rightCommand = null;
            centerCommand = null;
            leftCommand = null;
            visibleCommands = null;
            Command[] callbackCommands = null;
            Command rightCmd = null;
            Command backCmd = null;
            if (currentItem != null) {
                // The item's getDefaultCommand is a right key candidate that the overflow choice
                // can replace.
                defaultCommands = currentItem.getCommands();
                backCmd = currentItem.getDefaultCommand();
                if (listener != null) {
                    callbackCommands = listener.commandsFor(currentItem, this);
                }
            }
            if (extraBackCommand != null && false && backCmd == null) {
                backCmd = extraBackCommand;
            }
            int index = 0;
            Command leftCmd;
            // When the item supplies commands, its first one is already on the left, so index
            // skips it when counting leftovers, and defaultCommand moves to the right.
            if (defaultCommands != null && defaultCommands.length > 0) {
                index++;
                leftCmd = defaultCommands[0];
                rightCmd = defaultCommand;
            } else {
                leftCmd = defaultCommand;
            }
            // The order here is item commands, then listener commands, then extraCommands; submenu
            // indexes and labels follow this order.
            visibleCommands = new Vector();
            if (currentItem != null) {
                copyNonNull(defaultCommands, visibleCommands, true);
            }
            copyNonNull(callbackCommands, visibleCommands, true);

            for (int i = 0; i < extraCommands.size(); i++) {
                visibleCommands.addElement(extraCommands.elementAt(i));
            }

            if (leftCmd == null && visibleCommands.size() > 0) {
                index++;
                leftCmd = (Command) visibleCommands.elementAt(0);
            }
            int extraCount = visibleCommands.size() - index;
            if (extraCount > 0) {
                if (extraCount == 1) {
                    rightCmd = (Command) visibleCommands.elementAt(index);
                } else {
                    rightCmd = cmdSubmenu;
                }
            }

            // Slot -7 is set twice: the overflow choice, when non-null, replaces the item's
            // default command.
            setCommandSlot(leftCmd, -6);
            setCommandSlot(backCmd, -7);
            setCommandSlot(rightCmd, -7);

            commandsValid = true;
            updatingCommands = false;
        }
    }

    /**
     * Unlinks an item and repairs the head, tail, topItem, anchorItem and focus pointers that
     * referred to it. If the item had focus, focus moves to the next enabled item, or failing that
     * to the previous one, with focusIndex stepped by the number of items passed. The neighbour
     * used for the follow-up relayout is the previous item when there is one, else the next, else
     * the new firstItem.
     */
    public final void removeItem(UiItem formItem) {
        UiItem referenceItem = null;
        if (formItem.next != null) {
            formItem.next.prev = formItem.prev;
            referenceItem = formItem.next;
        }
        if (formItem.prev != null) {
            formItem.prev.next = formItem.next;
            referenceItem = formItem.prev;
        }
        if (topItem == formItem) {
            topItem = formItem.next;
        }
        if (firstItem == formItem) {
            firstItem = formItem.next;
        }
        // anchorItem passes to the next item only when that item still scrolls; otherwise the
        // scrolling area has no start.
        if (anchorItem == formItem) {
            if (formItem.next != null && formItem.next.isVisible()) {
                anchorItem = formItem.next;
            } else {
                anchorItem = null;
            }
        }
        if (lastItem == formItem) {
            lastItem = formItem.prev;
        }
        if (currentItem == formItem) {
            currentItem = null;
            UiItem downItem = formItem.next;
            int downIndex = focusIndex + 1;
            for (; downItem != null && !downItem.isEnabled(); downIndex++) {
                downItem = downItem.next;
            }

            if (downItem == null) {
                downItem = formItem.prev;
                downIndex = focusIndex - 1;
                for (; downItem != null && !downItem.isEnabled(); downIndex--) {
                    downItem = downItem.prev;
                }

            }
            if (downItem != null) {
                currentItem = downItem;
                focusIndex = downIndex;
            }
        }
        formItem.next = null;
        formItem.prev = null;
        itemCount--;
        if (formItem.isVisible()) {
            visibleItemCount--;
        }
        // Keep focusIndex inside the reduced count.
        if (focusIndex >= visibleItemCount && focusIndex > 0) {
            focusIndex = visibleItemCount - 1;
        }

        if (referenceItem == null) {
            referenceItem = firstItem;
        }
        if (referenceItem != null) {
            markDirty(referenceItem);
            showItem(referenceItem, false);
        }

    }

    /**
     * Each element goes immediately before nextItem, so the vector's order is kept. nextItem
     * must be non-null and already in the list.
     */
    public final void insertItemsBefore(Vector items, UiItem nextItem) {

        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                UiItem item = (UiItem) items.elementAt(i);
                if (item != null) {
                    item.next = nextItem;
                    item.prev = nextItem.prev;
                    if (nextItem.prev != null) {
                        nextItem.prev.next = item;
                    }
                    nextItem.prev = item;
                    if (nextItem == firstItem) {
                        firstItem = item;
                    }
                    // A fixed item inserted before topItem becomes the new topItem and so joins
                    // the bottom group. A scrolling item inserted before anchorItem, or into a
                    // list with no anchor, becomes the new anchorItem.
                    if (nextItem == topItem && !item.isVisible()) {
                        topItem = item;
                    }
                    if (item.isVisible() && (nextItem == anchorItem || anchorItem == null)) {
                        anchorItem = item;
                    }
                    itemCount++;
                    markDirty(item);
                    showItem(item, true);
                }
            }
        }

    }

    /**
     * Walks index links from firstItem and splices replacement into that position, moving any
     * head, tail, topItem or anchorItem pointer onto it. Returns the item taken out, or null when
     * the list has fewer than index + 1 items, in which case nothing changes. Item counts are left
     * as they were.
     */
    public final UiItem replaceItemAt(int index, UiItem replacement) {
        UiItem iter = firstItem;
        for (int i = 0; i != index && iter != null; i++) {
            iter = iter.next;
        }

        if (iter != null) {
            replacement.prev = iter.prev;
            replacement.next = iter.next;
            if (iter.prev != null) {
                iter.prev.next = replacement;
            }
            if (iter.next != null) {
                iter.next.prev = replacement;
            }
            if (iter == firstItem) {
                firstItem = replacement;
            }
            if (iter == lastItem) {
                lastItem = replacement;
            }
            if (iter == topItem) {
                topItem = replacement;
            }
            if (iter == anchorItem) {
                anchorItem = replacement;
            }
            // If the replacement sits just before topItem or anchorItem and belongs to that group,
            // it becomes the group's first item.
            if (iter.next != null) {
                if (iter.next == topItem && !replacement.isVisible()) {
                    topItem = replacement;
                }
                if (iter.next == anchorItem && replacement.isVisible()) {
                    anchorItem = replacement;
                }
            }
            return iter;
        } else {
            return null;
        }

    }

    /**
     * Returns the item to try next from startItem for keys -1 to -4, or null at the end of the
     * list or for any other key. Keys -3 and -4 step to the plain previous or next link. Keys -1
     * and -2 look for an item on another row: backward, the first earlier item that is autoScroll
     * or lies higher and not to the right; forward, the first later item that is autoScroll or
     * lies lower and not to the left.
     */
    public final UiItem findAdjacentItem(int key, UiItem startItem) {
        if (startItem == null) {
            return null;
        }
        if (-3 == key && startItem.prev != null) {
            return startItem.prev;
        }
        UiItem resultItem;
        if (-1 == key && startItem.prev != null) {
            for (resultItem = startItem.prev; resultItem.prev != null; resultItem = resultItem.prev) {
                if (resultItem.autoScroll || resultItem.y < startItem.y && resultItem.x <= startItem.x) {
                    break;
                }
            }

            // Within the row found, prefer an enabled item: scan left while on the same y, then
            // right. Landing back on startItem falls back to the previous link so the walk still
            // advances.
            int y = resultItem.y;

            while (!resultItem.isEnabled() && resultItem.prev != null && resultItem.prev.y == y) {
                resultItem = resultItem.prev;
            }

            while (!resultItem.isEnabled() && resultItem.next != null && resultItem.y == y) {
                resultItem = resultItem.next;
            }

            if (resultItem == startItem) {
                return startItem.prev;
            }
        } else {
            if (-4 == key && startItem.next != null) {
                return startItem.next;
            }
            if (-2 != key || startItem.next == null) {
                return null;
            }
            resultItem = startItem.next;
            boolean visible = resultItem.isVisible();

            while (resultItem.next != null) {
                if (resultItem.autoScroll) {
                    break;
                }

                if (resultItem.y > startItem.y && resultItem.x >= startItem.x) {
                    break;
                }

                resultItem = resultItem.next;
            }

            // Snapping to an enabled item in the row happens only when the item after the match is
            // in the same area, scrolling or fixed, as startItem.next. It scans right along the
            // row and then back left, and a return to startItem falls back to the next link.
            if (resultItem.next != null && resultItem.next.isVisible() == visible) {
                int y = resultItem.y;

                while (!resultItem.isEnabled() && resultItem.next != null && resultItem.next.y == y) {
                    resultItem = resultItem.next;
                }

                while (!resultItem.isEnabled() && resultItem.prev != null && resultItem.y == y) {
                    resultItem = resultItem.prev;
                }

                if (resultItem == startItem) {
                    return startItem.next;
                }
            }
        }

        return resultItem;
    }

    // Centers each row of items horizontally within the given width
    public final void centerRows(int width) {
        UiItem item = findFirstVisible();
        while (item != topItem) {
            // A row runs from this item along equal-y links until an item marked dirty (a row end)
            // or topItem; autoScroll and hidden items do not start rows. Each item in the row
            // moves right by half the unused width. Example: width 226 with a row starting at x 2
            // and ending with a 40-wide item at x 150 spans 188, so each item moves 19.
            if (!item.autoScroll && !item.hidden) {
                UiItem rowEnd = item;
                int rowStart = item.x;
                while (rowEnd != topItem && !rowEnd.dirty && rowEnd.next != null && rowEnd.y == rowEnd.next.y) {
                    rowEnd = rowEnd.next;
                }
                int shift = (width - (rowEnd.x + rowEnd.getWidth() - rowStart)) / 2;
                for (; item != rowEnd.next; item = item.next) {
                    item.x += shift;
                }
                item = rowEnd.next;
                continue;
            }
            item = item.next;
        }
    }

    /**
     * The focused item may consume the command itself; it is then shown again, commands are
     * rebuilt and, if a submenu was open, this screen becomes current again. Otherwise the
     * listener receives the command with the focused item. It receives null instead when a submenu
     * was open and focus changed meanwhile, judged by the item and by its getNextItem().
     */
    public final void dispatchCommand(Command command) {
        if (currentItem != null && currentItem.onCommandFired(command)) {
            showItem(currentItem, true);
            rebuildCommands();
            if (submenu != null) {
                ImpsClient.setCurrentScreen(this);
            }
        } else {
            UiItem target = currentItem;
            if (target != null && submenu != null) {
                MenuScreen menu = submenu;
                boolean focusChanged;
                if (currentItem == menu.savedFocus) {
                    focusChanged = currentItem != null && currentItem.getNextItem() != menu.savedFocusState;
                } else {
                    focusChanged = true;
                }
                if (focusChanged) {
                    target = null;
                }
            }
            submenu = null;
            listener.onCommand(command, target, this);
        }
    }

    /**
     * Receives results from the child submenu. cmdSelect carries the index of the chosen entry in
     * the item text, and cmdNumber carries a digit that getCommandAtIndex turns into an added
     * command. Anything else, such as the submenu's back command, just returns to this screen. The
     * submenu reference is dropped in every case.
     */
    public final void onCommand(Command command, UiItem item, MenuScreen screen) {
        Command selected = null;
        if (screen == submenu && command == cmdSelect) {
            int index = Integer.parseInt(item.text);
            selected = getCommandAt(visibleCommands, index);
            // Falls back to cmdSpace when visibleCommands has been cleared.
            if (selected == null) {
                selected = cmdSpace;
            }
        } else if (command == cmdNumber) {
            selected = getCommandAtIndex(Integer.parseInt(item.text));
        } else {
            ImpsClient.setCurrentScreen(this);
        }
        if (selected != null) {
            dispatchCommand(selected);
        }
        rebuildCommands();
        submenu = null;
    }

    /**
     * Each time it runs, it checks three things. A key still held 1000 ms after onShow stamped it
     * fires the item's onPress and then the listener's isEnabled, which clears lastKeyTime so the
     * hold fires once. Locked items whose deadline has passed are told whether they hold focus. A
     * passed autoDismissTime dispatches cmdTimeout.
     */
    public final void onHide() {
        long currentTime = System.currentTimeMillis();
        if (lastKeyTime != 0 && currentTime - lastKeyTime >= 1000) {
            new StringBuffer().append("***execute key Held stuff*** ").append(currentTime).toString();
            if (currentItem != null) {
                currentItem.onPress(heldKey);
                isEnabled(heldKey, currentItem);
            }
        }
        
        for (UiItem formItem = firstItem; formItem != null;) {
            if (formItem.locked && formItem.deadline <= currentTime) {
		formItem.setFocused(currentItem == formItem);
            }
            formItem = formItem.next;
        }

        if (autoDismissTime != 0L && System.currentTimeMillis() > autoDismissTime) {
            dispatchCommand(cmdTimeout);
        }
    }

    /**
     * Appends an item, ignoring null and anything beyond 300 items. A scrolling item added once a
     * fixed group exists is linked just before topItem, which keeps the bottom group at the end;
     * other items go at the tail. The first fixed item with stateFlags 1 becomes topItem, and the
     * first scrolling item becomes anchorItem. The first enabled item added takes focus.
     */
    public final void addItem(UiItem formItem) {
        while (itemCount >= 300 || formItem == null) {
            return;
        }
        if (topItem == null && !formItem.isVisible() && formItem.stateFlags == 1) {
            topItem = formItem;
        } else if (anchorItem == null && formItem.isVisible()) {
            anchorItem = formItem;
        }
        
        if (lastItem != null) {
            if (formItem.isVisible() && topItem != null) {
                UiItem secondLast = topItem.prev;
                if (secondLast == null) {
                    formItem.next = firstItem;
                    firstItem.prev = formItem;
                    firstItem = formItem;
                } else {
                    secondLast.next = formItem;
                    formItem.prev = secondLast;
                    formItem.next = topItem;
                    topItem.prev = formItem;
                }
            } else {
                lastItem.next = formItem;
                formItem.prev = lastItem;
                lastItem = formItem;
            }
        } else {
            lastItem = formItem;
            firstItem = formItem;
        }
        
        itemCount++;
        if (formItem.isVisible()) {
            visibleItemCount++;
        }
        
        // A locked item sets the canvas level to its timeoutMs when that value is below the
        // current level, or when the level is not positive.
        if (formItem.locked && (formItem.timeoutMs < level || level <= 0)) {
            setLevel(formItem.timeoutMs);
        }
        
        if (currentItem == null && formItem.isEnabled()) {
            currentItem = formItem;
            invalidate();
            // focusIndex counts scrolling items, so the new focus takes the last index.
            focusIndex = visibleItemCount - 1;
        }
        markDirty(formItem);
    }

    /**
     * Key -11 fires this command, and its presence alone makes layout reserve, and paint draw, the
     * 24-pixel soft key bar. invalidate makes the next rebuild see it.
     */
    public final Command setBackCommand(Command cmd) {
        extraBackCommand = cmd;
        invalidate();
        return extraBackCommand;
    }

    /**
     * This command goes on the left soft key when the focused item has no commands, and is
     * otherwise a right key candidate; invalidate makes the next rebuild use it.
     */
    public final Command setDefaultCommand(Command cmd) {
        defaultCommand = cmd;
        invalidate();
        return defaultCommand;
    }


    /**
     * Turns on numbered selection: digit keys in onShow then pick items counted from formItem.
     */
    public final void setInitialItem(UiItem formItem) {
        numberedStart = formItem;
        numberedMode = true;
    }

    public static final Font getFont(int fontIndex) {
        if (fontIndex < 0 || fontIndex >= fonts.length) {
            fontIndex = 0;
        }
        Font font = fonts[fontIndex];
        
        if (font == null) {
            font = Font.getDefaultFont();
        }
        
        return font;
    }

    /**
     * A bad index makes Vector.elementAt throw ArrayIndexOutOfBoundsException; only a null vector
     * yields null.
     */
    private static Command getCommandAt(Vector commands, int index) {
        if (commands != null) {
            return (Command) commands.elementAt(index);
        } else {
            return null;
        }
    }

    /**
     * Null is ignored. Added commands are listed after the item and listener commands, and may end
     * up on the right key or in the submenu.
     */
    public final Command addCommand(Command cmd) {
        if (cmd != null) {
            extraCommands.addElement(cmd);
            invalidate();
        }
        return cmd;
    }


    /**
     * Scrolls just enough to bring the range desiredTop..desiredBottom into view; the bottom wins
     * when the range is taller than the view. Example: viewTop 20, viewBottom 280, offset 0 and a
     * range of 300..330 give an offset of 50. scrollChanged stays set until paint consumes it.
     */
    public final void setScrollTo(int desiredTop, int desiredBottom) {
        if (viewTop >= 0 && viewBottom >= 0) {
            if (desiredTop - scrollOffset < viewTop) {
                scrollOffset = desiredTop - viewTop;
                scrollChanged = true;
            }
            if (desiredBottom - scrollOffset > viewBottom) {
                scrollOffset = desiredBottom - viewBottom;
                scrollChanged = true;
            }
            if (scrollChanged) {
                updateScrollFlags();
                requestRepaint();
            }
        }
    }


    /**
     * Moves the view one fontHeight step toward targetY when that position is outside the view,
     * and returns whether it moved. Going up, the offset may not go past the first scrolling
     * item's top or below 0; going down, it may not go past the last scrolling item's bottom.
     * Example: viewBottom 280, fontHeight 16, offset 0 and target 300 give an offset of 16, unless
     * the last item ends at 290, which pulls it back to 10.
     */
    public final boolean adjustScroll(boolean scrollUp, int targetY) {
        if (viewTop < 0 || viewBottom < 0) {
            return false;
        }
        
        if (scrollUp) {
            if (targetY - scrollOffset >= viewTop) {
                return false;
            }
            
            scrollOffset -= fontHeight;
            
            UiItem anchor;
            int anchorY;
            
            
            if (anchorItem == null) {
                anchor = firstItem;
            } else {
                anchor = anchorItem;
            }
            
            anchorY = anchor.y;
            if (anchorY - scrollOffset > viewTop) {
                scrollOffset = anchorY - viewTop;
            }
            
            if (scrollOffset < 0) {
                scrollOffset = 0;
                return true;
            }
        }
        else {
            if (targetY - scrollOffset <= viewBottom) {
                return false;
            }
            
            scrollOffset += fontHeight;
            
            UiItem lastItemRef = findPrevItem();
            int lastItemBottom = lastItemRef.y + lastItemRef.getHeight();
            
            if (lastItemBottom - scrollOffset < viewBottom) {
                scrollOffset = lastItemBottom - viewBottom;
            }
        }
        
        return true;
    }

    /**
     * Records in item.focusable whether the item is on screen: fixed items always count, scrolling
     * items when isRangeVisible says so. For enabled items, the listener's onAlertResult hears
     * about a change, or about any item flagged active; active is cleared afterwards. Returns the
     * visibility, or false for null.
     */
    public final boolean updateItemVisibility(UiItem item) {
        if (item != null) {
            boolean visibility = true;
            
            if (item.isVisible()) {
                visibility = isRangeVisible(item.y, item.getHeight());
            }
            
            boolean previouslyFocusable = item.isFocusable();
            item.focusable = visibility;
            
            if (item.isEnabled()) {
                if (visibility != previouslyFocusable || item.active) {
                    listener.onAlertResult(this, item, visibility);
                }
            }
            
            item.active = false;
            
            return visibility;
        }
        
        return false;
    }

    /**
     * notifyListener notifies the listener and relayout also invalidates. repaintItem marks the
     * item paint may redraw alone.
     */
    public final void setCurrent(UiItem item, boolean notifyListener, boolean relayout) {
        if (notifyListener){
            listener.onShow(item, this);
            if(relayout) {
                invalidate();
            }
        }
		if (needsLayout) {
			getScreenHeight();
		} else {
			item.getHeight();
		}
		requestRepaint();
		repaintItem = item;
    }


    /**
     * Usable width between the side margins, less the scrollbar column when inScrollArea is set
     * and a scrollbar is shown or assumed under scrollbarStyle 1. A 240-pixel screen with marginX
     * 2 gives 236, or 226 with the scrollbar.
     */
    public final int availableWidth(boolean inScrollArea, boolean assumeScrollbar) {
        int width = getScreenWidth() - marginX - marginX;
        if (inScrollArea && (scrollable || assumeScrollbar) && scrollbarStyle == 1) {
            return (width - (8 + marginX));
        }
        return (width);
    }

    /**
     * Shifts y by the scroll offset and reports overlap with the view: the top is inside, the
     * bottom is inside, or the range spans the whole view.
     */
    public final boolean isRangeVisible(int y, int height) {
        y -= scrollOffset;
        int bottom = y + height;
        return (y >= viewTop && y <= viewBottom || bottom >= viewTop && bottom <= viewBottom || y < viewTop && bottom > viewBottom);
    }

    /**
     * A non-zero time calls setLevel(500) and sets the deadline that onHide checks; 0 cancels the
     * deadline.
     */
    public final void setTimeout(int milliseconds) {
        if (milliseconds != 0) {
            setLevel(500);
            autoDismissTime = System.currentTimeMillis() + milliseconds;
        } else {
            autoDismissTime = 0L;
        }
    }

    /**
     * Keys are tried in this order: the focused item's onKeyPressed, then the listener through
     * isEnabled, then the built-in command and navigation handling in onShow.
     */
    public final void onKey(int keyCode) {
        boolean handled = false;
        if (currentItem != null) {
            handled = currentItem.onKeyPressed(keyCode);
        }
        if (!handled) {
            handled = isEnabled(keyCode, currentItem);
        }
        if (!handled) {
            onShow(keyCode);
        }
    }

    /**
     * Clears held-key tracking so onHide does not fire, then passes the code to the focused item's
     * onKeyRepeated once the screen is laid out.
     */
    public final void onPointer(int keyCode) {
        lastKeyTime = 0L;
        heldKey = 0;
        if (visible && currentItem != null) {
            currentItem.onKeyRepeated(keyCode);
        }
    }


    /**
     * Also clears held-key tracking, which is what stops onHide from firing the same hold again.
     * Returns false before layout or without a listener.
     */
    public final boolean isEnabled(int keyCode, UiItem formItem) {
        lastKeyTime = 0L;
        heldKey = 0;
        return visible && listener != null && listener.isEnabled(keyCode, formItem);
    }

    public final void setAutoScroll(boolean enabled) {
        autoScroll = enabled;
        if (autoScroll) {
            lockedScroll = false;
        }
    }


    public final void setLockedScroll(boolean locked) {
        lockedScroll = locked;
        if (lockedScroll) {
            autoScroll = false;
        }
    }

    /**
     * canScrollDown is true when the last scrolling item's bottom, after the offset, lies below
     * the view; paint uses it for the down arrow.
     */
    public final void updateScrollFlags() {
        canScrollDown = false;
        UiItem lastItem = findLastItem();
        if (lastItem != null && lastItem.y + lastItem.getHeight() - scrollOffset > viewBottom) {
            canScrollDown = true;
        }
    }


    /**
     * Lays out if needed so positions are current, scrolls the item into view and marks it
     * focusable. Fixed items are left alone.
     */
    public final void centerItem(UiItem item) {
        if (item != null && item.isVisible()) {
            layoutIfNeeded();
            setScrollTo(item.y, item.y + item.getHeight());
            item.focusable = true;
        }

    }


    /**
     * Flags a relayout. Items of kind 14 also lay themselves out at once and drop the command
     * slots.
     */
    public final void markDirty(UiItem formItem) {
        needsLayout = true;
        if (formItem.kind == 14) {
            formItem.layout();
            invalidate();
        }
    }


    /**
     * Only an enabled item can take focus; onLayout is called with 0 in place of a key code.
     */
    public final void scrollToItem(UiItem formItem) {
        if (formItem != null && formItem.isEnabled()) {
            currentItem = formItem;
            currentItem.onLayout(0);
        }
    }

    /**
     * Drops the soft key slots and visibleCommands and asks for a layout, unless commands are
     * being rebuilt or this screen is an alert.
     */
    public final void invalidate() {
        if (!updatingCommands && !isAlertDialog) {
            commandsValid = false;
            leftCommand = null;
            centerCommand = null;
            rightCommand = null;
            visibleCommands = null;
            needsLayout = true;
        }
    }

    /**
     * The first pass assumes a scrollbar, which narrows availableWidth. If the content fits, a
     * second pass reclaims that width. The screen only handles keys once laid out, since onShow
     * checks visible.
     */
    public final boolean layoutIfNeeded() {
        if (needsLayout) {
            scrollable = true;
            layout();
            // Lay out again with the width freed when no scrollbar is needed
            if (!scrollable) {
                layout();
            }
            if (scrollable) {
                updateScrollFlags();
            }
            needsLayout = false;
            visible = true;
            return true;
        }
        return false;
    }

    public final int getScreenHeight() {
        if (overrideHeight == -1) {
            return super.getCanvasHeight();
        }
        return overrideHeight;
    }

    public final int getScreenWidth() {
        if (overrideWidth == -1) {
            return super.getCanvasWidth();
        }
        return overrideWidth;
    }

    /**
     * Calls GraphicsUtil.clearAndCollect, loads shared resources on first use, and adds an empty
     * title item first so it heads the list. extraCommands is created after that addItem, and
     * priorities for later commands start at 1.
     */
    public MenuScreen(MenuCallback listener) {
        marginX = 2;
        marginY = 2;
        backgroundImageId = -1;
        overrideWidth = -1;
        overrideHeight = -1;
        drawItems = true;
        textColor = 0x333333;
        backgroundColor = 0xFFFFFF;
        heldKey = -1;
        GraphicsUtil.clearAndCollect();
        if (!resourcesLoaded) {
            initResources();
        }
        this.listener = listener;
        backgroundImageId = defaultBackgroundImageId;
        titleItem = FormItem.createEmptyItem(this);
        if (titleItem != null) {
            addItem(titleItem);
        }
        extraCommands = new Vector();
        commandIdCounter = 1;
    }

    /**
     * Returns the FormItems whose kind matches, in list order, or null when there are none.
     */
    public final FormItem[] findItemsOfKind(int kind) {
        Vector matches = new Vector();
        for (UiItem item = firstItem; item != null; item = item.next) {
            if (item instanceof FormItem && ((FormItem) item).kind == kind) {
                matches.addElement(item);
            }
        }
        if (matches.size() != 0) {
            int size = matches.size();
            FormItem[] items = new FormItem[size];
            for (int i = 0; i < size; i++) {
                items[i] = (FormItem) matches.elementAt(i);
            }
            return items;
        }
        return null;
    }

    /**
     * Wraps the message in font 2 and adds its lines in grey, but only the first time a non-empty
     * message arrives. Later calls just update the shared progressBar, with progress cast to
     * short.
     */
    public final synchronized void setMessage(String message, int progress) {
        if (!GraphicsUtil.isEmpty(message) && wrappedLines == null) {
            wrappedLines = FormItem.wrapText(this, message, getFont(2), -1);
            if (wrappedLines != null) {
                for (int i = 0; i < wrappedLines.size(); i++) {
                    UiItem line = (FormItem) wrappedLines.elementAt(i);
                    if (line != null) {
                        line.setColorSlot(0x999999, 2);
                    }
                }
                addItems(wrappedLines);
            }
        }
        if (progressBar != null) {
            progressBar.setProgressClamped((short) progress);
        }
    }

    /**
     * Counts only real commands and skips cmdEmpty separators: with [A, cmdEmpty, B], index 1
     * gives B. Returns null past the end. Digit key '1' maps to index 0.
     */
    public final Command getCommandAtIndex(int index) {
        int count = 0;
        for (int i = 0; i < extraCommands.size(); i++) {
            Command command = (Command) extraCommands.elementAt(i);
            if (command != cmdEmpty) {
                if (index == count) {
                    return command;
                }
                count++;
            }
        }
        return null;
    }

    /**
     * Elements that are not UiItems are skipped, and addItem still drops items beyond 300.
     */
    public final void addItems(Vector items) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Object element = items.elementAt(i);
                if (element instanceof UiItem) {
                    addItem((UiItem) element);
                }
            }
        }
    }

    /**
     * Null entries are dropped by addItem.
     */
    public final void addItems(UiItem[] items) {
        for (int i = 0; i < items.length; i++) {
            addItem(items[i]);
        }
    }


    /**
     * Stores cmd in the left slot for -6 or the right slot for -7; a null command leaves the slot
     * as it was.
     */
    private void setCommandSlot(Command cmd, int slot) {
        if (cmd != null && slot != 10000) {
            if (slot == -6) {
                leftCommand = cmd;
            } else if (slot == -7) {
                rightCommand = cmd;
            } else if (slot == 10000) {
                centerCommand = cmd;
            }
        }
    }

    /**
     * Moves the scrolling block down by half the space left below it. Example: viewBottom 280, a
     * first item at y 2 and contentHeight 100 give a shift of 89. Nothing moves when the content
     * fills the view.
     */
    public final void centerVertically() {
        UiItem item = findFirstVisible();
        if (item != null) {
            int shift = (viewBottom - (item.y + contentHeight)) / 2;
            if (shift > 0) {
                for (; item != topItem; item = item.next) {
                    if (!item.hidden) {
                        item.y += shift;
                    }
                }
            }
        }
    }

    /**
     * First non-hidden item from anchorItem up to topItem, or null when the scrolling area is
     * empty.
     */
    public final UiItem findFirstVisible() {
        if (anchorItem != null) {
            for (UiItem iter = anchorItem; iter != null && iter != topItem;) {
                if (!iter.hidden) {
                    return iter;
                }
                iter = iter.next;
            }

        }
        return null;
    }

    /**
     * Last scrolling item. Without a fixed group it is the end of the run of scrolling items from
     * anchorItem; with one, it is topItem.prev if that item scrolls, else null.
     */
    public final UiItem findLastItem() {
        if (topItem == null) {
            UiItem iter;
            for (iter = anchorItem; iter != null && iter.next != null && iter.next.isVisible(); iter = iter.next) {
            }
            return iter;
        }
        return topItem.prev == null || !topItem.prev.isVisible() ? null : topItem.prev;
    }

    /**
     * Scans back from the item before topItem, or from the tail, to the nearest scrolling item;
     * adjustScroll uses its bottom as the scroll limit.
     */
    public final UiItem findPrevItem() {
        UiItem formItem;
        if (topItem != null) {
            formItem = topItem.prev;
        } else {
            formItem = lastItem;
        }
        while (formItem != null && !formItem.isVisible()) {
            formItem = formItem.prev;
        }
        return formItem;
    }

    /**
     * Draws an 8-pixel triangle in the background colour, with a grey triangle inset by 2 pixels
     * inside it. Pointing up at (x, y), the outer apex is (x+4, y) over a base from (x, y+8) to
     * (x+8, y+8), and the inner triangle is (x+4, y+2), (x+2, y+6), (x+6, y+6).
     */
    private void drawArrow(Graphics g, int x, int y, boolean up) {
        g.setColor(backgroundColor);
        int x1;
        int x2;
        int y2;
        int x3;
        int y3;
        if (!up) {
            x1 = x;
            x2 = x + 8;
            y2 = y;
            x3 = x + 4;
            y3 = y + 8;
        } else {
            x1 = x + 4;
            x2 = x;
            y2 = y + 8;
            x3 = x + 8;
            y3 = y + 8;
        }
        g.fillTriangle(x1, y, x2, y2, x3, y3);
        if (!up) {
            y2 += 2;
            x1 += 2;
            y3 -= 2;
            y = y2;
            x2 -= 2;
        } else {
            y3 -= 2;
            x2 += 2;
            y2 = y3;
            x3 -= 2;
            y += 2;
        }
        g.setColor(0x666666);
        g.fillTriangle(x1, y, x2, y2, x3, y3);
    }


    /**
     * Appends src to dst in order; with nonNull true, null entries are skipped. A null src adds
     * nothing.
     */
    private void copyNonNull(Object[] src, Vector dst, boolean nonNull) {
        if (src != null) {
            for (int i = 0; i < src.length; i++) {
                if (!nonNull || src[i] != null) {
                    dst.addElement(src[i]);
                }
            }

        }
    }

    /**
     * Positions every item and sets viewTop, viewBottom, contentHeight and scrollable; it runs
     * only while needsLayout is set. The fixed group from topItem is stacked upward from the soft
     * key bar, and the other items flow left to right in rows from the top. Commands are rebuilt
     * first because they decide whether 24 pixels are reserved for the bar.
     */
    public final boolean layout() {
        if (needsLayout) {
            viewTop = -1;

            viewBottom = 0;

            int availW = availableWidth(true, false);
            int baseLeft = marginX;
            int baseRight = baseLeft + availW;

            int reservedBottom = 0;
            rebuildCommands();
            if (leftCommand != null || centerCommand != null || rightCommand != null || extraBackCommand != null) {
                reservedBottom += 24; // Space reserved for the soft key bar
            }
            // Walks backward from the tail so the last item sits lowest: each non-hidden item
            // moves up by its height plus marginY.
            if (topItem != null) {
                UiItem iter = lastItem;
                int y = getScreenHeight() - reservedBottom;
                for (; iter != topItem.prev; iter = iter.prev) {
                    if (iter.hidden) {
                        continue;
                    }
                    y -= iter.getHeight() + marginY;
                    iter.x = baseLeft;
                    iter.y = y;
		}
            }
            int rowHeight = 0;
            int rowY = 0;
            int x = baseLeft; // Current x-position
            UiItem iter = firstItem;
            contentHeight = 0;
	   
            while (iter != topItem) {
               	// Items flagged painted or hidden are not placed.
               	if (iter.painted || iter.hidden) {
		    iter = iter.next;
                } else {
                    
                    // autoScroll items take the full row width, and every item is capped at
                    // availW.
                    int itemWidth = iter.autoScroll ? availW : iter.getWidth();
                    
                    if (itemWidth > availW) {
                        itemWidth = availW;
                    }
                    
                    // The item would reach the right edge, so the previous row is closed. The
                    // previous non-hidden item is marked dirty as a row end, and rowY grows by its
                    // height plus marginY, unless that item already ended a row. Example: x 200
                    // with width 40 against a baseRight of 228 wraps.
                    if (x + itemWidth >= baseRight) {
                       	UiItem ref = iter.prev;
                        
                        while (ref != null && ref.hidden) {
                            ref = ref.prev;
                        }
                        
                        if (ref != null && !ref.dirty) {
                            rowY += ref.getHeight() + marginY;
                            ref.dirty = true;
                        }
                        
                        rowHeight = 0;
                        x = baseLeft;
                    }
                    
                    // Interactive items that start a row are indented by marginX; non-interactive
                    // items get marginX after them instead.
                    if (FormItem.isInteractive(iter) && x == baseLeft) {
                        x += marginX;
                    }
                    
                    iter.x = x;
                    iter.y = rowY;
                    
                    if (x + itemWidth >= baseRight) {
                       	iter.dirty = true;
                    }
                    
                    int itemSpacing = iter.getHeight() + marginY;
                    
                    // Only scrolling items count toward contentHeight; the first one placed at
                    // rowY 0 is pushed down to marginY.
                    if (iter.isVisible()) {    
			if (rowY == 0) {
                            rowY = marginY;
                            iter.y = rowY;
                        }

                        int rowEnd = rowY + itemSpacing - 1;
                        
                        if (rowEnd >= contentHeight) {
                            contentHeight = rowEnd + 1;
                        }
                    }
                    
                    // A row ends on dirty (line end) or the last item and advances by its tallest
                    // entry's height plus marginY.
                    if (iter.dirty || iter.next == null) {
                        if (itemSpacing <= rowHeight) {
                            itemSpacing = rowHeight;
                        }
                        x = baseLeft;
                        rowHeight = 0;
                        rowY += itemSpacing;
                    } else {
                        x += itemWidth;
                        if (!FormItem.isInteractive(iter)) {
                            x += marginX;
                        }
                        
                        if (itemSpacing > rowHeight) {
                            rowHeight = itemSpacing;
                        }
                    }
                    
                    iter = iter.next;
                }
            }
            // contentHeight becomes relative to the first scrolling item, and the view spans from
            // that item down to just above the fixed group or the soft key bar.
            UiItem firstVisibleItem = findFirstVisible();
            if (firstVisibleItem != null) {
                if (contentHeight > firstVisibleItem.y) {
                    contentHeight -= firstVisibleItem.y;
                }
                viewTop = firstVisibleItem.y;
                if(topItem != null) {
                    viewBottom = topItem.y - 1;
                } else {
                    viewBottom = getScreenHeight() - reservedBottom;
                }
                
		scrollable = contentHeight > viewBottom - viewTop;
                
                // autoScroll centres both the rows and the whole block; lockedScroll alone centres
                // only the rows.
                if (!autoScroll) {
                    if (lockedScroll) {
                        centerRows(availW);
                    }
                    if (false) {
                        centerVertically();
                    }
                } else {
                    centerRows(availW);
                    centerVertically();
                }
            }
            if (viewTop < 0) {
                viewTop = 0;
            }
            
            return true;
        }
        return false;
    }

    /**
     * Draws while holding FileBrowserScreen.lock. After laying out, scrollOffset is clamped so the
     * content end does not rise above viewBottom. The screen is then redrawn in full, or only
     * repaintItem is drawn when a partial clip is in use, layout and commands are current and no
     * scroll change is pending.
     */
    public final void paint(Graphics g) {
        synchronized (FileBrowserScreen.lock) {
            int screenWidth = getScreenWidth();
            int screenHeight = getScreenHeight();
            boolean clippedUpdate;

            layoutIfNeeded();
            if (anchorItem != null) {
                UiItem lastItem = findLastItem();
                int startY = lastItem.y;
                int height = lastItem.getHeight();

                // A large offset, such as the 65535 set when wrapping backward, becomes
                // totalHeight - viewBottom, so the last item ends at the view bottom.
                int totalHeight = startY + height;
		    int scrollend = totalHeight - scrollOffset;
                if (scrollend < viewBottom) {
                    scrollOffset = totalHeight - viewBottom;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                if (scrollable) {
                    updateScrollFlags();
                }
            } else {
                scrollOffset = 0;
            }
            int availW = availableWidth(true, false);
            clippedUpdate = repaintItem != null && (g.getClipWidth() < screenWidth || g.getClipHeight() < screenHeight) && !needsLayout && commandsValid;
            
            // A scroll moves every scrolling item, so a pending scroll change forces the full
            // redraw.
            if (clippedUpdate && scrollChanged) {
                clippedUpdate = false;
                scrollChanged = false;
            }
            
            if (!clippedUpdate) {
                g.setColor(backgroundColor);

                g.fillRect(0, 0, screenWidth, screenHeight);
                
                g.setColor(textColor);
                
                if (backgroundImageId != -1) {
                    g.drawImage(GraphicsUtil.getIcon(backgroundImageId), screenWidth / 2, screenHeight / 2, 3);
                }
                
                if (itemCount <= 0) {
                    return;
                }
                
                UiItem firstItem = this.firstItem;
                while (firstItem != null) {
                    if (firstItem.hidden) {
                        firstItem = firstItem.next;
                        continue;
                    }
                    boolean visible = firstItem.isVisible();
                    int xPos = firstItem.x;
                    
                    int yPos;
                    if (!visible) {
                        yPos = firstItem.y;
                    } else {
                        yPos = firstItem.y - scrollOffset;
                    }
		    
                    // Items off screen are not painted; updateItemVisibility also updates their
                    // focusable flag and may notify the listener.
                    if (updateItemVisibility(firstItem)) {
                        // Fixed items are clipped only to the side margins; scrolling items are
                        // clipped to the view so they stay off the fixed group and the bar.
                        if (!visible) {
                            g.setClip(marginX, 0, screenWidth - marginX - marginX, screenHeight);
                        } else {
                            int clipHeight = viewBottom - viewTop + 1;
                            g.clipRect(marginX, viewTop, availW, clipHeight);
                        }
                        g.translate(xPos, yPos);
                        boolean focused;
                        
                        if (currentItem == firstItem) {
                            focused = true;
                        } else {
                            focused = false;
                        }
                        firstItem.paint(g, focused);
                        g.translate(-xPos, -yPos);
                        firstItem = firstItem.next;
                    } else {
                        firstItem = firstItem.next;
                    }
                }
                
                g.setClip(0, 0, screenWidth, screenHeight);
                rebuildCommands();
                // The bar is a 2-pixel light top line, a 20-pixel body and a 2-pixel dark bottom
                // line, 24 pixels in all.
                if (leftCommand != null || centerCommand != null || rightCommand != null || extraBackCommand != null) {
		    int barHeight = 24;
                    
                    // Soft key bar background and borders
                    g.setColor(0xD2D2D2);
                    g.fillRect(0, screenHeight - barHeight, screenWidth, 2);
                    
                    g.setColor(0xBCBCBC);
                    g.fillRect(0, screenHeight - barHeight + 2, screenWidth, barHeight - 4);
                    
                    g.setColor(0x808080);
                    g.fillRect(0, screenHeight - barHeight + 2 + 20, screenWidth, 2);
                }
                
                int rawTextY = getFont(1).getHeight();
		int barHeight = 24;
		
                // Labels are bottom-aligned so they sit centred in the bar: with a 16-pixel bold
                // font the offset is 4, so the text ends 4 pixels above the screen bottom.
                int textOffsetY = (barHeight - rawTextY) / 2;
                int textYPos = screenHeight - textOffsetY;
                
                g.setFont(getFont(1));
                
                g.setColor(0);
                
                if (leftCommand != null) {
                    g.drawString(leftCommand.getLabel(), 2, textYPos, Graphics.BOTTOM | Graphics.LEFT);
                }
                
                if (rightCommand != null) {
                    g.drawString(rightCommand.getLabel(), screenWidth - 2, textYPos, Graphics.BOTTOM | Graphics.RIGHT);
                }
                
                if (centerCommand != null) {
                    g.setFont(getFont(1));
                    g.drawString(centerCommand.getLabel(), g.getClipWidth() / 2, textYPos, Graphics.BOTTOM | Graphics.HCENTER);
                }
		
                int arrowSize = 8;
                int arrowX = screenWidth - arrowSize - marginX;
                
                int viewportHeight = viewBottom - viewTop;
                
                // With scrollbarStyle 1, the thumb shows the view's share of contentHeight.
                // Example: viewTop 20, viewBottom 280, marginY 2 and contentHeight 520 give a
                // 258-pixel track and a 127-pixel thumb, and an offset of 100 puts its top at 22 +
                // 48 = 70. The thumb is shortened so it stops above viewBottom - marginY - 2.
                if (scrollbarStyle != 0) {
                    if (scrollable) {
                        int scrollbarX = screenWidth - arrowSize - marginX;
                        
                        if (contentHeight > 0) {
                            int scrollableHeight = viewportHeight;
                            int scrollbarY = viewTop;
                            int scrollbarHeight = (viewBottom - marginY) - scrollbarY;
                            
                            g.setColor(0xCCCCCC);
                            g.fillRect(scrollbarX, scrollbarY, arrowSize, scrollbarHeight);
                            
                            int scrollbarTrackStart = scrollbarY + 2;
                            int scrollbarTrackHeight = (scrollbarHeight - 4) * scrollableHeight / contentHeight;
                            int scrollbarTrackTop = scrollbarTrackStart + (scrollbarHeight - 4) * scrollOffset / contentHeight;
                            
                            int visibleScrollableEnd = viewBottom - marginY - 2;
                            if (scrollbarTrackTop + scrollbarTrackHeight >= visibleScrollableEnd) {
                                scrollbarTrackHeight = visibleScrollableEnd - scrollbarTrackTop - 1;
                            }
                            
                            // Scrollbar thumb
                            g.setColor(0x666666);
                            g.fillRect(scrollbarX + 2, scrollbarTrackTop, arrowSize - 4, scrollbarTrackHeight);
                        }
                    }
                } else {
                    if (scrollOffset > 0) {
                        drawArrow(g, arrowX, viewTop + marginX, true);
                    }
                    if (canScrollDown) {
                        drawArrow(g, arrowX, viewBottom - arrowSize - marginX, false);
                    }
                }
                
                // Undo any leftover translation so later drawing starts at the screen origin.
                int translateX = 0 - g.getTranslateX();
                int translateY = 0 - g.getTranslateY();
                g.translate(translateX, translateY);
                
                g.setClip(0, 0, screenWidth, screenHeight);
                if (drawItems) {
                    firstItem = null;
                    while (firstItem != null) {
                        if (firstItem.hidden) {
                            firstItem = firstItem.next;
                            continue;
                        }
                        int xPos = firstItem.x;
                        int yPos = firstItem.y;
                        
                        if (xPos < 0) {
                            xPos = xPos + screenWidth - firstItem.getWidth();
                        }
                        if (yPos < 0) {
                            yPos = yPos + screenHeight - firstItem.getHeight();
                        }
                        
                        g.translate(xPos, yPos);
                        boolean focused;
			
                        if (currentItem == firstItem) {
                            focused = true;
                        } else {
                            focused = false;
                        }
                        firstItem.paint(g, focused);
                        g.translate(-xPos, -yPos);
                        firstItem = firstItem.next;
                    }
                }
                
                repaintItem = null;
                return;
            }
            
            // Partial redraw: clear the item's column, over the view height for a scrolling item
            // or over the clip height for a fixed one. Then redraw the background image and paint
            // the item translated to the clip origin.
            clippedUpdate = updateItemVisibility(repaintItem);
            
            if (clippedUpdate) {
                int startX = g.getClipX();
                int startY = g.getClipY();
                
                int regionY;
                
                if (repaintItem.isVisible()) {
                    regionY = viewTop;
                } else {
                    regionY = startY;
                }
                
                int regionHeight;
                if (repaintItem.isVisible()) {
                    regionHeight = viewBottom - viewTop;
                } else {
                    regionHeight = g.getClipHeight();
                }
                
                g.setColor(backgroundColor);
                
                g.fillRect(g.getClipX(), regionY, repaintItem.getWidth(), regionHeight);
                
                if (backgroundImageId != -1) {
                    g.drawImage(GraphicsUtil.getIcon(backgroundImageId), screenWidth / 2, screenHeight / 2, 3);
                }
                
                g.clipRect(g.getClipX(), regionY, g.getClipWidth(), regionHeight);
                
                g.translate(startX, startY);
                
                UiItem item = repaintItem;
                boolean focused;
                
                if (currentItem == repaintItem) {
                    focused = true;
                } else {
                    focused = false;
                }
                item.paint(g, focused);
            }
            repaintItem = null;
        }
    }

    /**
     * Builds an alert screen whose soft keys are set once here, since isAlertDialog stops later
     * rebuilds. The secondary command goes on the right and the primary on the left, and
     * keepSecondary also binds the secondary to key -11. Content is the optional title, then an
     * image chosen by alert type, then the text wrapped in font 2. Scrolling is locked, so rows
     * are centred.
     */
    public static final MenuScreen createAlert(String title, String text, AlertType alertType, Command primaryCommand, Command secondaryCommand, boolean keepSecondary, MenuCallback listener) {
        MenuScreen alert = new MenuScreen(listener);
        alert.isAlertDialog = true;
        Font font = getFont(2);
        alert.setAutoScroll(false);
        alert.setLockedScroll(true);
        if (title != null) {
            alert.addItem(FormItem.createPlainItem(alert, title));
        }
        alert.setCommandSlot(secondaryCommand, -7);
        if (keepSecondary) {
            alert.extraBackCommand = secondaryCommand;
        }
        int imageId;
        if (alertType == AlertType.CONFIRMATION) {
            alert.setCommandSlot(primaryCommand, -6);
            imageId = 262144;
        } else if (alertType == AlertType.WARNING || alertType == AlertType.ERROR) {
            alert.setCommandSlot(primaryCommand, -6);
            imageId = 458752;
        } else {
            imageId = 786432;
            alert.setCommandSlot(primaryCommand, -6);
        }

        if (imageId >= 0) {
            FormItem imageItem = FormItem.createImageItem(alert, imageId, "", true);
            alert.addItem(imageItem);
        }
        if (text != null) {
            alert.addItems(FormItem.wrapText(alert, text, font, -1));
        }

        return alert;
    }

    /**
     * Builds a screen with an optional icon in place of the title item, a gauge that becomes the
     * shared progressBar, the title as a wrapped message and an optional cancel command on key
     * -11. With showLoading, any earlier animation timer is cancelled, and a RetryTask runs at
     * once and then every 1500 ms. If no gauge is created, the message, cancel command and
     * animation are skipped.
     */
    public static final MenuScreen createProgressScreen(String title, Command cancelCommand, MenuCallback callback, boolean showLoading, boolean showIcon) {
        MenuScreen screen = new MenuScreen(callback);

        screen.backgroundImageId = -1;
        if (showIcon) {
            if (screen.titleItem != null) {
                screen.removeItem(screen.titleItem);
                screen.titleItem = null;
            }
            FormItem iconItem = FormItem.createImageItem(screen, 983040, "", true);
            screen.addItem(iconItem);
        }

        progressBar = FormItem.createGaugeItem(screen, (short) 0);
        if (progressBar != null) {
            screen.addItem(progressBar);

            screen.setMessage(title, 0);

            if (cancelCommand != null) {
                screen.setBackCommand(cancelCommand);
            }

            if (showLoading) {
                if (animTimer != null) {
                    animTimer.cancel();
                }
                animTimer = new Timer();
                animTask = new RetryTask(screen);
                animTimer.schedule(animTask, 0L, 1500L);
                progressBar.setProgress((short) 10);
            }
        }

        return screen;
    }

    /**
     * Returns the text unchanged when it fits in maxWidth. Otherwise it builds a suffix from the
     * ellipsis; with keepTailOnTruncate, the suffix also gets a tail grown from the last character
     * until it is at least a quarter of maxWidth wide, so 25 pixels for a maxWidth of 100.
     * Characters are then dropped from the end of the head until head plus suffix fit, and the
     * head may shrink to empty.
     */
    public static final String truncateText(Font font, String text, int maxWidth) {
        if (font.stringWidth(text) > maxWidth) {
	
            int truncatePos = text.length() - 1;
            
            String suffix;
            
            if (keepTailOnTruncate) {
                int tailWidth = maxWidth / 4;

                String tailText = text.substring(truncatePos);

                while (truncatePos > 0 && font.stringWidth(tailText) < tailWidth) {
                    truncatePos--;
                    tailText = text.substring(truncatePos);
                }
                
                suffix = new StringBuffer().append(ellipsis).append(tailText).toString();
            } else {
                suffix = ellipsis;
            }

            int suffixWidth = font.stringWidth(suffix);
            String truncatedText = text.substring(0, truncatePos);
            while (truncatePos > 0 && font.stringWidth(truncatedText) + suffixWidth > maxWidth) {
                truncatePos--;
                truncatedText = truncatedText.substring(0, truncatePos);
            }

            text = new StringBuffer().append(truncatedText).append(suffix).toString();

        }
        return text;
    }

}
