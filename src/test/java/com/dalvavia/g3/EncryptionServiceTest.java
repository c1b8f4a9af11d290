/*
 * Checks EncryptionService round trips and output length, with Hosts installing the key store
 * provider before each test.
 */
package com.dalvavia.g3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionServiceTest {
    private static final byte[] TOKEN = {1, 2, 3, 4, 5};

    @Before
    public void setUp() {
        Hosts.installKeyStore();
    }

    @Test
    public void decryptGivesBackWhatEncryptTookAcrossCalls() {
        byte[] first = EncryptionService.encrypt(TOKEN);
        // Two encryptions of the same input must each decrypt, so no state from one call breaks
        // the next.
        byte[] second = EncryptionService.encrypt(TOKEN);

        assertArrayEquals(TOKEN, EncryptionService.decrypt(first));
        assertArrayEquals(TOKEN, EncryptionService.decrypt(second));
    }

    @Test
    public void ciphertextIsFollowedByItsIvAndShortInputDecryptsToNull() {
        // Five input bytes give 32 bytes out, and 15 bytes are too short to decrypt, giving null.
        assertEquals(32, EncryptionService.encrypt(TOKEN).length);
        assertNull(EncryptionService.decrypt(new byte[15]));
    }
}
