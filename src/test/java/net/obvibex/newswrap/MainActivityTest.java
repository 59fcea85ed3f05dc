/*
 * Starts MainActivity once and checks its six category tabs in order, that starting signs a user
 * in, and that the activity holds a database reference.
 */
package net.obvibex.newswrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends NewsWrapTest {

    @Test
    public void startShowsTheSixTabsSignedInWithTheDatabase() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(List.of("Business", "Entertainment", "Health", "Science", "Sports", "Technology"), titles);
        // getCurrentUser stays null until a sign-in has run, so this shows that starting the
        // activity signed in.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(activity.mDatabase);
    }
}
