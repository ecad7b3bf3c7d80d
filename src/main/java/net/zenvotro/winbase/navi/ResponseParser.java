/*
 * Decodes one binary response frame into public fields: a 2-byte type, a 4-byte error code, then a
 * length-prefixed content block and a length-prefixed file block, both encrypted. parse checks the
 * type against the request, checks each length against the frame size and decrypts with a key
 * built from the constructor's ChannelConfig. Fields are filled in order and never reset, so after
 * an early return the later fields keep their previous values.
 */
package net.zenvotro.winbase.navi;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.CryptoUtils;
import net.zenvotro.winbase.util.StringUtils;

public class ResponseParser {
	private static final String TAG = ResponseParser.class.getSimpleName();

	private ChannelConfig requestContext;
	
    public byte[] typeBytes = new byte[2];
    public byte[] errorBytes = new byte[4];
    public byte[] contentLengthBytes = new byte[4];
    public byte[] fileLengthBytes = new byte[4];
    public byte[] encryptedContent;
    public byte[] fileBytes;
    
	public int type;
	public int error;
	public int contentLength = 0;
	public String content = null;
	public int fileLength = 0;
	public String file = null;
	
	public ResponseParser(ChannelConfig requestContext) {
		this.requestContext = requestContext;
	}
	
    /**
     * Decrypts a bare buffer with ActionUrlBuilder's default key instead of the channel key, and
     * does not unescape the result.
     */
    public void decodeContent(byte[] buffer) {
        byte[] key = ActionUrlBuilder.defaultKey();
        
        content = ActionUrlBuilder.decrypt(buffer, key);
    }

	public void parse(byte[] response, int requestType) {
		long length = response.length;
		
        // 14 bytes is the smallest frame: type 2 + error 4 + content length 4 + file length 4,
        // with both blocks empty.
        if (length < 14) {
            Logger.debug(TAG, "the minium length of response is 8, but here only get " + length);

            return;
        }
        
        byte key[] = ActionUrlBuilder.buildKey(requestContext.getKey());
        
        try {
	        System.arraycopy(response, 0, typeBytes, 0, 2);
	        type = CryptoUtils.bytesToShort(typeBytes);
	        
	        // the type is not equal to the request type, something must be wrong
	        // no need to continue
	        if (type != requestType) {
	        	// A mismatch is reported as error = 1, and nothing after the type is read.
	        	error = 1;
	        	
	        	return;
	        }
	        
	        System.arraycopy(response, 2, errorBytes, 0, 4);
	        error = CryptoUtils.bytesToInt(errorBytes);
	        
	        System.arraycopy(response, 6, contentLengthBytes, 0, 4);
	        contentLength = CryptoUtils.bytesToInt(contentLengthBytes);
	        
	        // The bound subtracts the 10 header bytes that come before the content; for example, a
	        // 30-byte frame allows at most 20 content bytes.
	        if (contentLength < 0 || contentLength > length - 10) {
	        	Logger.error(TAG, "failed to parser the response, invalid content length " + contentLength);
	        	
	        	return;
	        }
	        
	        if (contentLength != 0) {
	        	encryptedContent = new byte[contentLength];
		        System.arraycopy(response, 10, encryptedContent, 0, contentLength);
		        content = ActionUrlBuilder.decrypt(encryptedContent, key);
		        content = StringUtils.unescape(content);
	        }
	        
	        // With contentLength 6, the file length is read from bytes 16 to 19 and the file body
	        // starts at byte 20; a copy past the end of the frame throws into the catch below.
	        System.arraycopy(response, contentLength + 10, fileLengthBytes, 0, 4);
	        fileLength = CryptoUtils.bytesToInt(fileLengthBytes);
	        
	        if (fileLength < 0 || fileLength > length - contentLength - 10 - 4) {
	        	Logger.error(TAG, "failed to parser the response, invalid file length " + fileLength);
	        	
	        	return;
	        }
	        
	        if (fileLength != 0) {
	        	fileBytes = new byte[fileLength];
		        System.arraycopy(response, contentLength + 10 + 4, fileBytes, 0, fileLength);
		        // The file block is decrypted with the same key as the content but is not
		        // unescaped.
		        file = ActionUrlBuilder.decrypt(fileBytes, key);
	        }
        } catch (Exception e) {
        	Logger.error(TAG, "failed to parser the response" + e.getMessage());
        }
	}
	
	@Override
	public String toString() {
		return new StringBuffer()
					.append("type: " + type + "\n")
					.append("error: " + error + "\n")
					.append("ContentLength: " + contentLength + "\n")
					.append("Content: " + content + "\n")
					.append("FileLength: " + fileLength + "\n")
					.append("File: " + file + "\n")
					.toString();
	}
}
