package com.esri.gw;

// Stand-in for the gateway program's license manager interface, which the portal plug-in PortalLicenseManager implements.
public interface GWLicenseManager {

    byte[] getPublicKeyForEntitlementsSignatureVerification(String licenseProvider);

    byte[] getPrivateKeyForSigningLicenses();
}
