/*
 * Searches an online video listing from a text field, shows the results in a list, and streams the
 * audio of a chosen entry through a single MediaPlayer shown in a bottom player panel. Pressing
 * Enter installs a fresh adapter and calls searchVideos, which fetches a URL built from a format
 * string and the encoded query, parses the JSON into VideoEntry objects and refreshes the adapter.
 * playVideo resolves a stream URL with StreamExtractor and prepares the player asynchronously; the
 * prepared listener set in onCreate starts playback, so onCreate must have created the player,
 * dialog and views first. A static Handler and Runnable pair copies the play position into the
 * seek bar and is removed whenever playback stops or is replaced.
 */
package media.player;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends android.support.v7.app.AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Its adapter is replaced on every new search, so searchVideos always appends to the current
     * search's list.
     */
    private ListView resultList;
    private String lastQuery;
    /**
     * Set true when a fetch starts and false when it completes; only the scroll listener reads it.
     */
    private boolean canLoadMore = true;
    /**
     * Reset to 0 on each new search and raised by 10 after a page parses without error.
     */
    private int pageOffset = 0;
    private ProgressBar loadingBar;
    private MediaPlayer mediaPlayer;
    private LinearLayout playerPanel;
    private TextView titleText;
    private ImageButton stopButton;
    private ProgressDialog loadingDialog;
    private SeekBar progressSeekBar;
    /**
     * Static, so these are shared by every instance of this activity: a later playVideo removes
     * the poll loop left by an earlier one before replacing both references.
     */
    private static Handler progressHandler;
    private static Runnable progressRunnable;

    /**
     * Appends results to the list held by the current adapter instead of replacing it, so a caller
     * starting a new search must install an empty adapter first, as the Enter handler does. The
     * cast assumes the list's adapter is a VideoListAdapter2, which onCreate guarantees.
     */
    private void searchVideos(String query) {

        loadingBar.setVisibility(View.VISIBLE);
        canLoadMore = true;

        final VideoListAdapter2 adapter;
        final ArrayList videos;

        adapter = (VideoListAdapter2) resultList.getAdapter();
        videos = adapter.getVideos();

        // The query is URI-encoded before it is put into the format string, so "a b" is inserted
        // as "a%20b".
        String url = String.format(getString(R.string.l1), Uri.encode(query));

        new UrlFetchTask(url) {
            @Override
            protected void onFetched(String result) {

                try {
                    // Every item needs id.videoId and snippet.thumbnails.default.url. A missing
                    // key throws and ends the loop there: items parsed before it stay in the list,
                    // but the offset step below is skipped.
                    JSONObject rootObject = new JSONObject(result);
                    JSONArray items = rootObject.getJSONArray("items");
                    JSONObject item, snippet, id, thumbnails, defaultT;
                    String title, thumbnailUrl, videoId;
                    for (int i = 0; i < items.length(); i++) {
                        item = items.getJSONObject(i);
                        id = item.getJSONObject("id");
                        videoId = id.getString("videoId");
                        snippet = item.getJSONObject("snippet");
                        title = snippet.getString("title");
                        thumbnails = snippet.getJSONObject("thumbnails");
                        defaultT = thumbnails.getJSONObject("default");
                        thumbnailUrl = defaultT.getString("url");

                        VideoEntry video = new VideoEntry();
                        video.setTitle(title);
                        video.setThumbnailUrl(thumbnailUrl);
                        video.setVideoId(videoId);
                        videos.add(video);
                    }
                    // Added once per parsed page, whatever the number of items it held.
                    pageOffset += 10;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs whether parsing succeeded or failed, so the list shows the items parsed and
                // the loading bar is hidden after every fetch.
                adapter.notifyDataSetChanged();
                canLoadMore = false;
                loadingBar.setVisibility(View.GONE);
                // The base handler runs last, after the list and the loading bar are updated.
                super.onFetched(result);
            }
        }.execute();
    }
    /**
     * Keeps a persistent counter under "mp3Play" in the "videoDownload" preferences and sets up an
     * interstitial when the stored value modulo 3 is 1, so on the 2nd, 5th and 8th play (stored
     * values 1, 4, 7). The counter wraps to 0 just below Integer.MAX_VALUE so the increment cannot
     * overflow, and commit writes it synchronously. It always returns false; playVideo ignores the
     * result.
     */
    private boolean updatePlayCount(){
        SharedPreferences preferences = getSharedPreferences("videoDownload",MODE_PRIVATE);
        int reqcnt=preferences.getInt("mp3Play", 0);
        if (reqcnt % 3 == 1){
            AdHelper.setupInterstitial(MainActivity.this,null);
        }
        reqcnt++;
        if(reqcnt>=Integer.MAX_VALUE-100){
            reqcnt=0;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("mp3Play", reqcnt);
        editor.commit();
        return false;
    }

    /**
     * Steps run in this order: count the play, show the title, reset the player to its idle state
     * so setDataSource is allowed again, and show the blocking dialog before the extraction
     * starts. The page URL is a string resource prefix followed by the video id.
     */
    public void playVideo(String videoId, String title) {

        updatePlayCount();
        titleText.setText(title);

        mediaPlayer.reset();

        loadingDialog.show();

        String videoUrl = getString(R.string.yt1) + videoId;

        StreamExtractor streamExtractor = new StreamExtractor(MainActivity.this) {
            @Override
            public void onExtracted(SparseArray<StreamFile> streams, ExtractionMeta meta) {

                // A null result only closes the dialog; the player stays reset and the panel
                // unchanged.
                if (streams != null) {
                    try {
                        // Stream keys are tried in the order 140, 22, 18 and the first one present
                        // is used. If none is present, getUrl throws and the outer catch logs it
                        // and dismisses the dialog.
                        StreamFile ytFile = streams.get(140);
                        if (ytFile == null) {
                            ytFile = streams.get(22);
                        }
                        if (ytFile == null) {
                            ytFile = streams.get(18);
                        }

                        String url = ytFile.getUrl();

                        // Returns before the poll loop or the panel is touched, so nothing else
                        // changes for a stream without a URL.
                        if (url == null) {
                            try {
                                loadingDialog.dismiss();
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                            return;
                        }

                        // The old loop is removed before the static references are replaced, so
                        // only one loop polls the player at a time.
                        if (progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                        }
                        progressHandler = new Handler();
                        progressRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Reposts itself every 250 ms until it is removed by the stop
                                // button, the drawer or menu, a failed setDataSource, the next
                                // playback or onDestroy.
                                int currentPosition = mediaPlayer.getCurrentPosition();
                                progressSeekBar.setProgress(currentPosition);
                                progressHandler.postDelayed(this, 250);
                            }
                        };
                        // The first call runs at once so the seek bar updates immediately; later
                        // calls come from the handler.
                        progressRunnable.run();

                        try {
                            mediaPlayer.setDataSource(url);
                            // prepareAsync returns at once; the onPrepared listener from onCreate
                            // closes the dialog, sets the seek bar maximum to the duration and
                            // starts playback, so the panel becomes visible before preparation
                            // ends.
                            mediaPlayer.prepareAsync();
                            playerPanel.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (progressHandler != null) {
                                progressHandler.removeCallbacks(progressRunnable);
                            }
                            try {
                                loadingDialog.dismiss();
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                    }
                } else {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };

        streamExtractor.extract(videoUrl, true, true);
    }


    /**
     * Both drawer items open a local media screen, and a player that is currently playing is
     * stopped, its poll loop removed and its panel hidden. A paused or still-preparing player is
     * left alone because isPlaying is false for it.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_camera) {
            Intent intent = new Intent(this, VideosMYTActivity.class);
            startActivity(intent);
            if (mediaPlayer.isPlaying()) {
                if (progressHandler != null) {
                    progressHandler.removeCallbacks(progressRunnable);
                }
                mediaPlayer.reset();
                playerPanel.setVisibility(View.GONE);
            }
        } else if (id == R.id.nav_gallery) {
            Intent intent = new Intent(this, MusicsMYTActivity.class);
            startActivity(intent);
            if (mediaPlayer.isPlaying()) {
                if (progressHandler != null) {
                    progressHandler.removeCallbacks(progressRunnable);
                }
                mediaPlayer.reset();
                playerPanel.setVisibility(View.GONE);
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * While the drawer is open, Back only closes it; otherwise the default handling runs.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Same handling as the drawer items, but each handled item returns true and any other item is
     * passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_videos) {
            Intent intent = new Intent(this, VideosMYTActivity.class);
            startActivity(intent);
            if (mediaPlayer.isPlaying()) {
                if (progressHandler != null) {
                    progressHandler.removeCallbacks(progressRunnable);
                }
                mediaPlayer.reset();
                playerPanel.setVisibility(View.GONE);
            }
            return true;
        } else if (id == R.id.action_musics) {
            Intent intent = new Intent(this, MusicsMYTActivity.class);
            startActivity(intent);
            if (mediaPlayer.isPlaying()) {
                if (progressHandler != null) {
                    progressHandler.removeCallbacks(progressRunnable);
                }
                mediaPlayer.reset();
                playerPanel.setVisibility(View.GONE);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Views are looked up before any listener that uses them is attached, and the player is
     * created here, which playVideo, the navigation handlers and onDestroy all rely on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The banner is given the window's root view to find its container in.
        AdHelper.loadBanner(this,getWindow().getDecorView().getRootView());

        resultList = findViewById(R.id.listview);
        loadingBar = findViewById(R.id.progresbar);
        final EditText searchField = findViewById(R.id.txtSearch);

        playerPanel = findViewById(R.id.linearMusic);
        stopButton = findViewById(R.id.btMusicStop);
        titleText = findViewById(R.id.lblMusicName);
        progressSeekBar = findViewById(R.id.seekBarMusic);

        // Not cancelable, so the user cannot dismiss it while a stream loads. It is closed by the
        // prepared or error listener, or when extraction finds no stream or setDataSource fails.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle("Mp3");
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);

        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                // Only the key-down half of Enter is handled, so a search runs once per press, and
                // returning true keeps the key from reaching the text field.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    pageOffset = 0;
                    try {
                        // A new empty adapter drops the previous results before the new search
                        // appends to it.
                        VideoListAdapter2 adapter = new VideoListAdapter2(MainActivity.this, new ArrayList());
                        resultList.setAdapter(adapter);

                        lastQuery = searchField.getText().toString();
                        searchVideos(lastQuery);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });

        VideoListAdapter2 adapter = new VideoListAdapter2(this, new ArrayList());
        resultList.setAdapter(adapter);

        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {

                if (absListView.getAdapter() == null) {
                    return;
                }
                try {

                    // True when the last row shown is the adapter's last item and that row's
                    // bottom is inside the list, for example with 20 items, position 19 visible
                    // and fully on screen. On an empty list getChildAt(-1) returns null and the
                    // exception is caught below.
                    boolean loadMore = absListView.getLastVisiblePosition() == absListView.getAdapter().getCount() - 1 &&
                            absListView.getChildAt(absListView.getChildCount() - 1).getBottom() <= absListView.getHeight();


                    if (loadMore && canLoadMore) {
                        // reaching the end of the list does not request a further page
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The seek bar maximum and the polled progress are both in milliseconds, so the bar's
        // range matches the track.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                int duration = mediaPlayer.getDuration();
                progressSeekBar.setMax(duration);
                mediaPlayer.start();
            }
        });
        // Closes the dialog on a playback error so it does not stay up; returning false leaves the
        // error unhandled, and no completion listener is set on this player.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        });

        // The poll loop is removed before reset so it no longer polls the stopped player.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressHandler != null) {
                    progressHandler.removeCallbacks(progressRunnable);
                }
                mediaPlayer.reset();
                playerPanel.setVisibility(View.GONE);
            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeks only when the user lets go of the thumb, using the bar's millisecond value.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mediaPlayer.seekTo(seekBar.getProgress());
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The method is not in the public SDK, so it is reached by reflection; it lets
                // file Uris be passed in intents, as the local media screens do, and any failure
                // is only logged.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The poll loop is removed before release because the runnable calls getCurrentPosition on
     * this player.
     */
    @Override
    protected void onDestroy() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        mediaPlayer.release();
        super.onDestroy();
    }
}
