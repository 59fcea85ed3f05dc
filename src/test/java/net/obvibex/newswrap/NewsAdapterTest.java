/*
 * Checks the Business tab's news cards as the list's adapter binds them: a tap opens the article
 * in a Custom Tab, the share icon sends title and URL, and the time label gives each item's age.
 * Each test first writes the INbusiness node of the database file.
 */
package net.obvibex.newswrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NewsAdapterTest extends NewsWrapTest {

    @Test
    public void tappingACardOpensItsArticleAndShareSendsTitleAndURL() throws Exception {
        writeDatabase(Map.of("INbusiness", List.of(news("Card title", NOW))));
        View card = cards(startOnBusiness()).get(0);

        card.performClick();
        assertCustomTabOpened("http://localhost/Card-title");

        card.findViewById(R.id.newsShareIcon).performClick();
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // startsWith leaves room for any text that the share message adds after the URL.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Card title http://localhost/Card-title "));
    }

    @Test
    public void cardTimeLabelCountsDaysHoursOrMinutesOrSaysNow() throws Exception {
        // From NOW, 2026-03-15T12:30Z, February 20 at 12:30 is 23 days back and February 15 at
        // 12:30 is 28, since February 2026 has 28 days. 23:00 the day before is 13 hours 30
        // minutes, expected as 13 Hours, so the label rounds down. A missing time shows a single
        // space.
        writeDatabase(Map.of("INbusiness", List.of(
                news("Two days", NOW.minus(2, ChronoUnit.DAYS)),
                news("Later day of last month", Instant.parse("2026-02-20T12:30:00Z")),
                news("Same day of last month", Instant.parse("2026-02-15T12:30:00Z")),
                news("Thirteen hours, from yesterday", Instant.parse("2026-03-14T23:00:00Z")),
                news("Forty minutes, from the hour before", NOW.minus(40, ChronoUnit.MINUTES)),
                news("Now", NOW),
                news("Undated", null))));

        // The expected labels follow the order in which the items were written, so the cards keep
        // the node's order.
        assertEquals(Arrays.asList("2 Days Ago", "23 Days Ago", "28 Days Ago", "13 Hours Ago", "40 Minutes Ago",
                        "NOW", " "),
                cardTexts(startOnBusiness(), R.id.newsPublishedAt));
    }
}
