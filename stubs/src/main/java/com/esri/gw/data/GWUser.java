package com.esri.gw.data;

// Stand-in for the gateway program's user record.
public class GWUser {

    private final String fullName;
    private final String email;
    private final GWUserRole role;
    private final GWUserLevel level;

    public GWUser(String fullName, String email, GWUserRole role, GWUserLevel level) {
        this.fullName = fullName;
        this.email = email;
        this.role = role;
        this.level = level;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public GWUserRole getRole() {
        return role;
    }

    public GWUserLevel getLevel() {
        return level;
    }
}
