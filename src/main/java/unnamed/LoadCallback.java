package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Passed to ImageLoader and handed on with the decoded result.
 */
public interface LoadCallback 
{	
	void onResult(int param, String arg, ImageLoader imageLoader, Object obj) throws UnsupportedEncodingException;
}
