/*
 * Callback with a single method that receives one String result.
 */
package media.player;

public interface UrlCallback
{
	
	void onResult(String result);
	
}
