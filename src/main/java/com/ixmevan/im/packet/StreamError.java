/*
 * Holds the condition and optional text of the error that ends a stream. Only conflict is told
 * apart, and every other condition folds into undefined_condition.
 */
package com.ixmevan.im.packet;

/**
 * 流错误: the server ends the stream with this element.
 */
public class StreamError {

    public enum Condition {
        conflict,
        undefined_condition;

        /**
         * "conflict" gives conflict; any condition not listed gives undefined_condition.
         */
        public static Condition fromString(String name) {
            try {
                // Hyphens become underscores, so "undefined-condition" maps to
                // undefined_condition. A null name throws inside the try and also gives
                // undefined_condition.
                return valueOf(name.replace('-', '_'));
            } catch (Exception e) {
                return undefined_condition;
            }
        }
    }

    private final Condition condition;
    private final String descriptiveText;

    public StreamError(Condition condition, String descriptiveText) {
        this.condition = condition;
        this.descriptiveText = descriptiveText;
    }

    public Condition getCondition() {
        return condition;
    }

    public String getDescriptiveText() {
        return descriptiveText;
    }

    @Override
    public String toString() {
        // The text part is left off when there is none, as in "StreamError: conflict".
        return "StreamError: " + condition + (descriptiveText == null ? "" : " - " + descriptiveText);
    }
}
