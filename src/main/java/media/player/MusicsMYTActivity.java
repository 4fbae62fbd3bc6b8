/*
 * Plays the audio files of one local folder in turn with a single MediaPlayer, a play/pause button
 * and a seek bar. onCreate chooses the folder (external storage when mounted, the app's files
 * directory otherwise), lists it, gives the file URIs to MusicListAdapter and prepares the first
 * track through playCurrent. playCurrent advances currentIndex with wrap-around and is reused by
 * the completion listener to chain tracks and by the drop listener after a reorder. A Runnable
 * copies the play position into the seek bar every 250 ms until onDestroy. The adapter has its own
 * playback, which the play button pauses and onDestroy stops.
 */
package media.player;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;

public class MusicsMYTActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Starts at -1 so the first playCurrent call advances it to 0.
     */
    private int currentIndex = -1;
    private String currentPath;

    private String musicDirPath;
    private ArrayList<String> musicFilePaths;

    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private ImageButton playButton;
    private Handler progressHandler;
    private Runnable progressUpdater;

    private MusicListAdapter adapter;

    /**
     * Advances to the next item, wrapping to 0 past the end, and prepares it without starting;
     * callers start playback. With an empty list, get(0) throws before the reset, so nothing is
     * loaded. Returns whether the item was prepared; if not, the labels and the seek bar are
     * cleared.
     */
    private boolean playCurrent() {

        if (adapter == null) {
            return false;
        }
        try {
            ArrayList<String> items = adapter.getItems();
            int count = items.size();
            currentIndex++;
            if (currentIndex >= count) {
                currentIndex = 0;
            }
            String path = items.get(currentIndex);
            currentPath = path;

            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();

            TextView lblHeader, lblContent;
            lblHeader = findViewById(R.id.lblHeader);
            lblContent = findViewById(R.id.lblContent);

            String parts[] = path.trim().split("/");
            String fileName = parts[parts.length - 1];
            // file names of the form "<header>__KOD34KOD__<title>.mp3" are shown in two parts
            parts = fileName.trim().split("__KOD34KOD__");
            if (parts.length == 2) {
                lblContent.setText(parts[1].replace(".mp3", ""));
                lblHeader.setText(parts[0]);
            } else {
                lblContent.setText(fileName.replace(".mp3", ""));

                lblHeader.setText("");
            }

            // The maximum is in milliseconds, the same unit the poll loop reads from
            // getCurrentPosition.
            seekBar.setMax(mediaPlayer.getDuration());
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            ((TextView) findViewById(R.id.lblHeader)).setText("");
            ((TextView) findViewById(R.id.lblContent)).setText("");
            seekBar.setMax(0);
        }
        return false;
    }
    /**
     * Keeps its own counter under "downloadopened" in the "mp3Download" preferences and sets up an
     * interstitial when the stored value modulo 3 is 0, so on the 1st, 4th and 7th opening (stored
     * values 0, 3, 6). The value wraps to 0 below Integer.MAX_VALUE so it cannot overflow; the
     * result is always false.
     */
    private boolean updateDownloadCount(){
        SharedPreferences preferences = getSharedPreferences("mp3Download",MODE_PRIVATE);
        int reqcnt=preferences.getInt("downloadopened", 0);
        if (reqcnt % 3 == 0){
            AdHelper.setupInterstitial(MusicsMYTActivity.this,null);
        }
        reqcnt++;
        if(reqcnt>=Integer.MAX_VALUE-100){
            reqcnt=0;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("downloadopened", reqcnt);
        editor.commit();
        return false;
    }
    public ArrayList<String> scanMusicFiles(String path) {

        ArrayList<String> fileUris = null;
        try {

            fileUris = new ArrayList<>();
            musicFilePaths = new ArrayList<>();
            File directory = new File(path);
            if (directory.isDirectory()) {
                File[] files = directory.listFiles();
                for (int i = 0; i < files.length; i++) {
                    fileUris.add("file://" + files[i].getAbsolutePath());
                    musicFilePaths.add(files[i].getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            fileUris = new ArrayList<>();
        }
        return fileUris;
    }

    /**
     * The play icon is set whether or not the player was playing.
     */
    public void pausePlayback() {
        playButton.setImageResource(R.mipmap.play);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myt_musics);

        final View rootView = getWindow().getDecorView().getRootView();

        AdHelper.loadBanner(this, rootView);

        playButton = rootView.findViewById(R.id.btPlayRandom);
        seekBar = rootView.findViewById(R.id.seekBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mediaPlayer.seekTo(seekBar.getProgress());
            }
        });

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // On completion the next track is prepared, wrapping to the first, and then
                // started if it could be prepared.
                if (playCurrent()) {
                    mediaPlayer.start();
                }
            }
        });

        // Before starting, the adapter's own playback is paused so only one source plays; starting
        // relies on a track already prepared by playCurrent.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.mipmap.play);
                } else {
                    if (adapter != null) {
                        adapter.pausePlayback();
                    }
                    mediaPlayer.start();
                    playButton.setImageResource(R.mipmap.pause);
                }
            }
        });
        // mkdir creates only the last folder level; the same path string is then stored for
        // scanning.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File myDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "MYTPlayerMusic");
            if (!myDirectory.exists()) {
                myDirectory.mkdir();
            }
            musicDirPath = Environment.getExternalStorageDirectory() + File.separator + "MYTPlayerMusic";
        } else {
            File myDirectory = new File(getApplication().getFilesDir() + File.separator + "MYTPlayerMusic/");
            if (!myDirectory.exists()) {
                myDirectory.mkdir();
            }
            musicDirPath = getApplication().getFilesDir() + File.separator + "MYTPlayerMusic/";
        }

        ArrayList<String> fileUris = scanMusicFiles(musicDirPath);


        DragSortListView listView = findViewById(R.id.listView);
        listView.setDragEnabled(false);

        DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {

                try {

                    if (adapter != null) {
                        ArrayList<String> items = adapter.getItems();
                        String file = items.get(from);
                        items.remove(from);
                        items.add(to, file);
                        adapter.notifyDataSetChanged();

                        if (currentIndex == to) {
                            currentIndex--;
                            playCurrent();
                            playButton.setImageResource(R.mipmap.play);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        listView.setDropListener(dropListener);

        // The adapter is created after the folder scan so it receives its file URIs.
        adapter = new MusicListAdapter(this, fileUris);
        listView.setAdapter(adapter);

        // Prepares the first track without starting it; playback waits for the play button.
        playCurrent();

        progressHandler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                int currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                progressHandler.postDelayed(this, 250);
            }
        };
        // Started directly for an immediate update; it then reposts itself every 250 ms.
        progressUpdater.run();
        updateDownloadCount();

    }

    /**
     * The adapter's playback and this player are both stopped, and this player is released before
     * the poll loop is removed.
     */
    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.stopPlayback();
        }
        mediaPlayer.stop();
        mediaPlayer.release();
        progressHandler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

}
