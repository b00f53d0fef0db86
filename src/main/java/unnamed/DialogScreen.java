/*
 * Builds one of several dialog layouts, chosen by the constructor's type from 0 to 12, and stores
 * the resulting MenuScreen in screen; any other type builds nothing. Later user commands reach
 * onCommand, which branches on the same kind and forwards the outcome to ImpsClient.current
 * callbacks or closes the session through exitToMain. Kinds 1 to 3 and 9 keep form, command and
 * choiceItem so that a later command can read the selection or show the form again. Kind 9 also
 * keeps choiceCodes, and commandsFor uses them to change the offered command as the selection
 * moves.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class DialogScreen extends BaseScreen
{
	/**
	 * Holds the constructor's type; commandsFor and onCommand switch on it to decide what each
	 * command means.
	 */
	public final int kind;
	private MenuScreen form;
	private Command command;
	private FormItem choiceItem;
	private FormItem extraItem;
	/**
	 * Used only by kind 9: maps the selected row to a fixed option code. For example, with setting
	 * 149 off, row 0 maps to code 1.
	 */
	private int[] choiceCodes;

	public DialogScreen(int type, String title, String content, AlertType alertType)
	{
		super(AppController.current, null);
	
		this.kind = type;
		switch (type)
		{
			case 0:
			{
				this.screen = MenuScreen.createErrorAlert(Localization.getString(50), content, this);
				return;
			}
		
			case 1:
			case 2:
			case 3:
			{
				this.command = new Command(Localization.getString(1167), Command.OK, 1);
			
				MenuScreen menu;
				// Only kind 2 builds a form with a choice group; kinds 1 and 3 use a plain alert
				// with the same OK and No commands.
				if (type == 2)
				{
					menu = new MenuScreen(this);
					menu.addItem(FormItem.createTitle(menu, title));
				
					int constraints;
					if (type != 3)
					{
						constraints = 262144;
					}
					else
					{
						constraints = 786432;
					}
					menu.addItem(FormItem.createImageItem(menu, constraints, "", true));
				
					menu.addItems(FormItem.wrapText(menu, content, (Font) null, -1));
	
					String[] choices = new String[] { Localization.getString(1163), Localization.getString(1162) };
					this.choiceItem = FormItem.createChoiceGroup(menu, Localization.getString(1161), 1, choices);
	
					// Preselects the first row, so getSelectedIndex returns 0 until the user
					// changes it; onCommand treats index 0 as "NP".
					this.choiceItem.setChoice(0, true);
	
					menu.addItem(this.choiceItem);
	
					menu.setBackCommand(MenuScreen.cmdNo);
					menu.addCommand(this.command);
				}
				else
				{
					menu = MenuScreen.createAlert(title, content, alertType, this.command, MenuScreen.cmdNo, false, this);
				}
			
				this.form = menu;
				this.screen = menu;
				return;
			}
		
			case 4:
			{
				this.screen = MenuScreen.createAlert(title, content, alertType, MenuScreen.cmdDismiss, null, false, this);
				return;
			}
		
			case 5:
			{
				// input
				MenuScreen menu = new MenuScreen(this);
	
				menu.addItem(FormItem.createTitle(menu, title));
	
				menu.addItem(FormItem.createImageItem(menu, 786432, "", true));
	
				menu.addCommand(MenuScreen.cmdDismiss);
	
				if (content != null)
				{
					menu.addItems(FormItem.wrapText(menu, content, (Font) null, -1));
				}
	
				this.screen = menu;
			}
			break;
		
			case 6:
			{
				this.screen = MenuScreen.createAlert(title, content, alertType, MenuScreen.cmdYes, MenuScreen.cmdNo, false, this);
				return;
			}
		
			case 7:
			case 8:
			{
				MenuScreen menu = new MenuScreen(this);
				menu.addItem(FormItem.createTitle(menu, title));
				menu.addItem(FormItem.createImageItem(menu, 262144, "", true));
			
				menu.addItems(FormItem.wrapText(menu, content, (Font) null, -1));
				menu.addCommand(MenuScreen.cmdYes);
				menu.setBackCommand(MenuScreen.cmdNo);
			
				this.screen = menu;
				return;
			}
		
			case 9:
			{
				MenuScreen menu = new MenuScreen(this);
				menu.addItem(FormItem.createTitle(menu, title));
			
				menu.addItems(FormItem.wrapText(menu, content, (Font) null, -1));
			
				String[] choices;
				// With setting 149 on, an extra first option with code 0 is shown, so row indexes
				// shift by one relative to the codes.
				if (ImpsClient.isSettingTrue((short) 149))
				{
					choices = new String[] {
							Localization.getString(1209),
							Localization.getString(1207),
							Localization.getString(1208),
							Localization.getString(1210) };
				
					this.choiceCodes = new int[] { 0, 1, 2, 3 };
				}
				else
				{
					choices = new String[] {
							Localization.getString(1207),
							Localization.getString(1208),
							Localization.getString(1210) };
				
					this.choiceCodes = new int[] { 1, 2, 3 };
				}
			
				this.choiceItem = FormItem.createChoiceGroup(menu, null, 1, choices);
				this.choiceItem.setChoice(0, true);
				menu.addItem(this.choiceItem);
			
				// The OK command is not added to the menu here; commandsFor offers it only while
				// the selected option has code 0 or 1.
				this.command = new Command(Localization.getString(1167), Command.OK, 1);
			
				menu.setBackCommand(MenuScreen.cmdReturn);
			
				this.form = menu;
				this.screen = menu;
				return;
			}
		
			case 10:
			{
				this.screen = MenuScreen.createAlert(title, content, alertType, MenuScreen.cmdDismiss, null, false, this);
				return;
			}
		
			case 11:
			{
				MenuScreen menu = new MenuScreen(this);
				menu.addItem(FormItem.createTitle(menu, Localization.getString(1183)));
				menu.addItem(FormItem.createImageItem(menu, 262144, "", true));
			
				menu.addItems(FormItem.wrapText(menu, Localization.getFormattedString(1246, new String[] { ImpsClient.getSuperSmsName() }), (Font) null, -1));

				// Single-entry group read by onCommand for kind 11: a selected index other than -1
				// starts the AOC request instead of leaving.
				this.extraItem = FormItem.createChoiceGroup(menu, null, 2, new String[] { Localization.getString(1247) });
				menu.addItem(this.extraItem);
			
				menu.addCommand(MenuScreen.cmdDismiss);
			
				this.screen = menu;
				return;
			}
		
			case 12:
			{
				this.screen = MenuScreen.createErrorAlert(Localization.getString(1183), content, this);
				return;
			}
		
			default:
				break;
		}
	}

	/**
	 * Only kind 9 supplies commands. It looks up the code of the selected row: codes 0 and 1 give
	 * the OK command, and codes 2 and 3 give Dismiss. All other kinds return null.
	 */
	public final Command[] commandsFor(UiItem item, MenuScreen screen)
	{
		if (this.kind == 9)
		{
			switch (this.choiceCodes[this.choiceItem.getSelectedIndex()])
			{
				case 0:
				case 1:
					return new Command[] { this.command };
				
				default:
					return new Command[] { MenuScreen.cmdDismiss };
			}
		}
	
		return null;
	}

	public final void onCommand(Command cmd, UiItem item, MenuScreen screen)
	{
		switch (this.kind)
		{
			case 0:
				ImpsClient.current.onAlertClosed(this);
				return;
			
			case 1:
			case 2:
			case 3:
				if (cmd == this.command)
				{
					String code = "DP";
					// Kind 3 always sends "NP", and kind 2 sends it only when row 0 is selected.
					// For example, kind 2 with row 1 selected sends "DP".
					if (this.kind == 3 || this.kind == 2 && this.choiceItem.getSelectedIndex() == 0)
					{
						code = "NP";
					}
					ImpsClient.current.subscribe(code);
					return;
				}
				// Back shows the stored form again; No reports "DP" through onAlertText; any other
				// command does nothing.
				if (cmd != MenuScreen.cmdBack)
				{
					if (cmd == MenuScreen.cmdNo)
					{
						ImpsClient.current.onAlertText(this, "DP");
						return;
					}
					break;
				}
				this.screen = this.form;
				ImpsClient.setCurrentScreen(this.screen);
				return;
			
			case 4:
				ImpsClient.current.onAlertConfirm(this, true);
				return;
			
			case 5:
			case 6:
				if (cmd == MenuScreen.cmdDismiss)
				{
					ImpsClient.current.onAlertConfirm(this, true);
					return;
				}
				if (cmd == MenuScreen.cmdNo)
				{
					ImpsClient.current.onAlertText(this, null);
					return;
				}
				if (cmd == MenuScreen.cmdYes)
				{
					ImpsClient.current.sendGetAoc("NP", this);
					return;
				}
				break;
			
			case 7:
			case 8:
				if (cmd != MenuScreen.cmdYes)
				{
					ImpsClient.current.onAlertText(this, null);
					return;
				}
				ImpsClient.current.onAlertAction(this, this.kind);
				return;
			
			case 9:
				// Any command except Return applies the chosen option. Codes 0 and 1 write 0 or 1
				// to setting 45, save the settings and subscribe with "RP".
				if (cmd != MenuScreen.cmdReturn)
				{
					int startup = 1;
					switch (this.choiceCodes[this.choiceItem.getSelectedIndex()])
					{
						case 0:
							startup = 0;
							break;
						case 1:
							break;
						// Code 3 sets startup to 2 and falls through into code 2. Both write
						// setting 45 and exit without calling saveSettings, so code 3 stores 2 and
						// code 2 stores 1.
						case 3:
							startup = 2;
						case 2:
							ImpsClient.setIntSetting((short) 45, startup);
							exitToMain();
							return;
						default:
							return;
					}
					ImpsClient.setIntSetting((short) 45, startup);
					ImpsClient.saveSettings();
					ImpsClient.current.subscribe("RP");
					return;
				}
				exitToMain();
				return;
			
			case 10:
				ImpsClient.current.onAlertConfirm(this, false);
				return;
			
			case 11:
			case 12:
				// Kind 12 never creates extraItem, so it always takes the exitToMain path.
				if (this.extraItem != null && this.extraItem.getSelectedIndex() != -1)
				{
					ImpsClient.current.startGetAoc();
					return;
				}
				exitToMain();
				break;
			
			default:
				break;
		}
	}

	private final void exitToMain()
	{
		// The session id of the 921 reply is saved to setting 3 before the session closes.
		ImpsClient.setStringSetting((short) 3, ImpsClient.current.userId);
		// The session is closed only after setting 3 has been written.
		this.display.session.close();
	}

	/**
	 * Makes this dialog's own screen current again.
	 */
	public final void dismiss()
	{
		ImpsClient.setCurrentScreen(this.screen);
	}

	/**
	 * Casts screen to MenuScreen and appends the text wrapped with the default font, below the
	 * items already present.
	 */
	public final void setText(String text)
	{
		MenuScreen alert = (MenuScreen) this.screen;
	
		alert.addItems(FormItem.wrapText(alert, text, (Font) null, -1));
	}
}
