package com.evremex.systems.rentcafe.resident.kettler.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.kettler.classes.SmartHomeAmenitySpace;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * <p>Web service that asks the portal to unlock the door of a smart home amenity space.</p>
 */
public class SmartHomeLockUnlockWs extends BaseWs {

    private boolean mWasSuccessful = false;

    /**
     * A refusal from the portal answers success false, and its message becomes the error message.
     */
    public void unlockDoor(Context context, SmartHomeAmenitySpace amenity)
            throws RentCafeResidentException, RentCafeCertificateException, IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("amenitySpaceId", amenity.getAmenitySpaceId());
        JSONObject answer = request(context, "amenities/unlock", body);
        // no answer when the session has expired (the error code is set by then)
        mWasSuccessful = answer != null && answer.optBoolean("success", false);
        if (answer != null && !mWasSuccessful) {
            setErrorMessage(answer.optString("message"));
        }
    }

    public boolean wasSuccessful() {
        return mWasSuccessful;
    }
}
