package com.esri.arcgis.discovery.admin;

import java.text.MessageFormat;

/** Log codes of the shared administration utilities. */
public final class AgsadminLogCode {

    public static final AgsadminLogCode DC_LOOKUP_FAILED =
        new AgsadminLogCode(7001, "The domain controller lookup failed.");
    public static final AgsadminLogCode DC_ATTR_LOOKUP_FAIL =
        new AgsadminLogCode(7002, "The domain controller attribute {0} could not be read.");
    public static final AgsadminLogCode DC_LIB_LOAD_ERROR =
        new AgsadminLogCode(7003, "The domain controller library could not be loaded.");

    private final int code;
    private final String message;

    private AgsadminLogCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String message() {
        return message;
    }

    public AgsadminLogCode params(String... values) {
        return new AgsadminLogCode(code, MessageFormat.format(message, (Object[]) values));
    }

    @Override
    public String toString() {
        return message;
    }
}
