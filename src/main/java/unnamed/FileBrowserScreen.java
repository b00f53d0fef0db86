/*
 * Builds a menu screen of collapsible lists: a channel list, one folder per name in the group
 * names combined with the cached user id, and lists for unavailable, offline and blocked entries,
 * each titled with a count. The constructor fills the contact lists from the session store. Later,
 * updateEntry moves a single key between lists as its presence or block state changes, and
 * removeFromLists and removeEntry take keys out, all through adjustCount or entryCount so titles
 * follow the entries. Channel rows are rebuilt by rebuildEntries under the static lock, which
 * prepare runs whenever resetRefresh (or construction) has left refreshPending set. bindEntry
 * fills rows for display, commandsFor picks the default and extra commands for the focused list,
 * and onCommand and onResult route commands and dialog results to other screens, dialogs or the
 * controller.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Screen with a channel list, one list per group, and unavailable, offline and blocked lists. Each list
 * title shows a count that adjustCount (or entryCount for the channel list) keeps in step with the
 * entries.
 */
public final class FileBrowserScreen extends BaseScreen {
	private FormItem titleItem;
	private Command chatCmd;
	private Command openCmd;
	private Command detailsCmd;
	private Command rowDetailsCmd;
	private Command removeCmd;
	private Command blockCmd;
	private Command unblockCmd;
	private Command listHelpCmd;
	private Command profileCmd;
	private Command addContactCmd;
	private Command savedChatsCmd;
	private Command accountCmd;
	private Command linkCmd;
	private Command settingsMenuCmd;
	private Command aboutFormCmd;
	/**
	 * Command whose use dismisses this screen: the about form's secondary command, or cmdBack once
	 * a list help screen has been shown.
	 */
	private Command dynamicCommand;
	/**
	 * About form built for aboutFormCmd; onAlertResult acts only on results from this screen.
	 */
	private MenuScreen pendingScreen;
	/**
	 * Built together with the about form and made its default once the form's checkbox is checked;
	 * running it opens a link dialog.
	 */
	private Command confirmCommand;
	/**
	 * Set by the first cmdClose, which shows an exit confirmation; a second cmdClose shuts down,
	 * and cmdHelp clears it.
	 */
	private boolean exitPending;
	/**
	 * Key of the chat targeted by closeChatCmd; the 667 and 670 results act on this key.
	 */
	private String closingChatKey;
	private FormItem listItem;
	private FormItem blockedItem;
	private FormItem unavailableItem;
	private int unavailableCount;
	private FormItem offlineItem;
	/**
	 * Parallel arrays in the order of the constructor's group names: folderCounts[i] is the number
	 * shown in the title of folderItems[i].
	 */
	private FormItem[] folderItems;
	private int[] folderCounts;
	private int offlineCount;
	private int blockedCount;
	/**
	 * Number of channels in listItem, set by rebuildEntries and lowered by removeEntry when a row
	 * is actually removed.
	 */
	private int entryCount;
	/**
	 * Static monitor held by rebuildEntries; it is separate from the instance monitor that
	 * resetRefresh and prepare use for refreshPending.
	 */
	public static Object lock = new Object();
	/**
	 * Starts true so the first prepare builds the channel list.
	 */
	private boolean refreshPending = true;
	private MenuScreen menuScreen = new MenuScreen(this);
	private FormItem rootItem;
	private Command viewCmd;
	private Command saveChatCmd;
	private Command closeChatCmd;
	private Command createChannelCmd;
	private Command joinChannelCmd;

	public FileBrowserScreen(AppController controller, SelectionListener parent) {
		super(controller, parent);
		this.menuScreen.setAutoScroll(false);
		this.menuScreen.skipHidden = true;
		this.menuScreen.numericMode = true;
		// Tertiary commands are only created here, not added to the menu; commandsFor offers them
		// per focused row.
		this.createChannelCmd = this.menuScreen.createTertiaryCommand(1241);
		this.joinChannelCmd = this.menuScreen.createTertiaryCommand(1240);
		// viewCmd and openCmd share text 1058, and detailsCmd and rowDetailsCmd share 1017. They are
		// still distinct Command objects, and onCommand tells them apart by identity.
		this.viewCmd = this.menuScreen.createTertiaryCommand(1058);
		this.openCmd = this.menuScreen.createTertiaryCommand(1058);
		this.saveChatCmd = this.menuScreen.createTertiaryCommand(1059);
		this.closeChatCmd = this.menuScreen.createTertiaryCommand(1057);
		this.chatCmd = this.menuScreen.createTertiaryCommand(1010);
		this.detailsCmd = this.menuScreen.createTertiaryCommand(1017);
		this.rowDetailsCmd = this.menuScreen.createTertiaryCommand(1017);
		this.removeCmd = this.menuScreen.createTertiaryCommand(1009);
		this.blockCmd = this.menuScreen.createTertiaryCommand(1016);
		this.unblockCmd = this.menuScreen.createTertiaryCommand(1034);
		this.listHelpCmd = this.menuScreen.createTertiaryCommand(1117);
		// Primary commands are added to the menu in two groups led by cmdEmpty entries, with
		// cmdClose added last.
		this.menuScreen.addCommand(MenuScreen.cmdEmpty);
		this.profileCmd = this.menuScreen.addCommand(this.menuScreen.createPrimaryCommand(1079));
		this.addContactCmd = this.menuScreen.addCommand(this.menuScreen.createPrimaryCommand(1000));
		this.savedChatsCmd = this.menuScreen.addCommand(this.menuScreen.createPrimaryCommand(58));
		this.accountCmd = this.menuScreen.addCommand(this.menuScreen.createPrimaryCommand(1115));
		this.menuScreen.addCommand(MenuScreen.cmdEmpty);
		this.settingsMenuCmd = this.menuScreen.addCommand(this.menuScreen.createPrimaryCommand(38));
		this.linkCmd = this.menuScreen.addCommand(this.menuScreen.createPrimaryCommand(1069));
		this.aboutFormCmd = this.menuScreen.addCommand(this.menuScreen.createPrimaryCommand(1066));
		this.menuScreen.addCommand(MenuScreen.cmdClose);
		this.rootItem = FormItem.createDefault(this.menuScreen, true);
		this.menuScreen.addItem(this.rootItem);
		// The title here is string 1018 with no count; rebuildEntries later rewrites it with the
		// channel count.
		this.listItem = FormItem.createWithListener(this.menuScreen, Localization.getString(1018), true, 1, this);
		if (this.listItem != null) {
			((UiItem) this.listItem).setCommands(MenuScreen.cmdSpacer, MenuScreen.cmdHidden);
		}
		this.menuScreen.addItem(this.listItem);
		String userId = this.display.session.getCachedUserId();
		String[] groups = GraphicsUtil.prependUnique(this.display.session.store.getGroupNames(), userId);
		int groupCount = groups.length;
		this.folderItems = new FormItem[groupCount];
		this.folderCounts = new int[groupCount];
		new Vector();
		for (int i = 0; i < groupCount; i++) {
			String group = groups[i];
			String title = Localization.getFormattedString(1019, new String[] { Localization.getString(65) });
			FormItem folder = FormItem.createWithListener(this.menuScreen, title, true, 1, this);
			((UiItem) folder).text = group;
			this.folderCounts[i] = 0;
			this.folderItems[i] = folder;
			this.menuScreen.addItem(folder);
			// Only folders up to i are filled yet; the search stops at the first folder whose text
			// equals group, at the latest the one just added, so the still-null slots later in the
			// array are never read.
			int index = this.indexOfFolder(group);
			if (index >= 0 && this.folderItems[index] != null) {
				Vector members = new Vector();
				// State codes 0, 3 and 5 are the same ones updateEntry sends to a folder.
				this.display.session.store.filterBuddies(group, members, new int[] { 0, 3, 5 });
				this.addVectorEntries(this.folderItems[index], members);
			}
		}
		String countText = Localization.getString(65);
		this.unavailableItem = FormItem.createWithListener(this.menuScreen,
				Localization.getFormattedString(1088, new String[] { countText }), true, 1, this);
		this.menuScreen.addItem(this.unavailableItem);
		this.offlineItem = FormItem.createWithListener(this.menuScreen,
				Localization.getFormattedString(1020, new String[] { countText }), true, 1, this);
		this.menuScreen.addItem(this.offlineItem);
		this.blockedItem = FormItem.createWithListener(this.menuScreen,
				Localization.getFormattedString(1021, new String[] { countText }), true, 1, this);
		this.menuScreen.addItem(this.blockedItem);
		Vector entries = new Vector();
		// Each fixed list has its counter zeroed and its rows reset before filling, so the count
		// that addVectorEntries adds is the whole total.
		this.unavailableCount = 0;
		this.unavailableItem.reset();
		this.display.session.store.filterAll(entries, new int[] { 1 });
		this.addVectorEntries(this.unavailableItem, entries);
		this.offlineCount = 0;
		this.offlineItem.reset();
		this.display.session.store.filterAll(entries, new int[] { 4 });
		this.addVectorEntries(this.offlineItem, entries);
		this.blockedCount = 0;
		this.blockedItem.reset();
		// Flagged entries arrive as key strings, not store indexes, and addVectorEntries handles
		// blocked values that way.
		this.display.session.store.fillFromBlockList(entries);
		this.addVectorEntries(this.blockedItem, entries);
		this.menuScreen.setBackCommand(MenuScreen.cmdClose);
		ChannelManager.isInList(null);
		GraphicsUtil.loadDictionary();
	}

	/**
	 * True only for group folders, matched by identity. Unavailable, offline, blocked and channel lists
	 * give false.
	 */
	public final boolean containsItem(UiItem item) {
		for (int i = 0; i < folderItems.length; i++) {
			if (this.folderItems[i] == item) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Searches group folders first, then unavailable, then offline. Blocked is not searched, so
	 * removeFromLists leaves blocked entries in place.
	 */
	private FormItem findItemByPath(String key) {
		int i = 0;

		while (i < this.folderItems.length) {
			if (!this.folderItems[i].hasEntry(key)) {
				++i;
				continue;
			}

			return this.folderItems[i];
		}

		if (!this.unavailableItem.hasEntry(key)) {
			if (!this.offlineItem.hasEntry(key)) {
				return null;
			}

			return this.offlineItem;
		}

		return this.unavailableItem;
	}

	/**
	 * Marks the channel list for rebuild at the next prepare; synchronized on this, the monitor
	 * prepare takes before clearing the flag.
	 */
	public final synchronized void resetRefresh() {
		FormItem.updateIndicators((String) null, false);
		this.refreshPending = true;
	}

	/**
	 * Loops until findItemByPath finds no list holding key, so a key present in several folders is
	 * removed from each, and every removal lowers that list's count by one.
	 */
	public final void removeFromLists(String key) {
		FormItem item = this.findItemByPath(key);

		while (item != null) {
			item.removeEntryByKey(key);
			this.adjustCount(item, -1);
			item = this.findItemByPath(key);
		}

	}

	/**
	 * Compares folder text with group, so a null group gives -1.
	 */
	private int indexOfFolder(String group) {
		int i = 0;

		while (i < this.folderItems.length) {
			if (!this.folderItems[i].text.equals(group)) {
				++i;
				continue;
			}

			return i;
		}

		return -1;
	}

	/**
	 * Resets the rows of every list but the channel list, skipping null ones; the counters and
	 * titles are not touched.
	 */
	public final void refreshAll() {
		if (this.folderItems != null) {
			for (int i = 0; i < this.folderItems.length; i++) {
				if (this.folderItems[i] != null) {
					this.folderItems[i].reset();
				}
			}
		}

		if (this.unavailableItem != null) {
			this.unavailableItem.reset();
		}

		if (this.offlineItem != null) {
			this.offlineItem.reset();
		}

		if (this.blockedItem != null) {
			this.blockedItem.reset();
		}
	}

	/**
	 * Moves one key to the list its current presence and block state select, keeping counts in
	 * step. Nothing happens unless the cached user id names a folder, and a key that is neither in
	 * the store nor blocked stays where it is.
	 */
	public final void updateEntry(String key, String name) {
		String userId = this.display.session.getCachedUserId();
		if (userId != null && key != null) {
			int folderIndex = this.indexOfFolder(userId);
			if (folderIndex >= 0) {
				FormItem folder = this.folderItems[folderIndex];
				FormItem current;
				// The lists are checked in this order: the user's folder, offline, unavailable,
				// blocked. The first list holding the key is its current home.
				if (folder != null && folder.hasEntry(key)) {
					current = folder;
				} else if (!this.offlineItem.hasEntry(key)) {
					if (!this.unavailableItem.hasEntry(key)) {
						if (!this.blockedItem.hasEntry(key)) {
							current = null;
						} else {
							current = this.blockedItem;
						}
					} else {
						current = this.unavailableItem;
					}
				} else {
					current = this.offlineItem;
				}

				// Types 2, 4 and any other value go to offline.
				FormItem target = this.offlineItem;
				// index is -1 for a key outside the buddy store, which is why the label then comes
				// from getDisplayNameOf instead of getDisplayName.
				int index = this.display.session.store.indexOfBuddy(key);
				boolean flagged = this.display.session.store.isBlocked(key);
				if (index >= 0 || flagged) {
					String label;
					if (index == -1) {
						label = this.display.session.store.getDisplayNameOf(key);
					} else {
						label = this.display.session.store.getDisplayName(index);
					}

					int type = this.display.session.store.getPresenceStateByName(key);
					// Both parts are lowercased first, and buildEntryText reads the state again by
					// the lowercased key.
					label = this.buildEntryText(key.toLowerCase(),
							label.toLowerCase());
					switch (type) {
						case 0:
							target = folder;
							ImpsClient.playEventSound((short) 2);
							break;
						case 1:
							target = this.unavailableItem;
							break;
						case 2:
						case 4:
						default:
							break;
						case 3:
						case 5:
							target = folder;
					}

					// Flagged wins over type, so a flagged entry always lands in the blocked list.
					if (flagged) {
						target = this.blockedItem;
					}

					// Example: a key in offline whose state is now 3, not flagged, has current
					// offline and target the user's folder, so it leaves offline (count minus one)
					// and joins the folder (count plus one). A key not found in any list skips the
					// removal and is only added.
					if (current != target) {
						if (current != null) {
							current.removeEntryByKey(key);
							this.adjustCount(current, -1);
						}

						this.adjustCount(target, 1);
						target.addEntry(key, label, index);
					} else {
						// Already in its target list: only the label is replaced and
						// clearEntryItem runs for the key, with no count change.
						current.setEntryLabel(key, label);
						current.clearEntryItem(key);
					}

				}
			}
		}
	}

	public final void saveList() {
		this.rootItem.loadSettings();
	}

	public final void openSelected() {
		String key = ((FormItem) this.menuScreen.currentItem).getSelectedKey();
		this.display.session.store.indexOfBuddy(key);
	}

	/**
	 * Runs System.gc, rebuilds the channel list only when refreshPending is set, then makes
	 * menuScreen the screen shown and resumes the display.
	 */
	public final void prepare() {
		System.gc();
		// The flag is read outside the monitor, while the rebuild and the clearing happen inside
		// it, under the same monitor resetRefresh uses to set it.
		if (this.refreshPending) {
			synchronized (this) {
				this.rebuildEntries();
				this.refreshPending = false;
			}
		}

		this.screen = this.menuScreen;
		this.display.onResume();
		FormItem.updateIndicators((String) null, false);
	}

	// Entries of types 0, 3 and 5 get a rank prefix (0, 1 or 2) so they sort together
	private String buildEntryText(String key, String label) {
		int type = this.display.session.store.getPresenceStateByName(key);
		// Blocked keys, and states other than 0, 3 and 5, return label unchanged. Example: state 3
		// with label "Ann" gives "1 ann", and state 0 gives "0 ann".
		if (!this.display.session.store.isBlocked(key)
				&& (type == 0 || type == 3 || type == 5)) {
			int rank = 0;
			String result;
			switch (type) {
				case 0:
				case 1:
				case 2:
				case 4:
				default:
					break;
				case 3:
					rank = 1;
					break;
				case 5:
					rank = 2;
			}

			label = label.toLowerCase();
			StringBuffer buffer = new StringBuffer();
			buffer.append(rank);
			buffer.append(" ");
			buffer.append(label);
			result = buffer.toString();
			return result;
		} else {
			return label;
		}
	}

	/**
	 * Fills one row for display and returns false only for a null entry. Blocked rows keep their key
	 * text, a fixed icon pair, color 0 and no command.
	 */
	public final boolean bindEntry(FormItem list, FormItem entry, int index) {
		if (entry != null) {
			int colorIndex = 0;
			String label = entry.text;
			Command command = null;
			int icon;
			int selectedIcon;
			// Here label is used as the channel key: a hidden channel gets no command, and the
			// shown text becomes the store's display name for the key with its prefix stripped,
			// while the count comes from the stripped key.
			if (list == this.listItem) {
				if (!ChannelManager.isHidden(label)) {
					command = this.openCmd;
				}

				String channel = ChannelManager.stripPrefix(label);
				String displayName = this.display.session.store.getDisplayNameOf(channel);
				icon = ChannelManager.getOpenCode(label, false);
				selectedIcon = ChannelManager.getOpenCode(label, true);
				colorIndex = this.display.session.store.getCounterByName(channel);
				label = displayName;
			} else {
				if (list == this.blockedItem) {
					icon = 34149129;
					selectedIcon = 34149128;
				} else {
					// index must be a valid store index here. Blocked entries were added with -1 and
					// never reach this branch.
					label = this.display.session.store.getDisplayName(index);
					int status = this.display.session.store.getPresenceState(index);
					icon = ImpsClient.getIconId(status, false);
					selectedIcon = ImpsClient.getIconId(status, true);
					colorIndex = this.display.session.store.getCounter(index);
					command = this.rowDetailsCmd;
				}
			}

			// The chosen text, icon pair, command and color index are applied the same way for
			// every kind of list.
			entry.setTextAndNotify(label);
			((UiItem) entry).setIndexes(icon, selectedIcon);
			((UiItem) entry).setCommands((Command) null, command);
			((UiItem) entry).applyPalette(2, colorIndex);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only while menuScreen exists and is visible.
	 */
	public final boolean isRefreshReady() {
		return this.menuScreen != null && this.menuScreen.isVisible();
	}

	public final void selectChannel(String key) {
		// Does nothing while the channel list is hidden, which rebuildEntries and removeEntry set
		// whenever it holds no channels.
		if (!((UiItem) this.listItem).hidden) {
			this.menuScreen.scrollToItem(this.listItem);
			this.listItem.selectEntryByKey(key);
		}
	}

	/**
	 * Non-blocked values are Integer store indexes and blocked values are key strings. Only entries
	 * that addEntry accepts are counted. An empty vector still calls adjustCount with 0 so the
	 * title gets a number.
	 */
	private void addVectorEntries(FormItem list, Vector values) {
		if (list != null) {
			int size = values.size();
			if (size != 0) {
				int added = 0;
				String key;
				if (list != this.blockedItem) {
					for (int i = 0; i < size; i++) {
						int index = ((Integer) values.elementAt(i)).intValue();
						key = this.display.session.store.getBuddyId(index);
						String name = this.display.session.store.getDisplayName(index);
						// Falls back to the key when the store has no display name for the index.
						String label = key;
						if (!GraphicsUtil.isEmpty(name)) {
							label = name;
						}

						name = this.buildEntryText(key, label);
						if (list.addEntry(key, name, index)) {
							++added;
						}
					}
				} else {
					for (int i = 0; i < size; i++) {
						key = (String) values.elementAt(i);
						if (list.addEntry(key,
								this.buildEntryText(key, key), -1)) {
							++added;
						}
					}
				}

				// added may be below size when addEntry rejects some keys, and only accepted
				// entries raise the count.
				this.adjustCount(list, added);
			} else {
				this.adjustCount(list, 0);
			}
		}
	}

	/**
	 * Adds delta to the counter of list and rewrites its title with the new total. A list that is
	 * none of the fixed three and no folder, such as the channel list, keeps its title. Example:
	 * offlineCount 3 and delta -1 sets offlineCount to 2 and the title to string 1020 formatted
	 * with "2".
	 */
	private void adjustCount(FormItem list, int delta) {
		int titleId = -1;
		int count = 1;
		if (list != this.offlineItem) {
			if (list != this.unavailableItem) {
				if (list == this.blockedItem) {
					int total = this.blockedCount + delta;
					this.blockedCount = total;
					count = total;
					titleId = 1021;
				}
			} else {
				count = this.unavailableCount + delta;
				this.unavailableCount = count;
				titleId = 1088;
			}
		} else {
			count = this.offlineCount + delta;
			this.offlineCount = count;
			titleId = 1020;
		}

		// Not one of the fixed lists: folders are matched by identity, and delta is reused to hold
		// the folder's new total.
		if (titleId == -1) {
			int i = 0;

			while (true) {
				if (i >= this.folderItems.length) {
					break;
				}

				if (list != this.folderItems[i]) {
					++i;
					continue;
				}

				delta = this.folderCounts[i] + delta;
				this.folderCounts[i] = delta;
				titleId = 1019;
				count = delta;
				break;
			}
		}

		if (titleId != -1) {
			list.setTextAndNotify(Localization.getFormattedString(titleId,
					new String[] { Integer.toString(count) }));
		}
	}

	/**
	 * Rebuilds the channel list from ChannelManager.getChannels, reselects the key that was
	 * selected before, retitles with the count and hides the list when it holds no channels.
	 */
	public final void rebuildEntries() {
		synchronized (FileBrowserScreen.lock) {
			String[] channels = ChannelManager.getChannels();
			// entryCount takes the array length, so every channel returned is counted.
			this.entryCount = channels.length;
			String selected = this.listItem.getSelectedKey();
			this.listItem.reset();

			for (int i = 0; i < this.entryCount; i++) {
				String channel = channels[i];
				int visible;
				if (ChannelManager.isHidden(channel)) {
					visible = 0;
				} else {
					visible = 1;
				}
				// The label argument is "0" for a hidden and "1" for a visible channel; bindEntry
				// sets the text that is shown.
				this.listItem.addEntry(channel, String.valueOf(visible), -1);
			}

			if (selected != null) {
				this.listItem.selectEntryByKey(selected);
			}

			this.listItem.setTextAndNotify(Localization.getFormattedString(1018,
					new String[] { Integer.toString(this.entryCount) }));
			((UiItem) this.listItem).setHidden(this.entryCount == 0);
		}
	}

	/**
	 * The checkbox on the screen built for aboutFormCmd makes confirmCommand the default. Unchecking
	 * falls back to cmdSpace.
	 */
	public final void onAlertResult(MenuScreen screen, UiItem item,
			boolean checked) {
		if (screen == this.pendingScreen) {
			if (checked) {
				this.pendingScreen.setDefaultCommand(this.confirmCommand);
			} else {
				this.pendingScreen.setDefaultCommand(MenuScreen.cmdSpace);
			}
		}

	}

	/**
	 * Removes the channel from ChannelManager; when the list held it, entryCount drops by one, the
	 * title is rewritten and the list hides at zero. The refresh flag is set in every case.
	 */
	public final void removeEntry(String key) {
		ChannelManager.removeChannel(key);
		if (this.listItem.removeEntryByKey(key)) {
			--this.entryCount;
			String countText = Integer.toString(this.entryCount);
			this.listItem.setTextAndNotify(Localization.getFormattedString(1018,
					new String[] { countText }));
			((UiItem) this.listItem).setHidden(this.entryCount == 0);
		}

		this.resetRefresh();
	}

	public final void onResult(String text, int index, int kind, boolean confirmed) {
		// kind is the request code the dialog was opened with: 667 from closeChatCmd, 669 from
		// saveChatCmd, and 670 from the 667 follow-up.
		switch (kind) {
		// A confirmed key is normalised and compared with setting 101: a different key dispatches
		// a request to open it, the same key shows an info alert with strings 50 and 51.
		case 0:
			if (!confirmed) {
				this.dismiss();
			} else {
				text = ImpsClient.normalizeKey(text);
				String ownKey = ImpsClient.getStringSetting((short) 101);
				if (text.compareTo(ownKey) != 0) {
					AppController.mainInstance.dispatch(AppController.buildArgs(text, text, false, AppController.buildQuitRequest(), false));
				} else {
					MenuScreen.showInfoAlert(Localization.getString(50), Localization.getString(51), MenuScreen.cmdDismiss, this);
				}
			}
			break;
		case 666:
			if (confirmed && text != null) {
				// index picks an entry from getStatusCodes(true); that status is set on the
				// current controller and then saveList runs.
				int[] statusCodes = ImpsClient.getStatusCodes(true);
				AppController.current.setStatus(statusCodes[index], null, true, null, 0);
				this.saveList();
			}
			break;
		case 667:
			// Confirming opens a second dialog whose result returns as 670; declining discards the
			// chat at once.
			if (confirmed) {
				DocumentPage.showAlert(this.display, this, this.closingChatKey, this.closingChatKey, 670);
			} else {
				DocumentPage.discard(this.closingChatKey);
			}
			break;
		case 669:
			// The selected key of the focused list is read before confirmed is checked and is the
			// key passed on when the dialog is confirmed.
			String selected = ((FormItem) this.menuScreen.currentItem).getSelectedKey();
			if (confirmed && text != null) {
				ChannelManager.verifyAndCreate(selected, text, this, SavedListPage.store);
			} else {
				this.dismiss();
			}
			break;
		case 670:
			if (!confirmed) {
				this.dismiss();
			} else {
				// The closing chat is discarded only when creation succeeds.
				boolean created = ChannelManager.verifyAndCreate(this.closingChatKey, text, this, SavedListPage.store);
				if (created) {
					DocumentPage.discard(this.closingChatKey);
				}
			}
			break;
		default:
			this.dismiss();
		}
	}

	/**
	 * Sets the menu's default command for the focused item and returns the extra commands to
	 * offer, or null. The root item gets profileCmd as default, and only list items (kind 14) get
	 * commands per selected row.
	 */
	public final Command[] commandsFor(UiItem item, MenuScreen screen) {
		MenuScreen menu = this.menuScreen;
		if (item == this.rootItem) {
			menu.setDefaultCommand(this.profileCmd);
			return null;
		} else {
			Command[] commands;
			if (item.kind == 14) {
				String key = ((FormItem) item).getSelectedKey();
				if (key != null && key.length() != 0) {
					if (item == this.listItem) {
						if (ChannelManager.isHidden(key)) {
							menu.setDefaultCommand(this.createChannelCmd);
							commands = new Command[] { this.joinChannelCmd };
							return commands;
						}

						menu.setDefaultCommand(this.viewCmd);
						Command lastCommand;
						// The last command offered follows the store's block state for the key:
						// unblock when blocked, block otherwise.
						if (this.display.session.store.isBlocked(key)) {
							lastCommand = this.unblockCmd;
						} else {
							lastCommand = this.blockCmd;
						}

						commands = new Command[]{this.viewCmd, this.saveChatCmd, this.closeChatCmd, this.detailsCmd, lastCommand};
						return commands;
					}

					if (this.containsItem(item) || item == this.unavailableItem
							|| item == this.offlineItem) {
						menu.setDefaultCommand(this.chatCmd);
						commands = new Command[]{this.chatCmd, this.detailsCmd, this.blockCmd, this.removeCmd, this.listHelpCmd};
						return commands;
					}

					if (item == this.blockedItem) {
						menu.setDefaultCommand(this.unblockCmd);
						commands = new Command[]{this.unblockCmd};
						return commands;
					}

					// A list matching none of the known ones gets cmdSelect as default and no
					// extra commands.
					menu.setDefaultCommand(MenuScreen.cmdSelect);
				} else {
					// Empty selection: the default expands or collapses the list. Only lists other
					// than the channel list get listHelpCmd.
					if (!((FormItem) item).expanded) {
						menu.setDefaultCommand(MenuScreen.cmdMenu);
					} else {
						menu.setDefaultCommand(MenuScreen.cmdExtra);
					}

					if (item != this.listItem) {
						commands = new Command[]{this.listHelpCmd};
						return commands;
					}
				}
			}

			commands = (Command[]) null;
			return commands;
		}
	}

	/**
	 * Turns cmdSelect into the focused row's default command, then handles the command. A command
	 * that opens another screen sets nextScreen and calls its dismiss in place of this screen's; a
	 * command that neither returns early nor sets nextScreen ends in this screen's dismiss.
	 */
	public final void onCommand(Command command, UiItem item,
			MenuScreen screen) {
		this.display.onResume();
		System.gc();
		String key = null;
		String text = null;
		SelectionListener nextScreen = null;
		if (item != null) {
			text = item.text;
			if (item instanceof FormItem) {
				key = ((FormItem) item).getSelectedKey();
			}
		}

		// The select key runs the default command of the focused item
		if (command == MenuScreen.cmdSelect) {
			if (item == this.rootItem) {
				command = this.profileCmd;
			} else if (item.kind == 14) {
				String selected = ((FormItem) item).getSelectedKey();
				if (GraphicsUtil.isEmpty(selected)) {
					command = null;
				} else if (item == this.listItem) {
					if (ChannelManager.isHidden(selected)) {
						command = this.createChannelCmd;
					} else {
						command = this.viewCmd;
					}
				} else if (this.containsItem(item)
						|| item == this.unavailableItem || item == this.offlineItem) {
					command = this.chatCmd;
				} else if (item == this.blockedItem) {
					command = this.unblockCmd;
				} else {
					command = null;
				}
			} else {
				command = null;
			}
		}

		try {
			if (command == MenuScreen.cmdHelp) {
				this.exitPending = false;
				this.dismiss();
				return;
			}

			if (command == MenuScreen.cmdClose) {
				// A second close while the confirmation is pending really exits
				if (this.exitPending) {
					this.exitPending = false;
					this.display.shutdown();
					return;
				}
				this.exitPending = true;
				ImpsClient.setCurrentScreen(MenuScreen.createAlert(Localization.getFormattedString(9, (new String[] { ImpsClient.getSuperSmsName() })),
						   Localization.getFormattedString(1068, (new String[] { ImpsClient.getSuperSmsName() })), AlertType.CONFIRMATION, MenuScreen.cmdClose, MenuScreen.cmdHelp, true, this));
				return;
			}

			if (command == this.profileCmd) {
				nextScreen = new SiteMenuScreen(AppController.current, this, null, false);
			} else if (command == this.addContactCmd) {
				// With the channel list focused, a selected key starting with "?" is cut to the
				// text after the first "?" before the store lookup.
				if (this.menuScreen.currentItem == this.listItem) {
					String selected = ((FormItem) this.menuScreen.currentItem).getSelectedKey();
					if (selected != null && selected.startsWith("?")) {
						selected = selected.substring(selected.indexOf("?") + 1);
					}
					this.display.session.store.indexOfBuddy(selected);
				}

				nextScreen = new ContactPickerScreen(this.display, this, (short) 6, "", "", this.display.session.getCachedUserId());
			} else if (command == this.savedChatsCmd) {
				nextScreen = new SavedListPage(this.display, this);
			} else if (command == this.accountCmd) {
				BaseCanvas popup = ImpsClient.current.startInquiry(this.menuScreen, this.display.session);
				// With no popup returned, the chain falls through to this screen's dismiss.
				if (popup != null) {
					ImpsClient.setCurrentScreen(popup);
					return;
				}
			} else if (command == this.linkCmd) {
				MessageDialog.createLinkDialog(this, 1069, 1233, 1215);
				return;
			} else if (command == this.settingsMenuCmd) {
				nextScreen = new AddressBookScreen(this.display, this);
			} else if (command == this.aboutFormCmd) {
				// Both commands are created before the about form, which takes dynamicCommand and
				// whose checkbox result onAlertResult links to confirmCommand.
				this.confirmCommand = this.menuScreen.newCommandFromKeys(18, 1217);
				this.dynamicCommand = this.menuScreen.createSecondaryCommand(13);
				this.pendingScreen = AppController.createAboutForm(this, true, null, this.dynamicCommand);
				this.titleItem = FormItem.createTitle(this.pendingScreen, Localization.getString(1066));
				this.pendingScreen.addItem(this.titleItem);
				ImpsClient.setCurrentScreen(this.pendingScreen);
				return;
			} else if (command == AppController.updateCommand) {
				this.display.checkForUpdate();
				return;
			} else if (command == this.confirmCommand) {
				MessageDialog.createLinkDialog(this, 57, 1234, 1217);
				return;
			} else if (command == MenuScreen.cmdHidden || command == MenuScreen.cmdSpacer) {
				boolean hidden;
				if (command == MenuScreen.cmdHidden) {
					hidden = true;
				} else {
					hidden = false;
				}

				ChannelManager.moveSelection(null, hidden);
				return;
			} else if (command == this.dynamicCommand) {
				this.dismiss();
			} else if (item == null) {
				MessageDialog.showMessage(null, Localization.getString(7), AlertType.ERROR, -2, this);
				return;
			} else if (command == this.saveChatCmd) {
				// Saving needs the history store's free space to exceed the chat's size. A channel
				// with no members shows string 8 instead.
				boolean allowed = SavedListPage.store.freeSpace() > ChannelManager.store.sizeOf(key);
				if (allowed) {
					String[] members = ChannelManager.getLines(key);
					if (members.length >= 1) {
						String name = this.display.session.store.getDisplayNameOf(key);
						DocumentPage.showAlert(this.display, this, key, name, 669);
						return;
					}
					MessageDialog.showMessage(null, Localization.getString(8), AlertType.ERROR, -2, this);
					return;
				}
				MessageDialog.showMessage(null, Localization.getString(1064), AlertType.ERROR, -2, this);
				return;
			} else if (command == this.closeChatCmd) {
				// The dialog is built with request code 667, so its answer comes back to onResult
				// under that code.
				BaseScreen confirm = MessageDialog.createConfirm(this, Localization.getString(59), Localization.getString(1060), 667);
				// This must be set for the 667 result, because onResult reads closingChatKey.
				this.closingChatKey = key;
				if (confirm != null) {
					confirm.dismiss();
				}
				return;
			} else if (command == chatCmd || command == viewCmd || command == openCmd) {
				AppController controller = AppController.mainInstance;
				String name = this.display.session.store.getDisplayNameOf(key);
				Object[] request = AppController.buildQuitRequest();
				boolean open;
				// Only openCmd passes true as the last argument; chatCmd and viewCmd pass false.
				if (command == openCmd) {
					open = true;
				} else {
					open = false;
				}

				controller.dispatch(AppController.buildArgs(key, name, false, request, open));
				return;
			} else if (command == this.joinChannelCmd || command == this.createChannelCmd) {
				// The key is passed with its prefix stripped, along with its list nickname from
				// the store.
				String channel = ChannelManager.stripPrefix(key);
				nextScreen = new ContactPickerScreen(this.display, this, (short) 10, channel, this.display.session.store.getListNicknameByName(channel), null);
			} else if (command == detailsCmd || command == rowDetailsCmd) {
				AppController controller = AppController.current;
				boolean move;
				if (command == rowDetailsCmd) {
					move = true;
				} else {
					move = false;
				}

				// Only rowDetailsCmd, the command bindEntry puts on contact rows, passes true as
				// the last argument.
				nextScreen = new SiteMenuScreen(controller, this, key, move);
			} else if (command == blockCmd || command == unblockCmd || command == removeCmd) {
				// The picker mode follows the command: unblock gives 2, remove gives 7, and block
				// gives 1.
				short mode;
				if (command == unblockCmd) {
					mode = 2;
				} else if (command == removeCmd) {
					mode = 7;
				} else {
					mode = 1;
				}

				nextScreen = new ContactPickerScreen(this.display, this, mode, key, this.display.session.store.getListNicknameByName(key), text);
			} else if (command == listHelpCmd) {
				// The help text follows the focused list; for a folder it depends on the selected
				// key, with state 5 giving string 1122 and others 1118.
				int messageId;
				if (item == this.unavailableItem) {
					messageId = 1119;
				} else if (item == this.offlineItem) {
					messageId = 1120;
				} else if (item == this.blockedItem) {
					messageId = 1121;
				} else if (this.display.session.store.getPresenceStateByName(key) == 5) {
					messageId = 1122;
				} else {
					messageId = 1118;
				}

				MenuScreen infoScreen = new MenuScreen(this);
				infoScreen.setAutoScroll(false);
				infoScreen.addItem(FormItem.createPlainItem(infoScreen, Localization.getString(1116)));
				String message = Localization.getFormattedString(messageId, (new String[]{ImpsClient.getSuperSmsName()}));
				infoScreen.addItems(FormItem.wrapText(infoScreen, message, (Font) null, -1));
				// Setting dynamicCommand to cmdBack makes the help screen's back command dismiss
				// this screen.
				this.dynamicCommand = MenuScreen.cmdBack;
				infoScreen.setBackCommand(this.dynamicCommand);
				ImpsClient.setCurrentScreen(infoScreen);
				return;
			}

			if (nextScreen != null) {
				nextScreen.dismiss();
				return;
			}

			this.dismiss();
		} catch (Exception e) {
			;
		}

	}
}
