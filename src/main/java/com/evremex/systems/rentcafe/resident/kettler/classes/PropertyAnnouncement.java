package com.evremex.systems.rentcafe.resident.kettler.classes;

/**
 * A property announcement. Only the kinds of event a screen can hand back to its caller are used.
 */
public class PropertyAnnouncement {

    /**
     * What the caller should show next: a work order rating or a property review.
     */
    public enum AnnouncementEventType {
        WoRating,
        PropertyReview
    }
}
