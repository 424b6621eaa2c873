/*
 * Shared log codes whose params copies carry filled-in text: NO_CODE's whole message is its first
 * value, so NO_CODE.params("disk full") gives code 0 with the message "disk full".
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;

/** Log codes shared by the products; NO_CODE carries a free message. */
public final class CommonLogCode extends LogCode {

    public static final CommonLogCode NO_CODE = new CommonLogCode(0, "{0}");

    private CommonLogCode(int code, String message) {
        super(code, message);
    }

    /**
     * Builds a new instance and leaves the shared constant unchanged.
     */
    public CommonLogCode params(String... values) {
        return new CommonLogCode(getCode(), format(values));
    }
}
