package com.welvemex.applibs;

/**
 * Reported to the registration listener when Google Play services are missing on the device.
 */
public class NoGooglePlayServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoGooglePlayServiceException() {
        super("Google Play services are not available.");
    }
}
