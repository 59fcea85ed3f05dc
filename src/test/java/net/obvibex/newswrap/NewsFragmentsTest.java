/*
 * Checks how each of the six tabs loads its list: from its own node, from a stored copy while that
 * copy is under an hour old, from the database again once it is older, and after Retry once the
 * network is back. NODES and LISTS are paired by index with the tabs, so both must stay in tab
 * order.
 */
package net.obvibex.newswrap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import net.obvibex.newswrap.Model.NewsModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFragmentsTest extends NewsWrapTest {

    private static final String[] NODES =
            {"INbusiness", "INentertainment", "INhealth", "INscience", "INsports", "INtechnology"};
    private static final int[] LISTS = {R.id.businessRecyclerView, R.id.entertainmentRecyclerView,
            R.id.healthRecyclerView, R.id.scienceRecyclerView, R.id.sportsRecyclerView, R.id.technologyRecyclerView};

    @Test
    public void eachTabShowsTheNewsOfItsOwnNode() throws Exception {
        // Each title begins with its node's name, so a tab that read another node would show a
        // wrong title.
        writeEachNode(" headline");
        assertEachTabShows(" headline");
    }

    @Test
    public void eachTabReadsTheDatabaseAgainOverAStoredCopyFromTheSameDayAndHourOfLastMonth() throws Exception {
        writeEachNode(" of last month");
        assertEachTabShows(" of last month");

        // The new titles are written before the clock moves, so only a fresh database read can
        // show them.
        writeEachNode(" of this month");
        // One month after the first start, on the same day of the month and at the same hour: a
        // check that compared only those fields would keep the old copy and fail here.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-04-15T12:30:00Z").toEpochMilli());
        assertEachTabShows(" of this month");
    }

    private void writeEachNode(String titleEnd) throws Exception {
        Map<String, List<NewsModel>> tree = new HashMap<>();
        for (String node : NODES) {
            tree.put(node, List.of(news(node + titleEnd, NOW)));
        }
        writeDatabase(tree);
    }

    private static void assertEachTabShows(String titleEnd) throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        for (int i = 0; i < NODES.length; i++) {
            // Selecting the page makes the pager create that tab's fragment, as pages far from the
            // shown one may not exist yet.
            pager.setCurrentItem(i);
            assertEquals(List.of(NODES[i] + titleEnd), cardTexts(shownList(activity, LISTS[i]), R.id.newsTitle));
        }
    }

    @Test
    public void tabShowsItsStoredCopyWithinTheHourAndReadsTheDatabaseOnceItIsOlder() throws Exception {
        writeDatabase(Map.of("INbusiness", List.of(news("First", NOW))));
        assertEquals(List.of("First"), cardTexts(startOnBusiness(), R.id.newsTitle));

        writeDatabase(Map.of("INbusiness", List.of(news("Changed", NOW))));
        // The node changed, but a start within the hour is expected to keep showing the stored
        // copy.
        assertEquals(List.of("First"), cardTexts(startOnBusiness(), R.id.newsTitle));

        // Exactly one hour after NOW, so the boundary itself already counts as old and the
        // database is read again.
        SystemClock.setCurrentTimeMillis(NOW.plus(1, ChronoUnit.HOURS).toEpochMilli());
        assertEquals(List.of("Changed"), cardTexts(startOnBusiness(), R.id.newsTitle));
    }

    @Test
    public void withoutNetworkTheTabOffersRetryWhichLoadsTheNewsOnceTheNetworkIsBack() throws Exception {
        writeDatabase(Map.of("INbusiness", List.of(news("Headline", NOW))));
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The current network is kept so that it can be restored before Retry is pressed.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling the main looper lets the tab show its offline layout before the visibility
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.businessNoInternetLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.businessRelativelayout).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retry is pressed only after the network is restored, and the list must then show the
        // node's news.
        activity.findViewById(R.id.businessRetryButton).performClick();
        assertEquals(List.of("Headline"), cardTexts(shownList(activity, R.id.businessRecyclerView), R.id.newsTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.businessNoInternetLayout).getVisibility());
    }
}
