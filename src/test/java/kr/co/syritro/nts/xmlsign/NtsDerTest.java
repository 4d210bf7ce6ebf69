/*
 * Checks that `NtsDer.parse` rejects input that is truncated or has bytes left over, by comparing
 * the exact exception messages.
 */
package kr.co.syritro.nts.xmlsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NtsDerTest {
    /**
     * `fail` throws an AssertionError, which is not an Exception, so acceptance still fails the
     * test instead of being caught below.
     */
    private static void assertRefused(byte[] der, String message) {
        try {
            NtsDer.parse(der);
            fail("accepted " + message);
        } catch (Exception expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void refusesTrailingBytesAndLengthPastData() {
        // A NULL of length 0 followed by one extra byte, and then an OCTET STRING that declares 5
        // bytes but has only 1.
        assertRefused(new byte[] {0x05, 0x00, 0x00}, "DER data has trailing bytes.");
        assertRefused(new byte[] {0x04, 0x05, 0x01}, "DER length exceeds available data.");
    }
}
