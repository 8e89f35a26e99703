package com.evremex.systems.rentcafe.resident.kettler.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows a cloud message on the activity it belongs to. The push service that receives the
 * messages is not part of this project; it hands each one over as the local broadcast
 * "current_activity_intent_filter" with the extras "title" (may be empty) and "message".
 */
public class CloudMessageBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";

    private final Activity mActivity;

    public CloudMessageBroadcastReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        if (message == null || message.length() == 0) {
            return;
        }
        Common.createInformationDialog(mActivity, intent.getStringExtra(EXTRA_TITLE), message);
    }
}
