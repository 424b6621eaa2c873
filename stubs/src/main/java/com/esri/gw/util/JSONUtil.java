package com.esri.gw.util;

import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Stand-in for the gateway program's JSON response writer.
public final class JSONUtil {

    private JSONUtil() {
    }

    public static void jsonObjectResponse(JSONObject json, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json.toString());
    }
}
