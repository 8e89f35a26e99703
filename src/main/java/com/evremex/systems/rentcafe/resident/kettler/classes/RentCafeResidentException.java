package com.evremex.systems.rentcafe.resident.kettler.classes;

/**
 * Thrown by a web service when the portal refuses a request. The message is the portal's error
 * text, ready to show to the user.
 */
public class RentCafeResidentException extends Exception {
    private static final long serialVersionUID = 1L;

    public RentCafeResidentException(String message) {
        super(message);
    }
}
