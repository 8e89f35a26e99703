/*
 * Edits the resident's contact details and saves them through a background task. newInstance
 * stores the Resident in the arguments, onCreate reads it back, and onCreateView fills the fields
 * and hints from it. The save button reads the trimmed fields and starts a ProfileSaveTask. That
 * task shows the host's progress dialog, calls the web service off the main thread and records any
 * failure on the web service object. onPostExecute reads that state to end the session, offer a
 * certificate retry, show the portal's message or report success and close.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.kettler.classes.Resident;
import com.evremex.systems.rentcafe.resident.kettler.utils.Common;
import com.evremex.systems.rentcafe.resident.kettler.webservices.ProfileSaveWs;

/**
 * Edits the contact details a resident owns (nick name, e-mail, the three phone numbers) and saves
 * them on the portal. After a save the target fragment is told through ProfileEditCallback and
 * the screen goes back; a save the portal refuses shows the portal's message and stays.
 */
public class ProfileEditFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the Resident and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_RESIDENT = "bundle_key_resident";

    /**
     * Set in onCreate from the arguments; gives the initial field values and the three phone
     * hints.
     */
    private Resident mResident;

    public interface ProfileEditCallback {
        /**
         * The flag is the web service's isEmailChanged after a successful save.
         */
        void onProfileEditCompleted(boolean shouldShowEmailChangedMessage);
    }

    /**
     * Create the fragment through this method: onCreate reads the Resident from the arguments, and
     * getArguments() returns null when none were set.
     */
    public static ProfileEditFragment newInstance(Resident resident) {
        ProfileEditFragment fragment = new ProfileEditFragment();
        Bundle args = new Bundle();
        // Fragment arguments are kept when the system recreates the fragment, so mResident is
        // restored too.
        args.putSerializable(BUNDLE_KEY_RESIDENT, resident);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResident = (Resident) getArguments().getSerializable(BUNDLE_KEY_RESIDENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        // Fill the fields only on first creation, so that a recreated view keeps what was typed
        if (savedInstanceState == null) {
            ((TextInputEditText) view.findViewById(R.id.txt_fragment_profile_edit_nick_name)).setText(mResident.getNickName());
            ((TextInputEditText) view.findViewById(R.id.txt_fragment_profile_edit_email)).setText(mResident.getEmail());
            ((TextInputEditText) view.findViewById(R.id.txt_fragment_profile_edit_phone_1)).setText(mResident.getPhone1());
            ((TextInputEditText) view.findViewById(R.id.txt_fragment_profile_edit_phone_2)).setText(mResident.getPhone2());
            ((TextInputEditText) view.findViewById(R.id.txt_fragment_profile_edit_phone_3)).setText(mResident.getPhone3());
        }
        ((TextInputLayout) view.findViewById(R.id.input_fragment_profile_edit_nick_name)).setHint(getString(R.string.profile_nick_name));
        ((TextInputLayout) view.findViewById(R.id.input_fragment_profile_edit_email)).setHint(getString(R.string.email));
        ((TextInputLayout) view.findViewById(R.id.input_fragment_profile_edit_phone_1)).setHint(mResident.getPhoneLabel1());
        ((TextInputLayout) view.findViewById(R.id.input_fragment_profile_edit_phone_2)).setHint(mResident.getPhoneLabel2());
        ((TextInputLayout) view.findViewById(R.id.input_fragment_profile_edit_phone_3)).setHint(mResident.getPhoneLabel3());

        // The keyboard is hidden first. Each field is read at the time of the tap, trimmed, and
        // null text becomes "".
        view.findViewById(R.id.btn_fragment_profile_edit_save).setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());
            new ProfileSaveTask(getFieldText(R.id.txt_fragment_profile_edit_nick_name),
                    getFieldText(R.id.txt_fragment_profile_edit_email),
                    getFieldText(R.id.txt_fragment_profile_edit_phone_1),
                    getFieldText(R.id.txt_fragment_profile_edit_phone_2),
                    getFieldText(R.id.txt_fragment_profile_edit_phone_3)).execute();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.profile_x_edit_title));
    }

    // **********************************************************************************************
    // region Private Methods

    private String getFieldText(int editTextId) {
        // getView() is non-null only while the view exists; this is called only from the save
        // button's listener.
        TextInputEditText editText = getView().findViewById(editTextId);
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    // endregion
    // **********************************************************************************************

    // **********************************************************************************************
    // region ProfileSaveTask
    //
    private class ProfileSaveTask extends AsyncTask<Void, Void, Void> {
        /**
         * A new web service for each task. doInBackground writes its error code or message, and
         * onPostExecute reads them afterwards. A certificate retry builds a new task, so it starts
         * from fresh state.
         */
        private final ProfileSaveWs mWebService = new ProfileSaveWs();
        /**
         * Taken when the task is built, so the background thread never reads the views and a retry
         * can send the same values again.
         */
        private final String mNickName, mEmail, mPhone1, mPhone2, mPhone3;
        /** Read while the fragment is surely attached, for failures without a portal message. */
        private final String mGeneralErrorMessage = getString(R.string.err_msg_general);

        ProfileSaveTask(String nickName, String email, String phone1, String phone2, String phone3) {
            mNickName = nickName;
            mEmail = email;
            mPhone1 = phone1;
            mPhone2 = phone2;
            mPhone3 = phone3;
        }

        @Override
        protected void onPreExecute() {
            // Has an effect only when the host is a BlankActivity.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.saveProfile(getActivity(), mNickName, mEmail, mPhone1, mPhone2, mPhone3);
            }
            catch (RentCafeResidentException rce) {
                // A refusal from the portal keeps the portal's message so that onPostExecute can
                // show it.
                mWebService.setErrorMessage(rce.getMessage());
            }
            catch (RentCafeCertificateException ce) {
                // Only the code is recorded, so onPostExecute offers a retry instead of showing a
                // message.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
            }
            catch (Exception e) {
                Common.logException(e);
                // Any other failure is logged and shown as the general message read when the task
                // was built.
                mWebService.setErrorMessage(mGeneralErrorMessage);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The progress dialog is hidden before the view check, so it is also closed when the
            // user has already left.
            Common.hideProgressDialog(getActivity());
            // Without a view the fragment has been left, so there is nobody to report to
            if (getView() == null) {
                return;
            }

            // Branches are checked in order: timeout, certificate, portal message, then success.
            // For example, a refusal with no error code and the message "Invalid e-mail" skips the
            // first two branches and shows that message.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                // timeoutLogout resets the inactivity clock and finishes the host activity.
                Common.timeoutLogout(getActivity());
            }
            else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                // Continue saves the same values again
                Common.getInvalidCertificateAlertDialog(getActivity(), () ->
                        new ProfileSaveTask(mNickName, mEmail, mPhone1, mPhone2, mPhone3).execute()).show();
            }
            else if (mWebService.getErrorMessage().length() > 0) {
                // With an empty title, createInformationDialog shows only the message and the OK
                // button.
                Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
            }
            else {
                // The target reloads the profile when it resumes after the pop below
                if (getTargetFragment() instanceof ProfileEditCallback) {
                    ((ProfileEditCallback) getTargetFragment()).onProfileEditCompleted(mWebService.isEmailChanged());
                }
                // Runs after the callback. It also runs when the target is missing or does not
                // implement ProfileEditCallback, so the screen still closes without a report.
                getParentFragmentManager().popBackStack();
            }
        }
    }

    // endregion
}
