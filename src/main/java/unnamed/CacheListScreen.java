/*
 * Builds and drives a menu screen that shows cached channels in one list and the profile's entries
 * spread over per-group lists plus unavailable, offline and blocked lists. The constructor creates
 * the commands and lists and fills every entry list once. Later, updateEntry, removeFromLists and
 * refreshGroup move or add rows and keep each count label in step through updateCount. The channel
 * list is rebuilt from ChannelList by reloadList, which prepare runs only after invalidate has
 * marked the screen dirty. buildCommands picks the menu for the focused list, handleCommand turns
 * a command into a next screen, dialog or action, and dialog answers come back through
 * onDialogResult.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Screen listing the cached channels (mainListItem) plus one list per profile group and fixed
 * unavailable, offline and blocked lists. Each of these lists shows its entry count in its label, kept in
 * step by updateCount.
 */
public final class CacheListScreen extends UrlLoader {
    /**
     * Monitor held by reloadList while it rebuilds the channel list. It is static, so all
     * instances share it.
     */
    public static Object lock = new Object();

    /**
     * Starts true so the first prepare builds the channel list. invalidate sets it, and prepare
     * clears it after reloadList.
     */
    private boolean isDirty = true;

    private MenuScreen mainForm;
    private FormItem mainListItem;
    private FormItem blockedItem;
    private FormItem unavailableItem;
    private FormItem offlineItem;
    /**
     * One list per group name, in the order returned at construction. The count shown for the list
     * at index i is kept in listItemCounts[i].
     */
    private FormItem[] dynamicListItems;

    private MenuScreen confirmForm;
    private FormItem confirmInputItem;

    private FormItem loadingImage;

    /**
     * Parallel to dynamicListItems. updateCount adds deltas to these counters rather than
     * recounting rows, so every add or remove must report its change.
     */
    private int[] listItemCounts;
    private int unavailableCount;
    private int offlineCount;
    private int blockedCount;
    /**
     * Number of rows in mainListItem. reloadList sets it and removeEntry lowers it. It feeds the
     * label and hides the list when it reaches 0.
     */
    private int cacheCount;
    /**
     * Key of the chat being closed. The close-chat command stores it, and it is read when dialogs
     * 667 and 670 answer.
     */
    private String closingChatKey;

    private Command openCommand;
    private Command openAltCommand;
    private Command detailsCommand;

    private Command rowDetailsCommand;
    private Command blockCommand;
    private Command viewCommand;
    private Command unblockCommand;
    private Command infoCommand;
    private Command removeCommand;

    private Command saveChatCommand;
    private Command closeChatCommand;
    private Command installCommand,uninstallCommand;
    private Command aboutFormCommand;
    private Command profileCommand;
    private Command addContactCommand;
    private Command savedChatsCommand;
    private Command accountCommand;
    private Command linkCommand;
    private Command settingsMenuCommand;
    private Command confirmCommand;
    private Command submitCommand;

    /**
     * Two-step exit: the first close command sets this and shows a confirmation, and a second
     * close while it is set exits. Cancel clears it.
     */
    private boolean exitPending;

    /**
     * Menu order follows the addCommand calls. Secondary commands are not added here;
     * buildCommands hands them out per focused list. openCommand/openAltCommand and
     * detailsCommand/rowDetailsCommand share a label but are told apart by identity in handleCommand.
     */
    public CacheListScreen(AppController appController1, Context context1) {
        super(appController1, context1);
        mainForm = new MenuScreen(this);
        mainForm.setAutoScroll(false);
        mainForm.wrapAround = true;
        mainForm.wrap = true;
        // Secondary commands are only created here. They reach the menu through the arrays that
        // buildCommands returns.
        installCommand = mainForm.createSecondaryCommand(1241);
        uninstallCommand = mainForm.createSecondaryCommand(1240);
        openCommand = mainForm.createSecondaryCommand(1058);
        openAltCommand = mainForm.createSecondaryCommand(1058);
        saveChatCommand = mainForm.createSecondaryCommand(1059);
        closeChatCommand = mainForm.createSecondaryCommand(1057);
        viewCommand = mainForm.createSecondaryCommand(1010);
        detailsCommand = mainForm.createSecondaryCommand(1017);
        rowDetailsCommand = mainForm.createSecondaryCommand(1017);
        removeCommand = mainForm.createSecondaryCommand(1009);
        blockCommand = mainForm.createSecondaryCommand(1016);
        unblockCommand = mainForm.createSecondaryCommand(1034);
        infoCommand = mainForm.createSecondaryCommand(1117);
        mainForm.addCommand(MenuScreen.separatorCommand);
        profileCommand = mainForm.addCommand(mainForm.createPrimaryCommand(1079));
        addContactCommand = mainForm.addCommand(mainForm.createPrimaryCommand(1000));
        savedChatsCommand = mainForm.addCommand(mainForm.createPrimaryCommand(58));
        accountCommand = mainForm.addCommand(mainForm.createPrimaryCommand(1115));
        mainForm.addCommand(MenuScreen.separatorCommand);
        settingsMenuCommand = mainForm.addCommand(mainForm.createPrimaryCommand(38));
        linkCommand = mainForm.addCommand(mainForm.createPrimaryCommand(1069));
        aboutFormCommand = mainForm.addCommand(mainForm.createPrimaryCommand(1066));
        mainForm.addCommand(MenuScreen.closeCommand);
        // The loading image is added before any list. showSpinner and buildCommands pick it out by
        // identity.
        loadingImage = FormItem.createImage(mainForm, true);
        mainForm.addItem(loadingImage);
        mainListItem = FormItem.createList(mainForm, Lang.getString(1018), true, 1, this);
        // handleCommand maps these two commands to moving the ChannelList selection: dummyCommand
        // forward, hiddenCommand backward.
        if (mainListItem != null) mainListItem.setCommands(MenuScreen.hiddenCommand, MenuScreen.dummyCommand);
        mainForm.addItem(mainListItem);
        // Each group name gets its own list, and the list's text field holds that name so
        // indexOfItem can find it later.
        String groupName = context.profile.getGroupName();
        String groups[] = UiUtils.loadImageAsync(context.profile.entries.getGroups(), groupName);
        int groupCount = groups.length;
        dynamicListItems = new FormItem[groupCount];
        listItemCounts = new int[groupCount];
        Vector vector = new Vector();
        // Only the item just stored can match, at index i or earlier, so indexOfItem returns
        // before it reaches the still-empty slots after i.
        for (int i = 0; i < groupCount; i++) {
            String group = groups[i];
            // The first title is formatted with string 65 in place of a number. The refreshGroup
            // call below rewrites the label of the list that indexOfItem finds with its real
            // count.
            String title = Lang.getFormattedString(1019, new String[]{Lang.getString(65)});
            final FormItem formItem = FormItem.createList(mainForm, title, true, 1, this);
            formItem.text = group;
            listItemCounts[i] = 0;
            dynamicListItems[i] = formItem;
            mainForm.addItem(formItem);
            int j = indexOfItem(group);
            if (j >= 0 && dynamicListItems[j] != null) {
                Vector members = new Vector();
                // Codes 0, 3 and 5 are the same kinds that updateEntry routes to the group list
                // and that formatLabel prefixes.
                context.profile.entries.collect(group, members, new int[]{0, 3, 5});
                refreshGroup(dynamicListItems[j], members);
            }
        }

        String countText = Lang.getString(65);
        unavailableItem = FormItem.createList(mainForm, Lang.getFormattedString(1088, new String[]{countText}), true, 1, this);
        mainForm.addItem(unavailableItem);
        offlineItem = FormItem.createList(mainForm, Lang.getFormattedString(1020, new String[]{countText}), true, 1, this);
        mainForm.addItem(offlineItem);
        blockedItem = FormItem.createList(mainForm, Lang.getFormattedString(1021, new String[]{countText}), true, 1, this);
        mainForm.addItem(blockedItem);
        Vector vector1 = new Vector();
        unavailableCount = 0;
        // Each fixed list is reset and its counter zeroed before it is filled, so updateCount in
        // refreshGroup adds to 0.
        unavailableItem.reset();
        context.profile.entries.collectByType(vector1, new int[]{1});
        refreshGroup(unavailableItem, vector1);
        offlineCount = 0;
        offlineItem.reset();
        // Code 1 matches the kind that updateEntry sends to unavailableItem. Other kinds default
        // to offlineItem there.
        context.profile.entries.collectByType(vector1, new int[]{4});
        refreshGroup(offlineItem, vector1);
        blockedCount = 0;
        blockedItem.reset();
        // The blocked list is filled with URL strings rather than entry indexes, which
        // refreshGroup handles in its separate branch.
        context.profile.entries.collectUrls(vector1);
        refreshGroup(blockedItem, vector1);
        // closeCommand is the fallback, and handleCommand treats it as the two-step exit request.
        mainForm.setFallbackCommand(MenuScreen.closeCommand);
        ChannelList.isListed(null);
        UiUtils.initTables();
    }

    /**
     * Adds i to the count for formItem and rewrites its label with the new total. For example,
     * offlineCount 4 with i = -1 gives 3. A list that is none of the counted ones, such as
     * mainListItem or null, keeps its label unchanged.
     */
    private void updateCount(FormItem formItem, int i) {
        // id stays -1 unless formItem matches a counted list. The starting value of j is always
        // overwritten whenever id is set.
        int id = -1;
        int j = 1;
        if (formItem == offlineItem) {
            id = 1020;
            j = offlineCount + i;
            offlineCount = j;
        } else if (formItem == unavailableItem) {
            j = unavailableCount + i;
            unavailableCount = j;
            id = 1088;
        } else if (formItem == blockedItem) {
            j = blockedCount + i;
            id = 1021;
            blockedCount = j;
        }
        // Group lists are searched only when none of the three fixed lists matched, and the first
        // identical list wins.
        if (id == -1) {
            for (int k = 0; k < dynamicListItems.length; k++)
                if (formItem == dynamicListItems[k]) {
                    j = listItemCounts[k] + i;
                    listItemCounts[k] = j;
                    id = 1019;
                    break;
                }

        }
        if (id != -1) {
            // For example, a group list whose count was 2, updated with i = 1, is relabelled with
            // message 1019 and "3".
            String s1 = Lang.getFormattedString(id, new String[]{Integer.toString(j)});
            formItem.setTextAndNotify(s1);
        }
    }

    /**
     * Rebuilds mainListItem from ChannelList names while holding the shared lock. The label shows
     * the total, and the list is hidden when there are no channels.
     */
    public final void reloadList() {
        synchronized (CacheListScreen.lock) {
            String names[] = ChannelList.listNames();
            cacheCount = names.length;
            // The focused key is read before reset and restored after, so a surviving channel
            // keeps focus across the rebuild.
            String selected = mainListItem.getFocusedValue();
            mainListItem.reset();
            for (int i = 0; i < cacheCount; i++)
                mainListItem.addNode(names[i], String.valueOf(!ChannelList.isHidden(names[i]) ? 1 : 0), -1);

            if (selected != null) mainListItem.selectByKey(selected);
            mainListItem.setTextAndNotify(Lang.getFormattedString(1018, new String[]{Integer.toString(cacheCount)}));
            mainListItem.setHidden(cacheCount == 0);
        }
    }

    /**
     * Removes the channel from ChannelList. Only when a row with that key existed does it lower
     * cacheCount and relabel. It always marks the screen dirty, so the next prepare rebuilds the
     * list.
     */
    public final void removeEntry(String key) {
        ChannelList.removeChannel(key);
        if (mainListItem.removeByKey(key)) {
            cacheCount = cacheCount - 1;
            String countText = Integer.toString(cacheCount);
            mainListItem.setTextAndNotify(Lang.getFormattedString(1018, new String[]{countText}));
            mainListItem.setHidden(cacheCount == 0);
        }
        invalidate();
    }

    /**
     * type is the dialog id. 667 comes from closeChatCommand and chains into 670, and 669 comes from saveChatCommand.
     * Both 667 and 670 act on closingChatKey, which must already be set when the answer arrives.
     */
    public final void onDialogResult(String text, int index, int type, boolean confirmed) {
        // Type 0: text is an address. It is normalized and opened as a message target unless it
        // equals setting 101, in which case the info alert with strings 50 and 51 is shown
        // instead.
        if (type == 0) {
            if (!confirmed){ showResult(); return; }
            String address = ContactManager.normalizeAddress(text);
            if (address.compareTo(ContactManager.getSetting((short) 101)) != 0) {
                AppController.instance.handleMessage(AppController.buildParams(address, address, false, AppController.emptyParams(), false));
            } else {
                MenuScreen.showInfo(Lang.getString(50), Lang.getString(51), MenuScreen.okCommand, this);
            }
        } else if (type == 666) {
            // Type 666: index picks one of the ids from getEntryIds(true), which is opened before
            // the spinner is shown.
            if (confirmed && text != null) {
                int statusCodes[] = ContactManager.getEntryIds(true);
                AppController.current.openEntry(statusCodes[index], null, true, null, 0);
                showSpinner();
            }
        } else if (type == 669) {
            // Type 669: the key is read from the focused form item first, and the confirmed text
            // is validated against that channel with the saved-list store.
            String selected = ((FormItem) mainForm.currentItem).getFocusedValue();
            if (confirmed && text != null) {
                ChannelList.validateChannel(selected, text, this, SavedListScreen.store);
            } else {
                showResult();
            }
        } else if (type == 667) {
            // Type 667: yes sends closingChatKey into a second confirmation that answers as 670,
            // and no closes the chat at once.
            if (confirmed) {
                ChatScreen.confirmSend(context, this, closingChatKey, closingChatKey, 670);
            } else {
                ChatScreen.closeChat(closingChatKey);
            }
        }
        else
        if (type == 670) {
            // Type 670: the chat is closed only when validateChannel returns true. Any other type
            // falls to showResult.
            if (!confirmed) showResult();
            else if (ChannelList.validateChannel(closingChatKey, text, this, SavedListScreen.store))
                ChatScreen.closeChat(closingChatKey);
        } else showResult();
    }

    /**
     * Moves entry s to the list its current kind and URL state call for, or refreshes its row when
     * it is already there. Nothing happens when the group name or s is null, no group list carries
     * the current group name, or s is neither an indexed entry nor a URL.
     */
    public final void updateEntry(String s, String s1) {
        String groupName = context.profile.getGroupName();
        if (groupName != null && s != null) {
            int i = indexOfItem(groupName);
            if (i >= 0) {
                FormItem group = dynamicListItems[i];
                // list that currently holds the entry
                FormItem formItem;
                if (group != null && group.hasKey(s)) formItem = group;
                else if (offlineItem.hasKey(s)) formItem = offlineItem;
                else if (unavailableItem.hasKey(s)) formItem = unavailableItem;
                else if (blockedItem.hasKey(s)) formItem = blockedItem;
                else formItem = null;
                // Offline is the target for every kind not listed in the switch below.
                FormItem formItem1 = offlineItem;
                // j is the entry index, or -1 for a key known only as a URL. It goes to addNode,
                // and bindItem later uses it to look the row up.
                int j = context.profile.entries.indexOf(s);
                boolean isUrl = context.profile.entries.isUrl(s);
                if (j >= 0 || isUrl) {
                    String name;
                    if (j != -1) name = context.profile.entries.getName(j);
                    else name = context.profile.entries.getNameByKey(s);
                    int k = context.profile.entries.getKind(s);
                    // For example, a kind 3 entry named "Bob" gets the label "1 bob".
                    String label = formatLabel(s.toLowerCase(), name.toLowerCase());
                    switch (k) {
                        case 0:
                            formItem1 = group;
                            // Kind 0 also sets state 2 on ContactManager, which the other kinds do
                            // not.
                            ContactManager.setState((short) 2);
                            break;

                        case 1:
                            formItem1 = unavailableItem;
                            break;

                        case 3:
                        case 5:
                            formItem1 = group;
                            break;
                        default:
                            break;
                    }
                    // URL status overrides the kind, so a URL always ends up in blockedItem.
                    if (isUrl)
                        formItem1 = blockedItem;
                    // In the same list, only the row's value is replaced and clearNode is called.
                    // Otherwise the row leaves its old list, if it had one, and joins the target,
                    // with each count moved by one.
                    if (formItem == formItem1) {
                        formItem.setNodeValue(s, label);
                        formItem.clearNode(s);
                    } else {
                        if (formItem != null) {
                            formItem.removeByKey(s);
                            updateCount(formItem, -1);
                        }
                        updateCount(formItem1, 1);
                        formItem1.addNode(s, label, j);
                    }
                }
            }
        }
    }

    /**
     * Group, unavailable and offline vectors hold Integer entry indexes, and the blocked vector holds the
     * URL strings. Only nodes that addNode accepts are counted. An empty vector still calls
     * updateCount with 0 so the label shows a count of 0.
     */
    private void refreshGroup(FormItem formItem, Vector vector) {
        if (formItem != null) {
            int i = vector.size();
            if (i == 0) { updateCount(formItem, 0); return; }
            int nIndex = 0;
            if (formItem != blockedItem) {
                for (int j = 0; j < i; j++) {
                    int k = ((Integer) vector.elementAt(j)).intValue();
                    String s = context.profile.entries.getKey(k);
                    String s1 = context.profile.entries.getName(k);
                    // A missing name falls back to the key, and formatLabel then may add a kind
                    // prefix.
                    if (UiUtils.isNullOrEmpty(s1)) s1 = s;
                    s1 = formatLabel(s, s1);
                    if (formItem.addNode(s, s1, k)) nIndex++;
                }

            } else {
                for (int l = 0; l < i; l++) {
                    String s2 = (String) vector.elementAt(l);
                    String s3 = formatLabel(s2, s2);
                    if (formItem.addNode(s2, s3, -1)) nIndex++;
                }

            }
            // The count is added once for the whole batch. For example, 5 indexes of which addNode
            // accepts 4 add 4.
            updateCount(formItem, nIndex);
        }
    }

    /**
     * Fills a row for display. Returns false only for a null row. For entry lists, i is the entry
     * index given to addNode, and blocked rows keep colour 0.
     */
    public final boolean bindItem(FormItem list, FormItem row, int i) {
        if (row != null) {
            String s = row.text;
            int j = 0;
            Command command = null;
            int k, l;
            // Channel rows: the row text is a channel name, and stripPrefix gives the entry key
            // used for the shown name and colour. Only channels that are not hidden get
            // openAltCommand.
            if (list == mainListItem) {
                k = ChannelList.statusCode(s, false);
                l = ChannelList.statusCode(s, true);
                if (!ChannelList.isHidden(s)) command = openAltCommand;
                String s2 = ChannelList.stripPrefix(s);
                s = context.profile.entries.getNameByKey(s2);
                j = context.profile.entries.getColor(s2);
            } else if (list != blockedItem) {
                // Entry rows: status, colour and name all come from index i, and rowDetailsCommand
                // is attached for details.
                int status = context.profile.entries.statusAt(i);
                k = ContactManager.statusCode(status, false);
                l = ContactManager.statusCode(status, true);
                j = context.profile.entries.getColorAt(i);
                s = context.profile.entries.getName(i);
                command = rowDetailsCommand;
            } else {
                // Blocked rows use fixed status values, colour 0 and no command.
                k = 34149129;
                l = 34149128;
            }
            row.setTextAndNotify(s);
            row.setValues(k, l);
            row.setCommands(null, command);
            row.setColorSet(2, j);
        } else return false;
        return true;
    }

    /**
     * Labels of kinds 0, 3 and 5 get a prefix of 0, 1 or 2, then a space, then the lowercased
     * name. URLs and other kinds return s1 unchanged. For example, kind 5 with "Anna" gives "2
     * anna".
     */
    private String formatLabel(String s, String s1) {
        boolean isUrl = context.profile.entries.isUrl(s);
        int i = context.profile.entries.getKind(s);
        if (isUrl || i != 0 && i != 3 && i != 5) return s1;
        int j = 0;
        if (i == 3) j = 1;
        else if (i == 5) j = 2;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(j);
        stringbuffer.append(" ");
        stringbuffer.append(s1.toLowerCase());
        return stringbuffer.toString();
    }

    /**
     * Blocked list is not searched, so a key held only there yields null.
     */
    private FormItem findOwner(String s) {
        for (int i = 0; i < dynamicListItems.length; i++)
            if (dynamicListItems[i].hasKey(s)) return dynamicListItems[i];

        if (unavailableItem.hasKey(s)) return unavailableItem;
        if (offlineItem.hasKey(s)) return offlineItem;
        return null;
    }

    /**
     * Returns the index of the first group list whose text, the group name set in the constructor,
     * equals s, or -1 when none does.
     */
    private int indexOfItem(String s) {
        for (int i = 0; i < dynamicListItems.length; i++)
            if (dynamicListItems[i].text.equals(s)) return i;

        return -1;
    }

    /**
     * True only for one of the group lists, compared by identity, not for the fixed lists or
     * mainListItem.
     */
    public final boolean isItemList(Widget widget) {
        for (int i = 0; i < dynamicListItems.length; i++)
            if (dynamicListItems[i] == widget) return true;

        return false;
    }

    /**
     * Repeats until no group, unavailable or offline list holds s, so copies in several lists all go
     * and each list's count drops per removal.
     */
    public final void removeFromLists(String s) {
        // findOwner is called again after every removal, so the loop ends only when it returns
        // null.
        for (FormItem listItem = findOwner(s); listItem != null; listItem = findOwner(s)) {
            listItem.removeByKey(s);
            updateCount(listItem, -1);
        }

    }

    /**
     * Resets the group and fixed lists, skipping nulls. mainListItem and the counters that
     * updateCount keeps are left as they are.
     */
    public final void refreshAllLists() {
        if (dynamicListItems != null) {
            for (int i = 0; i < dynamicListItems.length; i++)
                if (dynamicListItems[i] != null) dynamicListItems[i].reset();

        }
        if (unavailableItem != null) unavailableItem.reset();
        if (offlineItem != null) offlineItem.reset();
        if (blockedItem != null) blockedItem.reset();
    }

    public final void showSpinner() {
        loadingImage.loadSettings();
    }

    /**
     * Focuses mainListItem and the row for s. This is skipped while the list is hidden, which
     * reloadList and removeEntry do when there are no channels.
     */
    public final void selectEntry(String s) {
        if (!mainListItem.hidden) {
            mainForm.selectItem(mainListItem);
            mainListItem.selectByKey(s);
        }
    }

    public final boolean isShowing() {
        return mainForm != null && mainForm.isActive();
    }

    public final void onConfirmResult(MenuScreen menuForm, Widget widget, boolean flag) {
        // Only the about form's confirm form is handled: flag true offers submitCommand as the
        // extra command, and false puts blankCommand in its place.
        if (menuForm == confirmForm)
            if (flag) confirmForm.setExtraCommand(submitCommand);
            else {
                confirmForm.setExtraCommand(MenuScreen.blankCommand);
            }
    }

    public final void resetCurrent() {
        String s = ((FormItem) mainForm.currentItem).getFocusedValue();
        context.profile.entries.indexOf(s);
    }

    public final synchronized void invalidate() {
        // Synchronized on this, like prepare's rebuild block, so setting the flag cannot
        // interleave with a rebuild.
        FormItem.setFocusKey((String) null, false); isDirty = true;
    }

    /**
     * Rebuilds the channel list only when dirty, then makes mainForm the result, releases the
     * context's cache and clears the focus key.
     */
    public final void prepare() {
        System.gc();
        if (isDirty)
            synchronized (this) {
                reloadList();
                isDirty = false;
            }
        result = mainForm; context.releaseCache(); FormItem.setFocusKey((String) null, false);
    }

    /**
     * Sets the default extra command for the focused widget and returns its secondary commands, or
     * null when it has none. Only widgets of type 14 get per-row menus. A row with no focused
     * value gets expand or help, plus infoCommand except on the channel list.
     */
    public final Command[] buildCommands(Widget widget, MenuScreen menuForm) {
        if (widget == loadingImage) {
            mainForm.setExtraCommand(profileCommand); return null;
        }
        if (widget.type == 14) {
            String s = ((FormItem) widget).getFocusedValue();
            if (s == null || s.length() == 0) {
                if (((FormItem) widget).expandable) mainForm.setExtraCommand(MenuScreen.expandCommand);
                else mainForm.setExtraCommand(MenuScreen.helpCommand);
                if (widget != mainListItem)
                    return new Command[]{infoCommand};
                else return null;
            }
            if (widget == mainListItem) {
                // Visible channels get open, save, close, details and block or unblock. Hidden
                // channels only get install as default and uninstall.
                if (!ChannelList.isHidden(s)) {
                    mainForm.setExtraCommand(openCommand);
                    Command command = unblockCommand;
                    // The choice between block and unblock follows whether the focused key is a
                    // URL, the same test that sends entries to blockedItem.
                    if (!context.profile.entries.isUrl(s)) command = blockCommand;
                    return (new Command[]{openCommand, saveChatCommand, closeChatCommand, detailsCommand, command});
                }
                mainForm.setExtraCommand(installCommand);
                return new Command[]{uninstallCommand};
            }
            if (isItemList(widget)) {
                mainForm.setExtraCommand(viewCommand);
                return new Command[]{viewCommand, detailsCommand, blockCommand, removeCommand, infoCommand};
            }
            if ((widget == unavailableItem) || (widget == offlineItem)) {
                mainForm.setExtraCommand(viewCommand);
                return (new Command[]{viewCommand, detailsCommand, blockCommand, removeCommand, infoCommand});
            }
            if (widget == blockedItem) {
                mainForm.setExtraCommand(unblockCommand);
                return (new Command[]{unblockCommand});
            } else {
                mainForm.setExtraCommand(MenuScreen.selectCommand);
            }
        }
        return null;
    }

    /**
     * The generic select command is first turned into the default that buildCommands offered for
     * the focused widget, then the command is dispatched. Branches that build a screen set
     * nextScreen, which is shown at the end, and the others show a dialog or act and return. Any
     * exception thrown while dispatching is caught and the method returns.
     */
    public final void handleCommand(Command command, Widget widget, MenuScreen menuForm) {
        Context nextScreen = null;
        context.releaseCache(); System.gc();
        String text = null;
        String key = null;
        if (widget != null) {
            text = widget.text;
            if (widget instanceof FormItem) key = ((FormItem) widget).getFocusedValue();
        }
        // An empty focused value or an unmatched widget gives null, which matches no branch and
        // ends in showResult.
        if (command == MenuScreen.selectCommand) {
            if (widget != loadingImage) {
                if (widget.type == 14) {
                    String s2 = ((FormItem) widget).getFocusedValue();
                    if (UiUtils.isNullOrEmpty(s2))
                        command = null;
                    else
                    if (widget == mainListItem) {
                        if (ChannelList.isHidden(s2)) command = installCommand;
                        else command = openCommand;
                    } else
                    if (isItemList(widget))
                        command = viewCommand;
                    else
                    if ((widget == unavailableItem) || (widget == offlineItem))
                        command = viewCommand;
                    else
                    if (widget == blockedItem) command = unblockCommand;
                    else
                        command = null;
                } else command = null;
            } else command = profileCommand;
        }
        try {
            if (command == MenuScreen.cancelCommand) {
                exitPending = false; showResult(); return;
            }
            if (command == MenuScreen.closeCommand) {
                if (!exitPending) {
                    exitPending = true;
                    String s3 = Lang.getFormattedString(9, new String[]{ContactManager.appName()});
                    String s5 = Lang.getFormattedString(1068, new String[]{ContactManager.appName()});
                    AlertType alerttype = AlertType.CONFIRMATION;
                    Navigator.show(MenuScreen.createAlert(s3, s5, alerttype, MenuScreen.closeCommand, MenuScreen.cancelCommand, true, this)); return;
                }
                exitPending = false; context.exit(); return;
            }
            if (command == profileCommand) {
                nextScreen = new PageEditForm(AppController.current, this, null, false);
            } else if (command == addContactCommand) {
                // With the channel list focused, a key starting with "?" loses everything up to
                // that first "?", so "?abc" becomes "abc".
                if (mainForm.currentItem == mainListItem) {
                    String s4 = ((FormItem) mainForm.currentItem).getFocusedValue();
                    if (s4 != null && s4.startsWith("?")) s4 = s4.substring(s4.indexOf("?") + 1);
                    context.profile.entries.indexOf(s4);
                }
                nextScreen = new ContactSearchScreen(context, this, (short) 6, "", "", context.profile.getGroupName());
            } else if (command == savedChatsCommand) {
                nextScreen = new SavedListScreen(context, this);
            } else if (command == accountCommand) {
                // The settings screen is shown directly when createSettings returns one. Otherwise
                // control falls through to showResult.
                Screen screen = ContactManager.instance.createSettings(mainForm, context.profile);
                if (screen != null) { Navigator.show(screen); return; }
            }
            else if (command == settingsMenuCommand) { nextScreen = new PropertyForm(context, this); }
            else if (command == linkCommand) {
                FormDialog.createConfirmDialog(this, 1069, 1233, 1215); return;
            }
            else if (command == aboutFormCommand) {
                // A fresh form and commands are built on each use.
                submitCommand = mainForm.createCommand(18, 1217);
                confirmCommand = mainForm.createSelectCommand(13);
                // submitCommand is offered on this form only while onConfirmResult receives true,
                // and choosing it opens the confirm dialog 57.
                confirmForm = AppController.createAlertForm(this, true, null, confirmCommand);
                confirmInputItem = FormItem.createTextField(confirmForm, Lang.getString(1066));
                confirmForm.addItem(confirmInputItem); Navigator.show(confirmForm); return;
            }
            else if (command == AppController.updateCommand) { context.checkUpdate(); return; }
            else if (command == submitCommand) {
                FormDialog.createConfirmDialog(this, 57, 1234, 1217); return;
            }
            else if (command == MenuScreen.dummyCommand || command == MenuScreen.hiddenCommand) {
                boolean forward;
                // These are the two commands that mainListItem was given in the constructor.
                if (command == MenuScreen.dummyCommand) forward = true; else forward = false;
                ChannelList.moveSelection(null,forward); return;
            }
            else if (command == confirmCommand) { showResult(); }
            else {
                // Every branch below needs a focused widget and uses its focused key, key.
                if (widget == null) {
                    FormDialog.showAlert(null, Lang.getString(7), AlertType.ERROR, -2, this); return;
                }
                if (command == saveChatCommand) {
                    // Saving requires the store's free space to exceed the channel's size and the
                    // channel to have at least one item. The confirmation then returns as dialog
                    // 669.
                    boolean hasSpace = SavedListScreen.store.getFreeSize() > ChannelList.channel.getSize(key);
                    if (hasSpace) {
                        if (ChannelList.getChannelItems(key).length >= 1) {
                            String name = context.profile.entries.getNameByKey(key);
                            ChatScreen.confirmSend(context, this, key, name, 669);
                        } else {
                            FormDialog.showAlert(null, Lang.getString(8), AlertType.ERROR, -2, this);
                        }
                    } else {
                        FormDialog.showAlert(null, Lang.getString(1064), AlertType.ERROR, -2, this);
                    }
                    return;
                }
                if (command == closeChatCommand) {
                    UrlLoader dialog = FormDialog.showConfirm(this, Lang.getString(59), Lang.getString(1060), 667);
                    // closingChatKey is set after showConfirm returns and before the answer
                    // arrives as 667 in onDialogResult.
                    closingChatKey = key;
                    if (dialog != null) { dialog.showResult(); }
                    return;
                }
                else if (command == viewCommand || command == openCommand || command == openAltCommand) {
                    AppController controller = AppController.instance;
                    String name = context.profile.entries.getNameByKey(key);
                    Object params[] = AppController.emptyParams();
                    // Only openAltCommand, which bindItem attaches to visible channel rows, passes
                    // true as the last argument to buildParams.
                    boolean alternate = command == openAltCommand;
                    controller.handleMessage(AppController.buildParams(key, name, false, params, alternate)); return;
                }
                else if (command == uninstallCommand || command == installCommand) {
                    // The prefix is stripped so the entry's address can be looked up, and mode 10
                    // is used for both install and uninstall.
                    String channel = ChannelList.stripPrefix(key);
                    nextScreen = new ContactSearchScreen(context, this, (short) 10, channel, context.profile.entries.getAddress(channel), null);
                }
                else if (command == detailsCommand || command == rowDetailsCommand) {
                    // The last argument is true only for rowDetailsCommand, which bindItem
                    // attaches to entry rows.
                    nextScreen = new PageEditForm(AppController.current, this, key, command == rowDetailsCommand);
                }
                else if (command == blockCommand || command == unblockCommand || command == removeCommand) {
                    // Mode passed to ContactSearchScreen: 2 for unblock, 7 for remove, 1 for block.
                    byte mode;
                    if (command == unblockCommand) mode = 2;
                    else if (command == removeCommand) mode = 7;
                    else mode = 1;
                    nextScreen = new ContactSearchScreen(context, this, mode, key, context.profile.entries.getAddress(key), text);
                } else if (command == infoCommand) {
                    // The default message is 1118. The unavailable, offline and blocked lists use
                    // 1119, 1120 and 1121, and a kind 5 entry in a group list uses 1122. Each is
                    // formatted with the app name.
                    int i = 1118;
                    if (widget == unavailableItem) i = 1119;
                    else if (widget == offlineItem) i = 1120;
                    else if (widget == blockedItem) i = 1121;
                    else if (context.profile.entries.getKind(key) == 5) i = 1122;
                    MenuScreen menuScreen = new MenuScreen(this);
                    menuScreen.setAutoScroll(false);
                    menuScreen.addItem(FormItem.createLabel(menuScreen, Lang.getString(1116)));
                    menuScreen.setActiveItem(FormItem.createText(menuScreen, Lang.getFormattedString(i, new String[]{ContactManager.appName()}), (Font) null, -1));
                    // confirmCommand now refers to backCommand, so a later backCommand hits the
                    // confirmCommand branch and returns to this screen.
                    confirmCommand = MenuScreen.backCommand;
                    menuScreen.setFallbackCommand(confirmCommand);
                    Navigator.show(menuScreen); return;
                }
            }
            // Screen-building branches end here by showing nextScreen, and every other branch that
            // falls through redisplays this screen.
            if (nextScreen != null) { nextScreen.showResult(); return; }
            showResult();
            return;
        } catch (Exception exception) { return; }
    }

}
