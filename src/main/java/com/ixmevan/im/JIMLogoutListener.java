package com.ixmevan.im;

/**
 * Logout result callback
 */
public interface JIMLogoutListener {
    
    /**
     * Logout success
     */
    void logoutSuccess();
    
    /**
     * Logout fail
     */
    void logoutFail(Exception e);
}
