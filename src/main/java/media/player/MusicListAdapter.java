/*
 * Backs the music screen's drag-sort list with one row per file path and owns a second MediaPlayer
 * for row playback. A row's button first calls the activity's pausePlayback so the screen's player
 * falls silent, then pauses, resumes or loads its file. notifyDataSetChanged then redraws every
 * row, so the row whose item is loaded and playing shows the pause icon. After stopPlayback the
 * player is released and must not be used again.
 */
package media.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the music screen, one per file: its name and a button that plays or pauses that file
 * on the adapter's own player, after pausing the screen's player.
 */
public class MusicListAdapter extends BaseAdapter {

	private final MusicsMYTActivity activity;
	private final LayoutInflater inflater;
	private final ArrayList<String> items;
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * The item loaded into the adapter's player, or null before the first row is played.
	 */
	private String loadedItem;

	public MusicListAdapter(MusicsMYTActivity activity, ArrayList<String> items) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.items = items;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	/**
	 * The list itself, which the activity plays from and reorders.
	 */
	public ArrayList<String> getItems() {
		return items;
	}

	/**
	 * Pauses the row player if it is playing, then redraws so its button returns to the play icon.
	 */
	public void pausePlayback() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		notifyDataSetChanged();
	}

	/**
	 * Stops and releases the adapter's player; the screen calls it when it is destroyed.
	 */
	public void stopPlayback() {
		// stop is skipped while nothing was ever loaded, because stop on an idle MediaPlayer is an
		// invalid state; release runs either way.
		if (loadedItem != null) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.music_item, parent, false);
		final String item = items.get(position);
		// Fixed when the row is drawn and captured by the click listener; the redraw after every
		// click keeps it current.
		final boolean playing = item.equals(loadedItem) && mediaPlayer.isPlaying();
		((TextView) view.findViewById(R.id.lblMusicName)).setText(new File(item).getName());
		ImageButton play = view.findViewById(R.id.btPlayMusic);
		play.setImageResource(playing ? R.mipmap.pause : R.mipmap.play);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.pausePlayback();
				try {
					if (playing) {
						mediaPlayer.pause();
					} else {
						// A different item is reset and prepared synchronously from its path; the
						// same paused item just resumes where it stopped.
						if (!item.equals(loadedItem)) {
							mediaPlayer.reset();
							mediaPlayer.setDataSource(item);
							mediaPlayer.prepare();
							loadedItem = item;
						}
						mediaPlayer.start();
					}
				} catch (Exception ex) {
					// Errors are printed, not rethrown, so every click still ends with the redraw
					// below.
					ex.printStackTrace();
				}
				notifyDataSetChanged();
			}
		});
		return view;
	}
}
