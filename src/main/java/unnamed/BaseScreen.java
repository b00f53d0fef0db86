/*
 * Provides default MenuCallback and SelectionListener behaviour for screens, plus a Runnable that
 * builds a ContactPickerScreen's contacts form. Subclasses override prepare to set screen. dismiss
 * calls getScreen, which runs prepare first, and passes the result to ImpsClient.setCurrentScreen.
 * run uses only loader and parentBase, which the second constructor sets, and works on the
 * picker's form, names, list and flags through ContactPickerScreen's static accessors.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class BaseScreen implements MenuCallback, Runnable, SelectionListener {
	
	private BaseScreen parentBase;
	private ContactPickerScreen loader;
	public AppController display;
        public SelectionListener parent;
	public int depth;
        public BaseCanvas screen;
	public Command rightCommand;

	public void onShow(UiItem item, MenuScreen screen) {
	}

	public void prepare() {
	}

	public void onCommand(Command command, UiItem item, MenuScreen screen) {
	}

	public boolean isEnabled(int index, UiItem item) {
		return false;
	}

	public Command[] commandsFor(UiItem item, MenuScreen screen) {
		return null;
	}

	public void onAlertResult(MenuScreen screen, UiItem item, boolean confirmed) {
	}

	/**
	 * Sets only display and parent; run depends on the fields that the other constructor sets.
	 */
	public BaseScreen(AppController app, SelectionListener parent) {
		display = app;
		this.parent = parent;
	}

	/**
	 * Sets only loader and parentBase, so display and parent stay null; an object built this way
	 * acts as the Runnable that fills the picker's contacts form.
	 */
	public BaseScreen(ContactPickerScreen owner, BaseScreen parentBase) {

		this.loader = owner;
		this.parentBase = parentBase;
	}

	public void onResult(String text, int option, int resultId, boolean ok) {
	}

	public void onResult(int param, String arg, ImageLoader imageLoader, Object obj) {
	}

	public void dismiss() {

		// Bit 0x4000 of the first current argument, which must be a Short, suppresses the screen
		// switch; when the bit is clear, the screen from getScreen is made current.
		if ((((Short) display.currentArgs[0]).shortValue() & 0x4000) == 0)
        	    ImpsClient.setCurrentScreen(this.getScreen());
	}

	public final BaseCanvas getScreen() {
		prepare();
        	return screen;
	}

	/**
	 * The success path and the error path both end with the progress bar at 100 and the picker's
	 * cancelled flag cleared.
	 */
	public void run() {

		try {
			ContactPickerScreen.setContactsForm(loader, new MenuScreen(parentBase));
			ContactPickerScreen.getContactsForm(loader).setAutoScroll(false);
			// Contacts are loaded only when the picker is not busy; otherwise the names it already
			// holds are reused.
			if (!ContactPickerScreen.isBusy(loader)) {
				ContactPickerScreen.setContactNames(loader, ContactPickerScreen.loadContacts(loader));
			}
			if ((ContactPickerScreen.getContactNames(loader) == null) || (ContactPickerScreen.getContactNames(loader).length < 1)) {
				ContactPickerScreen.setContactsForm(loader, null);
				// Both exceptions thrown here are caught below. The form is reset to null first so
				// no half-built form remains.
				throw new Exception("Error reading addressbook");
			}
			MenuScreen.progressBar.setProgressClamped((short)10);
			// Sorting is skipped when the picker is cancelled or busy, and a failed sort discards
			// the form just as a failed load does.
			if ((!ContactPickerScreen.isCancelled(loader)) && (!ContactPickerScreen.isBusy(loader)) && !ContactPickerScreen.trySortContacts(loader, ContactPickerScreen.getContactNames(loader))) {
				ContactPickerScreen.setContactsForm(loader, null);
				throw new Exception("Error sorting contacts");
			}
			ContactPickerScreen.getContactsForm(loader).addItem(FormItem.createPlainItem(ContactPickerScreen.getContactsForm(loader), Localization.getString(1203)));
			FormItem nameItem = FormItem.createStringItem(ContactPickerScreen.getContactsForm(loader), Localization.getString(1011), false, true);
			ContactPickerScreen.getContactsForm(loader).addItem(nameItem);
			ContactPickerScreen.setContactList(loader, FormItem.createChoiceGroup(ContactPickerScreen.getContactsForm(loader), "", 1, ContactPickerScreen.getContactNames(loader)));
			ContactPickerScreen.getContactsForm(loader).addItem(ContactPickerScreen.getContactList(loader));
			ContactPickerScreen.getContactsForm(loader).addCommand(MenuScreen.cmdDismiss);
			ContactPickerScreen.getContactsForm(loader).setBackCommand(MenuScreen.cmdHelp);
			// The first contact starts selected; the length check above guarantees at least one
			// name.
			ContactPickerScreen.getContactList(loader).setChoice(0, true);
			if (!ContactPickerScreen.isCancelled(loader)) {
				ContactPickerScreen.setBusy(loader, true);
				// Unless the picker was cancelled meanwhile, it is marked busy and parentBase
				// receives result id 108.
				this.parentBase.onResult(null, 0, 108, true);
			}
		}
		catch (Throwable err) {
			// Any failure, including the two exceptions thrown above, shows alert string 1218 and
			// sets state 106, unless the cancelled flag is set.
			try {
				if((!ContactPickerScreen.isCancelled(loader))) {
					ImpsClient.setCurrentScreen(MenuScreen.createErrorAlert(
							null, Localization.getString(1218), this.parentBase));
					ContactPickerScreen.setState(loader, (short) 106);
				}
			}
			finally {
				MenuScreen.progressBar.setProgressClamped((short)100);                                
				ContactPickerScreen.setCancelled(loader, false);
			}
			return;
		}
		MenuScreen.progressBar.setProgressClamped((short)100);
                ContactPickerScreen.setCancelled(loader, false);
	}
}
