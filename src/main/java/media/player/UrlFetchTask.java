/*
 * Reads a URL's whole body into memory in 4096-byte chunks on a background thread and decodes it
 * as UTF-8. onPostExecute passes the text, or null after any exception, to onFetched, which
 * subclasses override.
 */
package media.player;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the body of one URL off the main thread and hands it to onFetched on the main thread,
 * or null when the fetch fails.
 */
public class UrlFetchTask extends AsyncTask<Void, Void, String> {

	private final String url;

	public UrlFetchTask(String url) {
		this.url = url;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			InputStream is = new URL(url).openStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte data[] = new byte[4096];
			int count;
			while ((count = is.read(data)) != -1) {
				body.write(data, 0, count);
			}
			is.close();
			// Decoding only after the loop keeps multi-byte characters split across chunks intact.
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		onFetched(result);
	}

	protected void onFetched(String result) {
	}
}
