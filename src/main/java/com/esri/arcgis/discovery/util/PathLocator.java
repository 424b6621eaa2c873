/*
 * Each folder is the home folder from PathFinder.getPortalHomeDir plus a fixed name joined with
 * File.separator, e.g. home /opt/p gives /opt/p/logs, /opt/p/etc and /opt/p/stats.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;

/** Folders of the logs, settings and statistics, under the portal home folder. */
public class PathLocator {

    public static String getDefaultLogHomeDir() {
        return PathFinder.getPortalHomeDir() + File.separator + "logs";
    }

    public static String getEtcDir(boolean create) {
        return PathFinder.getPortalHomeDir() + File.separator + "etc";
    }

    public static String getDefaultStatsDir() {
        return PathFinder.getPortalHomeDir() + File.separator + "stats";
    }
}
