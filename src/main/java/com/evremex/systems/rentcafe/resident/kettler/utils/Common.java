package com.evremex.systems.rentcafe.resident.kettler.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.kettler.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.kettler.views.BlankActivity;

/**
 * Shared constants, types and helpers of the screens. Every helper accepts a null activity and
 * then does nothing, because background tasks may call them after their fragment was detached.
 */
public class Common {
    private static final String TAG = "Resident";

    public static final boolean IS_QA = false;

    /**
     * Idle time after which the session ends.
     */
    private static final long INACTIVITY_LIMIT_MS = 15 * 60 * 1000;
    /**
     * Time of the last inactivity check, 0 before the first one.
     */
    private static long sLastActiveTime = 0;

    public enum WebServiceErrorCode {
        NO_ERROR,
        TIMEOUT_ERROR,
        CERTIFICATE_ERROR
    }

    public enum AnalyticsContentType {
        Settings,
        Registration
    }

    public enum ProfilePMEmailDigest {
        None,
        Daily,
        Weekly
    }

    public enum ProfileUBStatementType {
        Unknown,
        Paper,
        Email,
        Portal
    }

    /**
     * A fragment implements this to get the back press before its activity. Returning true
     * consumes it.
     */
    public interface OnBackClickListener {
        boolean onBackClicked();
    }

    /**
     * Told when an amenity space changed, e.g. after it was unlocked.
     */
    public interface SmartHomeAmenityCallback {
        void onSmartHomeAmenityUpdated(SmartHomeAmenitySpace amenity);
    }

    /**
     * Ends the session through timeoutLogout when the app has been idle longer than the limit
     * since the last check; otherwise records now as the last active time.
     */
    public static void checkUserInactivity(Activity activity) {
        if (activity == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (sLastActiveTime > 0 && now - sLastActiveTime > INACTIVITY_LIMIT_MS) {
            timeoutLogout(activity);
        } else {
            sLastActiveTime = now;
        }
    }

    /**
     * Tells the user that the session has ended and closes the screen. The next check starts a
     * new session.
     */
    public static void timeoutLogout(Activity activity) {
        if (activity == null) {
            return;
        }
        sLastActiveTime = 0;
        Toast.makeText(activity, R.string.common_session_ended, Toast.LENGTH_LONG).show();
        activity.finish();
    }

    public static void setCustomTitle(Activity activity, String title) {
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setTitle(title);
        }
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Exception", throwable);
    }

    /**
     * Makes and shows a plain loading dialog: a spinner and the loading text.
     *
     * @return the shown dialog, or null when there is no activity to show it on
     */
    public static Dialog showLoadingDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(R.string.loading);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.show();
        return dialog;
    }

    /**
     * Shows the BlankActivity's progress dialog; other activities keep none.
     */
    public static void showProgressDialog(Activity activity) {
        if (activity instanceof BlankActivity) {
            ((BlankActivity) activity).showProgressDialog();
        }
    }

    public static void hideProgressDialog(Activity activity) {
        if (activity instanceof BlankActivity) {
            ((BlankActivity) activity).hideProgressDialog();
        }
    }

    /**
     * Shows a dialog with the message and an OK button; the title only when it is not empty.
     */
    public static void createInformationDialog(Activity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * @return the profile the BlankActivity holds, or a new profile for any other activity
     */
    public static ResidentProfile getResidentProfile(Activity activity) {
        if (activity instanceof BlankActivity && ((BlankActivity) activity).getResidentProfile() != null) {
            return ((BlankActivity) activity).getResidentProfile();
        }
        return new ResidentProfile();
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * The analytics service is not part of this project, so the content view is only logged.
     */
    public static void logAnalyticContentView(Activity activity, String screenName, String contentType) {
        Log.i(TAG, "Content view: " + screenName + " (" + contentType + ")");
    }

    /**
     * A dialog telling that the portal's certificate could not be verified. Continue runs the
     * retry; Cancel only closes it.
     *
     * @return the dialog, not yet shown, or null without an activity
     */
    public static AlertDialog getInvalidCertificateAlertDialog(Activity activity, final Runnable retry) {
        if (activity == null) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.common_certificate_title)
                .setMessage(R.string.common_certificate_message)
                .setPositiveButton(R.string.common_continue, (dialog, which) -> retry.run())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Tints the view's background with the color, or sets the color as its background when it
     * has none.
     */
    public static void updateDrawableBackgroundColor(View view, int color) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background == null) {
            view.setBackgroundColor(color);
            return;
        }
        background = DrawableCompat.wrap(background.mutate());
        DrawableCompat.setTint(background, color);
        view.setBackground(background);
    }
}
