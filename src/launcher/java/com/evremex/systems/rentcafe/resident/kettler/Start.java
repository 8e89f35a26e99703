/*
 * Launches one screen of the app inside BlankActivity under Robolectric, waits until it stops
 * changing and prints the texts it shows. start picks the screen from the "screen" system property
 * and builds that screen's fragment arguments from the portal JSON. startBlank packs them into the
 * launching intent and settles the activity. For check-scan, capture hands control to
 * CheckScanActivity with the intent the screen asked for, then returns its result in the order the
 * system uses. settle and the printing both read snapshots from shownTexts, whose depth-first walk
 * in collect fixes the order of the printed texts.
 */
package com.evremex.systems.rentcafe.resident.kettler;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.kettler.classes.CheckImageSingleton;
import com.evremex.systems.rentcafe.resident.kettler.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.kettler.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.kettler.stubs.PortalServer;
import com.evremex.systems.rentcafe.resident.kettler.stubs.ShadowDeviceCamera;
import com.evremex.systems.rentcafe.resident.kettler.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.kettler.views.CheckScanActivity;
import com.evremex.systems.rentcafe.resident.kettler.views.CheckScanStepOneFragment;
import com.evremex.systems.rentcafe.resident.kettler.views.ProfileFragment;
import com.evremex.systems.rentcafe.resident.kettler.views.SmartHomeCommonAreaListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one screen of the app as the rest of the app would, with Robolectric as the host:
 * mvn -q test -Dtest=Start -Dscreen=profile|common-areas|check-scan
 * It starts the portal stand-in, opens the screen, lets its web calls finish and prints the texts
 * it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCamera.class, ShadowDeviceCamera.PreviewSurface.class})
public class Start {
    // Robolectric's application for this test, used as the context for intents, strings and the
    // permission grant.
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // This JSON is read here only for "residentProfile" (in startBlank) and "amenitySpaces";
        // getJSONObject and getJSONArray throw JSONException when the key they need is missing.
        JSONObject data = PortalServer.startShared(mApp).state();
        // Without -Dscreen the profile screen is shown.
        String screen = System.getProperty("screen", "profile");
        Activity activity;
        if (screen.equals("profile")) {
            activity = startBlank(data, ProfileFragment.class, new Bundle(), mApp.getString(R.string.menu_profile)).get();
        } else if (screen.equals("common-areas")) {
            ArrayList<SmartHomeAmenitySpace> spaces = new ArrayList<>();
            JSONArray array = data.getJSONArray("amenitySpaces");
            // Each entry becomes one SmartHomeAmenitySpace in array order; an entry that is not an
            // object makes getJSONObject throw.
            for (int i = 0; i < array.length(); i++) {
                spaces.add(new SmartHomeAmenitySpace(array.getJSONObject(i)));
            }
            // The fragment from newInstance is thrown away and only its arguments are kept, so
            // BlankActivity builds the fragment by class name with the same bundle the factory
            // sets.
            activity = startBlank(data, SmartHomeCommonAreaListFragment.class,
                    SmartHomeCommonAreaListFragment.newInstance(spaces).getArguments(), mApp.getString(R.string.iot_common_area_title)).get();
        } else if (screen.equals("check-scan")) {
            // Granted before the screen starts, so any permission check it makes finds CAMERA
            // already granted.
            shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
            // a 1920x1080 phone, turned to landscape while the capture runs
            RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
            ActivityController<BlankActivity> controller = startBlank(data, CheckScanStepOneFragment.class,
                    new Bundle(), mApp.getString(R.string.menu_checkscan));
            activity = controller.get();
            System.out.println("=== start screen shows:");
            shownTexts(activity).forEach(System.out::println);
            // The click is expected to start the capture with startActivityForResult; capture
            // takes that pending request next.
            activity.findViewById(R.id.btn_fragment_checkscan_step_one_capture).performClick();
            capture(controller);
            // The casts assume the image view holds a BitmapDrawable: another drawable type throws
            // ClassCastException, and a missing drawable throws NullPointerException.
            Bitmap front = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.check_image)).getDrawable()).getBitmap();
            System.out.println("Review shows the front image: " + front.getWidth() + "x" + front.getHeight());
        } else {
            throw new IllegalArgumentException("Unknown screen " + screen);
        }
        // For check-scan this second listing shows the screen after the capture result came back,
        // following the listing of the start screen above.
        System.out.println("=== " + screen + " shows:");
        for (String text : shownTexts(activity)) {
            System.out.println(text);
        }
    }

    // Puts the fragment class name, its arguments, the title and a ResidentProfile built from the
    // JSON into the intent. setup then runs create, start and resume and makes the activity
    // visible, and settling before returning lets callers see the screen after its pending web
    // calls.
    private ActivityController<BlankActivity> startBlank(JSONObject data, Class<?> fragment, Bundle args, String title) throws Exception {
        Intent intent = new Intent(mApp, BlankActivity.class)
                .putExtra(BlankActivity.BUNDLE_KEY_START_WITH_FRAGMENT_NAME, fragment.getName())
                .putExtra(BlankActivity.BUNDLE_KEY_START_FRAGMENT_WITH_ARGS, args)
                .putExtra(BlankActivity.BUNDLE_KEY_FRAGMENT_TITLE, title)
                .putExtra("bundle_key_selected_profile", new ResidentProfile(data.getJSONObject("residentProfile")));
        ActivityController<BlankActivity> controller = Robolectric.buildActivity(BlankActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /**
     * Photographs the front, then the back of a check with the camera stand-in in the capture that
     * the start screen started, and hands its result back as the system would.
     */
    private void capture(ActivityController<BlankActivity> controller) throws Exception {
        // Takes and removes the request the start screen sent, and throws if none was started for
        // a result. The same intent goes to receiveResult below so the result matches that
        // request.
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The caller is paused, stopped and its state is saved, as happens while another activity
        // covers it.
        controller.pause().stop().saveInstanceState(new Bundle());
        // Qualifiers are global, so they are changed before the capture activity is built and
        // inflated in landscape, and reset below before the caller restarts.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-xxhdpi");
        ActivityController<CheckScanActivity> camera = Robolectric.buildActivity(CheckScanActivity.class, request).setup();
        settle(camera.get());
        // Front first, then back; each click is settled before the next so the work it starts can
        // finish.
        camera.get().findViewById(R.id.capture_check_button).performClick();
        settle(camera.get());
        camera.get().findViewById(R.id.capture_check_back_button).performClick();
        settle(camera.get());
        System.out.println("Capture result code: " + shadowOf(camera.get()).getResultCode()
                + " (RESULT_OK = " + Activity.RESULT_OK + ")");
        System.out.println("Front image: " + size(CheckImageSingleton.getInstance().getFrontImage()));
        System.out.println("Back image: " + size(CheckImageSingleton.getInstance().getBackImage()));
        // The result code and intent stay in the shadow after destroy and are read from there
        // below.
        camera.pause().stop().destroy();
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        // restart runs onRestart and onStart only; the result is delivered between that and
        // resume, the order in which the system calls onActivityResult.
        controller.restart();
        shadowOf(controller.get()).receiveResult(request, shadowOf(camera.get()).getResultCode(),
                shadowOf(camera.get()).getResultIntent());
        controller.resume();
        settle(controller.get());
    }

    private static String size(String base64) {
        // Base64.decode throws IllegalArgumentException on malformed text; decodeByteArray returns
        // null when the bytes are not an image, and then only the byte count is printed.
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
        // Stops after 5 unchanged snapshots in a row or after 30 rounds. The first round compares
        // against null, so at least 6 rounds (about 0.6 s) run: round 1 leaves same at 0 and
        // rounds 2 to 6 raise it to 5.
        for (int i = 0, same = 0; i < 30 && same < 5; i++) {
            // Advances the looper's clock by 100 ms to run due main-thread work, while the real
            // sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            List<String> texts = shownTexts(activity);
            same = texts.equals(last) ? same + 1 : 0;
            last = texts;
        }
    }

    /**
     * The visible texts of the activity's window and of the dialogs showing on top of it.
     */
    private static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // A finishing activity is marked first, with the result code it set, before any texts of
        // its window.
        if (activity.isFinishing()) {
            texts.add("(finished, result code " + shadowOf(activity).getResultCode() + ")");
        }
        collect(activity.getWindow().getDecorView(), texts);
        // Dialogs come after the window in the order Robolectric recorded them; isShowing drops
        // dismissed ones.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.add("--- dialog:");
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // An EditText is also a TextView, so one with both a hint and text adds "[hint]" and then
        // the text.
        if (view instanceof EditText && ((EditText) view).getHint() != null) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited in index order after their parent, which gives a depth-first list
        // with each parent before its children.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
