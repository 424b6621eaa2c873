package com.esri.gw.db;

import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the gateway program's database: it holds no users and no entitlement signatures here.
public class GWDatabase {

    public GWItemOrgEntitlementSignature getItemOrgEntitlementsSignature(String itemId, String purchaserId) {
        throw new IllegalStateException("No entitlements signature for item " + itemId);
    }

    public List<GWUser> getAccountUsers(String accountId, int start, int num, String sortField, boolean ascending,
            Object a, Object b, Object c, Object d, GWUserRole role, GWUserLevel level, Object e) {
        return new ArrayList<>();
    }
}
