/*
 * Shows the sports news list, loading it from the local database through DatabaseHandler or from
 * the Firebase Realtime Database node "INsports". onActivityCreated binds the views and then picks
 * a source by comparing the stored update time with the current UTC hour. The Firebase path first
 * checks connectivity and a signed-in user, then waits for MainActivity's database reference. When
 * data arrives, it replaces the cached "sports" rows and the stored timestamp. Both loaders end by
 * hiding the progress bar, showing the list and loading the banner ad.
 */
package net.obvibex.newswrap.Fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.obvibex.newswrap.Adapters.NewsAdapter;
import net.obvibex.newswrap.MainActivity;
import net.obvibex.newswrap.Model.NewsModel;
import net.obvibex.newswrap.R;
import net.obvibex.newswrap.Utils.DatabaseHandler;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;

public class SportsFragment extends Fragment {

    /**
     * Taken from MainActivity in getNewsFirebaseFunction, or set to the database root once the
     * retries run out; ShowDataFromFirebase then replaces it with the "INsports" child reference.
     */
    private DatabaseReference mDatabase;
    private NewsAdapter newsAdapter;
    private RecyclerView sportsRecyclerView;
    /**
     * Shared by both loaders and handed to the adapter; the Firebase path clears and refills this
     * same list, while the local path swaps in the list returned by the database handler.
     */
    private List<NewsModel> newsList;
    private ProgressBar sportsProgressBar;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;

    private RelativeLayout layout, noInternetLayout;
    private DatabaseHandler db;

    /**
     * Holds "sportsUpdatedTime", a UTC LocalDateTime string with a trailing "Z", written after
     * each Firebase load that has data.
     */
    private SharedPreferences pref;

    private Button retryButton;
    private TextView errorMessage;


    /**
     * Counts the 2-second waits for MainActivity's reference; it is never reset, so once it passes
     * 4 every later call without a reference takes the fallback at once.
     */
    private int checkDatabaseCount;

    private AdView mAdView;
    private AdRequest adRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sports_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Opened before the cache check because the local loader reads from it straight away.
        db = new DatabaseHandler(getActivity());
        db.openDatabase();
        newsList = new ArrayList<>();
        // getView() returns the layout inflated in onCreateView; requireNonNull fails fast if it
        // is absent.
        layout = Objects.requireNonNull(getView()).findViewById(R.id.sportsRelativelayout);
        noInternetLayout = getView().findViewById(R.id.sportsNoInternetLayout);
        retryButton = getView().findViewById(R.id.sportsRetryButton);
        errorMessage = getView().findViewById(R.id.sportsNoInternetMessage);

        sportsRecyclerView = getView().findViewById(R.id.sportsRecyclerView);
        sportsRecyclerView.setHasFixedSize(true);
        sportsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        sportsProgressBar = getView().findViewById(R.id.sportsProgressBar);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        pref = Objects.requireNonNull(getActivity()).getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

        // Cached news is reused only within the same UTC hour of the last update
        if (pref.contains("sportsUpdatedTime")) {
            String updatedTime = pref.getString("sportsUpdatedTime", null);
            // The stored value ends in "Z", which is cut off so LocalDateTime.parse accepts the
            // rest.
            LocalDateTime sportOldTime = LocalDateTime.parse(updatedTime.substring(0, updatedTime.length() - 1));
            LocalDateTime dateTime = LocalDateTime.now(ZoneOffset.UTC);
            boolean sameDate = dateTime.toLocalDate().equals(sportOldTime.toLocalDate());
            // Example: last update at 10:05 UTC and now 10:50 on the same date gives 0, so the
            // cache is used; now 11:01 gives 1, so Firebase is queried.
            int diff_in_time = dateTime.getHour() - sportOldTime.getHour();
            if (sameDate && diff_in_time == 0)
                new ShowDataFromLocalDatabase().execute();
            else
                getNewsFirebaseFunction();
        } else
            getNewsFirebaseFunction();

        // The completion callback is empty; the banner is loaded only when a loader finishes.
        MobileAds.initialize(getActivity(), initializationStatus -> {

        });

        // These are assigned after a loader has started, but the loaders use them only in
        // callbacks posted to the main thread, which run after this method returns.
        mAdView = getView().findViewById(R.id.sportsBannerAdView);
        adRequest = new AdRequest.Builder().build();

    }

    /**
     * Both failure branches hide the news layout, show the error layout and point the retry button
     * back here, so each press re-runs every check.
     */
    private void getNewsFirebaseFunction() {

        if (isNetworkAvailable()) {

            if (currentUser == null) {
                // Re-reads the signed-in user so a later retry can pass this check if sign-in has
                // finished in the meantime.
                currentUser = mAuth.getCurrentUser();

                layout.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);

                errorMessage.setText(R.string.errorMessage);

                retryButton.setOnClickListener(view -> {
                    getNewsFirebaseFunction();
                });

            } else {
                // Assumes the host is MainActivity and reads its mDatabase field directly; a null
                // value is handled below.
                mDatabase = ((MainActivity) Objects.requireNonNull(getActivity())).mDatabase;

                if (mDatabase == null) {
                    // Wait for MainActivity to provide the database, then fall back to our own reference
                    if (checkDatabaseCount <= 4) {
                        // Counts 0 to 4 each schedule another check 2000 ms later, so five waits
                        // (about 10 seconds) pass before the sixth call falls back.
                        checkDatabaseCount++;
                        new Handler().postDelayed(this::getNewsFirebaseFunction, 2000);
                    } else {
                        mDatabase = FirebaseDatabase.getInstance().getReference();
                        new ShowDataFromFirebase().execute();
                    }
                } else {
                    System.out.println("Got database from Main Activity");
                    new ShowDataFromFirebase().execute();
                }
            }
        } else {
            // This branch leaves the message text as it already is, unlike the no-user branch.
            layout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);

            retryButton.setOnClickListener(view -> {
                getNewsFirebaseFunction();
            });
        }
    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then yields
     * null.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) Objects.requireNonNull(getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The task only registers a one-shot listener; results arrive later in onDataChange, not in
     * onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class ShowDataFromFirebase extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Clearing first stops repeated fetches, such as retries, from appending duplicates to
            // the shared list.
            newsList.clear();
            // Restores the news layout that the failure branches of getNewsFirebaseFunction hide.
            layout.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mDatabase = FirebaseDatabase.getInstance().getReference("INsports");

            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // If the node is missing, nothing changes: the progress bar stays visible and
                    // the cache and timestamp are left untouched.
                    if (dataSnapshot.exists()) {

                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            // Each child is mapped to a NewsModel by Firebase and added in the
                            // snapshot's iteration order.
                            newsList.add(snapshot.getValue(NewsModel.class));
                        }

                        // The cache is replaced by a delete followed by an insert, and the
                        // timestamp is written only after both. Any exception skips the remaining
                        // steps, including the UI update, and the empty catch discards it.
                        try {
                            newsAdapter = new NewsAdapter(newsList);
                            sportsRecyclerView.setAdapter(newsAdapter);

                            // Delete Previous Data from Local Database
                            db.deleteAllData("sports");

                            // Insert New Data to Local Database
                            db.insertAll(newsList, "sports");

                            // Update current Date and Time
                            pref.edit().putString("sportsUpdatedTime", LocalDateTime.now(ZoneOffset.UTC) + "Z").apply();

                            // If the fragment is no longer attached, requireNonNull throws here
                            // and control passes to the catch.
                            Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                                sportsProgressBar.setVisibility(View.GONE);
                                sportsRecyclerView.setVisibility(View.VISIBLE);
                                newsAdapter.notifyDataSetChanged();

                                mAdView.loadAd(adRequest);
                            });
                        } catch (Exception e) {
                        }
                    }
                }

                // A cancelled or denied read is ignored, so the progress bar keeps showing.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
            // Returns as soon as the listener is registered, while the read completes
            // asynchronously.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Reads the cached "sports" rows off the main thread, then binds them in onPostExecute on the
     * main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class ShowDataFromLocalDatabase extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Replaces the list reference rather than filling the existing list; an empty result
            // still ends with an empty list shown.
            newsList = db.getAll("sports");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            newsAdapter = new NewsAdapter(newsList);
            sportsRecyclerView.setAdapter(newsAdapter);

            sportsProgressBar.setVisibility(View.GONE);
            sportsRecyclerView.setVisibility(View.VISIBLE);

            mAdView.loadAd(adRequest);
        }
    }
}
