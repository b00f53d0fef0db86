package unnamed;

public class ImageDownloader implements Runnable {
public byte[] data;
public String[] headers;
public String url;
private AppController context;
private Listener listener;

public ImageDownloader() {
}
	
public ImageDownloader(AppController ctx, String dataUrl, Listener client) {
	this.context = ctx;
	this.url = dataUrl;
	this.listener = client;
}

public ImageDownloader(byte[] srcData) {
	this();
	this.data = srcData;
}

public static final ImageDownloader create(byte[] data, ImageLoadTask[] urls, String[] headers) {
	ImageDownloader instance;
	// headers must hold at least one element; the first is the content type.
	String contentType = headers[0];
	if (contentType != null && contentType.startsWith(PushMessage.CONTENT_TYPE)) instance = PushMessage.parse(data);
	else instance = new ImageDownloader(data);
	instance.headers = headers;
	return instance;
}
	
public void run() {
	byte[] bytes = null;
	// Non-http URLs consume the pending camera snapshot, which is then gone.
	if (!this.url.startsWith("http://")) bytes = PhotoCapture.takeSnapshotData();
	else bytes = RequestEncoder.download(this.url, 40000);
	ContactManager.storeImage(this.url, bytes);
	UiUtils.cacheImageBytes(this.url, bytes);
	
	String encoded = RequestEncoder.encodeToString(bytes);
	this.context.connection.submit(null, null, null, null, null, false, null, false, false, false, encoded, "image/jpeg", this.listener, 
		-2147483644, true);
	this.context.forwardToForm(50, Lang.getString(1170));
}

}
