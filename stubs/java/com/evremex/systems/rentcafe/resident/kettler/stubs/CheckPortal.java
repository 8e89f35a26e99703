package com.evremex.systems.rentcafe.resident.kettler.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the portal's check-deposit API.
 * GET checkdeposits?count=N answers {"deposits":[...]} with the latest N of the state's "deposits"
 * (0: all). POST checkdeposits stores the check as sent (its MICR Base64-encoded, as the app sends
 * it) in "deposits", so later averages include it, and answers {"success":true,"message":...}; a
 * check already deposited (same check, transit and account numbers) is answered
 * {"success":false,"message":...}.
 */
public final class CheckPortal {

    private CheckPortal() {
    }

    public static void register(PortalServer server) {
        server.route("GET", "checkdeposits", (body, query) -> {
            JSONArray deposits = server.state().optJSONArray("deposits");
            int count = Integer.parseInt(query.getOrDefault("count", "0"));
            JSONArray latest = new JSONArray();
            for (int i = count > 0 ? Math.max(0, deposits.length() - count) : 0; i < deposits.length(); i++) {
                latest.put(deposits.opt(i));
            }
            return new JSONObject(Collections.singletonMap("deposits", latest));
        });

        server.route("POST", "checkdeposits", (body, query) -> {
            JSONArray deposits = server.state().optJSONArray("deposits");
            for (int i = 0; i < deposits.length(); i++) {
                JSONObject deposit = deposits.optJSONObject(i);
                if (deposit.optString("checkNo").equals(body.optString("checkNo"))
                        && deposit.optString("transitNo").equals(body.optString("transitNo"))
                        && deposit.optString("accountNo").equals(body.optString("accountNo"))) {
                    return answer(false, "Check " + body.optString("checkNo") + " has already been deposited.");
                }
            }
            deposits.put(body);
            return answer(true, "Your check of "
                    + NumberFormat.getCurrencyInstance(Locale.US).format(body.optDouble("depositAmount"))
                    + " has been submitted for deposit.");
        });
    }

    private static JSONObject answer(boolean success, String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", success);
        answer.put("message", message);
        return new JSONObject(answer);
    }
}
