/*
 * Supplies the signature verifiers and the signer that entitlement checks use, all given at
 * construction. The verifier returned for an app depends on that app's license type, as recorded
 * in the site's licensed-app map.
 */
package com.esri.gw.pro;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicenseType;
import com.esri.arcgis.portal.admin.core.system.LicensedAppInfo;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

import java.util.Map;

public class GWProConfigPortalImpl implements GWProConfig {

	private GWSignatureVerifier authorizationVerifier;
	private GWSignatureVerifier entitlementVerifier;
	private GWSigner userEntitlementsSigner;

	public GWProConfigPortalImpl(GWSignatureVerifier lmEntitlementsSignatureVerifier,
			GWSignatureVerifier myEsriEntitlementsSignatureVerifier, GWSigner userEntitlementsSigner) {
		this.authorizationVerifier = lmEntitlementsSignatureVerifier;
		this.entitlementVerifier = myEsriEntitlementsSignatureVerifier;
		this.userEntitlementsSigner = userEntitlementsSigner;
	}

	@Override
	public GWSignatureVerifier getOrgEntitlementsSignatureVerifier(String appId) {

		Map<String, LicensedAppInfo> licensedAppInfoMap = SiteManager.getInstance().getSystemManager()
				.getLicensedAppInfoMap();

		// appId must have an entry in the map. AUTHORIZATION selects the first verifier,
		// ENTITLEMENT selects the second, and any other type yields null.
		if (licensedAppInfoMap.get(appId).getLicenseType().equals(LicenseType.AUTHORIZATION)) {
			return this.authorizationVerifier;
		} else if (licensedAppInfoMap.get(appId).getLicenseType().equals(LicenseType.ENTITLEMENT)) {
			return this.entitlementVerifier;
		}

		return null;

	}

	@Override
	public GWSigner getUserEntitlementsSigner() {
		return userEntitlementsSigner;
	}

}
