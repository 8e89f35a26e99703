package com.evremex.systems.rentcafe.resident.kettler.classes;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A vehicle registered on the resident's lease. Strings are never null; a year of 0 means none.
 */
public class Vehicle implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mMake = "";
    private String mModel = "";
    private int mYear = 0;
    private String mColor = "";
    private String mLicensePlateNumber = "";
    private String mLicensePlateState = "";

    public Vehicle() {
    }

    /**
     * Fills the vehicle from the portal's JSON. Missing keys keep the defaults above.
     */
    public Vehicle(JSONObject json) {
        mMake = json.optString("make", mMake);
        mModel = json.optString("model", mModel);
        mYear = json.optInt("year", mYear);
        mColor = json.optString("color", mColor);
        mLicensePlateNumber = json.optString("licensePlateNumber", mLicensePlateNumber);
        mLicensePlateState = json.optString("licensePlateState", mLicensePlateState);
    }

    public String getMake() {
        return mMake;
    }

    public String getModel() {
        return mModel;
    }

    public int getYear() {
        return mYear;
    }

    public String getColor() {
        return mColor;
    }

    public String getLicensePlateNumber() {
        return mLicensePlateNumber;
    }

    public String getLicensePlateState() {
        return mLicensePlateState;
    }
}
