package com.evremex.systems.rentcafe.resident.kettler.classes;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * The resident profile the user selected: the lease's property settings that decide what the
 * screens show. A new profile is safe to use: strings are "", the currency is USD and the time
 * zone is the device's.
 */
public class ResidentProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mTenantCode = "";
    private boolean mShowTenantCode = false;
    private String mSMSDisclosureURL = "";
    private boolean mShowPreferredMoC = false;
    private String mCountry = "";
    private String mRentPeriod = "";
    private double mRent = 0;
    private String mCurrencyCode = "USD";
    private String mPropertyTimeZone = TimeZone.getDefault().getID();

    public ResidentProfile() {
    }

    /**
     * Fills the profile from the portal's JSON. Missing keys keep the defaults above.
     */
    public ResidentProfile(JSONObject json) {
        mTenantCode = json.optString("tenantCode", mTenantCode);
        mShowTenantCode = json.optBoolean("showTenantCode", mShowTenantCode);
        mSMSDisclosureURL = json.optString("smsDisclosureURL", mSMSDisclosureURL);
        mShowPreferredMoC = json.optBoolean("showPreferredMoC", mShowPreferredMoC);
        mCountry = json.optString("country", mCountry);
        mRentPeriod = json.optString("rentPeriod", mRentPeriod);
        mRent = json.optDouble("rent", mRent);
        // An empty currency or time zone would break formatting, so those keep their defaults.
        if (json.optString("currencyCode").length() > 0) {
            mCurrencyCode = json.optString("currencyCode");
        }
        if (json.optString("propertyTimeZone").length() > 0) {
            mPropertyTimeZone = json.optString("propertyTimeZone");
        }
    }

    public boolean showTenantCode() {
        return mShowTenantCode;
    }

    public String getTenantCode() {
        return mTenantCode;
    }

    public String getSMSDisclosureURL() {
        return mSMSDisclosureURL;
    }

    public boolean shouldShowPreferredMoC() {
        return mShowPreferredMoC;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getRentPeriod() {
        return mRentPeriod;
    }

    public double getRent() {
        return mRent;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * @return the property's IANA time zone id, e.g. "America/New_York"
     */
    public String getPropertyTimeZone() {
        return mPropertyTimeZone;
    }
}
