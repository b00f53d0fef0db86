package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

/**
 * Screen for contact property settings. With derived false it builds an info menu of property
 * entries. With derived true only the stored number list from create is shown.
 */
final public class PropertyForm extends UrlLoader {
private Context parentScreen2;
private MenuScreen currentForm;
private FormItem addRequestItem;
private FormItem quickTextsItem;
private FormItem inputModeItem;
private FormItem soundsItem;
private FormItem timestampsItem;
private FormItem photoItem;
private int selectedIndex;
private MenuScreen infoForm;
private MenuScreen listForm;
private FormItem[] items;
private String selectedKey;
private int mode;
private Command insertCommand;
private Command addCommand;
private Command editCommand;
private Command deleteCommand;
private Command backCommand;
public short contactType;

public final void prepare() {
	this.result = currentForm;
}

/**
 * Reuses owner when it is already a PropertyForm, so the list screen and its commands are built
 * once per form. Later calls only redisplay it. Returns null if the numbers cannot be loaded on
 * the first build.
 */
public static final UrlLoader create(AppController ctx, Context owner, int type) {
	PropertyForm form;
	if (owner instanceof PropertyForm) form = (PropertyForm)owner;
	else form = new PropertyForm(ctx, owner, true);
	form.mode = type;
	MenuScreen list = null;
	if (form.listForm == null) {
		// Set only on the first build, so whether getCommands offers the view command depends on
		// the type of that first call.
		form.selectedIndex = type;
		String[] contacts = ContactManager.loadNumbers();
		form.listForm = new MenuScreen((MenuListener)form);
		if (form.listForm != null && contacts != null) {
			list = form.listForm;
			form.listForm.setAutoScroll(false);
			form.addCommand = new Command(Lang.getString(1187), Command.SCREEN, 1);
			form.editCommand = new Command(Lang.getString(68), Command.SCREEN, 1);
			form.deleteCommand = new Command(Lang.getString(1195), Command.SCREEN, 1);
			int label = 1028;
			// A non-negative type adds the view command and uses header 1029 instead of 1028.
			if (type >= 0) {
				form.insertCommand = new Command(Lang.getString(1172), Command.SCREEN, 1);
				label = 1029;
			}
			// "qtempty" marks a stored list without entries
			if (contacts.length == 1 && "qtempty".equals(contacts[0])) form.listForm.setExtraCommand(form.addCommand);
			Widget item = FormItem.createItem(form.listForm, Lang.getString(label));
			form.listForm.addItem(item);
			// The marker entry is never shown. An empty list holds only the header, with add as
			// its extra command.
			if (contacts.length != 1 || !"qtempty".equals(contacts[0])) for (int i = 0; i < contacts.length; i++) {
				Widget fitem = FormItem.createTextItem(form.listForm, contacts[i], (short)0x01); 
				fitem.text = contacts[i]; 
				form.listForm.addItem(fitem);
			}
			form.backCommand = new Command(Lang.getString(13), Command.BACK, 1);
			form.listForm.setFallbackCommand(form.backCommand);
		}
	} else list = form.listForm;
	if (list != null) {
		form.currentForm = form.listForm;
		form.showResult();
		return form;
	}
	return null;
}

/**
 * Dialog results: 800 stores a picker choice, 801 adds a number, 802 renames the selected one, 803
 * deletes it. A cancelled dialog returns to parentScreen2 when set.
 */
public void handleCommand(String key, int value, int id, boolean apply) {
	FormItem item;
	if (apply) {
		
		boolean dirty = false;
		int label = -1;
		switch (id) {
			case 800:
				ContactManager.setSettingValue(contactType, value);
				ContactManager.commitSettings();
			break;
			case 801:
				if (!UiUtils.isNullOrEmpty(key) && listForm != null) {
					Widget entry = FormItem.createTextItem(listForm, key, (short)0x01);
					entry.text = key;
					listForm.addItem(entry);
					dirty = true;
					label = 1191;
				}
			break;
			case 802:
				if (!UiUtils.isNullOrEmpty(key) && !UiUtils.isNullOrEmpty(selectedKey) && listForm != null) {
					item = findItem(selectedKey);
					if (item != null) {
						item.appendText(key);
						((Widget) item).text = key;
						dirty = true;
						label = 1191;
					}
				}
			break;
			case 803:
				if (!UiUtils.isNullOrEmpty(selectedKey) && listForm != null) {
					item = findItem(selectedKey);
					if (item != null) {
						listForm.removeItem(item);
						dirty = true;
						label = 1192;
						if (items.length == 1) listForm.setExtraCommand(addCommand);
					}
				}
			break;	
		}
		if (dirty) {
			// Clears the cache so the saved list is reread from the screen after the change.
			// Deleting the only entry saves { "qtempty" }.
			items = null;
			if (listForm != null && items == null) items = listForm.getItemsOfType(9);
			String[] data = new String[] { "qtempty" };
			if (items != null && items.length > 0) {
				data = new String[items.length];
				for (int i = 0; i < items.length; i++) data[i] = items[i].getText();
			}
			boolean error = !ContactManager.saveNumbers(data);
			// On a failed save only the error is shown. The screen keeps the change.
			if (error) { FormDialog.showMessage(Lang.getString(45), AlertType.ERROR, this); return; }
			FormDialog.showMessage(Lang.getString(label), AlertType.INFO, this);
			return;
		}
	} else {
		if (parentScreen2 != null) { parentScreen2.showResult(); return; }
	}
	// Reached when nothing changed: redisplay this form if it has a result, otherwise the parent.
	if (result != null) { showResult(); return; }
	if (parentScreen != null) parentScreen.showResult();
}

/* Shows a choice dialog for a contact setting; if showFieldCaptionId is given, a label
with that caption is attached to the choice. */
private static FormDialog createPicker(AppController ctx, Context owner, Context caller, short contactKey, short choiceCaptionId, 
	short showFieldCaptionId, short[] choicesIds, boolean present) {
	PropertyForm form;
	if (owner instanceof PropertyForm) form = (PropertyForm)owner;
	else form = new PropertyForm(ctx, owner, true);
	form.contactType = contactKey;
	form.parentScreen2 = caller;
	FormDialog picker = new FormDialog(ctx, (MenuListener)form);
	if (picker != null) {
		int selection = ContactManager.getIntSetting(contactKey);
		// A negative stored setting preselects the first choice.
		if (selection < 0) selection = 0;
		String[] choices = new String[choicesIds.length];
		for (int i = 0; i < choicesIds.length; i++) choices[i] = Lang.getString(choicesIds[i]);
		FormItem choice = picker.setupSelector(800, Lang.getString(choiceCaptionId),
			"", choices, selection, false);
		if (choice != null) {
			MenuScreen form2 = (MenuScreen)picker.result;
			// A negative caption id, as openDefaultSelector passes, attaches no label.
			if (showFieldCaptionId >= 0) 
				form2.attachLabel(FormItem.createLabelItem(form2, Lang.getString(showFieldCaptionId), (Font)null, -1), 
					choice);
			ContactManager.flushSetting((short) 5);
			if (present) picker.showResult();
			return picker;
		}
	}
	return null;
}

/**
 * Type 9 items are read once and cached. Returns the first entry whose text equals key exactly, or
 * null for an empty key.
 */
private FormItem findItem(String key) {
	FormItem item = null;
	if (listForm != null && items == null) items = listForm.getItemsOfType(9);
	if (items != null && !UiUtils.isNullOrEmpty(key)) 
	for (int i = 0; i < items.length; i++) if (items[i] != null && key.equals(((Widget) items[i]).text)) {
		item = items[i];
		break;
	}
	return item;
}

/**
 * An empty selection opens an empty add dialog (801). Otherwise the text is prefilled for renaming
 * (802). Input is limited to 160 characters.
 */
private void showNameDialog(String selected) {
	int captionId = 1190;
	int commandId = 802;
	int hintId = 1189;
	FormDialog nameInput = new FormDialog(this.context, this);
	if (UiUtils.isNullOrEmpty(selected)) {
		captionId = 1188;
		commandId = 801;
		hintId = 1187;
	}
	nameInput.configureText(Lang.getString(hintId), Lang.getString(captionId), selected, Lang.getString(20),
		TextField.ANY, 160, false, "", commandId, false, true, null);
	nameInput.showResult();
}

public static final FormDialog openSelector(AppController ctx, Context owner, Context caller, boolean present) {
	short[] choicesIds = new short[] { 1201, 1202 };
	return createPicker(ctx, owner, caller, (short)0x000b, (short)1198, (short)1200, choicesIds, present);
}

public static final FormDialog openDefaultSelector(AppController ctx, Context owner, Context caller) {
	short[] choicesIds = new short[] { 1186, 1185 };
	return createPicker(ctx, owner, caller, (short)0x002a, (short)1181, (short)-1, choicesIds, true);
}

public PropertyForm(AppController ctx, Context parentScreen, boolean derived) {
	super(ctx, parentScreen);
	if (!derived) {
		MenuScreen form = new MenuScreen((MenuListener)this);
		form.setAutoScroll(false);
		Widget widget = FormItem.createItem(form, Lang.getString(39));
		form.addItem(widget);
		this.addRequestItem = FormItem.createSubItem(form, Lang.getString(1179));
		form.addItem(this.addRequestItem);
		this.quickTextsItem = FormItem.createSubItem(form, Lang.getString(1180));
		form.addItem(this.quickTextsItem);
		this.inputModeItem = FormItem.createSubItem(form, Lang.getString(1181));
		form.addItem(this.inputModeItem);
		this.soundsItem = FormItem.createSubItem(form, Lang.getString(1184));
		form.addItem(this.soundsItem);
		this.timestampsItem = FormItem.createSubItem(form, Lang.getString(1193));
		form.addItem(this.timestampsItem);
		// The photo entry exists only when setting 149 is present.
		if (ContactManager.hasSetting((short)149)) { 
			this.photoItem = FormItem.createSubItem(form, Lang.getString(1182)); 
			form.addItem(this.photoItem); 
		}
		form.addCommand(MenuScreen.selectCommand);
		form.setFallbackCommand(MenuScreen.backCommand);
		this.infoForm = form;
		this.currentForm = form;
	}
}

public PropertyForm(AppController ctx, Context parentScreen) {
	this(ctx, parentScreen, false);
}

/**
 * Commands exist only on the list screen. The header row gets only add, while number entries also
 * get edit and delete, plus view when selectedIndex > -1.
 */
public final Command[] getCommands(Widget item, MenuScreen source) {
	Command[] commands = null;
	if (source == listForm) {
		if (item.type == 9) {
			if (this.selectedIndex > -1) {
				source.setExtraCommand(this.insertCommand);
				commands = new Command[] { this.insertCommand, this.addCommand, this.editCommand, this.deleteCommand };
			} else commands = new Command[] { this.addCommand, this.editCommand, this.deleteCommand };
		} else commands = new Command[] { this.addCommand };
	}
	return commands;
}

/* Handles the commands for the individual properties */
public final void onItemCommand(Command command, Widget item, MenuScreen source) {
	// Reset on every command so a key from an earlier selection is never reused.
	selectedKey = null;
	if (item != null) selectedKey = item.text;
	if (command == MenuScreen.selectCommand) {
		if (item != this.addRequestItem)	{
			if (item == this.inputModeItem) { openDefaultSelector(this.context, this, null);
			} else if (item == this.quickTextsItem) { create(this.context, this, -1);
			} else if (item == this.soundsItem) {
				short[] choicesIds = new short[] { 41, 42 };
				createPicker(this.context, this, null, (short)0x002c, (short)40, (short)1214, choicesIds, true);
			} else if (item == this.timestampsItem) {
				short[] choicesIds = new short[] { 1227, 1226 };
				createPicker(this.context, this, null, (short)0x0030, (short)1225, (short)1193, choicesIds, true);
			} else if (item == this.photoItem) {
				short[] choicesIds = new short[] { 1206, 1205 };
				createPicker(this.context, this, null, (short)0x002d, (short)1183, (short)1204, choicesIds, true);
			}
		} else openSelector(this.context, this, null, true);
	} else if (command == MenuScreen.backCommand) {
		if (this.parentScreen != null) this.parentScreen.showResult();
	} else if (command == this.backCommand) {
		// Without an info menu, back leaves to the parent; otherwise it returns to the info menu.
		if (this.infoForm == null) this.parentScreen.showResult();
		else { this.currentForm = this.infoForm; showResult(); }
	} else if (command == this.insertCommand) {
		// Hands the chosen number to the parent, with mode as the command id.
		if (selectedKey != null) this.parentScreen.handleCommand(selectedKey, 0, this.mode, true);
	} else if (command == this.addCommand) {
		showNameDialog(null);
	} else if (command == this.editCommand) {
		if (selectedKey != null) showNameDialog(selectedKey);
	} else if (command == this.deleteCommand) {
		// A confirmed dialog comes back to handleCommand as id 803.
		if (selectedKey != null) FormDialog.showConfirm(this, Lang.getString(1169), Lang.getString(1078), 803)
			.showResult();
	}
}



}
