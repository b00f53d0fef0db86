package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Screen showing the list of saved channels. Each item is a saved channel
 * that can be opened, renamed, or deleted.
 */
public final class SavedListPage extends BaseScreen {

	// ─── Static Storage ─────────────────────────────────────────────────

	/** Shared channel store instance for all saved list operations. */
	public static ChannelStore store;

	// ─── Instance State ─────────────────────────────────────────────────

	/** The list screen displaying saved channel names. */
	private MenuScreen listPage;
	/** True if no saved channels exist to display. */
	private boolean empty;

	// ─── Commands ───────────────────────────────────────────────────────
	private Command openCommand;
	private Command renameCommand;
	private Command deleteCommand;

	/**
	 * Name of the item focused when the last command arrived; onResult builds the store key from
	 * it.
	 */
	private String itemName;

	// ─── Command Configuration ──────────────────────────────────────────

	/**
	 * {@inheritDoc}
	 * <p>Returns open/rename/delete commands when channels exist,
	 * or null when the list is empty (no item to act on).</p>
	 */
	public final Command[] commandsFor(final UiItem focused, final MenuScreen tabBar) {
		if (!empty) return new Command[]{openCommand, renameCommand, deleteCommand};
		return null;
	}

	// ─── Command Dispatch ───────────────────────────────────────────────

	/**
	 * {@inheritDoc}
	 * <p>Handles open (select channel), rename, delete, and back.</p>
	 */
	public final void onCommand(final Command command, final UiItem focused, final MenuScreen tabBar) {
		display.onResume();

		// Determine selected item name
		final UiItem selected = listPage.currentItem;
		// Captured before routing, so onResult still knows the target after the dialog closes.
		if (selected != null && !empty) {
			itemName = ((FormItem) selected).getText();
		} else {
			// No selected item.
			itemName = null;
		}

		// Route to appropriate action
		if (command == deleteCommand) {
			// Show delete confirmation dialog
			String[] param = new String[]{itemName};
			// Result 1 answers this confirmation.
			BaseScreen dialog = MessageDialog.createConfirm(this, Localization.getString(1048), Localization.getFormattedString(1050, param), 1);
			if (dialog != null) dialog.dismiss();
		} else if (command == openCommand || command == List.SELECT_COMMAND) {
			// With nothing listed, open only closes the parent.
			if (empty) {
				parent.dismiss();
				return;
			}
			// Composite channel key: setting value, underscore, item name
			final String uniqueId = new StringBuffer(ImpsClient.getStringSetting((short) 106)).append("_").append(itemName).toString();
			final Object[] channelParams = AppController.buildArgs(uniqueId, itemName, true, AppController.buildRequestFor(this), false);
			AppController.mainInstance.dispatch(channelParams);
		} else if (command == renameCommand) {
			// Prepare rename dialog with current channel name as default
			itemName = ((FormItem) listPage.currentItem).getText();
			MessageDialog msg = new MessageDialog(display, this);
			// The rename prompt answers with result 0 and is prefilled with the current name.
			msg.showTextInput(Localization.getString(1056), "", itemName, Localization.getString(20), 0, 30, false, null, 0, false, true, null);
			msg.dismiss();
		} else {
			// Back / dismiss
			parent.dismiss();
		}
	}

	// ─── Result Handling ────────────────────────────────────────────────

	public final void onResult(final String text, final int characterList, final int resultCode, final boolean confirmed) {
		// Store keys are "<setting 106>_<name>"; this one is built once for both rename and
		// delete.
		final String fullKey = new StringBuffer(ImpsClient.getStringSetting((short) 106)).append("_").append(itemName).toString();

		if (resultCode == 0) {
			// Rename confirmation
			if (confirmed && text != null) {
				// Create new full key with renamed name
				final String renamedKey = new StringBuffer(ImpsClient.getStringSetting((short) 106)).append("_").append(text).toString();
				// A name already in the store is refused, and the old entry stays.
				if (store.contains(renamedKey)) {
					MessageDialog.showMessage(null, Localization.getString(1053), AlertType.ERROR, -2, this);
				} else {
					store.rename(fullKey, renamedKey);
					MessageDialog.showAlert(Localization.getString(1049), AlertType.INFO, this);
				}
				// After a rename or delete the page stays open. A cancelled prompt or any other
				// result closes it.
				return;
			}
		} else if (resultCode == 1 && confirmed) {
			// Delete confirmation
			String[] param = new String[]{itemName};
			store.remove(fullKey);
			MessageDialog.showAlert(Localization.getFormattedString(1051, param), AlertType.INFO, this);
			// Counts every key in the store, not only those with this prefix.
			if (store.keys().length == 0) empty = true;
			return;
		}

		dismiss();
	}

	// ─── UI Preparation ─────────────────────────────────────────────────

	public final void prepare() {
		// The screen is rebuilt on every prepare, so it reflects renames and deletes.
		screen = new MenuScreen(this);
		listPage = (MenuScreen) screen;

		listPage.addItem(FormItem.createPlainItem(listPage, Localization.getString(1054)));
		listPage.setBackCommand(MenuScreen.cmdBack);

		// Count saved entries whose prefix matches the configured setting
		final String[] storeResult = store.keys();
		int matchCount = 0;

		if (storeResult.length > 0) {
			for (int i = 0; i < storeResult.length; i++) {
				// Only the first underscore splits prefix from name, so "a_b_c" with prefix "a"
				// lists as "b_c".
				final int underscorePos = storeResult[i].indexOf("_");
				if (underscorePos > -1 && storeResult[i].substring(0, underscorePos).equals(ImpsClient.getStringSetting((short) 106))) ++matchCount;
			}
		}

		// Show "empty list" message if no matching channels
		if (matchCount == 0) {
			listPage.setAutoScroll(true);
			empty = true;
			listPage.addItem(FormItem.createStringItem(listPage, Localization.getString(26), false, false));
		} else {
			empty = false;
			Vector filteredKeys = new Vector(storeResult.length);
			for (int i = 0; i < storeResult.length; i++) {
				final int underscorePos = storeResult[i].indexOf("_");
				if (underscorePos > -1 && storeResult[i].substring(0, underscorePos).equals(ImpsClient.getStringSetting((short) 106))) {
					filteredKeys.addElement(storeResult[i].substring(underscorePos + 1));
				}
			}

			// Sort and add to list
			int filteredSize = filteredKeys.size();
			String[] orderedKeys = new String[filteredSize];
			for (int j = 0; j < filteredSize; j++) {
				orderedKeys[j] = (String) filteredKeys.elementAt(j);
			}
			// Items are added in sortedIndices order; orderedKeys itself stays unsorted.
			int[] selectedIndices = GraphicsUtil.sortedIndices(orderedKeys, false);
			final int[] colors = new int[]{34149135};
			final int[] highlightColors = new int[]{34149134};

			listPage.setAutoScroll(false);
			for (int j = 0; selectedIndices.length > j; j++) {
				FormItem item = FormItem.createRawItem(listPage, orderedKeys[selectedIndices[j]], colors, highlightColors, (short) 0x01, 0x04);
				listPage.addItem(item);
			}

			// Register open/rename/delete commands for the item list
			if (openCommand == null) {
				openCommand = listPage.createTertiaryCommand(19);
				renameCommand = listPage.createTertiaryCommand(23);
				deleteCommand = listPage.createTertiaryCommand(1052);
			}
		}
	}

	// ─── Constructor ────────────────────────────────────────────────────

	public SavedListPage(final AppController display, final SelectionListener parent) {
		super(display, parent);
	}
}
