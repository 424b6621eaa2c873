/*
 * A public static that any code can assign; every later reader sees the new referer.
 */
package com.esri.arcgis.portal.admin.core.client;

/** The referer the portal names when it asks a server for a token. */
public class DefaultReferer {

    public static String value = "portal-admin";
}
