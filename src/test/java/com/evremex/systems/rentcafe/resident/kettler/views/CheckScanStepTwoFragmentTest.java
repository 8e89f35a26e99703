/*
 * Tests the second step of check scanning, where the recognised fields are reviewed before the
 * deposit is submitted. Each test opens BlankActivity hosting CheckScanStepTwoFragment with a
 * CheckDetail built from fixed fields and generated JPEG images. It then types values into the
 * fragment's fields, taps Submit and reads the alert dialog that follows. setUp resets the shared
 * PortalServer and seeds three earlier deposits, which the amount check averages. settle drives
 * the main looper until AsyncTask's thread pool is idle, so every submit and tap waits for the
 * background call and the dialog it posts; the last test calls the mod 10 check and the money
 * filter directly, with no activity.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.kettler.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.kettler.stubs.CheckPortal;
import com.evremex.systems.rentcafe.resident.kettler.stubs.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The rules of the review, given the recognised fields of a scanned check: the amount
 * check against earlier deposits and the field validation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CheckScanStepTwoFragmentTest {
    /**
     * Its transit part, "02100-002", has the five digits, '-' and three digits form that the MICR
     * check accepts; a test swaps the '-' for '=' to make it fail.
     */
    private static final String MICR = "<000517< :02100-002: 88120455<";

    private PortalServer mPortal;
    private BlankActivity mActivity;
    private CheckScanStepTwoFragment mFragment;

    @Before
    public void setUp() throws Exception {
        mPortal = PortalServer.startShared(RuntimeEnvironment.getApplication());
        // Reset comes before seeding, so each test starts from the same three deposits whatever an
        // earlier test did to the state.
        mPortal.reset();
        // 900, 1000 and 1100 average exactly 1000, the figure the amount test measures its low and
        // high amounts against.
        setDeposits(900, 1000, 1100);
    }

    /**
     * Replaces the portal's deposits with one entry per amount, numbered "4" plus the entry's
     * index, so 900, 1000 and 1100 get "40", "41" and "42"; called with no amounts it leaves an
     * empty array, which gives the fragment no average.
     */
    private void setDeposits(double... amounts) throws Exception {
        JSONArray deposits = new JSONArray();
        for (double amount : amounts) {
            deposits.put(new JSONObject().put("checkNo", "4" + deposits.length()).put("depositAmount", amount));
        }
        // The put holds the portal's monitor, so it is not interleaved with other code that
        // synchronizes on the same object.
        synchronized (mPortal) {
            mPortal.state().put("deposits", deposits);
        }
    }

    /** URL-encoded base64 JPEG, as the caller of newInstance hands the captured images. */
    private static String image(int height) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Only the size matters here: a blank 1700-wide bitmap at JPEG quality 30 keeps the string
        // short, and the width is what the missing-image test checks after decoding.
        Bitmap.createBitmap(1700, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 30, jpeg);
        // Base64.DEFAULT breaks lines, and URL encoding then escapes those newlines along with
        // '+', '/' and '='.
        return URLEncoder.encode(Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT), "UTF-8");
    }

    private void start() throws Exception {
        // The front image is 708 high and the back, set in the overload, 650; both are 1700 wide.
        start(image(708));
    }

    private void start(String frontImage) throws Exception {
        // The amount 980.25 is what most tests submit, and transit 021000021 passes mod 10, so
        // only the field under test is wrong.
        CheckDetail check = new CheckDetail(new JSONObject().put("MICR", MICR).put("checkNo", "517")
                .put("transitNo", "021000021").put("accountNo", "88120455")
                .put("depositAmount", 980.25).put("amountProb", 850));
        check.setFrontImagePath(frontImage);
        check.setBackImagePath(image(650));
        // newInstance is called only to build the argument bundle; BlankActivity creates its own
        // fragment from the class name and these arguments.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivity.class)
                .putExtra(BlankActivity.BUNDLE_KEY_START_WITH_FRAGMENT_NAME, CheckScanStepTwoFragment.class.getName())
                .putExtra(BlankActivity.BUNDLE_KEY_START_FRAGMENT_WITH_ARGS,
                        CheckScanStepTwoFragment.newInstance(check, "", "", true, true).getArguments())
                .putExtra("bundle_key_selected_profile", new ResidentProfile(mPortal.state().getJSONObject("residentProfile")));
        mActivity = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        // setup() runs the activity to resumed, but the fragment's background work is still
        // running, so settle waits for it before the fragment is looked up.
        settle();
        // Looking the fragment up in the container gives the instance the activity created, not
        // the one newInstance returned.
        mFragment = (CheckScanStepTwoFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.container_activity_blank_content);
    }

    /** Runs the main looper until the background tasks and what they post are done. */
    static void settle() throws InterruptedException {
        // The executor is declared as a plain Executor; the cast exposes the active count and
        // queue that the loop polls.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            // Idling first lets queued main-thread work start tasks, and the sleep gives worker
            // threads time to run. The loop ends only when no task is active or queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
        // A last idle delivers whatever the final background task posted to the main thread, such
        // as the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText field(int id) {
        return mFragment.getView().findViewById(id);
    }

    /** Sets the amount and the check number, taps Submit and returns the dialog then shown. */
    private AlertDialog submit(String amount, String checkNo) throws InterruptedException {
        // Both fields are set before each click, so every submit is judged on fresh values rather
        // than on what an earlier step left.
        field(R.id.check_scanning_step_two_amount_value).setText(amount);
        field(R.id.check_scanning_step_two_checkno_value).setText(checkNo);
        mFragment.getView().findViewById(R.id.btn_fragment_checkscan_step_two_submit).performClick();
        settle();
        // The cast assumes the newest dialog is an AppCompat AlertDialog, as every dialog these
        // tests read is.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // Reads the dialog's standard message view, so it works only for dialogs built with a
        // message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void tap(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        // Settling after the click lets the dialog close and any follow-up finish before the next
        // submit.
        settle();
    }

    @Test
    public void amountIsCheckedAgainstTheAverageDeposit() throws Exception {
        start();
        // average of 900, 1000 and 1100 is 1000
        AlertDialog zero = submit("0", "517");
        // A zero amount gets a single OK button, placed as the negative button, and no visible
        // positive button.
        assertEquals(mActivity.getString(R.string.checkscan_zero_amount), message(zero));
        assertEquals(mActivity.getString(R.string.ok), zero.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(zero.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        tap(zero, DialogInterface.BUTTON_NEGATIVE);

        // 750 is 75% of the 1000 average and is reported as much lower.
        AlertDialog low = submit("750", "517");
        assertEquals("The amount $750.00 is much lower than your average deposit. Is the amount correct?", message(low));
        tap(low, DialogInterface.BUTTON_NEGATIVE);

        // 1250.01 is just over 125% of the average and is reported as much higher, formatted with
        // a thousands separator and two decimals.
        AlertDialog high = submit("1250.01", "517");
        assertEquals("The amount $1,250.01 is much higher than your average deposit. Is the amount correct?", message(high));
        tap(high, DialogInterface.BUTTON_NEGATIVE);
        // After all three dialogs are closed with the negative button, the portal still holds only
        // the three seeded deposits.
        assertEquals(3, mPortal.state().getJSONArray("deposits").length());

        // With no deposits there is no average, so a fresh start shows the general amount
        // confirmation instead.
        setDeposits();
        start();
        AlertDialog noAverage = submit("980.25", "517");
        assertEquals(mActivity.getString(R.string.checkscan_confirm_amount_message), message(noAverage));
    }

    @Test
    public void submitStopsOnMissingOrWrongFields() throws Exception {
        start();
        // An empty check number is named in the missing-information question, which still offers
        // to submit anyway.
        AlertDialog missing = submit("980.25", "");
        assertEquals("The following information is missing: Check number. Do you want to submit the check anyway?",
                message(missing));
        tap(missing, DialogInterface.BUTTON_NEGATIVE);

        // a transit in the MICR must be digits only, or five digits, '-' and three digits
        field(R.id.check_scanning_step_two_MICR_value).setText("<000517< :02100=002: 88120455<");
        AlertDialog micr = submit("980.25", "517");
        assertEquals(mActivity.getString(R.string.checkscan_micr_validation_failed_confirmation), message(micr));
        tap(micr, DialogInterface.BUTTON_NEGATIVE);
        field(R.id.check_scanning_step_two_MICR_value).setText("<000517< :021000021: 88120455<");

        // passes mod 10, but is 12 long
        field(R.id.check_scanning_step_two_transitno_value).setText("021000021000");
        // The 12-digit transit passes mod 10, so only the length rule can produce this message.
        assertEquals(mActivity.getString(R.string.checkscan_transit_length_message), message(submit("980.25", "517")));
        field(R.id.check_scanning_step_two_transitno_value).setText("021000021");

        // the account's own message, then the general one, not the transit's from before
        field(R.id.check_scanning_step_two_account_value).setText("8812-04A5");
        submit("980.25", "517");
        // Shown dialogs are kept in the order they were shown, so the last two are the account's
        // own message followed by the general one.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("The account number contains characters that are not allowed: A",
                message(shown.get(shown.size() - 2)));
        assertEquals(mActivity.getString(R.string.checkscan_please_enter_details_correctly),
                message(shown.get(shown.size() - 1)));
        // None of the failed checks reached the portal's deposit list.
        assertEquals(3, mPortal.state().getJSONArray("deposits").length());
    }

    @Test
    public void aMissingFrontImageAndAFailedSubmitStillEndTheProgress() throws Exception {
        // An empty front image must not leave a progress dialog open, and the back image is still
        // decoded to its full 1700 width.
        start("");
        assertNull(mActivity.mProgressDialog);
        assertEquals(1700, mFragment.mBackImageBitmap.getWidth());

        // The deposit route is replaced by one that refuses with 503; the test expects the
        // refusal's text in the dialog and the progress dialog closed again.
        mPortal.route("POST", "checkdeposits", (body, query) -> {
            throw new PortalServer.Refusal(503, "Deposits are paused for maintenance.");
        });
        try {
            assertEquals("Deposits are paused for maintenance.", message(submit("980.25", "517")));
            assertNull(mActivity.mProgressDialog);
        } finally {
            // Re-registering the check routes keeps the replacement from reaching later tests that
            // share the same portal.
            CheckPortal.register(mPortal);
        }
    }

    @Test
    public void mod10AndMoneyFilterRules() {
        CheckScanStepTwoFragment fragment = new CheckScanStepTwoFragment();
        // A valid number fails once its last digit changes, an 8-digit number fails, and the
        // five-digits '-' three-digits form passes.
        assertTrue(fragment.IsMod10Valid("021000021"));
        assertFalse(fragment.IsMod10Valid("021000022"));
        assertFalse(fragment.IsMod10Valid("02100002"));
        assertTrue(fragment.IsMod10Valid("12345-678"));

        // filter follows the InputFilter contract: it returns the source to keep the typed text,
        // or "" to reject it.
        CheckScanStepTwoFragment.MoneyValueFilter filter = new CheckScanStepTwoFragment.MoneyValueFilter();
        // "4" typed after "12.3" becomes the second decimal, so it is kept.
        assertEquals("4", filter.filter("4", 0, 1, new SpannableStringBuilder("12.3"), 4, 4).toString());
        // "5" after "12.34" would make a third decimal, so it is rejected.
        assertEquals("", filter.filter("5", 0, 1, new SpannableStringBuilder("12.34"), 5, 5).toString());
        // "7" inserted at position 1 lands in the whole part, so the existing two decimals do not
        // block it.
        assertEquals("7", filter.filter("7", 0, 1, new SpannableStringBuilder("12.34"), 1, 1).toString());
        // Pasting ".456" after "12" would give three decimals and is rejected whole; a letter is
        // rejected outright.
        assertEquals("", filter.filter(".456", 0, 4, new SpannableStringBuilder("12"), 2, 2).toString());
        assertEquals("", filter.filter("a", 0, 1, new SpannableStringBuilder("12"), 2, 2).toString());
    }
}
