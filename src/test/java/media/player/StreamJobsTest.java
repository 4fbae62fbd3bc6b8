/*
 * Robolectric tests that drive MainActivity's search, play and download flows against
 * YouTubeStandIn, started fresh in setUp with an activity built through its full start lifecycle.
 * The app works on background threads, so waitFor alternates sleeping and draining the main looper
 * until a condition holds. Each flow is checked through visible state: the progress bar, the
 * latest dialog, the player's data source, saved files and notifications. savedFile and
 * interstitialRequests are shared with ScreensTest.
 */
package media.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Search, play and both downloads, through MainActivity against the YouTube stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest {

    /**
     * MainActivity reuses one player across plays, as the fallback test shows by reading get(0)
     * after two plays.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        YouTubeStandIn.start();
        // As the device would, each data source gets its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper until done holds, while the app's background threads work. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 400 rounds of a 10 ms sleep plus a looper drain, about 4 s, run before the final
        // assert reports a timeout. Sleeping gives background threads time; idling delivers what
        // they posted to the main thread.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.call());
    }

    private ListView search(String query) throws Exception {
        EditText field = (EditText) activity.findViewById(R.id.txtSearch);
        field.setText(query);
        // Only a key-down Enter is sent, and that alone starts the search.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        View loading = activity.findViewById(R.id.progresbar);
        // The progress bar must show right after Enter, and the wait ends when the search's result
        // hides it.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> loading.getVisibility() == View.GONE);
        return (ListView) activity.findViewById(R.id.listview);
    }

    /** Clicks a button of the row that search found for the title. */
    private void clickInRow(ListView list, String title, int buttonId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Matches the header text exactly, so titles must be given as displayed.
            if (((TextView) row.findViewById(R.id.lblHeader)).getText().toString().equals(title)) {
                row.findViewById(buttonId).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lblHeader)).getText().toString());
        }
        return titles;
    }

    private void playAndWait(String title) throws Exception {
        clickInRow((ListView) activity.findViewById(R.id.listview), title, R.id.btPlay);
        // Play shows a dialog while streams are fetched; its closing ends the play attempt whether
        // or not anything played.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(() -> !dialog.isShowing());
    }

    /** Where the app keeps a folder's files: external storage when mounted, else its files folder. */
    static File savedFile(Context context, String folder, String name) {
        // E.g. folder MYTPlayerMusic and name x.mp3 give root/MYTPlayerMusic/x.mp3.
        File root = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        return new File(root, folder + "/" + name);
    }

    private File savedFile(String folder, String name) {
        return savedFile(activity, folder, name);
    }

    private static String stream(String id, int itag) {
        // The URL expected as the player's data source for a video id and itag.
        return YouTubeStandIn.BASE + "/videoplayback?id=" + id + "&itag=" + itag;
    }

    @Test
    public void searchFillsTheListAndANewQueryReplacesIt() throws Exception {
        ListView list = search("daft PUNK");
        // Matching ignores case, and results must arrive in this order.
        assertEquals(Arrays.asList("Daft Punk - Around the World", "Daft Punk - One More Time",
                "Daft Punk Live at the Pyramid"), titles(list));

        // A second search replaces the list rather than appending to it.
        assertEquals(Arrays.asList("Late Night Jazz Piano"), titles(search("jazz piano")));

        // A query with no hits empties the list, and the progress bar still hides.
        assertEquals(0, search("no such video").getAdapter().getCount());
    }

    @Test
    public void playStreamsTheAudioSeeksAndStops() throws Exception {
        search("around the world");
        playAndWait("Daft Punk - Around the World");

        MediaPlayer player = players.get(0);
        // Play picks itag 140 when the video offers it.
        assertEquals(DataSource.toDataSource(stream("dpAround001", 140)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearMusic).getVisibility());
        assertEquals("Daft Punk - Around the World", ((TextView) activity.findViewById(R.id.lblMusicName)).getText().toString());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarMusic);
        // The seek bar's max is the 5000 ms duration from setUp.
        assertEquals(5000, seekBar.getMax());

        seekBar.setProgress(3000);
        // Seeking happens on stop-tracking, so the test calls that listener method directly after
        // setting the progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        // At least, since the player may have moved past 3000 while the looper ran.
        assertTrue(player.getCurrentPosition() >= 3000);

        activity.findViewById(R.id.btMusicStop).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.linearMusic).getVisibility());
        assertFalse(player.isPlaying());
    }

    @Test
    public void destroyReleasesThePlayerAndEndsItsUpdater() throws Exception {
        search("around the world");
        playAndWait("Daft Punk - Around the World");

        controller.pause().stop().destroy();
        // Destroy must release the player to END and stop the periodic seek bar updates.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTheUpdaterHasStopped();
    }

    /** The seek bar keeps a value that the player's updater would overwrite within 250 ms. */
    private void assertTheUpdaterHasStopped() {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarMusic);
        // If updates still ran, one within the next second would replace 1234 with the player's
        // position.
        seekBar.setProgress(1234);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1234, seekBar.getProgress());
    }

    @Test
    public void playWithoutAStreamToPlayClosesTheDialog() throws Exception {
        // A row without a thumbnail, for a video that has no streams at all
        VideoEntry unknown = new VideoEntry();
        unknown.setTitle("Unknown");
        unknown.setVideoId("unknown0000");
        ((VideoListAdapter2) ((ListView) activity.findViewById(R.id.listview)).getAdapter()).getVideos().add(unknown);
        // clickInRow builds rows from the adapter directly, so the added entry is found without
        // notifying the list.
        playAndWait("Unknown");

        search("webm");
        // A video whose streams are all WebM also leaves nothing to play, so the player bar stays
        // hidden.
        playAndWait("WebM Only Clip");
        assertEquals(View.GONE, activity.findViewById(R.id.linearMusic).getVisibility());
    }

    @Test
    public void playFallsBackTo22Then18WhenThereIsNo140() throws Exception {
        search("daft punk");
        playAndWait("Daft Punk Live at the Pyramid");
        // Without 140, the live video falls back to itag 22.
        assertEquals(DataSource.toDataSource(stream("dpLiveVid03", 22)), shadowOf(players.get(0)).getDataSource());

        playAndWait("Daft Punk - One More Time");
        // This video has neither 140 nor 22, so 18 is chosen.
        assertEquals(DataSource.toDataSource(stream("dpOneMore02", 18)), shadowOf(players.get(0)).getDataSource());
    }

    /** Clicks the row's download button and waits for the dialog to close and the download to end. */
    private void download(String title, int buttonId) throws Exception {
        clickInRow((ListView) activity.findViewById(R.id.listview), title, buttonId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(() -> !dialog.isShowing());
        VideoListAdapter2 adapter = (VideoListAdapter2) ((ListView) activity.findViewById(R.id.listview)).getAdapter();
        // The dialog closes before the file is written; the download is over only when
        // downloadingIds empties.
        waitFor(() -> adapter.downloadingIds.isEmpty());
        // Runs any UI work, such as the notification, that the finishing download posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent notifiedIntent() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must exist; its content intent is what opens the file.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void videoButtonSavesItag22AsMp4AndNotifies() throws Exception {
        search("around the world");
        download("Daft Punk - Around the World", R.id.btVideo);

        File saved = savedFile("MYTPlayerVideo", "Daft Punk - Around the World.mp4");
        // Byte for byte itag 22 of the video, saved under the title plus .mp4.
        assertArrayEquals(YouTubeStandIn.streamBytes("dpAround001", 22), Files.readAllBytes(saved.toPath()));
        Intent open = notifiedIntent();
        assertEquals(Uri.parse("file://" + saved.getPath()), open.getData());
        assertEquals("video/mp4", open.getType());
    }

    @Test
    public void videoButtonSavesNothingWithoutItag22() throws Exception {
        search("bach");
        download("Bach - Cello Suite No. 1", R.id.btVideo);

        // Without itag 22 nothing is saved and no notification is posted, yet the dialog and
        // download tracking still end.
        assertFalse(savedFile("MYTPlayerVideo", "Bach - Cello Suite No. 1.mp4").exists());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void mp3ButtonSavesItag140AsMp3AndNotifies() throws Exception {
        search("around the world");
        download("Daft Punk - Around the World", R.id.btMusic);

        File saved = savedFile("MYTPlayerMusic", "Daft Punk - Around the World.mp3");
        assertArrayEquals(YouTubeStandIn.streamBytes("dpAround001", 140), Files.readAllBytes(saved.toPath()));
        // The mp3 is itag 140's bytes unchanged, opened as audio/mp3.
        assertEquals("audio/mp3", notifiedIntent().getType());
    }

    @Test
    public void aRowAlreadyDownloadingIsNotStartedAgain() throws Exception {
        ListView list = search("around the world");
        ((VideoListAdapter2) list.getAdapter()).downloadingIds.add("0");
        // Key "0" was marked as downloading just above, so this click must not start a second
        // download of the row.
        clickInRow(list, "Daft Punk - Around the World", R.id.btMusic);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog still closes although no download starts.
        waitFor(() -> !dialog.isShowing());

        // Waiting for the dialog alone is enough, since no download began.
        assertFalse(savedFile("MYTPlayerMusic", "Daft Punk - Around the World.mp3").exists());
    }

    @Test
    public void drawerAndMenuOpenTheScreensAndStopPlayback() throws Exception {
        search("around the world");
        playAndWait("Daft Punk - Around the World");
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();

        // Opening another screen from the drawer must stop playback, hide the player bar and end
        // the seek bar updates.
        drawer.performIdentifierAction(R.id.nav_camera, 0);
        assertEquals(VideosMYTActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(players.get(0).isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.linearMusic).getVisibility());
        assertTheUpdaterHasStopped();

        drawer.performIdentifierAction(R.id.nav_gallery, 0);
        assertEquals(MusicsMYTActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_videos);
        assertEquals(VideosMYTActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_musics);
        assertEquals(MusicsMYTActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static int interstitialRequests() {
        // Counts the Ads log lines that start with Interstitial request, one per interstitial
        // load.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            count += item.msg.startsWith("Interstitial request") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void playsAndDownloadsSetUpAnInterstitialOnCounts1And4() {
        // Cumulative counts after each call: the second and fifth plays set up an interstitial,
        // e.g. 0 after the first and 1 after the second.
        int[] expected = {0, 1, 1, 1, 2};
        for (int i = 0; i < 5; i++) {
            // The unknown id has no streams, yet each call still advances the play counter.
            activity.playVideo("unknown0000", "Unknown");
            assertEquals("play " + i, expected[i], interstitialRequests());
        }
        VideoListAdapter2 adapter = (VideoListAdapter2) ((ListView) activity.findViewById(R.id.listview)).getAdapter();
        for (int i = 0; i < 5; i++) {
            adapter.incrementDownloadCounter();
            // Downloads keep their own counter on the same schedule, added to the 2 requests the
            // plays made.
            assertEquals("download " + i, 2 + expected[i], interstitialRequests());
        }
    }
}
