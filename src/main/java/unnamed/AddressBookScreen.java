/*
 * Runs a settings menu and a quick-text list editor through one screen object. Settings rows open
 * list dialogs built by buildDialog, whose confirmed choice returns to onResult as action 800 and
 * is saved under the key in type. openList builds the quick-text list once from
 * ImpsClient.getQuickTexts. Add, edit and delete come back to onResult as actions 801, 802 and
 * 803, after which the text of every entry is saved again. onCommand records selectedName before a
 * dialog opens and onResult reads it later, and prepare exposes currentForm, which switches
 * between the two forms.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class AddressBookScreen extends BaseScreen
{
	/**
	 * Set by buildDialog. A cancelled dialog dismisses this listener instead of returning to a
	 * form; it is null when the dialog was opened from the settings menu.
	 */
	private SelectionListener listener; 	
	/**
	 * Form that prepare returns, and so the form dismiss shows; it switches between backForm and
	 * listForm.
	 */
	private MenuScreen currentForm;
	
	/**
	 * Rows of the settings form, matched by identity in onCommand. backupItem stays null unless
	 * setting 149 is true.
	 */
	private FormItem addRequestItem, quickTextsItem, inputModeItem, soundsItem, timestampsItem, backupItem;
	private int selectedIndex;
	private MenuScreen backForm;
	private MenuScreen listForm;
	/**
	 * Cached kind 9 items of listForm. Null means not yet read; findItemByName fills it, and
	 * onResult clears and refills it after each change.
	 */
	private FormItem[] items;
	/**
	 * Text of the item that was focused when the last command fired. Edit and delete results rely
	 * on it still naming the entry when the dialog returns.
	 */
	private String selectedName;
	private int pageId;
	private Command insertCommand, addCommand, editCommand, deleteCommand, backCommand;
	/**
	 * Setting key that a confirmed 800 result writes, set by buildDialog.
	 */
	public short type;

	/**
	 * Handles every dialog result for this screen by actionId. A change to the list saves all
	 * entries and returns, which leaves the list on screen. Other confirmed results and all
	 * cancels fall through to the dismiss logic at the end.
	 */
	public final void onResult(String value, int intValue, int actionId, boolean confirmed) 
	{
		if (confirmed) 
		{			
			int messageId = -1;
			// changed becomes 1 only when an entry is really added, edited or removed. messageId
			// is read only in that case, so its starting value of -1 is never shown.
			int changed = 0;
			
			switch (actionId) 
			{			
				default:
					break;
				
				case 800:
					// intValue is the index chosen in the list dialog; it is stored under the key
					// in type and persisted at once.
					ImpsClient.setIntSetting(type, intValue);
					ImpsClient.saveSettings();					
					break;
					
				case 801:
					if(!GraphicsUtil.isEmpty(value))
					{
						if(listForm != null)
						{
							changed = 1;
							messageId = 1191;
							UiItem item = FormItem.createLabel(listForm, value, (short) 1);
							// text is also set because findItemByName matches entries on this
							// field.
							item.text = value;
							listForm.addItem(item);
						}
					}
					break;
					
				case 802:
					if(!GraphicsUtil.isEmpty(value) && !GraphicsUtil.isEmpty(selectedName))
					{
						if(listForm != null)
						{
							// Entries are matched by text, so when two entries share a text the
							// first one is changed.
							FormItem choice = findItemByName(selectedName);
							if(choice != null)
							{
								changed = 1;
								messageId = 1191;
								choice.appendString(value);
								choice.text = value;
							}
						}
					}
					break;					
					
				case 803:
					if(!GraphicsUtil.isEmpty(selectedName))
					{
						if(listForm != null)
						{
							FormItem choice = findItemByName(selectedName);
							if(choice != null)
							{
								changed = 1;
								messageId = 1192;
								listForm.removeItem(choice);
								// items was filled before the removal, so a length of 1 means the
								// deleted entry was the last one, and add becomes the default
								// command again.
								if(items.length == 1)
								{
									listForm.setDefaultCommand(addCommand);
								}
							}
						}
					}					
					break;					
			}
					
			if(changed != 0)
			{
				// Dropping the cache forces a fresh query, so the saved names include the add,
				// edit or removal.
				items = null;				
				if(listForm != null && items == null)
				{
					items = listForm.findItemsOfKind(9);
				}
				
				// "qtempty" is stored when the list has no entries
				String[] names = new String[] {"qtempty"};				
				if(items != null && items.length > 0)
				{
					names = new String[items.length];
					for(int idx = 0; idx < items.length; idx++)
					{
						names[idx] = items[idx].getText();
					}
				}
				
				// A failed save shows error string 45; otherwise the info message chosen above is
				// shown.
				if(ImpsClient.saveQuickTexts(names) == false)
				{
					MessageDialog.showAlert(Localization.getString(45), AlertType.ERROR, AddressBookScreen.this);
				}
				else
				{
					MessageDialog.showAlert(Localization.getString(messageId), AlertType.INFO, AddressBookScreen.this);
				}
				
				return;
			}
		}
		else 
		{
			if (listener != null) 
			{
				listener.dismiss();
				return;
			}
		}

		// Reached on an unchanged confirm or on a cancel without a listener. screen is the form
		// last set by prepare; if there is none, control returns to the parent, otherwise this
		// screen is shown again.
		if (screen == null) 
		{
			if (parent != null) 
			{
				parent.dismiss();
				return;
			}
		} 
		else 
		{
			dismiss();
		}
	}

	/**
	 * Shows the quick-text list. A pageId of 0 or more adds an insert command that sends the chosen
	 * text to the parent with pageId as its action id. -1 only allows editing. The form is built
	 * once and reused on later calls.
	 */
	public static final BaseScreen openList(AppController app, final SelectionListener parent, final int pageId) 
	{
		AddressBookScreen me = null;
		// onCommand passes this, so the same object keeps both its forms; any other caller gets a
		// bare instance that has no settings form.
		if(parent instanceof AddressBookScreen)
		{
			me = (AddressBookScreen)parent;
		}
		else
		{
			me = new AddressBookScreen(app, parent, true);
		}
		me.pageId = pageId;

		MenuScreen form = null;		
		if (me.listForm == null) 
		{
			// Fixed on the first build; commandsFor offers the insert command only when this is
			// above -1.
			me.selectedIndex = pageId;
			int emptyLabelId;
			String[] names = ImpsClient.getQuickTexts();
			
			me.listForm = new MenuScreen(me);
			// If no quick texts come back, no form is built and null is returned.
			if (me.listForm != null && names != null) 
			{
				me.listForm.setAutoScroll(false);														
						
				me.addCommand = new Command(Localization.getString(1187), Command.OK, 1);
				me.editCommand = new Command(Localization.getString(68), Command.OK, 1);
				me.deleteCommand = new Command(Localization.getString(1195), Command.OK, 1);				
				
				if (pageId >= 0) 
				{
					me.insertCommand = new Command(Localization.getString(1172), Command.OK, 1);
					emptyLabelId = 1029;
				} 
				else 
				{
					emptyLabelId = 1028;
				}

				// A stored list holding only the sentinel means no entries: add becomes the
				// default command and no entries are added.
				if(names.length == 1 && "qtempty".equals(names[0]))
				{
					me.listForm.setDefaultCommand(me.addCommand);
				}
				// The empty-list label is always the first item, and its string depends on whether
				// insert is offered.
				me.listForm.addItem(FormItem.createPlainItem(me.listForm, Localization.getString(emptyLabelId)));

				if(names.length != 1 || !"qtempty".equals(names[0]))
				{
					for (int idx = 0; idx < names.length; idx++) 
					{
						UiItem item = FormItem.createLabel(me.listForm, names[idx], (short) 1);
						item.text = names[idx];						
						me.listForm.addItem(item);
					}
				}
				
				me.backCommand = new Command(Localization.getString(13), Command.BACK, 1);
				me.listForm.setBackCommand(me.backCommand);				
				
				form = me.listForm;
			}
		} 
		else 
		{
			form = me.listForm;
		}

		if (form != null) 
		{
			// dismiss shows the list through getScreen, which calls prepare and so picks up
			// currentForm.
			me.currentForm = me.listForm;
			me.dismiss();
			return me;
		}

		return null;
	}

	public final void prepare() 
	{
		screen = currentForm;
	}

	/**
	 * Opens a list dialog for setting 11 with two options and a text above them; show false builds
	 * it without displaying it.
	 */
	public static final MessageDialog openPicker(AppController app, SelectionListener parent, SelectionListener listener, boolean show) 
	{
		return buildDialog(app, parent, listener, (short) 11, (short) 1198, (short) 1200, new short[] { 1201, 1202, }, show);
	}

	public static final MessageDialog openSelectDialog(AppController app, SelectionListener parent, SelectionListener listener) 
	{
		return buildDialog(app, parent, listener, (short) 42, (short) 1181, (short) -1, new short[] { 1186, 1185, }, true);
	}

	public AddressBookScreen(AppController app, SelectionListener parent) {
		this(app, parent, false);
	}

	/**
	 * Entries (kind 9) get the full set, plus insert as default when a page id was given. Any other
	 * item on the list, such as the label, gets only add. Other screens get null.
	 */
	public final Command[] commandsFor(UiItem item, MenuScreen screen) 
	{
		if (screen == listForm) 
		{
			if (item.kind == 9) 
			{
				if (selectedIndex > -1) 
				{
					// Side effect: whenever an entry is queried, insert becomes the form's default
					// command.
					screen.setDefaultCommand(insertCommand);
					return new Command[] { insertCommand, addCommand, editCommand, deleteCommand };
				}
				
				return new Command[] { addCommand, editCommand, deleteCommand };
			}
			
			return new Command[] { addCommand };
		}
		
		return null;
	}

	/**
	 * With buildUi false, builds the settings form and makes it both currentForm and backForm.
	 * With true, no form is built and backForm stays null.
	 */
	public AddressBookScreen(AppController app, SelectionListener parent, boolean buildUi) 
	{
		super(app, parent);		
		if(!buildUi)
		{
			MenuScreen form;
			
			form = new MenuScreen(this);
			form.setAutoScroll(false);			
			form.addItem(FormItem.createPlainItem(form, Localization.getString(39)));
			addRequestItem = FormItem.createRange(form, Localization.getString(1179));
			form.addItem(addRequestItem);
			quickTextsItem = FormItem.createRange(form, Localization.getString(1180));
			form.addItem(quickTextsItem);
			inputModeItem = FormItem.createRange(form, Localization.getString(1181));			
			form.addItem(inputModeItem);
			soundsItem = FormItem.createRange(form, Localization.getString(1184));
			form.addItem(soundsItem);
			timestampsItem = FormItem.createRange(form, Localization.getString(1193));
			form.addItem(timestampsItem);
			
			if(ImpsClient.isSettingTrue((short) 149))
			{
				backupItem = FormItem.createRange(form, Localization.getString(1182));
				form.addItem(backupItem);
			}
			
			form.addCommand(MenuScreen.cmdSelect);
			form.setBackCommand(MenuScreen.cmdBack);
			backForm = form;
			currentForm = form;
		}
	}

	/**
	 * Returns the first cached kind 9 item whose text equals name. It returns null for an empty
	 * name, a missing list or no match.
	 */
	private FormItem findItemByName(String name)
	{
		if(listForm != null && items == null)
		{
			items = listForm.findItemsOfKind(9);
		}
		if(items != null)
		{
			if(!GraphicsUtil.isEmpty(name))
			{
				for(int idx = 0; idx < items.length; idx++)
				{
					if(items[idx] != null && name.equals(items[idx].text))
					{
						return items[idx];
					}						
				}
			}
		}
		return null;
	}

	/**
	 * Empty or null text opens the add dialog (801); any other text opens the edit dialog (802)
	 * prefilled with that text. The entered value returns to onResult under that action.
	 */
	private void showConfirm(String text)
	{
		int actionId, titleId, messageId;
		MessageDialog dialog = new MessageDialog(display, this);
		if(!GraphicsUtil.isEmpty(text))
		{
			actionId = 802;
			messageId = 1190;
			titleId = 1189;				
		}
		else
		{
			actionId = 801;
			messageId = 1188;
			titleId = 1187;				
		}
		
		dialog.showTextInput(Localization.getString(titleId), Localization.getString(messageId), text, Localization.getString(20), 0, 160, false, "", actionId, false, true, null);
		dialog.dismiss();		
	}
	
	/**
	 * Builds a single-choice dialog whose result returns as action 800. When parent is an
	 * AddressBookScreen it is reused, so its type and listener are overwritten.
	 */
	private static MessageDialog buildDialog(AppController app, SelectionListener parent, SelectionListener listener, short type, short titleId, short buttonId, short[] optionIds, boolean show) 
	{
		AddressBookScreen screen;
		if(parent instanceof AddressBookScreen)
		{
			screen = (AddressBookScreen)parent;
		}
		else
		{
			screen = new AddressBookScreen(app, parent, true);
		}
		screen.type = type;
		screen.listener = listener;
		
		MessageDialog dialog = new MessageDialog(app, screen);
		if (dialog != null) 
		{
			// A negative stored value selects the first option; for example, -1 becomes 0.
			int savedIndex = ImpsClient.getIntConfig(type);
			if(savedIndex < 0)
			{
				savedIndex = 0;
			}
			
			String[] labels = new String[optionIds.length];
			for (int i = 0; i < optionIds.length; i++) 
			{
				labels[i] = Localization.getString(optionIds[i]);
			}

			FormItem choice = dialog.initList(800, Localization.getString(titleId), "", labels, savedIndex, false);
			if (choice != null) 
			{
				MenuScreen menu = (MenuScreen) dialog.screen;
				
				// A buttonId of -1 adds no text; any other id inserts a wrapped text line above
				// the choices.
				if (buttonId >= 0) 
				{
					menu.insertItemsBefore(FormItem.wrapText(menu, Localization.getString(buttonId), (Font) null, -1), choice);
				}
				
				ImpsClient.playEventSound((short) 5);
				
				// With show false the dialog is only built and returned, and the caller displays
				// it.
				if (show) 
				{
					dialog.dismiss();
				}
				
				return dialog;
			}
		}
		
		return null;
	}

	public final void onCommand(Command command, UiItem item, MenuScreen screen) 
	{
		// Captured before dispatch because the dialogs opened below reply later through onResult,
		// which reads it.
		selectedName = null;
		if (item != null) 
		{
			selectedName = item.text;
		}

		if (command == MenuScreen.cmdSelect) 
		{	
			if (item == addRequestItem) 
			{
				openPicker(display, this, null, true);
				return;
			} 
			else if (item == inputModeItem) 
			{
				openSelectDialog(display, this, null);
				return;
			} 
			else if (item == quickTextsItem) 
			{
				openList(display, this, -1);
				return;
			} 
			else if (item == soundsItem) 
			{
				buildDialog(display, this, null, (short) 44, (short) 40, (short) 1214, new short[] { 41, 42 }, true);
				return;	
			} else if (item == timestampsItem) 
			{
				buildDialog(display, this, null, (short) 48, (short) 1225, (short) 1193, new short[] { 1227, 1226 }, true);
				return;	
			} else if (item == backupItem) {		
				buildDialog(display, this, null, (short) 45, (short) 1183, (short) 1204, new short[] { 1206, 1205 }, true);
				return;
			}
		}
		else if (command == MenuScreen.cmdBack) 
		{
			if (parent != null) 
			{
				parent.dismiss();
				return;
			}
		}
		else if(command == backCommand)
		{
			// A list opened without the settings form returns to the parent; otherwise back
			// returns to the settings form.
			if(backForm == null)
			{
				parent.dismiss();
				return;
			}
			
			currentForm = backForm;
			dismiss();
			return;
		}
		else if(command == insertCommand)
		{
			if (selectedName != null) 
			{
				// Sends the chosen text to the parent as a confirmed result, with pageId as the
				// action id.
				parent.onResult(selectedName, 0, pageId, true);
			}
			return;
		}
		else if (command == addCommand) 
		{
			showConfirm(null);
			return;
		}
		else if (command == editCommand) 
		{
			if (selectedName != null) 
			{
				showConfirm(selectedName);
			}			
			return;
		}
		else if (command == deleteCommand) 
		{
			if (selectedName != null) 
			{
				// A confirmed delete returns to onResult as action 803, which removes the entry
				// named by selectedName.
				MessageDialog dialog = MessageDialog.createConfirm(this, Localization.getString(1169), Localization.getString(1078), 803);
				dialog.dismiss();
			}			
			return;
		}
	}

}
