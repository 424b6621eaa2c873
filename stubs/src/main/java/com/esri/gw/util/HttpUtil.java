package com.esri.gw.util;

import com.esri.gw.security.GWTrustManager;

// Stand-in for the gateway program's HTTP helper: keeps the trust manager its outgoing requests use.
public final class HttpUtil {

    private static GWTrustManager trustManager;

    private HttpUtil() {
    }

    public static void setTrustManager(GWTrustManager manager) {
        trustManager = manager;
    }
}
