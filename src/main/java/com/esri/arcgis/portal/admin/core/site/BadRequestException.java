/*
 * A checked exception whose message carries its details.
 */
package com.esri.arcgis.portal.admin.core.site;

/** A request refused for its content; the details name why. */
public class BadRequestException extends Exception {

    public BadRequestException(String message, Throwable cause, String[] details) {
        // The message "Bad" with details ["a","b"] gives "Bad a b"; null details leave the message
        // unchanged.
        super(message + (details == null ? "" : " " + String.join(" ", details)), cause);
    }
}
