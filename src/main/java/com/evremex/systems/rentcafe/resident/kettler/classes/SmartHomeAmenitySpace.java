/*
 * Models one common area from the portal's JSON: its id, name, whether remote unlock is allowed
 * and the unlock window, plus a loading flag that only setIsLoading changes. parseTime turns each
 * time into a Calendar, or null when it is absent or unreadable.
 */
package com.evremex.systems.rentcafe.resident.kettler.classes;

import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * <p>A common area (amenity space) whose door lock the resident may unlock remotely.</p>
 */
public class SmartHomeAmenitySpace implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * XXX accepts an offset written as "Z" or "+hh:mm"; a time with no offset fails to parse and
     * gives null.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

    private String mAmenitySpaceId = "";
    private String mAmenitySpaceName = "";
    private boolean mCanRemoteUnlock = false;
    private Calendar mRemoteUnlockStartTime = null;
    private Calendar mRemoteUnlockEndTime = null;
    private boolean mIsLoading = false;

    public SmartHomeAmenitySpace() {
    }

    /**
     * A missing time key gives "", which fails to parse and leaves that time null.
     */
    public SmartHomeAmenitySpace(JSONObject json) {
        mAmenitySpaceId = json.optString("amenitySpaceId", "");
        mAmenitySpaceName = json.optString("amenitySpaceName", "");
        mCanRemoteUnlock = json.optBoolean("canRemoteUnlock", false);
        mRemoteUnlockStartTime = parseTime(json.optString("remoteUnlockStartTime", ""));
        mRemoteUnlockEndTime = parseTime(json.optString("remoteUnlockEndTime", ""));
    }

    /**
     * @return the instant of an ISO-8601 time with offset, or null when missing or unreadable.
     */
    private static Calendar parseTime(String value) {
        try {
            Calendar calendar = Calendar.getInstance();
            // Only the instant is kept: the Calendar uses the device's default time zone, not the
            // offset in the text.
            calendar.setTime(new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(value));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    public String getAmenitySpaceId() {
        return mAmenitySpaceId;
    }

    public String getAmenitySpaceName() {
        return mAmenitySpaceName;
    }

    public boolean canRemoteUnlock() {
        return mCanRemoteUnlock;
    }

    public Calendar getRemoteUnlockStartTime() {
        return mRemoteUnlockStartTime;
    }

    public Calendar getRemoteUnlockEndTime() {
        return mRemoteUnlockEndTime;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setIsLoading(boolean isLoading) {
        mIsLoading = isLoading;
    }
}
