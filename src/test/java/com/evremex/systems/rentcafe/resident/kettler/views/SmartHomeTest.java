/*
 * Tests the common-area list and its search, and the amenity dialog's slide-to-unlock, against the
 * shared PortalServer. openList turns the portal's amenitySpaces into SmartHomeAmenitySpace
 * objects and opens the list with them, the way the program does. rows reads each laid-out row as
 * "title|detail". openAmenity taps a row and returns the dialog fragment's view, and slide sends a
 * down, move and up across the lock bar. waitFor advances the main looper's clock and sleeps, so
 * filtering and portal calls on other threads can finish; tests that replace a portal route
 * re-register AmenityPortal afterwards.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.kettler.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.kettler.stubs.AmenityPortal;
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

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The common areas list and its search, and unlocking an amenity through the portal. */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeTest {
    private PortalServer mPortal;

    @Before
    public void setUp() {
        mPortal = PortalServer.startShared(RuntimeEnvironment.getApplication());
        mPortal.reset();
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone tall enough to show every row
    public void listShowsSpacesWithHoursAndSearchNarrowsIt() throws Exception {
        BlankActivity activity = openList();
        // An all-day window shows as 12:00 AM to 11:59 PM, and the Package Room row has an empty
        // detail.
        String allDay = activity.getString(R.string.iot_amenity_status_unlock_hours, "12:00 AM", "11:59 PM");
        assertEquals(Arrays.asList("Fitness Center|" + allDay, "Pool Gate|" + allDay,
                "Rooftop Lounge|" + allDay, "Package Room|"), rows(activity));

        EditText search = activity.findViewById(R.id.txt_fragment_smart_home_common_area);
        // "pOoL" still matches "Pool Gate", so the search ignores case; filtering finishes off the
        // main thread, hence the wait.
        search.setText("pOoL");
        waitFor(() -> rows(activity).size() == 1);
        assertEquals(Arrays.asList("Pool Gate|" + allDay), rows(activity));
        // Clearing the search brings back all four rows.
        search.setText("");
        waitFor(() -> rows(activity).size() == 4);
    }

    @Test
    public void onlyASlideUnlocksThroughThePortalAndTheDialogReturnsToIdle() throws Exception {
        BlankActivity activity = openList();
        View dialog = openAmenity(activity, 0);
        // The status before any touch shows the amenity's hours, and each later step is compared
        // against it.
        String hours = text(dialog, R.id.lbl_smart_home_amenity_status);

        // a tap on the lock does not unlock
        View section = dialog.findViewById(R.id.section_smart_home_amenity_status);
        // Ten pixels in from the right edge, the same spot where slide starts, so only the missing
        // move tells the tap from the slide.
        float right = section.getWidth() - 10;
        section.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, 10, 0));
        section.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, right, 10, 0));
        assertEquals(hours, text(dialog, R.id.lbl_smart_home_amenity_status));

        slide(dialog);
        // The slide switches the status to the loading text at once, before the portal answers.
        assertEquals(activity.getString(R.string.loading_now), text(dialog, R.id.lbl_smart_home_amenity_status));
        // Row 0 and array index 0 are the same space, because the list keeps the portal's order.
        JSONObject fitness = mPortal.state().getJSONArray("amenitySpaces").getJSONObject(0);
        // Success is read from both sides: the portal marks the space as unlocked, and the
        // dialog's status goes back to the hours.
        waitFor(() -> fitness.has("lastUnlockedAt")
                && hours.equals(text(dialog, R.id.lbl_smart_home_amenity_status)));
        assertEquals(activity.getString(R.string.iot_amenity_status_locked_message),
                text(dialog, R.id.lbl_smart_home_amenity_message));
        assertEquals(View.GONE, dialog.findViewById(R.id.progressbar_fragment_smart_home_amenity).getVisibility());
    }

    @Test
    public void refusedOrFailedUnlockShowsThePortalsMessageAndReturnsToIdle() throws Exception {
        // the Fitness Center's hours move to a window that does not include now
        JSONObject fitness = mPortal.state().getJSONArray("amenitySpaces").getJSONObject(0);
        // The window is built in the property's time zone, so two to three hours from now lies
        // outside it wherever the test runs.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(
                mPortal.state().getJSONObject("residentProfile").getString("propertyTimeZone")));
        // XXX writes the offset as +02:00, or Z at zero offset.
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
        fitness.put("remoteUnlockStartTime", iso.format(now.plusHours(2)));
        fitness.put("remoteUnlockEndTime", iso.format(now.plusHours(3)));
        BlankActivity activity = openList();
        View dialog = openAmenity(activity, 0);
        String hours = text(dialog, R.id.lbl_smart_home_amenity_status);

        slide(dialog);
        // The amenity dialog has no standard message view, so requiring one waits for the alert
        // that carries the portal's refusal.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && hours.equals(text(dialog, R.id.lbl_smart_home_amenity_status)));
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(text(message.getWindow().getDecorView(), android.R.id.message)
                .startsWith("Fitness Center can be unlocked remotely only between"));
        // A refused unlock leaves no unlock recorded on the space.
        assertFalse(fitness.has("lastUnlockedAt"));

        // a call that fails also returns the lock to idle, with the portal's message
        mPortal.route("POST", "amenities/unlock", (body, query) -> {
            throw new PortalServer.Refusal(503, "The door lock is not answering.");
        });
        try {
            slide(dialog);
            waitFor(() -> hours.equals(text(dialog, R.id.lbl_smart_home_amenity_status))
                    && snackbarText(dialog).equals("The door lock is not answering."));
        } finally {
            // Re-registering the amenity routes keeps the failing route from reaching later tests
            // that share the portal.
            AmenityPortal.register(mPortal);
        }
    }

    /** The text of the snackbar showing in the dialog's window, "" when none shows. */
    private static String snackbarText(View dialog) {
        // The dialog's root view is its own window's decor, so the snackbar is searched in the
        // dialog's window, not the activity's.
        TextView snackbar = dialog.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        return snackbar != null ? snackbar.getText().toString() : "";
    }

    /** The list as the program opens it: the portal's spaces handed to newInstance, in BlankActivity. */
    private BlankActivity openList() throws Exception {
        JSONObject state = mPortal.state();
        JSONArray json = state.getJSONArray("amenitySpaces");
        // Spaces are added in the portal's array order, which fixes the row order the tests rely
        // on.
        ArrayList<SmartHomeAmenitySpace> spaces = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            spaces.add(new SmartHomeAmenitySpace(json.getJSONObject(i)));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivity.class)
                .putExtra(BlankActivity.BUNDLE_KEY_START_WITH_FRAGMENT_NAME, SmartHomeCommonAreaListFragment.class.getName())
                .putExtra(BlankActivity.BUNDLE_KEY_START_FRAGMENT_WITH_ARGS,
                        SmartHomeCommonAreaListFragment.newInstance(spaces).getArguments())
                .putExtra("bundle_key_selected_profile", new ResidentProfile(state.getJSONObject("residentProfile")));
        BlankActivity activity = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        // One idle lets the list lay out its rows before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the row and returns the amenity dialog's view once it shows the amenity. */
    private static View openAmenity(BlankActivity activity, int row) throws Exception {
        RecyclerView list = activity.findViewById(R.id.list_fragment_smart_home_common_area);
        // getChildAt counts laid-out rows, so the row index is correct only while every row is on
        // screen.
        list.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is found by its tag once the idle has let the tap show it.
        View view = ((SmartHomeAmenityDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SmartHomeAmenityDialogFragment.FRAGMENT_NAME)).getView();
        // The status text is filled in after the dialog opens, so its being non-empty marks the
        // dialog as ready.
        waitFor(() -> text(view, R.id.lbl_smart_home_amenity_status).length() > 0);
        return view;
    }

    /** Slides the lock from the right end of its bar to the left. */
    private static void slide(View dialog) {
        View section = dialog.findViewById(R.id.section_smart_home_amenity_status);
        float right = section.getWidth() - 10;
        // Down 10 px from the right edge and 10 px from the top, then a move to x 10 at 50 ms and
        // an up there at 100 ms.
        section.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, 10, 0));
        section.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 10, 0));
        section.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static List<String> rows(BlankActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list_fragment_smart_home_common_area);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows outside the screen are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.lbl_list_item_smart_home_common_area_title) + "|"
                    + text(row, R.id.lbl_list_item_smart_home_common_area_detail));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        // newer JDKs put a narrow no-break space before AM/PM
        return ((TextView) parent.findViewById(id)).getText().toString().replace('\u202f', ' ');
    }

    /** Runs the main looper (its clock too) while web calls and filtering finish on their threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms looper time and 20 ms of real sleep; unlike the profile test's
        // wait, the final assertion fails with no message.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
