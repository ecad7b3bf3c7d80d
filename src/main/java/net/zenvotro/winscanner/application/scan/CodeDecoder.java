/*
 * Turns a scanned code string into a CodeHeader. The first character is kept as the version and
 * the rest is Base64-decoded, then passed with the key bytes to DesUtil.desDecrypt. The result is
 * read as a 12-byte little-endian record: company (2 bytes), type (2), serial (4) and checksum
 * (4). To check the checksum, the three fields are copied into a fresh header, serialised with
 * toBytes (which appends a CRC32 of the first eight bytes) and parsed back. Any exception or
 * checksum mismatch yields null.
 */
package net.zenvotro.winscanner.application.scan;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.DesUtil;

/**
 *二唯码文件解析
 */
public class CodeDecoder {
    /** 类名 */
    private static final  String TAG = CodeDecoder.class.getSimpleName();
    /**
     * 二唯码解码
     * @param code 二唯码
     * @param key 秘钥
     * @param urlsafe base 64 读取模式
     * @return 码文件
     */
    public static CodeHeader decode(String code, String key, boolean urlsafe) {

        CodeHeader codeheader = null;
        // Codes shorter than ten characters are rejected before any decoding, and null is returned
        // for them just as for a failed decode.
        if ((code == null) || (code.length() < 10)) {
            return null;
        }

        try {
            CodeHeader header = new CodeHeader();
            header.key = key;

            header.version = code.charAt(0);
            // Everything after the version character is the Base64 payload; the version character
            // takes no part in the checksum.
            byte[] src = code.substring(1).getBytes("UTF-8");

            byte[] raw = null;

            try {
                // The requested alphabet is tried first; if it throws, the other alphabet is
                // tried, so both URL-safe and standard input decode. A failure in the fallback
                // reaches the outer catch and yields null.
                raw = Base64.decode(src, urlsafe ? Base64.URL_SAFE : 0);
            } catch (Exception e) {
                raw = Base64.decode(src, urlsafe ? 0 :Base64.URL_SAFE);
                Logger.timeTraceArgs(TAG, e.getMessage());
             }

            if (raw != null) {
                raw = DesUtil.desDecrypt(raw, key.getBytes("UTF-8"));
                int checksum = header.parse(raw);

                // The stored checksum is only accepted if it equals the CRC32 recomputed from the
                // decoded company, type and serial; parsing the output of toBytes returns exactly
                // that freshly computed value.
                CodeHeader checkHeader = new CodeHeader(); // recalculate checksum
                checkHeader.company = header.company;
                checkHeader.type = header.type;
                checkHeader.serial = header.serial;

                // On a mismatch codeheader stays null, so callers see a bad checksum the same way
                // as undecodable input.
                if (checksum == checkHeader.parse(checkHeader.toBytes())) { // success
                    codeheader = header;
                }
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return codeheader;
    }

    /** 二唯码文件 */
    public static class CodeHeader {
        /** 版本号 */
        public char version;
        /**  公司 */
        public short company;
        /** 类型 */
        public short type;
        /** 系列码 */
        public int serial;
        /** 秘钥 */
        public String key = "example-key";

        /**
         * 解析头部字段
         * @param   new_data 原始数据
         * @return  数据中的校验和
         */
        public int parse(byte[] new_data) {
            // Fields are read in the order toBytes writes them: company, type, serial, then the
            // checksum, which is returned rather than stored.
            ByteArrayInputStream buffer = new ByteArrayInputStream(new_data);
            company = readShort(buffer);
            type = readShort(buffer);
            serial = readInt(buffer);
            int checksum = readInt(buffer);
            try {
                buffer.close();
            } catch (IOException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
             }

            return checksum;
        }

        @Override
        public String toString() {
            return "Version:" + version + " " + "Company:" + company + " " + "Type:" + type
                    + " " + "Serial:" + serial + " " + "Key:" + key;
        }

        /**
         * Writes company, type and serial little-endian, then appends the CRC32 of those eight
         * bytes cut to an int, giving a 12-byte array.
         */
        public byte[] toBytes() {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(16);
            writeShort(buffer, company);
            writeShort(buffer, type);
            writeInt(buffer, serial);

            CRC32 crc = new CRC32();
            crc.update(buffer.toByteArray());
            writeInt(buffer, (int) crc.getValue());

            byte[] new_data = buffer.toByteArray();
            try {
                buffer.close();
            } catch (IOException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
             }

            return new_data;
        }
    }

    /**
     * 写值
     * @param buffer 字节流
     * @param value 值
     */
    private static void writeInt(ByteArrayOutputStream buffer, int value) {
        // Little-endian order: ByteArrayOutputStream.write keeps only the low 8 bits, so
        // 0x12345678 is written as the bytes 78 56 34 12.
        buffer.write(value);
        buffer.write(value >>> 8);
        buffer.write(value >>> 16);
        buffer.write(value >>> 24);
    }

    /**
     * 写值
     * @param buffer 字节流
     * @param value 值
     */
    private static void writeShort(ByteArrayOutputStream buffer, short value) {
        buffer.write(value);
        buffer.write(value >>> 8);
    }

    /**
     * 获取短数据
     * @param buffer 字节流
     * @return 短数据
     */
    private static short readShort(ByteArrayInputStream buffer) {
        short rd = 0;
        // The first byte is masked to 0..255 and the second is shifted into the high half; the
        // bytes 34 12 give 0x1234.
        rd |= ((short) (byte) buffer.read() & (short) 0xFF);
        rd |= ((short) (byte) buffer.read() << 8);

        return rd;
    }

    /**
     * 获取整形数据
     * @param buffer 字节流
     * @return 整形数据
     */
    private static int readInt(ByteArrayInputStream buffer) {
        int rd = 0;
        // Assembles four bytes lowest first, the inverse of writeInt: the bytes 78 56 34 12 give
        // 0x12345678.
        rd |= buffer.read();
        rd |= (buffer.read() << 8);
        rd |= (buffer.read() << 16);
        rd |= (buffer.read() << 24);

        return rd;
    }

}
