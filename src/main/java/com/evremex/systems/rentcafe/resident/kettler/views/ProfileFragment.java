/*
 * Loads the resident's profile from a web service and shows it as a screen of disabled, read-only
 * fields, with menu entries to edit the profile or open web forms. Each onResume either starts a
 * ProfileGetTask or rebinds the cached Resident. The task fills ProfileGetWs on a background
 * thread, then onPostExecute stores the Resident and the edit permission in fields, refreshes the
 * options menu and calls onProfileUpdated to bind every section. Editing replaces this fragment
 * with ProfileEditFragment, whose callback sets flags that the next onResume and onPostExecute
 * read to show snackbars and refetch. onStop cancels the tracked task, and failures end in
 * onCancelled or onAsyncTaskFailed.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.kettler.classes.Resident;
import com.evremex.systems.rentcafe.resident.kettler.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.kettler.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.kettler.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.kettler.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.kettler.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.kettler.utils.Common;
import com.evremex.systems.rentcafe.resident.kettler.utils.Formatter;
import com.evremex.systems.rentcafe.resident.kettler.webservices.ProfileGetWs;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Common.OnBackClickListener is answered by onBackClicked. ProfileEditFragment.ProfileEditCallback
 * is answered by onProfileEditCompleted, and this fragment is set as the edit screen's target
 * fragment when Edit opens it.
 */
public class ProfileFragment extends Fragment implements Common.OnBackClickListener,
        ProfileEditFragment.ProfileEditCallback {
    public static final String FRAGMENT_NAME = "profile_fragment";

    /**
     * Null until the first successful fetch. onResume uses null to decide whether to fetch, and
     * the menu and onProfileUpdated read every displayed profile value from it. Only onPostExecute
     * replaces it, so a failed or cancelled refresh keeps the last good profile.
     */
    private Resident mResident;
    /**
     * Taken from the web service on each successful load. It picks which of the Edit and hidden
     * menu items is visible, and whether choosing Edit opens the editor or falls through to the
     * superclass.
     */
    private boolean mCanEditProfile = false;
    /**
     * Set by onProfileEditCompleted. onResume clears it once it has shown the "updated" snackbar
     * and started a refetch, so the refetch happens once per edit.
     */
    private boolean mDidEditProfile = false;
    /**
     * Read and cleared only in onPostExecute, so if the refetch is cancelled the flag stays set
     * until a later fetch reaches onPostExecute.
     */
    private boolean mShouldShowEmailChangedMessage = false;
    /**
     * The task started from onResume or from the certificate retry. It is kept so that a newer
     * start in onResume, or onStop, can cancel it.
     */
    private ProfileGetTask mProfileGetTask;

    /**
     * Assigned in onCreateView and written in onPostExecute, which puts the service's narrative
     * text on it.
     */
    private BottomMenuBar mBottomMenuBar;

    /**
     * Takes no arguments. All profile data is fetched after the view exists, so a new instance
     * needs no bundle.
     */
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment manager never calls onCreateOptionsMenu or
        // onPrepareOptionsMenu, and the Edit and More items would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the static parts are set up here. Profile values are bound later by
        // onProfileUpdated, after a fetch or from the cached Resident in onResume.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Set event listener to SwipeRefreshLayout
        SwipeRefreshLayout refresh = view.findViewById(R.id.refresh_fragment_profile);
        // Each pull starts a fresh task. Because the layout is already refreshing, onPreExecute
        // keeps the list on screen instead of swapping it for the full progress bar.
        refresh.setOnRefreshListener(() -> new ProfileGetTask().execute());

        // Set up the bottom menu bar
        mBottomMenuBar = view.findViewById(R.id.bmb_fragment_profile_narrative);
        // On this screen the bar only carries narrative text, so its action button stays hidden.
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        // Set up the event listeners
        view.findViewById(R.id.btn_fragment_profile_voice_calls_info).setOnClickListener(v -> {
            // Show the information dialog
            Common.createInformationDialog(getActivity(), "",
                    getString(R.string.profile_voice_call_subscription_notes));
        });

        // Set up the event listeners
        view.findViewById(R.id.btn_fragment_profile_email_info).setOnClickListener(v -> {
            // Show the information dialog
            Common.createInformationDialog(getActivity(), "",
                    getString(R.string.profile_email_subscription_notes));
        });

        // Opens the system app-details screen for this package. Returning from it runs onResume,
        // which re-reads the notification permission into the switch below.
        view.findViewById(R.id.section_fragment_profile_push_notifications).setOnClickListener(v -> {
            Intent intent;
            // Builds a "package:" URI with this app's package name as the scheme-specific part.
            // The details-settings action uses that form to pick which app to show.
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);

            intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(uri);

            startActivity(intent);
        } );

        // The switch only mirrors whether the system allows this app's notifications. It is
        // disabled and dimmed to 0.7 alpha because the setting can only be changed through the
        // section click above.
        SwitchCompat swPushNotification = view.findViewById(R.id.switch_fragment_profile_push_notification);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
        swPushNotification.setChecked(notificationManagerCompat.areNotificationsEnabled());
        swPushNotification.setEnabled(false);
        swPushNotification.setAlpha(0.7f);
        // The same secondary highlight and thumb and track tint lists are applied to every
        // read-only switch on this screen, so they all look alike.
        swPushNotification.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        swPushNotification.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swPushNotification.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
        swPushNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });

        // Hard-coded strings for accessibility
        if (Common.IS_QA) {
            swPushNotification.setContentDescription(getString(R.string.acc_id_profile_notifications));
        }

        // The view returned here has no profile values yet. onResume runs afterwards and fills it.
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs once per activity creation. It hides the keyboard left open by the previous screen
        // and logs a screen view under the Settings content type.
        super.onActivityCreated(savedInstanceState);

        // Hide the SIP
        Common.hideSoftKeyboard(getActivity());

        // Log a screen view analytic
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Settings.name());
    }

    @Override
    public void onResume() {
        // The work below is in onResume, not onCreateView, so that it repeats whenever the screen
        // returns from the editor, a web form or the system settings.
        super.onResume();

        // Make sure the user isn't inactive
        Common.hideSoftKeyboard(getActivity());
        Common.checkUserInactivity(getActivity());

        // Set the action bar title
        Common.setCustomTitle(getActivity(), getString(R.string.menu_profile));

        // Show the navigation header
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The support action bar can be absent, so the background, title and up-arrow setup only
        // happen when it exists.
        if (actionBar != null) {
            // Set the action bar background color
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Passing null restores the theme's default up indicator, in case an earlier screen
            // replaced it.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        // Set the status bar background color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists from API 21. The system-bar-backgrounds flag must be set on
            // the window for the chosen color to be drawn.
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }

        // If there is no resident yet or the profile was edited, get the profile
        if (mResident == null || mDidEditProfile) {
            // If the user updated their profile, then a snackbar should be displayed
            if (mDidEditProfile && getView() != null) {
                // Shown before the refetch starts, so the user sees confirmation while new data is
                // still loading. It is skipped when there is no view to anchor it to.
                Snackbar.make(getView(), getString(R.string.profile_edit_updated), Snackbar.LENGTH_LONG).show();
            }

            // Cleared before the fetch so that a later resume with no new edit rebinds the cached
            // Resident instead of fetching again.
            mDidEditProfile = false;

            // Make sure we cancel any previous profile task
            if (mProfileGetTask != null) {
                // A cancelled task never reaches onPostExecute, so an older request cannot finish
                // later and overwrite mResident with stale data.
                mProfileGetTask.cancel(true);
            }

            // Kept in the field so that onStop, or the next onResume, can cancel this request.
            mProfileGetTask = new ProfileGetTask();
            mProfileGetTask.execute();
        }
        else {
            // After the editor or a web form was on top, the fragment's view was destroyed and
            // inflated again empty, so the cached Resident must be bound onto the new views.
            onProfileUpdated();
        }

        // Check whether the push status, and update if needed.
        if (getView() != null) {
            // Re-read on every resume because the user may have toggled notifications in the
            // app-details screen opened by the section click.
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
            boolean isOn = notificationManagerCompat.areNotificationsEnabled();
            SwitchCompat swPushNotification = getView().findViewById(R.id.switch_fragment_profile_push_notification);
            swPushNotification.setChecked(isOn);
        }
    }

    @Override
    public void onStop() {
        // Cancels the in-flight request so its callbacks do not touch a fragment that is no longer
        // visible. Any error from cancelling is logged instead of thrown.
        try {
            // Clean up the calling task
            if (mProfileGetTask != null) {
                mProfileGetTask.cancel(true);
            }
        }
        catch (Exception e) {
            Common.logException(e);
        }

        // The superclass call comes after the cleanup, so it runs even if cancelling threw.
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource supplies the Edit, More and hidden items. Their visibility is decided
        // later in onPrepareOptionsMenu.
        inflater.inflate(R.menu.fragment_profile, menu);

        // Tint the more icon with the base text color
        MenuItem action_more = menu.findItem(R.id.action_more);
        if (action_more != null && getActivity() != null) {
            // The icon is wrapped so the tint works on every API level. The wrapped drawable is
            // set back on the item so the tint actually shows.
            Drawable drawableMore = DrawableCompat.wrap(action_more.getIcon());
            DrawableCompat.setTint(drawableMore, ContextCompat.getColor(getActivity(), R.color.c_text_color_base));
            action_more.setIcon(drawableMore);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu call from onProfileUpdated or onPostExecute,
        // so item visibility always follows the current mResident and mCanEditProfile.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            // Show or hide the menu items
            if (menuItem.getItemId() == R.id.action_edit) {
                // Shrink the title for the menu if language is dutch
                if (Locale.getDefault() != null && Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
                    // For Dutch locales the Edit title is rebuilt as a span at 80% of normal size,
                    // presumably so the longer label fits the action bar.
                    SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
                    s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    menuItem.setTitle(s);
                }
                menuItem.setVisible(mCanEditProfile);

                // Hard-code accessibility IDs
                if (Common.IS_QA) {
                    MenuItemCompat.setContentDescription(menu.getItem(i), getString(R.string.acc_id_edit));
                }
            }
            else if (menuItem.getItemId() == R.id.action_more) {
                // More is shown only once a resident is loaded and at least one of four feature
                // flags is set. For example, a resident with only waitlist offers enabled shows
                // More, and with all four flags false it stays hidden.
                menuItem.setVisible(mResident != null &&
                        (mResident.isEarlyMoveOutEnabled() ||
                        mResident.isUnitTransferEnabled() ||
                        mResident.isWaitlistOfferEnabled() ||
                        mResident.isManageOccupantsEnabled()));
            }
            else if (menuItem.getItemId() == R.id.action_hidden) {
                menuItem.setVisible(!mCanEditProfile);
            }
            else {
                // Edit, More and the hidden item are all handled above, so this comparison is
                // always false here and any other item in the menu is hidden.
                menu.getItem(i).setVisible(menuItem.getItemId() == R.id.action_hidden);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        if (item.getItemId() == R.id.action_edit) {
            // The editor only opens when editing is allowed and the fragment is still attached to
            // a manager. Otherwise the superclass handles the click.
            if (mCanEditProfile && getFragmentManager() != null) {
                // The editor receives the currently loaded Resident to prefill its form.
                ProfileEditFragment profileEditFragment = ProfileEditFragment.newInstance(mResident);

                // Links the editor back to this fragment so it can reach onProfileEditCompleted.
                // The request code 0 is not read anywhere in this class.
                profileEditFragment.setTargetFragment(this, 0);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Replacing, rather than adding, destroys this view. Pressing back recreates it,
                // and onResume then refetches or rebinds.
                ft.replace(R.id.container_activity_blank_content, profileEditFragment, "profile_edit_fragment");
                ft.addToBackStack("profile_edit_fragment");
                ft.commit();
            }
            else {
                // Reached when Edit is tapped but editing is not allowed, so the tap is handed to
                // the superclass instead of being consumed here.
                handled = super.onOptionsItemSelected(item);
            }
        }
        else if (item.getItemId() == R.id.action_more) {
            // Entries are added only for enabled features and in a fixed order: occupants,
            // waitlist offer, early move-out. Their localized labels are the values the listener
            // below compares against.
            final ArrayList<String> options = new ArrayList<>();

            if (mResident.isManageOccupantsEnabled()) {
                // Show "Update Occupants" option
                options.add(getString(R.string.profile_option_manage_occupants));
            }
            if (mResident.isWaitlistOfferEnabled()) {
                // Show "Accept or Refuse Waitlist Offer" option
                options.add(getString(R.string.profile_option_waitlist_offer));
            }
            if (mResident.isEarlyMoveOutEnabled()) {
                // Show "Early Move-Out/Lease Termination" option
                options.add(getString(R.string.profile_option_early_move_out));
            }

            // The drop-down is built in code and kept hidden. Only its options dialog is shown.
            IconActionDropDown menu = new IconActionDropDown(getActivity());
            menu.setVisibility(View.GONE);
            menu.setTitle(getString(R.string.profile_options));
            menu.setOptions(options);
            // The chosen option is matched, ignoring case, against the same localized labels
            // added above. It is also passed on to WebViewFragment as the title.
            menu.setOnOptionSelectedListener((view, option, index) -> {
                // Show the form for the selected action.
                if (mResident != null && mResident.getProfileUrl() != null && mResident.getProfileUrl().length() > 0) {
                    // If the chosen label matches none of the four, the script stays empty and the
                    // profile page opens without a simulated click. Each script clicks the page
                    // element with the given id once the page loads.
                    String script = "";
                    if (option.compareToIgnoreCase(getString(R.string.profile_option_manage_occupants)) == 0) {
                        script = "document.getElementById('AddRoommates').click();";
                    }
                    else if (option.compareToIgnoreCase(getString(R.string.profile_option_waitlist_offer)) == 0) {
                        script = "document.getElementById('OfferAcceptance').click();";
                    }
                    else if (option.compareToIgnoreCase(getString(R.string.profile_option_early_move_out)) == 0) {
                        script = "document.getElementById('NotifyMO').click();";
                    }
                    else if (option.compareToIgnoreCase(getString(R.string.profile_option_unit_transfer)) == 0) {
                        script = "document.getElementById('UnitTransfer').click();";
                    }

                    // The profile URL is reused for every option. The chosen label becomes the web
                    // screen's title, and the script selects the form on that page.
                    WebViewFragment webViewFragment = WebViewFragment.newInstance(mResident.getProfileUrl(), option, false, true, script);

                    // The form replaces this screen on the back stack. Returning from it therefore
                    // re-runs onResume, which rebinds the cached Resident.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.container_activity_blank_content, webViewFragment, "lease_renewal_signing");
                    ft.addToBackStack("lease_renewal_signing");
                    ft.commit();
                }
            });
            // Opens the options dialog. If no feature added an entry, the list shown is empty.
            menu.showOptionsDialog();
        }
        else {
            // Any item not handled above goes to the superclass, so its return value decides
            // whether the selection counts as handled.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // **********************************************************************************************
    // region Private Methods

    private void onProfileUpdated() {
        // Called from onResume with the cached Resident and from onPostExecute after a successful
        // fetch. It does nothing until both a view and a Resident exist.
        if (getView() != null && mResident != null) {
            // Once shown, the main section is never hidden again by this class. onAsyncTaskFailed
            // relies on this to tell a first failed load from a failed refresh.
            getView().findViewById(R.id.section_fragment_profile_main).setVisibility(View.VISIBLE);
            // Hide or show the menu options
            if (getActivity() != null) {
                // The new Resident may change which menu items onPrepareOptionsMenu shows, so the
                // menu is rebuilt.
                getActivity().invalidateOptionsMenu();
            }

            // Set the name
            View sectionName = getView().findViewById(R.id.section_fragment_profile_name);
            // The name row is shown when either part has text. Only when both first and last name
            // are empty is the row gone.
            sectionName.setVisibility(mResident.getFirstName().length() > 0 || mResident.getLastName().length() > 0 ? View.VISIBLE : View.GONE);
            TextInputLayout dottedListItemName = sectionName.findViewById(R.id.input_list_item_edit_text);
            dottedListItemName.setHint(getString(R.string.profile_name));
            TextInputEditText text1Name = sectionName.findViewById(R.id.txt_list_item_edit_text);
            // The parts are joined with one space even when one of them is empty, so first "Ana"
            // with an empty last name shows "Ana ".
            text1Name.setText(mResident.getFirstName() + " " + mResident.getLastName());
            // Every text row on this screen is disabled in the same way, because editing happens
            // only in ProfileEditFragment.
            sectionName.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the nick name
            View sectionNickName = getView().findViewById(R.id.section_fragment_profile_nick_name);
            // Unlike the name and email rows, the nickname row is always shown, even when the
            // nickname is empty.
            sectionNickName.setVisibility(View.VISIBLE);
            TextInputLayout dottedListItemNickName = sectionNickName.findViewById(R.id.input_list_item_edit_text);
            dottedListItemNickName.setHint(getString(R.string.profile_nick_name));
            TextInputEditText text1NickName = sectionNickName.findViewById(R.id.txt_list_item_edit_text);
            text1NickName.setText(mResident.getNickName());
            sectionNickName.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the resident id
            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
            View sectionResidentID = getView().findViewById(R.id.section_fragment_profile_resident_id);
            // The tenant code row follows the profile's showTenantCode setting, not whether a code
            // is present.
            sectionResidentID.setVisibility(residentProfile.showTenantCode() ? View.VISIBLE : View.GONE);
            TextInputLayout dottedListItemResidentID = sectionResidentID.findViewById(R.id.input_list_item_edit_text);
            dottedListItemResidentID.setHint(getString(R.string.profile_resident_id));
            TextInputEditText text1ResidentID = sectionResidentID.findViewById(R.id.txt_list_item_edit_text);
            text1ResidentID.setText(residentProfile.getTenantCode());
            sectionResidentID.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the email
            View sectionEmail = getView().findViewById(R.id.section_fragment_profile_email);
            // An empty email hides the row completely rather than showing a blank field.
            sectionEmail.setVisibility(mResident.getEmail().length() > 0 ? View.VISIBLE : View.GONE);
            TextInputLayout dottedListItemEmail = sectionEmail.findViewById(R.id.input_list_item_edit_text);
            dottedListItemEmail.setHint(getString(R.string.email));
            TextInputEditText text1Email = sectionEmail.findViewById(R.id.txt_list_item_edit_text);
            text1Email.setText(mResident.getEmail());
            sectionEmail.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the phone number 1
            View sectionPhone1 = getView().findViewById(R.id.section_fragment_profile_phone_1);
            sectionPhone1.setVisibility(View.VISIBLE);
            TextInputLayout dottedListItemPhone1 = sectionPhone1.findViewById(R.id.input_list_item_edit_text);
            // Unlike the other rows, the phone hints come from the Resident's own labels, not from
            // string resources.
            dottedListItemPhone1.setHint(mResident.getPhoneLabel1());
            TextInputEditText text1Phone1 = sectionPhone1.findViewById(R.id.txt_list_item_edit_text);
            // The raw number is passed through the platform's phone number formatting before
            // display. The same happens for the two numbers below.
            text1Phone1.setText(PhoneNumberUtils.formatNumber(mResident.getPhone1()));
            sectionPhone1.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the phone number 2
            View sectionPhone2 = getView().findViewById(R.id.section_fragment_profile_phone_2);
            sectionPhone2.setVisibility(View.VISIBLE);
            TextInputLayout dottedListItemPhone2 = sectionPhone2.findViewById(R.id.input_list_item_edit_text);
            dottedListItemPhone2.setHint(mResident.getPhoneLabel2());
            TextInputEditText text1Phone2 = sectionPhone2.findViewById(R.id.txt_list_item_edit_text);
            text1Phone2.setText(PhoneNumberUtils.formatNumber(mResident.getPhone2()));
            sectionPhone2.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the phone number 3
            View sectionPhone3 = getView().findViewById(R.id.section_fragment_profile_phone_3);
            sectionPhone3.setVisibility(View.VISIBLE);
            TextInputLayout dottedListItemPhone3 = sectionPhone3.findViewById(R.id.input_list_item_edit_text);
            dottedListItemPhone3.setHint(mResident.getPhoneLabel3());
            TextInputEditText text1Phone3 = sectionPhone3.findViewById(R.id.txt_list_item_edit_text);
            text1Phone3.setText(PhoneNumberUtils.formatNumber(mResident.getPhone3()));
            sectionPhone3.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the phone number sms
            View sectionPhoneSms = getView().findViewById(R.id.section_fragment_profile_phone_sms);
            sectionPhoneSms.setVisibility(View.VISIBLE);
            TextInputLayout dottedListItemPhoneSms = sectionPhoneSms.findViewById(R.id.input_list_item_edit_text);
            dottedListItemPhoneSms.setHint(getString(R.string.profile_phone_sms));
            String strSmsPhone1 = PhoneNumberUtils.formatNumber(mResident.getSMSPhoneNumber());
            TextInputEditText text1PhoneSms = sectionPhoneSms.findViewById(R.id.txt_list_item_edit_text);
            // A formatted result that is exactly one character long is shown as an empty field.
            // Any longer result is shown as it is.
            text1PhoneSms.setText(strSmsPhone1.length() == 1 ? "" : strSmsPhone1);
            sectionPhoneSms.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the sms opt-out (hide if false)
            View sectionSms = getView().findViewById(R.id.section_fragment_profile_sms);
            // Only the resident's hideSMSOption flag removes the SMS opt-in row. It does not
            // depend on whether an SMS number exists.
            sectionSms.setVisibility(mResident.hideSMSOption() ? View.GONE : View.VISIBLE);
            // The switch shows the inverse of the opt-out flag
            SwitchCompat swAllowSms = getView().findViewById(R.id.switch_fragment_profile_allow_sms);
            // For example, a resident with opt-out set to true sees the switch unchecked.
            swAllowSms.setChecked(!mResident.isOptOutOfSMS());
            swAllowSms.setEnabled(false);
            swAllowSms.setAlpha(0.7f);
            swAllowSms.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
            swAllowSms.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
            swAllowSms.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
            // Set on click listener for the disclaimer label
            getView().findViewById(R.id.lbl_fragment_profile_sms_disclosure).setOnClickListener(v -> {
                // The listener keeps the profile object read during binding, but reads the
                // disclosure URL only when the label is tapped.
                String disclosureUrl = residentProfile.getSMSDisclosureURL();
                // check if url is not empty. Otherwise, load yardisms.com.
                if (disclosureUrl == null || disclosureUrl.length() == 0) {
                    // A null or empty disclosure URL falls back to a fixed site address, so the
                    // tap always opens some page.
                    disclosureUrl = "https://www.yardisms.com";
                }
                // Show the web view fragment
                WebViewFragment webViewFragment = WebViewFragment.newInstance(disclosureUrl, "", true, true, "");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Uses the same tag and back-stack name as the More-menu forms, so back from
                // either returns here.
                ft.replace(R.id.container_activity_blank_content, webViewFragment, "lease_renewal_signing");
                ft.addToBackStack("lease_renewal_signing");
                ft.commit();
            });

            // Set the preferred method of contact
            String strPMOC = "";
            // Text, Email and Call map to their labels. Every other value, including none, falls
            // to the "none selected" label.
            switch (mResident.getPreferredMoC()) {
                case Text:
                    strPMOC = getString(R.string.text);
                    break;
                case Email:
                    strPMOC = getString(R.string.email);
                    break;
                case Call:
                    strPMOC = getString(R.string.call);
                    break;
                default:
                    strPMOC = getString(R.string.profile_moc_none_select);
                    break;
            }
            View sectionPMOC = getView().findViewById(R.id.section_fragment_profile_preferred_method_of_contact);
            // Visibility comes from a fresh Common.getResidentProfile call, while the text comes
            // from the Resident, so the row can show a value even when the profile hides the
            // feature.
            sectionPMOC.setVisibility(Common.getResidentProfile(getActivity()).shouldShowPreferredMoC() ? View.VISIBLE : View.GONE);
            TextInputEditText text1PMOC = sectionPMOC.findViewById(R.id.txt_list_item_edit_text);
            text1PMOC.setText(strPMOC);
            TextInputLayout dottedListItemPMOC = sectionPMOC.findViewById(R.id.input_list_item_edit_text);
            dottedListItemPMOC.setHint(getString(R.string.profile_moc));
            sectionPMOC.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the bulletin board display name
            View sectionBBDisplayName = getView().findViewById(R.id.section_fragment_profile_bb_display_name);
            sectionBBDisplayName.setVisibility(View.VISIBLE);
            TextInputLayout dottedListItemBBDisplayName = sectionBBDisplayName.findViewById(R.id.input_list_item_edit_text);
            dottedListItemBBDisplayName.setHint(getString(R.string.profile_wall_display_name));
            TextInputEditText text1BBDisplayName = sectionBBDisplayName.findViewById(R.id.txt_list_item_edit_text);
            text1BBDisplayName.setText(mResident.getWallDisplayName());
            sectionBBDisplayName.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the bulletin board email option
            String strEmailDigest = getString(R.string.none);
            if (mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Daily) {
                strEmailDigest = getString(R.string.daily);
            }
            else if (mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Weekly) {
                strEmailDigest = getString(R.string.weekly);
            }
            View sectionEmailNotification = getView().findViewById(R.id.section_fragment_profile_bb_email_notification);
            sectionEmailNotification.setVisibility(View.VISIBLE);
            TextInputLayout dottedListItemBBEmailOption = sectionEmailNotification.findViewById(R.id.input_list_item_edit_text);
            dottedListItemBBEmailOption.setHint(getString(R.string.profile_wall_email_option));
            TextInputEditText text1EmailDigest = sectionEmailNotification.findViewById(R.id.txt_list_item_edit_text);
            text1EmailDigest.setText(strEmailDigest);
            sectionEmailNotification.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the allow private messages from bulletin board
            View sectionAllPMFromWall = getView().findViewById(R.id.section_fragment_profile_all_pm_from_wall);
            sectionAllPMFromWall.setVisibility(View.VISIBLE);
            SwitchCompat swAllowPMsFromWalls = getView().findViewById(R.id.switch_fragment_profile_allow_pms_from_walls);
            // Checked straight from the resident's setting. Like every other switch here, it is
            // disabled, so it cannot be toggled on this screen.
            swAllowPMsFromWalls.setChecked(mResident.allowPMsFromWall());
            swAllowPMsFromWalls.setEnabled(false);
            swAllowPMsFromWalls.setAlpha(0.7f);
            swAllowPMsFromWalls.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
            swAllowPMsFromWalls.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
            swAllowPMsFromWalls.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

            // Set the subscribe to voice calls
            SwitchCompat swSubscribeToVoice = getView().findViewById(R.id.switch_fragment_profile_subscribe_to_voice);
            // The voice-call and email subscription switches below use the same read-only styling
            // as the other switches.
            swSubscribeToVoice.setChecked(mResident.isSubscribeToVoiceCalls());
            swSubscribeToVoice.setEnabled(false);
            swSubscribeToVoice.setAlpha(0.7f);
            swSubscribeToVoice.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
            swSubscribeToVoice.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
            swSubscribeToVoice.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

            // Set the subscribe to emails
            SwitchCompat swSubscribeToEmail = getView().findViewById(R.id.switch_fragment_profile_email_opt_in);
            swSubscribeToEmail.setChecked(mResident.isSubscribeToEmails());
            swSubscribeToEmail.setEnabled(false);
            swSubscribeToEmail.setAlpha(0.7f);
            swSubscribeToEmail.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
            swSubscribeToEmail.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
            swSubscribeToEmail.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

            // Set the address
            String addressLine2 = Formatter.buildAddressCityLine(mResident.getAddress().getCity(),
                    mResident.getAddress().getState(), mResident.getAddress().getZipCode());

            View sectionAddress = getView().findViewById(R.id.section_fragment_profile_address);
            // The address row is shown when either line has text. For example, an empty first line
            // with a non-empty city line still shows the row.
            sectionAddress.setVisibility(mResident.getAddress().getAddressLine1().length() > 0 ||
                    addressLine2.length() > 0 ? View.VISIBLE : View.GONE);
            TextInputLayout dottedListItemAddress = sectionAddress.findViewById(R.id.input_list_item_edit_text);
            dottedListItemAddress.setHint(getString(R.string.profile_address));
            TextInputEditText text1Address = sectionAddress.findViewById(R.id.txt_list_item_edit_text);
            text1Address.setText(mResident.getAddress().getAddressLine1() + "\n" + addressLine2);
            sectionAddress.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the lease from date
            View sectionLeaseFrom = getView().findViewById(R.id.section_fragment_profile_lease_from);
            // The lease-from row has no visibility rule of its own. It disappears only with the
            // whole lease section when hideLeaseInfo is set.
            TextInputLayout dottedListItemLeaseFrom = sectionLeaseFrom.findViewById(R.id.input_list_item_edit_text);
            dottedListItemLeaseFrom.setHint(getString(R.string.profile_lease_from));
            TextInputEditText text1LeaseFrom = sectionLeaseFrom.findViewById(R.id.txt_list_item_edit_text);
            text1LeaseFrom.setText(Formatter.fromCalendarToString(mResident.getLeaseFromDate(),
                    Formatter.getLocalizedDatePattern(getActivity())));
            sectionLeaseFrom.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the lease to date
            View sectionLeaseTo = getView().findViewById(R.id.section_fragment_profile_lease_to);
            // hideLeaseTerm hides only the end date. The start date and the rest of the lease
            // section stay visible.
            sectionLeaseTo.setVisibility(mResident.hideLeaseTerm() ? View.GONE : View.VISIBLE);
            TextInputLayout dottedListItemLeaseTo = sectionLeaseTo.findViewById(R.id.input_list_item_edit_text);
            dottedListItemLeaseTo.setHint(getString(R.string.profile_lease_to));
            TextInputEditText text1LeaseTo = sectionLeaseTo.findViewById(R.id.txt_list_item_edit_text);
            text1LeaseTo.setText(Formatter.fromCalendarToString(mResident.getLeaseToDate(),
                    Formatter.getLocalizedDatePattern(getActivity())));
            sectionLeaseTo.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the rent due day
            View sectionRentDue = getView().findViewById(R.id.section_fragment_profile_rent_due);
            TextInputLayout dottedListItemRentDue = sectionRentDue.findViewById(R.id.input_list_item_edit_text);
            dottedListItemRentDue.setHint(getString(R.string.profile_rent_due));
            TextInputEditText text1RentDue = sectionRentDue.findViewById(R.id.txt_list_item_edit_text);
            String strDueDay;
            // A due day of zero or less shows an empty field. A positive day shows Formatter's
            // ordinal form followed by the "of the month" text.
            if (mResident.getDueDay() <= 0) {
                strDueDay = "";
            }
            else {
                strDueDay = Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mResident.getDueDay()) +
                        " " + getString(R.string.of_the_month);
            }
            text1RentDue.setText(strDueDay);
            // Both the rent-due and rent rows appear only when the country matches "uae" ignoring
            // case (for example "UAE") and the rent period is non-empty. Otherwise both are
            // hidden.
            sectionRentDue.setVisibility(residentProfile.getCountry().equalsIgnoreCase("uae") && residentProfile.getRentPeriod() != null &&
                    residentProfile.getRentPeriod().length() != 0 ? View.VISIBLE : View.GONE);
            sectionRentDue.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the rent
            View sectionRent = getView().findViewById(R.id.section_fragment_profile_rent);
            sectionRent.setVisibility(residentProfile.getCountry() != null && residentProfile.getCountry().equalsIgnoreCase("uae") && residentProfile.getRentPeriod() != null &&
                    residentProfile.getRentPeriod().length() > 0 ? View.VISIBLE : View.GONE);
            TextInputLayout dottedListItemRent = sectionRent.findViewById(R.id.input_list_item_edit_text);
            // The rent period is formatted into the hint, so the label names the period the amount
            // covers.
            dottedListItemRent.setHint(getString(R.string.profile_rent, residentProfile.getRentPeriod()));
            TextInputEditText text1Rent = sectionRent.findViewById(R.id.txt_list_item_edit_text);
            // The amount is formatted with a currency formatter built for the profile's currency
            // code.
            text1Rent.setText(Formatter.getCurrencyFormatter(residentProfile.getCurrencyCode()).format(residentProfile.getRent()));
            sectionRent.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Show the UB information if applicable
            View ubSection = getView().findViewById(R.id.section_fragment_profile_ub);
            // The UB section is hidden for other properties, and its text is only filled in when
            // the property is a UB property.
            ubSection.setVisibility(mResident.isUBProperty() ? View.VISIBLE : View.GONE);
            if (mResident.isUBProperty()) {
                // Determine which ub statement type string to display
                boolean shouldShowDefault = mResident.getUBStatementType() == Common.ProfileUBStatementType.Unknown &&
                        !mResident.hasChangedUBStatementType();
                // The default statement type is shown only when the current type is Unknown and
                // the resident has never changed it. An Unknown type that the resident has changed
                // is shown as Unknown.
                String ubStatementType = Formatter.fromUBStatementTypeToString(getContext(),
                        shouldShowDefault ? mResident.getUBStatementTypeDefault() : mResident.getUBStatementType());
                // Set the properties on the UB menu item
                TextInputEditText text1UbStatementType = ubSection.findViewById(R.id.txt_list_item_edit_text);
                text1UbStatementType.setText(ubStatementType);
                TextInputLayout dottedListItemUbStatementType = ubSection.findViewById(R.id.input_list_item_edit_text);
                dottedListItemUbStatementType.setHint(getString(R.string.profile_ub_title));
            }

            // Get vehicles
            Vehicle vehicle1 = mResident.getVehicle1();
            Vehicle vehicle2 = mResident.getVehicle2();
            Vehicle vehicle3 = mResident.getVehicle3();
            Vehicle vehicle4 = mResident.getVehicle4();

            // A vehicle counts as present when any of make, model, plate number or color has text,
            // or its year is above 0. The plate state alone does not count, so a vehicle with only
            // a state set counts as absent.
            boolean vehicle1Exists = vehicle1 != null && (vehicle1.getMake().length() > 0 ||
                    vehicle1.getModel().length() > 0 || vehicle1.getLicensePlateNumber().length() > 0
                    || vehicle1.getColor().length() > 0 || vehicle1.getYear() > 0);
            boolean vehicle2Exists = vehicle2 != null && (vehicle2.getMake().length() > 0 ||
                    vehicle2.getModel().length() > 0 || vehicle2.getLicensePlateNumber().length() > 0
                    || vehicle2.getColor().length() > 0 || vehicle2.getYear() > 0);
            boolean vehicle3Exists = vehicle3 != null && (vehicle3.getMake().length() > 0 ||
                    vehicle3.getModel().length() > 0 || vehicle3.getLicensePlateNumber().length() > 0
                    || vehicle3.getColor().length() > 0 || vehicle3.getYear() > 0);
            boolean vehicle4Exists = vehicle4 != null && (vehicle4.getMake().length() > 0 ||
                    vehicle4.getModel().length() > 0 || vehicle4.getLicensePlateNumber().length() > 0
                    || vehicle4.getColor().length() > 0 || vehicle4.getYear() > 0);

            // Hide or show the lease information
            View sectionLease = getView().findViewById(R.id.section_fragment_profile_lease);
            // This switch hides the whole lease block, including the dates and rent rows bound
            // above, whatever their own visibility rules say.
            sectionLease.setVisibility(mResident.hideLeaseInfo() ? View.GONE : View.VISIBLE);

            // Hide or show the vehicle profile
            View sectionVehicle = getView().findViewById(R.id.section_fragment_profile_vehicle);
            // Hiding the vehicle section also hides the no-vehicles label and every slot below it.
            sectionVehicle.setVisibility(mResident.hideVehicleInfo() ? View.GONE : View.VISIBLE);

            // The "no vehicles" label shows only when none of the four slots counts as present.
            // For example, if only vehicle 3 has a year, the label stays hidden.
            getView().findViewById(R.id.lbl_fragment_profile_no_vehicles).setVisibility(
                    !vehicle1Exists && !vehicle2Exists && !vehicle3Exists && !vehicle4Exists ?
                            View.VISIBLE : View.GONE);

            // Set the vehicle 1 make
            View sectionVehicle1Make = getView().findViewById(R.id.section_fragment_profile_vehicle_1_make);
            // Slot rows are filled whether or not the vehicle counts as present. A null vehicle
            // simply gives empty text in every row of its slot.
            TextInputLayout dottedListItemVehicle1Make = sectionVehicle1Make.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle1Make.setHint(getString(R.string.profile_vehicle_make));
            TextInputEditText text1Vehicle1Make = sectionVehicle1Make.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle1Make.setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getMake());
            sectionVehicle1Make.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 1 model
            View sectionVehicle1Model = getView().findViewById(R.id.section_fragment_profile_vehicle_1_model);
            TextInputLayout dottedListItemVehicle1Model = sectionVehicle1Model.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle1Model.setHint(getString(R.string.profile_vehicle_model));
            TextInputEditText text1Vehicle1Model = sectionVehicle1Model.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle1Model.setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getModel());
            sectionVehicle1Model.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 1 year
            View sectionVehicle1Year = getView().findViewById(R.id.section_fragment_profile_vehicle_1_year);
            TextInputLayout dottedListItemVehicle1Year = sectionVehicle1Year.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle1Year.setHint(getString(R.string.profile_vehicle_year));
            TextInputEditText text1Vehicle1Year = sectionVehicle1Year.findViewById(R.id.txt_list_item_edit_text);
            // A year of 0 shows as an empty field rather than "0". The same rule is used for every
            // slot.
            text1Vehicle1Year.setText(mResident.getVehicle1() == null || mResident.getVehicle1().getYear() == 0 ? "" : Integer.toString(mResident.getVehicle1().getYear()));
            sectionVehicle1Year.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 1 color
            View sectionVehicle1Color = getView().findViewById(R.id.section_fragment_profile_vehicle_1_color);
            TextInputLayout dottedListItemVehicle1Color = sectionVehicle1Color.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle1Color.setHint(getString(R.string.profile_vehicle_color));
            TextInputEditText text1Vehicle1Color = sectionVehicle1Color.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle1Color.setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getColor());
            sectionVehicle1Color.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 1 license plate number
            View sectionVehicle1LicensePlateNumber = getView().findViewById(R.id.section_fragment_profile_vehicle_1_license_plate_number);
            TextInputLayout dottedListItemVehicle1LicensePlateNumber = sectionVehicle1LicensePlateNumber.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle1LicensePlateNumber.setHint(getString(R.string.profile_vehicle_plate));
            TextInputEditText text1Vehicle1LicensePlateNumber = sectionVehicle1LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle1LicensePlateNumber.setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getLicensePlateNumber());
            sectionVehicle1LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 1 license plate state
            View sectionVehicle1LicensePlateState = getView().findViewById(R.id.section_fragment_profile_vehicle_1_license_plate_state);
            TextInputLayout dottedListItemVehicle1LicensePlateState = sectionVehicle1LicensePlateState.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle1LicensePlateState.setHint(getString(R.string.profile_vehicle_plate_state));
            TextInputEditText text1Vehicle1LicensePlateState = sectionVehicle1LicensePlateState.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle1LicensePlateState.setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getLicensePlateState());
            sectionVehicle1LicensePlateState.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 2 make
            View sectionVehicle2Make = getView().findViewById(R.id.section_fragment_profile_vehicle_2_make);
            // Slot 2 repeats slot 1's binding with the same hints and the same null and zero-year
            // handling.
            TextInputLayout dottedListItemVehicle2Make = sectionVehicle2Make.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle2Make.setHint(getString(R.string.profile_vehicle_make));
            TextInputEditText text1Vehicle2Make = sectionVehicle2Make.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle2Make.setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getMake());
            sectionVehicle2Make.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 2 model
            View sectionVehicle2Model = getView().findViewById(R.id.section_fragment_profile_vehicle_2_model);
            TextInputLayout dottedListItemVehicle2Model = sectionVehicle2Model.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle2Model.setHint(getString(R.string.profile_vehicle_model));
            TextInputEditText text1Vehicle2Model = sectionVehicle2Model.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle2Model.setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getModel());
            sectionVehicle2Model.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 2 year
            View sectionVehicle2Year = getView().findViewById(R.id.section_fragment_profile_vehicle_2_year);
            TextInputLayout dottedListItemVehicle2Year = sectionVehicle2Year.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle2Year.setHint(getString(R.string.profile_vehicle_year));
            TextInputEditText text1Vehicle2Year = sectionVehicle2Year.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle2Year.setText(mResident.getVehicle2() == null || mResident.getVehicle2().getYear() == 0 ? "" : Integer.toString(mResident.getVehicle2().getYear()));
            sectionVehicle2Year.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 2 color
            View sectionVehicle2Color = getView().findViewById(R.id.section_fragment_profile_vehicle_2_color);
            TextInputLayout dottedListItemVehicle2Color = sectionVehicle2Color.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle2Color.setHint(getString(R.string.profile_vehicle_color));
            TextInputEditText text1Vehicle2Color = sectionVehicle2Color.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle2Color.setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getColor());
            sectionVehicle2Color.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 2 license plate number
            View sectionVehicle2LicensePlateNumber = getView().findViewById(R.id.section_fragment_profile_vehicle_2_license_plate_number);
            TextInputLayout dottedListItemVehicle2LicensePlateNumber = sectionVehicle2LicensePlateNumber.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle2LicensePlateNumber.setHint(getString(R.string.profile_vehicle_plate));
            TextInputEditText text1Vehicle2LicensePlateNumber = sectionVehicle2LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle2LicensePlateNumber.setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getLicensePlateNumber());
            sectionVehicle2LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 2 license plate state
            View sectionVehicle2LicensePlateState = getView().findViewById(R.id.section_fragment_profile_vehicle_2_license_plate_state);
            TextInputLayout dottedListItemVehicle2LicensePlateState = sectionVehicle2LicensePlateState.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle2LicensePlateState.setHint(getString(R.string.profile_vehicle_plate_state));
            TextInputEditText text1Vehicle2LicensePlateState = sectionVehicle2LicensePlateState.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle2LicensePlateState.setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getLicensePlateState());
            sectionVehicle2LicensePlateState.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 3 make
            View sectionVehicle3Make = getView().findViewById(R.id.section_fragment_profile_vehicle_3_make);
            // Slot 3 follows the same pattern as slot 1.
            TextInputLayout dottedListItemVehicle3Make = sectionVehicle3Make.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle3Make.setHint(getString(R.string.profile_vehicle_make));
            TextInputEditText text1Vehicle3Make = sectionVehicle3Make.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle3Make.setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getMake());
            sectionVehicle3Make.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 3 model
            View sectionVehicle3Model = getView().findViewById(R.id.section_fragment_profile_vehicle_3_model);
            TextInputLayout dottedListItemVehicle3Model = sectionVehicle3Model.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle3Model.setHint(getString(R.string.profile_vehicle_model));
            TextInputEditText text1Vehicle3Model = sectionVehicle3Model.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle3Model.setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getModel());
            sectionVehicle3Model.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 3 year
            View sectionVehicle3Year = getView().findViewById(R.id.section_fragment_profile_vehicle_3_year);
            TextInputLayout dottedListItemVehicle3Year = sectionVehicle3Year.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle3Year.setHint(getString(R.string.profile_vehicle_year));
            TextInputEditText text1Vehicle3Year = sectionVehicle3Year.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle3Year.setText(mResident.getVehicle3() == null || mResident.getVehicle3().getYear() == 0 ? "" : Integer.toString(mResident.getVehicle3().getYear()));
            sectionVehicle3Year.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 3 color
            View sectionVehicle3Color = getView().findViewById(R.id.section_fragment_profile_vehicle_3_color);
            TextInputLayout dottedListItemVehicle3Color = sectionVehicle3Color.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle3Color.setHint(getString(R.string.profile_vehicle_color));
            TextInputEditText text1Vehicle3Color = sectionVehicle3Color.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle3Color.setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getColor());
            sectionVehicle3Color.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 3 license plate number
            View sectionVehicle3LicensePlateNumber = getView().findViewById(R.id.section_fragment_profile_vehicle_3_license_plate_number);
            TextInputLayout dottedListItemVehicle3LicensePlateNumber = sectionVehicle3LicensePlateNumber.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle3LicensePlateNumber.setHint(getString(R.string.profile_vehicle_plate));
            TextInputEditText text1Vehicle3LicensePlateNumber = sectionVehicle3LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle3LicensePlateNumber.setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getLicensePlateNumber());
            sectionVehicle3LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 3 license plate state
            View sectionVehicle3LicensePlateState = getView().findViewById(R.id.section_fragment_profile_vehicle_3_license_plate_state);
            TextInputLayout dottedListItemVehicle3LicensePlateState = sectionVehicle3LicensePlateState.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle3LicensePlateState.setHint(getString(R.string.profile_vehicle_plate_state));
            TextInputEditText text1Vehicle3LicensePlateState = sectionVehicle3LicensePlateState.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle3LicensePlateState.setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getLicensePlateState());
            sectionVehicle3LicensePlateState.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 4 make
            View sectionVehicle4Make = getView().findViewById(R.id.section_fragment_profile_vehicle_4_make);
            // Slot 4 follows the same pattern as slot 1. All four slots share the same row hint
            // strings.
            TextInputLayout dottedListItemVehicle4Make = sectionVehicle4Make.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle4Make.setHint(getString(R.string.profile_vehicle_make));
            TextInputEditText text1Vehicle4Make = sectionVehicle4Make.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle4Make.setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getMake());
            sectionVehicle4Make.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 4 model
            View sectionVehicle4Model = getView().findViewById(R.id.section_fragment_profile_vehicle_4_model);
            TextInputLayout dottedListItemVehicle4Model = sectionVehicle4Model.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle4Model.setHint(getString(R.string.profile_vehicle_model));
            TextInputEditText text1Vehicle4Model = sectionVehicle4Model.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle4Model.setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getModel());
            sectionVehicle4Model.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 4 year
            View sectionVehicle4Year = getView().findViewById(R.id.section_fragment_profile_vehicle_4_year);
            TextInputLayout dottedListItemVehicle4Year = sectionVehicle4Year.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle4Year.setHint(getString(R.string.profile_vehicle_year));
            TextInputEditText text1Vehicle4Year = sectionVehicle4Year.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle4Year.setText(mResident.getVehicle4() == null || mResident.getVehicle4().getYear() == 0 ? "" : Integer.toString(mResident.getVehicle4().getYear()));
            sectionVehicle4Year.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 4 color
            View sectionVehicle4Color = getView().findViewById(R.id.section_fragment_profile_vehicle_4_color);
            TextInputLayout dottedListItemVehicle4Color = sectionVehicle4Color.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle4Color.setHint(getString(R.string.profile_vehicle_color));
            TextInputEditText text1Vehicle4Color = sectionVehicle4Color.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle4Color.setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getColor());
            sectionVehicle4Color.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 4 license plate number
            View sectionVehicle4LicensePlateNumber = getView().findViewById(R.id.section_fragment_profile_vehicle_4_license_plate_number);
            TextInputLayout dottedListItemVehicle4LicensePlateNumber = sectionVehicle4LicensePlateNumber.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle4LicensePlateNumber.setHint(getString(R.string.profile_vehicle_plate));
            TextInputEditText text1Vehicle4LicensePlateNumber = sectionVehicle4LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle4LicensePlateNumber.setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getLicensePlateNumber());
            sectionVehicle4LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Set the vehicle 4 license plate state
            View sectionVehicle4LicensePlateState = getView().findViewById(R.id.section_fragment_profile_vehicle_4_license_plate_state);
            TextInputLayout dottedListItemVehicle4LicensePlateState = sectionVehicle4LicensePlateState.findViewById(R.id.input_list_item_edit_text);
            dottedListItemVehicle4LicensePlateState.setHint(getString(R.string.profile_vehicle_plate_state));
            TextInputEditText text1Vehicle4LicensePlateState = sectionVehicle4LicensePlateState.findViewById(R.id.txt_list_item_edit_text);
            text1Vehicle4LicensePlateState.setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getLicensePlateState());
            sectionVehicle4LicensePlateState.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

            // Hard-coded strings for accessibility
            if (Common.IS_QA) {
                // These descriptions are set only in QA builds. Each field and section gets a
                // fixed id string so automated tests can find it.
                sectionName.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_name));
                sectionResidentID.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_resident_id));
                sectionEmail.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_email));
                sectionPhone1.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_1));
                sectionPhone2.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_2));
                sectionPhone3.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_3));
                sectionPhoneSms.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_sms));
                swAllowSms.setContentDescription(getString(R.string.acc_id_profile_sms_option));
                sectionPMOC.setContentDescription(getString(R.string.acc_id_profile_pmoc));
                sectionAddress.setContentDescription(getString(R.string.acc_id_profile_address));
                sectionLeaseFrom.setContentDescription(getString(R.string.acc_id_profile_lease_from));
                sectionLeaseTo.setContentDescription(getString(R.string.acc_id_profile_lease_to));
                sectionRentDue.setContentDescription(getString(R.string.acc_id_profile_rent_due));
                sectionRent.setContentDescription(getString(R.string.acc_id_profile_rent));
                sectionPMOC.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_pmoc));
                sectionAddress.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_address));
                sectionLeaseFrom.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_lease_from));
                sectionLeaseTo.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_lease_to));
                sectionRentDue.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_rent_due));
                sectionRent.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_rent));
                sectionBBDisplayName.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_bb_display_name));
                sectionEmailNotification.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_bb_email_option));
                swAllowPMsFromWalls.setContentDescription(getString(R.string.acc_id_profile_bulletin_board_pm));
                swSubscribeToVoice.setContentDescription(getString(R.string.acc_id_profile_subscribe_voice_call));
                swSubscribeToEmail.setContentDescription(getString(R.string.acc_id_profile_subscribe_email));
                sectionVehicle1Make.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_make));
                sectionVehicle1Model.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_model));
                sectionVehicle1Year.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_year));
                sectionVehicle1Color.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_color));
                sectionVehicle1LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_plate));
                sectionVehicle1LicensePlateState.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_1_state));
                sectionVehicle2Make.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_make));
                sectionVehicle2Model.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_model));
                sectionVehicle2Year.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_year));
                sectionVehicle2Color.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_color));
                sectionVehicle2LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_plate));
                sectionVehicle2LicensePlateState.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_2_state));
                sectionVehicle3Make.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_make));
                sectionVehicle3Model.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_model));
                sectionVehicle3Year.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_year));
                sectionVehicle3Color.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_color));
                sectionVehicle3LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_plate));
                sectionVehicle3LicensePlateState.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_3_state));
                sectionVehicle4Make.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_make));
                sectionVehicle4Model.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_model));
                sectionVehicle4Year.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_year));
                sectionVehicle4Color.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_color));
                sectionVehicle4LicensePlateNumber.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_plate));
                sectionVehicle4LicensePlateState.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_4_state));
                sectionVehicle1Make.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_make));
                sectionVehicle1Model.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_model));
                sectionVehicle1Year.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_year));
                sectionVehicle1Color.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_color));
                sectionVehicle1LicensePlateNumber.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_plate));
                sectionVehicle1LicensePlateState.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_state));
                sectionVehicle2Make.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_make));
                sectionVehicle2Model.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_model));
                sectionVehicle2Year.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_year));
                sectionVehicle2Color.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_color));
                sectionVehicle2LicensePlateNumber.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_plate));
                sectionVehicle2LicensePlateState.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_state));
                sectionVehicle3Make.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_make));
                sectionVehicle3Model.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_model));
                sectionVehicle3Year.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_year));
                sectionVehicle3Color.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_color));
                sectionVehicle3LicensePlateNumber.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_plate));
                sectionVehicle3LicensePlateState.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_state));
                sectionVehicle4Make.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_make));
                sectionVehicle4Model.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_model));
                sectionVehicle4Year.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_year));
                sectionVehicle4Color.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_color));
                sectionVehicle4LicensePlateNumber.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_plate));
                sectionVehicle4LicensePlateState.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_state));
            }
        }
    }

    // endregion
    // **********************************************************************************************

    // **********************************************************************************************
    // region ProfileEditFragment.ProfileEditCallback Methods

    @Override
    public void onProfileEditCompleted(boolean shouldShowEmailChangedMessage) {
        // This only records the result. The work runs when this fragment resumes after the editor
        // is popped: onResume shows the snackbar and refetches, and onPostExecute then shows the
        // email notice.
        mShouldShowEmailChangedMessage = shouldShowEmailChangedMessage;
        mDidEditProfile = true;
    }

    // endregion
    // **********************************************************************************************

    // **********************************************************************************************
    // region Common.OnBackClickListener Methods

    @Override
    public boolean onBackClicked() {
        // Returns false on every call, so this fragment keeps no back-press handling of its own.
        return false;
    }

    // endregion
    // **********************************************************************************************

    // **********************************************************************************************
    // region ProfileGetTask
    //
    private class ProfileGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task creates its own service object, so errors and results from an earlier request
         * never carry into a new one.
         */
        private final ProfileGetWs mWebService;

        ProfileGetTask() {
            // Set the web service object
            mWebService = new ProfileGetWs();
        }

        @Override
        protected void onPreExecute() {
            try {
                // The view may already be gone if the task starts late, so all view work here
                // checks for it first. Any exception is logged instead of thrown.
                if (getView() != null) {
                    // Announce the loading narrative
                    getView().announceForAccessibility(getString(R.string.loading_content));
                    // Hide or show the views
                    SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh_fragment_profile);
                    // During a pull-to-refresh the swipe spinner is already showing, so the list
                    // stays visible. For other loads the content is swapped for the full progress
                    // bar.
                    if (!swipeRefreshLayout.isRefreshing()) {
                        getView().findViewById(R.id.section_fragment_profile_progress_bar).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.refresh_fragment_profile).setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Fills the service object with the resident, the edit permission, the narrative,
                // or error details, which onPostExecute reads afterwards.
                mWebService.getProfile(getActivity());
            }
            catch (RentCafeResidentException rce) {
                // The portal's message is kept so onCancelled can show it. cancel(true) routes the
                // task to onCancelled instead of onPostExecute.
                mWebService.setErrorMessage(rce.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ce) {
                // Certificate failures are marked only by an error code. onCancelled checks that
                // code to offer a retry dialog instead of an error label.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e) {
                // Unexpected errors set no message or code, so onCancelled falls back to the
                // general error text.
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                // If the view is gone, the result is dropped entirely and mResident keeps its
                // previous value.
                if (getView() == null) {
                    return;
                }

                // Announce the finished narrative
                getView().announceForAccessibility(getString(R.string.loading_finished));

                // Reset the SwipeRefreshLayout
                SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh_fragment_profile);
                // Whichever way the load started, the spinner, the progress bar and the error
                // label are reset before the result is handled.
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.section_fragment_profile_progress_bar).setVisibility(View.GONE);

                // Hide the custom error label
                getView().findViewById(R.id.lbl_fragment_profile_error).setVisibility(View.GONE);

                // Make sure the layout is showing
                getView().findViewById(R.id.refresh_fragment_profile).setVisibility(View.VISIBLE);

                // If there's an invalid session
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Checked before the error message, so a timeout ends the session even if a
                    // message was also set.
                    Common.timeoutLogout(getActivity());
                }
                // if its a common exception
                else if (mWebService.getErrorMessage().length() > 0) {
                    // A message left by the service without an exception counts as a failure. The
                    // previous profile stays on screen.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
                else {
                    // The narrative is built from the service's text, formatted when present, and
                    // then the unit-transfer text is appended when that flag is set.
                    String fullNarrative = "";
                    if (mWebService.getCustomNarrative() != null && mWebService.getCustomNarrative().length() > 0) {
                        fullNarrative = Formatter.formatCustomNarrative(mWebService.getCustomNarrative());
                    }

                    if (mWebService.getResident().isUnitTransferEnabled()) {
                        // The appended text goes after any service narrative, so both can appear
                        // in the same dialog.
                        fullNarrative += Formatter.formatCustomNarrative(getString(R.string.profile_unit_transfer_disabled));
                    }

                    // Show the custom narrative
                    mBottomMenuBar.setNarrativeText(fullNarrative);

                    if (fullNarrative != null && fullNarrative.length() > 0) {
                        // The narrative dialog opens automatically only when there is text to
                        // show. An empty narrative just clears the bar.
                        mBottomMenuBar.showNarrativeDialog();
                    }

                    // The Resident and permission are stored before the menu is invalidated, so
                    // onPrepareOptionsMenu sees the new values.
                    mResident = mWebService.getResident();
                    mCanEditProfile = mWebService.canEditProfile();

                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }

                    // Binding happens last, after the stored fields are up to date.
                    onProfileUpdated();
                }

                // This runs after every result branch, including errors, as long as the view
                // exists. The notice stays until the user taps OK.
                if (mShouldShowEmailChangedMessage && getView() != null) {
                    mShouldShowEmailChangedMessage = false;
                    // Present a snackbar
                    final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.profile_edit_updated_email), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(getString(android.R.string.ok), v -> snackbar.dismiss());
                    snackbar.show();
                }
            }
            catch (Exception e) {
                // An exception while binding or showing the result is logged and shown as the
                // general error label.
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A fragment that is no longer added has nowhere to show a dialog or label, so the
                // cancellation is ignored.
                if (isAdded()) {
                    // A cancel from onStop or onResume also lands here, not just a failure. In
                    // that case the error code is not CERTIFICATE_ERROR, so while the fragment is
                    // still added the error path runs: the portal's kept message, else the
                    // general error.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry dialog's action starts a new tracked task on the thread-pool
                        // executor instead of AsyncTask's default serial executor.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mProfileGetTask = new ProfileGetTask();
                            mProfileGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }
                    else {
                        // The service's message is used when present. Otherwise, such as after an
                        // unexpected exception, the general error text is shown.
                        onAsyncTaskFailed(mWebService.getErrorMessage().length() > 0
                                ? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
                    }
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
        }

        // Private Methods

        private void onAsyncTaskFailed(String errorMessage) {
            // Used for failures from onPostExecute and onCancelled. It only resets the loading
            // state and, when needed, shows the error text.
            try {
                if (getView() != null) {
                    // Reset the SwipeRefreshLayout
                    SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh_fragment_profile);
                    // The spinner and progress bar are reset here too, because the cancelled path
                    // never runs onPostExecute's reset.
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.section_fragment_profile_progress_bar).setVisibility(View.GONE);

                    // Display the error label
                    if (getView().findViewById(R.id.section_fragment_profile_main).getVisibility() == View.GONE) {
                        // The label is shown only while the main section is hidden, meaning no
                        // profile has been displayed yet. After a successful load, a failed
                        // refresh leaves the old data with no label.
                        TextView errorAsyncTask = getView().findViewById(R.id.lbl_fragment_profile_error);
                        errorAsyncTask.setVisibility(View.VISIBLE);
                        errorAsyncTask.setText(errorMessage);
                    }
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    // endregion
}
