package com.esri.gw.util;

import com.esri.gw.util.json.JSONObject;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

// Stand-in for the gateway program's request and JSON helpers.
public final class GWUtil {

    private GWUtil() {
    }

    /** The request parameter of that name, its case ignored; null when absent. */
    public static String getParamIgnoreCase(String name, HttpServletRequest request) {
        String value = request.getParameter(name);
        for (Enumeration<String> names = request.getParameterNames(); value == null && names.hasMoreElements(); ) {
            String candidate = names.nextElement();
            if (candidate.equalsIgnoreCase(name))
                value = request.getParameter(candidate);
        }
        return value;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** {"success":b} and, when given, the message. */
    public static JSONObject successJson(boolean success, String message) {
        JSONObject json = new JSONObject();
        json.put("success", success);
        if (message != null)
            json.put("message", message);
        return json;
    }
}
