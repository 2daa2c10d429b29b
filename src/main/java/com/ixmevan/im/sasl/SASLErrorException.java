/*
 * Signals that the server refused a login with a SASL failure, and keeps that failure for the
 * caller.
 */
package com.ixmevan.im.sasl;

import com.ixmevan.im.JIMException;

/**
 * The server answered the login with a SASL failure.
 */
public class SASLErrorException extends JIMException {

    private static final long serialVersionUID = 100000000001L;

    private final SASLStreamElements.SASLFailure saslFailure;

    public SASLErrorException(String mechanism, SASLStreamElements.SASLFailure saslFailure) {
        // The concatenation uses the failure's toString, so the message names both the mechanism
        // and what the server reported.
        super("SASLError using " + mechanism + ": " + saslFailure);
        this.saslFailure = saslFailure;
    }

    public SASLStreamElements.SASLFailure getSASLFailure() {
        return saslFailure;
    }
}
