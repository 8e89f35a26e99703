/*
 * Shows one smart home amenity space in a full-screen dialog where the user slides a lock image to
 * request a remote unlock. newInstance stores the amenity in the arguments, onCreate reads it back
 * into mAmenity, and onStart waits for the first layout pass before drawing, because positions
 * depend on measured widths. Releasing the drag in the left half of the status section starts
 * UnlockDoorTask, which calls the web service on a background thread and then clears the loading
 * flag or shows an error. The loading flag on the shared mAmenity decides which of two states
 * updateAmenityView draws.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.kettler.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.kettler.utils.Common;
import com.evremex.systems.rentcafe.resident.kettler.utils.Formatter;
import com.evremex.systems.rentcafe.resident.kettler.webservices.SmartHomeLockUnlockWs;

/**
 * <p>View to handle Smart Home Amenities</p>
 */

public class SmartHomeAmenityDialogFragment extends DialogFragment {

    public final static String FRAGMENT_NAME = "fragment_smart_home_amenity_dialog";
    /**
     * Gap in pixels kept between the lock image and the right edge of the status section; it sets
     * both the resting spot and the drag limit, e.g. section 600 and image 100 give x = 600 - 100
     * - 55 = 445.
     */
    private final static int STATUS_IMAGE_MARGIN = 55;
    // Webservices
    private UnlockDoorTask mUnlockDoorTask;
    private final static String BUNDLE_KEY_AMENITY_SPACE = "bundle_key_amenity_space";
    /**
     * Shared by the touch handler, the view updater and the task; after onCreate it is never null.
     */
    private SmartHomeAmenitySpace mAmenity;

    /**
     * The framework recreates fragments through this public no-argument constructor and restores
     * their arguments, so state travels only through newInstance.
     */
    public SmartHomeAmenityDialogFragment() {
        // Empty constructor required
    }

    /**
     * The amenity goes in as a Serializable argument so it survives the fragment being recreated.
     */
    public static SmartHomeAmenityDialogFragment newInstance(SmartHomeAmenitySpace amenity) {
        SmartHomeAmenityDialogFragment fragment = new SmartHomeAmenityDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_AMENITY_SPACE, amenity);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_AMENITY_SPACE) != null) {
            this.mAmenity = (SmartHomeAmenitySpace) getArguments().getSerializable(BUNDLE_KEY_AMENITY_SPACE);
        }
        // The empty fallback means later code can call methods on mAmenity without null checks.
        if (this.mAmenity == null) {
            this.mAmenity = new SmartHomeAmenitySpace();
        }
        // A retained instance keeps mAmenity and the running task reference across configuration
        // changes instead of rebuilding them.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before any content is set, which is why it runs here before the
        // dialog is shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        // Outside touches do not cancel the dialog; the layout's own blur section and hide icon
        // call dismiss instead.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_smart_home_amenity, container, false);
        v.findViewById(R.id.section_smart_home_amenity_blur).setOnClickListener(view -> dismiss());
        v.findViewById(R.id.img_smart_home_amenity_hide).setOnClickListener(view -> dismiss());

        final ProgressBar progressBar = v.findViewById(R.id.progressbar_fragment_smart_home_amenity);
        // Tints the spinner white: older platforms use the DrawableCompat wrap, tint and unwrap
        // sequence, while newer ones use a SRC_IN color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, Color.WHITE);
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the window to the full screen so the transparent background and the blur
            // section cover everything.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (getView() != null) {
            // Widths are zero before layout, so drawing waits for the first layout pass; the
            // listener removes itself so it runs once per onStart.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateAmenityView();
                }
            });
        }
    }

    /**
     * <p>Callback method after the Smart Home Amenity Webservice has failed.</p>
     *
     * @param pErrorMessage {@link String} The error message returned from the webservice (if any).
     */
    private void onAsyncTaskFailed(final String pErrorMessage) {
        // Returns quietly when the view is gone, and logs any exception so a failure report cannot
        // crash the dialog.
        try {
            // Validate UI is visible to the user
            if (getView() == null) return;
            // Hide the progress dialog
            Common.hideProgressDialog(getActivity());
            // Show an error message to the user
            Snackbar.make(getView(), pErrorMessage, Snackbar.LENGTH_LONG).show();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Replaces the shared amenity with a new one and redraws from it.
     */
    void updateAmenityView(@NonNull SmartHomeAmenitySpace pAmenity) {
        this.mAmenity = pAmenity;
        updateAmenityView();
    }

    /**
     * Draws either the loading state (spinner, no gestures) or the idle state (lock at rest, slide
     * enabled), chosen by mAmenity.isLoading().
     */
    private void updateAmenityView() {
        // Validate UI is visible to the user
        if (getView() == null) return;

        ((TextView) getView().findViewById(R.id.lbl_smart_home_amenity_name)).setText(mAmenity.getAmenitySpaceName());

        final View sectionStatus = getView().findViewById(R.id.section_smart_home_amenity_status);
        final TextView lblStatus = getView().findViewById(R.id.lbl_smart_home_amenity_status);
        final TextView lblMessage = getView().findViewById(R.id.lbl_smart_home_amenity_message);
        final ImageView imgStatus = getView().findViewById(R.id.img_smart_home_amenity_status);
        final ProgressBar pbStatus = getView().findViewById(R.id.progressbar_fragment_smart_home_amenity);
        // section touch listener to slide the lock image and unlock the door
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            // Last touch x within the status section, kept between events so the release branch
            // can read it.
            float dX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // ACTION_MASK strips the pointer index bits so multi-touch pointer events
                    // match these cases.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            dX = event.getX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            dX = event.getX();
                            // The image follows the finger only while its left edge stays left of
                            // the resting spot; with the numbers above it follows for x < 445.
                            if (dX < sectionStatus.getWidth() - imgStatus.getWidth() - STATUS_IMAGE_MARGIN) {
                                // Centers the spinner over the image, e.g. image 100 and spinner
                                // 40 give an offset of 30.
                                int standardOffset = (imgStatus.getWidth() - pbStatus.getWidth()) / 2;
                                imgStatus.setX(dX);
                                pbStatus.setX(imgStatus.getX() + standardOffset);
                            }
                            // Only MOVE consumes the event; every other case falls through to
                            // return false.
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_HOVER_EXIT:
                            // A release left of the section's midpoint starts the unlock, e.g. x <
                            // 300 in a 600-wide section; otherwise the image snaps back to its
                            // resting spot.
                            if (Math.abs(dX) < sectionStatus.getWidth() / 2.0) {
                                // Marks loading at once; onPreExecute sets it again and redraws in
                                // the loading state.
                                mAmenity.setIsLoading(true);
                                lblStatus.setText(getString(R.string.iot_lock_status_unlocking));
                                lblMessage.setText(getString(R.string.loading));
                                imgStatus.setImageResource(R.drawable.ic_lock_locked);
                                Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.green));
                                // align the status image to the left
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgStatus.getLayoutParams();
                                // Swapping the alignment rule pins the image to the left edge
                                // while the request runs.
                                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                imgStatus.setLayoutParams(layoutParams);
                                // remove click listeners
                                sectionStatus.setOnClickListener(null);
                                sectionStatus.setOnTouchListener(null);
                                // cancel the thread if it's running
                                if (mUnlockDoorTask != null) {
                                    // Any earlier task is cancelled before its reference is
                                    // replaced.
                                    mUnlockDoorTask.cancel(true);
                                }
                                mUnlockDoorTask = new UnlockDoorTask();
                                // The thread pool executor lets this task run in parallel instead
                                // of queuing behind other AsyncTasks on the default serial
                                // executor.
                                mUnlockDoorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                imgStatus.setX(sectionStatus.getWidth() - imgStatus.getWidth() - STATUS_IMAGE_MARGIN);
                            }
                            break;
                    }
                } catch (Exception pException) {
                    Common.logException(pException);
                }
                return false;
            }
        };
        // Loading state: the lock icon is cleared, the spinner shown, gestures disabled and the
        // activity-wide progress dialog shown.
        if (mAmenity.isLoading()) {
            lblStatus.setText(getString(R.string.loading_now));
            lblMessage.setText(getString(R.string.loading));
            imgStatus.setImageResource(0);
            pbStatus.setVisibility(View.VISIBLE);
            sectionStatus.setOnClickListener(null);
            sectionStatus.setOnTouchListener(null);
            Common.showProgressDialog(getActivity());
        } else {
            pbStatus.setVisibility(View.GONE);
            Common.hideProgressDialog(getActivity());
            String status;
            String messageStatus = getString(R.string.iot_amenity_status_locked_message);
            int standardOffset = (imgStatus.getWidth() - pbStatus.getWidth()) / 2;
            // Without remote unlock the status line is empty; otherwise it shows the unlock window
            // in the property's time zone in "h:mm a" form, such as 9:00 AM to 5:00 PM.
            if (!mAmenity.canRemoteUnlock()) {
                status = "";
            } else {
                status = getString(R.string.iot_amenity_status_unlock_hours,
                        Formatter.fromCalendarToString(mAmenity.getRemoteUnlockStartTime(), "h:mm a", Common.getResidentProfile(getActivity()).getPropertyTimeZone()),
                        Formatter.fromCalendarToString(mAmenity.getRemoteUnlockEndTime(), "h:mm a", Common.getResidentProfile(getActivity()).getPropertyTimeZone()));
            }
            lblStatus.setText(status);
            lblMessage.setText(messageStatus);
            Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.green));
            imgStatus.setImageResource(R.drawable.ic_lock_locked);
            // Moves the image back to its resting spot, and the spinner follows it using the
            // centering offset.
            imgStatus.setX(sectionStatus.getWidth() - imgStatus.getWidth() - STATUS_IMAGE_MARGIN);
            pbStatus.setX(imgStatus.getX() + standardOffset);
            sectionStatus.setOnClickListener(null);
            // The slide gesture is attached only in the idle state.
            sectionStatus.setOnTouchListener(onTouchListener);
        }
    }

    /**
     * <p>Background task to call the Smart Home Amenity Web Service using the Unlock Door method.</p>
     */
    private class UnlockDoorTask extends AsyncTask<Void, Void, Void> {

        /**
         * Carries the outcome between threads: the background call fills in the error code, error
         * message and success flag, and the main-thread callbacks read them.
         */
        private final SmartHomeLockUnlockWs mWebService;

        /**
         * Each task builds its own service, so a retried task starts with no error left over from
         * the last attempt.
         */
        UnlockDoorTask() {
            // instantiate the web service
            mWebService = new SmartHomeLockUnlockWs();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background call; the redraw switches the view to
            // the loading state.
            mAmenity.setIsLoading(true);
            updateAmenityView();
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Every failure calls cancel(true), so AsyncTask then runs onCancelled instead of
            // onPostExecute: a resident exception keeps its message, a certificate exception sets
            // the error code, and any other exception is only logged.
            try {
                // Call the web service
                mWebService.unlockDoor(getActivity(), mAmenity);
            } catch (RentCafeResidentException ex) {
                // Store the error message
                mWebService.setErrorMessage(ex.getMessage());
                // cancel the async task
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                // Mark the certificate as invalid
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                // cancel the async task
                cancel(true);
            } catch (Exception pException) {
                Common.logException(pException);
                // cancel the async task
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void pVoid) {
            // Reached only when doInBackground did not cancel.
            try {
                // make sure the activity has not already be closed/destroyed in some way, otherwise, a
                // NullPointerException will be thrown by getActivity()
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) return;

                // A timeout logs the user out and skips the success and error checks, but the
                // delayed runnable below still runs.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    // Success needs both an empty error message and a successful flag from the
                    // service.
                    if (mWebService.getErrorMessage().length() == 0 && mWebService.wasSuccessful()) {
                        mAmenity.setIsLoading(false);
                    } else {
                        // have issues so show message
                        if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                            // The service's own message is shown with an empty title; the general
                            // retry message appears only when there is no message and the call
                            // failed.
                            Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                        } else {
                            if (!mWebService.wasSuccessful()) {
                                Common.createInformationDialog(getActivity(),
                                        getString(R.string.err_msg_general),
                                        getString(R.string.err_msg_general_try_again));
                            }
                        }
                        // Returns the amenity to idle, redraws it and also shows the message in a
                        // snackbar.
                        mAmenity.setIsLoading(false);
                        updateAmenityView();
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                }
                // hide the progress dialog after a delay
                Runnable runnable = () -> {
                    Common.hideProgressDialog(getActivity());
                    if (getTargetFragment() != null) {
                        if (getTargetFragment() instanceof Common.SmartHomeAmenityCallback) {
                            ((Common.SmartHomeAmenityCallback) getTargetFragment()).onSmartHomeAmenityUpdated(mAmenity);
                        }
                    }
                };
                // After 2400 ms the progress dialog is hidden and, if the target fragment
                // implements the callback, it receives the updated amenity, on both success and
                // failure.
                new Handler().postDelayed(runnable, 2400);
            } catch (Exception ex) {
                Common.logException(ex);
                // A failure here falls back to the general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * {@inheritDoc}
         * <p>
         * <p> This implementation returns the amenity to its idle state and shows the invalid
         * certificate dialog or the error message (the service's own when it gave one), since the
         * cancel can be called from {@link #doInBackground(Object[])}.
         */
        @Override
        protected void onCancelled() {
            // Clearing the loading flag first lets the redraw restore the slide gesture before any
            // dialog appears.
            try {
                mAmenity.setIsLoading(false);
                updateAmenityView();
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // show an alert dialog offering the user the option to continue anyway
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // the user clicked on the Continue option, so execute a new UnlockDoorTask
                        mUnlockDoorTask = new UnlockDoorTask();
                        // Retrying builds a fresh task with a fresh service instead of re-running
                        // the cancelled one, since an AsyncTask can only execute once.
                        mUnlockDoorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Falls back to the general error text when the service left no message, e.g.
                    // after an unexpected exception that was only logged.
                    onAsyncTaskFailed(mWebService.getErrorMessage().length() > 0
                            ? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
                }
            } catch (Exception pException) {
                Common.logException(pException);
            }
        }
    }

}
