/*
 * Exceptions raised from server responses. The base type may carry a ConditionError taken from a
 * packet. StreamErrorException wraps a stream-level error, and ErrorException carries its own
 * ConditionError together with an optional message and cause. Both static ifHasErrorThenThrow
 * helpers read packet.getError() and throw only when it is non-null.
 */
package com.ixmevan.im;

import com.ixmevan.im.packet.ConditionError;
import com.ixmevan.im.packet.Packet;
import com.ixmevan.im.packet.StreamError;

/**
 * Base class for exceptions caused through a server response.
 */
public class PacketException extends Exception {

    private static final long serialVersionUID = 100000000001L;

    /**
     * Set only by the ConditionError constructor; the other constructors leave it null.
     */
    private ConditionError error;

    protected PacketException() {
    }

    protected PacketException(String message) {
        super(message);
    }

    protected PacketException(ConditionError error) {
        this.error = error;
    }

    protected PacketException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConditionError getError() {
        return error;
    }

    @Override
    public String toString() {
        // With the ConditionError constructor there is no message, so this can return null.
        return getMessage();
    }

    /**
     * Lets response handlers turn an error in the packet into an exception in one call; the packet
     * must be non-null.
     */
    public static void ifHasErrorThenThrow(Packet packet) throws PacketException {
        ConditionError error = packet.getError();
        if (error != null) {
            throw new PacketException(error);
        }
    }

    public static class StreamErrorException extends PacketException {

        private static final long serialVersionUID = 100000000001L;

        private final StreamError streamError;

        public StreamErrorException(StreamError streamError) {
            super();
            this.streamError = streamError;
        }

        /**
         * Returns the stream error of this exception.
         *
         * @return the stream error of this exception.
         */
        public StreamError getStreamError() {
            return streamError;
        }

        @Override
        public String getMessage() {
            // The message always comes from the stream error, so it depends on streamError being
            // non-null.
            return streamError.toString();
        }

        @Override
        public String toString() {
            return getMessage();
        }

    }

    public static class ErrorException extends PacketException {

        private static final long serialVersionUID = 100000000001L;

        /**
         * This shadows the base field, so getError() is overridden to return it too.
         */
        private final ConditionError error;

        public ErrorException(ConditionError error) {
            super();
            this.error = error;
        }

        public ErrorException(String message, ConditionError error, Throwable cause) {
            super(message, cause);
            this.error = error;
        }

        public ErrorException(String message, ConditionError error) {
            super(message);
            this.error = error;
        }

        /**
         * Returns the error of this exception.
         *
         * @return the error of this exception.
         */
        public ConditionError getAIXError() {
            // Returns the same value as getError.
            return error;
        }

        @Override
        public ConditionError getError() {
            return error;
        }

        @Override
        public String getMessage() {
            // An explicit message wins; otherwise the text of the condition error is used, as with
            // the one-argument constructor.
            String msg = super.getMessage();
            if (msg != null) {
                return msg;
            }

            return error.toString();
        }

        @Override
        public String toString() {
            return getMessage();
        }

        /**
         * Hides the base helper of the same name and throws this subclass, so callers can catch
         * ErrorException.
         */
        public static void ifHasErrorThenThrow(Packet packet) throws ErrorException {
            ConditionError error = packet.getError();
            if (error != null) {
                throw new ErrorException(error);
            }
        }

    }

}
