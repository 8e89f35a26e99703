/*
 * Robolectric tests of BlankActivity hosting a fragment named in its Intent. Each test starts the
 * activity with the stub HostedFragment through start(). They check that arguments, title and
 * resident profile reach the screen, that back and Up go to the fragment first, and that a
 * cancelled progress dialog and back-stack returns reach the WebServiceListener. They also cover
 * the options-menu placeholder, local broadcast messages while started, and the idle session
 * limit. HostedFragment's counters are the only record of what the activity called, so assertions
 * read them after driving the activity and idling the main looper.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.kettler.utils.Common;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Posted work, such as showing dialogs, runs only when a test idles the main looper, hence the
 * idle() calls after each action.
 */
@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {

    /** A hosted screen: has a view, may consume back, listens for web service events, may add a menu item. */
    public static class HostedFragment extends Fragment implements Common.OnBackClickListener, BlankActivity.WebServiceListener {
        /**
         * Counters the tests read to see which callbacks the activity made and how often.
         */
        int backClicks;
        /**
         * True makes onBackClicked claim the back press so the activity stays open; false lets the
         * activity go on and finish.
         */
        boolean consumeBack = true;
        int cancelledRequests;
        int refreshedRequests;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only arguments with "menu" true add the "Edit" item, which the menu test uses to
            // compare a lone placeholder with a placeholder beside another item.
            setHasOptionsMenu(getArguments() != null && getArguments().getBoolean("menu"));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A bare FrameLayout is enough to give the fragment a view, without any layout
            // resource.
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            menu.add(Menu.NONE, 1, Menu.NONE, "Edit");
        }

        @Override
        public boolean onBackClicked() {
            backClicks++;
            return consumeBack;
        }

        @Override
        public void refreshRequest() {
            refreshedRequests++;
        }

        @Override
        public void onCancelRequest() {
            cancelledRequests++;
        }
    }

    /**
     * Puts the fragment class name, its arguments, the title and a ResidentProfile built from
     * tenantCode t7781 and currency CAD into the Intent.
     */
    private static ActivityController<BlankActivity> start(Bundle args) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivity.class)
                .putExtra(BlankActivity.BUNDLE_KEY_START_WITH_FRAGMENT_NAME, HostedFragment.class.getName())
                .putExtra(BlankActivity.BUNDLE_KEY_START_FRAGMENT_WITH_ARGS, args)
                .putExtra(BlankActivity.BUNDLE_KEY_FRAGMENT_TITLE, "Pet registration")
                .putExtra("bundle_key_selected_profile", new ResidentProfile(new JSONObject().put("tenantCode", "t7781").put("currencyCode", "CAD")));
        // setup() drives create, start and resume, so the hosted fragment is attached and visible
        // when this returns.
        return Robolectric.buildActivity(BlankActivity.class, intent).setup();
    }

    /**
     * The cast fails if a fragment other than HostedFragment sits in the content container.
     */
    private static HostedFragment hosted(BlankActivity activity) {
        return (HostedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        // Reads the message TextView of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void namedFragmentOpensWithItsArgsTitleAndProfile() throws Exception {
        Bundle args = new Bundle();
        args.putString("pet", "Rex");
        BlankActivity activity = start(args).get();

        assertEquals("Rex", hosted(activity).getArguments().getString("pet"));
        assertEquals("Pet registration", activity.getSupportActionBar().getTitle().toString());
        // Reading the profile back through Common shows that the activity stored the Intent's
        // profile where the rest of the app reads it.
        assertEquals("t7781", Common.getResidentProfile(activity).getTenantCode());
        assertEquals("CAD", Common.getResidentProfile(activity).getCurrencyCode());
    }

    @Test
    public void backReachesTheFragmentFirstAndUpFollowsIt() throws Exception {
        BlankActivity activity = start(new Bundle()).get();
        HostedFragment fragment = hosted(activity);

        // A back press and an Up click each reach onBackClicked; both are consumed, so the count
        // is 2 and the activity stays.
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(2, fragment.backClicks);
        assertFalse(activity.isFinishing());

        // With the fragment no longer consuming back, the third call (Up) falls through and
        // finishes the activity.
        fragment.consumeBack = false;
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(3, fragment.backClicks);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showWoRatingReturnsItsTypeAndFinishes() throws Exception {
        BlankActivity activity = start(new Bundle()).get();

        // Even with an empty list, the activity returns RESULT_OK with announcement type
        // "WoRating" and finishes.
        activity.showWoRating(new ArrayList<>());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("WoRating", shadowOf(activity).getResultIntent().getStringExtra("bundle_key_announcement_type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateUsResultShowsTheDialogWhoseRateButtonOpensTheStorePage() throws Exception {
        BlankActivity activity = start(new Bundle()).get();

        // An OK result carrying bundle_key_show_rate_us true makes the activity show the rate-us
        // AlertDialog once the looper idles.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("bundle_key_show_rate_us", true));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.common_rate_us_message), latestDialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    /** Whether a dialog showing on this activity shows the message (started activities of other tests hear broadcasts too). */
    static boolean showsMessage(Activity activity, String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Unwraps wrapper contexts until an Activity is reached; if the chain ends without
            // one, the context never equals the activity and the dialog is skipped.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            TextView text = dialog.findViewById(android.R.id.message);
            // contentEquals compares the shown text as a CharSequence, so styled text still
            // matches.
            if (context == activity && dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cloudMessageIsShownWhileStartedAndNotAfterStop() throws Exception {
        ActivityController<BlankActivity> controller = start(new Bundle());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(controller.get());

        // A broadcast with action current_activity_intent_filter and title and message extras must
        // show a dialog while the activity is started.
        broadcasts.sendBroadcast(new Intent("current_activity_intent_filter")
                .putExtra("title", "Maintenance").putExtra("message", "Water is off 2-4 pm today."));
        idle();
        assertTrue(showsMessage(controller.get(), "Water is off 2-4 pm today."));

        // After pause and stop the same broadcast must show nothing on this activity.
        controller.pause().stop();
        broadcasts.sendBroadcast(new Intent("current_activity_intent_filter").putExtra("message", "Pool closed."));
        idle();
        assertFalse(showsMessage(controller.get(), "Pool closed."));
    }

    @Test
    public void cancelAndReloadReachTheListenerOnScreen() throws Exception {
        BlankActivity activity = start(new Bundle()).get();
        HostedFragment base = hosted(activity);

        // The argument true gives a cancelable dialog; cancelling it must call onCancelRequest on
        // the fragment on screen exactly once and close the dialog.
        Dialog progress = activity.showProgressDialog(true);
        assertTrue(progress.isShowing());
        progress.cancel();
        idle();

        assertEquals(1, base.cancelledRequests);
        assertFalse(progress.isShowing());

        // the screen popped back to reloads, not the one removed
        for (int pops = 1; pops <= 2; pops++) {
            // Each pass stacks a new HostedFragment over the base one, then returns by
            // popToBaseFragment (pass 1) or onCreditCardEditCompleted (pass 2); the base fragment
            // must be back and its refresh count must equal the pass number, 1 then 2.
            activity.getSupportFragmentManager().beginTransaction().addToBackStack(null)
                    .replace(R.id.container_activity_blank_content, new HostedFragment()).commit();
            idle();
            if (pops == 1) {
                activity.popToBaseFragment();
            } else {
                activity.onCreditCardEditCompleted();
            }
            assertSame(base, hosted(activity));
            assertEquals(pops, base.refreshedRequests);
        }
    }

    @Test
    public void menuPlaceholderIsShownAloneAndHiddenBesideOtherItems() throws Exception {
        Bundle withItem = new Bundle();
        withItem.putBoolean("menu", true);
        // Two runs: empty arguments (no extra item) and "menu" true (adds "Edit").
        for (Bundle args : new Bundle[]{new Bundle(), withItem}) {
            BlankActivity activity = start(args).get();
            Menu menu = new MenuBuilder(activity);
            // Calling the panel callbacks directly on a MenuBuilder fills and prepares a menu the
            // test can inspect.
            activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);

            // Empty arguments mean the placeholder is the only item and visible (size 1); with
            // "Edit" it is hidden and the size is 2.
            boolean alone = args.isEmpty();
            assertEquals(alone, menu.findItem(R.id.action_hidden).isVisible());
            assertEquals(alone ? 1 : 2, menu.size());
        }
    }

    @Test
    public void idlePastTheLimitEndsTheSessionOnTheNextScreen() throws Exception {
        start(new Bundle());
        // Sixteen idle minutes with the first screen open pass the session limit, so the next
        // screen must finish at once and toast the session-ended text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));

        BlankActivity next = start(new Bundle()).get();

        assertTrue(next.isFinishing());
        assertEquals(next.getString(R.string.common_session_ended), ShadowToast.getTextOfLatestToast());
    }
}
