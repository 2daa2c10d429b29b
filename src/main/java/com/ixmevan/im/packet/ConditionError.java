package com.ixmevan.im.packet;

/**
 * The error a stanza carries: its type, its condition element and an optional text.
 */
public class ConditionError {

    private final String type;
    private final String condition;
    private final String text;

    public ConditionError(String type, String condition, String text) {
        this.type = type;
        this.condition = condition;
        this.text = text;
    }

    public String getCondition() {
        return condition;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "Error " + type + ": " + condition + (text == null ? "" : " - " + text);
    }
}
