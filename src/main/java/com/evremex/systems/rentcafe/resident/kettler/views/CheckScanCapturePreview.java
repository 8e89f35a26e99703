/*
 * Shows a camera's live preview on a surface and tracks whether a picture may be taken. The flag
 * turns true each time the surface changes and the preview starts, and false when the surface is
 * destroyed. surfaceDestroyed and releaseCamera both stop and release the camera.
 */
package com.evremex.systems.rentcafe.resident.kettler.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CheckScanCapturePreview extends SurfaceView implements SurfaceHolder.Callback {
    SurfaceHolder mSurfaceHolder;
    /**
     * Static, so every instance shares one camera reference, and constructing a new preview
     * replaces it for all of them.
     */
    static Camera mCamera;
    /**
     * Stays false until surfaceChanged has started the preview.
     */
    private boolean mSafeToTakePicture = false;

    public CheckScanCapturePreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);

        // Needed only on old Android versions; newer ones set this type themselves and ignore the
        // call.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public boolean isSafeToTakePicture() {
        return mSafeToTakePicture;
    }

    public void setSafeToTakePicture(boolean safeToTakePicture) {
        this.mSafeToTakePicture = safeToTakePicture;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The parameters are read and written back unchanged before the preview restarts.
        Camera.Parameters parameters = mCamera.getParameters();
        mCamera.setParameters(parameters);

        mCamera.startPreview();
        mSafeToTakePicture = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // A camera refuses a focus mode that it does not support
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(parameters);

            mCamera.startPreview();
            // The preview is bound to this surface and started again so frames are drawn on it.
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mSafeToTakePicture = false;
        if (mCamera == null)
            return;

        // Both this path and releaseCamera null the field, so whichever comes later returns early
        // instead of using the released camera.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    public void releaseCamera() {
        if (mCamera == null)
            return;

        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }
}
