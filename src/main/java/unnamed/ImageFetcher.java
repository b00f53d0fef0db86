/*
 * Serves two separate purposes. The static fetchBytes reads entries[0], so the array must not be
 * empty: Request arrays are encoded with nameIndex, a ByteBlock yields its own data, and any other
 * type yields null. As a Runnable, each instance downloads the url plus "index.jpg" and reports
 * the result to its GalleryScreen owner.
 */
package unnamed;

public class ImageFetcher implements Runnable
{
	public final static byte[] fetchBytes(ImageFetcher[] entries, short nameIndex)
	{
		byte[] bytes = null;

		if (entries[0] instanceof Request)
		{
			bytes = Request.encode((Request[]) entries, nameIndex);
		}
		else if (entries[0] instanceof ByteBlock)
		{
			bytes = ((ByteBlock) entries[0]).data;
		}

		return bytes;
	}

	private GalleryScreen owner;
	private String url;

	public ImageFetcher()
	{}

	public ImageFetcher(GalleryScreen owner, String url)
	{
		super();
	
		this.owner = owner;
		this.url = url;
	}

	public void run()
	{
		try
		{
			String imageUrl = new StringBuffer().append(this.url).append("index").append(".jpg").toString();
			byte[] bytes = SessionTransport.download(imageUrl, 40000);
		
			// A cancelled owner gets no callback. An empty download reports failure, bytes for an
			// inactive owner are dropped, and any thrown error reports failure.
			if (!GalleryScreen.isCancelled(this.owner))
			{
				if (bytes.length != 0)
				{
					if (GalleryScreen.isActive(this.owner))
					{
						this.owner.onLoaded(bytes, this.url);
					}
				}
				else
				{
					GalleryScreen.onFailure(this.owner);
				}
			}
			else
			{
				return;
			}
		}
		catch (Throwable t)
		{
			GalleryScreen.onFailure(this.owner);
			return;
		}
	}
}
