/*
 * Loads portal.license from the config folder, checks its signature against a public key bundled
 * as a class resource, and only then parses the signed license text. readLicense is the only path
 * through that check. getLicenseInfo builds a LicenseInfo from its result, and
 * LicensedAppsProperties reads its licensedApps map. Every failure, from a missing file to a bad
 * signature, becomes null.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads the portal's license file, {"license":"<license JSON>","signature":"<Base64>"} in the config folder.
 * A license counts only when its signature verifies against the vendor's public key, which this checkout does not hold.
 */
public class LicenseUtil {

    private static final String LICENSE_FILE = "portal.license";
    private static final String VENDOR_PUBLIC_KEY = "license-public-key.der";

    public static boolean isLicensed() {
        return getLicenseInfo() != null;
    }

    public static LicenseInfo getLicenseInfo() {
        return getLicenseInfo(true);
    }

    /** With validOnly, answers null when no feature of the license is still valid. */
    public static LicenseInfo getLicenseInfo(boolean validOnly) {
        JSONObject license = readLicense();
        if (license == null) {
            return null;
        }
        LicenseInfo info = new LicenseInfo(license.optJSONArray("features"));
        // Without validOnly, a license whose features have all expired is still returned; with
        // validOnly, an empty features list also counts as having no valid feature.
        if (validOnly && info.getFeatures().stream().noneMatch(LicenseInfo.Feature::isValid)) {
            return null;
        }
        return info;
    }

    /** The verified license JSON, or null. */
    static JSONObject readLicense() {
        File file = new File(PathFinder.getConfigDir(), LICENSE_FILE);
        if (!file.isFile()) {
            return null;
        }
        try {
            JSONObject signed = new JSONObject(FileUtil.readFileAsString(file.getPath()));
            String license = signed.getString("license");
            // The signature covers the exact license string, so it is checked before parsing. Any
            // exception, including bad Base64 or invalid key bytes, answers null.
            return verify(license, signed.getString("signature")) ? new JSONObject(license) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean verify(String data, String signature) throws Exception {
        // getResourceAsStream with a relative name looks in this class's own package.
        try (InputStream in = LicenseUtil.class.getResourceAsStream(VENDOR_PUBLIC_KEY)) {
            if (in == null) {
                return false;
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes())));
            // The UTF-8 bytes of the stored string are what gets verified, so any reformatting of
            // the license JSON makes the check fail.
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        }
    }
}
