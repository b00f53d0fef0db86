package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Picture gallery chooser. Each url given to show is a gallery whose pictures sit in the numbered
 * folders below it: "<url>1/", "<url>2/" and so on, each fetched by ImageFetcher as
 * "<folder>index.jpg", one after another until a fetch fails. The pictures are then shown side by
 * side; the chosen one's url ("<folder>index.jpg") goes to the listener as onResult(url, index,
 * resultId, true). The back command, a cancel while loading, or a gallery with no picture gives
 * onResult(null, 0, resultId, false).
 */
public class GalleryScreen extends BaseScreen
{
	private String[] urls;
	private int resultId;
	private MenuScreen menu;
	private Vector pictures;
	private int urlIndex;
	private int folder;
	private boolean cancelled;
	private boolean active;

	public GalleryScreen(SelectionListener listener)
	{
		super(AppController.current, listener);
	}

	/**
	 * A progress screen, cancelled with back, is shown while the pictures load.
	 */
	public final void show(String[] urls, int resultId, Command back)
	{
		this.urls = urls;
		this.resultId = resultId;
		this.pictures = new Vector();
		this.menu = new MenuScreen(this);
		this.menu.setAutoScroll(false);
		this.menu.addItem(FormItem.createPlainItem(this.menu, Localization.getString(69)));
		this.menu.addCommand(MenuScreen.cmdSelect);
		this.menu.setBackCommand(back);
		this.active = true;
		ImpsClient.setCurrentScreen(MenuScreen.createProgressScreen(Localization.getString(1170), back, this, true, false));
		this.fetchNext();
	}

	private void fetchNext()
	{
		new Thread(new ImageFetcher(this, this.urls[this.urlIndex] + (this.folder + 1) + "/")).start();
	}

	/**
	 * Adds the picture of the folder url and fetches the next folder.
	 */
	public final void onLoaded(byte[] data, String url)
	{
		int index = this.pictures.size();
		String key = "gallery" + index;
		GraphicsUtil.cacheScaledBytes(data, key, 0x40, 0x40);
		FormItem item = FormItem.createSourcedItem(this.menu, key, null, 0, 1, false, true, true, 0x40, 0x40);
		// As in the program's other lists, the item's text holds its position.
		item.text = Integer.toString(index);
		this.menu.addItem(item);
		this.pictures.addElement(url + "index.jpg");
		this.folder++;
		this.fetchNext();
	}

	public static final boolean isCancelled(GalleryScreen screen)
	{
		return screen.cancelled;
	}

	public static final boolean isActive(GalleryScreen screen)
	{
		return screen.active;
	}

	/**
	 * A failed fetch ends one gallery and the next url starts at its first folder. After the last
	 * url the pictures are shown, or an error when there is none.
	 */
	public static final void onFailure(GalleryScreen screen)
	{
		if (screen.active)
		{
			screen.urlIndex++;
			screen.folder = 0;
			if (screen.urlIndex < screen.urls.length)
			{
				screen.fetchNext();
				return;
			}
			screen.active = false;
			MenuScreen.progressBar.setProgressClamped((short) 100);
			if (screen.pictures.size() > 0)
			{
				ImpsClient.setCurrentScreen(screen.menu);
			}
			else
			{
				ImpsClient.setCurrentScreen(MenuScreen.createErrorAlert(null, Localization.getString(1080), screen));
			}
		}
	}

	/**
	 * Select on the gallery reports the focused picture. Anything else (back, the progress
	 * screen's cancel, the error's OK) reports a cancel.
	 */
	public final void onCommand(Command command, UiItem item, MenuScreen screen)
	{
		this.active = false;
		if (command == MenuScreen.cmdSelect && screen == this.menu)
		{
			int index = Integer.parseInt(item.text);
			this.parent.onResult((String) this.pictures.elementAt(index), index, this.resultId, true);
		}
		else
		{
			this.cancelled = true;
			this.parent.onResult(null, 0, this.resultId, false);
		}
	}
}
