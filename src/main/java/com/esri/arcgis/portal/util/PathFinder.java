/*
 * Derives every portal folder and config file path from one home folder: the portal.home system
 * property, or else portal-home under the working folder. Paths are built again on each call, so
 * changing the property later moves all of them.
 */
package com.esri.arcgis.portal.util;

import java.io.File;

/** The portal's folders, all under the home folder named by the system property portal.home. */
public class PathFinder {

    public static String getPortalHomeDir() {
        return System.getProperty("portal.home", System.getProperty("user.dir") + File.separator + "portal-home");
    }

    public static String getConfigDir() {
        return getPortalHomeDir() + File.separator + "config";
    }

    public static String getTemplateDir() {
        return getPortalHomeDir() + File.separator + "templates";
    }

    public static String getSSLDir() {
        return getPortalHomeDir() + File.separator + "ssl";
    }

    public static String getTokenizedFilesDir(boolean create) {
        // For example, home /p gives /p/templates/tokenized.
        return getTemplateDir() + File.separator + "tokenized";
    }

    public static String getGwConfigPropertiesFilePath() {
        return getConfigDir() + File.separator + "gwconfig.properties";
    }

    public static String getGWConfigPortalXmlFilePath() {
        return getConfigDir() + File.separator + "gwconfig-portal.xml";
    }
}
