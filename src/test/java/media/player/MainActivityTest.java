/*
 * Robolectric checks of MainActivity's start screen: the toolbar as action bar titled with the app
 * name, a two-item drawer, an empty result list and a banner with the configured unit id. It also
 * checks the floating button's snackbar, and that back closes an open drawer before finishing.
 * Each test builds a fresh activity through its full start lifecycle.
 */
package media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarDrawerEmptyListAndBanner() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        Menu drawerMenu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(2, drawerMenu.size());
        assertEquals("Videos", drawerMenu.findItem(R.id.nav_camera).getTitle().toString());
        assertEquals("Musics", drawerMenu.findItem(R.id.nav_gallery).getTitle().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
        // The first log under the Ads tag must be the banner's no-fill message, which shows the
        // banner request was made at start.
        assertEquals(activity.getString(R.string.banner_ad_unit_id), ((AdView) activity.findViewById(R.id.adView)).getAdUnitId());
        assertEquals("Banner request for " + activity.getString(R.string.banner_ad_unit_id) + ": no fill",
                ShadowLog.getLogsForTag("Ads").get(0).msg);
    }

    @Test
    public void floatingButtonShowsItsSnackbar() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.fab).performClick();
        // Draining queued main-looper work lets the snackbar attach its text view before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Replace with your own action", text.getText().toString());
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer at once, without animation, so the first back press finds
        // it open.
        drawer.openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        // The drawer slides shut over frames, each of which scrolls it a step.
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll steps the closing drawer after each 16 ms idle; at most 100 frames,
            // about 1.6 s, run before the assert decides.
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the drawer; the activity must still be alive.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // With the drawer shut, back falls through to the default and finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
