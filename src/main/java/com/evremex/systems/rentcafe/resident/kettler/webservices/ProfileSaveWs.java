package com.evremex.systems.rentcafe.resident.kettler.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeResidentException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Saves the contact details the resident edited on the portal.
 */
public class ProfileSaveWs extends BaseWs {
    private boolean mEmailChanged = false;

    /**
     * POST profile. A refused save throws the portal's message; a session the portal no longer
     * accepts sets TIMEOUT_ERROR.
     */
    public void saveProfile(Context context, String nickName, String email, String phone1, String phone2,
                            String phone3)
            throws RentCafeResidentException, RentCafeCertificateException, IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("nickName", nickName);
        body.put("email", email);
        body.put("phone1", phone1);
        body.put("phone2", phone2);
        body.put("phone3", phone3);
        JSONObject json = request(context, "profile", body);
        if (json != null) {
            mEmailChanged = json.optBoolean("emailChanged", false);
        }
    }

    /**
     * @return whether the save changed the resident's e-mail address
     */
    public boolean isEmailChanged() {
        return mEmailChanged;
    }
}
