package com.evremex.systems.rentcafe.resident.kettler.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the device camera (Robolectric shadow of android.hardware.Camera): a picture is a
 * real JPEG frame, read from the JPEG file that the System property camera.image names, else a
 * plain check-like frame of the camera's picture size. As on a device, the picture callbacks come
 * later on the main thread. As on a device, getParameters hands out a copy, and setParameters refuses
 * a focus mode that the camera does not support (this one supports only "auto"). Register it
 * together with {@link PreviewSurface}.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    @RealObject
    private Camera mCamera;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, mCamera));
        copy.unflatten(super.getParameters().flatten());
        return copy;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) {
            throw new RuntimeException("setParameters failed");
        }
        super.getParameters().unflatten(parameters.flatten());
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] frame = frame(mCamera.getParameters().getPictureSize());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(frame, mCamera);
            }
        });
    }

    private static byte[] frame(Camera.Size size) {
        try {
            String image = System.getProperty("camera.image", "");
            if (image.length() > 0) {
                return Files.readAllBytes(Paths.get(image));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(size.width / 10f, size.height / 4f, size.width * 0.9f, size.height * 0.75f, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /**
     * Stands in for the device's preview surface (Robolectric shadow of SurfaceView): once the
     * view is attached to a window, its holder's callbacks get surfaceCreated and surfaceChanged,
     * later on the main thread as on a device.
     */
    @Implements(SurfaceView.class)
    public static class PreviewSurface extends ShadowSurfaceView {
        @RealObject
        private SurfaceView mView;

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            new Handler(Looper.getMainLooper()).post(() -> {
                SurfaceHolder holder = getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, mView.getWidth(), mView.getHeight());
                }
            });
        }
    }
}
