/*
 * Runs a multi-step flow that adds, renames, removes or blocks one address in the session's
 * contact store, and can fill in a number from the device's contact lists. The short field state
 * picks which form or prompt showResult builds and how onCommand and onResult react to the user.
 * Negative states mean a request is in flight, and step counts which request of a chained sequence
 * the next onTaskResult call answers. When a chain finishes, the store is changed and saved, a
 * message is shown, and state 107 makes the next command close the screen. loadContacts and
 * sortRange both stop early once cancelled is set.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

public final class ContactSearchScreen extends Job {
    /**
     * Set to the cancel command just before the device-contact scan starts, and passed to that
     * progress screen as its command.
     */
    private Command pendingCommand;

    /**
     * Shown by onResult when it receives action 108, which also moves state to 105 so the next OK
     * reads contactChoice.
     */
    private MenuScreen listForm;

    /**
     * The progress screen shown most recently. When it is non-null, the shared gauge is set to 100
     * once a request ends or submitPhone stops early.
     */
    private MenuScreen currentAlert;

    /**
     * True only when the constructor got a non-null Context. It gates finish's goBack and every
     * message box that is shown on parentScreen.
     */
    private boolean hasUi;

    /**
     * Set when cancel is pressed in state 109. The loadContacts item loop and the sortRange
     * partition loop both check it to stop early.
     */
    private boolean cancelled;

    /**
     * While true, choosing the third chooser option does not show a new progress screen.
     */
    private boolean searching;
    /**
     * Created in the constructor and attached to the state-10 alert. Accept starts flow -7 through
     * cancelLookup, and decline starts flow -6 through resetState.
     */
    private Command acceptCommand;
    private Command declineCommand;

    /**
     * Position within a chained request flow. It is set to 1 before the first request, and
     * onTaskResult increments it only when that request's status is accepted.
     */
    private int step;

    /**
     * Success text built by onTaskResult and shown once the whole flow has completed.
     */
    private String resultMessage;

    /**
     * Non-negative values name the screen or prompt in use. Negative values name the request flow
     * that onTaskResult is waiting on, and 106 and 107 make the next OK close the screen.
     */
    private short state;

    /**
     * Address the flow works on. It is normalized in the constructor and checkPhone, and rewritten
     * by the selection form, the rename form and the search result.
     */
    private String phone;

    /**
     * Number entered in the number form, or taken from contactsByName for a chosen device contact.
     * It is the value sent to session.search.
     */
    private String searchNumber;

    /**
     * Display name stored with the address. It can be null when the constructor was given null, so
     * later code tests it with isNullOrEmpty.
     */
    private String contactName;

    /**
     * Owner key used for store lookups and add/remove requests. buildSelectionForm overwrites it
     * with the store's first owner key.
     */
    private String ownerKey;

    /**
     * Address input on the selection form. buildRenameForm reuses this field for its text field,
     * so state 11 reads the rename entry through it.
     */
    private FormItem phoneField;

    private FormItem numberField;

    /**
     * Three-option radio group of the state-6 chooser. Index 0 opens the selection form, index 1
     * opens the number form, and index 2 starts the device-contact scan.
     */
    private FormItem choiceGroup;

    private FormItem nameField;

    /**
     * List of device contact names. In state 105, OK reads its selection and uses the text as a
     * key into contactsByName.
     */
    private FormItem contactChoice;

    /**
     * Maps each trimmed device contact name to one of its numbers. loadContacts clears and refills
     * it on every call.
     */
    private Hashtable contactsByName;

    private String[] names;

    /**
     * Exclusive choice of ContactManager labels plus one extra final entry. Picking that last
     * entry leads to the rename form instead of appending a label.
     */
    private FormItem phoneChoice;

    private MenuScreen form;

    /**
     * The cancel command placed on the rename form.
     */
    private Command clearCommand;

    /**
     * The cancel command placed on the selection form.
     */
    private Command exitCommand;

    /**
     * These static accessors let code outside the class read and write private fields. Each setter
     * returns the value it stored, so a call can sit inside an expression.
     */
    public static final FormItem setContactChoice(ContactSearchScreen screen, FormItem formItem) {
        screen.contactChoice = formItem;
        return formItem;
    }

    public static final String[] setNames(ContactSearchScreen screen, String[] strings) {
        screen.names = strings;
        return strings;
    }

    public static final MenuScreen setListForm(ContactSearchScreen screen, MenuScreen form) {
        screen.listForm = form;
        return form;
    }

    public static final short setState(ContactSearchScreen screen, short s) {
        screen.state = s;
        return s;
    }

    public static final boolean setSearching(ContactSearchScreen screen, boolean b) {
        screen.searching = b;
        return b;
    }

    public static final boolean setCancelled(ContactSearchScreen screen, boolean b) {
        screen.cancelled = b;
        return b;
    }

    public static final boolean isCancelled(ContactSearchScreen screen) {
        return screen.cancelled;
    }

    public static final boolean isSearching(ContactSearchScreen screen) {
        return screen.searching;
    }

    public static final MenuScreen getListForm(ContactSearchScreen screen) {
        return screen.listForm;
    }

    public static final FormItem getContactChoice(ContactSearchScreen screen) {
        return screen.contactChoice;
    }

    public static final String[] getNames(ContactSearchScreen screen) {
        return screen.names;
    }

    /**
     * Starts flow -6. startLookup is sent first, and when it is accepted onTaskResult sends
     * blockContact and then marks the address blocked in the store.
     */
    private void resetState() {
        this.state = -6;
        this.step = 1;
        startLookup();
    }

    /**
     * Sends the session's retryAddress request for phone with this screen as the listener. The
     * result comes back through onTaskResult under the current state and step.
     */
    private void blockContact() {
        context.session.retryAddress(this.phone, this, 0, true);
    }

    /**
     * Sends the session's cancelAddress request for phone. It is the first request of flows -2, -5
     * and -7.
     */
    private void unblockContact() {
        context.session.cancelAddress(this.phone, this, 0, true);
    }

    /**
     * Sends lookupAddress for phone. It is the first request of flow -6 and the second of flow -4.
     */
    private void startLookup() {
        context.session.lookupAddress(this.phone, false, this, 0, true);
    }

    /**
     * Sends renameAddress for phone. It is the second request of flows -2 and -5, and it runs
     * before checkPhone adds the contact.
     */
    private void startRename() {
        context.session.renameAddress(this.phone, false, this, 0, true);
    }

    /**
     * Builds the state-4 form, with an address input prefilled with phone and the label choice
     * with its first entry preselected. The form is kept in the form field as well as returned.
     */
    private MenuScreen buildSelectionForm() {
        form = new MenuScreen(this);
        form.setAutoClose(false);
        form.addItem(FormItem.createTitle(form, Lang.getString(1000)));
        phoneField = (FormItem) FormDialog.createInputItem(form, Lang
                .getString(1011), this.phone);
        form.addItem(phoneField);
        String[] choices = ContactManager.labels();
        // One extra slot is added after the labels. For example, with three labels there are four
        // choices, and picking index 3 makes selCount + 1 equal the choice count, which sends
        // onCommand to the rename form.
        String[] choicesE = new String[choices.length + 1];
        System.arraycopy(choices, 0, choicesE, 0, choices.length);
        choicesE[choices.length] = Lang.getString(1219);
        phoneChoice = FormItem.createChoice(form, null,
                ChoiceGroup.EXCLUSIVE, choicesE);
        phoneChoice.setSelected(0, true);
        form.addItem(phoneChoice);
        // Replaces the owner passed to the constructor with the first key the store reports.
        ownerKey = context.session.store.ownerKeys()[0];
        form.setLeftCommand(MenuScreen.okCommand);
        exitCommand = MenuScreen.cancelCommand;
        form.setRightCommand(exitCommand);
        form.setFocus(phoneField);
        return form;
    }

    /**
     * Sorts the whole array in place and reports failure instead of throwing. A null list or a
     * null element throws inside the try, which gives false. An empty array gives an upper bound
     * of -1, so nothing happens and the result is true.
     */
    public static final boolean tryQuickSort(ContactSearchScreen screen, String[] list) {
        String[] existing = getNames(screen);
        try {
            screen.sortRange(list, 0, list.length - 1);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Goes back a screen only when a UI context exists. It always drops the parentScreen
     * reference.
     */
    private void finish() {
        if (hasUi) {
            context.goBack();
        }

        parentScreen = null;
    }

    /**
     * Last guard before the add request of flows -2, -5 and -7. If the normalized address already
     * exists for ownerKey, or is a phone number whose service entry is active, only an error is
     * shown and no request is sent, so that flow gets no further result.
     */
    private void checkPhone() {
        phone = ContactManager.normalizeAddress(phone);
        if (context.session.store.contains(phone, ownerKey)) {
            if (hasUi) {
                FormDialog
                        .showMessage(Lang.getString(1008),
                                AlertType.ERROR, parentScreen);
            }

            // In flow -7 an address already present still has its "?"-prefixed channel removed and
            // the contact view reloaded.
            if (state == -7) {
                ChannelList.removeChannel(new StringBuffer().append("?").append(phone).toString());
                context.contactView.reload();
            }
        } else {
            if (UiUtils.isPhoneNumber(phone)) {
                int index = context.session.store.indexOfService(phone);
                if (context.session.store.isServiceActive(index)) {
                    String appName = context.session.store.serviceName(index);
                    if (hasUi) {
                        FormDialog.showMessage(Lang.getFormattedString(
                                1008, new String[] { appName,
                                        phone }), AlertType.ERROR,
                                        parentScreen);
                    }

                    return;
                }
            }
            // The result of this request advances the flow to its final step in onTaskResult.
            context.session.addContact(ownerKey, contactName, phone, this, 0, true);
        }
    }

    /**
     * Builds the state-11 form. Everything from the first '@' of phone onward is cut off, and the
     * remainder plus '@' becomes the field label. For example, "abc@x" becomes phone "abc" with
     * the label "abc@", and the empty entry allows 20 characters.
     */
    private MenuScreen buildRenameForm() {
        MenuScreen fr = new MenuScreen(this);
        fr.setAutoClose(false);
        fr.addItem(FormItem.createTitle(fr, Lang.getString(1000)));
        int index = phone.indexOf("@");
        if (index != -1) {
            phone = phone.substring(0, index);
        }
        phoneField = FormItem.createTextField(fr, new StringBuffer()
                .append(phone).append("@").toString(), "", TextField.EMAILADDR,
                20);
        fr.addItem(phoneField);
        fr.setLeftCommand(MenuScreen.okCommand);
        clearCommand = MenuScreen.cancelCommand;
        fr.setRightCommand(clearCommand);
        return fr;
    }

    /**
     * Builds the state-100 form, with a sensitive number field of up to 18 characters prefilled
     * with searchNumber. With partialMatch true it adds two info labels and no name field.
     * Otherwise it adds a name field of up to 30 characters prefilled with contactName.
     */
    private MenuScreen buildNumberForm(boolean partialMatch) {
        MenuScreen root = new MenuScreen(this);
        root.setAutoClose(false);
        root.addItem(FormItem.createTitle(root, Lang.getString(1000)));
        numberField = FormItem.createTextField(root, Lang
                .getString(1090), searchNumber,
                TextField.SENSITIVE, 18);
        numberField.inputMode = 3;
        root.addItem(numberField);
        if (partialMatch) {
            root.addLabel(FormItem.createLabelItem(root, Lang
                    .getString(1091), MenuScreen.getFont(0),
                    -1));
            root.addLabel(FormItem.createLabelItem(root, Lang
                    .getString(1092), MenuScreen.getFont(0),
                    -1));
        } else {
            nameField = FormItem.createTextField(root, Lang
                    .getString(1012), contactName, TextField.ANY,
                    30);
            root.addItem(nameField);
        }

        root.setLeftCommand(MenuScreen.okCommand);
        root.setRightCommand(MenuScreen.cancelCommand);
        return root;
    }

    /**
     * Sorts H[LB..UB] in place; stops partitioning early once the search is cancelled.
     */
    private void sortRange(String[] H, int LB, int UB) {
        // Ranges of zero or one element are already ordered. A two-element range is handled
        // directly, and equal elements are swapped, which leaves them in order.
        if (LB < UB) {
            if (LB == UB - 1) {
                if (H[LB].compareTo(H[UB]) >= 0) {
                    String Temp = H[LB];
                    H[LB] = H[UB];
                    H[UB] = Temp;
                }
            } else {
                int LeftWall = LB;
                int RightWall = UB;
                // The middle element becomes the pivot and is parked at UB, so the scans work
                // across the range and the pivot is put back between the halves afterwards.
                String Pivot = H[(LB + UB) / 2];
                H[(LB + UB) / 2] = H[UB];
                H[UB] = Pivot;
                while (LeftWall < RightWall) {
                    if (cancelled) {
                        break;
                    }
                    // The left wall moves past elements not greater than the pivot, and the right
                    // wall moves back past elements not less than it. Both stop once they meet,
                    // and a swap happens only while they have not crossed.
                    while (H[LeftWall].compareTo(Pivot) <= 0) {
                        if (LeftWall >= RightWall) {
                            break;
                        }

                        LeftWall++;
                    }

                    while (Pivot.compareTo(H[RightWall]) <= 0) {
                        if (LeftWall >= RightWall) {
                            break;
                        }

                        RightWall--;
                    }

                    if (LeftWall < RightWall) {
                        String Temp = H[LeftWall];
                        H[LeftWall] = H[RightWall];
                        H[RightWall] = Temp;
                    }
                }

                // The pivot moves from UB to where the right wall stopped. For example,
                // ["c","a","b"] takes "a" as pivot, becomes ["c","b","a"], the right wall falls to
                // 0, and the final swap gives ["a","b","c"]. After an early break for cancelled
                // the array keeps its elements but is only partly ordered.
                H[UB] = H[RightWall];
                H[RightWall] = Pivot;
                sortRange(H, LB, LeftWall - 1);
                sortRange(H, RightWall + 1, UB);
            }

        }
    }

    /**
     * Handles commands by command first and then by state. Every branch that does not return ends
     * at finish(), so any command and state pair not matched here closes the screen.
     */
    public final void onCommand(Command c, Event sender, MenuScreen source) {
        if (c == MenuScreen.okCommand) {
            // State 106 is set after an error has been shown, so OK in that state only closes.
            if (state == 106) {
                finish();
                return;
            }
            if (state == 4) {
                // The entered address is trimmed and sanitized. An empty address or no selected
                // choice shows an error and sets state 106, so the next OK closes the screen.
                phone = phoneField.getText().trim();
                phone = ContactManager.sanitize(phone);
                int selCount = phoneChoice.indexOfSelected();
                if (UiUtils.isNullOrEmpty(phone)
                        || selCount == -1) {
                    state = 106;
                    FormDialog.showMessage(Lang.getString(1006),
                            AlertType.ERROR, this);
                    return;
                }
                if ((selCount + 1) == phoneChoice.getChoiceCount()) {
                    this.state = 11;
                    MenuScreen renameForm = buildRenameForm();
                    Navigator.show(renameForm);
                    return;
                } else if (sender != null && sender instanceof FormItem) {
                    phone = ContactManager.sanitize(phone);
                    phone = new StringBuffer().append(phone).append(
                            phoneChoice.getChoiceText(selCount))
                            .toString();
                    this.submitPhone();
                    return;
                }
            } else if (state == 8) {
                cancelLookup();
                return;
            } else if (state == 9) {
                resetState();
                return;
            } else if (state == 6) {
                if (choiceGroup.isChecked(0)) {
                    state = 4;
                    buildSelectionForm();
                    Navigator.show(form);
                } else if (choiceGroup.isChecked(1)) {
                    this.state = 100;
                    Navigator.show(buildNumberForm(true));
                } else if (choiceGroup.isChecked(2)) {
                    // State 109 makes a later cancel set cancelled, which the loadContacts item
                    // loop and sortRange check, and return to the chooser.
                    pendingCommand = MenuScreen.cancelCommand;
                    if (!searching) {
                        currentAlert = MenuScreen.createProgress(new StringBuffer().append(Lang.getString(25)).append(" ").append(Lang.getString(27)).toString(), pendingCommand, this, true, false);
                        Navigator.show(currentAlert);
                    }

                    state = 109;
                    new Thread(new Navigator(this, this)).start();
                } else {
                    FormDialog.showMessage(Lang.getString(1099), AlertType.ERROR, this);
                }
                return;
            } else if (state == 100) {
                searchNumber = numberField.getText().trim();
                if (nameField != null) {
                    contactName = nameField.getText().trim();
                }

                if (context.session.store.indexOfService(searchNumber) < 0) {
                    if (UiUtils.isPhoneNumber(searchNumber)) {
                        currentAlert = MenuScreen.createProgress(Lang
                                .getString(24), null, this,
                                true, false);
                        Navigator.show(currentAlert);
                        state = -1;
                        context.session
                                .search("USER_MOBILE_NUMBER", searchNumber, 1,
                                        "search", 0, this, 0, true);
                    } else {
                        FormDialog.showMessage(Lang.getString(1094),
                                AlertType.ERROR, this);
                    }
                } else {
                    FormDialog.showMessage(Lang.getString(1008),
                            AlertType.ERROR, this);
                }
                return;
            } else if (state == 105) {
                if (contactChoice.indexOfSelected() >= 0) {
                    contactName = contactChoice
                            .getChoiceText(contactChoice
                                    .indexOfSelected());
                    searchNumber = (String) contactsByName
                            .get(contactName);
                    this.state = 100;
                    Navigator.show(buildNumberForm(false));
                }
                return;
            } else if (state == 101) {
                boolean showInstall = false;
                if ((UiUtils.isPhoneNumber(phone)) && !(ContactManager.isFlagSet((short)51))) {
                    MenuScreen smsForm = new MenuScreen(this);

                    smsForm.addItem(FormItem.createTitle(smsForm, Lang.getString(1237)));
                    smsForm.addLabel(FormItem.createLabelItem(smsForm, Lang.getFormattedString(1238, new String[] { ContactManager.appName() }), MenuScreen.getFont(0), -1));
                    smsForm.addItem(FormItem.createTextItem(smsForm, ContactManager.getStringSetting(5, false), null, true));
                    smsForm.addLabel(FormItem.createLabelItem(smsForm, Lang.getString(1239), MenuScreen.getFont(0), -1));
                    smsForm.setLeftCommand(MenuScreen.okCommand);

                    ContactManager.setFlag((short)51, true);
                    Navigator.show(smsForm);
                    showInstall = true;
                }

                if (!showInstall) {
                    state = -2;
                    step = 1;
                    currentAlert = MenuScreen
                            .createProgress(Lang.getString(24), null,
                                    this, true, false);
                    Navigator.show(currentAlert);
                    unblockContact();
                }
                return;
            } else if (state == 11) {
                String finalPrefix = phoneField.getText();
                if (!UiUtils.isNullOrEmpty(finalPrefix)) {
                    phone = new StringBuffer().append(phone).append("@")
                            .append(finalPrefix).toString();
                    ContactManager.saveValue(phone);
                    this.submitPhone();
                } else {
                    FormDialog.showMessage(Lang.getString(1006),
                            AlertType.ERROR, this);
                }
                return;
            }
        } else if (c == acceptCommand) {
            cancelLookup();
            return;
        } else if (c == declineCommand) {
            currentAlert = MenuScreen.createProgress(Lang
                    .getString(1013), null, this, true, false);
            Navigator.show(currentAlert);
            resetState();
            return;
        } else if (c == MenuScreen.cancelCommand) {
            if (state == 109) {
                cancelled = true;
                searching = false;
                this.state = 6;
                showResult();
                return;
            }

            if (state == 11) {
                state = 4;
                showResult();
                return;
            }
            if (state == 4
                    || state == 100
                    || state == 105) {
                this.state = 6;
                showResult();
                return;
            }
        }

        finish();
    }

    /**
     * Handles prompt answers. A "no" answer, or a state with no branch here, closes the screen.
     * Each "yes" branch moves to a negative state and sends the first request of its flow, except
     * action 108, which opens the device contact list.
     */
    public final void onResult(String name, int index, int action, boolean isYes) {
        if (isYes) {
            if (action == 108) {
                Navigator.show(listForm);
                state = 105;
                return;
            } else if (state == 102) {
                state = -4;
                step = 1;
                currentAlert = MenuScreen
                        .createProgress(Lang.getString(1022), null,
                                this, true, false);
                Navigator.show(currentAlert);
                context.session.removeContact(ownerKey, contactName, phone, this,
                        0, true);
                return;
            } else if (state == 103) {
                if (!context.session.store.isFull()) {
                    state = -5;
                    step = 1;
                    currentAlert = MenuScreen.createProgress(
                            Lang.getString(1022), null, this, true,
                            false);
                    Navigator.show(currentAlert);
                    unblockContact();
                } else {
                    if (hasUi) {
                        FormDialog.showMessage(Lang
                                .getString(1005), AlertType.ERROR,
                                parentScreen);
                    }
                }
                return;
            } else if (state == 104) {
                state = -3;
                currentAlert = MenuScreen.createProgress(Lang
                        .getString(1022), null, this, true, false);
                Navigator.show(currentAlert);
                context.session.removeContact(ownerKey, contactName, phone, this,
                        0, true);
                return;
            } else if (state == 5) {
                state = -8;
                contactName = name;
                currentAlert = MenuScreen.createProgress(Lang
                        .getString(1022), null, this, true, false);
                Navigator.show(currentAlert);
                context.session.addContact(ownerKey, contactName, phone, this, 0,
                        true);
                return;
            }
        }

        finish();
    }

    /**
     * Starts flow -7 with unblockContact, which is followed by checkPhone's add request. When the
     * store is full it only shows an error, and the progress screen and error appear only when a
     * UI exists.
     */
    private void cancelLookup() {
        if (!context.session.store.isFull()) {
            state = -7;
            step = 1;
            if (hasUi) {
                currentAlert = MenuScreen.createProgress(Lang
                        .getString(1022), null, this, true, false);
                Navigator.show(currentAlert);
            }
            unblockContact();
        } else {
            if (hasUi) {
                FormDialog
                        .showMessage(Lang.getString(1005),
                                AlertType.ERROR, parentScreen);
            }
            return;
        }
    }

    /**
     * Prepares flow -2 (state -2, step 1, progress screen), but an address already in the store
     * stops it with an error. In that case state 106 is set and the gauge is filled, and no
     * request is sent.
     */
    private void submitPhone() {
        currentAlert = MenuScreen.createProgress(Lang
                .getString(24), null, this, true, false);
        Navigator.show(currentAlert);
        step = 1;
        state = -2;

        if (context.session.store.indexOfContact(phone) > -1) {
            MenuScreen form = MenuScreen.showError(null, Lang
                    .getString(1008), this);
            state = 106;
            Navigator.show(form);
            if (currentAlert != null) {
                if (MenuScreen.gauge != null) {
                    MenuScreen.gauge.setValue((short) 100);
                }
            }
            return;
        }

        unblockContact();
    }

    /**
     * String fields start as "" so later concatenation and trim calls have a value, but
     * contactName is then set to name as given, which may be null. A null owner falls back to the
     * session's default owner.
     */
    public ContactSearchScreen(AppController midlet,
            Context screen, short state, String phone, String name,
            String owner) {
        super(midlet, screen);
        this.phone = "";
        this.searchNumber = "";
        this.contactName = "";
        if (screen != null) {
            hasUi = true;
        }
        if (phone != null) {
            this.phone = ContactManager.normalizeAddress(phone);
        }
        this.state = state;
        contactName = name;
        ownerKey = owner;
        if (null == ownerKey) {
            ownerKey = context.session.defaultOwner();
        }
        acceptCommand = new Command(Lang.getString(12), 1, 1);
        declineCommand = new Command(Lang.getString(46), 1, 1);
    }

    /**
     * Collects one number per named contact from every contact list the device exposes. It returns
     * the names in Hashtable key order, or null when listing is refused, no list exists or no
     * contact qualifies. The table is emptied even when the lists cannot be read.
     */
    public static final String[] loadContacts(ContactSearchScreen contactSearchScreen) {
        String[] contactLists;
        try {
            contactLists = PIM.getInstance().listPIMLists(
                    PIM.CONTACT_LIST);
        } catch (SecurityException e) {
            contactLists = null;
        }

        if (contactSearchScreen.contactsByName == null) {
            contactSearchScreen.contactsByName = new Hashtable();
        } else {
            contactSearchScreen.contactsByName.clear();
        }

        if (contactLists != null) {
            for (int i = 0; i < contactLists.length; i++) {
                PIMList selectedPIMList = null;
                // A list with an empty name, or one that fails to open or enumerate, is skipped
                // without stopping the others.
                if (!UiUtils.isNullOrEmpty(contactLists[i])) {
                    Enumeration items = null;
                    try {
                        selectedPIMList = (ContactList) PIM.getInstance()
                                .openPIMList(PIM.CONTACT_LIST,
                                        PIM.READ_ONLY, contactLists[i]);
                        if (selectedPIMList != null) {
                            items = selectedPIMList.items();
                        }
                    } catch (Exception e) {
                        selectedPIMList = null;
                        items = null;
                    }

                    if (selectedPIMList != null && items != null) {
                        Contact item = null;
                        String contactName = null;
                        String contactPhone = null;
                        int nameCount;
                        int numberCount;
                        // the last entry is the TEL field id rather than an attribute flag
                        int[] preferredFlags = { Contact.ATTR_MOBILE,
                                Contact.ATTR_PREFERRED,
                                Contact.ATTR_SMS, 115 };
                        while (items.hasMoreElements() && !contactSearchScreen.cancelled) {
                            item = (Contact) items
                                    .nextElement();
                            contactName = null;
                            // A nickname is used when the list supports it and has one. Otherwise
                            // the first formatted name is used.
                            if (item.getPIMList()
                                    .isSupportedField(
                                            Contact.NICKNAME)
                                    && item
                                            .countValues(Contact.NICKNAME) > 0) {
                                contactName = item
                                        .getString(
                                                Contact.NICKNAME,
                                                0);
                            } else if (item.getPIMList()
                                    .isSupportedField(Contact.FORMATTED_NAME)
                                    && item
                                            .countValues(Contact.FORMATTED_NAME) > 0) {
                                contactName = item.getString(
                                        Contact.FORMATTED_NAME, 0);
                            }
                            contactPhone = null;
                            // number taken before the failing one if reading the numbers throws
                            String lastPhone = null;
                            try {

                                // A number is searched for only when the contact has at least one
                                // TEL value and one formatted name. A contact named only by
                                // nickname therefore gets no number and is left out.
                                numberCount = item
                                        .countValues(Contact.TEL);
                                nameCount = item
                                        .countValues(Contact.FORMATTED_NAME);
                                if (numberCount > 0 && nameCount > 0) {
                                    item.getString(
                                            Contact.FORMATTED_NAME, 0);
                                    // first number carrying a preferred attribute, else the last one
                                    numbers:
                                    for (int e = 0; e < numberCount; e++) {
                                        int attributes = item
                                                .getAttributes(
                                                        Contact.TEL, e);
                                        contactPhone = item
                                                .getString(Contact.TEL, e);
                                        // Each flag counts only when the list supports it for TEL
                                        // and it is set on this number. For example, with numbers
                                        // [home, mobile] where the second carries ATTR_MOBILE, the
                                        // loop breaks at index 1 and keeps the mobile number.
                                        for (int flag = 0; flag < preferredFlags.length; flag++) {
                                            if (selectedPIMList.isSupportedAttribute(
                                                    Contact.TEL,
                                                    preferredFlags[flag])
                                                    && (attributes & preferredFlags[flag]) != 0) {
                                                break numbers;
                                            }
                                        }
                                        lastPhone = contactPhone;
                                    }
                                }
                            } catch (Exception e) {
                                contactPhone = lastPhone;
                            }

                            // Both a name and a number are required. A later contact whose trimmed
                            // name matches an earlier one replaces its number.
                            if (!UiUtils.isNullOrEmpty(contactName)
                                    && !UiUtils
                                            .isNullOrEmpty(contactPhone)) {
                                contactSearchScreen.contactsByName.put(contactName.trim(),
                                        contactPhone);
                            }
                        }
                    }
                    // Each opened list is closed, and close failures are ignored so the remaining
                    // lists are still read.
                    if (selectedPIMList != null) {
                        try {
                            selectedPIMList.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Keys are copied in the table's enumeration order, which is unsorted; tryQuickSort
            // can order the returned array.
            if (contactSearchScreen.contactsByName != null) {
                int length = contactSearchScreen.contactsByName.size();
                if (length > 0) {
                    int index = 0;

                    String[] result = new String[length];

                    Enumeration contactEnum = contactSearchScreen.contactsByName.keys();
                    while (contactEnum.hasMoreElements()) {
                        result[index++] = (String) contactEnum.nextElement();
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Builds the screen or prompt for the current state. Errors found along the way are collected
     * in errMessage and shown on parentScreen at the end, only when a UI exists.
     */
    public final void showResult() {
        String errMessage = null;
        if (state == 4) {
            if (!context.session.store.isFull()) {
                Navigator.show(buildSelectionForm());
            } else {
                errMessage = Lang.getString(1005);
            }
        } else if (state == 6) {
            if (!context.session.store.isFull()) {
                final MenuScreen alert = new MenuScreen(this);
                alert.setAutoClose(false);
                alert.addItem(FormItem.createTitle(alert, Lang.getString(1000)));

                alert.addLabel(FormItem.createLabelItem(alert, Lang
                        .getString(1093), (Font) null, -1));

                choiceGroup = FormItem.createChoice(alert, null,
                        ChoiceGroup.EXCLUSIVE, new String[] {
                                Lang.getString(1178),
                                Lang.getString(1090), Lang.getString(1211) });

                alert.addItem(choiceGroup);
                choiceGroup.setSelected(0, true);
                alert.setLeftCommand(MenuScreen.okCommand);

                alert.setRightCommand(MenuScreen.cancelCommand);
                Navigator.show(alert);
            } else {
                errMessage = Lang.getString(1005);
            }
        } else if (state == 1) {

            // Once the contact count reaches the limit from setting 151, only an error is shown.
            // Otherwise state 102 is set before the prompt opens, so a "yes" in onResult starts
            // flow -4.
            String[] subKeys = context.session.store.contactKeys();
            if (subKeys != null && subKeys.length >= ContactManager
                    .getIntSetting((short) 151)) {
                errMessage = Lang.getString(1005);
            } else {
                state = 102;
                Job inputForm = FormDialog.openPrompt(this, Lang
                        .getString(1194), Lang.getFormattedString(1032,
                        new String[] { phone }), 0);
                if (inputForm != null) {
                    inputForm.showResult();
                }
            }
        } else if (state == 2) {

            // State 103 is set before the prompt opens, so a "yes" in onResult starts flow -5.
            state = 103;
            Job confirm = FormDialog.openPrompt(this, Lang
                    .getString(1073), Lang.getFormattedString(
                    1033, new String[] { phone }), 0);
            if (confirm != null) {
                confirm.showResult();
            }
        } else if (state == 5) {

            // Opens a text prompt showing the address's display name. onResult's state-5 branch
            // takes the entered name and sends the add request of flow -8.
            FormDialog f = new FormDialog(context, this);
            f.configureText(Lang.getString(10), Lang
                    .getString(11), context.session.store
                    .displayName(phone), Lang.getString(18), 0,
                    ContactManager
                            .getIntSetting((short) 147), false, null, 0,
                    false, true);
            f.showResult();
        } else if (state == 10) {
            // Offers accept and decline. Accept starts flow -7 and decline starts flow -6.
            Navigator.show(MenuScreen.createAlert(Lang
                    .getString(1124), Lang.getFormattedString(
                    1123, new String[] { phone }),
                    AlertType.CONFIRMATION, acceptCommand,
                    declineCommand, true, this));
        } else if (state == 11) {
            final MenuScreen im = buildRenameForm();
            Navigator.show(im);
        } else if (state == 7) {

            // State 104 is set first, so a "yes" in onResult sends the single remove request of
            // flow -3.
            state = 104;

            Job confirm = FormDialog.openPrompt(this, Lang
                    .getString(1097), Lang.getFormattedString(
                    1098, new String[] { phone }), 0);
            if (confirm != null) {
                confirm.showResult();
            }
        } else if (state == -2) {
            // State -2 shows the chooser again by switching to 6 and re-entering this method.
            state = 6;
            showResult();
            return;
        } else if (state == 107) {
            finish();
        }
        if (errMessage != null) {
            if (hasUi) {
                FormDialog.showMessage(errMessage,
                        AlertType.ERROR, parentScreen);
            }
        }
    }

    /**
     * Receives the result of each session request sent by this screen. Depending on state and
     * step, it either sends the next request of the flow or finishes the flow by updating the
     * store and showing a message. The result is then handed on to the session as a copy unless
     * the main session already took it.
     */
    public final void onTaskResult(int resultType, String status,
            ImageDownloader task, Object pollingCommand) {
        Entry data = null;
        boolean saved = false;
        boolean completed = true;
        boolean consumed = true;
        data = (Entry) task;
        // The cast runs before any check, so pollingCommand must be an Integer.
        int requestTag = ((Integer) pollingCommand).intValue();
        // Only result type 0 with an entry takes this path. Every other result shows error text 7
        // when a UI exists and is still forwarded to the session.
        if (resultType == 0 && data != null) {
            int intStatus = 200;
            String statusText = data.getStatus();
            // A missing or non-numeric status is given 200 as the fallback.
            intStatus = UiUtils.parseIntOr(statusText, 200);
            boolean isOK = ContactManager.isKnownStatus(intStatus);
            // An unknown status is first offered to the main session. If the session takes it,
            // nothing below runs and no copy is forwarded, because consumed stays true.
            if (isOK || !AppController.current.mainSession.handleStatus(intStatus, requestTag, data)) {
                // From here on consumed stays false, so the result is forwarded at the end of the
                // method whatever the flow does.
                consumed = false;

                String name = null;
                // steps that start a further request leave this block without the final messages
                handled: {
                    // State and step say which request this result answers. Flows -2 and -5 run
                    // unblockContact, startRename, then checkPhone. Flow -4 runs removeContact,
                    // startLookup, then blockContact. Flow -6 runs startLookup, then blockContact.
                    // Flow -7 runs unblockContact, then checkPhone. Each step advances only on an
                    // accepted status.
                    switch (state) {
                        // Flow -8 is one add request. On success the entered name is stored for
                        // the address and the view's names are refreshed further down.
                        case -8:
                            if (isOK) {
                                saved = true;
                                context.session.store.setName(phone, contactName);
                                resultMessage = Lang.getFormattedString(1003,
                                        new String[] { contactName });

                                context.session.store.save();
                            } else {
                                completed = false;
                            }
                            break;
                        // After step 1 is accepted, the address is marked unblocked and checkPhone
                        // runs. checkPhone either sends the add request answered at step 2 or
                        // shows an error and sends nothing. Step 2 stores owner and name and drops
                        // the "?"-prefixed channel.
                        case -7:
                            if (step == 2) {
                                if (!isOK) {
                                    completed = false;
                                    break;
                                }
                                if (!UiUtils.isNullOrEmpty(contactName)) {
                                    name = contactName;
                                } else {
                                    name = phone;
                                }
                                context.session.store.setOwner(phone, ownerKey);
                                context.session.store.setName(phone, contactName);
                                resultMessage = Lang.getFormattedString(1002,
                                        new String[] { name });
                                context.session.store.save();

                                ChannelList.removeChannel(new StringBuffer().append("?").append(phone).toString());
                                context.contactView.reload();
                                saved = true;
                            } else if (isOK) {
                                ++step;
                                context.session.store.setBlocked(phone, false);
                                checkPhone();
                                consumed = false;
                                break handled;
                            } else {
                                completed = false;
                            }
                            break;
                        // Step 1 (lookup) accepted sends blockContact. Step 2 accepted marks the
                        // address blocked, saves, and drops its "?"-prefixed channel.
                        case -6:
                            if (step == 2) {
                                if (isOK) {
                                    context.session.store.setBlocked(phone, true);
                                    context.session.store.save();
                                    resultMessage = Lang.getFormattedString(1236, new String[] { phone });
                                    saved = true;

                                    ChannelList.removeChannel(new StringBuffer().append("?").append(phone).toString());
                                    context.contactView.reload();
                                } else {
                                    completed = false;
                                }
                            } else if (isOK) {
                                ++step;
                                blockContact();
                                consumed = false;
                                break handled;
                            } else {
                                completed = false;
                            }
                            break;
                        // Step 1 sends startRename, step 2 sends checkPhone's add request, and
                        // step 3 unblocks the address. Step 3 also drops it from the session,
                        // resets it to the default owner and stores the name.
                        case -5:
                            if (step == 3) {
                                if (!isOK) {
                                    completed = false;
                                    break;
                                }
                                context.session.store.setBlocked(phone, false);
                                context.session.forget(phone);
                                context.session.store.setOwner(phone, context.session
                                        .defaultOwner());
                                context.session.store.setName(phone, contactName);
                                context.session.store.save();
                                if (UiUtils.isNullOrEmpty(contactName)) {
                                    name = phone;
                                } else {
                                    name = contactName;
                                }
                                resultMessage = Lang.getFormattedString(1031,
                                        new String[] { name });
                                saved = true;
                            } else if (step == 2) {
                                if (isOK) {
                                    ++step;
                                    checkPhone();
                                    consumed = false;
                                    break handled;
                                }
                                completed = false;
                            } else if (isOK) {
                                ++step;
                                startRename();
                                consumed = false;
                                break handled;
                            } else {
                                completed = false;
                            }
                            break;
                        // Step 1 (remove) accepted sends startLookup, and step 2 sends
                        // blockContact. Step 3 marks the address blocked, drops it from the
                        // session and saves.
                        case -4:
                            if (step == 3) {
                                if (isOK) {
                                    context.session.store.setBlocked(phone, true);
                                    context.session.forget(phone);
                                    context.session.store.save();
                                    if (UiUtils.isNullOrEmpty(contactName)) {
                                        name = phone;
                                    } else {
                                        name = contactName;
                                    }
                                    resultMessage = Lang.getFormattedString(
                                            1030, new String[] { name });
                                    saved = true;
                                } else {
                                    completed = false;
                                }
                            } else if (step == 2) {
                                if (isOK) {
                                    ++step;
                                    blockContact();
                                    consumed = false;
                                    break handled;
                                }
                                completed = false;
                            } else if (isOK) {
                                ++step;
                                startLookup();
                                consumed = false;
                                break handled;
                            } else {
                                completed = false;
                            }
                            break;
                        // Status 531 is handled like an accepted status here, so the address is
                        // still removed from the contact view and the session.
                        case -3:
                            if (isOK || intStatus == 531) {
                                if (!UiUtils.isNullOrEmpty(contactName)) {
                                    name = contactName;
                                } else {
                                    name = phone;
                                }
                                saved = true;
                                resultMessage = Lang.getFormattedString(1004,
                                        new String[] { name });
                                context.contactView.remove(phone);
                                context.session.forget(phone);
                                context.session.store.save();
                            } else {
                                completed = false;
                            }
                            break;
                        // For example, an accepted unblock result at step 1 raises step to 2 and
                        // sends startRename. The next accepted result raises it to 3 and runs
                        // checkPhone. The add result then reaches this step-3 branch, which stores
                        // owner, name and unblocked state for the normalized address.
                        case -2:
                            if (step == 3) {
                                if (isOK) {
                                    phone = ContactManager.normalizeAddress(phone);
                                    context.session.store.setOwner(phone, ownerKey);
                                    context.session.store.setName(phone, contactName);
                                    context.session.store.setBlocked(phone, false);
                                    if (!UiUtils.isNullOrEmpty(contactName)) {
                                        name = contactName;
                                    } else {
                                        name = phone;
                                    }
                                    saved = true;
                                    resultMessage = Lang.getFormattedString(1002,
                                            new String[] { name });
                                    context.session.store.save();
                                } else {
                                    completed = false;
                                }
                            } else if (step == 2) {
                                if (isOK) {
                                    ++step;
                                    checkPhone();
                                    consumed = false;
                                    break handled;
                                }
                                completed = false;
                            } else if (isOK) {
                                ++step;
                                startRename();
                                consumed = false;
                                break handled;
                            } else {
                                completed = false;
                            }
                            break;
                        case -1:
                            // The "SR" value is either a Vector of rows, whose first row's first
                            // element is the number, or a plain String. If it is neither, phone
                            // keeps its earlier value.
                            Object output = data.getValue("SR");
                            if (output instanceof Vector) {
                                final Vector results = (Vector) output;
                                if (results.size() > 0) {
                                    final Vector pCSR = (Vector) results
                                            .elementAt(0);
                                    phone = (String) pCSR.elementAt(0);
                                }
                            }
                            if (output instanceof String) {
                                phone = (String) output;
                            }
                            // A non-empty number leads to the state-101 confirmation form and
                            // clears setting 5. Otherwise an error form is shown and state 106
                            // makes the next OK close. In both cases this case leaves the block
                            // without the final messages.
                            if (!UiUtils.isNullOrEmpty(phone)) {
                                final MenuScreen alert = new MenuScreen(this);
                                alert.setAutoClose(false);
                                alert.addItem(FormItem.createTitle(alert, Lang
                                        .getString(1000)));
                                final String pStr = ContactManager
                                        .normalizeAddress(phone);
                                alert.addLabel(FormItem.createLabelItem(alert,
                                        Lang.getFormattedString(1095,
                                                new String[] { pStr }),
                                        MenuScreen.getFont(0), -1));
                                alert.addLabel(FormItem.createLabelItem(alert, Lang
                                        .getFormattedString(1096, new String[] { searchNumber }),
                                        MenuScreen.getFont(0), -1));
                                alert.setLeftCommand(MenuScreen.okCommand);
                                alert.setRightCommand(MenuScreen.cancelCommand);
                                ContactManager.clearSetting((short) 5);
                                Navigator.show(alert);
                                this.state = 101;
                            } else {
                                MenuScreen errorForm;
                                if (intStatus != 537) {
                                    errorForm = MenuScreen
                                            .showError(null, Lang.getString(1094), this);
                                } else {
                                    errorForm = MenuScreen
                                            .showError(null, Lang.getString(1094), this);
                                }
                                Navigator.show(errorForm);
                                this.state = 106;
                            }
                            break handled;
                    }

                    if (currentAlert != null) {
                        if (MenuScreen.gauge != null) {
                            MenuScreen.gauge.setValue((short) 100);
                        }
                    }

                    // completed stays true unless a flow branch marked failure. Only a saved
                    // change commits the session and updates the contact view for the address and
                    // owner.
                    if (completed) {
                        if (saved) {
                            context.session.commit();
                            if (context.contactView != null) {
                                context.contactView.update(phone, ownerKey);

                                if (state == -8) {
                                    context.contactView.refreshNames();
                                }
                            }
                        }

                        if (hasUi) {
                            Job nextScreen;
                            // After flow -7, a value of -1 in setting 11 opens the property
                            // selector behind the message. If that returns null, or the setting
                            // has another value, this screen is used.
                            if (state == -7) {
                                int settingsAction = ContactManager.getIntSetting((short) 11);

                                nextScreen = null;
                                if (settingsAction == -1) {
                                    nextScreen = PropertyForm
                                            .openSelector(AppController.current, this, this,
                                                    false);
                                }
                                if (nextScreen == null) {
                                    nextScreen = this;
                                }
                            } else {
                                nextScreen = this;
                            }

                            // State 107 means the next command, or showResult, closes this screen.
                            state = 107;
                            FormDialog.showMessage(resultMessage,
                                    AlertType.INFO, nextScreen);
                        }
                    } else if (!HttpClient.aborted) {
                        if (hasUi) {
                            String errMessage = null;
                            if ((state == -2 || state == -7)
                                    && (intStatus == 754 || intStatus == 531 || intStatus == 403)) {
                                errMessage = context.session.errorMessage(
                                        intStatus, (short) 2);
                            } else if (state == -4) {
                                if (intStatus == 531) {
                                    errMessage = Lang.getString(1006);
                                } else {
                                    errMessage = Lang.getString(54);
                                }
                            } else {
                                errMessage = Lang.getString(54);
                            }

                            state = 107;
                            FormDialog.showMessage(errMessage,
                                    AlertType.ERROR, this);
                        }
                    }
                }
            }
        } else {
            if (hasUi) {
                String errMessage = Lang.getString(7);
                FormDialog.showMessage(errMessage,
                        AlertType.ERROR, this);
            }
            consumed = false;
        }

        // The forwarded copy carries Integer.MIN_VALUE as its tag in place of this screen's
        // request tag.
        Entry d = (Entry) task;
        if (!consumed && d.copy() != null) {
            d = d.copy();
            context.session.onTaskResult(resultType, status, d,
                    new Integer(Integer.MIN_VALUE));
        }

    }
}
