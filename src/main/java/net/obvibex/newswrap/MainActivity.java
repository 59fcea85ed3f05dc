/*
 * Hosts the news tabs: a ViewPager whose pages are category fragments, labelled from the tabTitles
 * string array and linked to a TabLayout. On creation it signs in anonymously when no user is
 * signed in, and fills mDatabase only after that sign-in succeeds. Until then the field stays
 * null. An intent carrying a newsURL extra opens that article in a Custom Tab, whether it launched
 * the activity or arrived later. Each fresh start also counts down toward a rating prompt.
 */
package net.obvibex.newswrap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import net.obvibex.newswrap.Fragments.BusinessFragment;
import net.obvibex.newswrap.Fragments.EntertainmentFragment;
import net.obvibex.newswrap.Fragments.HealthFragment;
import net.obvibex.newswrap.Fragments.ScienceFragment;
import net.obvibex.newswrap.Fragments.SportsFragment;
import net.obvibex.newswrap.Fragments.TechnologyFragment;
import net.obvibex.newswrap.RateBottomSheet.RateBottomSheet;

public class MainActivity extends AppCompatActivity {

    // Read by the fragments once the user is signed in
    public DatabaseReference mDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            // The reference is assigned in the success callback, after onCreate has returned; if
            // sign-in fails, mDatabase stays null.
            auth.signInAnonymously().addOnSuccessListener(authResult ->
                    mDatabase = FirebaseDatabase.getInstance().getReference());
        } else {
            mDatabase = FirebaseDatabase.getInstance().getReference();
        }

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new NewsPagerAdapter(getSupportFragmentManager(),
                getResources().getStringArray(R.array.tabTitles)));
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // Handles the intent that launched the activity; onNewIntent handles intents that arrive
        // while the activity already exists.
        openNewsURL(getIntent());
        // A null bundle means a fresh start rather than a recreation such as a rotation, so
        // recreations do not count toward the prompt.
        if (savedInstanceState == null) {
            countDownToRatePrompt();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openNewsURL(intent);
    }

    // The article of a tapped notification opens the way a news card opens it
    private void openNewsURL(Intent intent) {
        String newsURL = intent.getStringExtra("newsURL");
        if (newsURL != null) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.addDefaultShareMenuItem();
            builder.setShowTitle(true);
            // The close button uses the app's back arrow drawable, decoded to a bitmap as the
            // builder requires.
            builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.back_arrow));
            builder.build().launchUrl(this, Uri.parse(newsURL));
        }
    }

    // Asks for a rating on the fifth start, and again five starts after "Later"
    private void countDownToRatePrompt() {
        SharedPreferences pref = getSharedPreferences("AppPreferences", MODE_PRIVATE);
        // The stored value defaults to 5, so starts one to five store 4, 3, 2, 1 and 0, and only
        // the start that stores 0 shows the sheet.
        int remindInterval = pref.getInt("setRemindInterval", 5) - 1;
        pref.edit().putInt("setRemindInterval", remindInterval).apply();
        if (remindInterval == 0) {
            RateBottomSheet.newInstance().show(getSupportFragmentManager(), RateBottomSheet.TAG);
        }
    }

    private static class NewsPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles;

        NewsPagerAdapter(FragmentManager fragmentManager, String[] titles) {
            super(fragmentManager);
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 4 map to fixed categories, and position 5 or any higher one gets a
            // TechnologyFragment. The tabTitles array must list the titles in this same order.
            switch (position) {
                case 0:
                    return new BusinessFragment();
                case 1:
                    return new EntertainmentFragment();
                case 2:
                    return new HealthFragment();
                case 3:
                    return new ScienceFragment();
                case 4:
                    return new SportsFragment();
                default:
                    return new TechnologyFragment();
            }
        }

        @Override
        public int getCount() {
            // The page count comes from the titles array, not from the switch, so adding a title
            // without a matching case yields another Technology page.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
