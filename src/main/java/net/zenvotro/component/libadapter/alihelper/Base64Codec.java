package net.zenvotro.component.libadapter.alihelper;

/**
 * Base64 encoding and decoding.
 */
public final class Base64Codec {

    // Mapping table from 6-bit nibbles to Base64 characters.
    private static final char[] map1 = new char[64];

    // Mapping table from Base64 characters to 6-bit nibbles.
    private static final byte[] map2 = new byte[128];

    /**
     * Returns a byte-array object converted from a string of base64 encoding.
     * 
     * @param s A string object of the base64 encoding.
     * @return byte-array object converted into the binary data. Returns
     *         <code>null</code>, if an argument string is null or
     *         the input data does not appear to be base64 encoded.
     */
    public static byte[] decode(String s) {
        byte[] result = null;

        if (s != null) {
            int length = 0;

            // Count all characters except whitespace.
            char[] bufferSrc = s.toCharArray();
            length = stripWhitespace(bufferSrc);

            // A length that is not a multiple of 4 is not base64 data.
            if (length % 4 != 0) {
                return result;
            }
            final int block = length / 4;

            // length of empty base64 data is 0.
            if (block == 0) {
                return new byte[0];
            }
            byte[] decoded = new byte[block * 3];
            int i = 0;
            int r = 0;

            // Every block except the final one.
            for (; i < block - 1; i++) {
                // Input block length 4 character.
                final char b0 = bufferSrc[r++];
                final char b1 = bufferSrc[r++];
                final char b2 = bufferSrc[r++];
                final char b3 = bufferSrc[r++];

                // If it is not base64 character, it is not base64 data.
                if (isBase64Char(b0) == false) {
                    return null;
                }
                if (isBase64Char(b1) == false) {
                    return null;
                }
                if (isBase64Char(b2) == false) {
                    return null;
                }
                if (isBase64Char(b3) == false) {
                    return null;
                }

                // Get 6-bit nibbles from mapping table of ASCII -> byte(0-63).
                final byte A0 = map2[b0];
                final byte A1 = map2[b1];
                final byte A2 = map2[b2];
                final byte A3 = map2[b3];

                // Make three bytes from four 6-bit nibbles.
                decoded[i * 3] = (byte)((A0 << 2) | (A1 >> 4));
                decoded[i * 3 + 1] = (byte)(((A1 & 0xF) << 4) | ((A2 >> 2) & 0xF));
                decoded[i * 3 + 2] = (byte)((A2 << 6) | A3);
            }

            // Decode the final block, which may carry padding.
            final char b0 = bufferSrc[r++];
            final char b1 = bufferSrc[r++];
            if (isBase64Char(b0) == false) {
                return null;
            }
            if (isBase64Char(b1) == false) {
                return null;
            }

            final byte A0 = map2[b0];
            final byte A1 = map2[b1];

            final char b2 = bufferSrc[r++];
            final char b3 = bufferSrc[r++];

            // No padding: three full bytes.
            if (isBase64Char(b2) && isBase64Char(b3)) {
                final byte A2 = map2[b2];
                final byte A3 = map2[b3];
                decoded[i * 3] = (byte)((A0 << 2) | (A1 >> 4));
                decoded[i * 3 + 1] = (byte)(((A1 & 0xF) << 4) | ((A2 >> 2) & 0xF));
                decoded[i * 3 + 2] = (byte)((A2 << 6) | A3);
                return decoded;
            }

            // Two padding characters: one byte left.
            if (isPadding(b2) && isPadding(b3)) {
                if ((A1 & 0xF) == 0) {
                    result = new byte[i * 3 + 1];
                    System.arraycopy(decoded, 0, result, 0, i * 3);
                    result[i * 3] = (byte)((A0 << 2) | (A1 >> 4));
                }
                return result;
            }

            // One padding character: two bytes left.
            if (isBase64Char(b2) && isPadding(b3)) {
                final byte A2 = map2[b2];
                if ((A2 & 3) == 0) {
                    result = new byte[i * 3 + 2];
                    System.arraycopy(decoded, 0, result, 0, i * 3);
                    result[i * 3] = (byte)((A0 << 2) | (A1 >> 4));
                    result[i * 3 + 1] = (byte)(((A1 & 0xF) << 4) | ((A2 >> 2) & 0xF));
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Strips away whitespace characters from the base64 encoding string.
     * 
     * @param data A base64 encoding string.
     * @return the number of the data length without whitespace characters.
     */
    private static int stripWhitespace(char[] data) {
        int index = 0;
        int result = 0;

        if (data != null) {
            for (final int count = data.length; index < count; index++) {
                if (isWhitespace(data[index]) == false) {
                    data[result++] = data[index];
                }
            }
        }
        return result;
    }

    /**
     * Checks if the character is whitespace (space, CR, LF or tab).
     * 
     * @param c The character to check.
     * @return <code>true</code> if the character is whitespace.
     */
    private static boolean isWhitespace(char c) {
        return ((c == ' ') || (c == '\r') || (c == '\n') || (c == '\t'));
    }

    /**
     * Checks if the character is base64 encoding character.
     * 
     * @param c The character to check.
     * @return <code>true</code> if the character is a base64 character.
     */
    private static boolean isBase64Char(char c) {
        return (c < 128) && (map2[c] != -1);
    }

    /**
     * Checks if the character is base64 padding character.
     * 
     * @param c The character to check.
     * @return <code>true</code> if the character is padding character.
     */
    private static boolean isPadding(char c) {
        return (c == '=');
    }

    /**
     * Returns a string converted from a byte-array object
     * into a base64 encoding string.
     * 
     * @param data A byte-array object to be converted.
     * @return String object of the base64 encoding. Returns
     * <code>null</code>, if an argument Object is <code>null</code>.
     */
    public static String encode(byte[] data) {
        String result = null;

        if (data == null) {
            return null;
        }

        // Input bit-length
        final int inputLength = data.length * 8;
        if (inputLength == 0) {
            return "";
        }

        // Bits left over for the final, partial block.
        final int remainderBits = inputLength % 24;

        final int block = inputLength / 24;

        // Four characters per block, one more block when bits are left over.
        char[] buffer = new char[(remainderBits != 0 ? block + 1 : block) * 4];
        int pos = 0;
        int i;

        // Every full 24-bit block.
        for (i = 0; i < block; i++) {
            final byte b0 = data[pos++];
            final byte b1 = data[pos++];
            final byte b2 = data[pos++];

            // Low bits carried over into the next character.
            final byte l0 = (byte)(b1 & 0xf);
            final byte l1 = (byte)(b0 & 3);

            // Unsigned right shifts of the sign-extended bytes.
            final byte h0 = ((b0 & 128) == 0) ? (byte)(b0 >> 2) : (byte)((b0 >> 2) ^ 192);
            final byte h1 = ((b1 & 128) == 0) ? (byte)(b1 >> 4) : (byte)((b1 >> 4) ^ 240);
            final byte h2 = ((b2 & 128) == 0) ? (byte)(b2 >> 6) : (byte)((b2 >> 6) ^ 252);

            buffer[i * 4 + 0] = map1[h0];
            buffer[i * 4 + 1] = map1[h1 | (l1 << 4)];
            buffer[i * 4 + 2] = map1[h2 | (l0 << 2)];
            buffer[i * 4 + 3] = map1[b2 & 0x3f];
        }

        // A final block of one or two bytes gets padded with '='.
        if (remainderBits == 8) {
            final byte b0 = data[pos];

            final byte l0 = (byte)(b0 & 3);

            final byte h0 = ((b0 & 128) == 0) ? (byte)(b0 >> 2) : (byte)((b0 >> 2) ^ 192);

            buffer[i * 4 + 0] = map1[h0];
            buffer[i * 4 + 1] = map1[l0 << 4];

            // Padding.
            buffer[i * 4 + 2] = '=';
            buffer[i * 4 + 3] = '=';
        } else if (remainderBits == 16) {
            final byte b0 = data[pos++];
            final byte b1 = data[pos];

            final byte l0 = (byte)(b1 & 15);
            final byte l1 = (byte)(b0 & 3);

            final byte h0 = ((b0 & 128) == 0) ? (byte)(b0 >> 2) : (byte)((b0 >> 2) ^ 192);
            final byte h1 = ((b1 & 128) == 0) ? (byte)(b1 >> 4) : (byte)((b1 >> 4) ^ 240);

            buffer[i * 4 + 0] = map1[h0];
            buffer[i * 4 + 1] = map1[h1 | (l1 << 4)];
            buffer[i * 4 + 2] = map1[l0 << 2];

            // Padding.
            buffer[i * 4 + 3] = '=';
        }
        result = new String(buffer);
        return result;
    }

    // Fills both mapping tables with the alphabet A-Z, a-z, 0-9, '+', '/'.
    // Characters outside the alphabet map to -1.
    static {
        for (int i = 0; i < 128; i++) {
            map2[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            map2[i] = (byte)(i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            map2[i] = (byte)(i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            map2[i] = (byte)(i - '0' + 52);
        }
        map2['+'] = 62;
        map2['/'] = 63;

        for (int i = 0; i <= 25; i++) {
            map1[i] = (char)(i + 'A');
        }
        for (int i = 26, j = 0; i <= 51; i++, j++) {
            map1[i] = (char)(j + 'a');
        }
        for (int i = 52, j = 0; i <= 61; i++, j++) {
            map1[i] = (char)(j + '0');
        }
        map1[62] = '+';
        map1[63] = '/';
    }
}
