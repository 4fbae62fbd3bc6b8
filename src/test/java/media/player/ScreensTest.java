/*
 * Robolectric tests of the Videos and Musics screens over empty files created where the app reads
 * them, found with StreamJobsTest.savedFile. setUp gives every data source a 5000 ms length and
 * records players as they are created. players.get(0) is therefore the screen's own player, and
 * later entries are row players. The music tests advance the main looper's clock past a track's
 * end to drive auto-advance, and the last test counts interstitial requests from ad log lines.
 */
package media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Videos and Musics screens over files that the test puts in their folders.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Filled in creation order by the listener set in setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // As the device would, each data source gets its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Lets tests inspect players that the screens create themselves.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * The file is empty, so the only media facts playback sees are those the media info provider
     * supplies.
     */
    private static File put(String folder, String name) throws Exception {
        File file = StreamJobsTest.savedFile(RuntimeEnvironment.getApplication(), folder, name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void videosGridOpensATappedFileAndSharesALongPressedOne() throws Exception {
        File video = put("MYTPlayerVideo", "clip.mp4");
        File other = put("MYTPlayerVideo", "still.jpg");
        VideosMYTActivity activity = Robolectric.setupActivity(VideosMYTActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        // The grid's order isn't fixed here, so the test finds which cell shows clip.mp4 and
        // treats the other as the image.
        int videoCell = ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString().equals("clip.mp4") ? 0 : 1;

        grid.getAdapter().getView(videoCell, null, grid).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(video), open.getData());
        assertEquals("video/mp4", open.getType());
        grid.getAdapter().getView(1 - videoCell, null, grid).performClick();
        Intent openOther = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(other), openOther.getData());
        assertEquals("image/*", openOther.getType());

        // A long press shares instead of opening: a chooser wrapping a send-multiple intent that
        // lists the one file and also sets it as data and type.
        grid.getAdapter().getView(videoCell, null, grid).performLongClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(video)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(Uri.fromFile(video), share.getData());
        assertEquals("video/mp4", share.getType());
    }

    @Test
    public void videosGridOfAnEmptyFolderIsEmpty() {
        VideosMYTActivity activity = Robolectric.setupActivity(VideosMYTActivity.class);
        // With no files put, the grid has no cells.
        assertEquals(0, ((GridView) activity.findViewById(R.id.grid_view)).getAdapter().getCount());
    }

    private static String[] labels(MusicsMYTActivity activity) {
        return new String[]{((TextView) activity.findViewById(R.id.lblHeader)).getText().toString(),
                ((TextView) activity.findViewById(R.id.lblContent)).getText().toString()};
    }

    /** The labels that the track with this item shows. */
    private static String[] expectedLabels(String item) {
        // A file named A__KOD34KOD__B.mp3 shows header A and content B; any other file shows an
        // empty header and its name without .mp3.
        return item.endsWith("A__KOD34KOD__B.mp3") ? new String[]{"A", "B"} : new String[]{"", "Plain song"};
    }

    private static int iconOf(View button) {
        // Reads which drawable resource the button's current image came from, to tell the play
        // icon from the pause icon.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void musicsPlaysTheFilesInTurn() throws Exception {
        put("MYTPlayerMusic", "A__KOD34KOD__B.mp3");
        put("MYTPlayerMusic", "Plain song.mp3");
        ActivityController<MusicsMYTActivity> controller = Robolectric.buildActivity(MusicsMYTActivity.class).setup();
        MusicsMYTActivity activity = controller.get();
        DragSortListView list = (DragSortListView) activity.findViewById(R.id.listView);
        MusicListAdapter adapter = (MusicListAdapter) list.getInputAdapter();
        List<String> items = adapter.getItems();
        assertEquals(2, list.getAdapter().getCount());
        MediaPlayer player = players.get(0);
        // The screen prepares its first item at start, before any click.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
        // Labels are checked against items.get(0) rather than a fixed file, since the order is the
        // adapter's.
        assertEquals(Arrays.asList(expectedLabels(items.get(0))), Arrays.asList(labels(activity)));

        View playButton = activity.findViewById(R.id.btPlayRandom);
        playButton.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.mipmap.pause, iconOf(playButton));
        playButton.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.mipmap.play, iconOf(playButton));

        playButton.performClick();
        // 5100 ms passes the 5000 ms length set in setUp, so the track completes and the next item
        // loads and plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(Arrays.asList(expectedLabels(items.get(1))), Arrays.asList(labels(activity)));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // After the second item ends, playback wraps back to items.get(0).
        assertEquals(Arrays.asList(expectedLabels(items.get(0))), Arrays.asList(labels(activity)));

        // A freshly built row for position 1; its button pauses the screen's player before the
        // adapter's player starts.
        View row = adapter.getView(1, null, list);
        row.findViewById(R.id.btPlayMusic).performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.mipmap.play, iconOf(playButton));
        // The adapter's player is the second one created.
        MediaPlayer rowPlayer = players.get(1);
        assertTrue(rowPlayer.isPlaying());
        assertEquals(R.mipmap.pause, iconOf(adapter.getView(1, null, list).findViewById(R.id.btPlayMusic)));

        // Destroying the screen must release both players to END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(rowPlayer).getState());
    }

    @Test
    public void musicsNeitherShowsNorStartsATrackThatFailsToLoad() throws Exception {
        put("MYTPlayerMusic", "One.mp3");
        put("MYTPlayerMusic", "Two.mp3");
        MusicsMYTActivity activity = Robolectric.setupActivity(MusicsMYTActivity.class);
        List<String> items = ((MusicListAdapter) ((DragSortListView) activity.findViewById(R.id.listView)).getInputAdapter()).getItems();
        // As a device fails on a folder or a file that isn't audio
        ShadowMediaPlayer.addException(DataSource.toDataSource(items.get(1)), new IOException("not audio"));

        // Plays the first item; after its 5000 ms it moves to items.get(1), whose load throws.
        activity.findViewById(R.id.btPlayRandom).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // The failed load clears both labels and the seek bar's range and leaves the player
        // stopped.
        assertEquals(Arrays.asList("", ""), Arrays.asList(labels(activity)));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void musicsOfAnEmptyFolderLoadsNothing() {
        MusicsMYTActivity activity = Robolectric.setupActivity(MusicsMYTActivity.class);
        // With nothing to load, the screen's player never gets a data source and stays IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(players.get(0)).getState());
        assertEquals("", labels(activity)[1]);
    }

    @Test
    public void openingsSetUpAnInterstitialOnVideos1And4AndMusics0And3() {
        // Cumulative request counts after each opening: the second and fifth Videos openings each
        // add one.
        int[] videos = {0, 1, 1, 1, 2};
        for (int i = 0; i < 5; i++) {
            Robolectric.setupActivity(VideosMYTActivity.class);
            assertEquals("videos " + i, videos[i], StreamJobsTest.interstitialRequests());
        }
        // Musics keeps its own count, adding on its first and fourth openings on top of the 2 from
        // the loop above, e.g. 2 + 1 = 3 after the first.
        int[] musics = {1, 1, 1, 2, 2};
        for (int i = 0; i < 5; i++) {
            Robolectric.setupActivity(MusicsMYTActivity.class);
            assertEquals("musics " + i, 2 + musics[i], StreamJobsTest.interstitialRequests());
        }
    }
}
