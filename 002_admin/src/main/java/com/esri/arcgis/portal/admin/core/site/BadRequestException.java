package com.esri.arcgis.portal.admin.core.site;

import java.util.Arrays;
import java.util.List;

/** A request refused for its content, with the details of why. */
public class BadRequestException extends Exception {

    private final String[] details;

    public BadRequestException(String message, Throwable cause, String[] details) {
        super(message, cause);
        this.details = details;
    }

    public List<String> getDetails() {
        return Arrays.asList(details);
    }
}
