package com.esri.arcgis.discovery;

import java.text.MessageFormat;

/** Log codes shared by the products; NO_CODE carries a free message. */
public final class CommonLogCode {

    public static final CommonLogCode NO_CODE = new CommonLogCode(0, "{0}");

    private final int code;
    private final String message;

    private CommonLogCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String message() {
        return message;
    }

    public CommonLogCode params(String... values) {
        return new CommonLogCode(code, MessageFormat.format(message, (Object[]) values));
    }

    @Override
    public String toString() {
        return message;
    }
}
