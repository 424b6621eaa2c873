/*
 * A checked exception that carries only a message, thrown when required site input is missing or
 * conflicts.
 */
package com.esri.arcgis.portal.admin.core.site;

/** The site could not be created or joined. */
public class SiteCreationException extends Exception {

    public SiteCreationException(String message) {
        super(message);
    }
}
