package com.esri.gw.data;

// Stand-in for the gateway program's record of an organization's signed entitlements.
public class GWItemOrgEntitlementSignature {

    private String entitlementString;
    private String signature;

    public String getEntitlementString() {
        return entitlementString;
    }

    public String getSignature() {
        return signature;
    }
}
