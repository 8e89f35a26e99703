package com.evremex.systems.rentcafe.resident.kettler.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.CheckImageSingleton;
import com.evremex.systems.rentcafe.resident.kettler.stubs.ShadowDeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 5: capturing a check. The screen is a landscape 1920x1080 phone, as the capture runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xxhdpi",
        shadows = {ShadowDeviceCamera.class, ShadowDeviceCamera.PreviewSurface.class})
public class CheckScanActivityTest {

    @Test
    public void bothSidesCapturedGiveTwoBase64JpegsAndResultOk() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CheckImageSingleton images = CheckImageSingleton.getInstance();
        images.setFrontImage("");
        images.setBackImage("");
        CheckScanActivity activity = Robolectric.buildActivity(CheckScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.capture_check_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.capture_check_back_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        for (String image : new String[]{images.getFrontImage(), images.getBackImage()}) {
            byte[] jpeg = Base64.decode(image, Base64.DEFAULT);
            assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
            assertEquals(1700, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        }
    }

    @Test
    public void deniedPermissionShowsDialogAndOkFinishes() {
        CheckScanActivity activity = Robolectric.buildActivity(CheckScanActivity.class).setup().get();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.camera_permission), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
