package com.evremex.systems.rentcafe.resident.kettler.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.kettler.classes.CheckImageSingleton;
import com.evremex.systems.rentcafe.resident.kettler.utils.Common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * First check-scan step, hosted by BlankActivity: starts CheckScanActivity and opens
 * CheckScanStepTwoFragment with the captured images. The check's fields are not read from the
 * images here, so the review asks for manual entry. The review's Retake brings the capture back.
 */
public class CheckScanStepOneFragment extends Fragment {
    private static final int REQUEST_CODE_CAPTURE_CHECK = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkscan_step_one, container, false);
        view.findViewById(R.id.btn_fragment_checkscan_step_one_capture).setOnClickListener(v -> captureCheck());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The review's Retake leaves this flag on the activity's intent before popping back here.
        Intent intent = getActivity().getIntent();
        if (intent.getBooleanExtra("isRetakeCheckImgs", false)) {
            intent.removeExtra("isRetakeCheckImgs");
            captureCheck();
        }
    }

    private void captureCheck() {
        startActivityForResult(new Intent(getActivity(), CheckScanActivity.class), REQUEST_CODE_CAPTURE_CHECK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves this screen showing.
        if (requestCode != REQUEST_CODE_CAPTURE_CHECK || resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            // The review shows the images from the CheckDetail and deposits the two paths.
            String frontImage = URLEncoder.encode(CheckImageSingleton.getInstance().getFrontImage(), "UTF-8");
            String backImage = URLEncoder.encode(CheckImageSingleton.getInstance().getBackImage(), "UTF-8");
            CheckDetail checkDetail = new CheckDetail();
            checkDetail.setFrontImagePath(frontImage);
            checkDetail.setBackImagePath(backImage);
            CheckScanStepTwoFragment stepTwoFragment = CheckScanStepTwoFragment.newInstance(checkDetail,
                    frontImage, backImage, true, false);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.container_activity_blank_content, stepTwoFragment, "check_scan_step_two");
            // Retake and Discard on the review pop back to this screen.
            ft.addToBackStack("check_scan_step_two");
            ft.commit();
        } catch (UnsupportedEncodingException e) {
            Common.logException(e);
        }
    }
}
