package net.obvibex.newswrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import net.obvibex.newswrap.Model.NewsModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric on a database file that each test writes. The app takes the time
 * from threetenbp, which robolectric.properties has read the device clock: each test sets that clock
 * to NOW and makes its times from it, so the tests hold at any hour and on any date.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NewsWrapTest {

    /**
     * This date fixes the day arithmetic in NewsAdapterTest, where February 2026 has 28 days.
     */
    protected static final Instant NOW = Instant.parse("2026-03-15T12:30:00Z");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File databaseFile;

    @Before
    public void setClockAndDatabase() throws Exception {
        // The clock must be set before any activity starts, or the first stored copy and the time
        // labels count from another time.
        SystemClock.setCurrentTimeMillis(NOW.toEpochMilli());
        // The file starts empty. A test that never calls writeDatabase runs on an empty file.
        databaseFile = folder.newFile("database.json");
        // The app finds its database through this property, so it must be set before MainActivity
        // starts.
        System.setProperty("newswrap.database", databaseFile.getPath());
    }

    protected void writeDatabase(Map<String, List<NewsModel>> tree) throws Exception {
        // The top-level keys are node names such as INbusiness, each holding a list of news.
        Files.writeString(databaseFile.toPath(), new Gson().toJson(tree));
    }

    protected static NewsModel news(String title, Instant publishedAt) {
        NewsModel newsModel = new NewsModel();
        newsModel.setT(title);
        newsModel.setN("Publisher of " + title);
        newsModel.setU("http://localhost/" + title.replace(' ', '-'));
        // Instant.toString gives ISO-8601, e.g. 2026-03-15T12:30:00Z. A null stays null, so the
        // card shows its undated label.
        newsModel.setP(publishedAt == null ? null : publishedAt.toString());
        return newsModel;
    }

    /** Lets the main thread and the app's background work run until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            // idle runs only the main looper. The sleep below gives the app's background threads
            // time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        // A last check after the deadline lets a condition met during the final sleep still pass.
        // Otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The shown list of news, once its cards have arrived. */
    public static RecyclerView shownList(Activity activity, int listId) throws InterruptedException {
        // The list can be missing while its fragment is still being created. The null check keeps
        // that from throwing.
        waitUntil(() -> activity.findViewById(listId) != null
                && activity.findViewById(listId).getVisibility() == View.VISIBLE);
        return activity.findViewById(listId);
    }

    /** Starts the app and returns the list of its first tab, Business, once its cards have arrived. */
    protected static RecyclerView startOnBusiness() throws InterruptedException {
        return shownList(Robolectric.setupActivity(MainActivity.class), R.id.businessRecyclerView);
    }

    /** Each card of the list, bound by the list's adapter. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<View> cards(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is made and bound for every position, so every item is covered, not
            // just the children laid out on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            cards.add(holder.itemView);
        }
        return cards;
    }

    /** The text that each card of the list shows in the given view. */
    public static List<String> cardTexts(RecyclerView list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (View card : cards(list)) {
            // The cast throws if the view is not a TextView. A card without the id throws a
            // NullPointerException.
            texts.add(((TextView) card.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** Checks that the app has started a Custom Tab on the URL. */
    protected static void assertCustomTabOpened(String url) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next start
        // in order. With no start left it returns null, and the next line throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        // The session extra is what sets a Custom Tab apart from a plain ACTION_VIEW sent to a
        // browser.
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }
}
