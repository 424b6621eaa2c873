/*
 * Log codes 7001 to 7003 of the administration utilities; the constructor is private, so these
 * constants and their params copies are the only instances.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/** Log codes of the shared administration utilities. */
public final class AgsadminLogCode extends LogCode {

    public static final AgsadminLogCode DC_LOOKUP_FAILED =
        new AgsadminLogCode(7001, "The domain controller lookup failed.");
    public static final AgsadminLogCode DC_ATTR_LOOKUP_FAIL =
        new AgsadminLogCode(7002, "The domain controller attribute {0} could not be read.");
    public static final AgsadminLogCode DC_LIB_LOAD_ERROR =
        new AgsadminLogCode(7003, "The domain controller library could not be loaded.");

    private AgsadminLogCode(int code, String message) {
        super(code, message);
    }

    /**
     * Returns a copy with the same number and {0} filled, e.g. DC_ATTR_LOOKUP_FAIL.params("site")
     * gives 7002 with "The domain controller attribute site could not be read."
     */
    public AgsadminLogCode params(String... values) {
        return new AgsadminLogCode(getCode(), format(values));
    }
}
