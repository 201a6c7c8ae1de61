/*
 * Checks a BER object identifier type both ways: arc arrays are encoded to tag, length and
 * base-128 content, and such bytes are decoded back to arcs. Encoding writes its output back to
 * front, so each encoding check reverses the stream before comparing it with bytes in reading
 * order. The class also pins the arc rules the constructor enforces, rejection of malformed input,
 * dot notation and appending an arc.
 */
package org.openmuc.jasn1.ber.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class BerObjectIdentifierTest {

    private static final int[] RSA = {1, 2, 840, 113549};
    /**
     * Tag 0x06 and length 6 come first. In the content, 0x2a is 1*40+2 for the first two arcs,
     * 0x86 0x48 is 6*128+72 = 840, and 0x86 0xf7 0x0d is 6*16384+119*128+13 = 113549; every byte
     * but an arc's last has the 0x80 continuation bit set.
     */
    private static final byte[] RSA_BER = bytes(0x06, 0x06, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d);

    @Test
    public void encodeWritesBerBackToFront() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        assertEquals(8, new BerObjectIdentifier(RSA).encode(os));
        assertArrayEquals(RSA_BER, reversed(os.toByteArray()));

        os.reset();
        // Without the tag the count drops to 7, and the bytes are the last seven of RSA_BER.
        assertEquals(7, new BerObjectIdentifier(RSA).encode(os, false));
        assertArrayEquals(Arrays.copyOfRange(RSA_BER, 1, 8), reversed(os.toByteArray()));
    }

    @Test
    public void encodeWritesPresetCodeWithOnlyTheTagAdded() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The given bytes already hold length and content, so encode only adds the 0x06 tag: 4 + 1
        // = 5 bytes.
        assertEquals(5, new BerObjectIdentifier(bytes(0x03, 0x2a, 0x03, 0x04)).encode(os));
        assertArrayEquals(bytes(0x06, 0x03, 0x2a, 0x03, 0x04), reversed(os.toByteArray()));
    }

    @Test
    public void constructorEnforcesArcRules() {
        // The rejected cases are a single arc, a first arc above 2, a second arc of 40 under first
        // arc 0 or 1, and a negative arc. Under first arc 2 the second arc may exceed 39, as 999
        // shows.
        int[][] invalid = {{1}, {3, 1}, {1, 40}, {0, 40}, {1, 2, -1}};
        for (int[] arcs : invalid) {
            assertThrows(IllegalArgumentException.class, () -> new BerObjectIdentifier(arcs));
        }
        assertEquals("2.999", new BerObjectIdentifier(new int[] {2, 999}).toString());
    }

    @Test
    public void decodeGivesArcsBack() throws IOException {
        BerObjectIdentifier oid = new BerObjectIdentifier();
        assertEquals(8, oid.decode(new ByteArrayInputStream(RSA_BER)));
        assertArrayEquals(RSA, oid.value);

        oid = new BerObjectIdentifier();
        // With the tag flag false, decoding starts at the length byte. 0x51 is 81, which is at
        // least 80, so it splits into arcs 2 and 81-80 = 1.
        oid.decode(new ByteArrayInputStream(bytes(0x02, 0x51, 0x05)), false);
        assertArrayEquals(new int[] {2, 1, 5}, oid.value);
    }

    @Test
    public void decodeRejectsMalformedInput() {
        // In the fifth case the arc's groups are 8 followed by four zero groups of 7 bits, so the
        // arc is 8 << 28 = 2^31, one past Integer.MAX_VALUE.
        byte[][] malformed = {
            bytes(0x02, 0x01, 0x2a),                         // wrong tag
            bytes(0x06, 0x80, 0x2a, 0x00, 0x00),             // indefinite length
            bytes(0x06, 0x01, 0x86),                         // first arc never ends
            bytes(0x06, 0x02, 0x2a, 0x86),                   // later arc never ends
            bytes(0x06, 0x06, 0x2a, 0x88, 0x80, 0x80, 0x80, 0x00), // arc past int range
            bytes(0x06, 0x05, 0x2a, 0x03),                   // stream ends early
        };
        for (byte[] input : malformed) {
            assertThrows(IOException.class,
                    () -> new BerObjectIdentifier().decode(new ByteArrayInputStream(input)));
        }
    }

    @Test
    public void emptyContentDecodesToNoArcsAndEmptyString() throws IOException {
        BerObjectIdentifier oid = new BerObjectIdentifier();
        // Zero-length content decodes without error, even though the constructor demands at least
        // two arcs.
        oid.decode(new ByteArrayInputStream(bytes(0x06, 0x00)));
        assertEquals(0, oid.value.length);
        assertEquals("", oid.toString());
    }

    @Test
    public void toStringUsesDotNotation() {
        assertEquals("1.2.840", new BerObjectIdentifier(new int[] {1, 2, 840}).toString());
    }

    @Test
    public void appendAddsArcAndLeavesOriginal() {
        BerObjectIdentifier oid = new BerObjectIdentifier(new int[] {1, 2});
        BerObjectIdentifier longer = oid.append(840);
        assertArrayEquals(new int[] {1, 2, 840}, longer.value);
        assertArrayEquals(new int[] {1, 2}, oid.value);
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    private static byte[] reversed(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[data.length - 1 - i];
        }
        return result;
    }
}
