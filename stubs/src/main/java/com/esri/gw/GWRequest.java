package com.esri.gw;

// Stand-in for the gateway program's parsed request: only the response format the plug-ins read.
public class GWRequest {

    private final GWFormat format;

    public GWRequest(GWFormat format) {
        this.format = format;
    }

    public GWFormat getFormat() {
        return format;
    }
}
