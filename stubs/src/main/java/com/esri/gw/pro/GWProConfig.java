package com.esri.gw.pro;

import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

// Stand-in for the gateway program's pro configuration interface, which GWProConfigPortalImpl implements.
public interface GWProConfig {

    GWSignatureVerifier getOrgEntitlementsSignatureVerifier(String appId);

    GWSigner getUserEntitlementsSigner();
}
