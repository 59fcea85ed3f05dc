/*
 * Shows business news in a list. It serves the rows from a local DatabaseHandler cache when the
 * last fetch fell in the current UTC date and hour, and otherwise from the Firebase Realtime
 * Database. onActivityCreated wires the views and chooses the source. getNewsFirebaseFunction
 * checks connectivity and sign-in, gets a database reference (from MainActivity, after retries, or
 * the default one) and starts ShowDataFromFirebase. That task's listener fills the list, rewrites
 * the cache and stores the fetch time in shared preferences, which the next onActivityCreated
 * reads. Both load paths end by hiding the progress bar and requesting the banner ad.
 */
package net.obvibex.newswrap.Fragments;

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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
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

public class BusinessFragment extends Fragment {
    private List<NewsModel> newsList;
    private RecyclerView businessRecyclerView;
    private NewsAdapter newsAdapter;
    private ProgressBar businessProgressBar;
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    private FirebaseUser currentUser;
    /**
     * Counts delayed retries made while MainActivity's database reference is still null.
     */
    private int checkDatabaseCount;
    private RelativeLayout noInternetLayout, layout;
    private AdView mAdView;
    private AdRequest adRequest;
    private Button retryButton;
    private TextView errorMessage;
    private DatabaseHandler db;
    /**
     * Holds businessUpdatedTime, a UTC LocalDateTime string with "Z" appended, written after each
     * successful Firebase load.
     */
    private SharedPreferences pref;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.business_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reset here so each creation gets the full set of retries in getNewsFirebaseFunction.
        checkDatabaseCount = 0;
        db = new DatabaseHandler(getActivity());
        // The cache is opened before either task can read it or write to it.
        db.openDatabase();
        newsList = new ArrayList<>();
        layout = Objects.requireNonNull(getView()).findViewById(R.id.businessRelativelayout);
        noInternetLayout = getView().findViewById(R.id.businessNoInternetLayout);
        retryButton = getView().findViewById(R.id.businessRetryButton);
        errorMessage = getView().findViewById(R.id.businessNoInternetMessage);
        businessRecyclerView = getView().findViewById(R.id.businessRecyclerView);
        businessRecyclerView.setHasFixedSize(true);
        businessRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        businessProgressBar = getView().findViewById(R.id.businessProgressBar);
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        pref = Objects.requireNonNull(getActivity())
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        if (pref.contains("businessUpdatedTime")) {
            String updatedTime = pref.getString("businessUpdatedTime", null);
            // Strips the "Z" that was appended when the value was saved, leaving text that
            // LocalDateTime.parse accepts.
            String timeWithoutZone = updatedTime.substring(0, updatedTime.length() - 1);
            LocalDateTime updatedTimeInstant = LocalDateTime.parse(timeWithoutZone);

            LocalDateTime currentTimeInstantNotFormatted = LocalDateTime.now(ZoneOffset.UTC);
            // Compares calendar dates and hour-of-day fields, not elapsed time. A value stored at
            // 10:05 with now at 10:55 on the same date reuses the cache, while 10:58 and 11:01 go
            // to Firebase even though they are three minutes apart.
            int diffDays = (int) (currentTimeInstantNotFormatted.toLocalDate().toEpochDay() - updatedTimeInstant.toLocalDate().toEpochDay());
            int diffHours = currentTimeInstantNotFormatted.getHour() - updatedTimeInstant.getHour();
            if (diffDays == 0 && diffHours == 0) {
                new ShowDataFromLocalDatabase().execute();
            } else {
                getNewsFirebaseFunction();
            }
        } else {
            getNewsFirebaseFunction();
        }



        // The initialization callback does nothing; an ad is requested only after a data load
        // finishes.
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // Assigned after a load has started but before any loadAd call. AsyncTask.onPostExecute
        // and Firebase callbacks are posted to the main thread, so they run only after this method
        // returns.
        mAdView = getView().findViewById(R.id.businessBannerAdView);
        adRequest = new AdRequest.Builder().build();

    }

    /**
     * With no network or no signed-in user, shows the error layout with a retry button that calls
     * this method again. Otherwise it obtains a DatabaseReference and then starts
     * ShowDataFromFirebase.
     */
    private void getNewsFirebaseFunction() {
        if (isNetworkAvailable()) {
            if (currentUser == null) {
                // Refreshes the stored user so a later retry tap can go on if sign-in has finished
                // by then. This pass still shows the error.
                currentUser = mAuth.getCurrentUser();
                layout.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);
                errorMessage.setText(R.string.errorMessage);
                retryButton.setOnClickListener(view -> getNewsFirebaseFunction());
            } else {
                // The cast requires the host activity to be MainActivity; any other host throws
                // ClassCastException.
                mDatabase = ((MainActivity) Objects.requireNonNull(getActivity())).mDatabase;
                if (mDatabase == null) {
                    // MainActivity may not have its database reference yet; retry a few times
                    if (checkDatabaseCount <= 4) {
                        // Counts 0 through 4 pass, so there are up to five retries two seconds
                        // apart, about ten seconds in all. The sixth call then falls back to the
                        // default root reference.
                        checkDatabaseCount++;
                        // Handler() binds to the calling thread's Looper, here the main thread, so
                        // the retry also runs on the UI thread.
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
            layout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(view -> getNewsFirebaseFunction());
        }

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                Objects.requireNonNull(getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only if there is an active network and it reports being connected.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Reads the cached business rows on a worker thread, then builds a fresh adapter over them and
     * reveals the list on the main thread.
     */
    private class ShowDataFromLocalDatabase extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Replaces the newsList field rather than filling it, so later code sees the list that
            // getAll returned.
            newsList = db.getAll("business");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            newsAdapter = new NewsAdapter(newsList);
            businessRecyclerView.setAdapter(newsAdapter);
            businessProgressBar.setVisibility(View.GONE);
            businessRecyclerView.setVisibility(View.VISIBLE);
            // A new adapter was just set, so this call re-signals the full data set already being
            // drawn.
            newsAdapter.notifyDataSetChanged();
            mAdView.loadAd(adRequest);
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * doInBackground only registers a one-shot listener and returns at once. The real work happens
     * in onDataChange, which Firebase delivers on the main thread, so onPostExecute has nothing
     * left to do.
     */
    private class ShowDataFromFirebase extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background step. It empties the list so fetched
            // rows replace an earlier load instead of being appended, and swaps the error layout
            // for the content.
            newsList.clear();
            layout.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Moves the field to its INbusiness child. Every execute is preceded by a fresh
            // assignment in getNewsFirebaseFunction, so the child is never nested twice.
            mDatabase = mDatabase.child("INbusiness");
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A missing node leaves the list empty and the progress bar showing.
                    if (dataSnapshot.exists()) {
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            newsList.add(data.getValue(NewsModel.class));
                        }
                        try {
                            newsAdapter = new NewsAdapter(newsList);
                            businessRecyclerView.setAdapter(newsAdapter);
                            // The timestamp is saved only after both cache calls return without
                            // throwing, so a stored time follows a completed rewrite.
                            db.deleteAllData("business");
                            db.insertAll(newsList, "business");
                            // Saved as LocalDateTime text plus "Z", the form onActivityCreated
                            // strips and parses.
                            pref.edit().putString("businessUpdatedTime", LocalDateTime.now(ZoneOffset.UTC) + "Z").apply();

                            // onDataChange already runs on the main thread, so runOnUiThread runs
                            // the block at once. requireNonNull throws if the fragment is
                            // detached, and the catch below absorbs that.
                            Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                                businessProgressBar.setVisibility(View.GONE);
                                businessRecyclerView.setVisibility(View.VISIBLE);
                                newsAdapter.notifyDataSetChanged();
                                mAdView.loadAd(adRequest);
                            });
                        } catch (Exception ignored) {
                        }
                    }
                }

                // A cancelled read is ignored, leaving the progress bar visible.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


        }
    }

}
