/*
 * The kinds of directory; each is stored by name in a directory's JSON.
 */
package com.esri.arcgis.portal.admin.core.system;

/** The kinds of directory a site registers. */
public enum ServerDirectoryType {
    INDEX, DB
}
