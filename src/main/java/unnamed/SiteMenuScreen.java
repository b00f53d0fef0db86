/*
 * Builds a MenuScreen of profile rows in the constructor. onCommand opens an editor for the
 * focused row, and each editor answers through the four-argument onResult with a code from 800 to
 * 806. That method updates the row, puts up a progress screen and sends a request carrying this
 * screen and the same code. The reply onResult reads that code from extra, stores the confirmed
 * value and dismisses. prepare must run before showing, because it sets screen to menu and reloads
 * the header row.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * Settings screen with two layouts: one for a single entry when key is non-null, and one for
 * global defaults when key is null. Fields that only one layout creates, such as presenceItem, stay
 * null in the other layout.
 */
public final class SiteMenuScreen extends BaseScreen
{
	/**
	 * Indexed by statusIndex. The status picker preselects statusCodes[statusIndex], and case 800 of onResult
	 * stores the new choice there.
	 */
	private final int[] statusCodes = ImpsClient.getStatusCodes(true);

	/**
	 * Null selects the global layout; otherwise it names the entry whose store values are shown
	 * and edited.
	 */
	private String key;

	/**
	 * onCommand tells the main menu apart from the colour picker menu by comparing against this
	 * reference.
	 */
	private MenuScreen menu = new MenuScreen(this);

	private FormItem headerItem;
	private FormItem pictureItem;
	private FormItem presenceItem;
	private FormItem colorItem;
	private FormItem statusTextItem;
	private FormItem nicknameItem;

	/**
	 * The editor opened most recently by onCommand, which calls its dismiss right after creating
	 * it.
	 */
	public SelectionListener listener;
	/**
	 * A single edit command shared by all rows; the focused item decides which editor opens.
	 */
	private Command editCommand;
	/**
	 * Starts at 0, so the first status picker preselects statusCodes[0] until case 800 stores a
	 * choice.
	 */
	private int statusIndex;

	/**
	 * Built lazily by ensureGalleryUrls as a one-entry array holding setting 148.
	 */
	private String[] galleryUrls;
	
	public final void onCommand(Command cmd, UiItem item, MenuScreen screen)
	{
		if (screen == this.menu)
		{
			if (cmd == this.editCommand)
			{
				if (item == this.presenceItem)
				{
					// The reply comes back through onResult with what = 800.
					this.listener = this.display.createSettingsScreen(this, this.statusCodes[this.statusIndex], 800, false, false);
				}
				else if (item == this.nicknameItem)
				{
					FormItem entry = (FormItem) item;
					this.listener = new MessageDialog(this.display, this);
					// 801 edits the global value and 803 edits the entry's value. Both onResult
					// methods branch on this code.
					int what = 801;
					if (this.key != null)
					{
						what = 803;
					}
					((MessageDialog) this.listener).showTextInputSimple(entry.label, entry.getText(), Localization.getString(20), 0, ImpsClient.getIntConfig((short) 147), false, null, what, false, false);
				}
				else if (item == this.statusTextItem)
				{
					this.listener = this.display.createListScreen(this, this.statusTextItem.getText(), 802, false, false);
				}
				else if (item == this.pictureItem)
				{
					this.listener = null;
					GalleryScreen gallery = new GalleryScreen(this);
					if (this.galleryUrls == null)
					{
						this.ensureGalleryUrls();
					}
					// The list is built on first use. The chosen value returns through onResult as
					// 806.
					gallery.show(this.galleryUrls, 806, MenuScreen.cmdBack);
				}
				else if (item == this.colorItem)
				{
					// The picker has three rows from palette section 2 for an entry or section 5
					// for the global default. current must be 0 to 2, or items[current] is out of
					// range.
					MenuScreen actionMenu = new MenuScreen(this);
					actionMenu.addItem(FormItem.createTitle(actionMenu, Localization.getString(72)));
					int section;
					int current;
					if (this.key != null)
					{
						section = 2;
						
						// current selection
						current = this.display.session.store.getCounterByName(this.key);
					}
					else
					{
						section = 5;
						
						// current selection
						current = ImpsClient.getIntConfig((short) 47);
					}
					FormItem[] items = FormItem.createIndexedItems(actionMenu, new int[] {
						UiItem.getPaletteColor(0, section, 0),
						UiItem.getPaletteColor(0, section, 1),
						UiItem.getPaletteColor(0, section, 2)
					});
					actionMenu.addItems(items);
					actionMenu.scrollToItem(items[current]);
					actionMenu.addCommand(MenuScreen.cmdSelect);
					actionMenu.setBackCommand(MenuScreen.cmdBack);
					
					ImpsClient.setCurrentScreen(actionMenu);
					
					this.listener = null;
				}
				
				// The picture and colour branches set listener to null because they have already
				// shown their own screen.
				if (this.listener != null)
				{
					this.listener.dismiss();
					return;
				}
			}
			else if (cmd == MenuScreen.cmdBack)
			{
				// Back on the main menu returns to the parent screen.
				this.parent.dismiss();
				return;
			}
		}
		else
		{
			// This branch handles the colour picker; any command other than Select just dismisses.
			if (cmd == MenuScreen.cmdSelect)
			{
				String label = item.text;
				if (label != null)
				{
					try
					{
						// The selected row's text is its index as decimal text, so "2" selects
						// colour slot 2. Non-numeric text is printed and skipped, and dismiss
						// still runs.
						int newIndex = Integer.parseInt(label);
						if (this.key != null)
						{
							this.display.session.store.setCounter(this.key, newIndex);
							
							this.headerItem.loadFromResources(this.key);
							
							if (this.display.contactList != null)
							{
								this.display.contactList.updateEntry(this.key, null);
								this.display.contactList.resetRefresh();
							}
						}
						else
						{
							ImpsClient.setIntSetting((short) 47, newIndex);
							
							this.headerItem.loadSettings();
							
							if (this.display.contactList != null)
							{
								this.display.contactList.refreshAll();
							}
						}
						
						// Copies the chosen row's colour slot 2 into the colour row so it shows
						// the new choice.
						this.colorItem.setColorSlot(item.getColor(2), 2);
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			dismiss();
		}
	}

	public final void onShow(UiItem item, MenuScreen menu)
	{}

	public final Command[] commandsFor(UiItem item, MenuScreen menu)
	{
		return null;
	}

	/**
	 * If done is false the editor was cancelled and the screen just dismisses. Otherwise the code
	 * chosen in onCommand selects the step.
	 */
	public final void onResult(String value, int choice, int what, boolean done)
	{
		if (done)
		{
			switch (what)
			{
				case 800:
					// choice indexes statusCodes. For example, choice 2 sends statusCodes[2] and
					// keeps 2 for the next picker.
					this.statusIndex = choice;
					ImpsClient.setCurrentScreen(MenuScreen.createProgressScreen(Localization.getString(1176), null, this, true, false));
					this.display.setStatus(this.statusCodes[this.statusIndex], null, true, this, 800);
					break;
				
				case 801:
				{
					int presenceState = ImpsClient.getPresenceMode();
					this.nicknameItem.setValue(value);
					// The progress screen goes up before the request, as in 800 and 802, so a quick
					// answer is not hidden behind it. A negative result sends nothing and closes.
					ImpsClient.setCurrentScreen(MenuScreen.createProgressScreen(Localization.getString(1176), null, this, true, false));
					if (AppController.current.setStatus(presenceState, value, true, this, 801) < 0)
					{
						dismiss();
					}
					break;
				}
				
				case 802:
					this.statusTextItem.setValue(value);
					ImpsClient.setCurrentScreen(MenuScreen.createProgressScreen(Localization.getString(1176), null, this, true, false));
					// Unlike 801, a result of 0 also dismisses at once instead of waiting for a
					// reply.
					if (this.display.session.updatePresence(null, null, null, value, null, false, null, false, false, false, null, null, this, 802, true) <= 0)
					{
						dismiss();
					}
					break;
				
				case 803:
					// 803 always waits for the reply, because addNickList's result is not checked.
					this.nicknameItem.setValue(value);
					ImpsClient.setCurrentScreen(MenuScreen.createProgressScreen(Localization.getString(1022), null, this, true, false));
					this.display.session.addNickList(ImpsClient.getStringSetting((short) 109), value, this.key, this, 803, true);
					break;
				
				case 804:
					// Only choice 1 opens the gallery; any other choice does nothing.
					if (choice == 1)
					{
						if (this.galleryUrls == null)
						{
							this.ensureGalleryUrls();
						}
						new GalleryScreen(this).show(this.galleryUrls, 806, MenuScreen.cmdBack);
					}
					break;
				
				case 805:
				case 806:
					ImpsClient.setCurrentScreen(MenuScreen.createProgressScreen(Localization.getString(1176), null, this, true, false));
					// url is kept so that the later 807 reply can store the picture under it. The
					// image task runs on its own thread.
					this.url = value;
					new Thread(new ImageFetchTask(this, value, this)).start();
					break;
			}
			return;
		}
		
		dismiss();
	}

	/**
	 * Global mode reloads the header from settings; entry mode reloads it from the resources for
	 * key.
	 */
	public final void prepare()
	{
		this.screen = this.menu;

		if (this.key == null)
		{
			this.headerItem.loadSettings();
			return;
		}
		
		this.headerItem.loadFromResources(this.key);
	}

	/**
	 * Success requires what equal to 0 and a non-null loader. The status is parsed from the
	 * response with 200 as the fallback. A failing status sets retry, which skips the fallback
	 * resend; on success the value is stored for the request code and the screen dismisses.
	 */
	public final void onResult(int what, String url, ImageLoader loader, Object extra)
	{
		CspMessage response = (CspMessage) loader;
		int command = ((Integer) extra).intValue();
		boolean retry;
	
		// 0 means the request went through
		if (what == 0 && loader != null)
		{
			int status = GraphicsUtil.parseIntOr(response.getStatus(), 200);
			if (!ImpsClient.isHttpSuccess(status))
			{
				// A false result means the session did not handle the error itself, so the
				// progress bar is filled and an error alert is shown.
				if (!AppController.current.session.handleErrorCode(status, command, response))
				{
					MenuScreen.progressBar.setProgressClamped((short) 100);
					retry = true;
					MessageDialog.showAlert(Localization.getString(1080), AlertType.ERROR, this);
				}
				else
				{
					retry = true;
				}
			}
			else
			{
				switch (command)
				{
					case 801:
						ImpsClient.setStringSetting((short) 138, this.nicknameItem.getText());
						break;
					case 802:
						ImpsClient.setStringSetting((short) 130, this.statusTextItem.getText());
						break;
					case 803:
						this.display.session.store.setListNickname(this.key, this.nicknameItem.getText());
						this.display.session.store.markDirty();
						
						this.display.contactList.updateEntry(this.key, ImpsClient.getStringSetting((short) 109));
						this.display.contactList.resetRefresh();
						break;
					case 807:
						// Data is stored only when uploading is set. url and data are cleared
						// afterwards so they are not stored twice.
						if (this.uploading)
						{
							ImpsClient.savePhoto(this.url, this.data);
							GraphicsUtil.cacheImageBytes(this.url, this.data);
							this.pictureItem.setImage(this.url, this.url);
							
							this.headerItem.loadSettings();
							this.data = null;
							this.url = null;
						}
						break;
				}
				
				// The global layout re-reads the current presence, because a status change can
				// switch it.
				if (this.key == null)
				{
					// When opened from a FileBrowserScreen, that screen's list is saved before the
					// presence row is refreshed.
					if (this.parent instanceof FileBrowserScreen)
					{
						((FileBrowserScreen) this.parent).saveList();
					}
					
					MenuScreen.progressBar.setProgressClamped((short) 100);
					
					int presenceState = ImpsClient.getPresenceMode();
					
					this.headerItem.loadSettings();
					this.presenceItem.setIndexArrays(new int[] { ImpsClient.getIconId(presenceState, false) }, new int[] { ImpsClient.getIconId(presenceState, true) });
					this.presenceItem.setValue(ImpsClient.getStatusName(presenceState));
				}
				
				// Both layouts save the session and dismiss once a reply succeeds.
				this.display.session.saveAll();
			
				dismiss();
				retry = false;
			}
		}
		else
		{
			MessageDialog.showAlert(Localization.getString(1080), AlertType.ERROR, this);
			retry = false;
		}
	
		// resend through the fallback message, if there is one
		if (!retry && loader != null)
		{
			CspMessage message = (CspMessage) loader;
			if (message.copy() != null)
			{
				CspMessage fallback = message.copy();
				// The fallback copy goes back to the session with Integer.MIN_VALUE as its code,
				// which matches none of this class's request codes.
				this.display.session.onResult(what, url, fallback, new Integer(Integer.MIN_VALUE));
			}
		}
	}

	/**
	 * key selects the layout. registerListeners gives the editable rows a Back command and focuses
	 * the colour row.
	 */
	public SiteMenuScreen(AppController midlet, SelectionListener listener, String key, boolean registerListeners)
	{
		super(midlet, listener);
	
		if (this.menu != null)
		{
			this.key = key;
		
			this.menu.setAutoScroll(false);
		
			// create items
			if (key != null)
			{
				this.headerItem = FormItem.createFromResource(this.menu, false, key, this.display.session.store);
				this.menu.addItem(this.headerItem);
			
				ImpsClient contactStore = this.display.session.store;
			
				// The nickname and presence lookups use this index; the other lookups use key
				// directly.
				int contactIndex = contactStore.indexOfBuddy(key);
			
				String siteUrl = contactStore.getLabel(key);
				String url;
				// A non-empty label L becomes L?sid=S, where S is the current session id; an empty
				// label passes through unchanged.
				if (!GraphicsUtil.isEmpty(siteUrl))
				{
					url = new StringBuffer().append(siteUrl).append("?sid=").append(AppController.current.session.getCurrentSid()).toString();
				}
				else
				{
					url = siteUrl;
				}
			
				this.pictureItem = FormItem.createWithImage(this.menu, url, siteUrl, "", false, false, true, 0x20, 0x20);
				this.menu.addItem(this.pictureItem);
			
				UiItem title = FormItem.createStringItem(this.menu, Localization.getString(72), false, true);
				title.autoScroll = true;
				title.setAlign(1);
				this.menu.addItem(title);
			
				this.colorItem = FormItem.createIconItem(this.menu, UiItem.getPaletteColor(0, 2, this.display.session.store.getCounterByName(this.key)), true);
				this.menu.addItem(this.colorItem);
			
				this.nicknameItem = FormItem.createNamed(this.menu, Localization.getString(1012), contactStore.getListNickname(contactIndex), -1, -1, true);
				this.menu.addItem(this.nicknameItem);
			
				// Entries of kind 5 get no nickname, presence or status text rows, so statusTextItem stays null
				// for them.
				if (contactStore.getPresenceStateByName(key) != 5)
				{
					this.menu.addItem(FormItem.createNamed(this.menu, Localization.getString(1001), contactStore.getNickname(contactIndex), -1, -1, false));
				
					int presenceState = contactStore.getPresenceState(contactIndex);
					this.menu.addItem(FormItem.createNamed(this.menu, Localization.getString(1171), ImpsClient.getStatusName(presenceState), ImpsClient.getIconId(presenceState, false), ImpsClient.getIconId(presenceState, true), false));
				
					this.statusTextItem = FormItem.createNamed(this.menu, Localization.getString(60), contactStore.getTag(key), -1, -1, false);
					this.menu.addItem(this.statusTextItem);
				}
			
				FormItem nameItem = FormItem.createNamed(this.menu, Localization.getString(22), key, -1, -1, false);
				if (nameItem != null)
				{
					nameItem.setAlign(2);
				}
				this.menu.addItem(nameItem);
			}
			else
			{
				// pictureItem is created before the header but added after the presence row, so
				// rows run header, presence, picture, colour title and so on.
				String url = ImpsClient.getStringSetting((short) 40);
			
				this.pictureItem = FormItem.createWithImage(this.menu, url, url, "", false, true, true, 0x20, 0x20);
				this.pictureItem.keepAspect = true;
			
				this.headerItem = FormItem.createDefault(this.menu, false);
				this.menu.addItem(this.headerItem);
			
				int presenceState = ImpsClient.getPresenceMode();
				this.presenceItem = FormItem.createNamed(this.menu, Localization.getString(1065), ImpsClient.getStatusName(presenceState), ImpsClient.getIconId(presenceState, false), ImpsClient.getIconId(presenceState, true), true);
				this.menu.addItem(this.presenceItem);
			
				this.menu.addItem(this.pictureItem);
			
				UiItem title = FormItem.createStringItem(this.menu, Localization.getString(72), false, true);
				title.autoScroll = true;
				title.setAlign(1);
				this.menu.addItem(title);
			
				this.colorItem = FormItem.createIconItem(this.menu, UiItem.getPaletteColor(0, 5, ImpsClient.getIntConfig((short) 47)), true);
				this.menu.addItem(this.colorItem);
			
				this.nicknameItem = FormItem.createNamed(this.menu, Localization.getString(1001), ImpsClient.getStringSetting((short) 138), -1, -1, true);
				this.menu.addItem(this.nicknameItem);
			
				this.statusTextItem = FormItem.createNamed(this.menu, Localization.getString(60), ImpsClient.getStringSetting((short) 130), -1, -1, true);
				this.menu.addItem(this.statusTextItem);
			
				FormItem nameItem = FormItem.createNamed(this.menu, Localization.getString(22), ImpsClient.stripDomain(ImpsClient.getStringSetting((short) 101)), -1, -1, false);
				if (nameItem != null)
				{
					nameItem.setAlign(2);
				}
				this.menu.addItem(nameItem);
			}
		
			// give the editable items the back command
			if (registerListeners)
			{
				if (this.colorItem != null)
				{
					((UiItem) this.colorItem).setCommands(MenuScreen.cmdBack, null);
					// The scroll target is cleared first and then set to the colour row, so the
					// menu opens focused on it.
					this.menu.scrollToItem((UiItem) null);
					this.menu.scrollToItem(this.colorItem);
				}
			
				if (this.pictureItem != null)
				{
					((UiItem) this.pictureItem).setCommands(MenuScreen.cmdBack, null);
				}
			
				if (this.nicknameItem != null)
				{
					((UiItem) this.nicknameItem).setCommands(MenuScreen.cmdBack, null);
				}
			
				if (this.statusTextItem != null)
				{
					((UiItem) this.statusTextItem).setCommands(MenuScreen.cmdBack, null);
				}
			}
		
			// Both layouts add the same edit command; onCommand dispatches on the focused item.
			this.editCommand = this.menu.createTextCommand(Localization.getString(68));
			this.menu.addCommand(this.editCommand);
		
			this.menu.setBackCommand(MenuScreen.cmdBack);
		}
	}

	private void ensureGalleryUrls()
	{
		// The null check lets the method be called at any time; it never replaces a list that has
		// already been built.
		if (this.galleryUrls == null)
		{
			String url = ImpsClient.getStringSetting((short) 148);
			this.galleryUrls = new String[] { url };
		}
	}

	/**
	 * Static accessors give outside code such as the image task access to the private upload
	 * fields; each setter returns the value it stored.
	 */
	public static final byte[] getData(SiteMenuScreen screen)
	{
		return screen.data;
	}

	public static final boolean setUploading(SiteMenuScreen screen, boolean uploading)
	{
		screen.uploading = uploading;
		return uploading;
	}

	public static final byte[] setData(SiteMenuScreen screen, byte[] data)
	{
		screen.data = data;
		return data;
	}

	/**
	 * url and data are set for a pending picture and cleared by the 807 reply once stored;
	 * uploading decides whether that reply stores them.
	 */
	private String url;
	private byte[] data;
	private boolean uploading;
}
