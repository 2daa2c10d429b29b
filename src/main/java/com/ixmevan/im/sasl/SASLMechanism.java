package com.ixmevan.im.sasl;

import com.ixmevan.im.JIMConnection;
import com.ixmevan.im.JIMException;

/**
 * A SASL mechanism that logs the account in on a connection: it sends the first element, answers
 * the server's challenges and takes the data of the server's success.
 */
public abstract class SASLMechanism {

    protected final JIMConnection connection;

    protected SASLMechanism(JIMConnection connection) {
        this.connection = connection;
    }

    /**
     * The mechanism's name as the server lists it.
     */
    public abstract String getName();

    /**
     * Starts the exchange.
     *
     * @param host     the server's host
     * @param username the account
     * @param password the password, plain or in its secret (RSA-protected) form
     * @param secret   whether the password is the secret form
     * @param domain   the domain
     * @param resource the resource
     */
    public abstract void authenticate(String host, String username, String password, boolean secret,
                                      String domain, String resource) throws JIMException;

    /**
     * @param challenge      the Base64 text of the challenge or of the success element
     * @param extra          the challenge's storedKey attribute
     * @param finalChallenge true for the data of the success element
     */
    public abstract void challengeReceived(String challenge, String extra, boolean finalChallenge) throws JIMException;

    /**
     * Throws unless the exchange has ended with the server's success data.
     */
    public abstract void checkIfSuccessfulOrThrow() throws JIMException;
}
