package unnamed;

import javax.microedition.lcdui.Command;

public class UrlLoader implements MenuListener, Runnable, Context {
	private String url;
	private Listener listener;
	private PageEditForm callerContext;
	public AppController context;
	public Context parentScreen;
	public int status;
	public ViewBase result;
	public Command cancelCommand;
	
	public boolean shouldHandle(int part, Widget item) {
		return false;
	}

	public Command[] getCommands(Widget item, MenuScreen source) {
		return null;
	}
	
	public final ViewBase getResult() {
		this.prepare();
		return this.result;
	}
	
	public void prepare() {
	}
	
	public void showResult() {
		// A first lastEvent value with bit 0x4000 set suppresses display. getResult runs prepare
		// first so subclasses can set result.
		if ((((Short)this.context.lastEvent[0]).shortValue() & 0x4000) == 0) {
			PhotoCapture.setCurrentScreen(this.getResult());
		}
	}

	/**
	 * Non-http URLs take the pending camera snapshot, consuming it. The data is stored on the
	 * caller, uploaded as JPEG with id 807, and the caller is marked as uploading.
	 */
	public void run() {
		byte[] data = null;
		if (this.url.startsWith("http://")) 
			data = RequestEncoder.download(this.url, 40000);
		else data = PhotoCapture.takeSnapshotData();
		PageEditForm.setImageData(this.callerContext, data);
		String encoded = RequestEncoder.encodeToString(PageEditForm.getImageData(this.callerContext));
		this.callerContext.context.connection.submit(null, null, null, null, null, false, null, false, false, false, 
			encoded, "image/jpeg", listener, 807, true);
		PageEditForm.setUploading(this.callerContext, true);
	}
	public void handleCommand(String url, int difference, int id, boolean value) {
	}
	public void onFormDone(MenuScreen source, Widget item, boolean cancelled) {
	}

	
	public void onItemChanged(Widget item, MenuScreen source) {
	}

	
	public UrlLoader(AppController ctx, Context owner) {
		this.context = ctx;
		this.parentScreen = owner;
	}
	
	public UrlLoader(PageEditForm source, String fileUrl, Listener click) {
		this.callerContext = source;
		this.url = fileUrl;
		this.listener = click;
	}
}
