/*
 * Package-private fields without methods, so only this package's code reads or sets them.
 */
package com.esri.arcgis.discovery.admin.security.util;

/** What is known of a domain controller. */
public class DCInfo {
    String name;
    String address;
    String siteName;
    String forestName;
    String ldapURL;
}
