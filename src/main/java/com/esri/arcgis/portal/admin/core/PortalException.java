/*
 * Unchecked, so callers need not declare it; the AdminLogCode constructor keeps that code's
 * message but not its number.
 */
package com.esri.arcgis.portal.admin.core;

import com.esri.arcgis.portal.admin.AdminLogCode;

/** A failure of the portal administration. */
public class PortalException extends RuntimeException {

    public PortalException(String message) {
        super(message);
    }

    public PortalException(AdminLogCode code) {
        super(code.message());
    }

    public PortalException(Throwable cause) {
        super(cause);
    }
}
