/*
 * Callbacks a menu screen owner implements to supply, check and handle commands for its items and
 * to hear alert results and item shows.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface MenuCallback {
	void onCommand(Command command, UiItem item, MenuScreen screen);

	Command[] commandsFor(UiItem item, MenuScreen screen);

	void onAlertResult(MenuScreen screen, UiItem item, boolean checked);

	boolean isEnabled(int id, UiItem item);

	void onShow(UiItem item, MenuScreen screen);
}
