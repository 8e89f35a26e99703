/*
 * Captures both sides of a bank check with the android.hardware.Camera API, front first, in
 * landscape full screen with a check-shaped outline drawn over the live preview. onCreate sizes
 * the two outlines from the screen metrics and asks for camera permission, then
 * captureCheckImageFront builds the front screen. The picture callback crops each photo to the
 * region the outline marks, scales and compresses it, and stores it Base64-encoded in
 * CheckImageSingleton. After the front is stored, the back screen is built with a freshly opened
 * camera; after the back is stored, the activity finishes with RESULT_OK.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.kettler.R;
import com.evremex.systems.rentcafe.resident.kettler.classes.CheckImageSingleton;
import com.evremex.systems.rentcafe.resident.kettler.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.kettler.utils.Common;

import java.io.ByteArrayOutputStream;

public class CheckScanActivity extends AppCompatActivity {
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);
    /**
     * Measured once in onCreate; the outline sizes and the first crop of each photo both depend on
     * this ratio.
     */
    private float mDeviceScreenWidth, mDeviceScreenHeight;

    private Camera mCamera;
    private CheckScanCapturePreview mCapturePreview;

    /**
     * Transparent full-size view laid over the preview, rebuilt for each side.
     */
    Box mBox;

    /**
     * The outline and the second crop take this share of the width.
     */
    private final double mCropRatioMultiplier = 0.8;
    /**
     * Fraction of the screen height that the outline covers, set in onCreate so the outline's
     * width to height is 750 to 312.5, or 2.4. For a 1080 by 1920 screen it is 1080 × 0.8 × 312.5
     * / (1920 × 750) = 0.1875, which gives an 864 by 360 outline.
     */
    private double mCropRatioHeightMultiplier = 0;

    private static final int PERMISSION_REQUEST_CODE_CAMERA = 1;

    /**
     * Both are decoded and scaled once to the same size; Box picks one according to
     * mIsCapturingFrontSide.
     */
    private Bitmap mCheckOverlayFrontBitmap, mCheckOverlayBackBitmap;

    /**
     * Tells the picture callback which singleton slot to fill and whether to move on to the back
     * or finish, and tells Box which outline to draw.
     */
    private boolean mIsCapturingFrontSide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDeviceScreenHeight = dm.heightPixels;
        mDeviceScreenWidth = dm.widthPixels;

        // calculate height multiplier based on width and height ratio
        mCropRatioHeightMultiplier = mDeviceScreenWidth * mCropRatioMultiplier * 312.5
                / (mDeviceScreenHeight * 750.0F);

        // With filtering off, the outline is stretched to exactly the computed size without
        // smoothing.
        mCheckOverlayFrontBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.check_front_outline);
        mCheckOverlayFrontBitmap = Bitmap.createScaledBitmap(mCheckOverlayFrontBitmap,
                (int) (mDeviceScreenWidth * mCropRatioMultiplier),
                (int) (mDeviceScreenHeight * mCropRatioHeightMultiplier),
                false);
        mCheckOverlayBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.check_back_outline);
        mCheckOverlayBackBitmap = Bitmap.createScaledBitmap(mCheckOverlayBackBitmap,
                (int) (mDeviceScreenWidth * mCropRatioMultiplier),
                (int) (mDeviceScreenHeight * mCropRatioHeightMultiplier),
                false);

        // Check whether our app has permission to capture the users camera
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which goes on to the front capture
            // once access is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CODE_CAMERA);
        } else {
            captureCheckImageFront();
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Decides from the current permission state, not from requestCode or grantResults.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // On denial the screen is held in portrait, and a dialog that can only be closed with
            // OK ends the activity.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.RedesignBaseTheme_AlertDialog);
            alertDialog.setTitle(getString(R.string.camera_permission_required));
            alertDialog.setMessage(getString(R.string.camera_permission));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                finish();
            });
            alertDialog.create().show();
        } else {
            captureCheckImageFront();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void captureCheckImageFront() {
        mIsCapturingFrontSide = true;
        // Landscape and full screen are set before the layout is inflated, so the preview and
        // outline fill the sideways screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.view_checkscan_capture_image_front);
        mBox = new Box(this);
        // Added after the layout, so the outline draws over the camera preview placed in the frame
        // layout below.
        addContentView(mBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        findViewById(R.id.capture_front_image_back_btn).setOnClickListener(v -> super.onBackPressed());

        findViewById(R.id.capture_check_button).setOnClickListener(v -> {
            try {
                // Taps while a picture is being processed are ignored, because the flag stays
                // false from takePicture until the callback restarts the preview.
                if (mCapturePreview.isSafeToTakePicture()) {
                    captureImage();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        });

        // Opens the default camera; the preview binds it to its surface once that surface is
        // created.
        mCamera = Camera.open();
        mCapturePreview = new CheckScanCapturePreview(this, mCamera);
        FrameLayout frameLayout = findViewById(R.id.check_frame_layout);
        frameLayout.addView(mCapturePreview);
    }

    private void captureCheckImageBack() {
        // The front camera is released before the back layout replaces the front one, so the
        // Camera.open below can acquire the device again. When the old preview surface is then
        // destroyed, it finds the camera already null.
        mCapturePreview.releaseCamera();
        mIsCapturingFrontSide = false;

        // Orientation is not set again, so the landscape lock from the front side stays in place.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.view_checkscan_capture_image_back);
        mBox = new Box(this);
        addContentView(mBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        findViewById(R.id.capture_back_image_back_btn).setOnClickListener(v -> super.onBackPressed());

        findViewById(R.id.capture_check_back_button).setOnClickListener(v -> {
            try {
                if (mCapturePreview.isSafeToTakePicture()) {
                    captureImage();
                }
            } catch (ActivityNotFoundException ae) {
                ae.printStackTrace();
            }
        });

        mCamera = Camera.open();
        mCapturePreview = new CheckScanCapturePreview(this, mCamera);
        FrameLayout frameLayout = findViewById(R.id.check_frame_layout);
        frameLayout.addView(mCapturePreview);
    }

    public class Box extends View {
        private final Paint mPaint;

        Box(Context context) {
            super(context);
            mPaint = new Paint();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // set for stroke drawing
            mPaint.setStyle(Paint.Style.STROKE);

            // define white color
            mPaint.setColor(Color.WHITE);

            // define stroke thickness
            mPaint.setStrokeWidth(7);

            // draw the check overlay centered on the canvas
            int left = (canvas.getWidth() - (int) (canvas.getWidth() * mCropRatioMultiplier)) / 2;
            // The same multipliers are applied to the canvas size to center the outline. On a 1920
            // by 1080 canvas with a 0.5926 height multiplier, left is (1920 − 1536) / 2 = 192 and
            // top is (1080 − 640) / 2 = 220.
            int top = (canvas.getHeight() - (int) (canvas.getHeight() * mCropRatioHeightMultiplier)) / 2;

            if (mIsCapturingFrontSide) {
                canvas.drawBitmap(mCheckOverlayFrontBitmap, left, top, mPaint);
            } else {
                canvas.drawBitmap(mCheckOverlayBackBitmap, left, top, mPaint);
            }
        }
    }


    /**
     * Once the picture is taken, crop the image based off the size of the preview window.
     * Crop the image down to the white box around the image proportioned right for the bank check.
     * Scale the bitmap to a width of 1700 pixels and compress it as a JPEG.
     * An instance of CheckImageSingleton holds on to the base64 strings of both sides.
     */
    private final Camera.PictureCallback mPictureCallback = (byte[] data, Camera camera) -> {

        try {
            // Decodes the JPEG bytes that the camera returned at full picture resolution.
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Cuts a vertically centered band whose height to width matches the screen measured in
            // onCreate. For example, a 4000 by 3000 photo and a 1920 by 1080 screen give a band
            // 4000 × 1080 / 1920 = 2250 rows high, starting at row (3000 − 2250) / 2 = 375.
            double bandHeight = (double) decodedBitmap.getWidth() * (1 / (mDeviceScreenWidth / mDeviceScreenHeight));
            double rowsOutsideBand = decodedBitmap.getHeight() - bandHeight;
            Bitmap croppedBitMap = Bitmap.createBitmap(decodedBitmap, 0, (int) (rowsOutsideBand / 2), decodedBitmap.getWidth(), (int) bandHeight);

            // The second crop repeats the outline's proportions inside the band. Continuing the
            // example with a 0.5926 height multiplier, it keeps 3200 by 1333 pixels starting at x
            // 400, y 458.
            double secondCropRatioHeight = (croppedBitMap.getHeight() * mCropRatioHeightMultiplier);
            double secondCropRatioWidth = croppedBitMap.getWidth() * mCropRatioMultiplier;

            Bitmap secondCroppedBitMap = Bitmap.createBitmap(croppedBitMap, (croppedBitMap.getWidth() - (int) secondCropRatioWidth) / 2,
                    ((croppedBitMap.getHeight() - (int) secondCropRatioHeight) / 2),
                    (int) secondCropRatioWidth, (int) secondCropRatioHeight);

            // The band is freed as soon as the second crop exists.
            croppedBitMap.recycle();

            // calculate the new height for resize formula
            double widthToHeightRatio = secondCroppedBitMap.getWidth() / (double) secondCroppedBitMap.getHeight();
            // Width is fixed at 1700 and height follows the crop's ratio: 3200 by 1333 gives about
            // 2.4006, so height is (int) (1700 / 2.4006) = 708.
            int height = (int) (1700 / widthToHeightRatio);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(secondCroppedBitMap, 1700, height, false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 30 out of 100 keeps the Base64 string small at the cost of detail.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);

            byte[] byteArray = stream.toByteArray();
            scaledBitmap.recycle();

            // Each side overwrites its own slot, so a retaken picture replaces the earlier one.
            CheckImageSingleton imageSingleton = CheckImageSingleton.getInstance();
            if (mIsCapturingFrontSide) {
                imageSingleton.setFrontImage(Base64.encodeToString(byteArray, Base64.DEFAULT));
            } else {
                imageSingleton.setBackImage(Base64.encodeToString(byteArray, Base64.DEFAULT));
            }

            // The camera stops its preview after takePicture, so the preview is restarted here
            // before the flag allows another capture.
            camera.startPreview();
            mCapturePreview.setSafeToTakePicture(true);

            // only intent if we have both sides of the check else show the back side capturing
            if (mIsCapturingFrontSide) {
                // After the front, the screen is rebuilt for the back. After the back, an empty
                // RESULT_OK intent ends the activity, and the images stay in the singleton rather
                // than in the intent.
                captureCheckImageBack();
            } else {
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        } catch (Exception e) {
            Common.logException(e);
            // A picture that could not be processed may be taken again
            if (!mCapturePreview.isSafeToTakePicture()) {
                camera.startPreview();
                mCapturePreview.setSafeToTakePicture(true);
            }
        }
    };

    public void captureImage() {
        if (mCamera != null) {
            if (mCapturePreview.isSafeToTakePicture()) {
                // Only the JPEG callback is given. The flag is cleared right after, so no second
                // capture can start before the callback runs.
                mCamera.takePicture(null, null, mPictureCallback);
                mCapturePreview.setSafeToTakePicture(false);
            }
        }
    }
}
