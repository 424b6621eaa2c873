package com.esri.gw.content;

import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;

// Stand-in for the gateway program's content service. It keeps the proxy URLs it is given; it holds no
// listings, registered apps or provisions here (the portal is unlicensed), so lookups find nothing.
public class GWContent {

    private String proxyServerBaseUrl;
    private String proxyServerBaseUrlHttps;

    public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
        this.proxyServerBaseUrl = proxyServerBaseUrl;
    }

    public void setProxyServerBaseUrlHttps(String proxyServerBaseUrlHttps) {
        this.proxyServerBaseUrlHttps = proxyServerBaseUrlHttps;
    }

    public void provisionOrgEntitlementsVerifySignature(GWRegisteredApp app, String signature, String data) {
    }

    public boolean validateOrgEntitlementCounts(String itemId, String purchaserId, String data) {
        return false;
    }

    public GWListingResource getListingByItemId(String itemId) {
        return null;
    }

    public void provisionPurchase(GWListingResource listing, GWUser user, GWItemProvision provision) {
    }

    public GWRegisteredApp getRegisteredApp(String itemId) {
        return null;
    }

    public GWItemProvision getItemProvision(String itemId, String accountId) {
        return null;
    }

    public GWItemProvision provisionOrgEntitlements(GWListingResource listing, GWItemOrgEntitlements entitlements,
            GWItemProvision purchase) {
        return null;
    }
}
