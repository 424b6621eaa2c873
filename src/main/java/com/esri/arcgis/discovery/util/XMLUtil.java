/*
 * openXMLDocument parses the whole file into a DOM with a default factory, so namespaces are not
 * resolved and no validation runs; parse errors propagate as exceptions.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/** XML helpers. */
public class XMLUtil {

    /** Parses the XML file at the path; external entities and DTDs are not fetched. */
    public static Document openXMLDocument(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory.newDocumentBuilder().parse(new File(path));
    }
}
