/*
 * Store kinds that fromJSONString maps type names onto, ignoring case.
 */
package com.esri.arcgis.discovery.admin.security;

public enum IdentityStoreType {
    BUILTIN, LDAP
}
