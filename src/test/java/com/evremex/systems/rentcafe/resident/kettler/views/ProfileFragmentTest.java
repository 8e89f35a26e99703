/*
 * Tests ProfileFragment opened in BlankActivity the way the app opens it, against the shared
 * PortalServer. Each test edits the portal's JSON state, calls start and checks the shown
 * sections, menu, dialogs, toasts or snackbars. Web calls run on real threads, so start and
 * editAndSave poll with waitUntil, which advances the main looper's clock and sleeps until a
 * condition holds or 200 rounds pass. Snackbar texts are collected as they are added to the
 * content view, because a snackbar can be gone before a test looks. editAndSave additionally holds
 * the reload that follows a save on AsyncTask's serial executor until the first snackbar has timed
 * out.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.kettler.stubs.PortalServer;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The resident profile in BlankActivity against the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    /**
     * Used both for strings and as the context of every intent start builds.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private PortalServer mPortal;
    private BlankActivity mActivity;
    /** Every snackbar text shown. */
    private final Set<String> mSnackbarTexts = new HashSet<>();

    @Before
    public void setUp() {
        mPortal = PortalServer.startShared(mApp);
        // Reset runs before each test, so state edits that one test makes before calling start do
        // not leak into the next.
        mPortal.reset();
    }

    @Test
    public void showsTheDataFileResident() throws Exception {
        // The resident is read before start, so the assertions compare against the same JSON the
        // fragment loaded.
        JSONObject resident = mPortal.state().getJSONObject("resident");
        start();

        assertEquals(View.VISIBLE, visibility(R.id.section_fragment_profile_main));
        assertEquals(resident.getString("firstName") + " " + resident.getString("lastName"), text(R.id.section_fragment_profile_name));
        assertEquals(resident.getString("nickName"), text(R.id.section_fragment_profile_nick_name));
        assertEquals(resident.getString("email"), text(R.id.section_fragment_profile_email));
        assertEquals("703-555-0142", text(R.id.section_fragment_profile_phone_1));
        assertEquals("703-555-0187", text(R.id.section_fragment_profile_phone_sms));
        assertEquals(mApp.getString(R.string.text), text(R.id.section_fragment_profile_preferred_method_of_contact));
        assertEquals(mApp.getString(R.string.weekly), text(R.id.section_fragment_profile_bb_email_notification));
        assertEquals("1800 N Oak St, Apt 1412\nArlington, VA 22209", text(R.id.section_fragment_profile_address));
        assertEquals("06/01/2025", text(R.id.section_fragment_profile_lease_from));
        assertEquals("05/31/2026", text(R.id.section_fragment_profile_lease_to));
        // The resident has not chosen a statement type, so the property's default shows
        assertEquals(mApp.getString(R.string.profile_x_ub_statement_email), text(R.id.section_fragment_profile_ub));
        assertEquals("Subaru", text(R.id.section_fragment_profile_vehicle_1_make));
        assertEquals("2015", text(R.id.section_fragment_profile_vehicle_2_year));
        // The third vehicle slot is present but empty, while the no-vehicles label stays hidden
        // because at least one vehicle exists.
        assertEquals("", text(R.id.section_fragment_profile_vehicle_3_make));
        assertEquals(View.GONE, visibility(R.id.lbl_fragment_profile_no_vehicles));
        assertEquals(View.VISIBLE, visibility(R.id.section_fragment_profile_lease));
        assertEquals(View.VISIBLE, visibility(R.id.section_fragment_profile_vehicle));
        assertEquals(View.VISIBLE, visibility(R.id.section_fragment_profile_sms));
        // Both rent sections stay hidden for this resident; the hide-flags test shows them for
        // another country and rent period.
        assertEquals(View.GONE, visibility(R.id.section_fragment_profile_rent));
        assertEquals(View.GONE, visibility(R.id.section_fragment_profile_rent_due));

        // The portal's narrative opens in a dialog
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please keep your phone numbers current so the leasing office can reach you about maintenance visits.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void editRoundTripShowsTheNewValuesAndSnackbars() throws Exception {
        String email = mPortal.state().getJSONObject("resident").getString("email");
        start();

        // The email is passed unchanged, so this save should raise only the general "updated"
        // snackbar.
        editAndSave("Danny", email, "2025550199");
        assertEquals("Danny", text(R.id.section_fragment_profile_nick_name));
        // Phone 3 typed as the ten digits 2025550199 is shown grouped as 202-555-0199.
        assertEquals("202-555-0199", text(R.id.section_fragment_profile_phone_3));
        assertTrue(mSnackbarTexts.contains(mApp.getString(R.string.profile_edit_updated)));
        assertFalse(mSnackbarTexts.contains(mApp.getString(R.string.profile_edit_updated_email)));

        // Clearing the set means the next assertions see only the second save's snackbars.
        mSnackbarTexts.clear();
        // Changing the email should add the email-specific snackbar to the general one.
        editAndSave("Danny", "danny@example.org", "2025550199");
        assertEquals("danny@example.org", text(R.id.section_fragment_profile_email));
        assertTrue(mSnackbarTexts.contains(mApp.getString(R.string.profile_edit_updated)));
        assertTrue(mSnackbarTexts.contains(mApp.getString(R.string.profile_edit_updated_email)));
    }

    @Test
    public void moreOptionOpensTheProfilePageWithItsClickScript() throws Exception {
        String profileUrl = mPortal.state().getJSONObject("resident").getString("profileUrl");
        start();

        // The more option is reached through the activity's menu item, and idling lets its list
        // dialog show.
        shadowOf(mActivity).clickMenuItem(R.id.action_more);
        idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The list offers two options, and early move-out is at index 1.
        assertEquals(2, options.getAdapter().getCount());
        String earlyMoveOut = mApp.getString(R.string.profile_option_early_move_out);
        assertEquals(earlyMoveOut, options.getAdapter().getItem(1));
        // A ListView item click needs a row view, so one is built from the adapter for position 1
        // and clicked with id 1.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        idle();

        WebView webView = mActivity.findViewById(R.id.web_fragment_web_view);
        // The web screen loads the resident's profileUrl and takes the option's name as its title.
        assertEquals(profileUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals(earlyMoveOut, ((TextView) mActivity.findViewById(R.id.txt_fragment_web_view_title)).getText().toString());
        // Robolectric's WebView records loads without rendering them, so onPageFinished is called
        // by hand to make the fragment run its script.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, profileUrl);
        assertEquals("document.getElementById('NotifyMO').click();", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void sectionsFollowTheHideFlagsVehiclesCountryAndSmsPhone() throws Exception {
        JSONObject resident = mPortal.state().getJSONObject("resident");
        // Every hide flag is set, the SMS phone becomes "1" and the vehicles are removed, so each
        // section's fallback can be checked.
        resident.put("hideLeaseInfo", true).put("hideLeaseTerm", true).put("hideVehicleInfo", true)
                .put("hideSMSOption", true).put("smsPhoneNumber", "1").remove("vehicles");
        // A non-default country with a monthly rent and a currency code is what makes the rent and
        // rent-due sections appear.
        mPortal.state().getJSONObject("residentProfile").put("country", "UAE").put("rentPeriod", "Monthly")
                .put("rent", 9500).put("currencyCode", "AED");
        start();

        assertEquals(View.GONE, visibility(R.id.section_fragment_profile_lease));
        assertEquals(View.GONE, visibility(R.id.section_fragment_profile_lease_to));
        assertEquals(View.GONE, visibility(R.id.section_fragment_profile_vehicle));
        assertEquals(View.GONE, visibility(R.id.section_fragment_profile_sms));
        assertEquals(View.VISIBLE, visibility(R.id.lbl_fragment_profile_no_vehicles));
        // An SMS number of "1" shows as empty.
        assertEquals("", text(R.id.section_fragment_profile_phone_sms));
        assertEquals(View.VISIBLE, visibility(R.id.section_fragment_profile_rent_due));
        assertEquals("1st " + mApp.getString(R.string.of_the_month), text(R.id.section_fragment_profile_rent_due));
        assertEquals(View.VISIBLE, visibility(R.id.section_fragment_profile_rent));
        // The rent section holds a TextInputLayout, and its hint carries the rent period.
        TextInputLayout rent = mActivity.findViewById(R.id.section_fragment_profile_rent)
                .findViewById(R.id.input_list_item_edit_text);
        assertEquals(mApp.getString(R.string.profile_rent, "Monthly"), rent.getHint().toString());
        // Only the formatted number is checked, 9500 shown as 9,500.00, because the currency
        // prefix or suffix may vary.
        assertTrue(text(R.id.section_fragment_profile_rent).contains("9,500.00"));
    }

    @Test
    public void menuShowsEditAndMoreOnlyWhenThePortalAllows() throws Exception {
        start();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.action_edit).isVisible());
        assertTrue(menu.findItem(R.id.action_more).isVisible());
        assertFalse(menu.findItem(R.id.action_hidden).isVisible());

        // With editing off and both early move-out and occupant management off, start opens a new
        // activity, so the menu is built again from the new state.
        mPortal.state().put("canEditProfile", false);
        mPortal.state().getJSONObject("resident").put("earlyMoveOutEnabled", false).put("manageOccupantsEnabled", false);
        start();
        menu = menu();
        assertFalse(menu.findItem(R.id.action_edit).isVisible());
        assertFalse(menu.findItem(R.id.action_more).isVisible());
        assertTrue(menu.findItem(R.id.action_hidden).isVisible());
    }

    @Test
    public void failedLoadShowsThePortalsMessage() throws Exception {
        // With no resident in the state, the load fails and the portal's message replaces the main
        // section.
        mPortal.state().remove("resident");
        start();

        assertEquals(View.GONE, visibility(R.id.section_fragment_profile_main));
        assertEquals(View.VISIBLE, visibility(R.id.lbl_fragment_profile_error));
        assertEquals("No resident profile was found for this login.",
                ((TextView) mActivity.findViewById(R.id.lbl_fragment_profile_error)).getText().toString());
    }

    @Test
    public void timedOutLoadEndsTheSession() throws Exception {
        // Expiring the session first makes the profile load time out. The activity should then
        // finish with the session-ended toast, which is why loadEnded also accepts a finishing
        // activity.
        mPortal.expireSession();
        start();

        assertTrue(mActivity.isFinishing());
        assertEquals(mApp.getString(R.string.common_session_ended), ShadowToast.getTextOfLatestToast());
    }

    // Helpers

    /**
     * Opens the profile as the app does and waits until its load has ended.
     */
    private void start() throws Exception {
        // The title and selected profile extras match what the app passes; the profile comes from
        // the portal's residentProfile so both sides share one state.
        Intent intent = new Intent(mApp, BlankActivity.class)
                .putExtra(BlankActivity.BUNDLE_KEY_START_WITH_FRAGMENT_NAME, ProfileFragment.class.getName())
                .putExtra(BlankActivity.BUNDLE_KEY_FRAGMENT_TITLE, mApp.getString(R.string.menu_profile))
                .putExtra("bundle_key_selected_profile", new ResidentProfile(mPortal.state().getJSONObject("residentProfile")));
        // setup() only starts the load; start returns once waitUntil sees it end.
        mActivity = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        // A snackbar replaced before it has shown is removed within one looper run
        ((ViewGroup) mActivity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                TextView text = child.findViewById(com.google.android.material.R.id.snackbar_text);
                if (text != null) {
                    mSnackbarTexts.add(text.getText().toString());
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // loadEnded also accepts a finishing activity, so a load that ends the session does not
        // time out here.
        waitUntil(this::loadEnded);
    }

    /**
     * Saves the edit and waits for the reload. The reload is held back until the "updated"
     * snackbar has timed out, so that no snackbar is queued behind another: under Robolectric a
     * queued snackbar is not always shown.
     */
    private void editAndSave(String nickName, String email, String phone3) throws Exception {
        shadowOf(mActivity).clickMenuItem(R.id.action_edit);
        // Idling lets the edit screen replace the profile before its fields are looked up.
        idle();
        ((TextView) mActivity.findViewById(R.id.txt_fragment_profile_edit_nick_name)).setText(nickName);
        ((TextView) mActivity.findViewById(R.id.txt_fragment_profile_edit_email)).setText(email);
        ((TextView) mActivity.findViewById(R.id.txt_fragment_profile_edit_phone_3)).setText(phone3);
        // The latch keeps the reload held until the test releases it.
        CountDownLatch reload = new CountDownLatch(1);
        // Registered with recursive false, so only fragments of this activity's own manager are
        // seen. The callback fires when the profile comes back after the edit screen.
        mActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager manager, Fragment fragment) {
                if (fragment instanceof ProfileFragment) {
                    // Unregistering at once means only the first return of the profile queues a
                    // blocking task.
                    manager.unregisterFragmentLifecycleCallbacks(this);
                    // Runs before the reload that onResume queues on the same serial executor
                    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                        try {
                            reload.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    });
                }
            }
        }, false);
        mActivity.findViewById(R.id.btn_fragment_profile_edit_save).performClick();
        // The save's "updated" snackbar is the signal that the edit went through.
        waitUntil(() -> mSnackbarTexts.contains(mApp.getString(R.string.profile_edit_updated)));
        // Advancing the looper clock four seconds lets the snackbar's display time run out before
        // the reload can show one of its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Releasing the latch lets the blocked task end, and the queued reload runs next.
        reload.countDown();
        waitUntil(this::loadEnded);
    }

    /**
     * True once the profile is on top and its load has ended, or the activity is closing.
     */
    private boolean loadEnded() {
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        // && binds tighter than ||, so a finishing activity is enough on its own. Otherwise the
        // top fragment must be a resumed ProfileFragment with its progress bar gone, and
        // instanceof is false when the container is empty.
        return mActivity.isFinishing() || fragment instanceof ProfileFragment && fragment.isResumed()
                && fragment.getView().findViewById(R.id.section_fragment_profile_progress_bar).getVisibility() == View.GONE;
    }

    /**
     * Runs the main looper (web calls run on real threads) until the condition holds.
     */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms looper time and 20 ms real sleep, about 10 s of looper time
        // and 4 s of wall time, before the final assertion fails with "timed out waiting".
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    private void idle() {
        // idleFor advances the looper's clock as well as running due messages, so delayed posts
        // such as snackbar timeouts come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private Menu menu() {
        // The menu is built outside the toolbar: onCreatePanelMenu inflates it and onPreparePanel
        // applies the visibility that the loaded state allows.
        Menu menu = new RoboMenu(mActivity);
        mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        mActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private String text(int sectionId) {
        // Every profile section contains a txt_list_item_edit_text view; searching inside the
        // section keeps same-id views from other sections apart.
        return ((TextView) mActivity.findViewById(sectionId).findViewById(R.id.txt_list_item_edit_text)).getText().toString();
    }

    private int visibility(int viewId) {
        return mActivity.findViewById(viewId).getVisibility();
    }
}
