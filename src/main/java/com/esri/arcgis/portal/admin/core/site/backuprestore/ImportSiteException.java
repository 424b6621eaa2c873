/*
 * Checked exception that ContentStore.preImportConfiguration may throw; it carries only a message.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

/** The site could not be imported. */
public class ImportSiteException extends Exception {

    public ImportSiteException(String message) {
        super(message);
    }
}
