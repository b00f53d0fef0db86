/*
 * Holds a reply body and its headers. As a Runnable, it downloads an image from url, saves and
 * caches it, then publishes it through the session with listener as the callback.
 */
package unnamed;

public class ImageLoader implements Runnable 
{
	public byte[] data;
	public String[] headers;
	public String url;
	private AppController display;
	private LoadCallback listener;

	/**
	 * Only http URLs are downloaded; for other URLs null is still saved, cached and encoded. The
	 * encoded result goes to listener as image/jpeg.
	 */
	public void run() 
	{
		byte[] data = null;
		
		if(url.startsWith("http://"))
		{
			data = SessionTransport.download(url, 40000);
		}
		ImpsClient.savePhoto(url, data);
		GraphicsUtil.cacheImageBytes(url, data);
		
		String encoded = SessionTransport.encode(data);
		display.session.updatePresence(null, null, null, null, null, false, null, false, false, false, encoded, "image/jpeg", listener, -0x7ffffffc, true);
		display.onProgress(50, Localization.getString(1170));
	}

	/**
	 * headers needs at least one entry. If the first header starts with CspMessage.contentType,
	 * the body is parsed as a message; any other body is wrapped as raw data. headers is attached
	 * in both cases.
	 */
	public static final ImageLoader create(byte[] data, ImageFetcher[] fetchers, String[] headers) 
	{
		ImageLoader loader = null;
		if (headers[0] != null && headers[0].startsWith(CspMessage.contentType)) 
		{
			loader = CspMessage.parse(data);
		} 
		else 
		{
			loader = new ImageLoader(data);
		}
		loader.headers = headers;
		return loader;
	}

	/**
	 * Constructor for the fetch task; run needs display, url and listener.
	 */
	public ImageLoader(AppController display, String url, LoadCallback listener) 
	{
		this.display = display;
		this.url = url;
		this.listener = listener;
	}
	
	public ImageLoader(byte[] data) 
	{
		this();
		this.data = data;
	}
	
	public ImageLoader() 
	{
	}
}
