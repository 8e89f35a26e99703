/*
 * Drives the check scan under Robolectric, with a shared PortalServer answering the web services
 * and the ShadowDeviceCamera shadows in place of the device camera. The long test runs
 * BlankActivity hosting CheckScanStepOneFragment; capture() plays each round trip through
 * CheckScanActivity and returns the review fragment, and the portal state's "deposits" array
 * records what was submitted. The other two tests start CheckScanActivity alone for the capture
 * screen and for a denied camera permission. The helpers shows and tap read and press dialogs;
 * settle comes from CheckScanStepTwoFragmentTest and is called after every action so posted work
 * finishes before assertions.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import static com.evremex.systems.rentcafe.resident.kettler.views.CheckScanStepTwoFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.CheckImageSingleton;
import com.evremex.systems.rentcafe.resident.kettler.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.kettler.stubs.PortalServer;
import com.evremex.systems.rentcafe.resident.kettler.stubs.ShadowDeviceCamera;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The check scan from its start screen: capture, review, retake, discard and a check typed by
 * hand. The screen is a landscape 1920x1080 phone, as the capture runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xxhdpi",
        shadows = {ShadowDeviceCamera.class, ShadowDeviceCamera.PreviewSurface.class})
public class CheckScanActivityTest {
    // MICR text typed into the review; the test decodes what the portal received as Base64 and
    // expects this same text back.
    private static final String MICR = "<001004< :01100-001: 4567890123<";

    @Test
    public void startScreenCapturesReviewsRetakesDiscardsAndSubmits() throws Exception {
        // The server is shared across tests, so reset() restores its state first; after reset the
        // deposits array holds three entries, as the discard check relies on.
        PortalServer portal = PortalServer.startShared(RuntimeEnvironment.getApplication());
        portal.reset();
        // The live array in the portal state: a submission is appended to it, so the new check
        // lands at index 3.
        JSONArray deposits = portal.state().getJSONArray("deposits");
        // The camera permission is granted up front so CheckScanActivity does not stop at the
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivity.class)
                .putExtra(BlankActivity.BUNDLE_KEY_START_WITH_FRAGMENT_NAME, CheckScanStepOneFragment.class.getName())
                .putExtra("bundle_key_selected_profile", new ResidentProfile(portal.state().getJSONObject("residentProfile")));
        ActivityController<BlankActivity> controller = Robolectric.buildActivity(BlankActivity.class, intent).setup();
        BlankActivity activity = controller.get();

        // The capture button starts CheckScanActivity for a result, the request that capture()
        // picks up.
        activity.findViewById(R.id.btn_fragment_checkscan_step_one_capture).performClick();
        CheckScanStepTwoFragment review = capture(controller);
        // After this first capture, the review shows the dialog asking for the details to be
        // entered by hand.
        assertTrue(shows(activity.getString(R.string.checkscan_please_enter_manually)));

        // Retake opens the capture again, and the new pair reaches a new review
        CheckImageSingleton.getInstance().setFrontImage("");
        // Clearing both stored images means the retaken review can only show images from the new
        // capture.
        CheckImageSingleton.getInstance().setBackImage("");
        review.getView().findViewById(R.id.btn_fragment_checkscan_step_two_retake).performClick();
        settle();
        CheckScanStepTwoFragment retaken = capture(controller);
        // Retake must end in a new review fragment, not the earlier one reused.
        assertNotSame(review, retaken);

        retaken.getView().findViewById(R.id.check_scanning_step_two_discard_check).performClick();
        settle();
        // Confirming the discard returns to step one without posting anything, so the portal still
        // has three deposits.
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content)
                instanceof CheckScanStepOneFragment);
        assertEquals(3, deposits.length());

        activity.findViewById(R.id.btn_fragment_checkscan_step_one_capture).performClick();
        CheckScanStepTwoFragment typed = capture(controller);
        int[] fields = {R.id.check_scanning_step_two_MICR_value, R.id.check_scanning_step_two_amount_value,
                R.id.check_scanning_step_two_checkno_value, R.id.check_scanning_step_two_transitno_value,
                R.id.check_scanning_step_two_account_value};
        // Values line up with fields by index: MICR, amount, check number, transit number, account
        // number.
        String[] values = {MICR, "1275", "1004", "011000015", "4567890123"};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) typed.getView().findViewById(fields[i])).setText(values[i]);
        }
        typed.getView().findViewById(R.id.btn_fragment_checkscan_step_two_submit).performClick();
        settle();

        // The amount 1275 is confirmed formatted as $1,275.00.
        assertTrue(shows("Your check of $1,275.00 has been submitted for deposit."));
        JSONObject sent = deposits.getJSONObject(3);
        assertEquals(MICR, new String(Base64.decode(sent.getString("MICR"), Base64.DEFAULT)));
        assertEquals("4567890123", sent.getString("accountNo"));
        // The back image path is sent as the UTF-8 URL-encoded form of the image kept in
        // CheckImageSingleton.
        assertEquals(URLEncoder.encode(CheckImageSingleton.getInstance().getBackImage(), "UTF-8"),
                sent.getString("backImagePath"));
        // Pressing OK on the confirmation finishes the activity.
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captureShowsThePreviewRetriesAFailedPictureAndHearsMessagesOnlyWhileStarted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // CheckScanActivity started alone, with no request extras.
        ActivityController<CheckScanActivity> controller = Robolectric.buildActivity(CheckScanActivity.class).setup();
        CheckScanActivity activity = controller.get();
        settle();
        // the camera has no continuous focus, and still shows its preview
        assertNotNull(shadowOf(CheckScanCapturePreview.mCamera).getPreviewDisplay());

        // a picture wider than the screen cannot be cropped; it may be taken again
        Path wide = Files.createTempFile("wide", ".jpg");
        // Writes a 1700x300 JPEG to a temporary file for the next capture.
        try (OutputStream out = Files.newOutputStream(wide)) {
            Bitmap.createBitmap(1700, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The property is set only around this one capture click and cleared in finally, so later
        // captures do not see this file.
        System.setProperty("camera.image", wide.toString());
        try {
            activity.findViewById(R.id.capture_check_button).performClick();
            settle();
        } finally {
            System.clearProperty("camera.image");
            Files.delete(wide);
        }
        // No back button means the capture stayed on the front picture; the next click, without
        // the property, gets past it.
        assertNull(activity.findViewById(R.id.capture_check_back_button));
        activity.findViewById(R.id.capture_check_button).performClick();
        settle();
        assertNotNull(activity.findViewById(R.id.capture_check_back_button));

        // Same check as the BlankActivityTest broadcast test, filtered to this activity by its
        // showsMessage helper.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.sendBroadcast(new Intent("current_activity_intent_filter").putExtra("message", "Water is off."));
        settle();
        assertTrue(BlankActivityTest.showsMessage(activity, "Water is off."));
        controller.pause().stop();
        broadcasts.sendBroadcast(new Intent("current_activity_intent_filter").putExtra("message", "Pool closed."));
        settle();
        assertFalse(BlankActivityTest.showsMessage(activity, "Pool closed."));
    }

    @Test
    public void deniedPermissionShowsDialogWithAVisibleOkThatFinishes() {
        CheckScanActivity activity = Robolectric.buildActivity(CheckScanActivity.class).setup().get();
        // A denied camera result must show the camera-permission dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.camera_permission), shadowOf(dialog).getMessage().toString());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // the dialog is white
        assertNotEquals(Color.WHITE, ok.getCurrentTextColor());
        ok.performClick();
        // Idling runs the work the OK click posted, after which the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Photographs the front and back in the capture that the start screen started, hands its result
     * back as the system would, and returns the review then shown with both images.
     */
    private static CheckScanStepTwoFragment capture(ActivityController<BlankActivity> controller) throws Exception {
        BlankActivity activity = controller.get();
        // Takes the Intent that BlankActivity started for a result; pause, stop and
        // saveInstanceState then move the caller to the background as the system would.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause().stop().saveInstanceState(new Bundle());
        // Built from that same Intent, the camera screen gets the caller's extras.
        ActivityController<CheckScanActivity> camera = Robolectric.buildActivity(CheckScanActivity.class, request).setup();
        settle();
        // The front capture comes first; only then does the back-capture button appear.
        camera.get().findViewById(R.id.capture_check_button).performClick();
        settle();
        camera.get().findViewById(R.id.capture_check_back_button).performClick();
        settle();
        // The camera is closed and the caller restarted, and the camera's result code and Intent
        // are delivered before resume, matching the order in which the system returns a result.
        camera.pause().stop().destroy();
        controller.restart();
        shadowOf(activity).receiveResult(request, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
        controller.resume();
        settle();

        CheckScanStepTwoFragment review = (CheckScanStepTwoFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container_activity_blank_content);
        ImageView image = review.getView().findViewById(R.id.check_image);
        // Both pictures must reach the review 1700 pixels wide: the front in the ImageView and the
        // back in mBackImageBitmap.
        assertEquals(1700, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(1700, review.mBackImageBitmap.getWidth());
        return review;
    }

    private static boolean shows(String message) {
        // Unlike BlankActivityTest.showsMessage, any showing dialog counts, whichever activity it
        // belongs to.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return true;
            }
        }
        return false;
    }

    private static void tap(int button) throws InterruptedException {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }
}
