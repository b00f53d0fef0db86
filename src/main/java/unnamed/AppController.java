/*
 * Runs the MIDlet's startup, phone-number registration, presence-text and update-notification
 * flows, and is the menu callback and selection listener for every screen it builds. The static
 * screenState records which flow screen is active: createCurrentScreen turns it back into a
 * screen, and onCommand branches first on that state and then on which command was pressed.
 * dispatch stores each request array in currentArgs, and the kind in element 0 of that array
 * decides how dismiss, showMessage and onProgress behave. Settings are read and written through
 * ImpsClient numeric keys, and saveSettings is called after each change. The constructor fills the
 * statics current, midlet and mainInstance, and init creates the session, commands and channel
 * store that later calls use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class AppController implements MenuCallback, SelectionListener {

    /**
     * Set by init; onCommand treats it like MenuScreen.cmdBack, as a back or navigation press.
     */
    private static Command selectCommand;
    private static Command backButtonCommand;
    public FormItem phoneField;
    public SessionClient session;
    public FormItem pendingTextField;
    public FormItem nameField;
    public FormItem choiceList;
    public static AppController current;
    /**
     * Follow-up request held by processUrgency and replayed through session.handleCallback once
     * the update notice is declined; onConfirm(false) clears it.
     */
    private Object[] pendingArgs;
    /**
     * Pending update record from ImpsClient.getOtauPending: [0] client id, [1] message, [2]
     * download url, [3] reminder time in milliseconds as a string, [4] urgency. processUrgency
     * fills it and onConfirm(false) stores and clears it.
     */
    private String[] pendingParams;
    /**
     * processUrgency saves screenState here so that onConfirm(false) can return to the interrupted
     * screen; back in state 6 also restores it.
     */
    public static int previousState;
    /**
     * Number shown on the default-number form (from setting 143) or the presence-text form (from
     * setting 101); startNewAccount builds the new login id from it.
     */
    public static String pendingValue;
    public static AppController mainInstance;
    public FileBrowserScreen contactList;
    public MenuScreen mainForm;
    public MenuScreen retryForm;
    public MenuScreen choiceForm;
    /**
     * The progress screen currently receiving onProgress updates; it is null when no progress
     * screen is active.
     */
    private MenuScreen activeForm;
    public FormItem menuItem;
    public Command feedbackCommand;
    public Command downloadCommand;
    public Command dismissCommand;
    public Command infoCommand;
    public Command nextCommand;
    public Command startCommand;
    public Command closeCommand;
    public Command okCommand;
    public Command otherNumberCommand;
    public static Command updateCommand;
    public Command contactCommand;
    public Command supportCommand;
    public Command requestClientCommand;
    private Command retryCommand;
    public static Command detailsCommand;
    public static Command cancelCommand;
    public static Command laterCommand;
    public Command continueCommand;
    public Command doneCommand;
    public static Command errorOkCommand;
    /**
     * Url read by the detailsCommand branch of onCommand; setPendingUrl replaces it only when the
     * accompanying text is non-empty.
     */
    private static String pendingUrl;
    /**
     * Last request passed to dispatch or set by resetArgs. dismiss, showMessage and onProgress
     * read currentArgs[0] without a null check, so one of those two methods must have run first.
     */
    public Object currentArgs[];
    public PushListener pushListener;
    /**
     * States used in this class: 2 login progress, 3 contact list, 10 registration form, 14 number
     * entry, 16 number entry after a rejected number, 17 number choice, 18 number choice after a
     * rejected number, 19 presence text, 20 client request notice, 21 default form, 48 to 51
     * update notices, 52 quota alert.
     */
    public static int screenState;

    /**
     * Applied as the network configuration at the start of start(), before the configuration named
     * by setting 0 is known to be usable.
     */
    private static final String initKey = ImpsClient.DEFAULT_NAMES[0];
    public static MIDlet midlet;

    /**
     * Shows the number from setting 143 with its domain stripped and its key normalized.
     * startCommand continues with that number through startNewAccount, and otherNumberCommand
     * opens the manual entry form.
     */
    public final void showDefaultNumberForm() {
        clearProgress();
        MenuScreen menuscreen = new MenuScreen(this);
        menuscreen.resetFocus();
        menuscreen.addItem(FormItem.createPlainItem(menuscreen, Localization.getString(1100)));
        menuscreen.setLockedScroll(true);
        // Stored so that startNewAccount can later derive the login id from the same value.
        pendingValue = ImpsClient.getStringSetting((short) 143);
        menuscreen.addItems(FormItem.wrapText(menuscreen, Localization.getFormattedString(1101, new String[]{ImpsClient.normalizeKey(ImpsClient.stripDomain(pendingValue)), ImpsClient.getSuperSmsName()}), null, -1));
        startCommand = menuscreen.addCommand(menuscreen.createPrimaryCommand(18));
        otherNumberCommand = menuscreen.addCommand(menuscreen.createSecondaryCommand(1114));
        ImpsClient.setCurrentScreen(menuscreen);
    }

    /**
     * State 14 form for typing a number. Config 146 gives both the field's maximum length and the
     * count shown in the instruction text, so the two always agree.
     */
    public final void showNumberEntryForm() {
        screenState = 14;
        retryForm = new MenuScreen(this);
        retryForm.setAutoScroll(false);
        retryForm.resetFocus();
        int length = ImpsClient.getIntConfig((short) 146);
        retryForm.addItem(FormItem.createPlainItem(retryForm, Localization.getString(1102)));
        retryForm.addItems(FormItem.wrapText(retryForm, Localization.getFormattedString(1103, new String[]{String.valueOf(length)}), null, -1));

        phoneField = FormItem.createTextField(retryForm, "", "", 1, length);
        retryForm.addItem(phoneField);
        // With fewer than two domains the fixed suffix from setting 140 is shown after the field;
        // the nextCommand branch of onCommand appends that same suffix to the typed id.
        if (ImpsClient.getDomainList().length < 2) {
            FormItem formitem = FormItem.createStringItem(retryForm, ImpsClient.getStringSetting((short) 140), false, true);
            retryForm.addItem(formitem);
        }
        retryForm.setBackCommand(MenuScreen.cmdBack);
        // nextCommand is kept as a field so that showNumberChoiceForm can add the same command
        // object again.
        nextCommand = retryForm.addCommand(retryForm.createPrimaryCommand(18));
        ImpsClient.setCurrentScreen(retryForm);
    }

    /**
     * State 17 form that offers both a free-text field and a single-choice list of the numbers in
     * choices, each with its domain stripped and its key normalized. readUserId prefers the typed
     * text over the list selection. Its back command is stored as doneCommand, which returns to
     * the number entry form.
     */
    public final synchronized void showNumberChoiceForm(Vector choices) {
        screenState = 17;
        choiceForm = new MenuScreen(this);
        choiceForm.setAutoScroll(false);
        choiceForm.resetFocus();
        choiceForm.addItem(FormItem.createPlainItem(choiceForm, Localization.getString(1102)));
        nameField = FormItem.createInputField(choiceForm, "", "", ImpsClient.getIntConfig((short) 146));
        choiceForm.addItem(nameField);
        choiceForm.addItems(FormItem.wrapText(choiceForm, Localization.getString(1104), null, -1));
        String numbers[] = new String[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            numbers[i] = ImpsClient.normalizeKey(ImpsClient.stripDomain((String) choices.elementAt(i)));
        }

        choiceList = FormItem.createChoiceGroup(choiceForm, "", 1, numbers);
        choiceForm.addItem(choiceList);
        doneCommand = choiceForm.setBackCommand(MenuScreen.cmdBack);
        // The primary command is created only if showNumberEntryForm has not run yet. Otherwise
        // the existing command object is added again, and the value that addCommand returns is
        // kept as continueCommand.
        if (nextCommand == null) {
            nextCommand = choiceForm.addCommand(choiceForm.createPrimaryCommand(18));
        } else {
            continueCommand = choiceForm.addCommand(nextCommand);
        }
        ImpsClient.setCurrentScreen(choiceForm);
    }

    /**
     * State 19 form for presence text, prefilled with the local part of setting 101 and limited to
     * config 147 characters. okCommand sends the typed text and closeCommand sends an empty one;
     * both go through setStatus with request id -2147483645.
     */
    public final void showStatusTextForm() {
        MenuScreen menuscreen = new MenuScreen(this);
        menuscreen.setAutoScroll(false);
        menuscreen.resetFocus();
        menuscreen.addItem(FormItem.createPlainItem(menuscreen, Localization.getString(1112)));
        menuscreen.addItems(FormItem.wrapText(menuscreen, Localization.getString(1113), null, -1));
        pendingValue = ImpsClient.getLocalPart(ImpsClient.stripDomain(ImpsClient.getStringSetting((short) 101)));
        pendingTextField = FormItem.createInputField(menuscreen, "", pendingValue, ImpsClient.getIntConfig((short) 147));
        menuscreen.addItem(pendingTextField);
        okCommand = menuscreen.addCommand(menuscreen.createPrimaryCommand(18));
        closeCommand = menuscreen.setBackCommand(menuscreen.createSecondaryCommand(49));
        screenState = 19;
        ImpsClient.setCurrentScreen(menuscreen);
        // Copies the current login id (setting 101) into setting 46 and persists it as soon as the
        // form is shown, before anything is submitted.
        ImpsClient.setStringSetting((short) 46, ImpsClient.getStringSetting((short) 101));
        ImpsClient.saveSettings();
    }

    /**
     * State 21 screen with a 32 by 32 image item. supportCommand opens a gallery with the url from
     * setting 148, and feedbackCommand, which is also the back command, loads the feedback url and
     * moves on to the contact list.
     */
    public final void showDefaultForm() {
        screenState = 21;
        MenuScreen menuscreen = new MenuScreen(this);
        menuscreen.setAutoScroll(false);
        menuscreen.resetFocus();
        menuscreen.addItem(FormItem.createPlainItem(menuscreen, Localization.getString(69)));
        int size = 32;
        FormItem formitem = FormItem.createWithImage(menuscreen, "default", "default", "", false, true, true, size, size);
        menuscreen.addItem(formitem);
        supportCommand = menuscreen.addCommand(menuscreen.createPrimaryCommand(68));
        feedbackCommand = menuscreen.setBackCommand(menuscreen.createSecondaryCommand(14));
        ImpsClient.setCurrentScreen(menuscreen);
    }

    /**
     * When SessionTransport denies access, an error screen is shown. Its OK command disconnects and
     * shuts down.
     */
    private boolean checkAccess() {
        try {
            SessionTransport.checkAccess();
            return true;
        } catch (SecurityException denied) {
            // The error screen uses mainInstance as its callback, so its OK command reaches the
            // main controller's onCommand.
            MenuScreen menuscreen = new MenuScreen(mainInstance);
            menuscreen.addItem(FormItem.createPlainItem(menuscreen, Localization.getString(1070)));
            menuscreen.addItems(FormItem.wrapText(menuscreen, Localization.getString(1244), null, -1));
            errorOkCommand = menuscreen.addCommand(menuscreen.createPrimaryCommand(18));
            ImpsClient.setCurrentScreen(menuscreen);
        }
        // Reached only after SecurityException was caught and the error screen was shown.
        return false;
    }

    /**
     * Switches the network configuration to setting 0 before building the screen, and reads the
     * version from the static midlet, so the constructor must have run. updateCommand is the
     * command created by init, and it is added only when withUpdate is set and a pending client id
     * exists that differs from setting 134.
     */
    public static final MenuScreen createAboutForm(MenuCallback menucallback, boolean withUpdate, Command command, Command cancel) {
        ImpsClient.changeNetworkConfig(ImpsClient.getStringSetting((short) 0));
        MenuScreen menuscreen = new MenuScreen(menucallback);
        menuscreen.drawItems = false;
        menuscreen.addItem(FormItem.createImageItem(menuscreen, 983040, "", true));
        menuscreen.addItems(FormItem.wrapText(menuscreen, "Powered by Acme", MenuScreen.getFont(1), -1));
        menuscreen.addItems(FormItem.wrapText(menuscreen, "CERTIFICATION CAND.", null, -1));
        menuscreen.addItems(FormItem.wrapText(menuscreen, Localization.getFormattedString(61, new String[]{midlet.getAppProperty("MIDlet-Version")}), null, -1));
        menuscreen.addItems(FormItem.wrapText(menuscreen, Localization.getFormattedString(1232, new String[]{ImpsClient.getSuperSmsName()}), null, -1));
        menuscreen.addCommand(command);
        menuscreen.setBackCommand(cancel);
        if (withUpdate) {
            String pendingClientId = ImpsClient.getOtauPending()[0];
            if (!GraphicsUtil.isEmpty(pendingClientId) && !pendingClientId.equals(ImpsClient.getStringSetting((short) 134))) {
                menuscreen.addCommand(updateCommand);
            }
        }
        return menuscreen;
    }

    /**
     * Chooses between a direct login and the full registration flow. Every exception ends the
     * method without further action.
     */
    public final synchronized void start() {
        try {
            ImpsClient.changeNetworkConfig(initKey);
            String account = ImpsClient.getStringSetting((short) 3);
            String target = ImpsClient.getStringSetting((short) 101);
            int presence = ImpsClient.getIntConfig((short) 107);
            // When setting 50 is set the stored account is ignored and the registration path is
            // taken; processUrgency sets 50 for urgent and forced updates.
            if (ImpsClient.isSettingTrue((short) 50)) {
                account = "";
            }
            // A direct login needs an account (setting 3), a login id (setting 101) and config 107
            // equal to 5. If any of these is missing, init runs and continueStartup decides the
            // next screen.
            if (GraphicsUtil.isEmpty(account) || GraphicsUtil.isEmpty(target) || presence != 5) {
                init();
                continueStartup();
                return;
            }
            ImpsClient.changeNetworkConfig(ImpsClient.getStringSetting((short) 0));
            init();
            if (checkAccess()) {
                // The progress screen is shown at 25 percent before loginToSSGP and moved to 99
                // percent after it returns, so the user sees progress while the call is running.
                BaseCanvas basecanvas = showProgress(Localization.getString(25), false, true);
                onProgress(25, Localization.getString(1074));
                ImpsClient.setCurrentScreen(basecanvas);
                session.loginToSSGP(account);
                onProgress(99, Localization.getString(1074));
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Releases resources in a fixed order: the session is disconnected and its transport closed,
     * then the controller's references are cleared and the channel store is released and flushed,
     * and only then is the MIDlet destroyed. If any step throws, the trace is printed and
     * notifyDestroyed is skipped.
     */
    public final void exit() {
        try {
            if (session != null) {
                session.connect(false);
                SessionTransport.forSession(session).close();
            }
            if (mainInstance != null) {
                AppController controller = mainInstance;
                controller.clearProgress();
                controller.contactList = null;
                controller.session = null;
                // This store is created by init; flushing ChannelManager follows its release.
                if (SavedListPage.store != null) {
                    SavedListPage.store.release();
                    ChannelManager.flush();
                }
            }
            if (midlet != null) {
                midlet.notifyDestroyed();
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Picks a login request kind. A user without a change gives kind 1 with a follow-up kind-26
     * request that shows a confirmation dialog; a changed user gives kind 6; no user gives kind 2
     * with empty user and group. For example, sendRequest(id, pw, true) dispatches {6, id, pw,
     * url, TRUE, null, null}, and dispatch passes pw on to startLogin.
     */
    public final void sendRequest(String user, String group, boolean changed) {
        boolean hasUser = !GraphicsUtil.isEmpty(user);
        GraphicsUtil.isEmpty(group);
        String url = ImpsClient.getStringSetting((short) 0);
        if (hasUser) {
            if (!changed) {
                Object next[] = new Object[] {new Short((short) 26)};
                mainInstance.dispatch(AppController.buildRequest((short) 1, user, group, url, true, next, null));
                return;
            }
            mainInstance.dispatch(AppController.buildRequest((short) 6, user, group, url, true, null, null));
            return;
        }
        mainInstance.dispatch(AppController.buildRequest((short) 2, "", "", url, true, null, null));
    }

    /**
     * Builds a kind-4 request of seven elements: [1] url, [2] target, [3] direct as a Boolean, [4]
     * follow-up request, and [5] and [6] both "T" when marked, null otherwise. dispatch hands the
     * whole array to DocumentPage.
     */
    public static final Object[] buildArgs(String url, String target, boolean direct, Object next[], boolean marked) {
        Object request[] = new Object[7];
        request[0] = new Short((short) 4);
        request[1] = url;
        request[3] = new Boolean(direct);
        request[2] = target;
        request[4] = next;
        if (marked) {
            request[5] = "T";
            request[6] = "T";
        } else {
            request[5] = null;
            request[6] = null;
        }
        return request;
    }

    /**
     * Request layout shared by login kinds: [0] kind, [1] user, [2] group (used as the password),
     * [3] url, [4] flag, [5] follow-up request, [6] extra.
     */
    public static final Object[] buildRequest(short kind, String user, String group, String url, boolean flag, Object next[], Object extra[]) {
        return (new Object[]{new Short(kind), user, group, url, new Boolean(flag), next, extra});
    }

    /**
     * For a kind-0 request, dispatch only calls dismiss on the listener in element 1.
     */
    public static final Object[] buildRequestFor(SelectionListener selectionlistener) {
        return (new Object[]{new Short(((short) (0))), selectionlistener});
    }

    /**
     * For a kind-3 request, dispatch shows the contact list, creating it if needed.
     */
    public static final Object[] buildQuitRequest() {
        return (new Object[]{new Short(((short) (3)))});
    }

    /**
     * Clears any progress screen and then routes the session's result. Action 0 shows the
     * presence-text form when setting 49 is set and the contact list otherwise; 1 shows the
     * default-number form; 2 shows the number choices carried in data as a Vector. Other values do
     * nothing.
     */
    public final void onAction(int action, Object data) {
        clearProgress();
        switch (action) {
            case 0:
                // Setting 49 is set by startNewAccount and cleared by setStatus once text is sent,
                // so the presence-text form appears only for an account that has just been
                // created.
                if (ImpsClient.isSettingTrue((short) 49)) {
                    showStatusTextForm();
                    return;
                }
                mainInstance.dispatch(AppController.buildQuitRequest());
                // The quit request dispatched just before creates contactList when it is null, so
                // this call has a target.
                contactList.dismiss();
                break;
            case 1:
                showDefaultNumberForm();
                break;
            case 2:
                showNumberChoiceForm((Vector) data);
                break;
            default:
                break;
        }
        return;
    }

    /**
     * The session is created only once and kept across calls, while the commands and the "HST"
     * channel store, sized by configs 18 and 20, are rebuilt on each call. Both start paths call
     * this before the session is used.
     */
    public final void init() {
        ImpsClient.initSettings(2);
        if (session == null) {
            session = new SessionClient(this);
        }

        backButtonCommand = MenuScreen.cmdBack;

        selectCommand = new Command(Localization.getString(13), 1, 2);
        detailsCommand = new Command(Localization.getString(19), 4, 2);
        new Command(Localization.getString(14), 1, 1);
        cancelCommand = new Command(Localization.getString(18), 4, 1);
        updateCommand = new Command("Update", 4, 1);
        SavedListPage.store = new ChannelStore("HST", ImpsClient.getIntConfig((short) 18), ImpsClient.getIntConfig((short) 20), true);
        ChannelManager.init();
    }

    /**
     * Both arguments are ignored; the login restarts with setting 102 as the password and kind 1.
     */
    public final void onRetry(String title, String text) {
        session.startLogin(ImpsClient.getStringSetting((short) 102), 1);
    }

    /**
     * Waits for any running session worker to finish and then picks the next startup step. Config
     * 142 equal to 1 shows the client request notice; otherwise config 127 equal to 1 shows the
     * registration form; otherwise, if access is granted, a login with settings 101 and 102 is
     * sent. The commands on those screens set 142 or 127 to 2 and call this method again, which
     * moves on to the next step.
     */
    public final void continueStartup() {
        try {
            if (session.worker != null) {
                session.worker.join();
            }
        } catch (InterruptedException ignored) {
        }
        if (ImpsClient.getIntConfig((short) 142) == 1) {
            screenState = 20;
            MenuScreen menuscreen = new MenuScreen(this);
            menuscreen.addItems(FormItem.wrapText(menuscreen, Localization.getFormattedString(1199, new String[]{ImpsClient.getSuperSmsName(), Localization.getString(1072)}), null, -1));
            requestClientCommand = menuscreen.addCommand(menuscreen.createPrimaryCommand(18));
            contactCommand = menuscreen.setBackCommand(menuscreen.createSecondaryCommand(1213));
            screenState = 20;
            ImpsClient.setCurrentScreen(menuscreen);
        } else if (ImpsClient.getIntConfig((short) 127) == 1) {
            screenState = 10;
            showRegistrationForm();
        } else if (checkAccess()) {
            sendRequest(ImpsClient.getStringSetting((short) 101), ImpsClient.getStringSetting((short) 102), false);
        }
    }

    /**
     * Shows the alert for 1500 ms with the most recently constructed controller as its callback.
     */
    public static final void showAlert(String text, AlertType alerttype) {
        MessageDialog.showMessage(null, text, alerttype, 1500, current);
    }

    /**
     * Handles a failed login reply: the contact list is dropped and the session reconnected. Code
     * 490 sets state 52 and asks a yes/close question, where yes in state 52 calls continueStartup
     * again. Any other code shows an error message.
     */
    public final void onError(ImageLoader reply, int code) {
        contactList = null;
        session.connect(true);
        boolean quotaExceeded = 490 == code;
        if (quotaExceeded) {
            screenState = 52;
        }
        CspMessage req = (CspMessage) reply;

        String msg = session.describeResult(code, req.getSecondaryStatus(), (short) 6);

        // Show unknown message in case of empty text
        if (GraphicsUtil.isEmpty(msg)) {
            msg = Localization.getString(7);
        }

        // This overwrites element 0 of the array last passed to dispatch, so the next dismiss
        // takes the kind-27 path and calls shutdown instead of rebuilding a screen.
        currentArgs[0] = new Short((short) 27);
        if (quotaExceeded) {
            ImpsClient.setCurrentScreen(MenuScreen.createAlert(Localization.getString(1229), msg, AlertType.CONFIRMATION, MenuScreen.cmdYes, MenuScreen.cmdClose, true, this));
        } else {
            MessageDialog.showMessage(null, msg, AlertType.ERROR, -2, this);
        }
    }

    /**
     * Stores args as currentArgs before acting on them. dismiss, showMessage and onProgress all
     * read the kind in currentArgs[0], so every request sent through here changes how those
     * methods behave. Kinds 1, 2 and 6 all start a login, and element 2 of the array is passed as
     * the login password (the login name is setting 101). Always returns 0.
     */
    public final int dispatch(Object[] args) {
        currentArgs = args;
        short kind = ((Short) args[0]).shortValue();
        switch (kind) {
        case 0:
            ((SelectionListener) args[1]).dismiss();
            break;
        case 1:
        case 6:
        case 2:
            // Entering state 2 before dismiss makes createCurrentScreen build the login progress
            // screen with help and cancel, which is on screen while startLogin runs.
            screenState = 2;
            dismiss();
            session.startLogin((String) args[2], kind);
            break;
        // 16385 is 0x4000 + 1, so this kind has the 0x4000 bit that makes showMessage and
        // onProgress return without doing anything.
        case 16385:
            screenState = 2;
            break;
        case 26:
            String target[] = new String[1];
            target[0] = ImpsClient.getStringSetting((short) 101);
            MessageDialog.showMessage(Localization.getString(1110), Localization.getFormattedString(1111, target), AlertType.INFO, 2000, this);
            // State 19 makes the next rebuild go through the presence-text branch of
            // createCurrentScreen.
            screenState = 19;
            break;
        case 3:
            screenState = 3;
            // The list screen is created once and reused; later requests only dismiss it again to
            // show it.
            if (contactList == null) {
                contactList = new FileBrowserScreen(this, this);
            }
            contactList.dismiss();
            break;
        case 4:
            boolean direct = ((Boolean) args[3]).booleanValue();
            BaseScreen appage = new DocumentPage(args);
            // The select dialog is used only for a request that is not direct and when config 42
            // is -1; in every other case the page is shown at once.
            if (!direct && ImpsClient.getIntConfig((short) 42) == -1) {
                AddressBookScreen.openSelectDialog(current, appage, contactList);
                break;
            }
            appage.dismiss();
            break;
        default:
            break;
        }

        return 0;
    }

    /**
     * Maps screenState to a screen. Some branches (10, 19, 21) also display a screen themselves
     * through setCurrentScreen, and states 4, 19 and 21 reach the final return, which builds a
     * progress screen with message 1015 and no help command.
     */
    public final BaseCanvas createCurrentScreen() {
        switch (screenState) {
        case 2:
            return showProgress(Localization.getFormattedString(1014, new String[] {ImpsClient.getStringSetting((short) 101) }), true, true);

        case 4:
            break;

        case 10:
            return showRegistrationForm();

        case 14:
        case 17:
            // Both number states show a progress screen without a cancel command while the entered
            // number is being handled.
            return showProgress(Localization.getString(1105), true, false);

        case 16:
            // State 16 redisplays the existing entry form, so what was typed stays in the field.
            return retryForm;

        case 18:
            // State 18 returns the kept choice form and restores state 17, so its commands act as
            // they do on the choice form.
            screenState = 17;
            return choiceForm;

        case 19:
            // showStatusTextForm runs, and then showDefaultForm runs as well, which sets state 21
            // and shows its own screen before the final progress screen is returned.
            showStatusTextForm();
            // falls through

        case 21:
            showDefaultForm();
            break;

        // update notification screens
        case 48:
        case 49:
        case 50:
        case 51:
            // State 48 offers close, and state 51 and the inner default offer help. States 49 and
            // 50 offer a new "later" command and have no back.
            boolean allowBack = true;

            Command secondaryCommand;
            switch (screenState) {
            case 48:
                secondaryCommand = MenuScreen.cmdClose;
                break;

            case 49:
            case 50:
                laterCommand = new Command(Localization.getString(1173), 3, 1);
                secondaryCommand = laterCommand;
                allowBack = false;
                break;

            case 51:
                secondaryCommand = MenuScreen.cmdHelp;
                break;

            default:
                secondaryCommand = MenuScreen.cmdHelp;
                break;
            }

            // The notice text comes from the pending record, so processUrgency must have filled
            // pendingParams before one of these states is rebuilt.
            String message = pendingParams[1];
            return MenuScreen.createAlert(
                    Localization.getString(1229),
                    message,
                    AlertType.CONFIRMATION,
                    updateCommand,
                    secondaryCommand,
                    allowBack,
                    this);

        default:
            // Any state without its own case, state 3 included, ends the flow: the state becomes 3
            // and the contact list is created lazily and returned.
            screenState = 3;
            clearProgress();
            if (contactList == null) {
                contactList = new FileBrowserScreen(this, this);
            }
            return contactList.getScreen();
        }

        return showProgress(Localization.getFormattedString(1015, new String[] {ImpsClient.getStringSetting((short) 101) }), false, true);
    }

    /**
     * Resets settings with mode 1 and sets currentArgs to a kind-0 request naming this controller,
     * so later reads of currentArgs[0] find a kind.
     */
    public final int resetArgs() {
        ImpsClient.initSettings(1);
        currentArgs = buildRequestFor(this);
        return 0;
    }

    /**
     * flag is ignored; the list is dropped so that the next contact-list request builds a new one.
     */
    public final void resetSession(boolean flag) {
        contactList = null;
        session.connect(true);
    }

    public static final void setBusy(boolean busy) {
        FormItem.setIndicator(0, busy);
    }

    public final synchronized void pause() {
        midlet.notifyPaused();
    }

    /**
     * With a non-null urgency, all five fields are recorded with the current time as the reminder
     * time and saved. With a null urgency, the stored record and its urgency are used unchanged.
     * The urgency is compared without regard to case.
     */
    public final void processUrgency(String urgency, String clientId, String url, String message, int code, Object[] next) {
        pendingParams = ImpsClient.getOtauPending();
        if (urgency != null) {
            pendingParams[4] = urgency;
            pendingParams[0] = clientId;
            pendingParams[1] = message;
            pendingParams[2] = url;
            pendingParams[3] = String.valueOf(System.currentTimeMillis());
            ImpsClient.saveOtauPending(pendingParams);
            ImpsClient.saveSettings();
        } else {
            urgency = pendingParams[4];
        }
        previousState = screenState;
        pendingArgs = next;

        // Urgent always gives state 48. Forced gives 48 only for codes 1073741824 and 1073741825
        // and 49 for any other code. Any other urgency gives 50 for code 1667 and 49 otherwise.
        // Urgent and forced set setting 50, so start() then ignores the stored account; the others
        // clear it.
        if ("urgent".equals(urgency.toLowerCase())) {
            ImpsClient.setBooleanSetting((short) 50, true);
            screenState = 48;
        } else if ("forced".equals(urgency.toLowerCase())) {
            switch (code) {
                case 1073741825:
                case 1073741824:
                    ImpsClient.setBooleanSetting((short) 50, true);
                    screenState = 48;
                    break;

                default:
                    ImpsClient.setBooleanSetting((short) 50, true);
                    screenState = 49;
                    break;
            }
        } else {
            if (code == 1667) {
                ImpsClient.setBooleanSetting((short) 50, false);
                screenState = 50;
            } else {
                ImpsClient.setBooleanSetting((short) 50, false);
                screenState = 49;
            }
        }
        ImpsClient.saveSettings();
        // The notice screen is built and shown right away from the state chosen above.
        ImpsClient.setCurrentScreen(createCurrentScreen());
    }

    /**
     * Ends an update notice. When update is true, the stored account is cleared, a fixed value is
     * written to setting 134 (which createAboutForm compares with the pending client id) and the
     * download url is opened. When update is false, the pending record is saved as onCommand left
     * it, and the app either goes back to the interrupted screen and replays the held request, or
     * continues startup when there is no account.
     */
    private void onConfirm(boolean update) {

        boolean hasAcctId = !GraphicsUtil.isEmpty(ImpsClient.getStringSetting((short) 3));
        if (update) {
            if (hasAcctId) {
                ImpsClient.setStringSetting((short) 3, "");
            }
            ImpsClient.setStringSetting((short) 134, "XXXX_CLIENT_ID");
            ImpsClient.saveSettings();
            openPlatformUrl();
        } else {
            // The reminder time in pendingParams[3] may have been changed by onCommand just before
            // this call, so saving here keeps that choice.
            ImpsClient.saveOtauPending(pendingParams);
            if (hasAcctId) {
                screenState = previousState;
                dismiss();
                if (pendingArgs != null) {
                    session.handleCallback(pendingArgs);
                }
            } else {
                continueStartup();
            }
            pendingParams = null;
            pendingArgs = null;
        }
    }

    /**
     * Every item is reported as not enabled.
     */
    public final boolean isEnabled(int id, UiItem item) {
        return false;
    }

    /**
     * Does nothing without a MIDlet. If the session has failed and the presence mode is 0, it
     * plays sound 4, shows a progress screen and sends the DISCREET presence with the saved text
     * (setting 138) as request 203; exit is then left to onResult, which exits for request 203
     * whatever the result. Session data is saved whenever the session is disconnected or failed.
     */
    public final void shutdown() {
        if (midlet == null) {
            return;
        }

        boolean exitNow = true;
        if (session != null) {
            if (session.isFailed()) {
                if (ImpsClient.getPresenceMode() == 0) {
                    ImpsClient.playEventSound((short) 4);
                    activeForm = MenuScreen.createProgressScreen(Localization.getString(27), null, null, true, true);
                    ImpsClient.setCurrentScreen(activeForm);
                    exitNow = false;
                    setStatus(3, ImpsClient.getStringSetting((short) 138), true, this, 203);
                }
            }
            if (!session.isConnected() || session.isFailed()) {
                session.saveAll();
            }
        }
        if (exitNow) {
            exit();
        }
    }

    /**
     * Without a session the stored update record is checked at once. Otherwise a keep-alive with
     * the timeout from config 29 is sent as request 201, and onResult calls handleUpdateCheck when
     * it succeeds.
     */
    public final void checkForUpdate() {
        if (session == null) {
            handleUpdateCheck();
            return;
        }
        int timeout = ImpsClient.getIntConfig((short) 29);
        session.requestKeepAlive(String.valueOf(timeout), this, 201, true);
        ImpsClient.setCurrentScreen(MenuScreen.createProgressScreen(Localization.getString(27), null, null, true, false));
    }

    public final void dismiss() {
        // Kind 27 is set only by onError; it turns any dismiss into a shutdown.
        if (((Short) currentArgs[0]).shortValue() == 27) {
            shutdown();
        } else {
            ImpsClient.setCurrentScreen(createCurrentScreen());
        }
    }

    public final void showMessage(String info, String status) {
        // Requests whose kind has the 0x4000 bit, such as 16385, show no message.
        if ((((Short) currentArgs[0]).shortValue() & 0x4000) != 0) {
            return;
        } else {
            // A non-empty status is appended in parentheses, so "Failed" with "404" becomes
            // "Failed (404)". cancelCommand on the alert leads to exit in onCommand.
            MenuScreen.showInfoAlert(null, info + (GraphicsUtil.isEmpty(status) ? "" : " (" + status + ")"), cancelCommand, this);
            return;
        }
    }

    /**
     * screenState is read before resetSession. When state is -1 or equals that value, an info
     * alert is shown whose cancel command exits; otherwise the screen for the current screenState
     * is rebuilt.
     */
    public final void onResult(String text, int state) {
        int previous = screenState;
        resetSession(true);
        if (state == -1 || previous == state) {
            MenuScreen.showInfoAlert(null, text, cancelCommand, this);
            return;
        } else {
            ImpsClient.setCurrentScreen(createCurrentScreen());
            return;
        }
    }

    /**
     * Each construction points the statics current, mainInstance and midlet at the newest
     * instance.
     */
    public AppController(Display display, MIDlet application) {
        current = this;
        midlet = application;
        mainInstance = this;
    }

    /**
     * Typed text takes priority; the selected choice is used only when the field is empty, and an
     * empty string is returned when there is neither. Needs the choice form's fields, so
     * showNumberChoiceForm must have run.
     */
    private String readUserId() {
        String userId = nameField.getText();
        if (userId.length() == 0) {
            int selected = choiceList.getSelectedIndex();
            if (selected != -1) {
                userId = choiceList.getChoice(selected);
            }
        }
        return userId;
    }

    public final void onShow(UiItem menuitem, MenuScreen menuscreen) {
        // An item of kind 5 clears the choice form's name field when it is shown.
        switch (menuitem.kind) {
        case 5:
            nameField.setValue("");
            break;

        default:
            break;
        }
    }

    public final void showInfo(String title, String body) {
        // The dialog is opened while holding ImpsClient.STATE_LOCK, so it does not interleave with
        // other code holding that lock.
        synchronized (ImpsClient.STATE_LOCK) {
            MessageDialog.showMessage(title, body, AlertType.INFO, -2, this);
        }
    }

    public static final void setPendingUrl(String url, String text) {
        if (!GraphicsUtil.isEmpty(text)) {
            pendingUrl = url;
        }
    }

    /**
     * The session timer is refreshed only when the contact list exists and reports that it is
     * ready for a refresh.
     */
    public final void onResume() {
        if (contactList != null && contactList.isRefreshReady() && session != null) {
            session.refreshTimer();
        }
    }

    public final void onAlertResult(MenuScreen menuscreen, UiItem item, boolean forward) {
        // Only the registration form is redrawn after an alert; other screens are left as they
        // are.
        if (menuscreen == mainForm) {
            menuscreen.invalidate();
        }
    }

    /**
     * Synchronized with start and other synchronized methods; updates are dropped for kinds with
     * the 0x4000 bit and when no progress screen is active.
     */
    public final synchronized void onProgress(int percent, String text) {
        if ((((Short) currentArgs[0]).shortValue() & 0x4000) != 0) {
            return;
        }
        if (activeForm != null) {
            activeForm.setMessage(text, percent);
        }
    }

    private void clearProgress() {
        if (activeForm != null) {
            // Drives the bar to 100 before dropping the reference, so the old progress screen ends
            // complete.
            MenuScreen.progressBar.setProgressClamped((short) 100);
            activeForm = null;
        }
    }

    private void openPlatformUrl() {
        try {
            // The url is element 2 of the pending record. The app exits only after platformRequest
            // returns; if it throws, an info alert is shown and the app keeps running.
            midlet.platformRequest(pendingParams[2]);
            exit();
        } catch (Exception failed) {
            MenuScreen.showInfoAlert(Localization.getString(1229), Localization.getString(1243), MenuScreen.cmdClose, this);
            return;
        }
    }

    /**
     * When auto renew is off, the stored record is shown again through processUrgency. The code
     * Integer.MIN_VALUE matches neither the forced codes nor 1667, so a stored "urgent" gives
     * state 48 and any other urgency gives 49. When auto renew is on, an info alert with the
     * dismiss command is shown instead.
     */
    private void handleUpdateCheck() {
        if (!ImpsClient.current.isAutoRenew()) {
            processUrgency(null, null, null, null, Integer.MIN_VALUE, null);
            return;
        } else {
            MenuScreen.showInfoAlert(Localization.getString(1229), Localization.getString(1242), MenuScreen.cmdDismiss, this);
            return;
        }
    }

    /**
     * Offers the choices from semicolon-separated string 1075 plus an "other" entry, prefilled
     * with text; editable and cancelable are not passed on.
     */
    public final SelectionListener createListScreen(SelectionListener selectionlistener, String text, int id, boolean editable, boolean cancelable) {
        MessageDialog messagedialog = new MessageDialog(this, selectionlistener);
        String choices[] = GraphicsUtil.splitSemicolon(Localization.getString(1075));
        messagedialog.initListWithOther(id, Localization.getString(60), Localization.getString(1125), choices, text, 0x10);
        return messagedialog;
    }

    /**
     * Preselects the entry whose status code equals statusCode, or the first entry when none
     * matches. For example, codes {0, 1, 2} with statusCode 2 select index 2, and statusCode 7
     * selects index 0.
     */
    public final SelectionListener createSettingsScreen(SelectionListener selectionlistener, int statusCode, int id, boolean editable, boolean cancelable) {

        MessageDialog messagedialog = new MessageDialog(this, selectionlistener);
        String[] status = ImpsClient.getDefaultStatusNames(true);
        int[] statusCodes = ImpsClient.getStatusCodes(true);
        int[] icons = ImpsClient.mapStatusIcons(true, false);
        int[] focusedIcons = ImpsClient.mapStatusIcons(true, true);

        int idx = -1;
        for (int i = 0; i < statusCodes.length; i++) {
            if (statusCodes[i] == statusCode) {
                idx = i;
                break;
            }
        }

        if (idx == -1) {
            idx = 0;
        }
        messagedialog.initChoiceList(Localization.getString(1071), status, icons, focusedIcons, idx, editable, id, cancelable, (short) -1, false);
        return messagedialog;
    }

    public final Command[] commandsFor(UiItem item, MenuScreen menuscreen) {
        // On the registration form download is always offered, info only while the focused title
        // item is focusable, and the explicit dismiss command only on devices without pointer
        // support.
        if (menuscreen == mainForm) {
            if (MenuScreen.isPointerSupported()) {
                if (item == menuItem && item.isFocusable()) {
                    return (new Command[] { downloadCommand, infoCommand });
                } else {
                    return (new Command[] { downloadCommand });
                }
            } else {
                if (item == menuItem && item.isFocusable()) {
                    return (new Command[] { downloadCommand, infoCommand, dismissCommand });
                } else {
                    return (new Command[] { downloadCommand, dismissCommand });
                }
            }
        }
        if (item.kind == 2 && choiceList != null) {
            // Focusing an item of kind 2 passes an all-false array, sized to the choice count, to
            // the choice list, which resets its selection.
            boolean selection[] = new boolean[choiceList.getChoiceCount()];
            choiceList.setSelection(selection);
        }
        return null;
    }

    /**
     * Builds the state 10 registration form and shows it. infoCommand opens a link dialog,
     * downloadCommand sets config 127 to 2 and continues startup, and dismissCommand, the back
     * command, shuts down.
     */
    public final MenuScreen showRegistrationForm() {
        mainForm = MessageDialog.createForm(Localization.getString(47), (short) -1,
                Localization.getFormattedString(48, new String[] {ImpsClient.getSuperSmsName(), Localization.getString(1072)}),
                dismissCommand,
                null,
                this);
        mainForm.setAutoScroll(true);
        menuItem = FormItem.createTitle(mainForm, Localization.getString(1228));
        FormItem formitem = FormItem.createSpacer(mainForm, 2);
        mainForm.addItem(formitem);
        mainForm.addItem(menuItem);
        formitem = FormItem.createSpacer(mainForm, 2);
        mainForm.addItem(formitem);
        infoCommand = mainForm.newCommandFromKeys(18, 1228);
        downloadCommand = mainForm.createPrimaryCommand(12);
        dismissCommand = mainForm.setBackCommand(mainForm.createSecondaryCommand(46));
        screenState = 10;
        ImpsClient.setCurrentScreen(mainForm);
        return mainForm;
    }

    /**
     * Any previous progress screen is finished first, so only the new screen receives onProgress
     * updates.
     */
    public final BaseCanvas showProgress(String text, boolean withHelp, boolean cancelable) {
        Command command = withHelp ? MenuScreen.cmdHelp : null;
        clearProgress();
        activeForm = MenuScreen.createProgressScreen(text, command, this, cancelable, true);
        return activeForm;
    }

    /**
     * Maps mode to a presence: 0 AVAILABLE (0), 1 NOT_AVAILABLE (2), 2 NOT_AVAILABLE (2) and not
     * available, 3 DISCREET (1). Any other mode is returned with nothing done. Fields that did not
     * change are sent as null unless this is the session's first run. For example, with saved
     * presence 2 and availability true, mode 2 sends only the availability and the text.
     */
    public final int setStatus(int mode, String text, boolean apply, LoadCallback loadcallback, int requestId) {
        String availability = null;
        String presenceName;
        int savedPresence = ImpsClient.getIntConfig((short) 7);
        boolean available = true;
        boolean savedAvail = ImpsClient.isSettingTrue((short) 43);
        int newPresence;
        switch (mode) {
        case 0:
            presenceName = "AVAILABLE";
            newPresence = 0;
            break;

        case 2:
            available = false;
            // falls through
        case 1:
            newPresence = 2;
            presenceName = "NOT_AVAILABLE";
            break;

        case 3:
            presenceName = "DISCREET";
            newPresence = 1;
            break;

        default:
            return mode;
        }
        if (savedAvail != available || this.session.firstRun) {
            availability = SessionClient.boolToString(available);
        }
        if (savedPresence == newPresence && !this.session.firstRun) {
            presenceName = null;
        }
        // When apply is set, the update is sent and then the changed presence, availability and
        // non-empty text are stored. Storing text also clears setting 49, so the presence-text
        // form is not offered again.
        if (apply) {
            session.updatePresence(availability, presenceName, text, null, null, false, null, false, false, false, null, null, loadcallback, requestId, loadcallback != null);
            if (savedPresence != newPresence) {
                ImpsClient.setIntSetting((short) 7, newPresence);
            }
            if (savedAvail != available) {
                ImpsClient.setBooleanSetting((short) 43, available);
            }
            if (!GraphicsUtil.isEmpty(text)) {
                ImpsClient.setStringSetting((short) 138, text);
                ImpsClient.setBooleanSetting((short) 49, false);
            }
            ImpsClient.saveSettings();
        }
        return mode;
    }

    /**
     * The new login id is the local part of pendingValue plus the suffix from setting 140. Setting
     * 49 is set so that onAction(0) later shows the presence-text form; then the number list
     * request starts.
     */
    private void startNewAccount() {
        screenState = 2;
        String address = ImpsClient.getLocalPart(ImpsClient.stripDomain(pendingValue));
        ImpsClient.setStringSetting((short) 101, address + ImpsClient.getStringSetting((short) 140));
        ImpsClient.setStringSetting((short) 46, address);
        ImpsClient.setBooleanSetting((short) 49, true);
        ImpsClient.saveSettings();
        session.startListRequest();
    }

    /**
     * With state 3, dismiss shows the contact list unless the current request is kind 27.
     */
    public final void showMainScreen() {
        screenState = 3;
        dismiss();
    }

    /**
     * payload carries the request id as an Integer. For result 0, a missing status counts as 200;
     * an error status is first offered to the session, and request -2147483644 (Integer.MIN_VALUE
     * + 4) that the session did not take shows a retry alert. Either handling stops forwarding.
     * Replies that are forwarded and have a non-null copy also go to the session with id
     * Integer.MIN_VALUE.
     */
    public final void onResult(int result, String url, ImageLoader reply, Object payload) {

        boolean forward = true;

        int requestId = ((Integer) payload).intValue();
        CspMessage req = (CspMessage) reply;
        if (result == 0) {
            int status = GraphicsUtil.parseIntOr(req.getStatus(), 200);
            if (!ImpsClient.isHttpSuccess(status)) {
                if (session.handleErrorCode(status, requestId, req)) {
                    forward = false;
                } else if (requestId == -2147483644) {
                    this.retryCommand = new Command(Localization.getString(18), 4, 1);
                    MenuScreen.showInfoAlert(null, Localization.getString(1080), this.retryCommand, this);
                    forward = false;
                }
            }
            // a status handled above ends the processing here
            if (forward) {
                // -2147483645 is Integer.MIN_VALUE + 3, the id that setStatus uses for the
                // presence-text submit; it is followed by the default form.
                if (requestId == -2147483645) {
                    onProgress(99, Localization.getString(1170));

                    showDefaultForm();
                }
                if (requestId == -2147483644) {
                    onProgress(90, Localization.getString(1170));

                    mainInstance.dispatch(AppController.buildQuitRequest());
                    contactList.dismiss();
                } else if (requestId == 201) {
                    handleUpdateCheck();
                } else if (requestId == 202) {
                    session.connect(true);
                    openPlatformUrl();
                } else if (requestId == 203) {
                    exit();
                }
            }
        } else if (requestId == 203) {
            exit();
        }
        if (forward) {
            req = (CspMessage) reply;
            if (req.copy() != null) {
                req = (CspMessage) reply;
                session.onResult(result, url, req.copy(), new Integer(Integer.MIN_VALUE));
            }
        }
    }

    /**
     * In the update states the command decides the outcome, and only cmdClose goes on to the
     * general branches below. Elsewhere the command is matched against each known command, and
     * anything that does not match falls back to dismiss.
     */
    public final void onCommand(Command command, UiItem menuitem, MenuScreen menuscreen) {
        // update notification screens
        if (screenState == 48 || screenState == 49 || screenState == 51 || screenState == 50) {
            if (command == MenuScreen.cmdDismiss) {
                onConfirm(true);
            } else if (command == laterCommand) {
                ImpsClient.setCurrentScreen(MenuScreen.createAlert(
                        Localization.getString(1229),
                        Localization.getString(1231),
                        AlertType.CONFIRMATION, MenuScreen.cmdYes, MenuScreen.cmdNo, true, this));
            } else if (command == MenuScreen.cmdHelp || command == MenuScreen.cmdYes || command == MenuScreen.cmdNo) {
                if (command == MenuScreen.cmdNo) {
                    // "No" pushes the reminder to Long.MAX_VALUE, "yes" sets it 180000 ms (3
                    // minutes) from now, and help keeps the stored time; all three then save the
                    // record through onConfirm(false).
                    pendingParams[3] = String.valueOf(Long.MAX_VALUE);
                } else if (command == MenuScreen.cmdYes) {
                    pendingParams[3] = String.valueOf(System.currentTimeMillis() + 180000L);
                }
                onConfirm(false);
            } else if (command == MenuScreen.cmdBack) {
                dismiss();
            } else if (command == updateCommand) {
                String title = Localization.getString(1229);
                String info = Localization.getFormattedString(1230, new String[] {ImpsClient.getSuperSmsName()});
                // The update command asks for confirmation first: cmdDismiss on that alert calls
                // onConfirm(true), and back rebuilds the notice.
                ImpsClient.setCurrentScreen(MenuScreen.createAlert(title, info, AlertType.CONFIRMATION, MenuScreen.cmdDismiss, MenuScreen.cmdBack, true, this));
            }

            if (command != MenuScreen.cmdClose) {
                return;
            }
        } else if (screenState == 52 && command == MenuScreen.cmdYes) {
            // Yes on the quota alert of state 52 starts the startup flow again.
            continueStartup();
            return;
        }
        if (command == detailsCommand) {
            String url = pendingUrl;
            // Opens the page for pendingUrl under its display name from the session store, with a
            // kind-0 follow-up request naming this controller.
            String target = session.store.getDisplayNameOf(url);
            Object request[] = AppController.buildArgs(url, target, false, AppController.buildRequestFor(this), false);
            mainInstance.dispatch(request);
        } else if (command == backButtonCommand || command == selectCommand || command == MenuScreen.cmdBack) {
            // Back depends on the state: from entry (14 or 16) to the default-number form, from
            // choice (17) to entry, from 6 to previousState with the current screen cleared twice,
            // and from any other state through dismiss.
            if (screenState == 14 || screenState == 16) {
                showDefaultNumberForm();
            } else if (screenState == 17) {
                showNumberEntryForm();
            } else if (screenState == 6) {
                screenState = previousState;
                ImpsClient.setCurrentScreen(null);
                ImpsClient.setCurrentScreen(null);
            } else {
                dismiss();
            }
        } else if (command == MenuScreen.cmdHelp) {
            // Help clears the login id (setting 101), closes the session and shuts down.
            ImpsClient.setStringSetting((short) 101, "");
            ImpsClient.saveSettings();
            session.close();
            shutdown();
        } else if (command == MenuScreen.cmdClose && screenState == 14) {
            // Closing the number entry form clears both the login id and the account, then
            // reconnects and shuts down.
            ImpsClient.setStringSetting((short) 101, null);
            ImpsClient.setStringSetting((short) 3, null);
            ImpsClient.saveSettings();
            session.connect(true);
            shutdown();
        } else if (command == MenuScreen.cmdDismiss && screenState == 17) {
            String number;
            // With no choice selected the typed number is checked, and a non-zero class shows its
            // reason and sets state 16. A selected choice is used without that check. When no
            // error occurred, the number plus suffix 140 becomes the login id and startup
            // continues.
            if (choiceList.getSelectedIndex() == -1) {
                number = nameField.getText();
                byte code = GraphicsUtil.classify(number);
                if (code != 0) {
                    String reason = GraphicsUtil.getTypeName(code);
                    MessageDialog.showMessage(Localization.getString(1102), reason, AlertType.ERROR, -2, this);
                    screenState = 16;
                }
            } else {
                number = choiceList.getChoice(choiceList.getSelectedIndex());
            }
            if (screenState != 16) {
                ImpsClient.setStringSetting((short) 101, number + ImpsClient.getStringSetting((short) 140));
                ImpsClient.saveSettings();
                continueStartup();
                return;
            }
        } else if (command == MenuScreen.cmdDismiss) {
            // The screen built by createCurrentScreen here is discarded, and dismiss builds the
            // screen again.
            current.createCurrentScreen();
            dismiss();
        } else if (command == retryCommand) {
            // Retry completes the progress bar, goes to the contact list and clears the image
            // cache; the command is dropped so the alert's command is handled only once.
            onProgress(100, Localization.getString(1170));

            mainInstance.dispatch(AppController.buildQuitRequest());
            GraphicsUtil.clearCache();
            contactList.dismiss();
            retryCommand = null;
        } else if (command == cancelCommand) {
            exit();
        } else if (command == downloadCommand) {
            // Sets config 127 to 2 so that continueStartup skips the registration form.
            ImpsClient.setIntSetting((short) 127, 2);
            ImpsClient.saveSettings();
            continueStartup();
        } else if ((command == dismissCommand) || (command == MenuScreen.cmdClose) || (command == contactCommand)) {

            shutdown();
        } else if (command == startCommand) {
            startNewAccount();
        } else if (command == otherNumberCommand) {
            showNumberEntryForm();
        } else if (command == okCommand || command == closeCommand) {
            String text = "";
            if (command == okCommand) {
                // Close sends an empty text; OK sends what was typed. Both use the current
                // presence mode, so only the text can change.
                text = pendingTextField.getText();
            }
            int mode = ImpsClient.getPresenceMode();
            ImpsClient.setCurrentScreen(showProgress("", false, true));
            setStatus(mode, text, true, this, -2147483645);
        } else if (command == supportCommand) {
            GalleryScreen gallery = new GalleryScreen(this);
            String urls[] = new String[1];
            urls[0] = ImpsClient.getStringSetting((short) 148);
            gallery.show(urls, 21, MenuScreen.cmdHelp);
        } else if (command == feedbackCommand) {
            String url = ImpsClient.getStringSetting((short) 40);
            if (!GraphicsUtil.isEmpty(url)) {
                // The session id is appended as an "sid" query parameter; without a url a default
                // icon is cached instead.
                String stampedUrl = url + "?sid=" + current.session.getCurrentSid();
                GraphicsUtil.loadImageAsync(stampedUrl, url);
            } else {
                GraphicsUtil.cacheIcon(327680, "default");
            }
            mainInstance.dispatch(AppController.buildQuitRequest());
            contactList.dismiss();
        } else if (command == nextCommand) {
            String userId = "";
            // The phone field is used only while no login id is stored. Otherwise readUserId is
            // used, and an id starting with "+" goes to startNewAccount, which works from
            // pendingValue rather than from the typed id.
            if (GraphicsUtil.isEmpty(ImpsClient.getStringSetting((short) 101)) && this.phoneField != null) {
                userId = this.phoneField.getText();
            } else {
                userId = this.readUserId();
                if (userId.startsWith("+")) {
                    this.startNewAccount();
                    return;
                }
            }
            String target = null;
            // A typed id gets suffix 140 appended; an empty id falls back to the stored login id
            // unchanged.
            if (!GraphicsUtil.isEmpty(userId)) {
                target = userId + ImpsClient.getStringSetting((short) 140);
            } else {
                target = ImpsClient.getStringSetting((short) 101);
            }
            byte validation = GraphicsUtil.classify(target);
            if ((validation != 0)) {
                String reason = GraphicsUtil.getTypeName(validation);
                MessageDialog.showMessage(Localization.getString(1102), reason, AlertType.ERROR, -2, this);
                // After a rejected number, state 16 or 18 makes the next rebuild return the kept
                // entry or choice form with its content; the choice form maps to 18.
                if (screenState != 17 && screenState != 18) {
                    screenState = 16;
                } else {
                    screenState = 18;
                }
            } else {
                ImpsClient.setStringSetting((short) 101, target);
                ImpsClient.saveSettings();
                sendRequest(target, ImpsClient.getStringSetting((short) 102), true);
            }
        } else if (command == continueCommand) {
            // Acts only in state 17; the domain comes from setting 143 and the id is sent without
            // the class check that nextCommand applies.
            if (screenState == 17) {
                String userId = readUserId();
                String domain = ImpsClient.getDomainPart(ImpsClient.getStringSetting((short) 143));
                ImpsClient.setStringSetting((short) 101, userId + domain);
                ImpsClient.saveSettings();
                sendRequest(userId + domain, ImpsClient.getStringSetting((short) 102), true);
            }
        } else if (command == doneCommand) {
            showNumberEntryForm();
        } else if (command == requestClientCommand) {
            // Sets config 142 to 2 so that continueStartup skips the client request notice.
            ImpsClient.setIntSetting((short) 142, 2);
            ImpsClient.saveSettings();
            continueStartup();
        } else if (command == infoCommand) {
            MessageDialog.createLinkDialog(this, 47, 1235, 1216);
        } else if (command == errorOkCommand) {
            session.close();
            shutdown();
        } else {
            dismiss();
        }
    }

    /**
     * confirmed selects the action. When confirmed, state 16 first clears the login id; kind 22
     * opens the gallery, and kind 21 shows a progress screen at 25 percent while a new thread runs
     * an ImageLoader for url. When not confirmed, kind 22 goes back to the default form, and kinds
     * 21 and 23 go on to the contact list.
     */
    public final void onResult(String url, int id, int kind, boolean confirmed) {
        if (confirmed) {
            if (screenState == 16) {
                ImpsClient.setStringSetting((short) 101, "");
                ImpsClient.saveSettings();
            }
            if (kind == 22) {
                GalleryScreen gallery = new GalleryScreen(this);
                String urls[] = new String[1];
                urls[0] = ImpsClient.getStringSetting((short) 148);
                gallery.show(urls, 21, MenuScreen.cmdHelp);
            } else if (kind == 21) {
                ImpsClient.setCurrentScreen(showProgress("", false, true));
                onProgress(25, Localization.getString(1170));

                (new Thread(new ImageLoader(this, url, this))).start();
            }
        } else {
            if (kind == 22) {
                showDefaultForm();
                return;
            }
            if (kind == 21 || kind == 23) {
                mainInstance.dispatch(AppController.buildQuitRequest());
                contactList.dismiss();
            }
        }
    }
}
