/*
 * Loads a properties file when constructed, through Apache Commons Configuration; the constructor
 * throws ConfigurationException when the file cannot be loaded.
 */
package com.esri.arcgis.portal.util;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/** A properties file that is read when made and written back with save(). */
public class EnhancedProperties extends PropertiesConfiguration {

    public EnhancedProperties(String fileName) throws ConfigurationException {
        super(fileName);
    }
}
