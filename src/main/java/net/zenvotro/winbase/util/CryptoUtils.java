/*
 * Byte and string helpers for hashing, hex encoding, XOR masking, AES in ECB mode with PKCS5
 * padding, and big-endian conversion between ints, shorts and byte arrays. The digest methods get
 * a MessageDigest by the name passed to getInstance and differ in how they return the hash: as hex
 * text, as ISO-8859-1 characters or as raw bytes. Most checked failures are logged through Logger
 * and turned into null or empty results instead of being thrown. The XOR helpers repeat the key
 * cyclically over the input.
 */
package net.zenvotro.winbase.util;

import net.zenvotro.winbase.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密算法工具包
 */
public class CryptoUtils {
	private static final String TAG = CryptoUtils.class.getSimpleName();
    private static char[] HEX_DIGITS = {};

    /**
     * Leaves every character except '.' unchanged; replaceDotsWithPlus applies it to each
     * character.
     */
    public static char mapDotToPlus(char c) {
    	return (c != '.') ? c : '+';
    }
    
    /**
     * The stream is opened before the try block, so a missing file reaches the caller as
     * FileNotFoundException. Later read or digest failures are logged and give null.
     */
    public static String digestOfFile(File f) throws FileNotFoundException {
    	Logger.timeTraceInMain();
        InputStream is = new FileInputStream(f);
        Logger.timeTraceInMain();
        byte[] buffer = new byte[1024];
        String result = null;
        try {
	        MessageDigest md = MessageDigest.getInstance("");
	        // read returns -1 at the end of the stream. Only the first read bytes of each chunk
	        // are hashed.
	        for (int read = 0; (read = is.read(buffer)) > 0;) {
	          md.update(buffer, 0, read);
	        };
	        byte [] hash = md.digest();
	        result = bytesToHexString(hash);
        } catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
	        IoUtils.closeInputStream(is);
        }
        return result;
    }

	public final static String digestString(String s) {
		String result = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("");
			// getBytes() without an argument uses the platform default charset, so for non-ASCII
			// input the hash depends on that charset.
			digest.update(s.getBytes());
			byte[] bt = digest.digest();
			// ISO-8859-1 maps each byte value from 0 to 255 to one char, so the string has one
			// char per hash byte and can be turned back into the same bytes.
			result = new String(bt, "ISO-8859-1");
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return result;
	}

    /**
     * Each byte becomes two characters, high nibble first, so the buffer is pre-sized to len * 2.
     */
    private static String bytesToHex(byte[] data, int offset, int len) {
        StringBuffer sb = new StringBuffer(len * 2);
        int ix = offset;
        for (int i = 0; i < len; i++) {
            byte b = data[ix++]; // Decompose the byte into 2 hex digits
            appendHexByte(b, sb);
        }
        return sb.toString();
    }

    private static void appendHexByte(byte b, StringBuffer sb) {
        // Masking with 0xF0 before the shift stops sign extension of negative bytes, which keeps
        // both indexes between 0 and 15.
        char h1 = HEX_DIGITS[(b & 0xF0) >> 4];
        char h2 = HEX_DIGITS[b & 0x0F];
        sb.append(h1);
        sb.append(h2);
    }

    /**
     * Reads the first four bytes, most significant first, so {0, 0, 1, 2} gives 258. Extra bytes
     * are ignored, and fewer than four throws BufferUnderflowException.
     */
    public static int bytesToInt(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.order(ByteOrder.BIG_ENDIAN);
        return bb.getInt();
    };

    /**
     * Same as bytesToInt but for two bytes: {1, 2} gives 258.
     */
    public static short bytesToShort(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.order(ByteOrder.BIG_ENDIAN);
        return bb.getShort();
    };

	public final static String digestHex(String s) {
		String result = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("");
			digest.update(s.getBytes());
			byte[] bt = digest.digest();
			StringBuffer buffer = new StringBuffer("");
			int temp;
			for (int i = 0; i < bt.length; i++) {
				// Adding 256 maps a signed byte into 0 to 255, so -1 becomes 255 and prints as ff.
				// Values below 16 get a leading 0 so that every byte gives two digits, for example
				// 10 gives 0a.
				temp = bt[i];
				if (temp < 0) {
					temp += 256;
				}
				if (temp < 16) {
					buffer.append("0");
				}
				buffer.append(Integer.toHexString(temp));
			}
			result = buffer.toString();
		} catch (NoSuchAlgorithmException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return result;
	}

	/**
	 * XORs each char of s1 with the key char at the same position modulo the key length, so the
	 * result has the length of s1, and applying it again with the same key restores s1. s2 must be
	 * non-empty whenever s1 is.
	 */
	public static String xorString(String s1, String s2) {
		char[] ca1 = s1.toCharArray();
		char[] ca2 = s2.toCharArray();
		char[] ca3 = new char[ca1.length];

		int i = 0;        // For message string
		int j = 0;        // For key string

		for (i = 0; i < ca1.length; i++, j++) {
		  if (j == ca2.length){ 
			  j = 0;
		   }
		    ca3[i] = (char) (ca1[i] ^ ca2[j]);
		  }

		return (new String(ca3));
	}

    /**
     * putShort writes big-endian. flip changes only position and limit, so array() still returns
     * the whole two-byte backing array.
     */
    public static byte[] shortToBytes(short val) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort(val);
        ((Buffer) bb).flip();
        return bb.array();
    }

    public static byte[] intToBytes(int val) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(val);
        ((Buffer) bb).flip();
        return bb.array();
    }

	/**
	 * ECB encrypts each 16-byte block on its own, and PKCS5 always adds padding, so 20 bytes
	 * become 32 and 16 bytes also become 32. SecretKeySpec is built outside the try, so a null or
	 * empty key throws to the caller. A key that is not 16, 24 or 32 bytes fails in init; that
	 * error is logged and gives null.
	 */
	public static byte[] aesEncrypt(byte[] source, byte[] key) {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher;
		byte[] encrypted = null;
		try {
		    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(source);
		} catch (NoSuchAlgorithmException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} catch (NoSuchPaddingException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} catch (InvalidKeyException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} catch (IllegalBlockSizeException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} catch (BadPaddingException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return encrypted;
	}

	/**
	 * Reverses aesEncrypt when given the same key. Input whose length is not a multiple of 16, or
	 * whose padding fails the check, is logged and gives null.
	 */
	public static byte[] aesDecrypt(byte[] source, byte[] key) {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher;
		byte[] decrypted = null;

		try {
		    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decrypted = cipher.doFinal(source);
		} catch (NoSuchAlgorithmException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} catch (NoSuchPaddingException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} catch (InvalidKeyException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} catch (IllegalBlockSizeException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		} catch (BadPaddingException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return decrypted;
	}

    /**
     * The same cyclic XOR as xorString, but over bytes, with the key encoded as UTF-8. The key
     * must give at least one byte whenever source is non-empty.
     */
    public static byte[] xorBytesWithKey(byte[] source, String key) {
    	byte[] keyBytes;
		try {
			keyBytes = key.getBytes("UTF-8");
			byte[] destByte = new byte[source.length];
		    int i = 0;        // For message string
		    int j = 0;        // For key string
		    for (i = 0; i < source.length; i++, j++) {
		 	  if (j == keyBytes.length){ 
		 		  j = 0;
		 	   }
		 	   destByte[i] = (byte) (source[i] ^ keyBytes[j]);
		    }
		    
		    return destByte;
		} catch (UnsupportedEncodingException e1) {
			Logger.timeTraceArgs(TAG, e1.getMessage());
		}

		return null;
    }

    /**
     * Copies b1 and then b2 into a new array of their combined length.
     */
    public static byte[] concatBytes(byte[] b1, byte[] b2) {
    	final int l1 = b1.length;
    	final int l2 = b2.length;
    	byte[] r = new byte[l1 + l2];
    	for (int i = 0; i < l1; i ++) { 
    		r[i] = b1[i];
    	}
    	for (int i = 0; i < l2; i ++) { 
    		r[l1 + i] = b2[i];
    	}
    	return r;
    }

    /**
     * Both strings are encoded as UTF-8 before the cyclic XOR, so a non-ASCII char contributes
     * several bytes. The result is raw bytes, not text.
     */
    public static byte[] xorEncryptString(String original, String key) {
    	byte[] keyBytes; 
    	byte[] contentBytes; 
    	try {
			contentBytes = original.getBytes("UTF-8");
	    	keyBytes = key.getBytes("UTF-8");
	    	byte[] destByte = new byte[contentBytes.length];
	    	
		    int i = 0;        // For message string
		    int j = 0;        // For key string
		    for (i = 0; i < contentBytes.length; i++, j++) {
			  if (j == keyBytes.length){ 
				  j = 0;
			   }
			   destByte[i] = (byte) (contentBytes[i] ^ keyBytes[j]);
		    }
		    return destByte;
		} catch (UnsupportedEncodingException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
    	return null;
    }
	public static String replaceDotsWithPlus(String original) {
		char[] ca = original.toCharArray();
		char[] fin = new char[ca.length];
		for (int i = 0; i < ca.length; i++) {
			fin[i] = CryptoUtils.mapDotToPlus(ca[i]);
		}
		return new String(fin);
	}

	/**
	 * Returns the raw hash bytes, or null after logging if getInstance or the update fails.
	 */
	public static final byte[] digestBytes(byte[] data) {
		byte[] bt = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("");
			digest.update(data);
			bt = digest.digest();
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
		return bt;
	}

    /**
     * Hex-encodes the whole array from offset 0 through bytesToHex.
     */
    public static String bytesToHexString(byte[] data) {
        return bytesToHex(data, 0, data.length);
    }

}
