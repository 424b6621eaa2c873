/*
 * Checks that KeyUtil's encryption round-trips a non-ASCII password whether or not a prefix is
 * requested, and that decryptKey returns plain, empty and null input unchanged.
 */
package com.esri.arcgis.portal.admin.rest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KeyUtilTest {

    @Test
    public void encryptedKeysRoundTripWithAndWithoutPrefix() {
        // decryptKey gets only the string, so it has to recognise both encrypted forms without
        // knowing which flag made them.
        for (boolean prefix : new boolean[] { false, true }) {
            String encrypted = KeyUtil.encryptKey("s3cret pässword", prefix);
            assertNotEquals("s3cret pässword", encrypted);
            assertEquals("s3cret pässword", KeyUtil.decryptKey(encrypted));
        }
    }

    @Test
    public void valuesThatAreNotEncryptedComeBackUnchanged() {
        assertEquals("plain", KeyUtil.decryptKey("plain"));
        assertEquals("", KeyUtil.decryptKey(""));
        assertNull(KeyUtil.decryptKey(null));
    }
}
