package com.ixmevan.im.sasl;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.im.JIMConnection;
import com.ixmevan.im.JIMException;
import com.ixmevan.im.util.AccessBase64;

import java.nio.charset.StandardCharsets;

/**
 * The JSON mechanism. Its elements carry Base64 JSON: the auth names the account, the response
 * to a challenge carries the password and echoes the challenge and its storedKey, and the
 * success carries the login info with the sysid that the server gave.
 */
public class SASLJsonMechanism extends SASLMechanism {

    public static final String NAME = "JSON";

    /**
     * The JSON of the last success, handed to JS as "loginInfo".
     */
    public static String successData;

    private String password;
    private boolean secret;
    private boolean finished;

    public SASLJsonMechanism(JIMConnection connection) {
        super(connection);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void authenticate(String host, String username, String password, boolean secret,
                             String domain, String resource) throws JIMException {
        this.password = password;
        this.secret = secret;
        this.finished = false;

        JSONObject json = new JSONObject();
        json.put("username", username);
        json.put("domain", domain);
        json.put("resource", resource);
        connection.send(new SASLStreamElements.AuthMechanism(NAME, encode(json)));
    }

    @Override
    public void challengeReceived(String challenge, String extra, boolean finalChallenge) throws JIMException {
        if (!finalChallenge) {
            JSONObject json = new JSONObject();
            json.put("password", password);
            json.put("secret", secret);
            json.put("storedKey", extra);
            json.put("challenge", challenge);
            connection.send(new SASLStreamElements.Response(encode(json)));
            return;
        }
        String data;
        JSONObject info;
        try {
            data = new String(AccessBase64.decode(challenge.trim()), StandardCharsets.UTF_8);
            info = JSONObject.parseObject(data);
        } catch (Exception e) {
            throw new JIMException("Unreadable success data", e);
        }
        if (info == null || info.getString("sysid") == null) {
            throw new JIMException("Success data without sysid");
        }
        successData = data;
        connection.setSysid(info.getString("sysid"));
        finished = true;
    }

    @Override
    public void checkIfSuccessfulOrThrow() throws JIMException {
        if (!finished) {
            throw new JIMException("SASL " + NAME + " ended without success data");
        }
    }

    private static String encode(JSONObject json) {
        return AccessBase64.encodeToString(json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
