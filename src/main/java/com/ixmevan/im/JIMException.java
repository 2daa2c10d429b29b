/*
 * Exception types for the IM client. JIMException is the checked base, and its static nested
 * subclasses name specific failures: not being connected, already being logged in or connected, no
 * server reply within the timeout, a login failure carrying an integer code, missing resource
 * binding, or connection failures for a list of host addresses.
 */
package com.ixmevan.im;

import com.ixmevan.im.util.HostAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * 即时通讯错误
 */
public class JIMException extends Exception {
    private static final long serialVersionUID = 100000000001L;
    
    /**
     * Protected, so only subclasses and code in this package can create one without a message.
     */
    protected JIMException() {
        super();
    }
    
    public JIMException(String msg) {
        super(msg);
    }
    
    public JIMException(Throwable cause) {
        super(cause);
    }
    
    public JIMException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    /**
     * 登录错误
     */
    public static class LoginException extends JIMException {
        /**
         * Carries the caller-supplied status code; the one-argument constructor pairs it with a
         * fixed message.
         */
        private int code;
        
        public LoginException(int code) {
            this("Login exception", code);
        }
        
        public LoginException(String msg, int code) {
            super(msg);
            this.code = code;
        }
        
        public int getCode() {
            return code;
        }
    }
    
    /**
     * Resource binding not offered exception.
     */
    public static class ResourceBindingNotOfferedException extends JIMException {
        
        private static final long serialVersionUID = 100000000001L;
        
        public ResourceBindingNotOfferedException() {
            super("Resource binding was not offered by server");
        }
    }
    
    /**
     * Security required exception.
     */
    public static abstract class SecurityRequiredException extends JIMException {
        
        private static final long serialVersionUID = 100000000001L;
        
        public SecurityRequiredException(String msg) {
            super(msg);
        }
    }
    
    /**
     * Thrown if no response was received within the packet reply timeout.
     */
    public static class NoResponseException extends JIMException {
        
        private static final long serialVersionUID = 100000000001L;
        
        /**
         * Reads the timeout from the connection at construction. The seconds part uses integer
         * division, so 5000 gives "5000ms (~5s)" and 1500 gives "1500ms (~1s)".
         */
        public NoResponseException(Connection connection) {
            super("No response received within packet reply timeout. Timeout was "
                    + connection.getPacketReplyTimeout() + "ms (~"
                    + connection.getPacketReplyTimeout()/ 1000
                    + "s)");
        }
    }
    
    /**
     * Login error
     */
    public static class AlreadyLoggedInException extends JIMException {
        
        private static final long serialVersionUID = 100000000001L;
        
        public AlreadyLoggedInException() {
            super("Client is already logged in");
        }
    }
    
    /**
     * Connect error
     */
    public static class NotConnectedException extends JIMException {
        
        private static final long serialVersionUID = 100000000001L;
        
        public NotConnectedException() {
            super("Client is not, or no longer, connected");
        }
    }
    
    /**
     * Connect error
     */
    public static class ConnectionException extends JIMException {
        
        private static final long serialVersionUID = 100000000001L;
        
        private final List<HostAddress> failedAddresses;
        
        /**
         * With only a cause there are no addresses, so the list is empty rather than null.
         */
        public ConnectionException(Throwable cause) {
            super(cause);
            failedAddresses = new ArrayList<HostAddress>(0);
        }
        
        private ConnectionException(String message, java.util.List<HostAddress> failedAddresses) {
            super(message);
            this.failedAddresses = failedAddresses;
        }
        
        /**
         * Appends each address's error message followed by a comma and space, then drops the final
         * two characters; with addresses A and B the message ends "A, B". With an empty list, the
         * cut removes the colon and space of the prefix instead.
         */
        public static ConnectionException from(java.util.List<HostAddress> failedAddresses) {
            StringBuilder sb = new StringBuilder("The following addresses failed: ");
            for (HostAddress hostAddress : failedAddresses) {
                sb.append(hostAddress.getErrorMessage()).append(", ");
            }
            sb.setLength(sb.length() - 2);

            return new ConnectionException(sb.toString(), failedAddresses);
        }

        public java.util.List<HostAddress> getFailedAddresses() {
            return failedAddresses;
        }
    }
    
    /**
     * Thrown when the client is already connected.
     */
    public static class AlreadyConnectedException extends JIMException {
        
        private static final long serialVersionUID = 100000000001L;
        
        public AlreadyConnectedException() {
            super("Client is already connected");
        }
    }
}
