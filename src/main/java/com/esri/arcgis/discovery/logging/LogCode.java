/*
 * Base for the product log code sets: an immutable number and message, from which subclasses'
 * params build new instances through format.
 */
package com.esri.arcgis.discovery.logging;

import java.text.MessageFormat;

/** A log code: its number and message; params fill the message's {0}, {1}... */
public abstract class LogCode {

    private final int code;
    private final String message;

    protected LogCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String message() {
        return message;
    }

    /**
     * MessageFormat treats a single quote as quoting, so a message such as "can't {0}" loses the
     * quote and leaves {0} unfilled; values beyond those given stay as literal {n}.
     */
    protected String format(String... values) {
        return MessageFormat.format(message, (Object[]) values);
    }

    @Override
    public String toString() {
        return message;
    }
}
