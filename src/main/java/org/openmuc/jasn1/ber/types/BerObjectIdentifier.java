/*
 * Represents an ASN.1 object identifier as an array of integer arcs and converts it to and from
 * BER bytes. Encoding writes back to front (content, then length, then tag), so it suits a stream
 * that reverses what it receives; a preset code array replaces the arcs when it is set. Decoding
 * checks the tag if asked, reads a length, and pulls exactly that many content bytes through
 * readContent. It then rebuilds the arcs seven bits at a time with appendSuboidBits, which rejects
 * values that would overflow an int.
 */
package org.openmuc.jasn1.ber.types;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.openmuc.jasn1.ber.BerLength;
import org.openmuc.jasn1.ber.BerTag;

public class BerObjectIdentifier implements Serializable, BerType {

    private static final long serialVersionUID = 1L;

    /**
     * Universal class, primitive form, tag number 6; encode writes it after the length, and decode
     * checks it first when withTag is true.
     */
    public static final BerTag tag = new BerTag(BerTag.UNIVERSAL_CLASS, BerTag.PRIMITIVE, 0x06);

    public int[] value;

    /**
     * When non-null, encode writes these bytes instead of the arcs and adds no length, so the
     * array must already hold the length octets with the content; like the rest of the output they
     * are emitted from last to first.
     */
    public byte[] code = null; // will be used if value is not set

    /**
     * Creates a BerObjectIdentifier with no value set.
     *
     */
    public BerObjectIdentifier() {
    }

    public BerObjectIdentifier(byte[] code) {
        this.code = code;
    }

    /**
     * Rejects fewer than two arcs, a first arc above 2, a second arc above 39 under a first arc of
     * 0 or 1, and any negative arc; for example {1, 40} and {3, 1} both throw, while {2, 999}
     * passes.
     */
    public BerObjectIdentifier(int[] value) {
        if ((value.length < 2)||
            ((value[0] == 0) || (value[0] == 1)) && (value[1] > 39) ||
            (value[0] > 2)) {
            throw new IllegalArgumentException("invalid object identifier components");
        }
        for (int i = 0; i < value.length; i++) {
            if (value[i] < 0) {
                throw new IllegalArgumentException("invalid object identifier components");
            }
        }
        this.value = value;
    }

    @Override
    public int encode(OutputStream os) throws IOException {
        return encode(os, true);
    }

    /**
     * Returns the number of bytes written, counting the tag only when withTag is true.
     */
    public int encode(OutputStream os, boolean withTag) throws IOException {

        int codeLength = 0;

        if (code != null) {
            for (int i = code.length - 1; i >= 0; i--) {
                os.write(code[i]);
            }
            if (withTag) {
                codeLength += code.length + tag.encode(os);
            }
            else {
                codeLength += code.length;
            }
            return codeLength;
        }

        // combine 1st and 2nd node to one suboid
        int firstSuboid = 40 * value[0] + value[1];

        // write rest of OID beginning with the 3rd node (value.length -1)
        // to the 2nd node (1)
        for (int i = value.length - 1; i > 0; i--) {
            // Arcs are written from the last one down to index 1, where the first two arcs stand
            // as the single value 40 * value[0] + value[1] (1.2 becomes 42), so at least two arcs
            // are needed.
            int suboid;
            if (i == 1) {
                suboid = firstSuboid;
            }
            else {
                suboid = value[i];
            }
            // Counts the 7-bit groups the arc needs: 840 exceeds 127 but not 16383, so it takes
            // two bytes.
            int suboidsize = 1;
            while (suboid > (Math.pow(2, (7 * suboidsize))) - 1) {
                suboidsize++;
            }
            // The low group goes out first without the high bit, then the higher groups with 0x80
            // set; for 840 that writes 0x48 then 0x86, which reads 0x86 0x48 once reversed.
            os.write(suboid & 0x7f);
            for (int j = 1; j <= (suboidsize - 1); j++) {
                os.write(((suboid >> (j * 7)) & 0xff) | 0x80);
            }
            codeLength += suboidsize;
        }

        // The length comes after the content because output runs back to front, and its own byte
        // count is added to the total.
        codeLength += BerLength.encodeLength(os, codeLength);

        if (withTag) {
            codeLength += tag.encode(os);
        }

        return codeLength;
    }

    @Override
    public int decode(InputStream is) throws IOException {
        return decode(is, true);
    }

    /**
     * Returns the number of bytes consumed, including the tag (when checked) and the length
     * octets.
     */
    public int decode(InputStream is, boolean withTag) throws IOException {
        int codeLength = 0;
        if (withTag) {
            codeLength += tag.decodeAndCheck(is);
        }

        BerLength length = new BerLength();
        codeLength += length.decode(is);

        if (length.val < 0) {
            throw new IOException("Invalid Object Identifier");
        }

        // A zero length yields an empty arc array rather than an error.
        if (length.val == 0) {
            value = new int[0];
        }
        else {
            byte[] content = readContent(is, length.val);
            codeLength += length.val;
            List<Integer> components = new ArrayList<>();
            // The first subidentifier ends at the first byte with the high bit clear; reaching the
            // last content byte with the bit still set means it is cut off, so decoding throws.
            int offset;
            // nothing can assure us that we don't get huge values.
            // this can cause overflows
            for (offset = 0; ((content[offset] & 0x80) == 0x80); offset++) {
                if (offset >= (length.val - 1)) {
                    throw new IOException("Invalid Object Identifier");
                }
            }

            // get first two sub identifiers
            int suboid = 0;
            for (int i = 0; i <= offset; i++) {
                suboid = appendSuboidBits(suboid, content[i]);
            }

            // get first two subidentifiers and add them to the components- ArrayList
            // the first component is possibly 1 or 2 (whereas valid values are 0-2)
            // plus in every case we check for a valid range
            if (suboid < 40) {
                // The combined first value splits by ranges of 40: 42 gives 1.2, while 1079 (bytes
                // 0x88 0x37) gives 2.999, because anything from 80 up belongs to arc 2.
                components.add(0);
                components.add(suboid);
            }
            else if (suboid < 80) {
                components.add(1);
                components.add(suboid - 40);
            }
            else {
                components.add(2);
                components.add(suboid - 80);
            }
            // Later subidentifiers start right after the byte that ended the first one.
            int suboidStartOffset = offset + 1;

            for (offset = suboidStartOffset; offset < length.val;) {
                suboidStartOffset = offset;

                // Same end check for each later subidentifier: a final content byte with the high
                // bit set throws.
                for (; ((content[offset] & 0x80) == 0x80); offset++) {
                    if (offset == (length.val - 1)) {
                        throw new IOException("Invalid Object Identifier");
                    }
                }

                suboid = 0;
                for (int i = suboidStartOffset; i <= offset; i++) {
                    suboid = appendSuboidBits(suboid, content[i]);
                }

                components.add(suboid);

                // Steps past the terminating byte to the start of the next subidentifier.
                offset++;
            }

            value = new int[components.size()];

            for (int i = 0; i < components.size(); i++) {
                value[i] = components.get(i);
            }
        }
        return codeLength;
    }

    /**
     * Shifts the running value left seven bits and adds the byte's low seven bits. Any value above
     * 16777215 (Integer.MAX_VALUE >> 7) is rejected first, since shifting it would exceed an int.
     */
    private static int appendSuboidBits(int suboid, byte b) throws IOException {
        if (suboid > (Integer.MAX_VALUE >> 7)) {
            throw new IOException("Invalid Object Identifier");
        }
        return (suboid << 7) | (b & 0x7f);
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192, looping because read may return fewer
     * bytes than asked; the end of the stream before that point throws EOFException.
     */
    private static byte[] readContent(InputStream is, int length) throws IOException {
        int bufferSize = Math.min(length, 8192);
        ByteArrayOutputStream os = new ByteArrayOutputStream(bufferSize);
        byte[] buffer = new byte[bufferSize];
        int remaining = length;
        while (remaining > 0) {
            int n = is.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n == -1) {
                throw new EOFException("Unexpected end of input stream.");
            }
            os.write(buffer, 0, n);
            remaining -= n;
        }
        return os.toByteArray();
    }

    @Override
    public String toString() {
        String ret;
        if ((value != null) && (value.length != 0)) {
            ret = "" + value[0];
        }
        else {
            return "";
        }

        for (int i = 1; i < value.length; i++) {
            ret += "." + value[i];
        }
        return ret;
    }

    /**
     * Append a new suboidentifier to the object identifier
     *
     * @param suboid
     *            the new sub object identifier
     * @return the new object identifier
     */
    public BerObjectIdentifier append(int suboid) {
        if (value == null) {
            BerObjectIdentifier first = new BerObjectIdentifier();
            first.value = new int[] { suboid };
            return first;
        }

        int[] newValue = new int[value.length + 1];

        for (int i = 0; i < value.length; i++) {
            newValue[i] = value[i];
        }

        newValue[newValue.length - 1] = suboid;

        return new BerObjectIdentifier(newValue);
    }

}
