/*
 * Builds and runs small dialogs on MenuScreen forms, and hands the user's answer back to the
 * calling screen through onConfirm. The dialogs are text entry, option lists, a numbered menu, a
 * character picker, a selector with a free-text choice, alerts and a link confirmation. Each setup
 * or factory method records the dialog kind in mode, the request code, the closing behaviour and
 * an optional settings key, then builds the form and stores it as result. When a command arrives,
 * handleCommand branches on mode: it reads the entered text or chosen item, then either writes it
 * to a ContactManager setting or passes it with the request code to parentScreen.onConfirm, and
 * finally shows a message or goes back. While the user edits, updateState and buildCommands adjust
 * the open form, and the static helpers build alerts, forms and input items directly.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

public final class FormDialog extends UrlLoader {

	/**
	 * Form built by the option, menu, character, alert and link setups; handleCommand reads its
	 * currentItem in modes 0, 9 and 12, and buildCommands rewrites one of its labels in mode 9.
	 */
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

	/**
	 * Confirmation text shown after a text entry or an alert selection is accepted, when
	 * confirmOnSelect is true.
	 */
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

	/**
	 * Command treated as accepting; setupTextInput swaps it for an okLabel command, setupSelector
	 * for exitCommand, and createAlert for the caller's command.
	 */
	private Command selectCommand= MenuScreen.okCommand;
	
	/**
	 * Text field of the text-input and editable-selector dialogs; onConfirm with request code 112
	 * appends words to it.
	 */
	private FormItem textItem;
	
	/**
	 * Set only by createConfirmDialog; its long label carries the address opened in mode 13.
	 */
	private Command linkCommand;

	/**
	 * Selector of modes 10 and 11; in mode 11 its last choice stands for the free-text entry.
	 */
	private FormItem listItem;


	public FormDialog(AppController appController, Context context) {
		super(appController, context);
		// Back is the default cancel command; createAlert replaces it with its second command,
		// which may be null.
		this.cancelCommand= MenuScreen.backCommand;
	}

	/**
	 * No preparation step; each setup or factory method builds the form and assigns result itself.
	 */
	public final void prepare() {}

	public final void handleCommand(Command command, Widget item, MenuScreen owner) {
		// Any Throwable thrown below, such as a NumberFormatException from an item text that is
		// not a number, is caught and the result screen is shown again.
		this.context.begin();
		try {
			// The cancel command or a null command skips all mode handling and falls to the final
			// else, which reports ok=false to the parent.
			if (command != this.cancelCommand && command != null) {
				// Mode groups: 0, 9 and 12 are item lists handled at the bottom, 1, 4 and 7 are
				// text input, 2 is an alert, 10 a selector, 11 the editable selector, and 8, 88
				// and 13 only leave the screen.
				if (this.mode != 0 && this.mode != 9 && this.mode != 12) {
					if (this.mode != 1 && this.mode != 4 && this.mode != 7) {
						if (this.mode != 2) {
							if (this.mode != 10) {
								if (this.mode != 11) {
									if (this.mode == 8) {
										this.parentScreen.goBack();
										return;
									} else if (this.mode == 88) {
										// Mode 88 clears the current screen without reporting
										// anything to the parent.
										PhotoCapture.setCurrentScreen((Screen) null);
									} else if (this.mode == 13) {
										// When platformRequest returns true the context is ended
										// and the parent is left as it is; a false return, a
										// ConnectionNotFoundException or any other command falls
										// through to goBack.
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
									// Typed text wins; when it is empty, the selected choice is
									// used unless it is the free-text one. With choices
									// {"a","b",custom} and no text, index 1 gives "b" and index 2
									// gives "".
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
									// Mode 11 reports choice 0 and leaves going back to the
									// parent.
									this.parentScreen.onConfirm(value, 0, this.resultCode, true);
								} else if (command == this.cancelCommand) {
									this.parentScreen.goBack();
									return;
								}
							} else {
								if (command == this.selectCommand) {
									// The selected index is reported as choice, which is -1 when
									// nothing is chosen.
									this.parentScreen.onConfirm(null, this.listItem.indexOfSelected(), this.resultCode, true);
									return;
								} else if (command == this.cancelCommand) {
									this.parentScreen.onConfirm(null, 0, this.resultCode, false);
									return;
								}
							}
						} else if (command == this.selectCommand || command == List.SELECT_COMMAND) {
							// Alert accepted: the parent is told ok with no text, then either a
							// confirmation replaces the alert or the parent goes back.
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
						// The text is trimmed before it is checked, so "  ab " is treated as "ab"
						// with length 2.
						String text= input.getText().trim();
						int maxLength= input.maxLength;
						if (false && !ContactManager.isValidText(text)) {
							showMessage(Lang.getString(1006), AlertType.ERROR, this);
							return;
						}
						// Text too long, or empty while nonEmpty is set, is ignored and the dialog
						// stays open; "   " with nonEmpty trims to "" and does nothing.
						if (text.length() <= maxLength && (!this.nonEmpty || text.length() != 0)) {
							if (this.actionKey != -1) {
								if (this.actionKey == 103 && !text.toLowerCase().startsWith("http://")) {
									text= new StringBuffer().append("http://").append(text).toString();
								}
								ContactManager.setSetting(this.actionKey, text);
							} else if (command == this.selectCommand) {
								this.parentScreen.onConfirm(text, 0, this.resultCode, true);
							} else {
								this.parentScreen.onConfirm(text, 1, this.resultCode, true);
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
					// Each list item's text holds its index as a decimal string, parsed back here.
					// The third option has text "2", so number 2 is stored or reported with the
					// item's displayed text.
					FormItem selectedItem= (FormItem) this.form.currentItem;
					String label= selectedItem.getText();
					int number= Integer.parseInt(((Widget) selectedItem).text);
					if (this.actionKey != -1) {
						ContactManager.setIntSetting(this.actionKey, number);
					} else {
						this.parentScreen.onConfirm(label, number, this.resultCode, true);
					}
					// The confirmation shows the chosen label rather than message.
					if (this.confirmOnSelect) {
						showMessage(label, AlertType.CONFIRMATION, this.parentScreen);
						return;
					} else if (this.dismissOnDone) {
						this.parentScreen.goBack();
						return;
					}
				}
			} else {
				// With dismissOnDone false the dialog stays up after the cancel report, leaving
				// the caller to replace it.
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
		// In mode 9, focusing a menu entry (type 6) rewrites the header label to describe that
		// entry; mode 10 offers only selectCommand, and every other case defers to the superclass.
		if (this.mode == 9) {
			if (item != null && item.type == 6) {
				int index= Integer.parseInt(item.text);
				String colIndex= "";
				// Entries 0 to 9 get a keypad-style number (index+1)%10, so index 0 shows "1. "
				// and index 9 shows "0. "; index 10 and above get no number.
				if (index < 10) {
					colIndex= new StringBuffer().append("").append((index + 1) % 10).append(". ").toString();
				}
				this.form.replaceItem(1, FormItem.createLabel(this.form, new StringBuffer().append(colIndex).append(UiUtils.imagePaths[index]).append(" ").append(UiUtils.lookupWordByGroup(index)).toString()));
			}
		} else if (this.mode == 10) {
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
	public final void onConfirm(String text, int choice, int requestCode, boolean ok) {
		// Only request code 112 with ok=true changes anything; other results from nested dialogs
		// are ignored here.
		if (requestCode == 112 && ok) {
			String suffix;
			// choice is 1-based into groupIndices, and choice=0 uses words[0]. For example, choice=3
			// appends " " plus words[groupIndices[2]].
			if (choice != 0) {
				// An out-of-range choice or a bad inner index gives an empty suffix, so the text
				// stays unchanged.
				if (choice - 1 >= UiUtils.groupIndices.length) {
					suffix= "";
				} else {
					try {
						suffix= new StringBuffer().append(" ").append(UiUtils.words[UiUtils.groupIndices[choice - 1]]).toString();
					} catch (ArrayIndexOutOfBoundsException exception) {
						suffix= "";
					}
				}
			} else {
				suffix= new StringBuffer().append(" ").append(UiUtils.words[0]).toString();
			}
			this.textItem.setText(new StringBuffer().append(this.textItem.getText()).append(suffix).toString());
		}
	}

	/**
	 * keeps the list choice and the free-text entry exclusive
	 */
	public final void updateState(Widget item, MenuScreen screen) {
		if (this.mode == 11) {
			if (this.listItem != null && this.textItem != null) {
				// The last choice is the free-text one; with three choices customIndex is 2.
				int customIndex= this.listItem.getChoiceCount() - 1;
				if (item != this.listItem) {
					// Typing selects the free-text choice; an empty text field leaves the current
					// choice alone.
					if (item == this.textItem && this.textItem.getText().length() > 0) {
						this.listItem.setChoice(customIndex, true);
						return;
					}
				} else {
					int index= this.listItem.indexOfSelected();
					// Choosing a listed value clears any typed text.
					if (index >= 0 && index != customIndex) {
						this.textItem.setText("");
						return;
					}
				}
			}
		} else if (this.mode == 1 && this.textItem != null) {
			// While text is required and empty, the accept command is swapped for blankCommand, so
			// accepting is only offered once text exists.
			if (!this.textItem.getText().equals("") || !this.nonEmpty) {
				screen.attachCommand(this.selectCommand);
			} else {
				screen.attachCommand(MenuScreen.blankCommand);
			}
		}
	}

	/**
	 * The stored setting, when there is one, replaces the given value before truncation. With
	 * maxLength 5, "abcdefgh" becomes "abcde".
	 */
	private void setupTextInput(String title, String label, String value, String okLabel, int inputType, int maxLength, boolean confirmAfter, String confirmText, int requestCode, boolean closeWhenDone, String placeholder, short settingKey, String key) {
		this.confirmOnSelect= confirmAfter;
		this.resultCode= requestCode;
		this.mode= 1;
		this.message= confirmText;
		this.dismissOnDone= closeWhenDone;
		this.actionKey= settingKey;
		if (value == null) {
			value= "";
		}
		if (this.actionKey != -1) {
			String stored= ContactManager.getSetting(this.actionKey);
			if (stored != null) {
				value= stored;
			}
		}
		if (value.length() > maxLength) {
			value= value.substring(0, maxLength);
		}
		MenuScreen menuscreen= new MenuScreen(this);
		// A title label is added only when the title is non-empty; the text field is always added
		// and selected.
		if (!UiUtils.isNullOrEmpty(title)) {
			menuscreen.addItem(FormItem.createLabel(menuscreen, title));
		}
		this.textItem= FormItem.createTextItem(menuscreen, label, value, inputType, maxLength);
		menuscreen.addItem(this.textItem);
		menuscreen.selectItem(this.textItem);
		// A non-empty okLabel replaces the default OK command with one labelled okLabel.
		if (!UiUtils.isNullOrEmpty(okLabel)) {
			this.selectCommand= menuscreen.createTextCommand(okLabel);
		}
		menuscreen.attachCommand(this.selectCommand);
		menuscreen.setFallbackCommand(this.cancelCommand);
		// The built form becomes result; this method does not show it.
		this.result= menuscreen;
	}

	public final void configureText(String title, String label, String value, String okLabel, int inputType, int maxLength, boolean confirmAfter, String confirmText, int requestCode, boolean closeWhenDone, boolean requireText, String key) {
		// nonEmpty is set before setupTextInput because updateState and handleCommand read it;
		// these overloads pass no settings key, so results always go through onConfirm.
		this.nonEmpty= requireText;
		setupTextInput(title, label, value, okLabel, inputType, maxLength, confirmAfter, confirmText, requestCode, closeWhenDone, null, (short) -1, key);
	}

	public final void configureText(String title, String label, String value, String okLabel, int inputType, int maxLength, boolean confirmAfter, String confirmText, int requestCode, boolean closeWhenDone, boolean requireText) {
		this.nonEmpty = requireText;
		setupTextInput(title, label, value, okLabel, inputType, maxLength, confirmAfter, confirmText, requestCode, closeWhenDone, null, (short) -1, null);
	}

	/**
	 * Same as the other overloads, but the text field has no label.
	 */
	public final void configureText(String title, String value, String okLabel, int inputType, int maxLength, boolean confirmAfter, String confirmText, int requestCode, boolean closeWhenDone, boolean requireText) {
		this.nonEmpty = requireText;
		setupTextInput(title, null, value, okLabel, inputType, maxLength, confirmAfter, confirmText, requestCode, closeWhenDone, null, (short) -1, null);
	}

	/**
	 * @param title         title
	 * @param options       choice texts
	 * @param iconIndexes   optional icon index per choice
	 * @param focusedIconIndexes optional focused icon index per choice
	 * @param current       index selected initially
	 * @param confirmAfter  confirm after selecting
	 * @param requestCode   request code
	 * @param closeWhenDone go back when done
	 * @param settingKey    settings key, or -1
	 * @param scrolling     scroll mode 1 for the toggle items, else 0
	 */
	public final void setupChoices(String title, String[] options, int[] iconIndexes, int[] focusedIconIndexes, int current, boolean confirmAfter, int requestCode, boolean closeWhenDone, short settingKey, boolean scrolling) {
		this.confirmOnSelect= confirmAfter;
		this.resultCode= requestCode;
		this.mode= 0;
		this.dismissOnDone= closeWhenDone;
		// status holds the initial index and is read by the selection loop below, so it must be
		// set before the items are built.
		this.status= current;
		this.actionKey= settingKey;
		// A stored setting overrides the initial index current.
		if (this.actionKey != -1) {
			this.status= ContactManager.getIntSetting(this.actionKey);
		}
		this.form= new MenuScreen(this);
		this.form.setAutoScroll(false);
		this.form.addItem(FormItem.createLabel(this.form, title));
		MenuScreen menuscreen= this.form;
		int selected= this.status;
		// Null options give a form with only the title; an empty array adds a notice and no select
		// command.
		if (options != null) {
			if (options.length != 0) {
				for (int index= 0; index < options.length; index++) {
					Widget formitem;
					if (iconIndexes != null) {
						// iconIndexes and focusedIconIndexes, when given, must be at least as long as options.
						int iconIndex= iconIndexes[index];
						int focusedIcon= -1;
						if (focusedIconIndexes != null) {
							focusedIcon= focusedIconIndexes[index];
						}
						formitem= FormItem.createChoice(menuscreen, options[index], iconIndex, focusedIcon);
					} else {
						String option= options[index];
						int scrollMode;
						if (!scrolling) {
							scrollMode= 0;
						} else {
							scrollMode= 1;
						}
						formitem= FormItem.createToggle(menuscreen, option, (short)  scrollMode);
					}
					// The index stored as text is what handleCommand parses back as the chosen
					// number.
					formitem.text= String.valueOf(index);
					menuscreen.addItem(formitem);
					// An index outside 0 to options.length-1 leaves no item selected.
					if (selected == index) {
						menuscreen.selectItem(formitem);
					}
				}
			} else {
				menuscreen.addItem(FormItem.createNotice(menuscreen, Lang.getString(26)));
			}
		}
		this.form.setFallbackCommand(this.cancelCommand);
		if (options != null && options.length > 0) {
			this.form.addCommand(MenuScreen.selectCommand);
		}
		this.result= this.form;
	}

	public final void setupMenu(String title, boolean confirmAfter, int requestCode, boolean closeWhenDone, short settingKey) {
		this.confirmOnSelect= confirmAfter;
		this.resultCode= requestCode;
		this.mode= 9;
		this.dismissOnDone= closeWhenDone;
		this.actionKey= settingKey;
		if (this.actionKey != -1) {
			this.status= ContactManager.getIntSetting(this.actionKey);
		}
		this.form= new MenuScreen(this);
		this.form.setAutoScroll(false);
		this.form.imageId= -1;
		// The header starts out describing entry 0 with "1. ", in the same format buildCommands
		// uses when focus moves.
		this.form.addItem(FormItem.createLabel(this.form, new StringBuffer().append("1. ").append(UiUtils.imagePaths[0]).append(" ").append(UiUtils.lookupWordByGroup(0)).toString()));
		int index= 0;
		// One menu entry per UiUtils.entryCount, each carrying its index as text; the first entry
		// is made active.
		while (index < UiUtils.entryCount) {
			Widget formitem= FormItem.createMenuEntry(this.form, 393216, null, index, UiUtils.entryCount, false, true, true);
			formitem.text= String.valueOf(index);
			if (index == 0) {
				this.form.setActiveItem(formitem);
			}
			index++;
			this.form.addItem(formitem);
		}
		this.form.addCommand(MenuScreen.selectCommand);
		this.form.setFallbackCommand(MenuScreen.backCommand);
		this.result= this.form;
	}

	public final void setupCharPicker(String title, boolean confirmAfter, int requestCode, boolean closeWhenDone, short settingKey) {
		this.confirmOnSelect= confirmAfter;
		this.resultCode= requestCode;
		this.mode= 12;
		this.dismissOnDone= closeWhenDone;
		this.actionKey= settingKey;
		if (this.actionKey != -1) {
			this.status= ContactManager.getIntSetting(this.actionKey);
		}
		this.form= new MenuScreen(this);
		this.form.setAutoScroll(false);
		this.form.imageId= -1;
		this.form.addItem(FormItem.createLabel(this.form, Lang.getString(1220)));
		this.form.addItem(FormItem.createCountLabel(this.form, 2));
		String characters= Lang.getString(1221);
		// One padded entry per character of string 1221; the reported number is the character's
		// position in that string, not the character itself.
		for (int index= 0; index < characters.length(); index++) {
			Widget formitem= FormItem.createCharEntry(this.form, new StringBuffer().append("  ").append(String.valueOf(characters.charAt(index))).append("  ").toString(), true, false);
			formitem.text= String.valueOf(index);
			if (index == 0) {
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
	public final FormItem setupSelector(int requestCode, String header, String label, String choices[], int selectedIndex, boolean closeWhenDone) {
		// mode and resultCode change even when the selector can't be created, but result and
		// selectCommand are set only on success.
		this.mode= 10;
		this.resultCode= requestCode;
		this.dismissOnDone= closeWhenDone;
		MenuScreen menuscreen= new MenuScreen(this);
		menuscreen.imageId= -1;
		menuscreen.setAutoScroll(false);
		menuscreen.addItem(FormItem.createLabel(menuscreen, header));
		this.listItem= FormItem.createSelector(menuscreen, label, 1, choices);
		if (this.listItem != null) {
			this.listItem.setChoice(selectedIndex, true);
			menuscreen.addItem(this.listItem);
			this.result= menuscreen;
			// exitCommand is the accept command for selectors; buildCommands offers only it in
			// mode 10.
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
	public final void setupEditableSelector(int requestCode, String header, String label, String[] values, String selected, int maxChars) {
		// Null or empty values leave the dialog unchanged.
		if (values == null || values.length == 0) {
			return;
		}
		// Copies values and adds a last free-text choice from string 1219, so {"a","b"} becomes
		// three choices.
		String choices[]= new String[values.length + 1];
		int index= 0;
		do {
			if (index >= values.length) {
				break;
			}
			choices[index]= values[index];
			index++;
		} while (true);
		choices[index]= Lang.getString(1219);
		// setupSelector builds the form with index 0 and closeWhenDone true; mode is then switched
		// from 10 to 11.
		setupSelector(requestCode, header, label, choices, 0, true);
		MenuScreen menuscreen= (MenuScreen) this.result;
		this.mode= 11;
		this.textItem= FormItem.createTextItem(menuscreen, label, "", 0, maxChars);
		if (menuscreen != null) {
			menuscreen.addItem(this.textItem);
			menuscreen.addCommand(this.selectCommand);
		}
		if (this.listItem != null) {
			if (selected != null) {
				int last= this.listItem.getChoiceCount() - 1;
				int choiceIndex;
				// Exact string match, first match wins; the free-text choice is never compared.
				for (choiceIndex= 0; choiceIndex < last; choiceIndex++) {
					String choice= this.listItem.getChoiceText(choiceIndex);
					if (!UiUtils.isNullOrEmpty(choice) && choice.compareTo(selected) == 0) {
						this.listItem.setChoice(choiceIndex, true);
						break;
					}
				}

				// When no choice matches selected, the loop ends at the free-text index. selected then goes
				// into the text item and that choice is selected. For {"a","b"} and "c", that is
				// index 2 with text "c".
				if (choiceIndex == last) {
					this.textItem.setText(selected);
					this.listItem.setChoice(choiceIndex, true);
				}
			}
		}
	}

	/**
	 * The truncated text comes from MenuScreen.truncateText.
	 */
	public static final String formatLabel(String text, int maxWidth, int padding) {
		// The width left for the text is maxWidth minus padding, measured in the default font.
		return MenuScreen.truncateText(MenuScreen.defaultFont(), text, maxWidth - padding);
	}

	public static final void showMessage(String text, AlertType type, Context callback) {
		// Alert with no title and a 1500 timeout.
		showAlert(null, text, type, 1500, callback);
	}

	/**
	 * @param title title
	 * @param text text
	 * @param type alert type, also decides the sound played
	 * @param timeout timeout, -2 for none
	 * @param callback callback context
	 */
	public static final void showAlert(String title, String text, AlertType type, int timeout, Context callback) {
		// The alert has OK and no second command, request code 0, and closes on selection only
		// when a callback is given.
		AppController controller= AppController.current;
		Command command= MenuScreen.okCommand;
		boolean closeOnSelection;
		if (callback == null) {
			closeOnSelection= false;
		} else {
			closeOnSelection= true;
		}
		UrlLoader dialog= createAlert(controller, callback, title, text, type, 0, command,		null, timeout, closeOnSelection);
		if (dialog != null) {
			// Confirmation and info play sound 6; error, warning and alarm play sound 7; any other
			// type plays none.
			if (type != AlertType.CONFIRMATION && type != AlertType.INFO) {
				if (type == AlertType.ERROR || type == AlertType.WARNING
						|| type == AlertType.ALARM) {
					ContactManager.playAlertSound((short) 7);
				}
			} else {
				ContactManager.playAlertSound((short) 6);
			}
			// The alert is made the current screen right away.
			PhotoCapture.setCurrentScreen(dialog.getResult());
		}
	}

	/**
	 * value is cut to the length limit from setting 146 and at the first '@'
	 */
	public static final Widget createInputItem(MenuScreen parent, String title, String value) {
		// The length limit comes from setting 146. Truncation happens before the '@' search, so an
		// '@' beyond the limit has no effect; within a limit of 20, "abcdef@xyz" becomes "abcdef".
		int maxLength = ContactManager.getIntSetting((short) 146);
		String text = null;
		if (value != null) {
			text = value;
			if (value.length() > maxLength) {
				text = value.substring(0, maxLength);
			}
		} else {
			text = "";
		}
		int atIndex = text.indexOf("@");
		if (atIndex != -1) {
			text = text.substring(0, atIndex);
		}
		// Input type 1 with the same length limit.
		return FormItem.createTextItem(parent, title, text, 1, maxLength);
	}

	/**
	 * @param callback callback context
	 * @param titleId string id of the title
	 * @param textId string id of the message
	 * @param urlId string id of the link command's long label
	 */
	public static final Context createConfirmDialog(Context callback, int titleId, int textId,	int urlId) {
		FormDialog dialog= new FormDialog(AppController.current, callback);
		// Command labelled with string 18 whose long label, string urlId, is opened in mode 13.
		dialog.linkCommand= new Command(Lang.getString(18),
				Lang.getString(urlId), Command.OK, 1);
		// The message is formatted with the application name as its only argument.
		dialog.form= MenuScreen.createAlert(Lang.getString(titleId), Lang
				.getFormattedString(textId, new String[] { ContactManager.appName() }),
				AlertType.CONFIRMATION, dialog.linkCommand,
				MenuScreen.backCommand, true, dialog);

		dialog.result= dialog.form;
		dialog.mode= 13;
		// The dialog is shown at once and returned as the Context for the caller.
		dialog.showResult();

		return dialog;
	}

	/**
	 * @param requestCode request code
	 * @param timeout timeout, -2 keeps the default
	 * @param closeWhenDone go back when done
	 */
	public static final FormDialog createAlert(AppController appController, Context callback,
			String title, String text, AlertType alert, int requestCode,
			Command command, Command second, int timeout, boolean closeWhenDone) {
		FormDialog dialog= new FormDialog(appController, callback);
		// Mode 2 makes handleCommand treat command as accepting and second as the cancel path.
		dialog.mode= 2;
		dialog.resultCode= requestCode;
		dialog.cancelCommand= second;
		dialog.selectCommand= command;
		dialog.dismissOnDone= closeWhenDone;
		MenuScreen form= MenuScreen.createAlert(title, text, alert, command, second, true, dialog);
		// -2 keeps the form's own timeout.
		if (timeout != -2) {
			form.setTimeout(timeout);
		}
		dialog.form= form;
		dialog.result= form;
		// The dialog is returned without being shown.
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
		// The title label gets the given size; the message uses the default font.
		menuForm.addItem(FormItem.createSizedLabel(menuForm, title, (int) label));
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
		// Sound 5 plays before the dialog is built; the dialog has yes/no commands, keeps the
		// form's own timeout, and leaves the parent in place after an answer.
		ContactManager.playAlertSound((short) 5);
		return createAlert(AppController.current, context, title, message, AlertType.CONFIRMATION, resultCode, MenuScreen.yesCommand, MenuScreen.noCommand, -2, false);
	}
}
