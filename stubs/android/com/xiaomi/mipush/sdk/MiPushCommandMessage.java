/*
 * Stand-in for the Xiaomi Mi Push SDK (not served here): the result of a command such as
 * "register", read from the broadcast that carries it.
 */
package com.xiaomi.mipush.sdk;

import android.content.Intent;

import java.util.List;

public class MiPushCommandMessage {
    static final String KEY_COMMAND = "command";
    static final String KEY_RESULT_CODE = "resultCode";
    static final String KEY_COMMAND_ARGUMENTS = "commandArguments";

    private final String command;
    private final long resultCode;
    private final List<String> commandArguments;

    MiPushCommandMessage(Intent intent) {
        command = intent.getStringExtra(KEY_COMMAND);
        resultCode = intent.getLongExtra(KEY_RESULT_CODE, -1L);
        commandArguments = intent.getStringArrayListExtra(KEY_COMMAND_ARGUMENTS);
    }

    public String getCommand() {
        return command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }
}
