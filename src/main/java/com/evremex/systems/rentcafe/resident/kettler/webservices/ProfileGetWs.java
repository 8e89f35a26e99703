package com.evremex.systems.rentcafe.resident.kettler.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.kettler.classes.Resident;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Gets the signed-in resident's profile from the portal, whether the resident may edit it, and
 * the property's narrative for the profile screen.
 */
public class ProfileGetWs extends BaseWs {
    private Resident mResident = new Resident();
    private boolean mCanEditProfile = false;
    private String mCustomNarrative = "";

    /**
     * GET profile. A session the portal no longer accepts leaves the defaults and sets
     * TIMEOUT_ERROR.
     */
    public void getProfile(Context context)
            throws RentCafeResidentException, RentCafeCertificateException, IOException, JSONException {
        JSONObject json = request(context, "profile", null);
        if (json != null) {
            if (json.optJSONObject("resident") != null) {
                mResident = new Resident(json.optJSONObject("resident"));
            }
            mCanEditProfile = json.optBoolean("canEditProfile", false);
            mCustomNarrative = json.optString("customNarrative", "");
        }
    }

    public Resident getResident() {
        return mResident;
    }

    public boolean canEditProfile() {
        return mCanEditProfile;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }
}
