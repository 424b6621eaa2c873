/*
 * Two constants separate the portal's hosting server from its other federated servers.
 */
package com.esri.arcgis.portal.admin.core.federation;

/** The role a federated server takes for the portal. */
public enum ServerRole {
    HOSTING_SERVER,
    FEDERATED_SERVER
}
