/*
 * Shows the science news list, choosing between rows cached through DatabaseHandler and a Firebase
 * Realtime Database node. On creation it compares a saved UTC timestamp with the current time: if
 * the last fetch fell in the same clock hour of the same day, the cached rows are shown, and
 * otherwise a network fetch is attempted. The fetch needs connectivity and a signed-in user, and
 * waits for MainActivity's database reference. A one-shot listener on INscience then fills
 * newsList, attaches a new adapter, replaces the science cache rows and stores a new timestamp.
 * Both paths share the list, adapter and view fields, and the banner ad loads only after a list
 * appears.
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
import androidx.annotation.Nullable;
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

public class ScienceFragment extends Fragment {

    private RecyclerView scienceRecyclerView;
    /**
     * Rows on screen; the cache task assigns a new list here, while the Firebase path clears and
     * refills this one in place.
     */
    private List<NewsModel> newsList;
    private NewsAdapter newsAdapter;
    private ProgressBar scienceProgressBar;
    private DatabaseHandler db;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private DatabaseReference mDatabase;
    private RelativeLayout layout;
    private RelativeLayout noInternetLayout;
    private Button retryButton;
    private TextView errorMessage;
    /**
     * Number of 2000 ms waits already spent for MainActivity's reference; once it passes 4, the
     * fetch goes ahead without it.
     */
    private int checkDatabaseCount = 0;

    private AdView mAdView;
    private AdRequest adRequest;

    /**
     * Holds scienceUpdatedTime, the UTC time of the last successful fetch, written as
     * LocalDateTime text plus a trailing Z.
     */
    private SharedPreferences pref;

    public ScienceFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.science_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Opened before any load starts, since both tasks use this handler for the science rows.
        db = new DatabaseHandler(getActivity());
        db.openDatabase();
        newsList = new ArrayList<>();

        // Throws at once if there is no inflated view; the following getView calls skip the null
        // check because of it.
        layout = Objects.requireNonNull(getView()).findViewById(R.id.scienceRelativelayout);
        noInternetLayout = getView().findViewById(R.id.scienceNoInternetLayout);
        retryButton = getView().findViewById(R.id.scienceRetryButton);
        errorMessage = getView().findViewById(R.id.scienceNoInternetMessage);


        scienceRecyclerView = getView().findViewById(R.id.scienceRecyclerView);
        scienceRecyclerView.setHasFixedSize(true);
        scienceRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        scienceProgressBar = getView().findViewById(R.id.scienceProgressBar);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        pref = Objects.requireNonNull(getActivity()).getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        // With no saved timestamp, there is nothing cached yet, so data comes from Firebase.
        if (pref.contains("scienceUpdatedTime")) {
            String updatedTime = pref.getString("scienceUpdatedTime", null);
            // Drops the final character, the appended Z, so the rest parses as a local date-time.
            LocalDateTime updatedDateTime = LocalDateTime.parse(updatedTime.substring(0, updatedTime.length() - 1));
            LocalDateTime dateTimeNow = LocalDateTime.now(ZoneOffset.UTC);
            // Only day and hour fields are compared. Saved 14:10 and now 14:59 on the same day
            // gives 0 and 0, so the cache is used. Saved 14:59 and now 15:01 gives hour 1, so the
            // network path runs.
            int day = (int) (dateTimeNow.toLocalDate().toEpochDay() - updatedDateTime.toLocalDate().toEpochDay());
            int hour = dateTimeNow.getHour() - updatedDateTime.getHour();

            if (day != 0 || hour != 0) {
                getNewsFirebaseFunction();
            } else {
                new ShowDataFromLocalDatabase().execute();
            }
        } else {
            getNewsFirebaseFunction();
        }

        // Assigned after a load is already under way, but the callbacks that read these fields run
        // only after this method has returned.
        MobileAds.initialize(getActivity(), initializationStatus -> {
        });
        mAdView = getView().findViewById(R.id.scienceBannerAdView);
        adRequest = new AdRequest.Builder().build();
    }

    /**
     * Gatekeeper for the Firebase fetch. When offline or signed out, it shows the no-internet
     * layout with a retry button wired back here, so every tap repeats all checks from the top.
     */
    private void getNewsFirebaseFunction() {
        if (isNetworkAvailable()) {
            if (currentUser == null) {
                // Refreshing the user here lets a later retry tap succeed if sign-in completes
                // while the error is showing.
                currentUser = mAuth.getCurrentUser();
                layout.setVisibility(View.GONE);
                noInternetLayout.setVisibility(View.VISIBLE);
                errorMessage.setText(R.string.errorMessage);
                retryButton.setOnClickListener(v -> getNewsFirebaseFunction());
            } else {
                mDatabase = ((MainActivity) Objects.requireNonNull(getActivity())).mDatabase;
                if (mDatabase == null) {
                    // Up to five delayed re-calls, at counts 0 to 4, give MainActivity about ten
                    // seconds to set its reference. On the sixth call, the root reference is used
                    // and the fetch starts regardless.
                    if (checkDatabaseCount <= 4) {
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
            // No message text is set on this branch; only the signed-out branch writes
            // errorMessage.
            layout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(v -> getNewsFirebaseFunction());
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) Objects.requireNonNull(getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @SuppressLint("StaticFieldLeak")
    private class ShowDataFromLocalDatabase extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Assigns the cached list as a new reference instead of adding to the current one.
            newsList = db.getAll("science");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            newsAdapter = new NewsAdapter(newsList);
            scienceRecyclerView.setAdapter(newsAdapter);
            scienceProgressBar.setVisibility(View.GONE);
            scienceRecyclerView.setVisibility(View.VISIBLE);
            // The banner is requested only after rows are visible.
            mAdView.loadAd(adRequest);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ShowDataFromFirebase extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Emptying the shared list first stops a repeated fetch from duplicating rows.
            newsList.clear();
            layout.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Replaces the reference set by getNewsFirebaseFunction, whose choice only gates
            // whether this task runs.
            mDatabase = FirebaseDatabase.getInstance().getReference("INscience");
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // If the node does not exist, nothing changes: the progress bar stays, and the
                    // cache and timestamp are kept.
                    if (dataSnapshot.exists()) {
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            newsList.add(data.getValue(NewsModel.class));
                        }
                        try {
                            newsAdapter = new NewsAdapter(newsList);
                            scienceRecyclerView.setAdapter(newsAdapter);
                            // Old science rows are removed before the insert, so the cache mirrors
                            // this fetch alone. The timestamp follows the insert, so it is written
                            // only once the rows are stored.
                            db.deleteAllData("science");
                            db.insertAll(newsList,"science");
                            pref.edit().putString("scienceUpdatedTime", LocalDateTime.now(ZoneOffset.UTC) + "Z").apply();
                            // UI updates go through runOnUiThread; a null activity throws into the
                            // catch below, which skips them.
                            Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                                scienceProgressBar.setVisibility(View.GONE);
                                scienceRecyclerView.setVisibility(View.VISIBLE);
                                newsAdapter.notifyDataSetChanged();
                                mAdView.loadAd(adRequest);
                            });
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

}
