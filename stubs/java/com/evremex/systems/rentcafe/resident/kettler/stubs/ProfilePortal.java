package com.evremex.systems.rentcafe.resident.kettler.stubs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the portal's profile API.
 * GET profile answers the state's "resident", "canEditProfile" and "customNarrative".
 * POST profile {"nickName", "email", "phone1", "phone2", "phone3"} stores the given fields in the
 * state's resident, so the next GET shows them, and answers {"emailChanged": bool}. An e-mail
 * without '@' is refused with 400 and a message; nothing is stored then. Without a "resident" in
 * the state both answer 404.
 */
public final class ProfilePortal {
    /** The fields a resident may change; other keys of the body are ignored. */
    private static final String[] EDITABLE = {"nickName", "email", "phone1", "phone2", "phone3"};

    private static final String NO_RESIDENT = "No resident profile was found for this login.";

    private ProfilePortal() {
    }

    public static void register(PortalServer server) {
        server.route("GET", "profile", (body, query) -> {
            JSONObject state = server.state();
            if (state.optJSONObject("resident") == null) {
                throw new PortalServer.Refusal(404, NO_RESIDENT);
            }
            try {
                // A copy, because PortalServer writes the answer after releasing its lock
                return new JSONObject()
                        .put("resident", new JSONObject(state.optJSONObject("resident").toString()))
                        .put("canEditProfile", state.optBoolean("canEditProfile"))
                        .put("customNarrative", state.optString("customNarrative"));
            } catch (JSONException e) {
                throw new PortalServer.Refusal(500, e.getMessage());
            }
        });
        server.route("POST", "profile", (body, query) -> {
            JSONObject resident = server.state().optJSONObject("resident");
            if (resident == null) {
                throw new PortalServer.Refusal(404, NO_RESIDENT);
            }
            if (body.has("email") && body.optString("email").indexOf('@') < 0) {
                throw new PortalServer.Refusal(400, "Please enter a valid e-mail address.");
            }
            try {
                boolean emailChanged = body.has("email")
                        && !body.optString("email").equalsIgnoreCase(resident.optString("email"));
                for (String key : EDITABLE) {
                    if (body.has(key)) {
                        resident.put(key, body.optString(key));
                    }
                }
                return new JSONObject().put("emailChanged", emailChanged);
            } catch (JSONException e) {
                throw new PortalServer.Refusal(500, e.getMessage());
            }
        });
    }
}
