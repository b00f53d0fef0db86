/*
 * Builds modal screens for choosing from a list, typing text, confirming an alert or following a
 * link, and turns the user's commands into results. Each init or create method fills form or
 * screen and sets mode and the fields that onCommand later reads, so it must run before the screen
 * is shown. onCommand dispatches on mode and reports through parent.onResult with resultId. When
 * actionId is not -1 it writes a setting through ImpsClient instead, and it dismisses the parent
 * when autoClose is set. onShow keeps an input field and a choice list in step, and the static
 * helpers build and show timed alerts.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class MessageDialog extends BaseScreen {
    /**
     * Mode values: the init and create methods set one, and onCommand, commandsFor and onShow
     * branch on it. MODE_CALL and MODE_RESULT take the same branch as MODE_TEXT_INPUT.
     */
    private static final int MODE_LANGUAGE_LIST = 9;
    private static final int MODE_CHARACTER_LIST = 12;
    private static final int MODE_SELECT_LIST = 10;
    private static final int MODE_CHOICE_LIST = 0;
    private static final int MODE_TEXT_INPUT = 1;
    private static final int MODE_ALERT_DIALOG = 2;
    private static final int MODE_LINK_DIALOG = 13;
    private static final int MODE_WRITE_OR_SELECT = 11;
    private static final int MODE_DELETE_PROFILE = 88;
    private static final int MODE_MESSAGE = 8;
    private static final int MODE_RESULT = 7;
    private static final int MODE_CALL = 4;

    private int mode;
    /**
     * Passed back unchanged as the third argument of each onResult call.
     */
    private int resultId;
    /**
     * When set, a successful choice shows a confirmation alert instead of dismissing the parent.
     */
    private boolean closeOnSelect;
    /**
     * Screen built by an init method; the list modes read the current item from it.
     */
    private MenuScreen form;
    /**
     * Text of that confirmation alert in the text and alert modes.
     */
    private String message;
    /**
     * When set, the parent is dismissed after a result or a cancel.
     */
    private boolean autoClose = true;
    /**
     * Setting id: -1 means results go through parent.onResult, while any other value stores the
     * choice with ImpsClient instead.
     */
    private short actionId;
    /**
     * Command treated as OK; text entry can replace it with a labeled command, and select lists
     * with cmdSelectScreen.
     */
    private Command primaryCommand = MenuScreen.cmdDismiss;
    /**
     * Its long label carries the URL that onCommand opens.
     */
    private Command linkCommand;

    /**
     * Text field used by the text and write-or-select modes.
     */
    private FormItem inputField;
    /**
     * Choice group used by the select and write-or-select modes.
     */
    private FormItem choiceList;
    /**
     * When set, empty text is not accepted and onShow swaps the default command.
     */
    private boolean nonEmpty;

    /**
     * The variants differ only in label and key. All pass actionId -1, so the trimmed text goes to
     * parent.onResult rather than to a setting.
     */
    public final void showTextInput(String title, String label, String initialValue, String okLabel, int inputType, int maxLength, boolean confirmAfter, String confirmText, int resultId, boolean autoClose, boolean requireText, String key) {
            nonEmpty = requireText;
            initTextEntry(title, label, initialValue, okLabel, inputType, maxLength, confirmAfter, confirmText, resultId, autoClose, null, (short)-1, key);
    }

    public final void showTextInputDefault(String title, String label, String initialValue, String okLabel, int inputType, int maxLength, boolean confirmAfter, String confirmText, int resultId, boolean autoClose, boolean requireText) {
        nonEmpty = requireText;
        initTextEntry(title, label, initialValue, okLabel, inputType, maxLength, confirmAfter, confirmText, resultId, autoClose, null, (short)-1, null);
    }

    public final void showTextInputSimple(String title, String initialValue, String okLabel, int inputType, int maxLength, boolean confirmAfter, String confirmText, int resultId, boolean autoClose, boolean requireText) {
        nonEmpty = requireText;
        initTextEntry(title, null, initialValue, okLabel, inputType, maxLength, confirmAfter, confirmText, resultId, autoClose, null, (short)-1, null);
    }

    /**
     * Goes through showMessage with timeout 1500; a non-null callback turns on autoClose for the
     * alert.
     */
    public static final void showAlert(String text, AlertType type, SelectionListener callback) {
        showMessage(null, text, type, 1500, callback);
    }

    /**
     * Truncates text in the default font to fit maxWidth minus padding.
     */
    public static final String formatText(String text, int maxWidth, int padding) {
        return MenuScreen.truncateText(MenuScreen.defaultFont(), text, maxWidth - padding);
    }

    /**
     * Creates a yes/no confirmation dialog.
     */
    public static final MessageDialog createConfirm(SelectionListener callback, String title, String text, int resultCode) {
        ImpsClient.playEventSound((short) 5);
        // Timeout -2 keeps the alert's default timeout. closeWhenDone is false, so choosing
        // Yes does not dismiss the parent; the callback must close it.
        return createDialog(AppController.current, callback, title, text, AlertType.CONFIRMATION, resultCode, MenuScreen.cmdYes, MenuScreen.cmdNo, -2, false);
    }

    /**
     * cmdBack becomes the cancel command, which onCommand reports with ok false.
     */
    public MessageDialog(AppController controller, SelectionListener callback) {
        super(controller, callback);
        rightCommand = MenuScreen.cmdBack;
    }

    /**
     * Nothing to prepare; the init methods build the screen.
     */
    public final void prepare() {}

    /**
     * Create form.
     */
    public static final MenuScreen createForm(String title, short style, String footer, Command right, Command middle, MenuCallback screen) {
        // The title item comes first, then the wrapped footer lines; the back command is set only
        // when right is given.
        MenuScreen form = new MenuScreen(screen);
        form.addItem(FormItem.createWithWidth(form, title, style));
        form.addItems(FormItem.wrapText(form, footer, null, -1));
        if (right != null) {
            form.setBackCommand(right);
        }

        return form;
    }

    /**
     * Create dialog.
     */
    public static final MessageDialog createDialog(AppController controller, SelectionListener callback, String title, String text, AlertType type, int requestCode, Command ok, Command cancel, int timeout, boolean closeWhenDone) {
        MessageDialog dialog = new MessageDialog(controller, callback);
        dialog.mode = MODE_ALERT_DIALOG;
        dialog.resultId = requestCode;
        // cancel becomes rightCommand, so it reports ok=false. ok reports ok=true with option 0,
        // and requestCode comes back as resultId.
        dialog.rightCommand = cancel;
        dialog.primaryCommand = ok;
        dialog.autoClose = closeWhenDone;
        // The dialog is the alert's handler, so the alert's commands arrive at onCommand in
        // MODE_ALERT_DIALOG.
        MenuScreen alert = MenuScreen.createAlert(title, text, type, ok, cancel, true, dialog);
        // -2 keeps the alert's default timeout
        if (timeout != -2) {
            alert.setTimeout(timeout);
        }

        // Both fields hold the alert.
        dialog.form = alert;
        dialog.screen = alert;
        return dialog;
    }

    /**
     * Create link dialog.
     */
    public static final SelectionListener createLinkDialog(SelectionListener callback, int titleId, int textId, int urlId) {
        MessageDialog dialog = new MessageDialog(AppController.current, callback);
        // The short label comes from string 18, and the long label, from string urlId, holds the
        // URL.
        dialog.linkCommand = new Command(Localization.getString(18), Localization.getString(urlId), Command.OK, 1);
        // %1 in the text string is replaced with ImpsClient.getSuperSmsName().
        dialog.form = MenuScreen.createAlert(Localization.getString(titleId), Localization.getFormattedString(textId, new String[]{ImpsClient.getSuperSmsName()}), AlertType.CONFIRMATION, dialog.linkCommand, MenuScreen.cmdBack, true, dialog);
        dialog.screen = dialog.form;
        dialog.mode = MODE_LINK_DIALOG;
        dialog.dismiss();
        return dialog;
    }

    public final void onCommand(Command command, UiItem item, MenuScreen menu) {
        this.display.onResume();

        try {
            // rightCommand and null fall to the final else, which reports a cancel with option 0
            // and ok false.
            if (command != this.rightCommand && command != null) {
                if (this.mode == MODE_CHOICE_LIST || this.mode == MODE_LANGUAGE_LIST || this.mode == MODE_CHARACTER_LIST) {
                    if (command == List.SELECT_COMMAND || command == MenuScreen.cmdSelect || command == null) {
                        // The entry's text field holds its index as a string, written by the init
                        // methods, and is parsed back here; getText() supplies the text that is
                        // reported.
                        FormItem current = (FormItem)this.form.currentItem;
                        String text = current.getText();
                        int index = Integer.parseInt(current.text);
                        // With actionId -1 the index is reported as option; otherwise it is saved
                        // as an int setting and nothing is reported.
                        if (this.actionId == -1) {
                            this.parent.onResult(text, index, this.resultId, true);
                        } else {
                            ImpsClient.setIntSetting(this.actionId, index);
                        }

                        // Returns before the autoClose step; the confirmation alert is built with
                        // parent as its callback and with autoClose on.
                        if (this.closeOnSelect) {
                            showAlert(text, AlertType.CONFIRMATION, this.parent);
                            return;
                        }

                        if (this.autoClose) {
                            this.parent.dismiss();
                        }
                    }
                } else if (this.mode == MODE_TEXT_INPUT || this.mode == MODE_CALL || this.mode == MODE_RESULT) {
                    if (command == this.primaryCommand || command == null) {
                        // Trimmed text is accepted only if it fits maxLength and, when nonEmpty is
                        // set, is not empty; otherwise the command does nothing and the dialog
                        // stays.
                        String text = this.inputField.getText().trim();
                        int maxLength = this.inputField.maxLength;
                        if (false && !ImpsClient.isNonEmptyToken(text)) {
                            showAlert(Localization.getString(1006), AlertType.ERROR, this);
                            return;
                        }

                        if (text.length() <= maxLength && (!this.nonEmpty || text.length() != 0)) {
                            if (this.actionId != -1) {
                                if (this.actionId == 103 && !text.toLowerCase().startsWith("http://")) {
                                    text = "http://" + text;
                                }

                                ImpsClient.setStringSetting(this.actionId, text);
                            } else if (command == this.primaryCommand) {
                                this.parent.onResult(text, 0, this.resultId, true);
                            } else {
                                this.parent.onResult(text, 1, this.resultId, true);
                            }

                            if (this.closeOnSelect) {
                                showAlert(this.message, AlertType.CONFIRMATION, this.parent);
                                return;
                            }

                            if (this.autoClose) {
                                this.parent.dismiss();
                            }
                        }
                    }
                } else if (this.mode == MODE_ALERT_DIALOG) {
                    // Reports option 0 with ok true; other commands are ignored in this mode.
                    if (command == this.primaryCommand || command == List.SELECT_COMMAND) {
                        this.parent.onResult(null, 0, this.resultId, true);
                        if (this.closeOnSelect) {
                            showAlert(this.message, AlertType.CONFIRMATION, this.parent);
                            return;
                        }

                        if (this.autoClose) {
                            this.parent.dismiss();
                            return;
                        }
                    }
                } else if (this.mode == MODE_SELECT_LIST) {
                    if (command == this.primaryCommand) {
                        // Reports the selected index as option without closing.
                        this.parent.onResult(null, this.choiceList.getSelectedIndex(), this.resultId, true);
                        return;
                    }

                    if (command == this.rightCommand) {
                        this.parent.onResult(null, 0, this.resultId, false);
                        return;
                    }
                } else if (this.mode == MODE_WRITE_OR_SELECT) {
                    if (command == this.primaryCommand) {
                        // Typed text wins. If the field is empty, the selected choice is used
                        // unless it is the last entry, the "other" one. With choices
                        // {"A","B",other} and an empty field, index 1 reports "B" and index 2
                        // reports "".
                        String text = this.inputField.getText();
                        if (GraphicsUtil.isEmpty(text)) {
                            int index = this.choiceList.getSelectedIndex();
                            if (index >= 0 && index != this.choiceList.getChoiceCount() - 1) {
                                text = this.choiceList.getChoice(index);
                            }
                        }

                        if (text == null) {
                            text = "";
                        }

                        // The dialog is not dismissed here.
                        this.parent.onResult(text, 0, this.resultId, true);
                        return;
                    }

                    if (command == this.rightCommand) {
                        this.parent.dismiss();
                        return;
                    }
                } else if (this.mode == MODE_MESSAGE) {
                    // Any command other than rightCommand or null closes the parent.
                    this.parent.dismiss();
                    return;
                } else if (this.mode == MODE_DELETE_PROFILE) {
                    // Clears the current screen without reporting a result.
                    ImpsClient.setCurrentScreen(null);
                    return;
                } else if (this.mode == MODE_LINK_DIALOG) {
                    if (command == this.linkCommand) {
                        try {
                            String url = this.linkCommand.getLongLabel();
                            if (!url.toLowerCase().startsWith("http://")) {
                                url = "http://" + url;
                            }

                            // platformRequest returns true when the MIDlet must exit before the
                            // request can be handled, so the display exits.
                            if (AppController.midlet.platformRequest(url)) {
                                this.display.exit();
                                return;
                            }
                        } catch (ConnectionNotFoundException e) {
                        }
                    }

                    // Reached when the link was not opened, the request failed, or another command
                    // was chosen; the parent is then dismissed.
                    if (this.parent != null) {
                        this.parent.dismiss();
                        return;
                    }
                }
            } else {
                // Cancel path: reports option 0 with ok false, then closes the parent if autoClose
                // is set.
                this.parent.onResult(null, 0, this.resultId, false);
                if (this.autoClose) {
                    this.parent.dismiss();
                    return;
                }
            }

            return;
        } catch (Throwable e) {
            // Any exception, for example from parsing an entry's index or from a field that was
            // never set, closes this dialog instead of propagating.
            this.dismiss();
            return;
        }
    }

    public final Command[] commandsFor(UiItem item, MenuScreen menu) {
        // In the language list, focusing an entry rewrites the item at position 1 to describe that
        // entry.
        if (this.mode == MODE_LANGUAGE_LIST) {
            if (item != null && item.kind == 6) {
                String label = "";
                int selectedIndex = Integer.parseInt(item.text);
                // Only the first ten entries get a digit prefix, and (index + 1) % 10 runs 1 to 9
                // and then 0: index 0 gives "1. ", index 9 gives "0. ".
                if (selectedIndex < 10) {
                    label = "" + (selectedIndex + 1) % 10 + ". ";
                }

                label = label + GraphicsUtil.wordGroups[selectedIndex] + " " + GraphicsUtil.lookupWord(selectedIndex);
                this.form.replaceItemAt(1, FormItem.createPlainItem(this.form, label));
            }
        } else if (this.mode == MODE_SELECT_LIST) {
            // Select lists offer only the primary command.
            Command[] commands = new Command[]{this.primaryCommand};
            return commands;
        }

        return super.commandsFor(item, menu);
    }

    /**
     * title is not used; the header shows word group 0. When actionId is not -1, depth is loaded
     * from that setting.
     */
    public final void initLanguageList(String title, boolean closeOnSelect, int resultId, boolean autoClose, short actionId) {
        this.closeOnSelect = closeOnSelect;
        this.resultId = resultId;
        this.mode = MODE_LANGUAGE_LIST;
        this.autoClose = autoClose;
        this.actionId = actionId;
        if (actionId != -1) {
            this.depth = ImpsClient.getIntConfig(actionId);
        }

        this.form = new MenuScreen(this);
        this.form.setAutoScroll(false);
        this.form.backgroundImageId = -1;
        int initialSet = 0;
        this.form.addItem(FormItem.createPlainItem(this.form, "1. " + GraphicsUtil.wordGroups[0] + " " + GraphicsUtil.lookupWord(0)));

        // Adds one entry per word group, each tagged with its index; the first entry becomes the
        // initial item.
        for (int index = 0; index < GraphicsUtil.wordGroupCount; ++index) {
            UiItem entry = FormItem.createConfigured(this.form, 393216, null, index, GraphicsUtil.wordGroupCount, false, true, true);
            entry.text = String.valueOf(index);
            if (initialSet == 0) {
                this.form.setInitialItem(entry);
                initialSet = 1;
            }

            this.form.addItem(entry);
        }

        this.form.addCommand(MenuScreen.cmdSelect);
        this.form.setBackCommand(MenuScreen.cmdBack);
        this.screen = this.form;
    }

    /**
     * Entries are the characters of string 1221, each padded and tagged with its position, so
     * onCommand reports that position as option.
     */
    public final void initCharacterList(String title, boolean confirmAfter, int resultId, boolean autoClose, short actionId) {
        this.closeOnSelect = confirmAfter;
        this.resultId = resultId;
        this.mode = MODE_CHARACTER_LIST;
        this.autoClose = autoClose;
        this.actionId = actionId;
        if (actionId != -1) {
            this.depth = ImpsClient.getIntConfig(actionId);
        }

        this.form = new MenuScreen(this);
        this.form.setAutoScroll(false);
        this.form.backgroundImageId = -1;
        boolean initialSet = false;
        this.form.addItem(FormItem.createPlainItem(this.form, Localization.getString(1220)));
        this.form.addItem(FormItem.createSpacer(this.form, 2));
        String characters = Localization.getString(1221);

        for (int index = 0; index < characters.length(); ++index) {
            UiItem entry = FormItem.createStringItem(this.form, "  " + String.valueOf(characters.charAt(index)) + "  ", true, false);
            entry.text = String.valueOf(index);
            if (!initialSet) {
                this.form.setInitialItem(entry);
                initialSet = true;
            }

            this.form.addItem(entry);
        }

        this.form.addCommand(MenuScreen.cmdSelect);
        this.form.setBackCommand(MenuScreen.cmdBack);
        this.screen = this.form;
    }

    /**
     * depth starts at current and is replaced by the stored setting when settingId is not -1. The
     * entry at that index becomes current. Non-null iconIndexes and focusedIconIndexes must be at least
     * options.length long.
     */
    public final void initChoiceList(String title, String[] options, int[] iconIndexes, int[] focusedIconIndexes, int current, boolean closeOnSelect, int resultId, boolean autoClose, short settingId, boolean scrolling) {
        this.closeOnSelect = closeOnSelect;
        this.resultId = resultId;
        this.mode = MODE_CHOICE_LIST;
        this.autoClose = autoClose;
        this.depth = current;
        this.actionId = settingId;
        if (settingId != -1) {
            this.depth = ImpsClient.getIntConfig(settingId);
        }

        this.form = new MenuScreen(this);
        this.form.setAutoScroll(false);
        this.form.addItem(FormItem.createPlainItem(this.form, title));
        MenuScreen list = this.form;
        // The entry whose index equals depth is scrolled to; if depth is out of range, none is.
        int selected = this.depth;
        if (options != null) {
            if (options.length != 0) {
                int index = 0;

                while (index < options.length) {
                    UiItem entry;
                    // With iconIndexes each entry gets icons; otherwise it gets a plain label
                    // whose style is 1 when scrolling is set.
                    if (iconIndexes != null) {
                        int iconIndex = iconIndexes[index];
                        int focusedIcon = -1;
                        if (focusedIconIndexes != null) {
                            focusedIcon = focusedIconIndexes[index];
                        }

                        entry = FormItem.createRange(list, options[index], iconIndex, focusedIcon);
                    } else {
                        entry = FormItem.createLabel(list, options[index], (short) (scrolling ? 1 : 0));
                    }

                    entry.text = String.valueOf(index);
                    list.addItem(entry);
                    if (selected == index) {
                        list.scrollToItem(entry);
                    }

                    ++index;
                }
            } else {
                // An empty array shows one placeholder from string 26 and gets no Select command
                // below; a null array shows only the title.
                list.addItem(FormItem.createRange(list, Localization.getString(26)));
            }
        }

        // rightCommand is cmdBack unless it was changed, and onCommand treats it as cancel.
        this.form.setBackCommand(this.rightCommand);
        if (options != null && options.length > 0) {
            this.form.addCommand(MenuScreen.cmdSelect);
        }

        this.screen = this.form;
    }

    private void initTextEntry(String title, String label, String value, String okLabel, int inputType, int maxLength, boolean confirmAfter, String confirmText, int resultId, boolean autoClose, String placeholder, short actionId, String key) {
        this.closeOnSelect = confirmAfter;
        this.resultId = resultId;
        this.mode = MODE_TEXT_INPUT;
        this.message = confirmText;
        this.autoClose = autoClose;
        this.actionId = actionId;
        // Value precedence: a non-null stored setting when actionId is not -1, then the given
        // value, then "".
        if (value == null) {
            value = "";
        }

        if (actionId != -1) {
            String stored = ImpsClient.getStringSetting(actionId);
            if (stored != null) {
                value = stored;
            }
        }

        // Cut to maxLength: with maxLength 5, "abcdefg" becomes "abcde".
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }

        MenuScreen entryForm = new MenuScreen(this);
        if (!GraphicsUtil.isEmpty(title)) {
            entryForm.addItem(FormItem.createPlainItem(entryForm, title));
        }

        this.inputField = FormItem.createInputWithFlags(entryForm, label, value, inputType, maxLength);
        entryForm.addItem(this.inputField);
        entryForm.scrollToItem(this.inputField);
        // Without okLabel the primary command stays as it was, cmdDismiss by default.
        if (!GraphicsUtil.isEmpty(okLabel)) {
            this.primaryCommand = entryForm.createTextCommand(okLabel);
        }

        // onShow later swaps this default for cmdSpace while required text is empty.
        entryForm.setDefaultCommand(this.primaryCommand);
        entryForm.setBackCommand(this.rightCommand);
        this.screen = entryForm;
    }

    public final FormItem initList(int resultId, String header, String label, String[] value, int selectedIndex, boolean autoClose) {
        this.mode = MODE_SELECT_LIST;
        this.resultId = resultId;
        this.autoClose = autoClose;
        MenuScreen listForm = new MenuScreen(this);
        listForm.backgroundImageId = -1;
        listForm.setAutoScroll(false);
        listForm.addItem(FormItem.createPlainItem(listForm, header));
        // Choice group of type 1; if it cannot be created, screen is left unchanged and null is
        // returned.
        this.choiceList = FormItem.createChoiceGroup(listForm, label, 1, value);
        if (this.choiceList != null) {
            this.choiceList.setChoice(selectedIndex, true);
            listForm.addItem(this.choiceList);
            this.screen = listForm;
            this.primaryCommand = MenuScreen.cmdSelectScreen;
            listForm.setBackCommand(this.rightCommand);
            return this.choiceList;
        } else {
            return null;
        }
    }

    /**
     * Does nothing for a null or empty array. Otherwise it builds the select list with an extra
     * last choice, switches to MODE_WRITE_OR_SELECT and adds a text field limited to maxChars.
     */
    public final void initListWithOther(int resultId, String header, String label, String[] value, String selected, int maxChars) {
        if (value != null && value.length != 0) {
            int index = 0;
            String[] choices = new String[value.length + 1];

            for (; index < value.length; ++index) {
                choices[index] = value[index];
            }

            // the extra last choice lets the user type a value
            choices[index] = Localization.getString(1219);
            // Selection starts at index 0, with autoClose on.
            this.initList(resultId, header, label, choices, 0, true);
            MenuScreen listForm = (MenuScreen)this.screen;
            this.mode = MODE_WRITE_OR_SELECT;
            this.inputField = FormItem.createInputWithFlags(listForm, label, "", 0, maxChars);
            if (listForm != null) {
                listForm.addItem(this.inputField);
                listForm.addCommand(this.primaryCommand);
            }

            // selected is matched against the real choices only; the loop stops before the last
            // entry.
            if (this.choiceList != null && selected != null) {
                int choiceIndex = 0;

                int last;
                for (last = this.choiceList.getChoiceCount() - 1; choiceIndex < last; ++choiceIndex) {
                    String choice = this.choiceList.getChoice(choiceIndex);
                    if (!GraphicsUtil.isEmpty(choice) && choice.compareTo(selected) == 0) {
                        this.choiceList.setChoice(choiceIndex, true);
                        break;
                    }
                }

                // No match: with choices {"A","B",other} and selected "C", the loop ends at 2, so
                // "C" goes into the field and the other entry is selected.
                if (choiceIndex == last) {
                    this.inputField.setValue(selected);
                    this.choiceList.setChoice(choiceIndex, true);
                }

            }
        }
    }

    public final void onShow(UiItem item, MenuScreen menu) {
        // Keeps list and field consistent: picking a real choice clears the field, and typed text
        // selects the last entry.
        if (this.mode == MODE_WRITE_OR_SELECT) {
            if (this.choiceList != null && this.inputField != null) {
                int otherIndex = this.choiceList.getChoiceCount() - 1;
                if (item == this.choiceList) {
                    int index = this.choiceList.getSelectedIndex();
                    if (index >= 0 && index != otherIndex) {
                        this.inputField.setValue("");
                    }
                } else if (item == this.inputField && this.inputField.getText().length() > 0) {
                    this.choiceList.setChoice(otherIndex, true);
                }
            }
        } else if (this.mode == MODE_TEXT_INPUT && this.inputField != null) {
            // While required text is empty, cmdSpace replaces the primary command as the default.
            if (this.inputField.getText().equals("") && this.nonEmpty) {
                menu.setDefaultCommand(MenuScreen.cmdSpace);
            } else {
                menu.setDefaultCommand(this.primaryCommand);
            }
        }

    }

    public static final UiItem createItem(MenuScreen menu, String label, String from) {
        // The length limit comes from config 146; the value is truncated to it first and then cut
        // at the first "@", keeping only what precedes it.
        int maxLength = ImpsClient.getIntConfig((short)146);
        String value = "";
        if (from != null) {
            value = from;
            if (value.length() > maxLength) {
                value = value.substring(0, maxLength);
            }
        }

        int atIndex;
        if ((atIndex = value.indexOf("@")) != -1) {
            value = value.substring(0, atIndex);
        }

        FormItem field = FormItem.createInputWithFlags(menu, label, value, 1, maxLength);
        return field;
    }

    public static final void showMessage(String title, String text, AlertType type, int timeout, SelectionListener callback) {
        AppController controller = AppController.current;
        Command dismissCommand = MenuScreen.cmdDismiss;
        // Only a dialog with a callback closes its parent when dismissed.
        boolean autoClose = callback != null;

        // Uses request code 0 and no cancel command, so cmdDismiss is the only action.
        BaseScreen dialog = createDialog(controller, callback, title, text, type, 0, dismissCommand, null, timeout, autoClose);
        if (dialog != null) {
            // The sound depends on the alert type; other types play none.
            if (type == AlertType.CONFIRMATION || type == AlertType.INFO) {
                ImpsClient.playEventSound((short) 6);
            } else if (type == AlertType.ERROR || type == AlertType.WARNING || type == AlertType.ALARM) {
                ImpsClient.playEventSound((short) 7);
            }

            ImpsClient.setCurrentScreen(dialog.getScreen());
        }
    }

    public final void onResult(String keyword, int code, int requestCode, boolean isOk) {
        // Acts only on a confirmed result of request 112, appending a word to the input field.
        if (requestCode == 112 && isOk) {
            String suffix;
            String value;
            // Code 0 appends words[0]; code k appends words[wordCodes[k - 1]], so code 2 uses
            // wordCodes[1]. Codes past wordCodes, or whose mapped index is out of range, append
            // nothing.
            if (code == 0) {
                suffix = " " + GraphicsUtil.words[0];
            } else if (code - 1 < GraphicsUtil.wordCodes.length) {
                try {
                    suffix = " " + GraphicsUtil.words[GraphicsUtil.wordCodes[code - 1]];
                } catch (ArrayIndexOutOfBoundsException e) {
                    suffix = "";
                }
            } else {
                suffix = "";
            }

            value = this.inputField.getText();
            value = value + suffix;
            this.inputField.setValue(value);
        }

    }
}
