package com.evremex.systems.rentcafe.resident.kettler.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.evremex.systems.rentcafe.resident.kettler.R;

/**
 * Asks the user to rate the app in the store.
 */
public class PropertyRatingReview {

    /**
     * Shows the rate-us dialog. Rate opens the app's store page; Not now only closes it.
     *
     * @param cancelable whether back or a touch outside may close the dialog without a choice
     */
    public static void showRateUsDialog(final Activity activity, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.common_rate_us_title)
                .setMessage(R.string.common_rate_us_message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.common_rate_us_rate, (dialog, which) -> {
                    // The store is not part of this project; without an app for the link nothing opens.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        Common.logException(e);
                    }
                })
                .setNegativeButton(R.string.common_rate_us_not_now, null)
                .show();
    }
}
