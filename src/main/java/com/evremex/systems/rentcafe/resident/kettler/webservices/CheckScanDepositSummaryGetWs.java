/*
 * Fetches the resident's earlier check deposits with a GET to checkdeposits?count=N and keeps each
 * entry of the answer's "deposits" array as a CheckDetail in a list that the caller reads through
 * getCheckDetails after the call returns.
 */
package com.evremex.systems.rentcafe.resident.kettler.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.kettler.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.kettler.classes.RentCafeResidentException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Fetches the resident's earlier check deposits from the portal.
 */
public class CheckScanDepositSummaryGetWs extends BaseWs {
    private final ArrayList<CheckDetail> mCheckDetails = new ArrayList<>();

    /**
     * @param count how many of the latest deposits to fetch; 0 asks for all
     */
    public void getCheckDepositsWs(Context context, int count)
            throws RentCafeResidentException, RentCafeCertificateException, IOException, JSONException {
        // Cleared before the request, so a call that throws or gets a 401 leaves an empty list
        // rather than the previous results.
        mCheckDetails.clear();
        JSONObject answer = request(context, "checkdeposits?count=" + count, null);
        // A null answer (401, TIMEOUT_ERROR already set by request) or a missing "deposits" array
        // both end with an empty list.
        JSONArray deposits = answer != null ? answer.optJSONArray("deposits") : null;
        for (int i = 0; deposits != null && i < deposits.length(); i++) {
            mCheckDetails.add(new CheckDetail(deposits.getJSONObject(i)));
        }
    }

    /**
     * Returns the live list, which the next getCheckDepositsWs call clears and refills.
     */
    public ArrayList<CheckDetail> getCheckDetails() {
        return mCheckDetails;
    }
}
