/*
 * Receives a load's result code, URL, reply and payload.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public interface LoadCallback 
{	
	void onResult(int resultCode, String url, ImageLoader reply, Object payload) throws UnsupportedEncodingException;
}
