/*
 * Runs one chat conversation as a MenuScreen that holds a header field, an input field (absent
 * when read-only) and one MessageRow per line. The constructor loads those lines from ChannelList
 * history or, for read-only chats, from SavedListScreen.store. The static instance points at the
 * open chat so that postMessage and refreshStatus, called from elsewhere, can add rows to it; the
 * exit paths in handleCommand and closeChat set it back to null. Row memory is budgeted: usedSize
 * adds each row's item count plus one, and appendLine trims rows from the form's topVisible end to
 * stay within maxSize. Commands come from getCommands and run in handleCommand, dialogs report
 * back through onDialogResult by request code, and unsent text is kept per chatId in
 * ChannelList.channelsByName.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class ChatScreen extends UrlLoader {
    /**
     * The open chat, or null; set in the constructor and cleared by closeChat for the current id
     * and by every path in handleCommand that leaves the chat.
     */
    private static ChatScreen instance;
    private boolean empty = true;
    /**
     * Rows added with counted true, which postMessage compares with the length it gets back from
     * ChannelList.storeEntry; status notices from refreshStatus are added uncounted and leave it
     * unchanged.
     */
    private int messageCount;
    private String draft;
    private FormItem input;
    /**
     * Input-mode setting last applied by prepare; the constructor's -1 makes the first prepare
     * apply the mode and load the draft unless the setting itself is -1.
     */
    private int lastMode;
    /**
     * Row budget from setting 21, in the same units as usedSize.
     */
    private int maxSize;
    /**
     * Sum over shown rows of countItems plus one; a row of three items costs 4.
     */
    private int usedSize;
    public MenuScreen form;
    public String chatId;
    public String title;
    public Object[] args;
    public Command cmdClear;
    public Command cmdSend;
    public Command cmdExport;
    public Command cmdOptions;
    public Command cmdDetails;
    public Command cmdDeleteChat;
    public boolean readOnly;
    /**
     * Header item, added to the form before the input; handleFocusKey moves focus between it and
     * input.
     */
    public FormItem contentField;
    public int lastStatus;
    /**
     * Set when the channel enters status 4; while set, Send asks for confirmation under request
     * 126 before sending.
     */
    public boolean offline;

    private static String styledText(String s, short c) {
        StringBuffer sb = new StringBuffer();
        UiUtils.appendSpecialChar(sb, (char) 57347, c);
        sb.append(s);
        return sb.toString();
    }

    /**
     * Needs an editable chat, since input is only created when readOnly is false.
     */
    public final String getInputText() {
        return this.input.getText();
    }

    /**
     * Callers pass the caret position as c; the form is reset only when the field was empty before
     * this text arrives.
     */
    public final void appendText(String s, int c) {
        if (getInputText().length() == 0) {
            this.form.reset();
        }
        this.input.appendLimited(s, c);
    }

    /**
     * Replaces the whole input content, checking emptiness before clearing so the reset matches
     * appendText.
     */
    public final void setInputText(String s) {
        if (getInputText().length() == 0) {
            this.form.reset();
        }
        this.input.setText("");
        this.input.appendLimited(s, 0);
    }

    /**
     * Key code -1 on the input moves focus to the header, and -2 on the header moves it back;
     * returns true when the key was consumed and always false in read-only chats.
     */
    public final boolean handleFocusKey(int c, Widget widget) {
        if (!this.readOnly) {
            if (c == -1 && widget == this.input) {
                this.form.selectItem(this.contentField);
                return true;
            }
            if (c == -2 && widget == this.contentField) {
                this.form.selectItem(this.input);
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the form's topVisible row, returning its item count plus one to the budget and
     * lowering messageCount if it was counted; returns false when there is no such row, which
     * stops the callers' trim loops.
     */
    private boolean removeOldestLine() {
        MessageRow msgRow = (MessageRow) this.form.topVisible;
        if (msgRow != null) {
            if (msgRow.counted) {
                this.messageCount--;
            }
            this.usedSize -= MessageRow.countItems(msgRow) + 1;
            this.form.removeItem(msgRow);
            return true;
        }
        return false;
    }

    /**
     * False when no chat is open; otherwise compares s with the open chat's id.
     */
    public static final boolean isCurrent(String s) {
        ChatScreen chatScreen = instance;
        if (chatScreen != null && chatScreen.chatId.equals(s)) {
            return true;
        }
        return false;
    }

    /**
     * Ignores null or empty ids; clears instance only when s is the open chat, but drops and syncs
     * the session for s in either case.
     */
    public static final void closeChat(String s) {
        if (!UiUtils.isNullOrEmpty(s)) {
            if (isCurrent(s)) {
                instance = null;
            }
            AppController.current.sessionTask.dropSession(s);
            AppController.current.sessionTask.sync();
        }
    }

    /**
     * Writes "" rather than skipping, so a cleared input overwrites an older draft for this chat.
     */
    private void saveDraft() {
        this.draft = this.input.getText();
        Hashtable store = ChannelList.channelsByName;
        String chatId = this.chatId;
        String draft;
        if (!UiUtils.isNullOrEmpty(this.draft)) {
            draft = this.draft;
        } else {
            draft = "";
        }
        store.put(chatId, draft);
    }

    /**
     * Returns lines followed by six summary entries (blank, caption, channel display name, current
     * date, caption, formatted total character count), or null when name is null. Example: lines
     * {"abc", null, "hello"} give a total of 8 and a nine-element result whose index 1 stays null.
     */
    public static final String[] buildReport(String[] lines, String name) {
        Vector entries = new Vector();
        if (name != null) {
            String label = AppController.current.connection.channels.displayName(name);
            entries.addElement(styledText(" ", (short) 4));
            entries.addElement(styledText(Lang.getString(1222), (short) 5));
            entries.addElement(styledText(label, (short) 4));
            entries.addElement(styledText(new Date().toString(), (short) 4));
            entries.addElement(styledText(Lang.getString(1223), (short) 5));
            // Number of incoming lines, nulls included.
            int cmdCount = lines.length;
            int total = 0;
            for (int i = 0; i < cmdCount; i++) {
                if (lines[i] != null) {
                    total += lines[i].length();
                }
            }
            String[] params = new String[]{Integer.toString(total)};
            entries.addElement(styledText(Lang.getFormattedString(1224, params), (short) 4));
            // Indexes below lines.length copy lines; the rest take the summary entries in
            // insertion order.
            int count = cmdCount + entries.size();
            String[] outputLines = new String[count];
            Enumeration enumeration = entries.elements();
            if (enumeration != null) {
                for (int i = 0; i < count; i++) {
                    if (i >= lines.length) {
                        outputLines[i] = (String) enumeration.nextElement();
                    } else {
                        outputLines[i] = lines[i];
                    }
                }
                return outputLines;
            }
        }
        return null;
    }

    /**
     * Builds the row first so its item count is known, then trims before adding. Example: maxSize
     * 50, usedSize 48 and a row of 3 items costing 4 give a target of 46, so top rows go until
     * usedSize is at most 46 or none remain. Null text adds nothing.
     */
    public final void appendLine(String label, String text, boolean result) {
        if (text != null) {
            MessageRow msgRow = new MessageRow(this, this.form, label, text, result, null);
            int count = MessageRow.countItems(msgRow) + 1;
            if (this.usedSize + count > this.maxSize) {
                int i = this.maxSize - count;
                // The empty body is intended: removeOldestLine does the work, and its false return
                // ends the loop once the form has no rows left.
                while (this.usedSize > i && this.removeOldestLine()) {
                }
            }
            Widget widget = this.form.lastSelectable();
            boolean scroll = false;
            // keep following new lines only when the last line was already in view
            if (widget instanceof MessageRow && widget.isSelectable()) {
                scroll = true;
            }
            this.form.addItem(msgRow);
            // Only counted rows raise messageCount, matching the decrement in removeOldestLine.
            if (result) {
                this.messageCount++;
            }
            this.usedSize += count;
            this.empty = false;
            if (scroll) {
                this.form.scrollToItem(msgRow);
            }
            System.gc();
        }
    }

    /**
     * Formats msg with the style type, an optional time stamp and encodeWords, stores it under
     * label, and shows it in the open chat when that chat is label. An empty label is not stored;
     * it is shown in whatever chat is open and added uncounted.
     */
    public static final void postMessage(String label, String text, String msg, short type) {
        boolean result = UiUtils.isNullOrEmpty(label);
        StringBuffer sb = new StringBuffer();
        UiUtils.appendSpecialChar(sb, (char) 57347, type);
        // Setting flag 48 puts the current time text before the message.
        if (ContactManager.isFlagSet((short) 48)) {
            UiUtils.appendCharAndText(sb, (char) 57351, UiUtils.currentTimeText() + " ");
        }
        int len = -1;
        sb.append(UiUtils.encodeWords(msg + ""));
        String str = sb.toString();
        if (!result) {
            // len stays -1 for an empty label, which skips the trim below.
            len = ChannelList.storeEntry(label, str);
        }
        if (instance != null) {
            if (isCurrent(label) || result) {
                // Trims counted rows so that, after this append, the chat shows no more counted
                // rows than len. Example: len 20 and messageCount 20 remove rows until
                // messageCount is 19, and the append brings it back to 20.
                if (len > 0 && len <= instance.messageCount) {
                    int i = len - 1;
                    ChatScreen chatScreen = instance;
                    while (i < chatScreen.messageCount && chatScreen.removeOldestLine()) {
                    }
                    System.gc();
                }
                ChatScreen chatScreen = instance;
                chatScreen.appendLine(label, str, !result);
            }
            // Runs whenever a chat is open, even when the message belonged to another chat.
            if (AppController.current.sessionTask != null) {
                AppController.current.sessionTask.refresh();
            }
        }
    }

    /**
     * Reapplies the input mode only when setting 42 has changed since the last call: value 1 gives
     * inputMode 4, and any other value gives 0. The saved draft for this chat then replaces the
     * input text. The form becomes this loader's result in every case, read-only included.
     */
    public final void prepare() {
        if (this.input != null) {
            int mode = ContactManager.getIntSetting((short) 42);
            if (this.lastMode != mode) {
                this.lastMode = mode;
                this.input.advanceInputMode(true);
                if (mode != 1) {
                    this.input.inputMode = 0;
                } else {
                    this.input.inputMode = 4;
                }
                String draft = (String) ChannelList.channelsByName.get(this.chatId);
                if (draft != null) {
                    this.setInputText(draft);
                }
            }
        }
        this.result = this.form;
    }

    /**
     * statusText is a chat id, and nothing happens unless it names the open chat. With result true
     * and a known display name, an uncounted status notice row is added; then the header reloads
     * from prefs and offline is recomputed.
     */
    public static final void refreshStatus(String statusText, boolean result) {
        if (statusText != null && isCurrent(statusText) && instance != null) {
            AppController app = AppController.current;
            int status = app.connection.channels.statusOf(statusText);
            String name = app.connection.channels.displayName(statusText);
            String label = ContactManager.statusLabel(status);
            if (name != null && result) {
                instance.appendLine(statusText,
                        name + " " + Lang.getString(1089) + " " + label,
                        false);
            }
            ChatScreen chat = instance;
            int previous = chat.lastStatus;
            chat.contentField.loadFromPrefs(chat.chatId);
            chat.lastStatus = chat.context.connection.channels.statusOf(chat.chatId);
            // offline turns on only on a change into status 4, so a chat that stays in status 4
            // keeps offline false after a confirmed send cleared it; any other status clears it.
            if (chat.lastStatus == 4) {
                if (chat.lastStatus != previous) {
                    chat.offline = true;
                }
            } else {
                chat.offline = false;
            }
        }
    }

    /**
     * Widgets of type 13 get no commands. Otherwise the array always has six slots in fixed order,
     * with null where a command does not apply. Send needs input text, readOnly false and a
     * channel that isReadOnly reports writable. Export needs readOnly false and at least one line
     * shown or sent.
     */
    public final Command[] getCommands(Widget widget, MenuScreen sender) {
        if (widget.type == 13) {
            return new Command[0];
        }
        boolean status = this.context.connection.channels.isReadOnly(this.chatId);
        int count;
        if (this.input != null && this.input.getText().length() > 0) {
            count = 1;
        } else {
            count = 0;
        }

        // The extra command follows the send condition but ignores readOnly; when it does not
        // apply, blankCommand fills the slot, and handleCommand ignores that command.
        if (count != 0 && !status) {
            this.form.setExtraCommand(this.cmdSend);
        } else {
            this.form.setExtraCommand(MenuScreen.blankCommand);
        }

        Command sendCommand;
        if (!this.readOnly && !status && count != 0) {
            sendCommand = this.cmdSend;
        } else {
            sendCommand = null;
        }
        Command[] cmdList = new Command[] {
                sendCommand,
                !this.readOnly && !status ? this.cmdClear : null,
                !this.readOnly && !status ? this.cmdOptions : null,
                this.readOnly ? null : this.cmdDetails,
                !this.readOnly && !this.empty ? this.cmdExport : null,
                this.readOnly ? null : this.cmdDeleteChat
        };
        return cmdList;
    }

    /**
     * Echoes the text into this chat through postMessage as a style-1 line, then sends it to the
     * channel's label, or to chatId when the label is null or empty. Returns false only in setting
     * mode 2, where the draft is not saved and a confirm dialog under request 125 is shown
     * instead, so callers must not redisplay the form.
     */
    public final boolean sendDraft() {
        String text = this.getInputText();
        String fromAddr = ContactManager.getSetting((short) 101);
        postMessage(this.chatId, fromAddr, text, (short) 1);
        String toAddr = this.context.connection.channels.getLabel(this.chatId);
        if (UiUtils.isNullOrEmpty(toAddr)) {
            this.context.connection.sendMessage(fromAddr, this.chatId, text, "text/plain", null, this.context.connection, 3, false);
        } else {
            this.context.connection.sendMessage(fromAddr, toAddr, text, "text/plain", null, this.context.connection, 3, false);
        }

        this.input.clearText();
        this.empty = false;
        this.form.reset();
        if (ContactManager.getMode() != 2) {
            this.saveDraft();
            return true;
        }
        FormDialog.showConfirm(this, Lang.getString(1086), Lang.getString(1087), 125).showResult();
        return false;
    }

    /**
     * hasRoom compares the store's entry count with this chat's ChannelList index. When it holds,
     * a text dialog prefilled with the formatted title opens and its answer returns to
     * onDialogResult under requestCode; otherwise only an error alert appears.
     */
    public static final void confirmSend(AppController app, Context ui, String chatId, String title, int requestCode) {
        boolean hasRoom;
        if (SavedListScreen.store.countEntries() > ChannelList.findIndex(chatId)) {
            hasRoom = true;
        } else {
            hasRoom = false;
        }

        if (hasRoom) {
            FormDialog dialog = new FormDialog(app, ui);
            dialog.configureText(Lang.getString(1056), "", ContactManager.formatAddress(title), Lang.getString(20), 0, 30, false, null, requestCode, false, true);
            dialog.showResult();
            return;
        }
        FormDialog.showAlert(null, Lang.getString(1064), AlertType.ERROR, -2, ui);
    }

    public final void handleCommand(Command command, Widget widget, MenuScreen sender) {
        // Refreshes the session before anything else; null and blankCommand are then ignored.
        this.context.refreshSession();
        if (command != null && command != MenuScreen.blankCommand) {
            // These two commands are set on the header field. Both save the draft, clear instance
            // and ask ChannelList to move the selection, passing true only for dummyCommand.
            if (command == MenuScreen.dummyCommand || command == MenuScreen.hiddenCommand) {
                this.saveDraft();
                instance = null;
                ChannelList.moveSelection(this.chatId, command == MenuScreen.dummyCommand);
                return;
            }
            if (command == this.cmdSend) {
                // With empty input, Send only redisplays the chat through showResult.
                if (this.getInputText().length() > 0) {
                    this.form.scrollToItem(this.form.lastSelectable());
                    if (this.offline) {
                        // Offline chats confirm first, and request 126 sends on acceptance.
                        UrlLoader dialog = FormDialog.showConfirm(this, Lang.getString(37), Lang.getFormattedString(1197, new String[]{this.chatId}), 126);
                        if (dialog != null) {
                            dialog.showResult();
                        }
                        return;
                    }
                    // A false return means sendDraft has shown its own dialog, so the form is not
                    // redisplayed.
                    if (!this.sendDraft()) {
                        return;
                    }
                }
                this.showResult();
                return;
            }
            if (command == this.cmdExport) {
                // Export needs at least one stored line; the name dialog's answer comes back as
                // request 110.
                if (ChannelList.getChannelItems(this.chatId).length >= 1) {
                    confirmSend(this.context, this, this.chatId, this.title, 110);
                    return;
                }
                FormDialog.showAlert(null, Lang.getString(8), AlertType.ERROR, -2, this);
                return;
            }
            if (command == this.cmdClear) {
                FormDialog dialog = new FormDialog(this.context, this);
                // The chosen entry returns as request 112 and is appended at the caret.
                dialog.setupMenu(Lang.getString(1027), false, 112, true, (short) -1);
                dialog.showResult();
                return;
            }
            if (command == this.cmdOptions) {
                FormDialog formDialog = new FormDialog(this.context, this);
                // The picked character returns as request 129.
                formDialog.setupCharPicker(null, false, 129, true, (short) -1);
                formDialog.showResult();
                return;
            }
            if (command == this.cmdDetails) {
                // Its result returns as request 111 and is appended with a trailing space.
                PropertyForm.create(this.context, this, 111);
                return;
            }
            if (command == this.cmdDeleteChat) {
                UrlLoader dialog = FormDialog.showConfirm(this, Lang.getString(1057), Lang.getString(1060), 127);
                if (dialog != null) {
                    dialog.showResult();
                }
                // Runs right after the dialog opens, so the stored draft is gone whatever the user
                // answers.
                ChannelList.channelsByName.remove(this.chatId);
                return;
            }
            if (command == MenuScreen.backCommand) {
                // Back from another screen only redisplays this chat; from the chat form it
                // leaves, saving the draft for editable chats and passing args back to
                // AppController.
                if (sender != this.form) {
                    this.showResult();
                    return;
                }
                if (!this.readOnly) {
                    this.saveDraft();
                }
                instance = null;
                AppController.instance.handleMessage(this.args);
                return;
            }
            // Any other command leaves the chat the same way Back does from the form.
            if (!this.readOnly) {
                this.saveDraft();
            }
            instance = null;
            AppController.instance.handleMessage(this.args);
        }
    }

    /**
     * args[1] is the chat id, args[2] the title, args[3] a Boolean readOnly flag, and args[4] the
     * arguments handed back on exit. args[5] is "T" to restore the draft, and args[6] is "T" to
     * focus the header instead of the input.
     */
    public ChatScreen(Object[] args) {
        super(AppController.current, null);
        this.lastMode = -1;
        this.maxSize = ContactManager.getIntSetting((short) 21);
        this.contentField = null;
        this.offline = false;
        this.usedSize = 0;
        this.messageCount = 0;
        this.parentScreen = this;
        this.chatId = (String) args[1];
        this.title = (String) args[2];
        this.readOnly = (Boolean) args[3];
        this.args = (Object[]) args[4];
        // Set before any rows are added, so isCurrent(chatId) already holds during construction.
        instance = this;
        this.form = null;
        this.form = new MenuScreen(this);
        this.form.setAutoScroll(false);
        if (!this.readOnly) {
            // Editable chats get a header built from prefs and the channel list; read-only ones
            // get a disabled styled item showing the title.
            this.contentField = FormItem.createFromPrefs(this.form, true, this.chatId, this.context.connection.channels);
            if (this.contentField != null) {
                ((Widget) this.contentField).setCommands(MenuScreen.hiddenCommand, MenuScreen.dummyCommand);
            }
        } else {
            this.contentField = FormItem.createStyledItem(this.form, this.title, 34149135, -1, false);
            ((Widget) this.contentField).enabled = false;
        }
        this.form.addItem(this.contentField);

        if (!this.readOnly) {
            // The input is created only for editable chats, and so is cmdSend.
            this.input = FormItem.createInputField(this.form, "", "", 1048576, 160, (short) 1);
            this.input.setInputMode(true);
            ((Widget) this.input).setAlignment(2);
            this.form.addItem(this.input);
            this.form.pendingItem = this.input;
            this.cmdSend = this.form.createSecondaryCommand(1063);
        }

        this.cmdClear = this.form.createSecondaryCommand(1026);
        this.cmdOptions = this.form.createSecondaryCommand(1220);
        this.cmdDetails = this.form.createSecondaryCommand(1245);
        this.cmdExport = this.form.createSecondaryCommand(1059);
        this.cmdDeleteChat = this.form.createSecondaryCommand(1196);
        this.form.setFallbackCommand(MenuScreen.backCommand);
        this.form.wrapAround = true;
        if (!this.readOnly) {
            // Marks the chat as not listed and replays stored history as counted rows, which also
            // fills usedSize and may trim.
            ChannelList.setListed(this.chatId, false);
            String[] items = ChannelList.getChannelItems(this.chatId);
            AppController.current.sessionTask.refresh();
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; ++i) {
                    this.appendLine(this.chatId, items[i], true);
                }
                this.empty = false;
            }
        }

        if (!"T".equals(args[6])) {
            this.form.selectItem(this.input);
        } else {
            this.form.selectItem(this.contentField);
        }

        if ("T".equals(args[5])) {
            this.draft = (String) ChannelList.channelsByName.get(this.chatId);
            if (!UiUtils.isNullOrEmpty(this.draft)) {
                this.setInputText(this.draft);
            }
        }

        if (this.readOnly) {
            // Read-only chats show the store's saved names for this id as counted rows.
            String[] names = SavedListScreen.store.getStoredNames(this.chatId);
            for (int i = 0; i < names.length; ++i) {
                this.appendLine(this.chatId, names[i], true);
            }
        } else {
            this.lastStatus = this.context.connection.channels.statusOf(this.chatId);
            // A chat that opens in status 4 starts offline.
            if (this.lastStatus == 4) {
                this.offline = true;
            }
        }

        // Starts scrolled to the last selectable item.
        this.form.scrollToItem(this.form.lastSelectable());
    }

    /**
     * caret is read before any text is inserted, and is 0 without an input. Requests 112 and 111
     * append text, 129 appends the third character of result, 110 and 128 validate a saved name,
     * 125 and 126 finish a send, 127 answers the delete prompt, and 120 opens a contact search. A
     * declined 111, 112 or 129 does nothing further.
     */
    public final void onDialogResult(String result, int value, int requestCode, boolean accepted) {
        int caret;
        if (this.input != null) {
            caret = this.input.caretPos;
        } else {
            caret = 0;
        }

        if (requestCode == 112) {
            if (accepted) {
                this.appendText(UiUtils.lookupWordByGroup(value), caret);
                Navigator.setDisplayable(this.form);
                return;
            }
        } else if (requestCode == 111) {
            if (accepted) {
                this.appendText(result + " ", caret);
                Navigator.setDisplayable(this.form);
                return;
            }
        } else {
            switch (requestCode) {
                case 110:
                case 128:
                    if (accepted && result != null) {
                        // On request 128, which follows the delete prompt, a valid save also
                        // closes the chat; export (110) keeps it open.
                        boolean valid = ChannelList.validateChannel(this.chatId, result, this, SavedListScreen.store);
                        if (requestCode == 128 && valid) {
                            closeChat(this.chatId);
                        }
                        return;
                    }

                    Navigator.setDisplayable(this.form);
                    return;
                case 125:
                    if (accepted) {
                        // Confirmation from sendDraft in mode 2: acceptance syncs status and
                        // closes the session task.
                        AppController.current.syncStatus(0, null, true, null, 0);
                        if (this.context.sessionTask != null) {
                            this.context.sessionTask.close();
                        }
                    }

                    Navigator.setDisplayable(this.form);
                    return;
                case 126:
                    if (accepted) {
                        // Cleared before sending so the next Send does not ask again; a false
                        // return means a new dialog is showing.
                        this.offline = false;
                        boolean sent = this.sendDraft();
                        if (!sent) {
                            return;
                        }
                    }

                    Navigator.setDisplayable(this.form);
                    return;
                case 127:
                    // Declining closes the chat at once; accepting first asks for a name under
                    // request 128.
                    if (!accepted) {
                        closeChat(this.chatId);
                        return;
                    }

                    confirmSend(this.context, this, this.chatId, this.title, 128);
                    return;
                case 120:
                    if (!accepted) {
                        Navigator.setDisplayable(this.form);
                        return;
                    }

                    new ContactSearchScreen(this.context, this, (short) 4, this.chatId, this.title, null).showResult();
                    return;
                case 129:
                    if (accepted) {
                        // Takes the single character at index 2, so result needs at least three
                        // characters.
                        this.appendText(result.substring(2, 3), caret);
                        Navigator.setDisplayable(this.form);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
