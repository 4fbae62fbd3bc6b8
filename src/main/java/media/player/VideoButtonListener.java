/*
 * Handles a tap on a row's video button: it appends the row's video id to a string resource, shows
 * a progress dialog that the user cannot cancel, and passes both to a VideoExtractCallback, which
 * closes the dialog once its result arrives.
 */
package media.player;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ProgressBar;

class VideoButtonListener implements View.OnClickListener {

	final VideoListAdapter2 adapter;

	final VideoEntry video;

	final int position;

	final String title;

	final ProgressBar progressBar;

	VideoButtonListener(VideoListAdapter2 adapter, VideoEntry video, int position, String title, ProgressBar progressBar) {
		this.adapter=adapter;
		this.video=video;
		this.position=position;
		this.title=title;
		this.progressBar=progressBar;
	}

	@Override
	public void onClick(View v) {
		final String url = adapter.activity.getString(R.string.yt1) + video.getVideoId();

		ProgressDialog progressDialog = new ProgressDialog(adapter.activity);

		progressDialog.setTitle("Video");
		progressDialog.setMessage("Preparing...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The listener passes itself so the callback can reach the adapter, row position, title
		// and progress bar.
		VideoExtractCallback callback = new VideoExtractCallback(this, adapter.activity, progressDialog);
		callback.extract(url,true,true);

	}

}
