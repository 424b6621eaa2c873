/*
 * Each constant's text is a MessageFormat pattern that getMessage fills and message() returns
 * unfilled. Numbers are formatted for the default locale, so the Integer 6443 prints as 6,443
 * under an English locale.
 */
package com.esri.arcgis.portal.admin;

import java.text.MessageFormat;

/** Messages of the portal administration, with {0}-style placeholders. */
public enum AdminMessages {
    SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS("Unable to generate a token for the server: invalid user name or password."),
    FAILED_GENERATE_TOKEN_FOR_SERVER("Failed to generate a token for the server {0} as the user {1}: {2}"),
    FAILED_TO_GET_URL("Failed to get the URL {0}."),
    FAILED_TO_POST_URL("Failed to post to the URL {0}.");

    private final String message;

    AdminMessages(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    public String getMessage(Object... args) {
        return MessageFormat.format(message, args);
    }
}
