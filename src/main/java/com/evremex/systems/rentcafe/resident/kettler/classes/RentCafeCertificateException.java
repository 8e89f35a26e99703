package com.evremex.systems.rentcafe.resident.kettler.classes;

/**
 * Thrown by a web service when the secure connection to the portal fails (handshake or
 * certificate). The cause is the TLS exception.
 */
public class RentCafeCertificateException extends Exception {
    private static final long serialVersionUID = 1L;

    public RentCafeCertificateException(Throwable cause) {
        super(cause);
    }
}
