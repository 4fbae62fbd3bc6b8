/*
 * Each extract call runs one UrlFetchTask and, back on the main thread, parses the JSON object
 * after the PLAYER_RESPONSE marker with JSONTokener, which stops at that object's end. Its
 * videoDetails become an ExtractionMeta, and each kept format entry becomes a StreamFile keyed by
 * itag. onExtracted is called exactly once per extract.
 */
package media.player;

import android.content.Context;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches a watch page, reads the player response embedded in it and reports its streams, keyed
 * by itag, to onExtracted on the main thread. The streams are null when the page holds none or
 * the fetch fails.
 */
public abstract class StreamExtractor {

	private static final String PLAYER_RESPONSE = "ytInitialPlayerResponse = ";

	public StreamExtractor(Context context) {
	}

	public abstract void onExtracted(SparseArray<StreamFile> streams, ExtractionMeta meta);

	/**
	 * Muxed streams come from streamingData.formats; adaptive ones are added only when
	 * parseDashManifest is set, and WebM ones of either kind only when includeWebM is set.
	 */
	public void extract(String watchUrl, final boolean parseDashManifest, final boolean includeWebM) {
		new UrlFetchTask(watchUrl) {
			@Override
			protected void onFetched(String page) {
				SparseArray<StreamFile> streams = null;
				ExtractionMeta meta = null;
				// A null page gives -1 and skips straight to the callback with both values null.
				int start = page == null ? -1 : page.indexOf(PLAYER_RESPONSE);
				if (start >= 0) {
					try {
						// A marker followed by anything but an object fails the cast, and the
						// catch below treats that like a parse error.
						JSONObject response = (JSONObject) new JSONTokener(page.substring(start + PLAYER_RESPONSE.length())).nextValue();
						JSONObject details = response.getJSONObject("videoDetails");
						meta = new ExtractionMeta(details.getString("videoId"), details.getString("title"));
						JSONObject streamingData = response.optJSONObject("streamingData");
						if (streamingData != null) {
							streams = new SparseArray<StreamFile>();
							addStreams(streams, streamingData.optJSONArray("formats"), includeWebM);
							if (parseDashManifest) {
								addStreams(streams, streamingData.optJSONArray("adaptiveFormats"), includeWebM);
							}
							// An empty map becomes null, e.g. when every format is WebM and
							// includeWebM is false.
							if (streams.size() == 0) {
								streams = null;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// meta keeps whatever was read before the failure, so onExtracted can get
						// a title with null streams.
						streams = null;
					}
				}
				onExtracted(streams, meta);
			}
		}.execute();
	}

	private static void addStreams(SparseArray<StreamFile> streams, JSONArray formats, boolean includeWebM) throws JSONException {
		if (formats == null) {
			return;
		}
		for (int i = 0; i < formats.length(); i++) {
			JSONObject format = formats.getJSONObject(i);
			String mimeType = format.getString("mimeType");
			// Any mime type containing webm, audio or video, is skipped unless includeWebM is set.
			if (includeWebM || !mimeType.contains("webm")) {
				int itag = format.getInt("itag");
				// A later entry with the same itag overwrites an earlier one, so an adaptive
				// format replaces a muxed one with its itag. An entry without url throws and ends
				// the whole extraction.
				streams.put(itag, new StreamFile(new StreamFormat(itag, mimeType), format.getString("url")));
			}
		}
	}
}
