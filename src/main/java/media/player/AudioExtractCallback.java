/*
 * Receives the extractor's stream map for an audio request. If the map holds a URL under key 140,
 * it starts a download of that URL into the music folder, using the row title plus ".mp3" as the
 * file name. The row's position string in the adapter's downloadingIds marks the row as busy until
 * its DownloadTask finishes.
 */
package media.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;

class AudioExtractCallback extends StreamExtractor {

	final ProgressDialog dialog;
	
	final AudioButtonListener listener;

	AudioExtractCallback(AudioButtonListener listener,Context context,ProgressDialog dialog) {
		super(context);
		this.dialog=dialog;
		this.listener=listener;
	}

	@Override
	public void onExtracted(SparseArray<StreamFile> streams, ExtractionMeta meta) {

		try
		{
			if(streams != null){
				try{
					// SparseArray.get returns null when key 140 is missing; the exception that
					// follows is caught and printed below, so no download starts.
					String ytUrl = streams.get(140).getUrl();
					if (ytUrl != null){
						try{
							// A row that is already downloading is not started again
							if(!listener.adapter.downloadingIds.contains(""+listener.position)){
								listener.adapter.downloadingIds.add(""+listener.position);

								String fileName = listener.title+".mp3";
								listener.progressBar.setVisibility(View.VISIBLE);
								listener.adapter.new DownloadTask(listener.progressBar, listener.position, listener.adapter.downloadingIds, "MYTPlayerMusic/").execute(new String[]{ytUrl,fileName});
								listener.adapter.incrementDownloadCounter();
							}
						}catch (Exception e) {
							e.printStackTrace();
							listener.adapter.downloadingIds.remove(""+listener.position);
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after every branch, so the click's dialog closes whether or not a download started.
		try{
			dialog.dismiss();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
