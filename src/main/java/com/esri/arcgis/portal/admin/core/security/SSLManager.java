/*
 * Lists the aliases in the web server keystore and stores the chosen web server certificate
 * options in the site's config store. listCertificates opens the keystore file on each call. The
 * update writes the options under webServerCertificate and needs a configured, initialized site.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The web server certificates: a JDK keystore (PKCS12 or JKS) named DEFAULT_KS_FILE in the SSL folder, opened with
 * the system property portal.ssl.keystore.password (default "changeit").
 */
public class SSLManager {

    public static final String DEFAULT_KS_FILE = "keystore.p12";

    public List<String> listCertificates() {
        // A missing keystore file is not an error; the list is simply empty.
        File file = new File(PathFinder.getSSLDir(), DEFAULT_KS_FILE);
        if (!file.isFile()) {
            return new ArrayList<String>();
        }
        try {
            // KeyStore.getInstance(File, char[]) detects the keystore type from the file, so
            // either format opens through the same code.
            char[] password = System.getProperty("portal.ssl.keystore.password", "changeit").toCharArray();
            return Collections.list(KeyStore.getInstance(file, password).aliases());
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    /** Stores the options as given (the caller has checked the alias with listCertificates()). */
    public void updateWebServerCertificateConfigLocal(Map<String, String> options) {
        // Throws before any write when this machine has no site or its site is not initialized.
        SiteManager.getInstance().assertSiteConfigured();
        JSONObject config = new JSONObject();
        for (Map.Entry<String, String> option : options.entrySet()) {
            config.put(option.getKey(), option.getValue());
        }
        ConfigStoreFactory.getConfigStore().put("webServerCertificate", config);
    }
}
