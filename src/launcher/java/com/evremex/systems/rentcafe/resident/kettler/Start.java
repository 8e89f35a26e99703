package com.evremex.systems.rentcafe.resident.kettler;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.kettler.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.kettler.classes.CheckImageSingleton;
import com.evremex.systems.rentcafe.resident.kettler.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.kettler.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.kettler.stubs.PortalServer;
import com.evremex.systems.rentcafe.resident.kettler.stubs.ShadowDeviceCamera;
import com.evremex.systems.rentcafe.resident.kettler.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.kettler.views.CheckScanActivity;
import com.evremex.systems.rentcafe.resident.kettler.views.CheckScanStepTwoFragment;
import com.evremex.systems.rentcafe.resident.kettler.views.ProfileFragment;
import com.evremex.systems.rentcafe.resident.kettler.views.SmartHomeCommonAreaListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one screen of the app as the rest of the app would, with Robolectric as the host:
 * mvn -q test -Dtest=Start -Dscreen=profile|common-areas|check-capture|check-review
 * It starts the portal stand-in, opens the screen, lets its web calls finish and prints the texts
 * it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCamera.class, ShadowDeviceCamera.PreviewSurface.class})
public class Start {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        JSONObject data = PortalServer.startShared(mApp).state();
        String screen = System.getProperty("screen", "profile");
        Activity activity;
        if (screen.equals("profile")) {
            activity = startBlank(data, ProfileFragment.class, new Bundle(), mApp.getString(R.string.menu_profile));
        } else if (screen.equals("common-areas")) {
            ArrayList<SmartHomeAmenitySpace> spaces = new ArrayList<>();
            JSONArray array = data.getJSONArray("amenitySpaces");
            for (int i = 0; i < array.length(); i++) {
                spaces.add(new SmartHomeAmenitySpace(array.getJSONObject(i)));
            }
            activity = startBlank(data, SmartHomeCommonAreaListFragment.class,
                    SmartHomeCommonAreaListFragment.newInstance(spaces).getArguments(), mApp.getString(R.string.iot_common_area_title));
        } else if (screen.equals("check-capture")) {
            activity = capture();
        } else if (screen.equals("check-review")) {
            capture();
            // the review runs on a phone held upright again
            RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
            CheckDetail detail = new CheckDetail(data.getJSONObject("scannedCheck"));
            detail.setFrontImagePath(URLEncoder.encode(CheckImageSingleton.getInstance().getFrontImage(), "UTF-8"));
            detail.setBackImagePath(URLEncoder.encode(CheckImageSingleton.getInstance().getBackImage(), "UTF-8"));
            activity = startBlank(data, CheckScanStepTwoFragment.class,
                    CheckScanStepTwoFragment.newInstance(detail, null, null, true, true).getArguments(),
                    mApp.getString(R.string.menu_checkscan_edit_check_details));
        } else {
            throw new IllegalArgumentException("Unknown screen " + screen);
        }
        System.out.println("=== " + screen + " shows:");
        for (String text : shownTexts(activity)) {
            System.out.println(text);
        }
    }

    private Activity startBlank(JSONObject data, Class<?> fragment, Bundle args, String title) throws Exception {
        Intent intent = new Intent(mApp, BlankActivity.class)
                .putExtra(BlankActivity.BUNDLE_KEY_START_WITH_FRAGMENT_NAME, fragment.getName())
                .putExtra(BlankActivity.BUNDLE_KEY_START_FRAGMENT_WITH_ARGS, args)
                .putExtra(BlankActivity.BUNDLE_KEY_FRAGMENT_TITLE, title)
                .putExtra("bundle_key_selected_profile", new ResidentProfile(data.getJSONObject("residentProfile")));
        Activity activity = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    /**
     * Captures the front, then the back of a check with the camera stand-in.
     */
    private Activity capture() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        // a 1920x1080 phone turned to landscape, as the capture screen runs
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-xxhdpi");
        CheckScanActivity activity = Robolectric.buildActivity(CheckScanActivity.class).setup().get();
        settle(activity);
        activity.findViewById(R.id.capture_check_button).performClick();
        settle(activity);
        activity.findViewById(R.id.capture_check_back_button).performClick();
        settle(activity);
        System.out.println("Capture result code: " + shadowOf(activity).getResultCode()
                + " (RESULT_OK = " + Activity.RESULT_OK + ")");
        System.out.println("Front image: " + size(CheckImageSingleton.getInstance().getFrontImage()));
        System.out.println("Back image: " + size(CheckImageSingleton.getInstance().getBackImage()));
        return activity;
    }

    private static String size(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bytes.length + " bytes JPEG" + (bitmap != null ? ", " + bitmap.getWidth() + "x" + bitmap.getHeight() : "");
    }

    /**
     * Runs the main looper until the shown texts stop changing (web calls run on real threads),
     * at most about 3 s.
     */
    private static void settle(Activity activity) throws InterruptedException {
        List<String> last = null;
        for (int i = 0, same = 0; i < 30 && same < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            List<String> texts = shownTexts(activity);
            same = texts.equals(last) ? same + 1 : 0;
            last = texts;
        }
    }

    /**
     * The visible texts of the activity's window and of a dialog showing on top of it.
     */
    private static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        if (activity.isFinishing()) {
            texts.add("(finished, result code " + shadowOf(activity).getResultCode() + ")");
        }
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("--- dialog:");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText && ((EditText) view).getHint() != null) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
