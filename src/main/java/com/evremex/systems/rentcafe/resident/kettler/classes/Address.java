package com.evremex.systems.rentcafe.resident.kettler.classes;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A postal address as the portal sends it. Strings are never null.
 */
public class Address implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mAddressLine1 = "";
    private String mCity = "";
    private String mState = "";
    private String mZipCode = "";

    public Address() {
    }

    /**
     * Fills the address from the portal's JSON. Missing keys stay "".
     */
    public Address(JSONObject json) {
        mAddressLine1 = json.optString("addressLine1", mAddressLine1);
        mCity = json.optString("city", mCity);
        mState = json.optString("state", mState);
        mZipCode = json.optString("zipCode", mZipCode);
    }

    public String getAddressLine1() {
        return mAddressLine1;
    }

    public String getCity() {
        return mCity;
    }

    public String getState() {
        return mState;
    }

    public String getZipCode() {
        return mZipCode;
    }
}
