/*
 * Callback for login progress: logging while an attempt is under way, loginSuccess with the user
 * name and password, and loginFail with a LoginException. The constants are integer status codes,
 * some positive and some negative, that the interface itself never uses.
 */
package com.ixmevan.im;

/**
 * Login return status
 */
public interface JIMLoginListener {
    
    public static final int IM_ERROR_PARAM = 100;
    
    /** 请求失败 **/
    public static final int IM_ERROR_REQUEST_FAILED = 101;
    
    /** 网络错误 **/
    public static final int IM_ERROR_NETWORK_FAILED = 102;
    
    /** 链接超时 **/
    public static final int IM_ERROR_TEIMOUT_FAILED = 105;
    
    /** 服务器没有找到Id **/
    public static final int IM_ERROR_NOT_FOUND_SERVER_FAILED = 1000;
    
    public static final int IM_ERROR_AUTH_FAILED = -10;
    
    public static final int IM_ERROR_LOCKOUT_FAILED = -11;
    
    public static final int IM_ERROR_DISABLED_FAILED = -12;
    
    public static final int IM_ERROR_SERVER_FAILED = -70;
    
    public static final int IM_ERROR_CONNECTION_FAILED = -1;
    
    public static final int IM_ERROR_CONFLICT_FAILED = -20;
    
    /**
     * 网络断开
     */
    public static final int IM_ERROR_DISCONNECT = -100;

    /**
     * User is logging in
     */
    void logging();
    
    /**
     * Login success
     */
    void loginSuccess(String username, String passwd);
    
    /**
     * The user fails to log in
     * @param e
     */
    void loginFail(JIMException.LoginException e);
}
