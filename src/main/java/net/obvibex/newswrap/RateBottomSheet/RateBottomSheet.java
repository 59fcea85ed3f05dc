/*
 * Shows a two-stage rating prompt as a bottom sheet. The Ok button's current label records which
 * stage the sheet is in. The first press of Ok swaps every text to the rating wording and reveals
 * the "later" button. A second press opens the app's store page. The "later" button writes a
 * reminder interval into the shared "AppPreferences" file, and the other buttons only close the
 * sheet.
 */
package net.obvibex.newswrap.RateBottomSheet;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

import net.obvibex.newswrap.R;

public class RateBottomSheet extends BottomSheetDialogFragment {

    public static final String TAG = "ActionBottomDialog";
    /**
     * Static, so every instance shares this field, and each onViewCreated reassigns it to the
     * activity's preferences.
     */
    private static SharedPreferences pref;
    private TextView rateBottomSheetTitle, rateBottomSheetMessage, rateBottomSheetNo, rateBottomSheetLater;
    private Button rateBottomSheetOk;

    public static RateBottomSheet newInstance() {
        return new RateBottomSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rate_bottom_sheet_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs an attached activity, or requireNonNull throws. "AppPreferences" is the same file
        // the notification service reads and writes.
        pref = Objects.requireNonNull(getActivity()).getSharedPreferences("AppPreferences",
                Context.MODE_PRIVATE);
        ImageView cancelButton = Objects.requireNonNull(getView()).findViewById(R.id.btnRateBottomSheetCancel);
        rateBottomSheetTitle = getView().findViewById(R.id.textRateBottomSheetTitle);
        rateBottomSheetMessage = getView().findViewById(R.id.textRateBottomSheetMessage);
        rateBottomSheetNo = getView().findViewById(R.id.btnRateBottomSheetNo);
        rateBottomSheetLater = getView().findViewById(R.id.btnRateBottomSheetLater);
        rateBottomSheetOk = getView().findViewById(R.id.btnRateBottomSheetOk);

        // Cancel and No close the sheet without writing anything, so no reminder interval is
        // stored.
        cancelButton.setOnClickListener(v -> dismiss());
        rateBottomSheetNo.setOnClickListener(v -> dismiss());

        rateBottomSheetOk.setOnClickListener(v -> {
            // The label is the stage marker. While it reads rate_popup_ask_ok, the press relabels
            // everything, including Ok itself with rate_popup_ok, so the next press goes to the
            // else branch. This holds only while the two strings differ.
            if (rateBottomSheetOk.getText().equals(getString(R.string.rate_popup_ask_ok))) {
                rateBottomSheetTitle.setText(R.string.rate_popup_title);
                rateBottomSheetMessage.setText(R.string.rate_popup_message);
                rateBottomSheetNo.setText(R.string.rate_popup_no);
                rateBottomSheetLater.setText(R.string.rate_popup_later);
                rateBottomSheetOk.setText(R.string.rate_popup_ok);
                // The "later" choice is offered only in the second stage, so its click handler can
                // fire only after the first Ok press.
                rateBottomSheetLater.setVisibility(View.VISIBLE);
            } else {
                rateUs();
                dismiss();
            }
        });

        rateBottomSheetLater.setOnClickListener(v -> {
            // Stores 5 under "setRemindInterval" with an asynchronous apply, then closes.
            pref.edit().putInt("setRemindInterval", 5).apply();
            dismiss();
        });
    }

    private void rateUs() {
        // Builds a market: URI from the running package name, which opens the device's store app
        // if one handles that scheme.
        Uri uri = Uri.parse("market://details?id=" + Objects.requireNonNull(getActivity()).getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack. NEW_DOCUMENT with MULTIPLE_TASK
        // opens it in its own task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // With no handler for market:, the same package id is opened as a web page on the Play
            // Store site.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

}
