/*
 * Manages one IM contact entry: adding it by typed number, by address with a domain or from the
 * phone book, accepting or declining a pending request for it, renaming it, setting or clearing
 * its block flag, and removing it. The constructor stores a mode in state. dismiss() turns that
 * mode into a first screen or a confirmation, and onCommand and the dialog onResult move state
 * through form screens (mostly positive codes) into request flows (negative codes), where step
 * counts the replies. Each session reply reaches the network onResult, which checks it, may send
 * the next request and, at the end, writes the session store, saves, refreshes the contact list
 * and shows the outcome. Replies the session has not already handled as errors are also handed on
 * to the session's own onResult. The static methods read the device address book into a
 * name-to-number table, sort names and expose fields to other classes, and cancelled stops both
 * the read and the sort.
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
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * The screen passes itself as the listener for every form, dialog and request it creates, so all
 * user input and server replies come back to onCommand or one of the two onResult methods.
 */
public final class ContactPickerScreen extends BaseScreen {

    /**
     * Set to MenuScreen.cmdHelp before the loading progress screen is built, so Back on that
     * screen reaches onCommand as cmdHelp while state is 109.
     */
    private Command abortCommand;
    private MenuScreen contactsForm;
    private MenuScreen progressScreen;
    /**
     * True when the constructor got a listener. It gates every alert, the address-book picker
     * after an accept, and the display.dismiss() call in closeForm. Without a listener, failures
     * are dropped without showing anything.
     */
    private boolean hasListener;
    /**
     * Set by onCommand when the user backs out of loading in state 109, and read by loadContacts
     * and quickSort to stop their loops early. It can also be set from outside through
     * setCancelled.
     */
    private boolean cancelled;
    /**
     * While busy is true, choosing the third add method does not build a new progress screen.
     * Backing out in state 109 clears it.
     */
    private boolean busy;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Number of the reply expected within a multi-request flow. Each flow starter sets it to 1,
     * and it is raised before the next request is sent, so that request's reply is read with the
     * new value.
     */
    private int step;
    /**
     * Success text built by the network onResult for the finished flow and shown in the info
     * alert. Intermediate steps leave it as it was.
     */
    private String message;
    /**
     * Starts as the constructor's mode (1, 2, 4, 5, 6, 7, 10 or 11 are handled in dismiss). 100,
     * 101, 105 and 109 mark the search form, found screen, phone-book list and loading. 102 to 104
     * wait for a confirmation. 106 and 107 make the next Dismiss or dismiss() close the screen.
     * Negative values select the reply handler in the network onResult.
     */
    private short state;
    /**
     * The contact key every request and store write uses. It is normalized with
     * ImpsClient.normalizeKey in the constructor and again before the add and save steps, and the
     * domain forms rebuild it from typed text.
     */
    private String mobileNumber;
    /**
     * Number typed on the search form or picked from the phone book. The server search uses it,
     * and the found screen shows it next to the returned number.
     */
    private String searchNumber;
    private String nickname;
    private String listName;
    /**
     * Shared by two forms: on the list form it holds the typed contact address, and on the edit
     * form it holds the typed domain. It always refers to whichever form was built last.
     */
    private FormItem addressField;
    private FormItem numberField;
    /**
     * Exclusive choice on the add-method prompt. onCommand in state 6 reads index 0 as the domain
     * list form, 1 as the number search and 2 as phone-book loading, so the order of the three
     * strings must match.
     */
    private FormItem addMethodChoice;
    /**
     * Created only by buildSearchForm(false). Once set, it stays set, and onCommand in state 100
     * reads the nickname from it whenever it is non-null.
     */
    private FormItem nameField;
    private FormItem listField;
    /**
     * Trimmed phone-book display name mapped to one phone number. loadContacts rebuilds it, and
     * onCommand in state 105 looks up the picked name in it.
     */
    private Hashtable contactsByName;
    private String[] contactNames;
    private FormItem domainChoice;
    /**
     * The list form last built by buildListForm. onCommand in state 6 shows this field after
     * calling buildListForm.
     */
    private MenuScreen form;
    private Command backCommand;
    private Command listBackCommand;

    /**
     * group names the contact list to use and may be null, in which case the session's cached user
     * id is used. A non-null mobile is normalized before it is stored.
     */
    public ContactPickerScreen(AppController controller, SelectionListener listener,
                               short mode, String mobile, String nickname,
                               String group) {
        super(controller, listener);

        // These defaults only cover mobileNumber and searchNumber. nickname is then overwritten
        // with the argument, so it can be null, and later code tests it with GraphicsUtil.isEmpty
        // before using it as a display name.
        this.mobileNumber = "";
        this.searchNumber = "";
        this.nickname = "";

        if (listener != null) {
            hasListener = true;
        }

        if (mobile != null) {
            this.mobileNumber = ImpsClient.normalizeKey(mobile);
        }

        this.state = mode;
        this.nickname = nickname;
        this.listName = group;

        if (null == this.listName) {
            this.listName = this.display.session.getCachedUserId();
        }

        // Both commands are used only by the state 10 alert. onCommand maps okCommand to
        // acceptRequest and cancelCommand to a progress screen followed by declineRequest.
        this.okCommand = new Command(Localization.getString(12), Command.SCREEN, 1);
        this.cancelCommand = new Command(Localization.getString(46), Command.SCREEN, 1);
    }

    /**
     * Shows the first screen for the current state, or closes the screen when state is 107. An
     * error string is collected instead when a slot or list limit is reached, and it is shown over
     * parent only when a listener exists. States with no branch here, such as 8 or 9, do nothing.
     */
    public final void dismiss() {
        String error = null;
        if (state != 4) {
            if (state == 6) {
                // When every slot in the store is filled, the prompt is not shown and error text
                // 1005 is reported instead. The same check guards the list form in state 4, the
                // 103 confirmation and acceptRequest.
                if (!this.display.session.store.allSlotsFilled()) {
                    MenuScreen prompt = new MenuScreen(this);
                    prompt.setAutoScroll(false);
                    prompt.addItem(FormItem.createPlainItem(prompt, Localization.getString(1000)));
                    prompt.addItems(FormItem.wrapText(prompt, Localization.getString(1093), (Font) null, -1));
                    // The first option starts selected, so Dismiss with no change from the user
                    // goes to the domain list form.
                    addMethodChoice = FormItem.createChoiceGroup(prompt, null, ChoiceGroup.EXCLUSIVE,
                            new String[]{Localization.getString(1178), Localization.getString(1090), Localization.getString(1211)});
                    prompt.addItem(addMethodChoice);
                    addMethodChoice.setChoice(0, true);
                    // cmdDismiss confirms the choice and cmdHelp acts as Back. In state 6, Back
                    // reaches the final closeForm in onCommand.
                    prompt.addCommand(MenuScreen.cmdDismiss);
                    prompt.setBackCommand(MenuScreen.cmdHelp);
                    ImpsClient.setCurrentScreen(prompt);
                } else {
                    error = Localization.getString(1005);
                }
            } else if (state != 7) {
                if (state == 1) {
                    String[] names = this.display.session.store.getBlockListEntries();
                    // The limit comes from integer config 151. A null entry array counts as under
                    // the limit, so the confirmation is shown.
                    if (names != null && names.length >= ImpsClient.getIntConfig((short) 151)) {
                        error = Localization.getString(1005);
                    } else {
                        // Every confirmation first sets a 10x state so onResult knows what
                        // was confirmed.
                        state = 102;
                        // The answer comes back through the dialog onResult, where state 102
                        // starts the -4 flow. The other two confirmations below work the same way
                        // with 103 and 104.
                        BaseScreen dialog = MessageDialog.createConfirm(this,
                                Localization.getString(1194),
                                Localization.getFormattedString(1032, new String[]{mobileNumber}),
                                0);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                } else if (state != 2) {
                    if (state == 5) {
                        // The input is prefilled with the contact's current display name. When
                        // confirmed, the dialog onResult receives the typed text, stores it as
                        // nickname and starts the -8 flow.
                        MessageDialog input = new MessageDialog(this.display, this);
                        input.showTextInputDefault(
                                Localization.getString(10),
                                Localization.getString(11),
                                this.display.session.store.getDisplayNameOf(mobileNumber),
                                Localization.getString(18),
                                0,
                                ImpsClient.getIntConfig((short) 147),
                                false, null,
                                0, false, true);
                        input.dismiss();
                    } else if (state == 10) {
                        // Both commands on this alert come back to onCommand: okCommand accepts
                        // the request and cancelCommand declines it.
                        ImpsClient.setCurrentScreen(MenuScreen.createAlert(
                                Localization.getString(1124),
                                Localization.getFormattedString(1123, new String[]{this.mobileNumber}),
                                AlertType.CONFIRMATION, this.okCommand, this.cancelCommand, true, this));
                    } else if (state != 11) {
                        // Mode -2 given to the constructor is treated as mode 6: state is
                        // rewritten and dismiss() runs again to show the add-method prompt.
                        if (state == -2) {
                            state = 6;
                            dismiss();
                            return;
                        }
                        // 107 is set after the outcome alert of a flow, so a later dismiss() ends
                        // the screen through closeForm.
                        if (state == 107) {
                            closeForm();
                        }
                    } else {
                        ImpsClient.setCurrentScreen(buildEditForm());
                    }
                } else {
                    state = 103;
                    BaseScreen dialog = MessageDialog.createConfirm(this,
                            Localization.getString(1073),
                            Localization.getFormattedString(1033, new String[]{mobileNumber}),
                            0);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            } else {
                state = 104;
                BaseScreen dialog = MessageDialog.createConfirm(this,
                        Localization.getString(1097),
                        Localization.getFormattedString(1098, new String[]{mobileNumber}),
                        0);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        } else if (!this.display.session.store.allSlotsFilled()) {
            ImpsClient.setCurrentScreen(buildListForm());
        } else {
            error = Localization.getString(1005);
        }

        // Only the slot and limit errors reach this point. They are shown over parent, not over
        // this screen.
        if (error != null && hasListener) {
            MessageDialog.showAlert(error, AlertType.ERROR, parent);
            return;
        }
    }

    /**
     * Reply handler for every session request this screen sends. The image argument must be a
     * CspMessage (or null) and tag must be an Integer, as both are cast without checks. The status
     * field picks success or failure, state picks the flow, and step picks the stage within it.
     * Multi-stage flows send their next request and jump out with break done. Finished flows fall
     * through to the shared save and alert code below the switch.
     */
    public final void onResult(int responseCode, String url, ImageLoader image, Object tag) {
        int success = 1;
        CspMessage map = (CspMessage) image;
        int requestTag = ((Integer) tag).intValue();
        int saved = 0;
        // 1 when the session already handled the response; otherwise it is passed on below
        int consumed;
        done: {
            if (responseCode == 0 && map != null) {
                // A missing or unparsable status is read as 200. For example, a reply with no
                // status counts as a success.
                int code = GraphicsUtil.parseIntOr(map.getStatus(), 200);
                boolean isOk = ImpsClient.isHttpSuccess(code);
                // When the session handles a failing code itself, consumed becomes 1. The switch
                // is then skipped and the reply is not forwarded again at the end.
                if (!isOk && AppController.current.session.handleErrorCode(code, requestTag, map)) {
                    consumed = 1;
                } else {
                    switch (this.state) {
                        // -8 is the rename flow started from state 5. One reply finishes it and
                        // stores the new nickname.
                        case -8:
                            if (isOk) {
                                saved = 1;
                                this.display.session.store.setListNickname(mobileNumber, this.nickname);
                                message = Localization.getFormattedString(1003, new String[]{this.nickname});
                                this.display.session.store.markDirty();
                                break;
                            }
                            success = 0;
                            break;
                        // Accept flow: the step 1 reply (unblockContact) moves the entry and sends
                        // addContact through saveNumber. An ok step 2 reply stores list name and
                        // nickname and drops the pending "?"+number channel.
                        case -7:
                            if (step == 2) {
                                if (!isOk) {
                                    success = 0;
                                    break;
                                }
                                String displayName;
                                if (!GraphicsUtil.isEmpty(this.nickname)) {
                                    displayName = this.nickname;
                                } else {
                                    displayName = mobileNumber;
                                }
                                this.display.session.store.addToGroupByName(mobileNumber, this.listName);
                                this.display.session.store.setListNickname(mobileNumber, this.nickname);
                                message = Localization.getFormattedString(1002, new String[]{displayName});
                                saved = 1;
                                this.display.session.store.markDirty();
                                ChannelManager.removeChannel("?" + mobileNumber);
                                this.display.contactList.rebuildEntries();
                                break;
                            }
                            if (!isOk) {
                                success = 0;
                                break;
                            }
                            // step becomes 2 before saveNumber sends addNickList, so that reply
                            // takes the step 2 branch above. saveNumber can also return without
                            // sending anything, in which case this flow gets no further reply from
                            // it.
                            step++;
                            this.display.session.store.setBlockFlag(mobileNumber, false);
                            saveNumber();
                            // consumed = 0 with break done skips the shared progress, save and
                            // alert handling. The reply is only forwarded to the session at the
                            // end.
                            consumed = 0;
                            break done;
                        // Decline flow: the step 1 reply (queryPending) sends blockContact. An ok
                        // step 2 reply moves the entry with true and drops the "?"+number channel.
                        case -6:
                            if (step == 2) {
                                if (isOk) {
                                    this.display.session.store.setBlockFlag(mobileNumber, true);
                                    this.display.session.store.markDirty();
                                    message = Localization.getFormattedString(1236, new String[]{mobileNumber});
                                    ChannelManager.removeChannel("?" + mobileNumber);
                                    saved = 1;
                                    this.display.contactList.rebuildEntries();
                                    break;
                                }
                                success = 0;
                                break;
                            }
                            if (!isOk) {
                                success = 0;
                                break;
                            }
                            step++;
                            blockContact();
                            consumed = 0;
                            break done;
                        // Three-request flow: step 1 reply sends queryCapabilities, step 2 reply
                        // sends addContact, and an ok step 3 reply files the entry under the cached
                        // user id.
                        case -5:
                            if (step == 3) {
                                if (!isOk) {
                                    success = 0;
                                    break;
                                }
                                this.display.session.store.setBlockFlag(mobileNumber, false);
                                this.display.session.clearEntries(mobileNumber);
                                this.display.session.store.addToGroupByName(mobileNumber, this.display.session.getCachedUserId());
                                this.display.session.store.setListNickname(mobileNumber, this.nickname);
                                this.display.session.store.markDirty();
                                String displayName;
                                if (!GraphicsUtil.isEmpty(this.nickname)) {
                                    displayName = this.nickname;
                                } else {
                                    displayName = mobileNumber;
                                }
                                message = Localization.getFormattedString(1031, new String[]{displayName});
                                saved = 1;
                                break;
                            }
                            if (step != 2) {
                                if (!isOk) {
                                    success = 0;
                                    break;
                                }
                                consumed = 0;
                                step++;
                                queryCapabilities();
                                break done;
                            }
                            if (!isOk) {
                                success = 0;
                                break;
                            }
                            step++;
                            saveNumber();
                            consumed = 0;
                            break done;
                        // Step 1 reply (replaceContact) sends queryPending, step 2 reply sends
                        // blockContact, and an ok step 3 reply moves the entry with true and clears
                        // its session entries.
                        case -4:
                            if (step == 3) {
                                if (isOk) {
                                    this.display.session.store.setBlockFlag(mobileNumber, true);
                                    this.display.session.clearEntries(mobileNumber);
                                    this.display.session.store.markDirty();
                                    String displayName;
                                    if (!GraphicsUtil.isEmpty(this.nickname)) {
                                        displayName = this.nickname;
                                    } else {
                                        displayName = mobileNumber;
                                    }
                                    message = Localization.getFormattedString(1030, new String[]{displayName});
                                    saved = 1;
                                    break;
                                }
                                success = 0;
                                break;
                            }
                            if (step != 2) {
                                if (!isOk) {
                                    success = 0;
                                    break;
                                }
                                consumed = 0;
                                step++;
                                queryPending();
                                break done;
                            }
                            if (!isOk) {
                                success = 0;
                                break;
                            }
                            step++;
                            blockContact();
                            consumed = 0;
                            break done;
                        // -3 is the removal flow from the 104 confirmation. A reply with code 531
                        // is handled like a success here, so the contact is still dropped from the
                        // lists and the session.
                        case -3: {
                            if (!isOk && code != 531) {
                                success = 0;
                                break;
                            }
                            String displayName;
                            if (!GraphicsUtil.isEmpty(this.nickname)) {
                                displayName = this.nickname;
                            } else {
                                displayName = mobileNumber;
                            }
                            saved = 1;
                            message = Localization.getFormattedString(1004, new String[]{displayName});
                            this.display.contactList.removeFromLists(mobileNumber);
                            this.display.session.clearEntries(mobileNumber);
                            this.display.session.store.markDirty();
                            break;
                        }
                        // Add flow started by submitContact or the found-number screen: step 1
                        // reply (unblockContact) sends queryCapabilities, step 2 reply sends addContact,
                        // and an ok step 3 reply stores the normalized number.
                        case -2:
                            if (step == 3) {
                                if (isOk) {
                                    // Normalized once more before the store writes, because
                                    // mobileNumber may have come from a search result or typed
                                    // text with an added domain.
                                    mobileNumber = ImpsClient.normalizeKey(mobileNumber);
                                    this.display.session.store.addToGroupByName(mobileNumber, this.listName);
                                    this.display.session.store.setListNickname(mobileNumber, this.nickname);
                                    this.display.session.store.setBlockFlag(mobileNumber, false);
                                    String displayName;
                                    if (!GraphicsUtil.isEmpty(this.nickname)) {
                                        displayName = this.nickname;
                                    } else {
                                        displayName = mobileNumber;
                                    }
                                    saved = 1;
                                    message = Localization.getFormattedString(1002, new String[]{displayName});
                                    this.display.session.store.markDirty();
                                    break;
                                }
                                success = 0;
                                break;
                            }
                            if (step != 2) {
                                if (!isOk) {
                                    success = 0;
                                    break;
                                }
                                step++;
                                queryCapabilities();
                                consumed = 0;
                                break done;
                            }
                            if (!isOk) {
                                success = 0;
                                break;
                            }
                            step++;
                            consumed = 0;
                            saveNumber();
                            break done;
                        // -1 is the number search started from state 100. The result under key
                        // "SR" is read either as a table (a Vector of row Vectors) or as a single
                        // string.
                        case -1: {
                            Object result = map.get("SR");
                            if (result instanceof Vector) {
                                Vector rows = (Vector) result;
                                if (rows.size() > 0) {
                                    // Takes the first column of the first row. Further rows are
                                    // ignored.
                                    mobileNumber = (String) ((Vector) rows.elementAt(0)).elementAt(0);
                                }
                            }
                            if (result instanceof String) {
                                mobileNumber = (String) result;
                            }
                            // When a number is found, the found screen shows the normalized number
                            // and the searched number. Setting state to 101 makes Dismiss there
                            // start the add flow.
                            if (!GraphicsUtil.isEmpty(mobileNumber)) {
                                MenuScreen foundScreen = new MenuScreen(this);
                                foundScreen.setAutoScroll(false);
                                foundScreen.addItem(FormItem.createPlainItem(foundScreen, Localization.getString(1000)));
                                consumed = 0;
                                String msisdn = ImpsClient.normalizeKey(mobileNumber);
                                foundScreen.addItems(FormItem.wrapText(foundScreen,
                                        Localization.getFormattedString(1095, new String[]{msisdn}),
                                        MenuScreen.getFont(0), -1));
                                foundScreen.addItems(FormItem.wrapText(foundScreen,
                                        Localization.getFormattedString(1096, new String[]{searchNumber}),
                                        MenuScreen.getFont(0), -1));
                                foundScreen.addCommand(MenuScreen.cmdDismiss);
                                foundScreen.setBackCommand(MenuScreen.cmdHelp);
                                ImpsClient.playEventSound((short) 5);
                                ImpsClient.setCurrentScreen(foundScreen);
                                this.state = 101;
                                break done;
                            }
                            MenuScreen alert;
                            if (code != 537) {
                                alert = MenuScreen.createErrorAlert(null, Localization.getString(1094), this);
                            } else {
                                alert = MenuScreen.createErrorAlert(null, Localization.getString(1094), this);
                            }
                            consumed = 0;
                            ImpsClient.setCurrentScreen(alert);
                            // With state 106, Dismiss on the error alert reaches closeForm in
                            // onCommand.
                            this.state = 106;
                            break done;
                        }
                        default:
                            break;
                    }

                    // progressScreen is set whenever a progress screen has been built. Filling the
                    // bar to 100 marks the request finished before the outcome alert replaces the
                    // screen.
                    if (progressScreen != null && MenuScreen.progressBar != null) {
                        MenuScreen.progressBar.setProgressClamped((short) 100);
                    }

                    // saved is set only by finishing branches that wrote the store. Those write
                    // the whole session out with saveAll and refresh the changed contact list
                    // entry under listName.
                    if (success == 1) {
                        if (saved != 0) {
                            this.display.session.saveAll();
                            if (this.display.contactList != null) {
                                this.display.contactList.updateEntry(mobileNumber, this.listName);
                                if (this.state == -8) {
                                    this.display.contactList.resetRefresh();
                                }
                            }
                        }
                        if (hasListener) {
                            BaseScreen nextScreen;
                            // After an accepted request, when integer config 11 is -1, the
                            // address-book picker is offered as the screen behind the info alert.
                            // If openPicker returns null, this screen is used instead.
                            if (this.state == -7) {
                                if (ImpsClient.getIntConfig((short) 11) == -1) {
                                    nextScreen = AddressBookScreen.openPicker(AppController.current, this, this, false);
                                    if (nextScreen == null) {
                                        nextScreen = this;
                                    }
                                } else {
                                    nextScreen = this;
                                }
                            } else {
                                nextScreen = this;
                            }
                            // 107 makes the next dismiss() close the screen, so the outcome alert
                            // is the last step of the flow.
                            this.state = 107;
                            consumed = 0;
                            MessageDialog.showAlert(message, AlertType.INFO, nextScreen);
                        } else {
                            consumed = 0;
                        }
                    } else {
                        if (!SessionTransport.suppressErrors && hasListener) {
                            String text;
                            // Picks the error text. For example, state -2 with code 403 uses the
                            // session's description of 403, state -4 with code 531 uses text 1006,
                            // and state -3 with code 500 uses text 54.
                            if (this.state != -2 && this.state != -7
                                    || code != 754 && code != 531 && code != 403) {
                                if (this.state == -4 && code == 531) {
                                    text = Localization.getString(1006);
                                } else {
                                    text = Localization.getString(54);
                                }
                            } else {
                                text = this.display.session.describeCode(code, (short) 2);
                            }
                            this.state = 107;
                            MessageDialog.showAlert(text, AlertType.ERROR, this);
                        }
                        consumed = 0;
                    }
                }
            } else {
                // A transport failure (non-zero responseCode) or a missing message skips all flow
                // handling, so step and state stay as they were.
                if (hasListener) {
                    MessageDialog.showAlert(Localization.getString(7), AlertType.ERROR, this);
                }
                consumed = 0;
            }
        }

        // Every reply not already taken by handleErrorCode is also given to the session's own
        // handler. A copy of the message is passed, with Integer.MIN_VALUE as the tag in place of
        // the original one.
        if (consumed == 0) {
            if (map != null && map.copy() != null) {
                CspMessage next = map.copy();
                this.display.session.onResult(responseCode, url, next, new Integer(Integer.MIN_VALUE));
            }
        }
    }

    /**
     * Receives the outcome of the confirmation and text-input dialogs. A confirmed answer in state
     * 102, 103, 104 or 5 starts the matching request flow (-4, -5, -3 or -8). Code 108 shows the
     * phone-book list instead. Any other answer, including every cancel, closes the screen.
     */
    public final void onResult(String text, int requestId, int code, boolean confirmed) {
        if (confirmed) {
            // 108 is checked before state, so it wins in any state. The contacts form must already
            // have been stored through setContactsForm, because contactsForm is only shown here.
            if (code == 108) {
                ImpsClient.setCurrentScreen(contactsForm);
                state = 105;
                return;
            }

            if (state == 102) {
                state = -4;
                step = 1;
                ImpsClient.setCurrentScreen(progressScreen = MenuScreen.createProgressScreen(
                        Localization.getString(1022), null, this, true, false));
                // The -4 flow begins with removeNickList. Its reply is step 1 in the network
                // onResult, which then sends queryPending.
                this.display.session.removeNickList(listName, this.nickname, mobileNumber, this, 0, true);
                return;
            }

            if (state == 103) {
                // The slot check is repeated because slots may fill up while the confirmation is
                // open. With no listener, the flow silently does not start.
                if (this.display.session.store.allSlotsFilled()) {
                    if (hasListener) {
                        MessageDialog.showAlert(Localization.getString(1005), AlertType.ERROR, parent);
                        return;
                    }
                } else {
                    state = -5;
                    step = 1;
                    ImpsClient.setCurrentScreen(progressScreen = MenuScreen.createProgressScreen(
                            Localization.getString(1022), null, this, true, false));
                    unblockContact();
                }
                return;
            }

            if (state == 104) {
                state = -3;
                ImpsClient.setCurrentScreen(progressScreen = MenuScreen.createProgressScreen(
                        Localization.getString(1022), null, this, true, false));
                this.display.session.removeNickList(listName, this.nickname, mobileNumber, this, 0, true);
                return;
            }

            if (state == 5) {
                state = -8;
                this.nickname = text;
                ImpsClient.setCurrentScreen(progressScreen = MenuScreen.createProgressScreen(
                        Localization.getString(1022), null, this, true, false));
                // The rename is sent as addNickList with the new nickname on the same list and
                // number.
                this.display.session.addNickList(listName, this.nickname, mobileNumber, this, 0, true);
                return;
            }
        }

        // Reached for an unconfirmed answer and for confirmed answers in states with no branch
        // above.
        closeForm();
    }

    /**
     * Dismiss (cmdDismiss) carries the screen forward according to state. cmdHelp is used as Back
     * on every form here and steps back to the add-method prompt, or from the edit form to the
     * list form. Any command or state without a branch ends at closeForm.
     */
    public final void onCommand(Command command, UiItem item, MenuScreen screen) {
        if (command == MenuScreen.cmdDismiss) {
            if (this.state == 106) {
                closeForm();
                return;
            }
            if (this.state != 4) {
                if (this.state == 8) {
                    acceptRequest();
                    return;
                }
                if (this.state == 9) {
                    declineRequest();
                    return;
                }
                if (this.state == 6) {
                    // Index 0 opens the domain list form, index 1 the number search with hints and
                    // index 2 background phone-book loading. Error text 1099 is shown when none is
                    // selected.
                    if (!addMethodChoice.isSelected(0)) {
                        if (!addMethodChoice.isSelected(1)) {
                            if (addMethodChoice.isSelected(2)) {
                                abortCommand = MenuScreen.cmdHelp;
                                if (!busy) {
                                    ImpsClient.setCurrentScreen(progressScreen = MenuScreen.createProgressScreen(
                                            Localization.getString(25) + " " + Localization.getString(27),
                                            abortCommand, this, true, false));
                                }
                                // While state is 109, cmdHelp cancels the load. The work runs on a
                                // new thread with this screen as both of its arguments.
                                this.state = 109;
                                new Thread(new BaseScreen(this, this)).start();
                                return;
                            }
                            MessageDialog.showAlert(Localization.getString(1099), AlertType.ERROR, this);
                            return;
                        }
                        this.state = 100;
                        ImpsClient.setCurrentScreen(buildSearchForm(true));
                        return;
                    }
                    this.state = 4;
                    buildListForm();
                    ImpsClient.setCurrentScreen(form);
                    return;
                }
                if (this.state == 100) {
                    // The number is trimmed before the lookup, so spaces around it do not make it
                    // count as a new number.
                    this.searchNumber = numberField.getText().trim();
                    if (nameField != null) {
                        this.nickname = nameField.getText().trim();
                    }
                    // findBuddyIndex below 0 means the number is not stored yet. Only then, and only for
                    // a phone number, is the server searched.
                    if (this.display.session.store.findBuddyIndex(this.searchNumber) < 0) {
                        if (GraphicsUtil.isPhoneNumber(this.searchNumber)) {
                            ImpsClient.setCurrentScreen(progressScreen = MenuScreen.createProgressScreen(
                                    Localization.getString(24), null, this, true, false));
                            this.state = -1;
                            this.display.session.requestRange("USER_MOBILE_NUMBER", this.searchNumber, 1, "search", 0, this, 0, true);
                            return;
                        }
                        MessageDialog.showAlert(Localization.getString(1094), AlertType.ERROR, this);
                        return;
                    }
                    MessageDialog.showAlert(Localization.getString(1008), AlertType.ERROR, this);
                    return;
                }
                // A picked phone-book name becomes the nickname and its stored number the search
                // number. The search form is then shown without hints and with a name field, both
                // prefilled. Dismiss with nothing selected does nothing.
                if (this.state == 105) {
                    if (listField.getSelectedIndex() >= 0) {
                        this.nickname = listField.getChoice(listField.getSelectedIndex());
                        // contactsByName is keyed by trimmed display name, so the listed name
                        // finds its number.
                        this.searchNumber = (String) contactsByName.get(this.nickname);
                        this.state = 100;
                        ImpsClient.setCurrentScreen(buildSearchForm(false));
                        return;
                    }
                    return;
                }
                if (this.state == 101) {
                    int noticeShown;
                    // the notice is shown once for phone-number contacts
                    if (GraphicsUtil.isPhoneNumber(mobileNumber) && !ImpsClient.isSettingTrue((short) 51)) {
                        MenuScreen notice = new MenuScreen(this);
                        notice.addItem(FormItem.createPlainItem(notice, Localization.getString(1237)));
                        notice.addItems(FormItem.wrapText(notice,
                                Localization.getFormattedString(1238, new String[]{ImpsClient.getSuperSmsName()}),
                                MenuScreen.getFont(0), -1));
                        notice.addItem(FormItem.createImageItem(notice, ImpsClient.getIconId(5, false), null, true));
                        notice.addItems(FormItem.wrapText(notice, Localization.getString(1239),
                                MenuScreen.getFont(0), -1));
                        notice.addCommand(MenuScreen.cmdDismiss);
                        ImpsClient.setBooleanSetting((short) 51, true);
                        ImpsClient.setCurrentScreen(notice);
                        noticeShown = 1;
                    } else {
                        noticeShown = 0;
                    }
                    if (noticeShown == 0) {
                        this.state = -2;
                        step = 1;
                        ImpsClient.setCurrentScreen(progressScreen = MenuScreen.createProgressScreen(
                                Localization.getString(24), null, this, true, false));
                        unblockContact();
                        return;
                    }
                    return;
                }
                // State 11 is the edit form. Its text is the domain, joined to the address part
                // with "@". For example, abc with domain xyz gives abc@xyz, which is also added to
                // the known domains before submitContact.
                if (this.state == 11) {
                    String domain = addressField.getText();
                    if (!GraphicsUtil.isEmpty(domain)) {
                        mobileNumber = mobileNumber + "@" + domain;
                        ImpsClient.addDomain(mobileNumber);
                        submitContact();
                        return;
                    }
                    MessageDialog.showAlert(Localization.getString(1006), AlertType.ERROR, this);
                    return;
                }
            } else {
                // State 4 is the domain list form. The typed text is trimmed and stripped of any
                // domain before a listed domain is appended.
                mobileNumber = addressField.getText().trim();
                mobileNumber = ImpsClient.stripDomain(mobileNumber);
                int selected = domainChoice.getSelectedIndex();
                if (GraphicsUtil.isEmpty(mobileNumber) || selected == -1) {
                    this.state = 106;
                    MessageDialog.showAlert(Localization.getString(1006), AlertType.ERROR, this);
                    return;
                }
                // the last choice lets the user type the domain
                if (selected + 1 == domainChoice.getChoiceCount()) {
                    this.state = 11;
                    ImpsClient.setCurrentScreen(buildEditForm());
                    return;
                }
                // Only a FormItem source submits. With a null or other item, the code falls
                // through to closeForm.
                if (item != null && item instanceof FormItem) {
                    mobileNumber = ImpsClient.stripDomain(mobileNumber);
                    mobileNumber = mobileNumber + domainChoice.getChoice(selected);
                    submitContact();
                    return;
                }
            }
        } else {
            // okCommand and cancelCommand come only from the state 10 alert. Decline gets a
            // progress screen here because declineRequest does not build one.
            if (command == okCommand) {
                acceptRequest();
                return;
            }
            if (command == cancelCommand) {
                ImpsClient.setCurrentScreen(progressScreen = MenuScreen.createProgressScreen(
                        Localization.getString(1013), null, this, true, false));
                declineRequest();
                return;
            }
            // Back handling: from loading (109) it stops the load, from the edit form (11) it
            // returns to the list form, and from the list, search or phone-book form it returns to
            // the add-method prompt. Anything else falls through to closeForm.
            if (command == MenuScreen.cmdHelp) {
                if (this.state == 109) {
                    cancelled = true;
                    busy = false;
                    this.state = 6;
                    dismiss();
                    return;
                }
                if (this.state == 11) {
                    this.state = 4;
                    dismiss();
                    return;
                }
                if (this.state == 4 || this.state == 100 || this.state == 105) {
                    this.state = 6;
                    dismiss();
                    return;
                }
            }
        }
        closeForm();
    }

    /**
     * Sends addNickList to put mobileNumber on listName, and is used as a later step of the -2, -5
     * and -7 flows. When the number is already on that list, or a phone number matches an entry
     * the store reports as an email address, only an alert is shown and no request is sent.
     */
    private void saveNumber() {
        mobileNumber = ImpsClient.normalizeKey(mobileNumber);
        if (!this.display.session.store.isMemberOfGroup(mobileNumber, listName)) {
            if (GraphicsUtil.isPhoneNumber(mobileNumber)) {
                int index = this.display.session.store.findBuddyIndex(mobileNumber);
                if (this.display.session.store.isEmailAddress(index)) {
                    String existingName = this.display.session.store.getDisplayName(index);

                    if (hasListener) {
                        // The message names the existing entry's display name and the number.
                        MessageDialog.showAlert(Localization.getFormattedString(1008,
                                new String[] {existingName, mobileNumber}),
                                AlertType.ERROR, parent);
                    }

                    return;
                }
            }

            // The reply comes back to the network onResult under the current state and step, which
            // finishes the flow.
            this.display.session.addNickList(listName, nickname, mobileNumber, this, 0, true);
            return;
        }

        if (hasListener) {
            MessageDialog.showAlert(Localization.getString(1008),
                AlertType.ERROR, parent);
        }

        // For an accept whose number is already listed, the pending channel keyed "?" plus the
        // number is still dropped and the contact list rebuilt, because the flow ends here without
        // a step 2 reply.
        if (state == -7) {
            ChannelManager.removeChannel("?" + mobileNumber);
            this.display.contactList.rebuildEntries();
            return;
        }
    }

    /**
     * Starts the -7 flow with unblockContact at step 1, but only while a slot is free. The
     * progress screen is built only when a listener exists.
     */
    private void acceptRequest() {
        if (!this.display.session.store.allSlotsFilled()) {
            state = -7;
            step = 1;
            if (hasListener) {
                ImpsClient.setCurrentScreen(progressScreen = MenuScreen.createProgressScreen(
                        Localization.getString(1022), null, this, true, false));
            }
            unblockContact();
            return;
        }
        if (hasListener) {
            MessageDialog.showAlert(Localization.getString(1005), AlertType.ERROR, parent);
        }
    }

    /**
     * Starts the -6 flow with queryPending at step 1. Unlike accept, there is no slot check and no
     * progress screen of its own.
     */
    private void declineRequest() {
        state = -6;
        step = 1;
        queryPending();
    }

    /**
     * The progress screen is shown and the -2 flow is armed before the duplicate check. A number
     * already in the store swaps the progress screen for an error alert and sets state 106, so
     * that alert's Dismiss closes the screen.
     */
    private void submitContact() {
        ImpsClient.setCurrentScreen(progressScreen = MenuScreen.createProgressScreen(
                Localization.getString(24), null, this, true, false));
        step = 1;
        state = -2;
        if (this.display.session.store.indexOfBuddy(mobileNumber) > -1) {
            MenuScreen alert = MenuScreen.createErrorAlert(null, Localization.getString(1008), this);
            state = 106;
            ImpsClient.setCurrentScreen(alert);
            if (progressScreen != null && MenuScreen.progressBar != null) {
                MenuScreen.progressBar.setProgressClamped((short) 100);
                return;
            }
        } else {
            unblockContact();
        }
    }

    /**
     * Builds the form where the user types a domain. Anything from the first "@" on is cut from
     * mobileNumber first, so abc@xyz becomes abc. The field label is then abc@ and the field
     * starts empty.
     */
    private MenuScreen buildEditForm() {
        MenuScreen editForm = new MenuScreen(this);
        editForm.setAutoScroll(false);
        editForm.addItem(FormItem.createPlainItem(editForm, Localization.getString(1000)));
        int at = mobileNumber.indexOf("@");
        if (at != -1) {
            mobileNumber = mobileNumber.substring(0, at);
        }
        addressField = FormItem.createTextField(editForm, mobileNumber + "@", "", TextField.EMAILADDR, 20);
        editForm.addItem(addressField);
        editForm.addCommand(MenuScreen.cmdDismiss);
        backCommand = MenuScreen.cmdHelp;
        editForm.setBackCommand(backCommand);
        return editForm;
    }

    /**
     * withHints is true when reached from the add-method prompt, where two hint texts follow the
     * number field. It is false when reached from the phone-book list, where a nickname field
     * prefilled from nickname follows instead.
     */
    private MenuScreen buildSearchForm(boolean withHints) {
        MenuScreen searchForm = new MenuScreen(this);
        searchForm.setAutoScroll(false);
        searchForm.addItem(FormItem.createPlainItem(searchForm, Localization.getString(1000)));
        numberField = FormItem.createTextField(searchForm, Localization.getString(1090), searchNumber, TextField.SENSITIVE, 18);
        numberField.inputMode = 3;
        searchForm.addItem(numberField);
        if (withHints) {
            searchForm.addItems(FormItem.wrapText(searchForm, Localization.getString(1091),
                    MenuScreen.getFont(0), -1));
            searchForm.addItems(FormItem.wrapText(searchForm, Localization.getString(1092),
                    MenuScreen.getFont(0), -1));
        } else {
            nameField = FormItem.createTextField(searchForm, Localization.getString(1012), nickname, TextField.ANY, 30);
            searchForm.addItem(nameField);
        }
        searchForm.addCommand(MenuScreen.cmdDismiss);
        searchForm.setBackCommand(MenuScreen.cmdHelp);
        return searchForm;
    }

    /**
     * The domain choices are the client's domain list plus one final entry that opens the edit
     * form for a typed domain. With an empty domain list, that extra entry is the only choice and
     * starts selected. listName is reset to the store's first group, so adds from this form go to
     * that list.
     */
    private MenuScreen buildListForm() {
        form = new MenuScreen(this);
        form.setAutoScroll(false);
        form.addItem(FormItem.createPlainItem(form, Localization.getString(1000)));
        addressField = (FormItem) MessageDialog.createItem(form, Localization.getString(1011), mobileNumber);
        form.addItem(addressField);
        String[] domains = ImpsClient.getDomainList();
        // One slot larger so the extra choice can be placed after the copied domains. onCommand
        // detects it as selected + 1 == getChoiceCount().
        String[] choices = new String[domains.length + 1];
        System.arraycopy(domains, 0, choices, 0, domains.length);
        choices[domains.length] = Localization.getString(1219);
        domainChoice = FormItem.createChoiceGroup(form, null, ChoiceGroup.EXCLUSIVE, choices);
        domainChoice.setChoice(0, true);
        form.addItem(domainChoice);
        listName = this.display.session.store.getGroupNames()[0];
        form.addCommand(MenuScreen.cmdDismiss);
        listBackCommand = MenuScreen.cmdHelp;
        form.setBackCommand(listBackCommand);
        // Scrolls to the address field so the form opens on the input.
        form.scrollToItem(addressField);
        return form;
    }

    /**
     * Each of these request helpers passes this screen as the callback, so its reply is handled in
     * the network onResult under the state and step set before the call.
     */
    private void blockContact() {
        this.display.session.sendDestFlagged(mobileNumber, this, 0, true);
    }

    private void unblockContact() {
        this.display.session.sendDestUnflagged(mobileNumber, this, 0, true);
    }

    private void queryCapabilities() {
        this.display.session.sendSetting(mobileNumber, false, this, 0, true);
    }

    /**
     * The current screen is shown again only for a screen opened with a listener. parent is cleared
     * in both cases.
     */
    private void closeForm() {
        if (hasListener) {
            this.display.dismiss();
        }

        this.parent = null;
    }

    private void queryPending() {
        this.display.session.sendOption(mobileNumber, false, this, 0, true);
    }

    /**
     * These static methods give other classes read and write access to the loading fields. Each
     * setter returns the value it stored, so it can be used inside an expression.
     */
    public static final boolean isBusy(ContactPickerScreen screen) {
        return screen.busy;
    }

    public static final String[] setContactNames(ContactPickerScreen screen, String[] contactNames) {
        screen.contactNames = contactNames;
        return contactNames;
    }

    public static final MenuScreen getContactsForm(ContactPickerScreen screen) {
        return screen.contactsForm;
    }

    public static final String[] getContactNames(ContactPickerScreen screen) {
        return screen.contactNames;
    }

    public static final FormItem getContactList(ContactPickerScreen screen) {
        return screen.listField;
    }

    public static final boolean isCancelled(ContactPickerScreen screen) {
        return screen.cancelled;
    }

    public static final FormItem setContactList(ContactPickerScreen screen, FormItem listField) {
        screen.listField = listField;
        return listField;
    }

    public static final MenuScreen setContactsForm(ContactPickerScreen screen, MenuScreen contactsForm) {
        screen.contactsForm = contactsForm;
        return contactsForm;
    }

    public static final short setState(ContactPickerScreen screen, short state) {
        screen.state = state;
        return state;
    }

    public static final boolean setBusy(ContactPickerScreen screen, boolean busy) {
        screen.busy = busy;
        return busy;
    }

    public static final boolean setCancelled(ContactPickerScreen screen, boolean cancelled) {
        screen.cancelled = cancelled;
        return cancelled;
    }

    /**
     * Reads every contact list into contactsByName, keyed by trimmed name, and returns those
     * names in Hashtable order, which is unsorted. A SecurityException or an empty result gives
     * null. Setting cancelled stops the read early, and the names gathered so far are still
     * returned.
     */
    public static final String[] loadContacts(ContactPickerScreen screen) {
        String[] listNames;
        try {
            // When the platform refuses address-book access, this is treated as having no lists,
            // and null is returned.
            listNames = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
        } catch (SecurityException e) {
            listNames = null;
        }
        // Reuses the table but clears it, so names from an earlier load do not survive.
        if (screen.contactsByName == null) {
            screen.contactsByName = new Hashtable();
        } else {
            screen.contactsByName.clear();
        }
        if (listNames != null) {
            for (int i = 0; i < listNames.length; i++) {
                PIMList list = null;
                if (!GraphicsUtil.isEmpty(listNames[i])) {
                    Enumeration items;
                    PIMList opened;
                    try {
                        // Each named list is opened read-only. If opening or reading its items
                        // throws, items becomes null. opened then takes the value of list, which
                        // holds the handle when opening worked, so that handle is still closed
                        // below.
                        opened = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listNames[i]);
                        if (opened != null) {
                            list = opened;
                            items = opened.items();
                        } else {
                            items = null;
                        }
                    } catch (Exception e) {
                        items = null;
                        opened = list;
                    }
                    if (opened != null && items != null) {
                        // a number with one of these attributes is taken at once
                        int[] preferred = new int[4];
                        preferred[0] = Contact.ATTR_MOBILE;
                        preferred[1] = Contact.ATTR_PREFERRED;
                        preferred[2] = Contact.ATTR_SMS;
                        preferred[3] = 115;
                        while (items.hasMoreElements() && !screen.cancelled) {
                            PIMItem item = (Contact) items.nextElement();
                            String name = null;
                            // The nickname is preferred as the display name, and the formatted
                            // name is used only when no nickname value exists.
                            if (item.getPIMList().isSupportedField(Contact.NICKNAME) && item.countValues(Contact.NICKNAME) > 0) {
                                name = item.getString(Contact.NICKNAME, 0);
                            } else if (item.getPIMList().isSupportedField(Contact.FORMATTED_NAME) && item.countValues(Contact.FORMATTED_NAME) > 0) {
                                name = item.getString(Contact.FORMATTED_NAME, 0);
                            }
                            String lastNumber = null;
                            String number;
                            // Picks one number per contact, and only when it has both a phone
                            // value and a formatted name. The first phone value carrying any of
                            // the preferred attributes the list supports is kept at once.
                            // Otherwise the last value is used. For example, values [home, mobile]
                            // give mobile, and [home, work] with no preferred attribute give work.
                            // An exception keeps the last value read so far.
                            found: {
                                try {
                                    int numberCount = item.countValues(Contact.TEL);
                                    int nameCount = item.countValues(Contact.FORMATTED_NAME);
                                    if (numberCount > 0 && nameCount > 0) {
                                        item.getString(Contact.FORMATTED_NAME, 0);
                                        for (int j = 0; j < numberCount; j++) {
                                            int attributes = item.getAttributes(Contact.TEL, j);
                                            number = item.getString(Contact.TEL, j);
                                            for (int a = 0; a < preferred.length; a++) {
                                                if (opened.isSupportedAttribute(Contact.TEL, preferred[a])
                                                        && (attributes & preferred[a]) != 0) {
                                                    break found;
                                                }
                                            }
                                            lastNumber = number;
                                        }
                                        number = lastNumber;
                                    } else {
                                        number = null;
                                    }
                                } catch (Exception e) {
                                    number = lastNumber;
                                }
                            }
                            // Contacts without a name or number are skipped. Two contacts with the
                            // same trimmed name keep only the number of the one read later.
                            if (!GraphicsUtil.isEmpty(name) && !GraphicsUtil.isEmpty(number)) {
                                screen.contactsByName.put(name.trim(), number);
                            }
                        }
                    }
                    // Every opened list is closed, and errors during close are ignored.
                    if (opened != null) {
                        try {
                            opened.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // The names are copied in the table's key order. A table that stays empty gives null.
            if (screen.contactsByName != null) {
                int size = screen.contactsByName.size();
                if (size > 0) {
                    String[] names = new String[size];
                    int index = 0;
                    Enumeration keys = screen.contactsByName.keys();
                    while (keys.hasMoreElements()) {
                        names[index] = (String) keys.nextElement();
                        index++;
                    }
                    return names;
                }
            }
        }
        return null;
    }

    /**
     * Sorts the names in place and returns false instead of throwing. For example, a null array or
     * a null element makes compareTo throw, and false is returned. An empty array returns true.
     */
    public static final boolean trySortContacts(ContactPickerScreen parent, String[] contactNames) {
        MenuScreen m = parent.form;
        try {
            parent.quickSort(contactNames, 0, contactNames.length - 1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Recursive quicksort over the inclusive range p to r, using String.compareTo, which orders by
     * char values, so "Z" comes before "a". Setting cancelled stops the partition loops, and the
     * order is then not guaranteed.
     */
    private void quickSort(String[] contactNames, int p, int r) {
        if (p < r) {
            // A two-element range is handled with a single compare. Equal strings are swapped too,
            // which leaves the order the same.
            if (p == r - 1) {
                if (contactNames[p].compareTo(contactNames[r]) >= 0) {
                    String tmp = contactNames[p];
                    contactNames[p] = contactNames[r];
                    contactNames[r] = tmp;
                }
            } else {
                // The middle element is the pivot and is parked at r. Tracing ["c","a","b"]: x =
                // "a", the array becomes ["c","b","a"], j moves down to 0, and the final swaps
                // give ["a","b","c"].
                String x = contactNames[(p + r) / 2];
                contactNames[(p + r) / 2] = contactNames[r];
                int i = p;
                int j = r;
                contactNames[r] = x;
                // i moves right past elements not above x, and j moves left past elements not
                // below x. Out-of-place pairs are swapped until the two indexes meet.
                while (i < j && !cancelled) {
                    while (contactNames[i].compareTo(x) <= 0 && i < j) {
                        i++;
                    }
                    while (x.compareTo(contactNames[j]) <= 0 && i < j) {
                        j--;
                    }
                    if (i < j) {
                        String tmp = contactNames[i];
                        contactNames[i] = contactNames[j];
                        contactNames[j] = tmp;
                    }
                }
                // Moves the pivot into the meeting point. The parts left of i and right of j are
                // then sorted recursively.
                contactNames[r] = contactNames[j];
                contactNames[j] = x;
                quickSort(contactNames, p, i - 1);
                quickSort(contactNames, j + 1, r);
            }
        }
    }
}
