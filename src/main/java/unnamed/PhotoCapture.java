package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the camera preview, the holder of the shared display and canvas, and the background
 * contact loader.
 */
final public class PhotoCapture implements MenuListener, Runnable {
/**
 * Guards the one-time display setup and every screen switch.
 */
public static final Object lock = new Object();
public short xPos;
public short yPos;
public ImageLoadTask[] sources;
public String dataKey;
public PhotoCapture parent;
public Object tag;
public Listener callback;
public String title;
public FormItem item;
public int previewWidth;
public short flags;
public String propertyKey;
public Connection handler;
public PhotoCapture owner;
public ContactManager[] records;
private static boolean initialized;
private static MIDlet midlet;
private static PreviewCanvas canvas;
private static Display display;
private static ViewBase currentScreen;
private static byte[] snapshotData;
public static PhotoCapture activeCapture;
private ContactSearchScreen loader;
private UrlLoader listener;
private int previewHeight;
private Player player;
private VideoControl videoControl;
private Command usePhotoCommand;
private Command captureCommand;
private Context screen;
private MenuScreen form;
private byte state;
private int requestCode;
private int photoCounter;

private PhotoCapture(FormItem item) {
}

public static void setMidlet(MIDlet obj) {
	PhotoCapture.midlet = obj;
}

public static Canvas getCanvas() {
	if (PhotoCapture.ensureDisplay()) return PhotoCapture.canvas;
	return null;
}

public static int getCanvasWidth() {
	if (PhotoCapture.ensureDisplay()) return PhotoCapture.canvas.getWidth();
	return -1;
}

public static ViewBase getCurrentDisplayable() {
	return PhotoCapture.currentScreen;
}

/**
 * Hands out the snapshot once; later calls return null until a new photo is saved.
 */
public static byte[] takeSnapshotData() {
	byte[] data = PhotoCapture.snapshotData;
	PhotoCapture.snapshotData = null;
	return data;
}

public boolean shouldHandle(int part, Widget item) {
	return false;
}

public Command[] getCommands(Widget item, MenuScreen source) {
	return new Command[0];
}

private static void setDisplayable(Displayable item) {
	PhotoCapture.display.setCurrent(item);
}

public void setDetails(String itemId, short left, short unused, short top, short width, String propertyKey) {
	this.dataKey = itemId;
	this.xPos = left;
	this.flags = unused;
	this.yPos = top;
	this.propertyKey = propertyKey;
}

public void onFormDone(MenuScreen form, Widget item, boolean changed) {
	if (form == this.form) {
		String text = item.text;
		Display.getDisplay(AppController.midlet).setCurrent(new Alert("Item changed " + text));
	}
}

public PhotoCapture(ImageLoadTask[] urls, Listener handler, Object tag, String version, Connection conn) {
	this.dataKey = "";
	this.sources = urls;
	this.callback = handler;
	this.tag = tag;
	this.title = version;
	this.handler = conn;
}

public PhotoCapture(ContactSearchScreen source, UrlLoader loader) {
	this.loader = source;
	this.listener = loader;
}

/**
 * Starts the camera preview immediately.
 */
public PhotoCapture(Context screen, int requestCode) {
	this.previewWidth = -1;
	this.previewHeight = -1;
	this.state = -1;
	this.requestCode = -1;
	this.screen = screen;
	this.requestCode = requestCode;
	this.initPreview();
}

public PhotoCapture(FormItem item, ContactManager info) {
	this(item);
}

public void onItemChanged(Widget item, MenuScreen source) {
}

public void activate(byte format) {
	this.state = format;
	this.stopCapture();
	PhotoCapture.activeCapture = this;
}

public void startCaptureAsync(byte format) {
	try {
		this.state = 0;
		this.startCapture();
	} catch (Exception ex) {
		this.stopCapture();
		this.showError(ex);
	}
}

/**
 * The player must be realized before its VideoControl exists and started before placement. A
 * 240-pixel canvas with previewWidth 120 puts the preview at x 60.
 */
private void startCapture() throws Exception {
	Canvas canvas = this.getCanvas();
	activeCapture = this;
	player = Manager.createPlayer( "capture://video");
	player.realize();
	this.videoControl = (VideoControl)((Controllable)player).getControl("VideoControl");
	this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, (Object)canvas);
	this.player.start();
	int top = FormItem.getTypeId() + 4;
	this.videoControl.setDisplayLocation((canvas.getWidth() - this.previewWidth) / 2, top);
	this.videoControl.setDisplaySize(this.previewWidth, this.previewHeight);
	this.videoControl.setVisible(true);
}

/**
 * Can be called repeatedly; it also clears activeCapture.
 */
private void stopCapture() {
	PhotoCapture.activeCapture = null;
	if (this.videoControl != null) this.videoControl.setVisible(false);
	if (this.player != null) this.player.close();
	this.player = null;
	this.videoControl = null;
}

private static boolean ensureDisplay() {
	// Checked twice so only one thread builds the canvas. With no MIDlet set, it stays
	// uninitialized and later calls retry.
	if (!PhotoCapture.initialized) synchronized (PhotoCapture.lock) {
		if (!PhotoCapture.initialized) {
			PhotoCapture.display = Display.getDisplay(PhotoCapture.midlet);
			if (PhotoCapture.midlet != null && PhotoCapture.display != null) {
				PhotoCapture.canvas = new PreviewCanvas();
				PhotoCapture.initialized = true;
			}
		}
	}
	return PhotoCapture.initialized;
}

public static void setCurrentScreen(ViewBase displayed) {
	synchronized (PhotoCapture.lock) {
		if (PhotoCapture.ensureDisplay()) {
			PhotoCapture.currentScreen = displayed;
			if (displayed != null) {
				// A Switcher shows its own displayable, and the canvas drops its content.
				if (displayed instanceof Switcher) {
					PhotoCapture.canvas.setContent(null);
					PhotoCapture.setDisplayable(((Switcher)displayed).target);
				} else {
					
					PhotoCapture.canvas.setContent(displayed);
					PhotoCapture.setDisplayable((Displayable)PhotoCapture.canvas);
					PhotoCapture.canvas.repaint();
				}
			} else PhotoCapture.setDisplayable((Displayable)null);
			System.gc();
		}
	}
}

private void showError(Exception ex) {
	String message;
	try {
		this.stopCapture();
	} catch (Exception other) { }
	message = Lang.getString(70) + "\n" + "Exception: " + ex.getMessage();
	PhotoCapture.setCurrentScreen(MenuScreen.showError(null, message, this));
}

private void initPreview() {
	this.stopCapture();
	snapshotData = null;
	this.state = 0;
	this.form = new MenuScreen(this);
	this.form.clearImage();
	this.form.addItem(FormItem.createItem(this.form, Lang.getString(74)));
	// Halved until both fit. With a viewport of 100, 120x160 becomes 60x80.
	this.previewWidth = 120;
	this.previewHeight = 160;
	// shrink the preview until it fits on the screen
	while (this.previewWidth > this.form.viewportHeight(false, false) || this.previewHeight > this.form.freeSpace()) {
		this.previewWidth /= 2;
		this.previewHeight /= 2;
	}
	this.captureCommand = form.addCommand(form.createTextCommand(Lang.getString(69)));
	this.form.setFallbackCommand(MenuScreen.backCommand);
	try {
		this.startCapture();
	} catch (Exception ex) {
		this.stopCapture();
		this.showError(ex);
		return;
	}
	PhotoCapture.setCurrentScreen(this.form);
}

public void handleCommand(Command command, Widget originItem, MenuScreen source) {
	if (command == MenuScreen.backCommand) {
		PhotoCapture.snapshotData = null;
		// State 2 shows a taken photo, so back restarts the preview. In state 0 back cancels and
		// notifies the screen.
		if (this.state == 2) { this.initPreview(); return; }
		if (this.state == 0) { this.screen.handleCommand(null, -1, this.requestCode, false); this.stopCapture(); }
		return;
	}
	if (command == this.usePhotoCommand) {
		this.screen.handleCommand(this.propertyKey, -1, this.requestCode, true);
		return;
	}
	if (command == this.captureCommand) {
		try {	
			StringBuffer settings = new StringBuffer();
			// The snapshot is always requested as 120x160 JPEG, whatever the preview size.
			settings.append("encoding=").append("jpeg").append("&width=").append(120).append("&height=").append(160);
			snapshotData = this.videoControl.getSnapshot(settings.toString());
			this.stopCapture();
			this.form = new MenuScreen(this);
			this.form.clearImage();
			this.state = 2;
			UiUtils.cacheScaledImage(snapshotData, "preview", this.previewWidth, this.previewHeight);
			this.form.addItem(FormItem.createItem(this.form, Lang.getString(74)));
			this.form.addItem(FormItem.createImageItem(this.form, "preview", null, false, false, false, true, this.previewWidth, this.previewHeight));
			// Each saved photo gets a new key: prop_img0, prop_img1 and so on.
			this.propertyKey = "prop_img" + this.photoCounter++;
			this.usePhotoCommand = this.form.addCommand(this.form.createTextCommand(Lang.getString(75)));
			this.form.setFallbackCommand(MenuScreen.backCommand);
			PhotoCapture.setCurrentScreen(this.form);
		} catch (Exception ex) {
			// State 2 makes a later back restart the preview.
			this.state = 2;
			this.showError(ex);
		}
	} else if (command != null) {
		this.screen.handleCommand(null, -1, this.requestCode, false);
	} else {
		try {
			this.initPreview();
		} catch (Exception ex) {
			this.showError(ex);
		}
	}
}

/**
 * Builds the contact chooser off the UI thread, moving the gauge from 10 to 100. Once loading is
 * set, later runs skip reloading and sorting.
 */
public void run() {
	try {
		this.loader.miniForm = new MenuScreen((MenuListener)this.listener);
		
		this.loader.miniForm.setAutoScroll(false);
		
		if (!this.loader.loading) this.loader.names = this.loader.loadContacts();
		if (this.loader.names == null || this.loader.names.length < 1) {
			this.loader.miniForm = null;
			throw new Exception("Error reading addressbook");
		}
		
		int startProg = 10;
		MenuScreen.gauge.setVolume((short)startProg);
		
		if (!this.loader.cancelled && !this.loader.loading) {
			if (!this.loader.tryQuickSort(this.loader.names)) {
				this.loader.miniForm = null;	
				throw new Exception("Error sorting contacts");
			}
		}
		
		Widget item = FormItem.createItem(this.loader.miniForm, Lang.getString(1203));
		this.loader.miniForm.addItem(item);
		FormItem checkItem = FormItem.createCheckItem(this.loader.miniForm, Lang.getString(1011), false, true);
		this.loader.miniForm.addItem(checkItem);
		this.loader.contactChoice = FormItem.createChoiceItem(this.loader.miniForm, "", 1, this.loader.names);
		this.loader.miniForm.addItem(this.loader.contactChoice);
		this.loader.miniForm.addCommand(MenuScreen.okCommand);
		this.loader.miniForm.setFallbackCommand(MenuScreen.cancelCommand);
		this.loader.contactChoice.setChoice(0, true);
		
		if (!this.loader.cancelled) {
			// Set before notifying the listener, which receives id 108.
			this.loader.loading = true;
			this.listener.handleCommand(null, 0, 108, true);
		}
	} catch (Throwable th) {
		try {
			if (!this.loader.cancelled) {
				PhotoCapture.setCurrentScreen(MenuScreen.showError(null, Lang.getString(1218), this.listener));
				this.loader.state = (short)106;
			}		
		} finally {
			MenuScreen.gauge.setVolume((short)100);
			this.loader.cancelled = false;
		}
		return;
	}
	MenuScreen.gauge.setVolume((short)100);
	this.loader.cancelled = false;
}

};
