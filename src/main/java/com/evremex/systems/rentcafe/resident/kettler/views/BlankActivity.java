/*
 * Hosts one fragment whose class is named in the starting Intent, and passes it the argument
 * Bundle, title, resident profile and guarantor resident taken from the same extras. Back presses
 * and the toolbar home button go first to that fragment if it can handle them. Fragments
 * implementing WebServiceListener are told to reload when the back stack is unwound or a card edit
 * completes, and to cancel when a cancelable progress dialog is canceled. A cloud-message receiver
 * is registered only between onStart and onStop. The WO rating and property review helpers end the
 * activity with an announcement type for the caller to read.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.kettler.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.kettler.classes.Request;
import com.evremex.systems.rentcafe.resident.kettler.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.kettler.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.kettler.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.kettler.utils.Common;
import com.evremex.systems.rentcafe.resident.kettler.utils.PropertyRatingReview;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that serves simply as a container for Fragment classes
 */
public class BlankActivity extends AppCompatActivity implements PaymentAccountCardEditFragment.AccountPaymentCreditCardEditCallback {
    /**
     * Extra keys a caller puts in the starting Intent; onCreate reads each one only when it is
     * present, so any of them may be left out.
     */
    public static final String BUNDLE_KEY_START_WITH_FRAGMENT_NAME = "bundle_key_start_with_fragment_name";
    public static final String BUNDLE_KEY_START_FRAGMENT_WITH_ARGS = "bundle_key_start_fragment_with_args";
    public static final String BUNDLE_KEY_FRAGMENT_TITLE = "bundle_key_fragment_title";

    /**
     * Registered in onStart and unregistered in onStop, so it receives local broadcasts only while
     * the activity is started.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    protected Dialog mProgressDialog;
    protected String mFragmentName = null;
    /**
     * Starts empty so the fragment gets a Bundle even when no args extra is supplied; the extra
     * replaces it wholesale rather than merging into it.
     */
    protected Bundle mFragmentArgs = new Bundle();
    /**
     * Not null once onCreate has run, because an empty profile is substituted when the extras
     * carry none.
     */
    protected ResidentProfile mProfile = null;
    protected GuarantorResident mResident = null;
    protected String mFragmentTitle = "";
    /**
     * Holds the value commit() returned for the base fragment; that transaction is not added to
     * the back stack, so the value is negative rather than a back-stack entry id.
     */
    public Integer mBaseFragmentIdentifier = null;

    public ResidentProfile getResidentProfile() {
        return mProfile;
    }

    public void setResidentProfile(final ResidentProfile profile) {
        mProfile = profile;
    }

    public GuarantorResident getGuarantorResident() {
        return mResident;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.checkUserInactivity(this);
        if (getIntent().getExtras() != null) {
            final Bundle extras = getIntent().getExtras();
            if (extras.containsKey(BUNDLE_KEY_START_WITH_FRAGMENT_NAME)) {
                mFragmentName = extras.getString(BUNDLE_KEY_START_WITH_FRAGMENT_NAME);
            }
            if (extras.containsKey(BUNDLE_KEY_START_FRAGMENT_WITH_ARGS)) {
                mFragmentArgs = extras.getParcelable(BUNDLE_KEY_START_FRAGMENT_WITH_ARGS);
            }
            if (extras.containsKey("bundle_key_selected_profile")) {
                mProfile = (ResidentProfile) extras.getSerializable("bundle_key_selected_profile");
            }
            if (extras.containsKey(BUNDLE_KEY_FRAGMENT_TITLE)) {
                mFragmentTitle = extras.getString(BUNDLE_KEY_FRAGMENT_TITLE);
            }
            if (extras.containsKey("bundle_key_selected_resident")) {
                mResident = (GuarantorResident) extras.getSerializable("bundle_key_selected_resident");
            }
        }
        // Fragments that read the profile through getResidentProfile can therefore rely on getting
        // an object.
        if (mProfile == null) {
            mProfile = new ResidentProfile();
        }
        setContentView(R.layout.activity_blank);
        Common.setCustomTitle(this, mFragmentTitle);

        if (mFragmentName != null) {
            try {
                Fragment fragment;
                // Needs a fully qualified Fragment subclass with a public no-argument constructor.
                // A bad name, a class that is not a Fragment or a failing constructor lands in the
                // catch below and leaves the container empty.
                fragment = (Fragment) Class.forName(mFragmentName).newInstance();
                fragment.setArguments(mFragmentArgs);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Replaced without addToBackStack, so the back stack starts empty and a back press
                // with nothing pushed leaves the activity instead of removing this fragment. This
                // also runs when savedInstanceState is non-null, so a fresh instance takes the
                // place of any restored one.
                transaction.replace(R.id.container_activity_blank_content, fragment);
                mBaseFragmentIdentifier = transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result from a started activity can ask for the rate-us dialog; a false value
        // suppresses it.
        if (data != null && data.getExtras() != null && data.getExtras().containsKey("bundle_key_show_rate_us")) {
            if (data.getExtras().getBoolean("bundle_key_show_rate_us")) {
                PropertyRatingReview.showRateUsDialog(this, false);
            }
            data.getExtras().remove("bundle_key_show_rate_us");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        int id = item.getItemId();

        // The toolbar up arrow takes the same path as the hardware back key, so fragment back
        // handling applies to both.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // When neither the activity nor a fragment added visible items, a placeholder menu is
        // inflated, and returning true keeps the menu shown.
        if (!menu.hasVisibleItems()) {
            getMenuInflater().inflate(R.menu.hidden, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide "hidden" item if other menu items are present
        super.onPrepareOptionsMenu(menu);
        MenuItem hiddenItem = menu.findItem(R.id.action_hidden);
        // size() counts hidden items too, so the placeholder is turned off as soon as any other
        // item exists, whether visible or not.
        if (hiddenItem != null && menu.size() > 1) {
            hiddenItem.setVisible(false);
            hiddenItem.setEnabled(false);
        }
        MenuItem closeItem = menu.findItem(R.id.action_close);
        if (closeItem != null) {
            // The QA build flag picks which string becomes the close button's content description.
            MenuItemCompat.setContentDescription(closeItem, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));
            Drawable drawable = closeItem.getIcon();
            // The icon is wrapped so the tint can be applied through DrawableCompat before the
            // drawable is set back on the item.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(this, R.color.c_text_color_base));
            closeItem.setIcon(drawable);
        }
        return true;
    }

    /**
     * Ensure that the fragment can perform the proper action on the back press.
     */
    @Override
    public void onBackPressed() {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
            boolean handled = false;
            // The fragment is asked only if it is attached and its view exists. A true return
            // consumes the press; otherwise the default pops the back stack or finishes.
            if (fragment instanceof Common.OnBackClickListener && fragment.isAdded()) {
                if (fragment.getView() != null) {
                    handled = ((Common.OnBackClickListener) fragment).onBackClicked();
                }
            }
            if (!handled) {
                super.onBackPressed();
            }
        } catch (Exception e) {
            // Any exception during back handling is printed and the press is dropped.
            e.printStackTrace();
        }
    }

    public Dialog showProgressDialog() {
        return showProgressDialog(false);
    }

    /**
     * Any earlier dialog is dismissed first, so only one is tracked in mProgressDialog. Returns
     * null if Common.showLoadingDialog gives none. When not cancelable, the dialog ignores back
     * presses and outside taps and must be closed with hideProgressDialog.
     */
    public Dialog showProgressDialog(final boolean cancelable) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = Common.showLoadingDialog(this);
        if (mProgressDialog != null) {
            mProgressDialog.setCancelable(cancelable);
            if (cancelable) {
                // If it is able to be canceled, cancel all webservice requests by notifying listeners
                mProgressDialog.setOnCancelListener(dialog -> cancelWebserviceListeners());
            }
        }
        return mProgressDialog;
    }

    @SuppressWarnings("unused")
    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Cleared even when nothing was showing, so a later show starts fresh.
        mProgressDialog = null;
    }

    //--------------------------------------------------------------------------------------
    // Fragment Management
    //--------------------------------------------------------------------------------------

    public void popToBaseFragment() {
        try {
            // Skipped while the activity is finishing.
            if (!BlankActivity.this.isFinishing()) {
                // popBackStack only queues a pop, so the count stays the same during the loop and
                // one pop is queued per entry. executePendingTransactions then runs them all at
                // once before listeners refresh, which leaves only the base fragment from
                // onCreate.
                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                    getSupportFragmentManager().popBackStack();
                }
                getSupportFragmentManager().executePendingTransactions();
                refreshWebserviceListeners();
            }
        } catch (IllegalStateException ise) {
            // An IllegalStateException is only printed; other exceptions go to
            // Common.logException.
            ise.printStackTrace();
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    public void refreshWebserviceListeners() {
        // Walks every fragment the manager currently holds, not just the one in the container;
        // fragments that do not implement WebServiceListener are skipped.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof WebServiceListener) {
                    ((WebServiceListener) fragment).refreshRequest();
                }
            }
        }
    }

    public void cancelWebserviceListeners() {
        // Called from the cancel listener of a cancelable progress dialog, so each listening
        // fragment is told to stop its pending requests.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof WebServiceListener) {
                    ((WebServiceListener) fragment).onCancelRequest();
                }
            }
        }
    }

    @Override
    public void onCreditCardEditCompleted() {
        try {
            if (!BlankActivity.this.isFinishing()) {
                // The pop is executed at once so the edit screen is gone before listeners are
                // refreshed.
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().executePendingTransactions();
                refreshWebserviceListeners();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreditCardEditCancelled() {
        // Unlike the completed path, this pop stays queued and no listener is refreshed.
        getSupportFragmentManager().popBackStack();
    }

    public void showWoRating(final ArrayList<Request> requests) {
        // Returns RESULT_OK with the announcement type name and finishes, for the caller to read
        // the type from the result.
        Intent intent = new Intent();
        intent.putExtra("bundle_key_announcement_type", PropertyAnnouncement.AnnouncementEventType.WoRating.name());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void showPropertyReview() {
        Intent intent = new Intent();
        intent.putExtra("bundle_key_announcement_type", PropertyAnnouncement.AnnouncementEventType.PropertyReview.name());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Implemented by hosted fragments. refreshRequest runs after back-stack unwinding or a
     * completed card edit, and onCancelRequest runs when a cancelable progress dialog is canceled.
     */
    public interface WebServiceListener {
        void refreshRequest();
        void onCancelRequest();
    }
}
