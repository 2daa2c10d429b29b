package com.ixmevan.im;

import com.ixmevan.im.packet.Mechanisms;
import com.ixmevan.im.sasl.SASLErrorException;
import com.ixmevan.im.sasl.SASLJsonMechanism;
import com.ixmevan.im.sasl.SASLMechanism;
import com.ixmevan.im.sasl.SASLStreamElements;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Utility class to perform SASL authentication through the JIMConnection.
 */
public class SASLAuthentication {
    private final JIMConnection connection;

    /**
     * Set only by authenticated, and only after the mechanism check passes.
     */
    private boolean authenticationSuccessful;

    private Exception saslException;

    private SASLMechanism currentMechanism;

    /**
     * Constructor.
     *
     * @param connection the connection to be used.
     */
    SASLAuthentication(JIMConnection connection) {
        super();
        // Resets the success flag and the recorded failure.
        init();
        this.connection = connection;
        // The mechanism is fixed here. The offer from serverMechanisms is never consulted.
        currentMechanism = new SASLJsonMechanism(connection);
    }

    protected void init() {
        authenticationSuccessful = false;
        saslException = null;
    }

    /**
     * Returns true if the SASL authentication has succesfully finished.
     *
     * @return true if the SASL authentication has succesfully finished.
     */
    public boolean authSuccessful() {
        return authenticationSuccessful;
    }

    /**
     * Performs SASL authentication of the specified user.
     * <p>
     * Authentication is a blocking operation: the method waits until the
     * authentication completes or the packet reply timeout elapses.
     *
     * @param username the username that is authenticating with the server.
     * @param password the password to send to the server.
     * @throws PacketException
     * @throws SASLErrorException
     * @throws IOException
     * @throws JIMException if an error occures while authentication or no response arrives.
     */
    public void authenticate(String username, String password, boolean plain, String login, String pass) throws PacketException, SASLErrorException, IOException, JIMException {
        // The mechanism starts while this thread holds the monitor. A reply therefore cannot
        // notify before wait releases the lock, and no wake-up is lost.
        synchronized (this) {
            currentMechanism.authenticate(connection.getHost(), username, password, plain, login, pass);

            try {
                // Waits until success or failure is reported or the timeout passes; a spurious
                // wake-up waits again.
                long deadline = System.currentTimeMillis() + connection.getPacketReplyTimeout();
                long left;
                while (!authenticationSuccessful && saslException == null
                        && (left = deadline - System.currentTimeMillis()) > 0) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new JIMException(e);
            }
        }

        // A recorded failure takes precedence over the no-response error.
        maybeThrowException();

        if (!authenticationSuccessful) {
            throw new JIMException.NoResponseException(connection);
        }
    }

    /**
     * Returns true if the server offered any SASL mechanism.
     *
     * @return true if the server offered any SASL mechanism.
     */
    public boolean hasAuthMechanisms() {
        return !serverMechanisms().isEmpty();
    }

    /**
     * Rethrows the exception recorded during authentication, if any.
     *
     * @throws JIMException if an error occured while authenticating.
     */
    private void maybeThrowException() throws JIMException, SASLErrorException {
        if (saslException == null) {
            return;
        }

        if (saslException instanceof SASLErrorException) {
            throw (SASLErrorException) saslException;
        }

        if (saslException instanceof JIMException) {
            throw (JIMException) saslException;
        }

        // Only SASLErrorException and JIMException are expected here. Anything else is rethrown
        // unchecked.
        throw new IllegalStateException("Unexpected exception type", saslException);
    }

    private List<String> serverMechanisms() {
        Mechanisms mecs = connection.getFeature("mechanisms", "urn:ietf:params:xml:ns:xmpp-sasl");
        if (mecs == null) {
            return Collections.emptyList();
        } else {
            return mecs.getMechanisms();
        }
    }

    /**
     * Passes a challenge sent by the server to the SASL mechanism.
     *
     * @param challenge the challenge sent by the server.
     * @param extra     additional data passed to the mechanism.
     * @throws JIMException if an error occurs sending the response to the challenge.
     */
    public void challengeReceived(String challenge, String extra) throws JIMException {
        challengeReceived(challenge, extra, false);
    }

    /**
     * Passes a challenge sent by the server to the SASL mechanism.
     *
     * @param challenge      the challenge sent by the server.
     * @param extra          additional data passed to the mechanism.
     * @param finalChallenge true if the challenge came with the success element.
     * @throws JIMException if an error occurs sending the response to the challenge.
     */
    public void challengeReceived(String challenge, String extra, boolean finalChallenge) throws JIMException {
        try {
            // The failure is recorded and the waiting thread woken before the exception reaches
            // this caller.
            currentMechanism.challengeReceived(challenge, extra, finalChallenge);
        } catch (JIMException e) {
            authenticationFailed(e);
            throw e;
        }
    }

    /**
     * The SASL authentication process failed for some reason. Raise an exception in that case.
     *
     * @param failure the failure stream element the server sent.
     */
    public void authenticationFailed(SASLStreamElements.SASLFailure failure) {
        authenticationFailed(new SASLErrorException(currentMechanism.getName(), failure));
    }

    public void authenticationFailed(Exception cause) {
        // This is assigned before notify, so the waiting thread sees it once it reacquires the
        // monitor.
        saslException = cause;
        synchronized (this) {
            notify();
        }
    }

    /**
     * @param success
     * @throws JIMException
     */
    public void authenticated(SASLStreamElements.Success success) throws JIMException {
        // Data on the success element is processed as the final challenge. If that throws, the
        // failure is already recorded and the flag stays false.
        if (success.getData() != null) {
            challengeReceived(success.getData(), null, true);
        }

        // We appear to be successfully authenticated. Make sure that SASLMechanism
        // doesn't think we are not authenticated i.e. waiting for or processing a challenge.
        currentMechanism.checkIfSuccessfulOrThrow();

        authenticationSuccessful = true;
        synchronized (this) {
            notify();
        }
    }
}
