package com.evremex.systems.rentcafe.resident.kettler.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the portal's smart-home lock API and the door lock behind it.
 * POST amenities/unlock {"amenitySpaceId": ..} unlocks a space of the state's "amenitySpaces" whose
 * remote unlock is on and whose hours, in the property's time zone (residentProfile.propertyTimeZone),
 * include now: the lock records the unlock in the space's "lastUnlockedAt" and the answer is
 * {"success":true}. Anything else is refused with {"success":false} and a message saying why.
 */
public final class AmenityPortal {

    private AmenityPortal() {
    }

    public static void register(PortalServer server) {
        server.route("POST", "amenities/unlock", (body, query) -> {
            JSONObject state = server.state();
            JSONObject profile = state.optJSONObject("residentProfile");
            ZoneId zone = ZoneId.of(profile != null
                    ? profile.optString("propertyTimeZone", TimeZone.getDefault().getID())
                    : TimeZone.getDefault().getID());
            JSONObject space = find(state.optJSONArray("amenitySpaces"), body.optString("amenitySpaceId"));
            if (space == null) {
                return refusal("This amenity space is not known.");
            }
            String name = space.optString("amenitySpaceName");
            if (!space.optBoolean("canRemoteUnlock")) {
                return refusal("Remote unlock is not available for " + name + ".");
            }
            LocalTime start = localTime(space.optString("remoteUnlockStartTime"), zone);
            LocalTime end = localTime(space.optString("remoteUnlockEndTime"), zone);
            LocalTime now = LocalTime.now(zone).withNano(0);
            // hours that end before they start run over midnight
            boolean open = start.isAfter(end)
                    ? !now.isBefore(start) || !now.isAfter(end)
                    : !now.isBefore(start) && !now.isAfter(end);
            if (!open) {
                DateTimeFormatter hours = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
                return refusal(name + " can be unlocked remotely only between "
                        + hours.format(start) + " and " + hours.format(end) + ".");
            }
            try {
                space.put("lastUnlockedAt", OffsetDateTime.now(zone).toString());
                return new JSONObject().put("success", true);
            } catch (JSONException e) {
                throw new PortalServer.Refusal(500, e.getMessage());
            }
        });
    }

    private static JSONObject refusal(String message) throws PortalServer.Refusal {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new PortalServer.Refusal(500, e.getMessage());
        }
    }

    private static JSONObject find(JSONArray spaces, String id) {
        for (int i = 0; spaces != null && i < spaces.length(); i++) {
            JSONObject space = spaces.optJSONObject(i);
            if (space != null && space.optString("amenitySpaceId").equals(id)) {
                return space;
            }
        }
        return null;
    }

    private static LocalTime localTime(String isoTime, ZoneId zone) {
        return OffsetDateTime.parse(isoTime).atZoneSameInstant(zone).toLocalTime();
    }
}
