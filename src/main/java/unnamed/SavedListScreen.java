/*
 * Lists saved entries from the static store whose keys have the form prefix, "_", name, where the
 * prefix is setting 106. Only names under the current prefix are shown, in the order
 * UiUtils.sortedIndices gives. Select opens an entry through AppController with its full key,
 * while Rename and Delete open dialogs whose answers reach onDialogResult as request 0 and request
 * 1. prepare rebuilds the form on each call and sets empty, which decides which commands are
 * offered and what Select does.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class SavedListScreen extends UrlLoader {
    /**
     * Shared with ChatScreen, which checks its entry count and reads stored names from it.
     */
    public static RequestEncoder store;
    private MenuScreen listForm;
    /**
     * True when no key matches the current prefix; then no commands are offered and Select only
     * returns to the parent.
     */
    private boolean empty;
    private Command cmdSelect;
    private Command cmdRename;
    private Command cmdDelete;
    private String selectedName;

    public SavedListScreen(AppController app, Context parent) {
        super(app, parent);
    }

    /**
     * Null when empty, otherwise the three commands.
     */
    public final Command[] getCommands(Widget focusedItem, MenuScreen menu) {
        if (!this.empty) {
            return new Command[] { this.cmdSelect, this.cmdRename, this.cmdDelete };
        }
        return null;
    }

    public final void handleCommand(Command cmd, Widget item, MenuScreen target) {
        this.context.refreshSession();
        // selectedName is taken from the focused item before dispatch so onDialogResult can
        // rebuild the old key; it is null when the list is empty.
        Widget current = this.listForm.currentItem;
        if (current != null && !this.empty) {
            this.selectedName = ((FormItem) current).getText();
        } else {
            this.selectedName = null;
        }

        if (cmd == this.cmdDelete) {
            String[] params = new String[]{this.selectedName};
            UrlLoader dialog = FormDialog.showConfirm(this, Lang.getString(1048), Lang.getFormattedString(1050, params), 1);
            if (dialog != null) {
                dialog.showResult();
            }
        } else if (cmd != this.cmdSelect && cmd != List.SELECT_COMMAND) {
            if (cmd == this.cmdRename) {
                this.selectedName = ((FormItem) this.listForm.currentItem).getText();
                FormDialog formDialog = new FormDialog(this.context, this);
                formDialog.configureTextField(Lang.getString(1056), "", this.selectedName, Lang.getString(20), 0, 30, false, null, 0, false, true, null);
                formDialog.showResult();
            } else {
                this.parentScreen.showResult();
            }
        } else if (!this.empty) {
            // Example: prefix "abc" and name "notes" give the key "abc_notes".
            String key = new StringBuffer(ContactManager.getSetting((short) 106)).append("_").append(this.selectedName).toString();
            AppController.instance.handleMessage(AppController.buildParams(key, this.selectedName, true, AppController.wrapCallback(this), false));
        } else {
            this.parentScreen.showResult();
        }
    }

    public final void onDialogResult(String result, int value, int requestCode, boolean accepted) {
        // Built from selectedName and used by both requests.
        String oldKey = new StringBuffer(ContactManager.getSetting((short) 106)).append("_").append(this.selectedName).toString();
        if (requestCode == 0) {
            if (accepted && result != null) {
                String newKey = new StringBuffer(ContactManager.getSetting((short) 106)).append("_").append(result).toString();
                // Renames only when no entry already has the new key; otherwise an error alert
                // appears.
                if (!store.exists(newKey)) {
                    store.rename(oldKey, newKey);
                    FormDialog.showMessage(Lang.getString(1049), AlertType.INFO, this);
                    return;
                }

                FormDialog.showAlert(null, Lang.getString(1053), AlertType.ERROR, -2, this);
                return;
            }
        } else if (requestCode == 1 && accepted) {
            String[] params = new String[]{this.selectedName};
            store.remove(oldKey);
            FormDialog.showMessage(Lang.getFormattedString(1051, params), AlertType.INFO, this);
            // Tests every key in the store, so entries under another prefix leave empty false.
            if (store.listKeys().length == 0) {
                this.empty = true;
            }
            return;
        }

        // Reached for a declined or null rename, a declined delete and any other code, and only
        // redisplays the screen.
        this.showResult();
    }

    /**
     * The first pass counts keys whose text before the first '_' equals the prefix, and the second
     * pass takes the text after it. Example: "abc_my_list" gives "my_list", and a key without '_'
     * is skipped.
     */
    public final void prepare() {
        int count = 0;
        this.result = new MenuScreen(this);
        this.listForm = (MenuScreen) this.result;
        this.listForm.addItem(FormItem.createLabelItem(this.listForm, Lang.getString(1054)));
        this.listForm.setFallbackCommand(MenuScreen.backCommand);
        String[] keys = store.listKeys();
        if (keys.length > 0) {
            for (int i = 0; i < keys.length; ++i) {
                int separator = keys[i].indexOf("_");
                if (separator > -1 && keys[i].substring(0, separator).equals(ContactManager.getSetting((short) 106))) {
                    count++;
                }
            }
        }

        if (count != 0) {
            this.empty = false;
            Vector names = new Vector(keys.length);
            for (int i = 0; i < keys.length; ++i) {
                int separator = keys[i].indexOf("_");
                if (separator > -1 && keys[i].substring(0, separator).equals(ContactManager.getSetting((short) 106))) {
                    names.addElement(keys[i].substring(separator + 1));
                }
            }

            int size = names.size();
            String[] sortedNames = new String[size];
            for (int i = 0; i < size; ++i) {
                sortedNames[i] = (String) names.elementAt(i);
            }

            // order holds indices into sortedNames, and items are added in that order.
            int[] order = UiUtils.sortedIndices(sortedNames, false);
            int[] colors = new int[1];
            colors[0] = 34149135;
            int[] selectedColors = new int[1];
            selectedColors[0] = 34149134;
            this.listForm.setAutoScroll(false);
            for (int i = 0; order.length > i; ++i) {
                this.listForm.addItem(FormItem.createChoiceItem(this.listForm, sortedNames[order[i]], colors, selectedColors, (short) 1, 4));
            }

            // Commands are created once and reused on later rebuilds.
            if (this.cmdSelect == null) {
                this.cmdSelect = this.listForm.createSecondaryCommand(19);
                this.cmdRename = this.listForm.createSecondaryCommand(23);
                this.cmdDelete = this.listForm.createSecondaryCommand(1052);
            }
            return;
        }

        // With no matching keys, the form scrolls automatically and shows one message item.
        this.listForm.setAutoScroll(true);
        this.empty = true;
        this.listForm.addItem(FormItem.createTextItem(this.listForm, Lang.getString(26), false, false));
    }
}
