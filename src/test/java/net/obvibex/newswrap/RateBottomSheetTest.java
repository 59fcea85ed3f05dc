/*
 * Checks when MainActivity shows the rating bottom sheet and what its buttons do: the sheet first
 * appears on the fifth start, OK turns the question into a rating request and a second OK opens
 * the store, Later sets a new interval of five, and No or the close button dismiss it. The sheet's
 * state lives in the AppPreferences file, where a setRemindInterval of 1 makes the next start show
 * it. sheetOf idles the main looper so fragment transactions finish before the lookup.
 */
package net.obvibex.newswrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.obvibex.newswrap.RateBottomSheet.RateBottomSheet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RateBottomSheetTest extends NewsWrapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

    @Test
    public void sheetShowsOnTheFifthStartAndLaterAsksAgainFiveStartsOn() {
        // Each setupActivity is one start; starts one to four must show no sheet.
        for (int start = 1; start < 5; start++) {
            assertNull(sheetOf(start()));
        }
        MainActivity activity = start();
        RateBottomSheet sheet = sheetOf(activity);
        assertNotNull(sheet);

        // Later stays hidden until OK has turned the question into the rating prompt, so OK comes
        // first.
        click(sheet, R.id.btnRateBottomSheetOk);
        click(sheet, R.id.btnRateBottomSheetLater);
        // After Later the interval is 5, the number of starts before the sheet asks again.
        assertEquals(5, pref.getInt("setRemindInterval", 0));
        assertNull(sheetOf(activity));
    }

    @Test
    public void okTurnsTheQuestionIntoTheRatingAndOkAgainOpensTheStore() {
        RateBottomSheet sheet = showSheet();
        MainActivity activity = (MainActivity) sheet.getActivity();
        View later = sheet.getView().findViewById(R.id.btnRateBottomSheetLater);
        // Before the first OK only the question's buttons are shown.
        assertEquals(View.GONE, later.getVisibility());

        click(sheet, R.id.btnRateBottomSheetOk);
        assertEquals(app.getString(R.string.rate_popup_title), text(sheet, R.id.textRateBottomSheetTitle));
        assertEquals(app.getString(R.string.rate_popup_message), text(sheet, R.id.textRateBottomSheetMessage));
        assertEquals(app.getString(R.string.rate_popup_no), text(sheet, R.id.btnRateBottomSheetNo));
        assertEquals(app.getString(R.string.rate_popup_ok), text(sheet, R.id.btnRateBottomSheetOk));
        assertEquals(View.VISIBLE, later.getVisibility());

        click(sheet, R.id.btnRateBottomSheetOk);
        // By default Robolectric records a started intent without checking that an app handles it,
        // so the market link counts as opened here.
        assertEquals("market://details?id=net.obvibex.newswrap",
                shadowOf(app).getNextStartedActivity().getDataString());
        // Opening the store also dismisses the sheet.
        assertNull(sheetOf(activity));
    }

    @Test
    public void storeWebPageOpensWhenNoAppTakesTheMarketLink() {
        String webPage = "http://play.google.com/store/apps/details?id=net.obvibex.newswrap";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web page resolves, to a made-up browser, and checkActivities(true) makes
        // starting the unresolved market link throw ActivityNotFoundException, which should make
        // the sheet fall back to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), browser);
        shadowOf(app).checkActivities(true);
        RateBottomSheet sheet = showSheet();

        click(sheet, R.id.btnRateBottomSheetOk);
        click(sheet, R.id.btnRateBottomSheetOk);
        assertEquals(webPage, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void noAndTheCloseButtonDismissTheSheet() {
        // Each button gets a fresh activity and sheet, since one click already removes the sheet.
        for (int button : new int[]{R.id.btnRateBottomSheetNo, R.id.btnRateBottomSheetCancel}) {
            RateBottomSheet sheet = showSheet();
            MainActivity activity = (MainActivity) sheet.getActivity();
            click(sheet, button);
            assertNull(sheetOf(activity));
        }
    }

    private MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    private RateBottomSheet showSheet() {
        // commit writes at once, so the activity started next reads an interval of 1 and shows the
        // sheet.
        pref.edit().putInt("setRemindInterval", 1).commit();
        RateBottomSheet sheet = sheetOf(start());
        assertNotNull(sheet);
        return sheet;
    }

    private static RateBottomSheet sheetOf(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no sheet is shown.
        return (RateBottomSheet) activity.getSupportFragmentManager().findFragmentByTag(RateBottomSheet.TAG);
    }

    private static void click(RateBottomSheet sheet, int viewId) {
        sheet.getView().findViewById(viewId).performClick();
        // Idling after each click lets a dismissal or a text change take effect before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(RateBottomSheet sheet, int viewId) {
        return ((TextView) sheet.getView().findViewById(viewId)).getText().toString();
    }
}
