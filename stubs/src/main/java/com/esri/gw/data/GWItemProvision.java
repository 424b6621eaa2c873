package com.esri.gw.data;

// Stand-in for the gateway program's item provision record.
public class GWItemProvision {

    private String accountId;
    private String purchaserAccountId;
    private String provisionedItemId;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setPurchaserAccountId(String purchaserAccountId) {
        this.purchaserAccountId = purchaserAccountId;
    }

    public void setProvisionedItemId(String provisionedItemId) {
        this.provisionedItemId = provisionedItemId;
    }
}
