/*
 * Tests Util's encryptKey and decryptKey on a string map with a real Cryptographer. The named
 * value changes on encrypt and returns on decrypt while other keys stay unchanged. A missing key,
 * a value that is not encrypted, and a null map cause neither a change nor an error.
 */
package com.esri.arcgis.discovery.admin.security.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.esri.arcgis.discovery.security.Cryptographer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UtilTest {

    private final Cryptographer crypt = new Cryptographer();

    @Test
    public void encryptsAndDecryptsOnlyTheNamedKey() {
        Map<String, String> props = new HashMap<>();
        props.put("password", "admin1234");
        props.put("user", "admin");

        Util.encryptKey(props, "password", crypt);
        assertNotEquals("admin1234", props.get("password"));
        assertEquals("admin", props.get("user"));

        Util.decryptKey(props, "password", crypt);
        assertEquals("admin1234", props.get("password"));
        // The size check shows that encrypting and decrypting added no extra entries.
        assertEquals(2, props.size());
    }

    @Test
    public void missingKeysAndUndecryptableValuesAreLeftAlone() {
        Map<String, String> props = new HashMap<>();
        props.put("password", "not encrypted");
        // Encrypting a key that is absent must add nothing to the map.
        Util.encryptKey(props, "other", crypt);
        Util.decryptKey(props, "password", crypt);
        assertEquals(1, props.size());
        assertEquals("not encrypted", props.get("password"));
        // Passes when no exception is thrown for a null map.
        Util.encryptKey(null, "password", crypt);
    }
}
