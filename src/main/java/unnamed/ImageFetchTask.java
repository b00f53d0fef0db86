package unnamed;

public final class ImageFetchTask implements Runnable {
	public String url;
	public LoadCallback sink;
	public ImageFetcher[] entries;
	public short depth;
	public short height;
	public short width;
	public String label;
	public Object payload;
	public String title;
	public SessionClient listener;
	public ImageFetchTask chain;
	public FormItem view;
	public int flags;
	private SiteMenuScreen owner;
	public ImpsClient[] slots;
	public ImageFetchTask peer;

	/**
	 * Overwrites url, width, depth, height and label; extra is not stored.
	 */
	public void configure(String url, short width, short depth, short height,
			short extra, String label) {
		this.url = url;
		this.width = width;
		this.depth = depth;
		this.height = height;
		this.label = label;
	}

	public final void run() {
		// Remote images are downloaded first, then the data is sent as a JPEG
		if (this.url.startsWith("http://")) {
			SiteMenuScreen.setData(owner, SessionTransport.download(this.url, 40000));
		}

		String encoded = SessionTransport.encode(SiteMenuScreen.getData(owner));
		owner.display.session.updatePresence(null, null, null, null, null, false, null, false, false,
				false, encoded, "image/jpeg", sink, 807, true);
		// The uploading flag is set after updatePresence returns.
		SiteMenuScreen.setUploading(owner, true);
	}

	public ImageFetchTask(SiteMenuScreen owner, String url, LoadCallback sink) {
		this.owner = owner;
		this.url = url;
		this.sink = sink;
	}

	public ImageFetchTask(ImageFetcher[] entries, LoadCallback sink,
			Object payload, String title, SessionClient listener) {
		this.url = "";
		this.entries = entries;
		this.sink = sink;
		this.payload = payload;
		this.title = title;
		this.listener = listener;
	}

	private ImageFetchTask(FormItem view) {}

	public ImageFetchTask(FormItem view, ImpsClient client) {
		this(view);
	}
}
