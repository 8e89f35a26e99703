package com.evremex.systems.rentcafe.resident.kettler.classes;

/**
 * Holds the two sides of the last captured check as base64 JPEG text. CheckScanActivity stores
 * them; whoever started the capture reads them after RESULT_OK.
 */
public class CheckImageSingleton {
    private static CheckImageSingleton sInstance;

    private String mFrontImage = "";
    private String mBackImage = "";

    public static synchronized CheckImageSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new CheckImageSingleton();
        }
        return sInstance;
    }

    public String getFrontImage() {
        return mFrontImage;
    }

    public void setFrontImage(String frontImage) {
        mFrontImage = frontImage;
    }

    public String getBackImage() {
        return mBackImage;
    }

    public void setBackImage(String backImage) {
        mBackImage = backImage;
    }
}
