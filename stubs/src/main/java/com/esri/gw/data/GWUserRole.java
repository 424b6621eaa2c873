package com.esri.gw.data;

// Stand-in for the gateway program's user roles.
public enum GWUserRole {
    account_admin, account_user;

    /** The role of that name (any case), or null. */
    public static GWUserRole fromString(String name) {
        for (GWUserRole role : values())
            if (role.name().equalsIgnoreCase(name))
                return role;
        return null;
    }
}
