/*
 * The properties load once, when the class is first used. A missing resource makes load throw
 * NullPointerException, so class initialization fails and every later use of the class fails too;
 * get returns null for absent names.
 */
package com.esri.arcgis.portal.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** Product properties, read from admin.properties beside this class. */
public class AdminProperties {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = AdminProperties.class.getResourceAsStream("admin.properties")) {
            PROPERTIES.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String get(String name) {
        return PROPERTIES.getProperty(name);
    }
}
