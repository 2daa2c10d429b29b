package com.ixmevan.im;

/**
 * 连接配置: the server a connection reaches, the account that logs in on it and what the bind
 * carries. The sysid is the one the server gives at login.
 */
public class ConnectionConfig {

    protected String host;
    protected int port;
    private String domain;
    private String resource;
    private String username;
    private String password;
    private boolean secret;
    private String token;
    private BindDevice bindDevice;
    private String sysId;

    public ConnectionConfig(String host, int port, String domain, String resource) {
        this.host = host;
        this.port = port;
        this.domain = domain;
        this.resource = resource;
    }

    /**
     * Points this config at another server and resource; the next connect uses them.
     */
    public void setServer(String host, int port, String domain, String resource) {
        this.host = host;
        this.port = port;
        this.domain = domain;
        this.resource = resource;
    }

    public String getDomain() {
        return domain;
    }

    public String getResource() {
        return resource;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * True when the password is the RSA-protected form that the server decrypts.
     */
    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public BindDevice getBindDevice() {
        return bindDevice;
    }

    public void setBindDevice(BindDevice bindDevice) {
        this.bindDevice = bindDevice;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }
}
