/*
 * Submits one check for deposit: the CheckDetail's fields become a JSON body that BaseWs.request
 * POSTs to checkdeposits, and the portal's success flag and message are kept as strings for the
 * screen to read afterwards.
 */
package com.evremex.systems.rentcafe.resident.kettler.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.kettler.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeResidentException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Submits a check for deposit to the portal.
 */
public class CheckScanSaveDiscardWs extends BaseWs {
    private final ArrayList<String> mResponseMessage = new ArrayList<>();

    public void submitCheck(Context context, CheckDetail checkDetail)
            throws RentCafeResidentException, RentCafeCertificateException, IOException, JSONException {
        // No encoding is applied here, so each value goes out exactly as its getter returns it,
        // under these key names.
        JSONObject body = new JSONObject();
        body.put("MICR", checkDetail.getMICR());
        body.put("checkNo", checkDetail.getCheckNo());
        body.put("transitNo", checkDetail.getTransitNo());
        body.put("accountNo", checkDetail.getAccountNo());
        body.put("depositAmount", checkDetail.getDepositAmount());
        body.put("dateReceived", checkDetail.getDateReceived());
        body.put("frontImagePath", checkDetail.getFrontImagePath());
        body.put("backImagePath", checkDetail.getBackImagePath());

        // Cleared just before the request, so a 401 (null answer) or a thrown error leaves the
        // list empty, the "no answer" case.
        mResponseMessage.clear();
        JSONObject answer = request(context, "checkdeposits", body);
        if (answer != null) {
            // optBoolean yields false and optString yields "" when a key is absent; for example
            // {"success":true,"message":"Done"} gives ["true","Done"], and {} gives ["false",""].
            mResponseMessage.add(String.valueOf(answer.optBoolean("success")));
            mResponseMessage.add(answer.optString("message"));
        }
    }

    /**
     * @return entry 0 the success flag ("true" or "false"), entry 1 the text to show; empty before
     * an answer
     */
    public ArrayList<String> getResponseMessage() {
        // The live list, refilled by the next submitCheck.
        return mResponseMessage;
    }
}
