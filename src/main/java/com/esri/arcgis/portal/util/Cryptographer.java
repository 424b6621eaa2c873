package com.esri.arcgis.portal.util;

/** The portal's name for the shared cryptographer, which holds the logic. */
public class Cryptographer extends com.esri.arcgis.discovery.security.Cryptographer {
}
