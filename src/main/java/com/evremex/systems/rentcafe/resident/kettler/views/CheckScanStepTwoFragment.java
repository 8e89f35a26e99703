/*
 * Shows a scanned check's recognized fields and images so the resident can correct them, then
 * submits the check. newInstance packs a CheckDetail into the fragment arguments. onCreate unpacks
 * them and starts a background decode of the two encoded images. onCreateView wires the form,
 * starts a task that averages past deposits, and fills the fields. Submitting runs a chain of
 * confirmation dialogs (the amount against that average, missing fields, then MICR shape);
 * processSubmit then checks transit and account, copies the fields into the shared CheckDetail and
 * posts it with SubmitCheckTask.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.kettler.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.kettler.utils.Common;
import com.evremex.systems.rentcafe.resident.kettler.utils.Formatter;
import com.evremex.systems.rentcafe.resident.kettler.webservices.CheckScanDepositSummaryGetWs;
import com.evremex.systems.rentcafe.resident.kettler.webservices.CheckScanSaveDiscardWs;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckScanStepTwoFragment extends Fragment {
	/**
	 * Minimum horizontal travel, in pixels, between the fling's down and up events before onFling
	 * treats it as a swipe.
	 */
	private static final int MIN_SWIPING_DISTANCE = 50; 
	/**
	 * Compared with the absolute horizontal fling velocity, which GestureDetector reports in
	 * pixels per second.
	 */
	private static final int THRESHOLD_VELOCITY = 50; //velocity equal more than 50 is fast
    private EditText mAmountEditText, mMICREditText, mCheckNoEditText, mTransitNoEditText, mAccountNoEditText;
    private ImageView mCheckImageSlider;
	/**
	 * URL-encoded Base64 image strings taken from the arguments; PhotoFromFileTask decodes them
	 * into the bitmaps declared below.
	 */
	private String mBWFrontImage;
	private String mBWBackImage;
	private CheckDetail mCheckDetail;
	private SubmitCheckTask mSubmitCheckTask;	
	private GestureDetector mGestureDetector;

	
	/**
	 * Argument keys written by newInstance and read back in onCreate; a string key is present only
	 * when newInstance had a non-empty value for it, while the two boolean flags are always
	 * stored.
	 */
	public static final String BUNDLE_KEY_CHECK_MICR = "bundle_key_check_micr";
	public static final String BUNDLE_KEY_CHECK_AMOUNT = "bundle_key_check_amount";
	public static final String BUNDLE_KEY_CHECK_NUMBER = "bundle_key_check_number";
	public static final String BUNDLE_KEY_CHECK_TRANSIT = "bundle_key_check_transit";
	public static final String BUNDLE_KEY_CHECK_ACCOUNT = "bundle_key_check_account";
	public static final String BUNDLE_KEY_CHECK_DATE = "bundle_key_check_date";
	/**
	 * The image keys hold the encoded images from CheckDetail's image-path getters, while the
	 * _PATH keys hold the file paths passed to newInstance and go back into CheckDetail.
	 */
	public static final String BUNDLE_KEY_CHECK_FRONT_IMAGE = "bundle_key_check_front_image";
	public static final String BUNDLE_KEY_CHECK_BACK_IMAGE = "bundle_key_check_back_image";	
	public static final String BUNDLE_KEY_CHECK_FRONT_IMAGE_PATH = "bundle_key_check_front_image_path";
	public static final String BUNDLE_KEY_CHECK_BACK_IMAGE_PATH = "bundle_key_check_back_image_path";
	public static final String BUNDLE_KEY_CAN_GO_BACK = "bundle_key_Can_go_back";
	public static final String BUNDLE_KEY_IS_A2AI_SUCCESS = "bundle_key_Is_A2AI_Success"; //A2IA Success or Manual Entry

	private boolean mIsDisplayingFront = true; //(true: the front image is displaying; false: back image displaying)
	
	/**
	 * Boxed flag from the arguments; onCreateView unboxes it, so the fragment needs the arguments
	 * from newInstance, which always store it.
	 */
	private Boolean mIsA2IASuccess;

	/**
	 * Set by the decode task on a worker thread and read on the main thread by the slider, the
	 * swipes and the zoom dialog.
	 */
	public Bitmap mFrontImageBitmap, mBackImageBitmap; //use for display check images
	public Bitmap mZoomFrontBitmap, mZoomBackBitmap; //use for check images popup on zoom

	private DepositSummaryAverageGetTask mGetAverageDepositAmountTask;
	/**
	 * 0 stands for "no average known" in getAmountVerificationMessage.
	 */
	private double mAverageCheckDepositAmount = 0;

	/**
	 * Shared by submitCheckDetails and processSubmit, because processSubmit may run later from a
	 * dialog callback instead of in the same call.
	 */
	String errorMessage="";
	boolean isValid;

	/**
	 * Key listener for the amount field that allows unsigned decimal digits, with at most the
	 * given number of places after the decimal point.
	 */
	public static class MoneyValueFilter extends DigitsKeyListener {

		private int digits = 2;

		public MoneyValueFilter() {
			// false, true means no sign is allowed and a decimal point is allowed.
			super(false, true);
		}

		public void setDigits(int d) {
			digits = d;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			CharSequence out = super.filter(source, start, end, dest, dstart, dend);
			// if changed, replace the source
			if (out != null) {
				source = out;
				start = 0;
				end = out.length();
			}

			int len = end - start;

			// An empty replacement is a deletion, which is always allowed.
			if (len == 0) return source;

			int dlen = dest.length();

			// If the text before the cursor already has a point, the insert is kept only when the
			// places after that point stay within the limit. With dest "12.3", the cursor at the
			// end and "4" typed, 4 - 3 + 1 = 2, so it is accepted; typing "5" into "12.34" gives 3
			// and is rejected by returning an empty string.
			for (int i = 0; i < dstart; i++) {
				if (dest.charAt(i) == '.') {
					return (dlen - (i + 1) + len <= digits)
							? new SpannableStringBuilder(source, start, end)
							: "";
				}
			}

			// Inserting a point counts the dest characters after the replaced range plus the
			// source characters after the point. Typing "." at position 1 of "1234" gives (4 - 1)
			// + (1 - 1) = 3 places, so it is rejected.
			for (int i = start; i < end; ++i) {
				if (source.charAt(i) == '.') {
					if ((dlen - dend) + (end - (i + 1)) > digits)
						return "";
					else
						break; // keep original
				}
			}

			return new SpannableStringBuilder(source, start, end);
		}
	}

	/**
	 * Each string getter of checkDetail is dereferenced, so none may return null; empty values are
	 * left out of the bundle.
	 */
	public static CheckScanStepTwoFragment newInstance(CheckDetail checkDetail, String frontImagePath, String backImagePath, boolean canGoback, boolean isA2IASuccess) {
		CheckScanStepTwoFragment fragment = new CheckScanStepTwoFragment();

		Bundle bundle = new Bundle();
		if (checkDetail.getMICR().length() > 0)
			bundle.putString(BUNDLE_KEY_CHECK_MICR, checkDetail.getMICR());
		// The amount is carried only when getAmountProb exceeds 700 and the amount is positive;
		// otherwise the key is absent and onCreate keeps the new CheckDetail's own amount.
		if (checkDetail.getAmountProb() > 700 && checkDetail.getDepositAmount() > 0)
			bundle.putDouble(BUNDLE_KEY_CHECK_AMOUNT, checkDetail.getDepositAmount());
		if (checkDetail.getCheckNo().length() > 0)
			bundle.putString(BUNDLE_KEY_CHECK_NUMBER, checkDetail.getCheckNo());
		if (checkDetail.getTransitNo().length() > 0)
			bundle.putString(BUNDLE_KEY_CHECK_TRANSIT, checkDetail.getTransitNo());
		if(checkDetail.getAccountNo().length() > 0)
			bundle.putString(BUNDLE_KEY_CHECK_ACCOUNT, checkDetail.getAccountNo());
		if(checkDetail.getDateReceived().length() > 0)
			bundle.putString(BUNDLE_KEY_CHECK_DATE, checkDetail.getDateReceived());
		// The check's image-path getters fill the image keys, which onCreate hands to the decoder
		// as encoded image data, not as paths.
		if(checkDetail.getFrontImagePath().length() > 0)
			bundle.putString(BUNDLE_KEY_CHECK_FRONT_IMAGE, checkDetail.getFrontImagePath());
		if(checkDetail.getBackImagePath().length() > 0)
			bundle.putString(BUNDLE_KEY_CHECK_BACK_IMAGE, checkDetail.getBackImagePath());
		if(frontImagePath != null && frontImagePath.length() > 0)
			bundle.putString(BUNDLE_KEY_CHECK_FRONT_IMAGE_PATH, frontImagePath);
		if(backImagePath != null && backImagePath.length() > 0)
			bundle.putString(BUNDLE_KEY_CHECK_BACK_IMAGE_PATH, backImagePath);
		bundle.putBoolean(BUNDLE_KEY_CAN_GO_BACK, canGoback);
		bundle.putBoolean(BUNDLE_KEY_IS_A2AI_SUCCESS, isA2IASuccess);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
        // Builds a fresh CheckDetail from the arguments instead of reusing the caller's object;
        // missing keys keep its defaults.
        mCheckDetail = new CheckDetail();
        if (getArguments() != null) {
        	if(getArguments().containsKey(BUNDLE_KEY_CHECK_MICR)) {
        		mCheckDetail.setMICR(getArguments().getString(BUNDLE_KEY_CHECK_MICR));
        	}

        	if(getArguments().containsKey(BUNDLE_KEY_CHECK_NUMBER)) {
        		mCheckDetail.setCheckNo(getArguments().getString(BUNDLE_KEY_CHECK_NUMBER));
        	}

        	if(getArguments().containsKey(BUNDLE_KEY_CHECK_DATE)) {
				mCheckDetail.setDateReceived(getArguments().getString(BUNDLE_KEY_CHECK_DATE));
			}

        	if(getArguments().containsKey(BUNDLE_KEY_CHECK_TRANSIT)) {
        		mCheckDetail.setTransitNo(getArguments().getString(BUNDLE_KEY_CHECK_TRANSIT));
        	}
        	
        	if(getArguments().containsKey(BUNDLE_KEY_CHECK_ACCOUNT)) {
        		mCheckDetail.setAccountNo(getArguments().getString(BUNDLE_KEY_CHECK_ACCOUNT));
        	}
        	
        	if(getArguments().containsKey(BUNDLE_KEY_CHECK_AMOUNT)) {
        		mCheckDetail.setDepositAmount(getArguments().getDouble(BUNDLE_KEY_CHECK_AMOUNT));
        	}

        	// The _PATH arguments, not the image keys, become the CheckDetail's image paths, and
        	// they travel with the submit.
        	if(getArguments().containsKey(BUNDLE_KEY_CHECK_FRONT_IMAGE_PATH)) {
        		mCheckDetail.setFrontImagePath(getArguments().getString(BUNDLE_KEY_CHECK_FRONT_IMAGE_PATH));
        	}

        	if(getArguments().containsKey(BUNDLE_KEY_CHECK_BACK_IMAGE_PATH)) {
        		mCheckDetail.setBackImagePath(getArguments().getString(BUNDLE_KEY_CHECK_BACK_IMAGE_PATH));
        	}        	        	
        	
 			if(getArguments().containsKey(BUNDLE_KEY_IS_A2AI_SUCCESS)){
 				mIsA2IASuccess = getArguments().getBoolean(BUNDLE_KEY_IS_A2AI_SUCCESS);
 			}			 			
 				
	        if(getArguments().containsKey(BUNDLE_KEY_CHECK_FRONT_IMAGE)) {
	        	mBWFrontImage = getArguments().getString(BUNDLE_KEY_CHECK_FRONT_IMAGE);
	        }
	        
	        if(getArguments().containsKey(BUNDLE_KEY_CHECK_BACK_IMAGE)) {
	        	mBWBackImage = getArguments().getString(BUNDLE_KEY_CHECK_BACK_IMAGE);
	        }        	

	        // The decode starts here, before the view exists, and only when arguments exist; its
	        // onPostExecute and setFieldValues both push the front bitmap into the image view, so
	        // it appears whichever one runs after decoding.
	        new PhotoFromFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_checkscan_edit_check_details);
    	View view = inflater.inflate(R.layout.fragment_checkscan_step_two, container, false);

    	mMICREditText = view.findViewById(R.id.check_scanning_step_two_MICR_value);
    	mAmountEditText = view.findViewById(R.id.check_scanning_step_two_amount_value);
		mCheckNoEditText = view.findViewById(R.id.check_scanning_step_two_checkno_value);
    	mTransitNoEditText = view.findViewById(R.id.check_scanning_step_two_transitno_value);
    	mAccountNoEditText = view.findViewById(R.id.check_scanning_step_two_account_value);
    	mCheckImageSlider = view.findViewById(R.id.check_image);
		// The amount field takes only unsigned decimals, limited to two places by
		// MoneyValueFilter's default.
		mAmountEditText.setKeyListener(new MoneyValueFilter());


		view.findViewById(R.id.btn_fragment_checkscan_step_two_retake).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getIntent().putExtra("isRetakeCheckImgs", true);
				getFragmentManager().popBackStack(); // return to capture check images
			}
		});

		final Button submitButton = view.findViewById(R.id.btn_fragment_checkscan_step_two_submit);
		submitButton.getBackground().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.primary), PorterDuff.Mode.SRC_IN);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Submit runs up to three confirmation steps: the amount check here, missing
				// fields in validateFields, then MICR shape in submitCheckDetails; each No
				// dismisses the dialog and stops the chain.
				final String amountVerificationMessage = getAmountVerificationMessage(Formatter.fromStringToDouble(mAmountEditText.getText().toString()));
				if (amountVerificationMessage.length() > 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
					dialog.setMessage(amountVerificationMessage);
					dialog.setCancelable(false);

					// A zero amount only gets an OK button, so the user must enter an amount
					// before going on.
					if (Formatter.fromStringToDouble(mAmountEditText.getText().toString()) == 0) {
						dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();    //confirm message
							}
						});
					} else {
						dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								validateFields();
							}
						});

						dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();    //confirm message
							}
						});
					}

					dialog.create().show();
				} else {
					// An amount within 75 to 125 percent of a known average gives no message and
					// goes straight to the next step.
					validateFields();
				}
			}
		});

    	final Button discardButton = view.findViewById(R.id.check_scanning_step_two_discard_check);
    	discardButton.getBackground().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.orange), PorterDuff.Mode.SRC_IN);
    	discardButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    				// Confirming discard only pops the back stack; nothing is sent to the server
    				// from this handler.
    				AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
    				dialog.setMessage(R.string.checkscan_confirm_discard_message);
    				dialog.setCancelable(false);
    				dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
    					  public void onClick(DialogInterface dialog, int which) {
				    		  getFragmentManager().popBackStack(); // return to previous screen
    					  }
    				});
    				
    				dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
    					  public void onClick(DialogInterface dialog, int which) {
    						  dialog.dismiss();    //confirm message
    					  }
    				});

    				dialog.create().show();
    		  }
    	});
    	
    	//Slider feature
    	mGestureDetector = new GestureDetector(new GestureListener());
		mCheckImageSlider.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Returning true consumes the down event, which keeps the rest of the gesture
                // coming to this listener so the detector can see a fling.
                return true;
            }
    	});

		view.findViewById(R.id.check_scanning_step_two_zoomin_btn).setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomCheckImages();
			}
		});

		view.findViewById(R.id.check_scanning_step_two_zoomin_txtview).setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomCheckImages();
			}
		});

 		// The manual-entry notice appears when recognition did not succeed; the fields are still
 		// filled with whatever was carried over.
 		if(mIsA2IASuccess == false)				
 			setManualEntryAlert();

 		setFieldValues(mCheckDetail);

		// Started on every view creation; until it finishes, mAverageCheckDepositAmount keeps its
		// current value, 0 at first, so an early submit only gets the plain confirm-amount
		// message.
		mGetAverageDepositAmountTask = new DepositSummaryAverageGetTask();
		mGetAverageDepositAmountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
    }

	/**
	 * Returns an empty string when no dialog is needed. With an average of 1000, 700 is at or
	 * below 750 and warns low, 1300 is above 1250 and warns high, and 900 returns empty. The zero
	 * check comes first, so a zero amount gets the zero message even with no average. The
	 * "placeholder" token in the resource text is replaced by the amount in the resident's
	 * currency format.
	 */
	private String getAmountVerificationMessage(double amount) {
    	String message = "";
    	if (amount == 0)
			message = getResources().getString(R.string.checkscan_zero_amount);
		else if  (mAverageCheckDepositAmount == 0)
			message = getResources().getString(R.string.checkscan_confirm_amount_message);
		else if (amount <= 0.75*mAverageCheckDepositAmount) {
			message = getResources().getString(R.string.checkscan_amount_lower_than_average);
			message = message.replace("placeholder", Formatter.getCurrencyFormatter(Common.getResidentProfile(getActivity()).getCurrencyCode()).format(amount));
		}
		else if (amount > 1.25*mAverageCheckDepositAmount) {
			message = getResources().getString(R.string.checkscan_amount_higher_than_average);
			message = message.replace("placeholder", Formatter.getCurrencyFormatter(Common.getResidentProfile(getActivity()).getCurrencyCode()).format(amount));
		}

		return message;
	}

	/**
	 * Shows a missing-fields dialog when any text field is empty or the amount is zero, where Yes
	 * submits anyway; otherwise submits directly.
	 */
	private void validateFields() {
		if(hasEmptyFields()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
			dialog.setMessage(getMissingFieldConfirmationMessage());
			dialog.setCancelable(false);

			if(Formatter.fromStringToDouble(mAmountEditText.getText().toString()) == 0) {
				dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  dialog.dismiss();
					  }
				});

				dialog.create().show();
			} else {
				dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  submitCheckDetails();
					  }
				});

				dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();    //confirm message
					}
				});

				dialog.create().show();
			}
		} else {
			submitCheckDetails();
		}
	}

	/**
	 * Checks the MICR text before processSubmit: an empty MICR, or one with allowed characters
	 * that IsInvalidMICR accepts, goes straight on, and anything else asks whether to submit
	 * anyway.
	 */
	private void submitCheckDetails() {
		// Both are reset on every attempt; processSubmit clears isValid at the first failing rule.
		isValid=true;
		errorMessage="";

		String micr = mMICREditText.getText().toString();
		String transit = mTransitNoEditText.getText().toString();
		String accountNo = mAccountNoEditText.getText().toString();
		// When the MICR has disallowed characters, hasValidChars has already shown its own message
		// dialog, so the confirmation appears on top of it.
		if((hasValidChars("MICR", micr) && !IsInvalidMICR(micr)) || micr.length() <= 0){
			processSubmit(transit, accountNo);
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
			dialog.setMessage(getString(R.string.checkscan_micr_validation_failed_confirmation));
			dialog.setCancelable(false);

			dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The transit and account strings captured here are the ones read before the
					// dialog opened, not re-read on Yes.
					processSubmit(transit, accountNo);
				}
			});

			dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();    //confirm message
				}
			});

			dialog.create().show();
		}

	}

	/**
	 * Runs the transit and account rules in order, stopping at the first failure; on success it
	 * copies every field into the shared CheckDetail and starts SubmitCheckTask.
	 */
	private void processSubmit(String transit, String accountNo) {
		if (isValid) {
			// An empty transit passes, because the character pattern leaves nothing behind and
			// IsMod10Valid returns true for empty or dashed input.
			if (!hasValidChars("Transit", transit) || IsMod10Valid(transit) == false) {
				isValid = false;
				errorMessage = getString(R.string.checkscan_invalid_transit_number);
			}
		}

		// Transit length checking
		if (isValid && transit.length() > 0)  {
			if (transit.length() != 9) {
				isValid = false;
				errorMessage = getString(R.string.checkscan_transit_length_message);
			}
		}

		if (isValid && accountNo.length() > 0) {
			// A failure here leaves errorMessage empty, so the generic enter-details message
			// follows the character dialog that hasValidChars already showed.
			if (!hasValidChars("Account", accountNo)) {
				isValid = false;
			}
		}

		if (isValid) {
			// The MICR is sent Base64-encoded from the bytes of the field text; the date and image
			// paths keep the values onCreate set.
			mCheckDetail.setMICR(Base64.encodeToString(mMICREditText.getText().toString().getBytes(),Base64.DEFAULT));
			mCheckDetail.setDepositAmount(Formatter.fromStringToDouble(mAmountEditText.getText().toString()));
			mCheckDetail.setCheckNo(mCheckNoEditText.getText().toString());
			mCheckDetail.setTransitNo(mTransitNoEditText.getText().toString());
			mCheckDetail.setAccountNo(mAccountNoEditText.getText().toString());

			// A new task is made for each submit, since an AsyncTask instance can run only once.
			mSubmitCheckTask = new SubmitCheckTask();
			mSubmitCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			Common.createInformationDialog(getActivity(), "", errorMessage != null && errorMessage.length() > 0
					? errorMessage : getString(R.string.checkscan_please_enter_details_correctly));
		}
	}

	/**
	 * Shows the zoom copy of the side currently in the slider, as tracked by mIsDisplayingFront;
	 * before the decode task sets that copy, the dialog image is empty.
	 */
	private void zoomCheckImages() {
		ImageView imageView = new ImageView(getActivity());

		if (mIsDisplayingFront) { // show front check image on zoom popup
			imageView.setImageBitmap(mZoomFrontBitmap);

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
			dialog.setTitle(R.string.checkscan_front_check_image);
			dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!getActivity().isFinishing()) {
						dialog.dismiss();
					}
				}
			});

			dialog.setView(imageView);
			dialog.setCancelable(true);

			dialog.create().show();
		} else {
			imageView.setImageBitmap(mZoomBackBitmap);

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
			dialog.setTitle(R.string.checkscan_back_check_image);
			dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!getActivity().isFinishing()) {
						dialog.dismiss();
					}
				}
			});

			dialog.setView(imageView);
			dialog.setCancelable(true);

			dialog.create().show();
		}
	}

	/**
	 * Maps horizontal flings on the check image to a side: right-to-left shows the back and
	 * left-to-right the front, each needing over 50 pixels of travel and over 50 of horizontal
	 * speed.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	if (getView()==null)
	    		return false;
	    	// The hint text is switched to name the other side.
	    	TextView slideText = getView().findViewById(R.id.check_detail_review_swipe_text);
	    	
	    	if(e1.getX() - e2.getX() > MIN_SWIPING_DISTANCE && Math.abs(velocityX) > THRESHOLD_VELOCITY) {
	    		mIsDisplayingFront = false;
	    		mCheckImageSlider.setImageBitmap(mBackImageBitmap);
	    		slideText.setText(R.string.checkscan_swipe_front);
	    	} else if(e2.getX() - e1.getX() > MIN_SWIPING_DISTANCE && Math.abs(velocityX) > THRESHOLD_VELOCITY) {
	    		mIsDisplayingFront = true;
	    		mCheckImageSlider.setImageBitmap(mFrontImageBitmap);
	    		slideText.setText(R.string.checkscan_swipe_back);
	    	}

	    	return false;    
	    }
    }	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    Common.checkUserInactivity(getActivity());	    
	    
		// show custom bar instead. Custom bar view
		Common.setCustomTitle(getActivity(),getString(R.string.menu_checkscan_edit_check_details));
	}

    /**
     * Decodes the two encoded images off the main thread into display and zoom bitmaps, behind a
     * progress dialog.
     */
    private class PhotoFromFileTask extends AsyncTask<Void, Void, Void> {

	    /**
	     * Field initializers run when the task is constructed in onCreate, so the fragment must
	     * already be attached to its activity.
	     */
	    Display display = getActivity().getWindowManager().getDefaultDisplay();
	    int stageWidth;
	    int stageHeight;
	    Matrix matrix = new Matrix();

		@Override
		protected void onPreExecute() {
	    stageWidth = display.getWidth();
	    stageHeight = display.getHeight();
	    // Zoom copies are turned 90 degrees and stretched to the display minus fixed margins; a
	    // 1080 by 1920 display gives 900 by 1420.
	    matrix.postRotate(90);

			Common.showProgressDialog(getActivity());
		}
		
		protected Void doInBackground(Void... obj) {
			try{
				// A missing or undecodable front image leaves it null and the back one is still
				// decoded; any other failure cancels the task, and onCancelled ends it as
				// onPostExecute does.
				if(mBWFrontImage != null && mBWFrontImage.length() > 0){

					// Display bitmaps stay as decoded; only the zoom copies get the rotation and
					// scaling.
					mFrontImageBitmap = decodeURLImage(mBWFrontImage);

					if (mFrontImageBitmap != null) {
						mZoomFrontBitmap = Bitmap.createBitmap(mFrontImageBitmap, 0, 0, mFrontImageBitmap.getWidth(), mFrontImageBitmap.getHeight(), matrix, true);
						mZoomFrontBitmap = Bitmap.createScaledBitmap(mZoomFrontBitmap, stageWidth - 180, stageHeight - 500, true);
					}
				}

 				if(mBWBackImage != null && mBWBackImage.length() > 0){
 					mBackImageBitmap = decodeURLImage(mBWBackImage);

					mZoomBackBitmap = Bitmap.createBitmap(mBackImageBitmap, 0, 0, mBackImageBitmap.getWidth(), mBackImageBitmap.getHeight(), matrix, true);
					mZoomBackBitmap = Bitmap.createScaledBitmap(mZoomBackBitmap, stageWidth - 180, stageHeight - 500, true);
 				}
			} catch (Throwable e) {
				  Common.logException(e);
				  cancel(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void result)  {
			try {
				// Shows the front side, matching mIsDisplayingFront's starting value of true.
				mCheckImageSlider.setImageBitmap(mFrontImageBitmap);
				Common.hideProgressDialog(getActivity());
			} catch (Exception e) {
				  Common.logException(e);
			}
		}

		@Override
		protected void onCancelled(final Void result) {
			onPostExecute(result);
		}
		
		/**
		 * Input is URL-encoded Base64 of an image. Returns null if any step fails.
		 */
		private Bitmap decodeURLImage(String imageString) {
			// The string is percent-decoded as UTF-8 before Base64 decoding; BitmapFactory returns
			// null for bytes it cannot read, and any thrown failure is logged and also gives null.
			Bitmap result = null;
		 	try {
		 		String formattedImgStr = URLDecoder.decode(imageString, "UTF-8");
		 		byte[] decodedBytes = Base64.decode(formattedImgStr, Base64.DEFAULT);
		        result = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
		 	}
		 	catch(Exception e) {
				Common.logException(e);
			}
			
			return result;
		}
		
    }	    
	
    private class SubmitCheckTask extends AsyncTask<Void, Void, Void> {
		/**
		 * One web-service object per task carries the result and any error from doInBackground to
		 * the callbacks.
		 */
		private final CheckScanSaveDiscardWs mWebService = new CheckScanSaveDiscardWs();
			
		@Override
		protected void onPreExecute() {
			Common.showProgressDialog(getActivity());
		}

		@Override
		protected Void doInBackground(Void... obj) {
			try {
				// Reads the shared mCheckDetail that processSubmit filled before starting the
				// task.
				mWebService.submitCheck(getActivity(), mCheckDetail);
			} catch (RentCafeResidentException e) {
				// Resident exceptions keep their message for display, while certificate errors set
				// only a code in this handler, so onCancelled shows the general message unless the
				// service holds its own.
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
			  Common.logException(e);
			  cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void success) {
			try {
				Common.hideProgressDialog(getActivity());
				
				// A timeout logs the user out; otherwise an empty error message means the call
				// went through and the response list is read.
				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
					Common.timeoutLogout(getActivity());
				else if(mWebService.getErrorMessage().length() == 0) {
					if(getActivity() != null && getActivity().isFinishing() == false)
						getActivity().invalidateOptionsMenu();

					if(mWebService.getResponseMessage() != null) {
						ArrayList<String> responseMessage = mWebService.getResponseMessage();

						// The first entry is compared with "true" and the second is the message to
						// show; in both branches the OK button closes the whole activity.
						if(responseMessage.size() > 0 && responseMessage.get(0).equalsIgnoreCase("true")){
							AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
							dialog.setMessage(responseMessage.get(1));
							dialog.setCancelable(true);
							dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									  getActivity().finish();
								}            	  
			    		    });

							dialog.create().show();
						} else if(responseMessage.size() > 1) { //failure
							AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
							dialog.setMessage(responseMessage.get(1));
							dialog.setCancelable(true);
							dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									  getActivity().finish();
								}            	  
			    		    });

							dialog.create().show();
						}
					}
				}
			} catch (Exception e) {
				  Common.logException(e);
			}

 		}

		/**
		 * Every failure of the call cancels the task: the error is shown here, the service's own
		 * message when it gave one.
		 */
		@Override
		protected void onCancelled() {
			try {
				Common.hideProgressDialog(getActivity());
				Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage().length() > 0
						? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
			} catch (Exception e) {
				Common.logException(e);
			}
		}
	}

    /**
     * Loads past check deposits and sets mAverageCheckDepositAmount to the mean of their amounts,
     * which getAmountVerificationMessage compares against.
     */
    private class DepositSummaryAverageGetTask extends AsyncTask<Void, Void, Void> {
		private final CheckScanDepositSummaryGetWs mWebService = new CheckScanDepositSummaryGetWs();
		private final ArrayList<CheckDetail> mCheckDetails = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			Common.showProgressDialog(getActivity());
		}

		@Override
		protected Void doInBackground(Void... obj) {
			try {
				mWebService.getCheckDepositsWs(getActivity(), 0);	
			} catch (RentCafeResidentException e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void success) {
			try {
				Common.hideProgressDialog(getActivity());
				
				// A timeout logs the user out, and any error message leaves the average as it was,
				// without a dialog.
				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
					return;
				} else if(mWebService.getErrorMessage().length() != 0)
					return;
				
				if(getActivity() != null && getActivity().isFinishing() == false)
					getActivity().invalidateOptionsMenu();

				if(mWebService.getCheckDetails() != null)
					mCheckDetails.addAll(mWebService.getCheckDetails());

				if (mCheckDetails.size() > 0) {
					// The loop adds onto the field's current value before dividing by the count;
					// starting from 0, deposits of 900, 1100 and 1300 give 3300 / 3 = 1100.
					for (int i = 0; i < mCheckDetails.size(); i++)
						mAverageCheckDepositAmount += mCheckDetails.get(i).getDepositAmount();

					mAverageCheckDepositAmount /= mCheckDetails.size();
				} else {
					mAverageCheckDepositAmount = 0;
				}
			}
			catch (Exception e) {
				Common.logException(e);
			}
		}

		/**
		 * Every failure of the call cancels the task. As on a service error, the average is left
		 * unchanged.
		 */
		@Override
		protected void onCancelled() {
			Common.hideProgressDialog(getActivity());
		}
	}

	/**
	 * Replaces the shared CheckDetail; onCreate assigns a new one, so a value set before onCreate
	 * is overwritten.
	 */
	public void setCheckDetail(CheckDetail checkDetail) {
		this.mCheckDetail = checkDetail;
	}

	/**
	 * Called from onCreateView when recognition failed; the dialog only informs and does not block
	 * editing.
	 */
	public void setManualEntryAlert() {
		Common.createInformationDialog(getActivity(), getString(R.string.checkscan_automatic_parsing_failed), getString(R.string.checkscan_please_enter_manually));
	}

    /**
     * Strips every run of allowed characters and treats anything left over as invalid, showing the
     * leftovers in a dialog. With "MICR" and "12A:34", the remainder "A" fails. An unknown from
     * value gives an empty pattern, which removes nothing, so any non-empty entry fails without a
     * dialog, while an empty entry always passes.
     */
    private boolean hasValidChars(String from,String entry){
		String validChars="";

		switch(from){
			case "CheckNo" :
				validChars = "([0-9 ])+";
				break;
			case "Transit":
				validChars = "([0-9-])+";
				break;
			case  "Account":
				validChars = "([0-9 -])+";
				break;
			case "MICR" :
				validChars = "([0-9 ;</:-])+";
				break;
		}
		String result = Pattern.compile(validChars).matcher(entry).replaceAll("");
		if (result.length() > 0) {
			String message = "";
			switch (from) {
				case "CheckNo":
					message = getString(R.string.checkscan_invalid_check_number_characters) + result.trim();
					break;
				case "Transit":
					message = getString(R.string.checkscan_invalid_transit_characters) + result.trim();
					break;
				case "Account":
					message = getString(R.string.checkscan_invalid_account_characters) + result.trim();
					break;
				case "MICR":
					message = getString(R.string.checkscan_invalid_micr_characters) + result.trim();
					break;
			}

			if(message.length() > 0)
				Common.createInformationDialog(getActivity(),"", message);

			return false;
		}

		return true;
	}

	/**
	 * Returns 0 for null, empty or unparseable input, printing the parse failure instead of
	 * throwing.
	 */
	public static Integer fromStringToInteger(String strValue) {
		int value = 0;
		try {
			if (strValue != null && strValue.length() > 0)
				value = Integer.parseInt(strValue);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * Weights the digits 3, 7, 1 in groups of three and requires the sum to be a multiple of ten.
	 * For 123456780, 3+14+3+12+35+6+21+56+0 = 150, so it is valid. Empty or dashed input returns
	 * true; a length not divisible by three reads past the end, and the caught exception returns
	 * false.
	 */
	public final boolean IsMod10Valid(String number)
	{
		try
		{
			if(number == null || number.isEmpty() || number.contains("-"))
				return true;
			int sum = 0;
			for (int pos = 0; pos <= number.length() - 1; pos+=3 )
			{
				sum +=  fromStringToInteger(number.substring(pos, pos + 1)) * 3;
				sum +=  fromStringToInteger(number.substring(pos + 1, pos + 1 + 1)) * 7;
				sum +=  fromStringToInteger(number.substring(pos + 2, pos + 2 + 1));
			}
			return ((sum % 10) != 0) ? false : true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns true when the MICR should be flagged: it is null, contains '?' or '@', is under 15
	 * characters after trimming, has a bad ';' split, has no usable transit, or shows a stray '-'
	 * or '<' pattern.
	 */
	private boolean IsInvalidMICR(String micr) {
    	if (micr == null || micr.contains("?") || micr.contains("@") || micr.trim().length() < 15)
			return true;

		String[] micrParts = micr.split(";");
		// split drops trailing empty strings, so "a;b;" gives two parts and is flagged, while
		// "a;b;c" gives three.
		if (micrParts.length == 1 || micrParts.length == 3) {
			String transit = getTransitFromMICR(micr);
			if (transit == null || transit.isEmpty())
				return true;

			// Drops the colons around the match. The transit must then be digits only, or five
			// digits, '-' and three digits.
			transit = transit.replace(":", ""); // Remove ":" in the transit no.

			if (!Pattern.matches("^[0-9]+$",transit ) && !Pattern.matches("^\\d{5}-\\d{3}$",transit))
				return true;

		} else return true;

		// Flags a leading or trailing '-', or two '<' separated only by non-word characters, such
		// as "<<" or "< <".
		return Pattern.compile("^-|<\\W*?<|-$").matcher(micr).find();
	}

	/**
	 * Returns the first run of nine digits, '-' or '=' between colons, with the colons included,
	 * or an empty string when there is none; ":123456780:" yields itself.
	 */
	private String getTransitFromMICR(String micr) {
		Pattern r = Pattern.compile(":[0-9-=]{9}:");
		Matcher m = r.matcher(micr);
		if (m.find()) {
			return m.group();
		}

		return "";
	}

	/**
	 * The amount shows as String.valueOf gives it, so a missing amount reads 0.0; the front bitmap
	 * may still be null here if decoding has not finished.
	 */
	private void setFieldValues(CheckDetail checkDetail) {
		mMICREditText.setText(checkDetail.getMICR());
		mAmountEditText.setText(String.valueOf(checkDetail.getDepositAmount()));
		mCheckNoEditText.setText(checkDetail.getCheckNo());
		mTransitNoEditText.setText(checkDetail.getTransitNo());
		mAccountNoEditText.setText(checkDetail.getAccountNo());
		mCheckImageSlider.setImageBitmap(mFrontImageBitmap);
	}

	/**
	 * A zero amount returns early and names only the amount. Otherwise the empty fields are listed
	 * in the order MICR, transit, account, check number, joined with commas between the prefix and
	 * the confirm text.
	 */
	private String getMissingFieldConfirmationMessage() {
    	ArrayList<String> missingFields = new ArrayList<>();
    	double amount = Formatter.fromStringToDouble(mAmountEditText.getText().toString());

    	if (amount == 0) {
			missingFields.add(getString(R.string.checkscan_amount));
			return getString(R.string.checkscan_missing_following_message) + getString(R.string.checkscan_amount);
		}

		if (mMICREditText.getText().toString().length() == 0)
			missingFields.add(getString(R.string.checkscan_micr));

		if (mTransitNoEditText.getText().toString().length() == 0)
			missingFields.add(getString(R.string.checkscan_transit_number));

		if (mAccountNoEditText.getText().toString().length() == 0)
			missingFields.add(getString(R.string.checkscan_account_number));

		if (mCheckNoEditText.getText().toString().length() == 0)
			missingFields.add(getString(R.string.checkscan_check_number));

		String missingFieldsStr = TextUtils.join(", ", missingFields);

		return (getString(R.string.checkscan_missing_following_message) + missingFieldsStr +
				getString(R.string.checkscan_confirm_missing_info_message));
	}

	/**
	 * Uses the same conditions that getMissingFieldConfirmationMessage lists, so a true result
	 * always yields at least one named field.
	 */
	private boolean hasEmptyFields() {
		boolean hasEmptyFields = false;
		int micr, transit, account, checkNo;

		micr = mMICREditText.getText().toString().length();
		transit = mTransitNoEditText.getText().toString().length();
		account = mAccountNoEditText.getText().toString().length();
		checkNo = mCheckNoEditText.getText().toString().length();

		double amount = Formatter.fromStringToDouble(mAmountEditText.getText().toString());
		if (micr == 0 || transit == 0 || account == 0 || checkNo == 0 || amount == 0)
			hasEmptyFields = true;

		return hasEmptyFields;
	}
}
