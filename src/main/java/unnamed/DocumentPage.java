/*
 * Runs one conversation screen: a MenuScreen form holding a header item, one TextLine per entry,
 * and an input field unless the page is read-only. The static field current holds the open page,
 * so the static methods appendEntry, selectEntry, discard and isCurrent let other code update it
 * or close it. usedSize and itemCount track the list against limit, and removeOldest drops the
 * form's anchor line to keep within it. Commands reach onCommand, and the dialogs they open report
 * back to onResult with an integer result code that selects the follow-up action. Draft text is
 * kept in ChannelManager.pendingChannels by saveText and restored by the constructor or prepare.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * Conversation screen: a header item above the message lines and, unless the
 * conversation is read-only, a text input field.
 */
public final class DocumentPage extends BaseScreen {

	// ─── Static Singleton ───────────────────────────────────────────────
	private static DocumentPage current;

	// ─── Instance State ─────────────────────────────────────────────────
	public boolean dirty = true;
	/**
	 * Set from params[3]; when true the page has no input field, openCommand is never created, and
	 * entries come from SavedListPage.store instead of ChannelManager.
	 */
	public boolean readOnly;
	/** The text input field. */
	private FormItem textField;
	/**
	 * Starts at -1 in the constructor, so the first prepare reconfigures the input field unless
	 * the mode setting itself reads -1.
	 */
	private int lastMode;
	/** The item shown above the message lines. */
	public FormItem listField;
	public MenuScreen form;
	public String key;
	public String title;
	public Object[] args;
	/** Upper bound for the total line count of the message list. */
	private int limit;
	/**
	 * Last presence state read for key; state 4 sets locked when it is first reached.
	 */
	public int lastType;
	/**
	 * Running sum of TextLine.itemCount plus one for every line on the form; addEntry keeps it at
	 * or below limit.
	 */
	private int usedSize;
	/**
	 * Counts lines added with the shared flag set, and removeOldest decrements it when such a line
	 * goes; appendEntry compares it with the stored index.
	 */
	private int itemCount;
	/** Cached value of the input field text. */
	private String cachedText;
	/**
	 * While true, sending asks for confirmation with result code 126 before commit runs.
	 */
	public boolean locked;

	// ─── Commands ───────────────────────────────────────────────────────
	public Command openCommand;
	public Command addCommand;
	public Command deleteCommand;
	public Command renameCommand;
	public Command exportCommand;
	public Command removeCommand;

	// ─── Getters ────────────────────────────────────────────────────────

	/** @return the current input text */
	public final String getText() {
		// textField is null on read-only pages, so this and every method that calls it may be used
		// only when readOnly is false.
		return textField.getText();
	}

	// ─── Static Utilities ───────────────────────────────────────────────

	private static String prefixed(final String line, final short prefix) {
		StringBuffer buffer = new StringBuffer();
		GraphicsUtil.appendCode(buffer, '\ue003', prefix);
		buffer.append(line);
		return buffer.toString();
	}

	/**
	 * Closes the given channel if it is open and removes it from the channel list.
	 */
	public static final void discard(final String channelId) {
		// An empty id does nothing; current is cleared only when the discarded channel is the one
		// on screen.
		if (GraphicsUtil.isEmpty(channelId)) return;
		if (isCurrent(channelId)) current = null;
		AppController.current.contactList.removeEntry(channelId);
		AppController.current.contactList.dismiss();
	}

	// ─── Static Message API (used by other pages/processor) ─────────────

	/**
	 * Adds a message to a specific channel's message list.
	 */
	public static final void appendEntry(final String channelId, final String nickname, final String message, final short prefix) {
		// An empty id means the entry is only shown on the open page and is never stored.
		final boolean isNew = GraphicsUtil.isEmpty(channelId);

		StringBuffer buffer = new StringBuffer();
		GraphicsUtil.appendCode(buffer, '\ue003', prefix);

		// Prepend the time if the setting is on
		if (ImpsClient.isSettingTrue((short) 48)) {
			StringBuffer timePlusSpace = new StringBuffer();
			timePlusSpace.append(GraphicsUtil.currentTimeHm()).append(" ");
			GraphicsUtil.appendPrefixed(buffer, '\ue007', timePlusSpace.toString());
		}
		// Appending the empty string leaves the text unchanged; a null message becomes "null"
		// through StringBuffer.append.
		buffer.append(GraphicsUtil.encodeMarkup(new StringBuffer().append(message).append("").toString()));
		String messageBody = buffer.toString();

		// Persist to channel store if existing channel
		int insertedIdx = -1;
		// storeEntry returns the entry's stored position; -1 remains for unstored entries, and it
		// skips the trimming below.
		if (!isNew) insertedIdx = ChannelManager.storeEntry(channelId, messageBody);

		if (current != null) {
			// Update UI in-place if the affected channel is currently displayed
			if (isCurrent(channelId) || isNew) {
				// Trim the list so that it does not extend past the stored position
				if (insertedIdx > 0 && insertedIdx <= current.itemCount) {
					// Oldest lines are removed until itemCount drops to the stored index minus
					// one. Example: itemCount 5 and stored index 3 leave itemCount 2, so the new
					// entry is the third counted line. Unshared lines do not lower itemCount, so
					// they are removed until shared ones go or the list runs out.
					int startIdx = insertedIdx - 1;
					DocumentPage doc = current;
					while (startIdx < doc.itemCount) {
						if (!doc.removeOldest()) break;
					}
					System.gc();
				}
				// Stored entries are added with newline true, which counts them in itemCount.
				current.addEntry(channelId, messageBody, !isNew);
			}
			if (AppController.current.contactList != null) {
				AppController.current.contactList.resetRefresh();
			}
		}
	}

	// ─── Report / Export ────────────────────────────────────────────────

	/**
	 * Generates a formatted report from message lines with appended summary lines.
	 */
	public static final String[] buildReport(final String[] messages, final String channelId) {
		// The result is null when channelId is null. Otherwise it holds the messages followed by
		// six summary lines: a blank line, label 1222, the channel name, the current date, label
		// 1223 and the character total. Example: messages of lengths 3 and null give a total of 3
		// and an array of 2 + 6 = 8 lines.
		Vector reportLines = new Vector();
		if (channelId != null) {
			String channelName = AppController.current.session.store.getDisplayNameOf(channelId);
			reportLines.addElement(prefixed(" ", (short) 4));
			reportLines.addElement(prefixed(Localization.getString(1222), (short) 5));
			reportLines.addElement(prefixed(channelName, (short) 4));
			reportLines.addElement(prefixed(new Date().toString(), (short) 4));
			reportLines.addElement(prefixed(Localization.getString(1223), (short) 5));
			int totalChars = 0;
			int msgCount = messages.length;
			for (int i = 0; i < msgCount; ++i) {
				if (messages[i] != null) totalChars += messages[i].length();
			}
			reportLines.addElement(prefixed(Localization.getFormattedString(1224, new String[]{Integer.toString(totalChars)}), (short) 4));
			// Indices below messages.length copy the messages and the rest take the summary lines
			// in order.
			int totalLines = messages.length + reportLines.size();
			String[] allLines = new String[totalLines];
			Enumeration headerEnum = reportLines.elements();
			if (headerEnum != null) {
				for (int i = 0; i < totalLines; ++i) {
					if (i >= messages.length) allLines[i] = (String) headerEnum.nextElement();
					else allLines[i] = messages[i];
				}
				return allLines;
			}
		}
		return null;
	}

	// ─── Command Routing ────────────────────────────────────────────────

	/**
	 * {@inheritDoc}
	 * <p>Dynamically shows/hides commands based on readOnly state, presences, and dirty flag.</p>
	 */
	public final Command[] commandsFor(final UiItem focused, final MenuScreen tabBar) {
		// A focused item of kind 13 gets no commands.
		if (focused.kind == 13) return new Command[0];
		// A blocked channel hides send, add and rename and removes the send default.
		final boolean listPresence = display.session.store.isBlocked(key);

		// The open command is the default when there is input text
		final boolean hasTextInput = textField != null && textField.getText().length() > 0;
		if (hasTextInput && !listPresence) form.setDefaultCommand(openCommand);
		else form.setDefaultCommand(MenuScreen.cmdSpace);

		// Null slots hide a command. Delete stays hidden while dirty, which addEntry and commit
		// clear.
		return new Command[]{
			!readOnly && !listPresence && hasTextInput ? openCommand : null,
			!readOnly && !listPresence ? addCommand : null,
			!readOnly && !listPresence ? renameCommand : null,
			readOnly ? null : exportCommand,
			readOnly || dirty ? null : deleteCommand,
			readOnly ? null : removeCommand,
		};
	}

	/**
	 * Updates the open conversation after a presence change of the given channel.
	 */
	public static final void selectEntry(final String channelKey, final boolean selecting) {
		// Only the channel on screen is updated.
		if (channelKey == null || !isCurrent(channelKey)) return;
		if (current == null) return;

		int presence = AppController.current.session.store.getPresenceStateByName(channelKey);
		String name = AppController.current.session.store.getDisplayNameOf(channelKey);
		final String statusStr = ImpsClient.getStatusName(presence);

		if (name != null && selecting) {
			// The status line is added with newline false, so it is not counted in itemCount.
			current.addEntry(channelKey, new StringBuffer().append(name).append(" ").append(Localization.getString(1089)).append(" ").append(statusStr).toString(), false);
		}

		DocumentPage doc = current;
		int prevPresence = doc.lastType;
		doc.listField.loadFromResources(doc.key);
		doc.lastType = doc.display.session.store.getPresenceStateByName(doc.key);
		// Presence 4 locks the page only when it changes to 4, and a repeat of 4 leaves locked as
		// it was. Any other state unlocks the page.
		if (doc.lastType == 4) {
			if (doc.lastType != prevPresence) {
				doc.locked = true;
			}
			return;
		}
		doc.locked = false;
	}

	// ─── Screen Management ──────────────────────────────────────────────

	public final void onResult(final String text, final int characterList, final int resultCode, final boolean confirmed) {
		// Inserted text goes at the input field's cursor, or at 0 on a read-only page.
		int cursorPos = textField != null ? textField.cursorPos : 0;
		if (resultCode == 112 && confirmed) {
			// 112 comes from the add command's language list, and the chosen word is looked up
			// from characterList.
			showTextAt(GraphicsUtil.lookupWord(characterList), cursorPos);
			ImpsClient.setCurrentScreen(form);
		} else if (resultCode == 111 && confirmed) {
			// 111 comes from the export command's address book list; the picked text is inserted
			// with a trailing space.
			showTextAt(new StringBuffer().append(text).append(" ").toString(), cursorPos);
			ImpsClient.setCurrentScreen(form);
		} else if (resultCode == 110 || resultCode == 128) {
			if (confirmed && text != null) {
				// 110 and 128 come from showAlert's name dialog. 128 is requested after the remove
				// confirmation, so a successful save also closes the channel.
				boolean ok = ChannelManager.verifyAndCreate(key, text, this, SavedListPage.store);
				if (resultCode == 128 && ok) discard(key);
			} else {
				ImpsClient.setCurrentScreen(form);
			}
		} else if (resultCode == 127) {
			// 127 is the remove confirmation: yes asks for a save name with code 128, and no
			// closes the channel without saving.
			if (confirmed) showAlert(display, this, key, title, 128);
			else discard(key);
		} else if (resultCode == 120) {
			if (confirmed) new ContactPickerScreen(display, this, (short) 4, key, title, null).dismiss();
			else ImpsClient.setCurrentScreen(form);
		} else if (resultCode == 125) {
			if (confirmed) {
				// 125 follows commit's confirmation in presence mode 2; yes sets status 0 and
				// saves the contact list.
				AppController.current.setStatus(0, null, true, null, 0);
				if (display.contactList != null) display.contactList.saveList();
			}
			ImpsClient.setCurrentScreen(form);
		} else if (resultCode == 126) {
			if (confirmed) {
				// 126 follows the locked-send confirmation; yes unlocks and sends, and a false
				// commit leaves the confirmation dialog from commit showing.
				locked = false;
				if (!commit()) return;
			}
			ImpsClient.setCurrentScreen(form);
		} else if (resultCode == 129 && confirmed) {
			// 129 comes from the rename command's character list; only the character at index 2 is
			// inserted, so the text must be at least three characters long.
			String linkText = text.substring(2, 3);
			showTextAt(linkText, cursorPos);
			ImpsClient.setCurrentScreen(form);
		}
	}

	// ─── Save / Flush ───────────────────────────────────────────────────

	private void saveText() {
		cachedText = textField.getText();
		// An empty draft is stored as "", so the key is present after any save.
		ChannelManager.pendingChannels.put(key, !GraphicsUtil.isEmpty(cachedText) ? cachedText : "");
	}

	// ─── Key Navigation ─────────────────────────────────────────────────

	public final boolean isEnabled(final int keyCode, final UiItem source) {
		if (readOnly) return false;
		// Key code -1 on the input field moves focus to the header, and -2 on the header moves it
		// back; read-only pages handle neither.
		if (keyCode == -1 && source == textField) {
			form.scrollToItem(listField);
			return true;
		} else if (keyCode == -2 && source == listField) {
			form.scrollToItem(textField);
			return true;
		}
		return false;
	}

	public static final boolean isCurrent(final String channelId) {
		// Returns false when no conversation is open.
		return current != null && current.key.equals(channelId);
	}

	// ─── Message List Trimming ──────────────────────────────────────────

	private boolean removeOldest() {
		// The form's anchor item is taken as the oldest line and must be a TextLine.
		TextLine line = (TextLine) form.anchorItem;
		if (line != null) {
			if (line.shared) --itemCount;
			// Subtracts the same amount addEntry added for this line.
			usedSize -= TextLine.itemCount(line) + 1;
			form.removeItem(line);
			return true;
		} else {
			// False tells the callers' trimming loops that nothing is left to remove.
			return false;
		}
	}

	public final void setText(final String characterCode) {
		// The form is invalidated when the field goes from empty to filled.
		if (getText().length() == 0) form.invalidate();
		textField.setValue("");
		textField.appendText(characterCode, 0);
	}

	public final void showTextAt(final String text, final int position) {
		if (getText().length() == 0) form.invalidate();
		textField.appendText(text, position);
	}

	public final void prepare() {
		// Reconfigure the input field when the input mode setting changes
		if (textField != null) {
			// Mode setting 1 selects input mode 4 and any other value selects 0; the draft is put
			// back after cycleMode.
			final int newMode = ImpsClient.getIntConfig((short) 42);
			if (lastMode != newMode) {
				lastMode = newMode;
				textField.cycleMode(true);
				textField.inputMode = newMode != 1 ? 0 : 4;
				// Restore any pending text
				String pending = (String) ChannelManager.pendingChannels.get(key);
				if (pending != null) setText(pending);
			}
		}
		// The form is the screen shown for this page.
		screen = form;
	}

	// ─── Message List Mutation ──────────────────────────────────────────

	/**
	 * Appends lines for a new entry in either the current channel's messages
	 * or a saved channel list, removing oldest entries if over limit.
	 */
	public final void addEntry(final String channelId, final String entryData, final boolean newline) {
		if (entryData == null) return;
		TextLine entryLine = new TextLine(this, form, channelId, entryData, newline, null);
		// One slot per child item plus one. Example: limit 100, usedSize 95 and seven children
		// give lineCount 8, so the target is 92 and old lines are removed until usedSize is at
		// most 92.
		final int lineCount = TextLine.itemCount(entryLine) + 1;
		if (usedSize + lineCount > limit) {
			final int targetSize = limit - lineCount;
			while (usedSize > targetSize) {
				if (!removeOldest()) break;
			}
		}

		// Check if a line is focused
		boolean wasLineFocused = false;
		// The view follows the new line only when the item before it is a focusable TextLine.
		UiItem prevItem = form.findPrevItem();
		if (prevItem instanceof TextLine) wasLineFocused = prevItem.isFocusable();

		// Add entry to list
		form.addItem(entryLine);
		if (newline) ++itemCount;
		usedSize += lineCount;
		// Clearing dirty makes the delete command available.
		dirty = false;

		// Scroll if previous line was focused
		if (wasLineFocused) form.scrollToItem(entryLine);
		System.gc();
	}

	// ─── Channel Operations ─────────────────────────────────────────────

	public final boolean commit() {
		final String inputText = getText();
		final String nickname = ImpsClient.getStringSetting((short) 101);

		// Append to chat UI and persist if existing channel
		appendEntry(key, nickname, inputText, (short) 1);

		// Send the message
		final String sendTarget = display.session.store.getAlias(key);
		// The message goes to the channel's alias when one exists, otherwise to the key itself.
		if (!GraphicsUtil.isEmpty(sendTarget)) display.session.sendMessage(nickname, sendTarget, inputText, "text/plain", null, display.session, 3, false);
		else display.session.sendMessage(nickname, key, inputText, "text/plain", null, display.session, 3, false);

		// Clear UI input
		textField.clearAll();
		dirty = false;
		form.invalidate();

		// In presence mode 2 a confirmation with code 125 is shown, and false keeps the caller
		// from closing the page; the draft is not saved on this path.
		if (ImpsClient.getPresenceMode() == 2) {
			BaseScreen dialog = MessageDialog.createConfirm(this, Localization.getString(1086), Localization.getString(1087), 125);
			dialog.dismiss();
			return false;
		}

		saveText();
		return true;
	}

	// ─── Command Dispatch ───────────────────────────────────────────────

	/**
	 * {@inheritDoc}
	 * <p>Handles all chat screen commands and navigation.</p>
	 */
	public final void onCommand(final Command command, final UiItem focused, final MenuScreen tabBar) {
		// Navigation commands also save the draft and clear current before leaving.
		display.onResume();
		if (command == null || command == MenuScreen.cmdSpace) return;

		// These are the header's commands set in the constructor; cmdHidden passes true to
		// moveSelection.
		if (command == MenuScreen.cmdHidden || command == MenuScreen.cmdSpacer) {
			saveText();
			current = null;
			ChannelManager.moveSelection(key, command == MenuScreen.cmdHidden);
		} else if (command == openCommand) {
			// With no input, open just closes the page.
			final boolean hasInput = getText().length() > 0;
			if (hasInput) {
				form.scrollToItem(form.findPrevItem());
				if (locked) {
					BaseScreen dialog = MessageDialog.createConfirm(this, Localization.getString(37), Localization.getFormattedString(1197, new String[]{key}), 126);
					if (dialog != null) dialog.dismiss();
					return;
				} else if (!commit()) return;
			}
			dismiss();
		} else if (command == deleteCommand) {
			final String[] members = ChannelManager.getLines(key);
			// Saving needs stored lines; otherwise an error is shown, and if there are lines the
			// save-name dialog opens with code 110.
			if (members.length < 1) {
				MessageDialog.showMessage(null, Localization.getString(8), AlertType.ERROR, -2, this);
				return;
			} else showAlert(display, this, key, title, 110);
		} else if (command == addCommand) {
			MessageDialog msg = new MessageDialog(display, this);
			msg.initLanguageList(Localization.getString(1027), false, 112, true, (short) -1);
			msg.dismiss();
		} else if (command == renameCommand) {
			MessageDialog msg = new MessageDialog(display, this);
			msg.initCharacterList(null, false, 129, true, (short) -1);
			msg.dismiss();
		} else if (command == exportCommand) AddressBookScreen.openList(display, this, 111);
		else if (command == removeCommand) {
			BaseScreen dialog = MessageDialog.createConfirm(this, Localization.getString(1057), Localization.getString(1060), 127);
			if (dialog != null) dialog.dismiss();
			// The draft is dropped as soon as the confirmation opens, whatever the answer.
			ChannelManager.pendingChannels.remove(key);
		} else if (command == MenuScreen.cmdBack) {
			// Leave the conversation when the back command comes from this screen
			if (tabBar == form) {
				if (!readOnly) saveText();
				current = null;
				AppController.mainInstance.dispatch(args);
			} else dismiss();
		} else {
			if (!readOnly) saveText();
			current = null;
			AppController.mainInstance.dispatch(args);
		}
	}

	// ─── Constructor ────────────────────────────────────────────────────

	public DocumentPage(final Object[] params) {
		// params holds the key at 1, the title at 2, a Boolean read-only flag at 3, the Object[]
		// dispatched on leaving at 4, "T" at 5 to restore the draft, and "T" at 6 to focus the
		// header.
		super(AppController.current, null);
		lastMode = -1;
		limit = ImpsClient.getIntConfig((short) 21);
		parent = this;

		// Extract parameters
		key = (String) params[1];
		title = (String) params[2];
		readOnly = ((Boolean) params[3]).booleanValue();
		args = (Object[]) params[4];
		// current is set before any entry is added, so isCurrent already matches this page.
		current = this;

		// Create main screen
		form = new MenuScreen(this);
		form.setAutoScroll(false);

		// Create header item
		if (!readOnly) {
			listField = FormItem.createFromResource(form, true, key, display.session.store);
			// These header commands are the ones onCommand treats as selection moves.
			if (listField != null) listField.setCommands(MenuScreen.cmdSpacer, MenuScreen.cmdHidden);
		} else {
			// A read-only page shows a disabled header with the title.
			listField = FormItem.createSlider(form, title, 34149135, -1, false);
			listField.enabled = false;
		}
		form.addItem(listField);

		// Create input field
		if (!readOnly) {
			textField = FormItem.createShortStyled(form, "", "", 1048576, 160, (short) 1);
			textField.setCaseMode(true);
			textField.setAlign(2);
			form.addItem(textField);
			form.defaultItem = textField;
			openCommand = form.createTertiaryCommand(1063);
		}
		addCommand = form.createTertiaryCommand(1026);
		renameCommand = form.createTertiaryCommand(1220);
		exportCommand = form.createTertiaryCommand(1245);
		deleteCommand = form.createTertiaryCommand(1059);
		removeCommand = form.createTertiaryCommand(1196);
		form.setBackCommand(MenuScreen.cmdBack);
		form.skipHidden = true;

		// Populate list with channel's messages
		if (!readOnly) {
			// Stored lines are added with newline true, so each is counted in itemCount.
			ChannelManager.setPinned(key, false);
			String[] messages = ChannelManager.getLines(key);
			AppController.current.contactList.resetRefresh();
			if (messages != null && messages.length > 0) {
				for (int i = 0; i < messages.length; i++) {
					addEntry(key, messages[i], true);
				}
				dirty = false;
			}
		}

		// Set initial focus
		if ("T".equals(params[6])) {
			form.scrollToItem(listField);
		} else {
			form.scrollToItem(textField);
		}

		// Restore pending draft text
		if ("T".equals(params[5])) {
			cachedText = (String) ChannelManager.pendingChannels.get(key);
			if (!GraphicsUtil.isEmpty(cachedText)) {
				setText(cachedText);
			}
		}

		// Load saved list content if readOnly
		if (readOnly) {
			String[] binding = SavedListPage.store.getStrings(key);
			for (int i = 0; i < binding.length; i++)
				addEntry(key, binding[i], true);
		} else {
			// Initialize presence
			lastType = display.session.store.getPresenceStateByName(key);
			// Presence 4 at open starts the page locked.
			if (lastType == 4) locked = true;
		}

		// Initial scroll to bottom
		form.scrollToItem(form.findPrevItem());
	}

	// ─── Static Alert Utilities ─────────────────────────────────────────

	public static final void showAlert(final AppController display, final SelectionListener returnScreen, final String key, final String title, final int opLabel) {
		// Refuses when the history store's free space does not exceed the chat's size.
		if (SavedListPage.store.freeSpace() <= ChannelManager.getChannelSize(key)) {
			MessageDialog.showMessage(null, Localization.getString(1064), AlertType.ERROR, -2, returnScreen);
			return;
		}

		final MessageDialog dialog = new MessageDialog(display, returnScreen);
		dialog.showTextInputDefault(Localization.getString(1056), "", ImpsClient.buildFileName(title), Localization.getString(20), 0, 30, false, null, opLabel, false, true);
		dialog.dismiss();
	}
}
