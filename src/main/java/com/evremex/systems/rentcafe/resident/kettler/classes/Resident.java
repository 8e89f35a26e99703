/*
 * Holds the signed-in resident's profile as parsed from the portal's JSON and exposes it through
 * plain getters; nothing changes the fields after construction. The JSON constructor reads each
 * key with the field's initial value as fallback. It converts enum names through toEnum and dates
 * through toCalendar, and fills up to four vehicle slots by position. A missing or unreadable
 * value does not stop parsing: strings fall back to "", flags to false, numbers to 0, enums to
 * their None or Unknown constant and dates to null.
 */
package com.evremex.systems.rentcafe.resident.kettler.classes;

import com.evremex.systems.rentcafe.resident.kettler.utils.Common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The signed-in resident's profile as the portal sends it: contact details, bulletin board and
 * subscription settings, address, lease, utility billing, vehicles, and the flags that decide
 * which parts the portal lets the app show. Strings are never null.
 */
public class Resident implements Serializable {
    /**
     * Every field is a String, primitive, enum, Calendar, Address or Vehicle, all Serializable, so
     * the resident serializes together with its address and vehicles.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The way the resident prefers to be contacted; None when nothing is chosen.
     */
    public enum PreferredMoC { None, Text, Email, Call }

    private String mFirstName = "";
    private String mLastName = "";
    private String mNickName = "";
    private String mEmail = "";
    /**
     * Phone n pairs with phone label n by index; either one can be "" on its own.
     */
    private String mPhone1 = "";
    private String mPhone2 = "";
    private String mPhone3 = "";
    private String mPhoneLabel1 = "";
    private String mPhoneLabel2 = "";
    private String mPhoneLabel3 = "";
    /**
     * Read from its own key, independently of phone1 to phone3.
     */
    private String mSMSPhoneNumber = "";
    private boolean mOptOutOfSMS = false;
    private boolean mHideSMSOption = false;
    private PreferredMoC mPreferredMoC = PreferredMoC.None;
    private String mWallDisplayName = "";
    private Common.ProfilePMEmailDigest mPMEmailDigest = Common.ProfilePMEmailDigest.None;
    private boolean mAllowPMsFromWall = false;
    private boolean mSubscribeToVoiceCalls = false;
    private boolean mSubscribeToEmails = false;
    /**
     * Starts as an empty Address and is replaced only when the JSON holds an address object, so
     * getAddress never returns null.
     */
    private Address mAddress = new Address();
    /** Null when the portal sends no date. */
    private Calendar mLeaseFromDate = null;
    private Calendar mLeaseToDate = null;
    /** Day of the month rent is due; 0 when unknown. */
    private int mDueDay = 0;
    private boolean mUBProperty = false;
    /**
     * The current type, the property default and the changed flag are read from three separate
     * keys; none is derived from another.
     */
    private Common.ProfileUBStatementType mUBStatementType = Common.ProfileUBStatementType.Unknown;
    private Common.ProfileUBStatementType mUBStatementTypeDefault = Common.ProfileUBStatementType.Unknown;
    private boolean mChangedUBStatementType = false;
    /** Up to four vehicles; a missing slot is null. */
    private final Vehicle[] mVehicles = new Vehicle[4];
    private boolean mHideLeaseInfo = false;
    private boolean mHideLeaseTerm = false;
    private boolean mHideVehicleInfo = false;
    private boolean mEarlyMoveOutEnabled = false;
    private boolean mUnitTransferEnabled = false;
    private boolean mWaitlistOfferEnabled = false;
    private boolean mManageOccupantsEnabled = false;
    private String mProfileUrl = "";

    public Resident() {
    }

    /**
     * Fills the resident from the portal's JSON. Missing keys keep the defaults above; dates are
     * "yyyy-MM-dd", enums are their names, vehicles an array of up to four objects.
     */
    public Resident(JSONObject json) {
        // Field initializers run before this body, so each field's current value is exactly the
        // default above and serves as the fallback for a missing key.
        mFirstName = json.optString("firstName", mFirstName);
        mLastName = json.optString("lastName", mLastName);
        mNickName = json.optString("nickName", mNickName);
        mEmail = json.optString("email", mEmail);
        mPhone1 = json.optString("phone1", mPhone1);
        mPhone2 = json.optString("phone2", mPhone2);
        mPhone3 = json.optString("phone3", mPhone3);
        mPhoneLabel1 = json.optString("phoneLabel1", mPhoneLabel1);
        mPhoneLabel2 = json.optString("phoneLabel2", mPhoneLabel2);
        mPhoneLabel3 = json.optString("phoneLabel3", mPhoneLabel3);
        mSMSPhoneNumber = json.optString("smsPhoneNumber", mSMSPhoneNumber);
        mOptOutOfSMS = json.optBoolean("optOutOfSMS", mOptOutOfSMS);
        mHideSMSOption = json.optBoolean("hideSMSOption", mHideSMSOption);
        // optString gives "" for a missing key, which valueOf rejects. Names must match case
        // exactly, so "text" or "TEXT" falls back to None, while "Text" maps to Text.
        mPreferredMoC = toEnum(PreferredMoC.class, json.optString("preferredMoC"), mPreferredMoC);
        mWallDisplayName = json.optString("wallDisplayName", mWallDisplayName);
        mPMEmailDigest = toEnum(Common.ProfilePMEmailDigest.class, json.optString("pmEmailDigest"), mPMEmailDigest);
        mAllowPMsFromWall = json.optBoolean("allowPMsFromWall", mAllowPMsFromWall);
        mSubscribeToVoiceCalls = json.optBoolean("subscribeToVoiceCalls", mSubscribeToVoiceCalls);
        mSubscribeToEmails = json.optBoolean("subscribeToEmails", mSubscribeToEmails);
        // optJSONObject is null both for a missing key and for a value that is not an object;
        // either way the empty Address stays.
        if (json.optJSONObject("address") != null) {
            mAddress = new Address(json.optJSONObject("address"));
        }
        // No fallback is passed: a missing key gives "", which fails to parse, so the date becomes
        // null, the same as its default.
        mLeaseFromDate = toCalendar(json.optString("leaseFromDate"));
        mLeaseToDate = toCalendar(json.optString("leaseToDate"));
        // optInt also accepts a number sent as a string or as a double and truncates it, so 15.7
        // gives 15; anything else keeps 0.
        mDueDay = json.optInt("dueDay", mDueDay);
        mUBProperty = json.optBoolean("ubProperty", mUBProperty);
        mUBStatementType = toEnum(Common.ProfileUBStatementType.class, json.optString("ubStatementType"), mUBStatementType);
        mUBStatementTypeDefault = toEnum(Common.ProfileUBStatementType.class, json.optString("ubStatementTypeDefault"), mUBStatementTypeDefault);
        mChangedUBStatementType = json.optBoolean("changedUBStatementType", mChangedUBStatementType);
        JSONArray vehicles = json.optJSONArray("vehicles");
        // Slots follow array positions and stop at four. With six entries only the first four are
        // read, and a non-object at index 1 leaves getVehicle2 null while getVehicle3 can still be
        // set. A missing or non-array key leaves all four null.
        for (int i = 0; vehicles != null && i < vehicles.length() && i < mVehicles.length; i++) {
            if (vehicles.optJSONObject(i) != null) {
                mVehicles[i] = new Vehicle(vehicles.optJSONObject(i));
            }
        }
        mHideLeaseInfo = json.optBoolean("hideLeaseInfo", mHideLeaseInfo);
        mHideLeaseTerm = json.optBoolean("hideLeaseTerm", mHideLeaseTerm);
        mHideVehicleInfo = json.optBoolean("hideVehicleInfo", mHideVehicleInfo);
        mEarlyMoveOutEnabled = json.optBoolean("earlyMoveOutEnabled", mEarlyMoveOutEnabled);
        mUnitTransferEnabled = json.optBoolean("unitTransferEnabled", mUnitTransferEnabled);
        mWaitlistOfferEnabled = json.optBoolean("waitlistOfferEnabled", mWaitlistOfferEnabled);
        mManageOccupantsEnabled = json.optBoolean("manageOccupantsEnabled", mManageOccupantsEnabled);
        mProfileUrl = json.optString("profileUrl", mProfileUrl);
    }

    // Private Methods

    private static <E extends Enum<E>> E toEnum(Class<E> type, String name, E fallback) {
        // Used for all three enum keys: Enum.valueOf throws IllegalArgumentException for any name
        // that is not a constant, including "", and that becomes the fallback.
        try {
            return Enum.valueOf(type, name);
        }
        catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static Calendar toCalendar(String date) {
        try {
            Calendar calendar = Calendar.getInstance();
            // parse reads the pattern from the start of the text and ignores what follows, so a
            // value with a time after the date still parses. SimpleDateFormat is lenient by
            // default, so an out-of-range month or day rolls over instead of failing. The result
            // is midnight in the device's default time zone.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
            return calendar;
        }
        catch (ParseException e) {
            return null;
        }
    }

    // Getters

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhone1() {
        return mPhone1;
    }

    public String getPhone2() {
        return mPhone2;
    }

    public String getPhone3() {
        return mPhone3;
    }

    /**
     * @return the portal's name for phone 1, e.g. "Home"
     */
    public String getPhoneLabel1() {
        return mPhoneLabel1;
    }

    public String getPhoneLabel2() {
        return mPhoneLabel2;
    }

    public String getPhoneLabel3() {
        return mPhoneLabel3;
    }

    public String getSMSPhoneNumber() {
        return mSMSPhoneNumber;
    }

    public boolean isOptOutOfSMS() {
        return mOptOutOfSMS;
    }

    public boolean hideSMSOption() {
        return mHideSMSOption;
    }

    public PreferredMoC getPreferredMoC() {
        return mPreferredMoC;
    }

    public String getWallDisplayName() {
        return mWallDisplayName;
    }

    public Common.ProfilePMEmailDigest getPMEmailDigest() {
        return mPMEmailDigest;
    }

    public boolean allowPMsFromWall() {
        return mAllowPMsFromWall;
    }

    public boolean isSubscribeToVoiceCalls() {
        return mSubscribeToVoiceCalls;
    }

    public boolean isSubscribeToEmails() {
        return mSubscribeToEmails;
    }

    public Address getAddress() {
        return mAddress;
    }

    /**
     * Returns the stored Calendar itself, so a caller that changes it changes this resident's
     * date; null when the portal sent none.
     */
    public Calendar getLeaseFromDate() {
        return mLeaseFromDate;
    }

    public Calendar getLeaseToDate() {
        return mLeaseToDate;
    }

    public int getDueDay() {
        return mDueDay;
    }

    public boolean isUBProperty() {
        return mUBProperty;
    }

    public Common.ProfileUBStatementType getUBStatementType() {
        return mUBStatementType;
    }

    /**
     * @return the property's statement type, shown while the resident has not chosen one
     */
    public Common.ProfileUBStatementType getUBStatementTypeDefault() {
        return mUBStatementTypeDefault;
    }

    public boolean hasChangedUBStatementType() {
        return mChangedUBStatementType;
    }

    /**
     * Each vehicle getter returns its slot as stored: null when the portal sent no object at that
     * position.
     */
    public Vehicle getVehicle1() {
        return mVehicles[0];
    }

    public Vehicle getVehicle2() {
        return mVehicles[1];
    }

    public Vehicle getVehicle3() {
        return mVehicles[2];
    }

    public Vehicle getVehicle4() {
        return mVehicles[3];
    }

    public boolean hideLeaseInfo() {
        return mHideLeaseInfo;
    }

    public boolean hideLeaseTerm() {
        return mHideLeaseTerm;
    }

    public boolean hideVehicleInfo() {
        return mHideVehicleInfo;
    }

    public boolean isEarlyMoveOutEnabled() {
        return mEarlyMoveOutEnabled;
    }

    public boolean isUnitTransferEnabled() {
        return mUnitTransferEnabled;
    }

    public boolean isWaitlistOfferEnabled() {
        return mWaitlistOfferEnabled;
    }

    public boolean isManageOccupantsEnabled() {
        return mManageOccupantsEnabled;
    }

    /**
     * @return the portal's profile page, where the early move-out, waitlist and occupant forms live
     */
    public String getProfileUrl() {
        return mProfileUrl;
    }
}
