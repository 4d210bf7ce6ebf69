/*
 * Parses DER-encoded bytes into a tree of Node objects, each holding a tag byte, a copy of its
 * content octets and, for constructed tags, its parsed children. A Reader moves a cursor through
 * one byte array. readNode reads the tag, the length and the content, then recurses into the
 * copied content through parseChildren with depth + 1, so a parent's content bounds its children.
 * parse accepts exactly one top-level element, while parseChildren reads sibling elements until
 * the input ends. Node accessors check the tag before decoding and throw on a mismatch.
 */
package kr.co.syritro.nts.xmlsign;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal DER parser.
 */
class NtsDer {
    /**
     * readNode throws only when depth is above this value, so nesting depths 0 through 100 are
     * accepted.
     */
    private static final int MAX_DEPTH = 100;

    /**
     * These values are compared against the whole tag byte, class and constructed bits included.
     * That is why SEQUENCE and SET carry the 0x20 constructed bit.
     */
    static final int TAG_INTEGER = 0x02;
    static final int TAG_BIT_STRING = 0x03;
    static final int TAG_OCTET_STRING = 0x04;
    static final int TAG_NULL = 0x05;
    static final int TAG_OBJECT_IDENTIFIER = 0x06;
    static final int TAG_UTF8_STRING = 0x0c;
    static final int TAG_SEQUENCE = 0x30;
    static final int TAG_SET = 0x31;
    static final int TAG_PRINTABLE_STRING = 0x13;
    static final int TAG_IA5_STRING = 0x16;
    static final int TAG_BMP_STRING = 0x1e;

    /**
     * Trailing bytes after the single top-level element are rejected, so concatenated or padded
     * input fails instead of being cut off.
     */
    static Node parse(byte[] data) throws Exception {
        Reader reader = new Reader(data);
        Node node = reader.readNode(0);
        if (reader.hasRemaining()) {
            throw new Exception("DER data has trailing bytes.");
        }
        return node;
    }

    static List parseChildren(byte[] data) throws Exception {
        return parseChildren(data, 0);
    }

    /**
     * Each sibling is read at the same depth. An empty array yields an empty list.
     */
    static List parseChildren(byte[] data, int depth) throws Exception {
        Reader reader = new Reader(data);
        List children = new ArrayList();
        while (reader.hasRemaining()) {
            children.add(reader.readNode(depth));
        }
        return children;
    }

    /**
     * For primitive tags, children stays the empty list created here, and only readNode replaces
     * it.
     */
    static class Node {
        int tag;
        byte[] value;
        List children = new ArrayList();

        Node(int tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }

        /**
         * Bit 0x20 marks constructed encoding: 0x30 (SEQUENCE) gives true and 0x04 (OCTET STRING)
         * gives false.
         */
        boolean isConstructed() {
            return (tag & 0x20) == 0x20;
        }

        /**
         * 0xa0 is the context-specific class with the constructed bit, so isContext(3) matches tag
         * 0xa3 but not the primitive form 0x83.
         */
        boolean isContext(int number) {
            return tag == (0xa0 + number);
        }

        /**
         * Throws instead of returning null, so callers walking a fixed structure get a message
         * naming the index.
         */
        Node child(int index) throws Exception {
            if (children.size() <= index) {
                throw new Exception("Missing DER child at index " + index + ".");
            }
            return (Node) children.get(index);
        }

        String oid() throws Exception {
            if (tag != TAG_OBJECT_IDENTIFIER) {
                throw new Exception("DER node is not an object identifier.");
            }
            if (value.length == 0) {
                throw new Exception("Empty DER object identifier.");
            }

            // The first byte packs the first two arcs as 40*X+Y. For example 0x2a = 42 gives
            // "1.2".
            StringBuffer sb = new StringBuffer();
            int first = value[0] & 0xff;
            sb.append(first / 40);
            sb.append('.');
            sb.append(first % 40);

            // Later arcs are base-128 with the high bit set on every byte but the last. For
            // example 0x86 0x48 gives (6<<7)|0x48 = 840.
            long item = 0;
            for (int i = 1; i < value.length; i++) {
                int b = value[i] & 0xff;
                item = (item << 7) | (b & 0x7f);
                if ((b & 0x80) == 0) {
                    sb.append('.');
                    sb.append(item);
                    item = 0;
                }
            }
            return sb.toString();
        }

        /**
         * BigInteger.intValue keeps only the low 32 bits of larger values.
         */
        int intValue() throws Exception {
            return integer().intValue();
        }

        BigInteger integer() throws Exception {
            if (tag != TAG_INTEGER) {
                throw new Exception("DER node is not an integer.");
            }
            // The bytes are read as big-endian two's complement, so 0xff is -1 and 0x00 0xff is
            // 255. An empty value makes BigInteger throw NumberFormatException.
            return new BigInteger(value);
        }

        byte[] octets() throws Exception {
            if (tag != TAG_OCTET_STRING) {
                throw new Exception("DER node is not an octet string.");
            }
            return value;
        }

        /**
         * The charset follows the tag. BMPString is UTF-16BE, two bytes per character.
         */
        String stringValue() throws Exception {
            if (tag == TAG_UTF8_STRING) {
                return new String(value, "UTF-8");
            }
            if (tag == TAG_PRINTABLE_STRING || tag == TAG_IA5_STRING) {
                return new String(value, "US-ASCII");
            }
            if (tag == TAG_BMP_STRING) {
                return new String(value, "UTF-16BE");
            }
            throw new Exception("DER node is not a supported string.");
        }

        /**
         * Covers exactly the four tags stringValue decodes.
         */
        boolean isString() {
            return tag == TAG_UTF8_STRING
                    || tag == TAG_PRINTABLE_STRING
                    || tag == TAG_IA5_STRING
                    || tag == TAG_BMP_STRING;
        }

        String describeTag() {
            return "0x" + Integer.toHexString(tag);
        }
    }

    private static class Reader {
        private byte[] data;
        private int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        boolean hasRemaining() {
            return pos < data.length;
        }

        /**
         * The bounds check comes before the copy, so oversized lengths raise a DER message rather
         * than an array index exception.
         */
        Node readNode(int depth) throws Exception {
            if (depth > MAX_DEPTH) {
                throw new Exception("DER nesting exceeds max depth.");
            }

            // The tag is taken as a single byte.
            int tag = readByte();
            int length = readLength();
            if (pos + length > data.length) {
                throw new Exception("DER length exceeds available data.");
            }

            byte[] value = new byte[length];
            System.arraycopy(data, pos, value, 0, length);
            pos += length;

            Node node = new Node(tag, value);
            // Children are parsed from the copied content, so their offsets start at 0 and they
            // cannot extend past the parent.
            if (node.isConstructed()) {
                node.children = NtsDer.parseChildren(value, depth + 1);
            }
            return node;
        }

        /**
         * Short form: high bit clear, and this byte is the length (0–127). Long form: the low
         * seven bits give the count of following length bytes (1–4). For example 0x82 0x01 0x00
         * gives 256. Count 0 is the indefinite form, which is rejected.
         */
        private int readLength() throws Exception {
            int first = readByte();
            if ((first & 0x80) == 0) {
                return first;
            }

            int count = first & 0x7f;
            if (count == 0 || count > 4) {
                throw new Exception("Unsupported DER length form.");
            }

            int length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | readByte();
            }
            return length;
        }

        /**
         * Returns an unsigned value 0–255 and advances the cursor.
         */
        private int readByte() throws Exception {
            if (pos >= data.length) {
                throw new Exception("Unexpected end of DER data.");
            }
            return data[pos++] & 0xff;
        }
    }
}
