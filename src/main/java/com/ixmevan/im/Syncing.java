package com.ixmevan.im;

/**
 * 同步点: one thread waits here until another reports success, for at most the connection's
 * packet reply timeout. init makes it wait again.
 *
 * @param <E> the failure the waiting step declares
 */
public class Syncing<E extends Exception> {

    private final Connection connection;
    private boolean success;

    public Syncing(Connection connection) {
        this.connection = connection;
    }

    public synchronized void init() {
        success = false;
    }

    public synchronized void reportSuccess() {
        success = true;
        notifyAll();
    }

    /**
     * Returns once success is reported.
     *
     * @throws JIMException.NoResponseException if the timeout passes first.
     */
    public synchronized void checkIfSuccessOrWait() throws JIMException.NoResponseException {
        long deadline = System.currentTimeMillis() + connection.getPacketReplyTimeout();
        long left;
        while (!success && (left = deadline - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (!success) {
            throw new JIMException.NoResponseException(connection);
        }
    }

    public void checkIfSuccessOrWaitOrThrow() throws E, JIMException.NoResponseException {
        checkIfSuccessOrWait();
    }
}
