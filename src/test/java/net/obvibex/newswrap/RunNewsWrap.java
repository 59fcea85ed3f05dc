/*
 * Starts MainActivity on the host's clock, waits for the Business list, prints the tab titles, the
 * selected tab and each card's title, publisher and time, then draws the whole window into a PNG.
 * Unlike NewsWrapTest it writes no database file and sets no property, so it shows whatever file
 * the command line names.
 */
package net.obvibex.newswrap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The host's part of the README's run command: starts MainActivity under Robolectric as Android
 * starts it, on the database file that -Dnewswrap.database names, lets the loading finish, prints
 * what the screen shows and saves a picture of it to target/newswrap.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunNewsWrap {

    @Test
    public void run() throws Exception {
        // Robolectric's device clock starts at a fixed time; setting it to the host's time makes
        // the age labels count from now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // shownList waits up to ten seconds for the list to become visible and fails otherwise.
        RecyclerView cards = NewsWrapTest.shownList(activity, R.id.businessRecyclerView);

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        StringBuilder screen = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            screen.append(' ').append(tabs.getTabAt(i).getText());
        }
        screen.append("\nShown tab: ").append(tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        // Each call binds the cards anew in adapter order, so index i in the three lists is the
        // same card.
        List<String> titles = NewsWrapTest.cardTexts(cards, R.id.newsTitle);
        List<String> publishers = NewsWrapTest.cardTexts(cards, R.id.newsPublisher);
        List<String> times = NewsWrapTest.cardTexts(cards, R.id.newsPublishedAt);
        for (int i = 0; i < titles.size(); i++) {
            screen.append("\n- ").append(titles.get(i)).append(" | ").append(publishers.get(i))
                    .append(" | ").append(times.get(i));
        }
        System.out.println(screen);

        // The decor view already has its laid-out size from setupActivity, and native graphics
        // mode makes drawing it produce real pixels.
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // FileOutputStream does not create folders, so target must already exist.
        try (OutputStream out = new FileOutputStream("target/newswrap.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/newswrap.png");
    }
}
