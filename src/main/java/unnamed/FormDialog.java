package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

/**
 * A single dialog class whose mode picks the layout and command handling. 0 is a choice list, 1 is
 * text input, 2 an alert, 9 a menu, 10 a selector, 11 a selector with free text, 12 a char picker
 * and 13 a link confirmation.
 */
public final class FormDialog extends UrlLoader {

	private MenuScreen form;

	/**
	 * show {@link #message} after confirming
	 */
	private boolean confirmOnSelect;

	/**
	 * request code passed on to onConfirm
	 */
	private int resultCode;

	/**
	 * kind of dialog, decides how commands are handled
	 */
	private int mode;

	private String message;

	/**
	 *  go back to the parent screen when done
	 */
	private boolean dismissOnDone= true;	

	/**
	 * settings key written directly when not -1
	 */
	private short actionKey;

	/**
	 * text input must not be empty
	 */
	private boolean nonEmpty;

	private Command selectCommand= MenuScreen.okCommand;
	
	private FormItem textItem;
	
	private Command linkCommand;

	private FormItem listItem;


	public FormDialog(AppController appController, Context context) {
		super(appController, context);
		this.cancelCommand= MenuScreen.backCommand;
	}

	public final void prepare() {}

	/**
	 * Any Throwable while handling shows this dialog again instead of leaving the screen.
	 */
	public final void handleCommand(Command command, Widget item, MenuScreen owner) {
		this.context.begin();
		try {
			// A null command is treated like cancel. It reports false to the parent and goes back
			// when dismissOnDone is set.
			if (command != this.cancelCommand && command != null) {
				if (this.mode != 0 && this.mode != 9 && this.mode != 12) {
					if (this.mode != 1 && this.mode != 4 && this.mode != 7) {
						if (this.mode != 2) {
							if (this.mode != 10) {
								if (this.mode != 11) {
									if (this.mode == 8) {
										this.parentScreen.goBack();
										return;
									} else if (this.mode == 88) {
										PhotoCapture.setCurrentScreen((Screen) null);
									} else if (this.mode == 13) {
										// The scheme is added when missing, with a
										// case-insensitive check. If platformRequest returns true,
										// the context is ended and the dialog returns without
										// goBack. A false result or ConnectionNotFoundException
										// falls through to goBack.
										if (command == this.linkCommand) {
											try {
												String label= this.linkCommand.getLongLabel();
												if (!label.toLowerCase().startsWith("http://")) {
													label= new StringBuffer().append("http://").append(label).toString();
												}
												if (AppController.midlet.platformRequest(label)) {
													this.context.end();
													return;
												}
											} catch (ConnectionNotFoundException ex) {}
										}
										if (this.parentScreen != null) {
											this.parentScreen.goBack();
											return;
										}
									}
								} else if (command == this.selectCommand) {
									// Typed text wins. When it is empty, the list choice is used
									// unless it is the last, free-text entry. If neither applies,
									// "" is reported.
									String value= this.textItem.getText();
									if (UiUtils.isNullOrEmpty(value)) {
										int index= this.listItem.indexOfSelected();
										if (index >= 0 && index != this.listItem.getChoiceCount()	- 1) {
											value= this.listItem.getChoiceText(index);
										}
									}
									if (value == null) {
										value= "";
									}
									this.parentScreen.onConfirm(value, 0, this.resultCode, true);
								} else if (command == this.cancelCommand) {
									this.parentScreen.goBack();
									return;
								}
							} else {
								if (command == this.selectCommand) {
									// The selected index is reported as i, which is -1 when
									// nothing is chosen.
									this.parentScreen.onConfirm(null, this.listItem.indexOfSelected(), this.resultCode, true);
									return;
								} else if (command == this.cancelCommand) {
									this.parentScreen.onConfirm(null, 0, this.resultCode, false);
									return;
								}
							}
						} else if (command == this.selectCommand || command == List.SELECT_COMMAND) {
							// The parent is notified before the message or goBack, so it sees the
							// result even if the dialog stays.
							this.parentScreen.onConfirm(null, 0, this.resultCode, true);
							if (this.confirmOnSelect) {
								showMessage(this.message, AlertType.CONFIRMATION, this.parentScreen);
								return;
							} else if (this.dismissOnDone) {
								this.parentScreen.goBack();
								return;
							}
						}
					} else if (command == this.selectCommand || command == null) {
						FormItem input= this.textItem;
						String s= input.getText().trim();
						int maxLength= input.maxLength;
						if (false && !ContactManager.isValidText(s)) {
							showMessage(Lang.getString(1006), AlertType.ERROR, this);
							return;
						}
						// Text that is too long, or empty while nonEmpty is set, is ignored and
						// the dialog stays open.
						if (s.length() <= maxLength && (!this.nonEmpty || s.length() != 0)) {
							if (this.actionKey != -1) {
								if (this.actionKey == 103 && !s.toLowerCase().startsWith("http://")) {
									s= new StringBuffer().append("http://").append(s).toString();
								}
								ContactManager.setSetting(this.actionKey, s);
							} else if (command == this.selectCommand) {
								this.parentScreen.onConfirm(s, 0, this.resultCode, true);
							} else {
								this.parentScreen.onConfirm(s, 1, this.resultCode, true);
							}
							if (this.confirmOnSelect) {
								showMessage(this.message, AlertType.CONFIRMATION, this.parentScreen);
								return;
							} else if (this.dismissOnDone) {
								this.parentScreen.goBack();
								return;
							}
						}
					}
				} else if (command == List.SELECT_COMMAND || command == MenuScreen.selectCommand || command == null) {
					// Items built by setupChoices, setupMenu and setupCharPicker hold their
					// position as a decimal string in text. parseInt depends on that.
					FormItem selectedItem= (FormItem) this.form.currentItem;
					String label= selectedItem.getText();
					int number= Integer.parseInt(((Widget) selectedItem).text);
					if (this.actionKey != -1) {
						ContactManager.setIntSetting(this.actionKey, number);
					} else {
						this.parentScreen.onConfirm(label, number, this.resultCode, true);
					}
					if (this.confirmOnSelect) {
						// Here the confirmation shows the chosen label, not message.
						showMessage(label, AlertType.CONFIRMATION, this.parentScreen);
						return;
					} else if (this.dismissOnDone) {
						this.parentScreen.goBack();
						return;
					}
				}
			} else {
				this.parentScreen.onConfirm(null, 0, this.resultCode, false);
				if (this.dismissOnDone) {
					this.parentScreen.goBack();
					return;
				}
			}
		} catch (Throwable th) {
			showResult();
		}
	}

	public final Command[] buildCommands(Widget item, MenuScreen screen) {
		Command[] commands= null;
		if (this.mode == 9) {
			// When focus reaches a menu entry (type 6), the header label is rebuilt for it. Only
			// the first ten get a number, (index+1)%10, so index 0 shows "1. ", index 9 shows "0.
			// " and index 10 shows none.
			if (item != null && item.type == 6) {
				int index= Integer.parseInt(item.text);
				String colIndex= "";
				if (index < 10) {
					colIndex= new StringBuffer().append("").append((index + 1) % 10).append(". ").toString();
				}
				this.form.replaceItem(1, FormItem.createLabel(this.form, new StringBuffer().append(colIndex).append(UiUtils.imagePaths[index]).append(" ").append(UiUtils.lookupWordByGroup(index)).toString()));
			}
		} else if (this.mode == 10) {
			// Mode 10 offers only the select command. Every other mode falls back to the parent's
			// commands.
			commands= new Command[] { this.selectCommand };
		}
		if (commands == null) {
			return super.buildCommands(item, screen);
		}
		return commands;
	}

	/**
	 * for request code 112 appends the chosen word to the text item
	 */
	public final void onConfirm(String s, int i, int command, boolean updateNearest) {
		if (command == 112 && updateNearest) {
			String originalText;
			// i is 1-based into groupIndices, and i=0 uses words[0]. For example, i=3 appends " "
			// plus words[groupIndices[2]].
			if (i != 0) {
				if (i - 1 >= UiUtils.groupIndices.length) {
					originalText= "";
				} else {
					try {
						originalText= new StringBuffer().append(" ").append(UiUtils.words[UiUtils.groupIndices[i - 1]]).toString();
					} catch (ArrayIndexOutOfBoundsException exception) {
						originalText= "";
					}
				}
			} else {
				originalText= new StringBuffer().append(" ").append(UiUtils.words[0]).toString();
			}
			this.textItem.setText(new StringBuffer().append(this.textItem.getText()).append(originalText).toString());
		}
	}

	/**
	 * keeps the list choice and the free-text entry exclusive
	 */
	public final void updateState(Widget item, MenuScreen screen) {
		// In mode 11, typing text selects the last free-text choice, and picking any other choice
		// clears the text, so only one source holds a value.
		if (this.mode == 11) {
			if (this.listItem != null && this.textItem != null) {
				int customIndex= this.listItem.getChoiceCount() - 1;
				if (item != this.listItem) {
					if (item == this.textItem && this.textItem.getText().length() > 0) {
						this.listItem.setChoice(customIndex, true);
						return;
					}
				} else {
					int index= this.listItem.indexOfSelected();
					if (index >= 0 && index != customIndex) {
						this.textItem.setText("");
						return;
					}
				}
			}
		} else if (this.mode == 1 && this.textItem != null) {
			// The select command is shown only when text is present or empty input is allowed.
			// Otherwise a blank command takes its place.
			if (!this.textItem.getText().equals("") || !this.nonEmpty) {
				screen.attachCommand(this.selectCommand);
			} else {
				screen.attachCommand(MenuScreen.blankCommand);
			}
		}
	}

	private void setupTextInput(String s, String s1, String s2, String s3, int i, int i1, boolean flag, String s5, int j, boolean flag1, String s4, short word, String s8) {
		this.confirmOnSelect= flag;
		this.resultCode= j;
		this.mode= 1;
		this.message= s5;
		this.dismissOnDone= flag1;
		this.actionKey= word;
		if (s2 == null) {
			s2= "";
		}
		// A stored setting replaces the initial text. Truncation comes after, so the stored value
		// is capped to the length limit as well.
		if (this.actionKey != -1) {
			String s6= ContactManager.getSetting(this.actionKey);
			if (s6 != null) {
				s2= s6;
			}
		}
		if (s2.length() > i1) {
			s2= s2.substring(0, i1);
		}
		MenuScreen menuscreen= new MenuScreen(this);
		if (!UiUtils.isNullOrEmpty(s)) {
			menuscreen.addItem(FormItem.createLabel(menuscreen, s));
		}
		this.textItem= FormItem.createTextItem(menuscreen, s1, s2, i, i1);
		menuscreen.addItem(this.textItem);
		menuscreen.selectItem(this.textItem);
		// A non-empty s3 replaces the default OK command with one labelled s3.
		if (!UiUtils.isNullOrEmpty(s3)) {
			this.selectCommand= menuscreen.createTextCommand(s3);
		}
		menuscreen.attachCommand(this.selectCommand);
		menuscreen.setFallbackCommand(this.cancelCommand);
		this.result= menuscreen;
	}

	public final void configureText(String s, String s3, String s4, String s7, int i, int i1, boolean flag, String s5, int j, boolean flag2, boolean flag3, String s6) {
		this.nonEmpty= flag3;
		setupTextInput(s, s3, s4, s7, i, i1, flag, s5, j, flag2, null, (short) -1, s6);
	}

	public final void configureText(String s, String s3, String s4, String s7, int i, int i1, boolean flag, String s5, int j, boolean flag2, boolean flag3) {
		this.nonEmpty = flag3;
		setupTextInput(s, s3, s4, s7, i, i1, flag, s5, j, flag2, null, (short) -1, null);
	}

	public final void configureText(String s, String s3, String s8, int i, int i1, boolean flag, String s4, int j, boolean flag1, boolean flag2) {
		this.nonEmpty = flag2;
		setupTextInput(s, null, s3, s8, i, i1, flag, s4, j, flag1, null, (short) -1, null);
	}

	/**
	 * @param s     title
	 * @param is7   choice texts
	 * @param is    optional values per choice
	 * @param is1   optional alternative values per choice
	 * @param i     index selected initially
	 * @param flag  confirm after selecting
	 * @param j     request code
	 * @param flag1 go back when done
	 * @param word  settings key, or -1
	 * @param flag2 passed to the toggle items
	 */
	public final void setupChoices(String s, String[] is7, int[] is, int[] is1, int i, boolean flag, int j, boolean flag1, short word, boolean flag2) {
		this.confirmOnSelect= flag;
		this.resultCode= j;
		this.mode= 0;
		this.dismissOnDone= flag1;
		this.status= i;
		this.actionKey= word;
		// A stored setting overrides the initial index i.
		if (this.actionKey != -1) {
			this.status= ContactManager.getIntSetting(this.actionKey);
		}
		this.form= new MenuScreen(this);
		this.form.setAutoScroll(false);
		this.form.addItem(FormItem.createLabel(this.form, s));
		MenuScreen menuscreen= this.form;
		int j1= this.status;
		if (is7 != null) {
			if (is7.length != 0) {
				for (int k1= 0; k1 < is7.length; k1++) {
					Widget formitem;
					if (is != null) {
						// is and is1, when given, must be at least as long as is7.
						int l1= is[k1];
						int i2= -1;
						if (is1 != null) {
							i2= is1[k1];
						}
						formitem= FormItem.createChoice(menuscreen, is7[k1], l1, i2);
					} else {
						String s1= is7[k1];
						int k2;
						if (!flag2) {
							k2= 0;
						} else {
							k2= 1;
						}
						formitem= FormItem.createToggle(menuscreen, s1, (short)  k2);
					}
					// The position string is read back by handleCommand to find the chosen index.
					formitem.text= String.valueOf(k1);
					menuscreen.addItem(formitem);
					if (j1 == k1) {
						menuscreen.selectItem(formitem);
					}
				}
			} else {
				// An empty list shows a notice, and no select command is added below.
				menuscreen.addItem(FormItem.createNotice(menuscreen, Lang.getString(26)));
			}
		}
		this.form.setFallbackCommand(this.cancelCommand);
		if (is7 != null && is7.length > 0) {
			this.form.addCommand(MenuScreen.selectCommand);
		}
		this.result= this.form;
	}

	public final void setupMenu(String s, boolean flag, int j, boolean flag1, short word) {
		this.confirmOnSelect= flag;
		this.resultCode= j;
		this.mode= 9;
		this.dismissOnDone= flag1;
		this.actionKey= word;
		if (this.actionKey != -1) {
			this.status= ContactManager.getIntSetting(this.actionKey);
		}
		this.form= new MenuScreen(this);
		this.form.setAutoScroll(false);
		this.form.imageId= -1;
		// The header shows entry 0 until buildCommands rewrites it as focus moves.
		this.form.addItem(FormItem.createLabel(this.form, new StringBuffer().append("1. ").append(UiUtils.imagePaths[0]).append(" ").append(UiUtils.lookupWordByGroup(0)).toString()));
		int i1= 0;
		while (i1 < UiUtils.entryCount) {
			Widget formitem= FormItem.createMenuEntry(this.form, 393216, null, i1, UiUtils.entryCount, false, true, true);
			formitem.text= String.valueOf(i1);
			if (i1 == 0) {
				this.form.setActiveItem(formitem);
			}
			i1++;
			this.form.addItem(formitem);
		}
		this.form.addCommand(MenuScreen.selectCommand);
		this.form.setFallbackCommand(MenuScreen.backCommand);
		this.result= this.form;
	}

	public final void setupCharPicker(String s, boolean flag, int i, boolean flag1, short word) {
		this.confirmOnSelect= flag;
		this.resultCode= i;
		this.mode= 12;
		this.dismissOnDone= flag1;
		this.actionKey= word;
		if (this.actionKey != -1) {
			this.status= ContactManager.getIntSetting(this.actionKey);
		}
		this.form= new MenuScreen(this);
		this.form.setAutoScroll(false);
		this.form.imageId= -1;
		this.form.addItem(FormItem.createLabel(this.form, Lang.getString(1220)));
		this.form.addItem(FormItem.createCountLabel(this.form, 2));
		String s1= Lang.getString(1221);
		// There is one entry per character of string 1221, padded with two spaces on each side.
		// Its text holds the character position.
		for (int i1= 0; i1 < s1.length(); i1++) {
			Widget formitem= FormItem.createCharEntry(this.form, new StringBuffer().append("  ").append(String.valueOf(s1.charAt(i1))).append("  ").toString(), true, false);
			formitem.text= String.valueOf(i1);
			if (i1 == 0) {
				this.form.setActiveItem(formitem);
			}
			this.form.addItem(formitem);
		}
		this.form.addCommand(MenuScreen.selectCommand);
		this.form.setFallbackCommand(MenuScreen.backCommand);
		this.result= this.form;
	}

	/**
	 * @return the selector item, or {@code null} if it could not be created
	 */
	public final FormItem setupSelector(int i, String s, String s2, String as[], int i1, boolean flag) {
		this.mode= 10;
		this.resultCode= i;
		this.dismissOnDone= flag;
		MenuScreen menuscreen= new MenuScreen(this);
		menuscreen.imageId= -1;
		menuscreen.setAutoScroll(false);
		menuscreen.addItem(FormItem.createLabel(menuscreen, s));
		this.listItem= FormItem.createSelector(menuscreen, s2, 1, as);
		// When the selector cannot be created, result is left unset and mode stays 10.
		if (this.listItem != null) {
			this.listItem.setChoice(i1, true);
			menuscreen.addItem(this.listItem);
			this.result= menuscreen;
			// handleCommand in mode 10 treats exitCommand as confirming the choice.
			this.selectCommand= MenuScreen.exitCommand;
			menuscreen.setFallbackCommand(this.cancelCommand);
			return this.listItem;
		} else {
			return null;
		}
	}

	/**
	 * selector with an extra last choice for entering free text
	 */
	public final void setupEditableSelector(int i, String s1, String s2, String[] as1, String s4, int i2) {
		if (as1 == null || as1.length == 0) {
			return;
		}
		// The choices are copied and string 1219 is appended as the last, free-text choice. For
		// {"a","b"} the list becomes {"a","b",free}.
		String as[]= new String[as1.length + 1];
		int j2= 0;
		do {
			if (j2 >= as1.length) {
				break;
			}
			as[j2]= as1[j2];
			j2++;
		} while (true);
		as[j2]= Lang.getString(1219);
		setupSelector(i, s1, s2, as, 0, true);
		MenuScreen menuscreen= (MenuScreen) this.result;
		// This must come after setupSelector, which sets mode to 10.
		this.mode= 11;
		this.textItem= FormItem.createTextItem(menuscreen, s2, "", 0, i2);
		if (menuscreen != null) {
			menuscreen.addItem(this.textItem);
			menuscreen.addCommand(this.selectCommand);
		}
		if (this.listItem != null) {
			if (s4 != null) {
				int j1= this.listItem.getChoiceCount() - 1;
				int k1;
				for (k1= 0; k1 < j1; k1++) {
					String s6= this.listItem.getChoiceText(k1);
					if (!UiUtils.isNullOrEmpty(s6) && s6.compareTo(s4) == 0) {
						this.listItem.setChoice(k1, true);
						break;
					}
				}

				// When no choice matches s4, the loop ends at the free-text index. s4 then goes
				// into the text item and that choice is selected. For {"a","b"} and "c", that is
				// index 2 with text "c".
				if (k1 == j1) {
					this.textItem.setText(s4);
					this.listItem.setChoice(k1, true);
				}
			}
		}
	}

	public static final String formatLabel(String displayInSmallFont, int useShortString, int s8) {
		// The width left for the text is useShortString minus s8, measured in the default font.
		return MenuScreen.truncateText(MenuScreen.defaultFont(), displayInSmallFont, useShortString - s8);
	}

	public static final void showMessage(String s, AlertType as, Context s3) {
		// The alert closes after 1500 ms.
		showAlert(null, s, as, 1500, s3);
	}

	/**
	 * @param s1 title
	 * @param s2 text
	 * @param s3 alert type, also decides the sound played
	 * @param s4 timeout, -2 for none
	 * @param s5 callback context
	 */
	public static final void showAlert(String s1, String s2, AlertType s3, int s4, Context s5) {
		AppController appcontroller= AppController.current;
		Command command= MenuScreen.okCommand;
		boolean flag;
		// With a callback, the dialog goes back when done. Without one, it stays.
		if (s5 == null) {
			flag= false;
		} else {
			flag= true;
		}
		UrlLoader contextobject= createAlert(appcontroller, s5, s1, s2, s3, 0, command,		null, s4, flag);
		if (contextobject != null) {
			// Confirmation and info alerts play sound 6, error, warning and alarm play sound 7,
			// and other types play none.
			if (s3 != AlertType.CONFIRMATION && s3 != AlertType.INFO) {
				if (s3 == AlertType.ERROR || s3 == AlertType.WARNING
						|| s3 == AlertType.ALARM) {
					ContactManager.playAlertSound((short) 7);
				}
			} else {
				ContactManager.playAlertSound((short) 6);
			}
			PhotoCapture.setCurrentScreen(contextobject.getResult());
		}
	}

	/**
	 * value is cut to the length limit from setting 146 and at the first '@'
	 */
	public static final Widget createInputItem(MenuScreen parent, String title, String value) {
		int maxLength = ContactManager.getIntSetting((short) 146);
		String label2 = null;
		if (value != null) {
			label2 = value;
			// The value is first cut to the limit from setting 146, then at the first '@', so
			// "user@host" becomes "user".
			if (value.length() > maxLength) {
				label2 = value.substring(0, maxLength);
			}
		} else {
			label2 = "";
		}
		int i1 = label2.indexOf("@");
		if (i1 != -1) {
			label2 = label2.substring(0, i1);
		}
		return FormItem.createTextItem(parent, title, label2, 1, maxLength);
	}

	/**
	 * @param i callback context
	 * @param titleId string id of the title
	 * @param s1 string id of the message
	 * @param s2 string id of the link command's long label
	 */
	public static final Context createConfirmDialog(Context i, int titleId, int s1,	int s2) {
		// The dialog is shown at once. In handleCommand, the link command's long label serves as
		// the address to open.
		FormDialog thumbnail= new FormDialog(AppController.current, i);
		thumbnail.linkCommand= new Command(Lang.getString(18),
				Lang.getString(s2), Command.OK, 1);
		thumbnail.form= MenuScreen.createAlert(Lang.getString(titleId), Lang
				.getFormattedString(s1, new String[] { ContactManager.appName() }),
				AlertType.CONFIRMATION, thumbnail.linkCommand,
				MenuScreen.backCommand, true, thumbnail);

		thumbnail.result= thumbnail.form;
		thumbnail.mode= 13;
		thumbnail.showResult();

		return thumbnail;
	}

	/**
	 * @param param7 request code
	 * @param param10 timeout, -2 keeps the default
	 * @param secondaryCommand go back when done
	 */
	public static final FormDialog createAlert(AppController appController, Context callback,
			String title, String text, AlertType alert, int param7,
			Command command, Command second, int param10, boolean secondaryCommand) {
		FormDialog dialog= new FormDialog(appController, callback);
		dialog.mode= 2;
		dialog.resultCode= param7;
		// The second command doubles as cancelCommand, so handleCommand treats it like cancel.
		dialog.cancelCommand= second;
		dialog.selectCommand= command;
		dialog.dismissOnDone= secondaryCommand;
		MenuScreen form= MenuScreen.createAlert(title, text, alert, command, second, true, dialog);
		if (param10 != -2) {
			form.setTimeout(param10);
		}
		dialog.form= form;
		dialog.result= form;
		return dialog;
	}

	/**
	 * @param title title string
	 * @param label label size
	 * @param message message string
	 * @param okCommand set as fallback command when not {@code null}
	 * @param cancelCommand not used
	 * @param owner MenuListener reference
	 */
	public static final MenuScreen createForm(String title, short label, String message,
			Command okCommand, Command cancelCommand, MenuListener owner) {
		MenuScreen menuForm= new MenuScreen(owner);
		menuForm.addItem(FormItem.createSizedLabel(menuForm, title, (int) label));
		// The message item is made the active item. cancelCommand is never read.
		menuForm.setActiveItem(FormItem.createFontLabel(menuForm, message, (Font) null,
				-1));
		if (okCommand != null) {
			menuForm.setFallbackCommand(okCommand);
		}
		return menuForm;
	}

	/**
	 * @param resultCode request code
	 */
	public static final FormDialog showConfirm(Context context, String title, String message, int resultCode) {
		ContactManager.playAlertSound((short) 5);
		// Only a sound is played. The returned dialog is not shown, and it does not go back when
		// done.
		return createAlert(AppController.current, context, title, message, AlertType.CONFIRMATION, resultCode, MenuScreen.yesCommand, MenuScreen.noCommand, -2, false);
	}
}
