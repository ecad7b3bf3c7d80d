/*
 * Defines the cross-process upload API and its Binder receiving side. Stub.onTransact unpacks each
 * incoming Parcel by transaction code, calls the matching abstract method on the implementing
 * object, and writes the result back into the reply. Each call carries the interface descriptor,
 * which is checked before any argument is read. Arguments are read in a fixed order, and booleans
 * travel as ints. A sender must therefore write exactly that sequence, and both sides must use the
 * same transaction codes.
 */
package net.zenvotro.winbase.upload;

import android.os.Binder;
import android.os.RemoteException;

public  interface IUploadInterface extends android.os.IInterface 
{
    public static abstract class Stub extends android.os.Binder implements net.zenvotro.winbase.upload.IUploadInterface 
    {
        /**
         * This token identifies the interface on the wire. It is sent back for
         * INTERFACE_TRANSACTION and checked by enforceInterface on every call.
         */
        private static final java.lang.String DESCRIPTOR = "net.zenvotro.winbase.upload.IUploadInterface";
        
        public Stub() 
        {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        
        public android.os.IBinder asBinder()
        {
            return this;
        }

    
        @Override 
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) 
            throws RemoteException 
        {
            switch (code) 
            {
                // The framework's interface query is answered with the descriptor alone, with no
                // exception header.
                case INTERFACE_TRANSACTION: 
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_insertUpload:
                {
                    // Rejects a Parcel written for a different interface before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    
                    int type = data.readInt();
                    String url = data.readString();
                    String info = data.readString();
                    String file = data.readString();
                    // Booleans arrive as ints, and any non-zero value means true. The three flags
                    // must follow the three strings in this exact order.
                    boolean account = data.readInt() != 0;
                    boolean enc = data.readInt() != 0;
                    boolean del = data.readInt() != 0;
                    
                    long id = this.insertUpload(type, url, info, file, account, enc, del);
                    // The no-exception marker must come before the result, because the caller
                    // reads them in that order.
                    reply.writeNoException();
                    reply.writeLong(id);
                    
                    return true;
                }
                case TRANSACTION_startUploads:
                {
                    data.enforceInterface(DESCRIPTOR);
                    
                    int type = data.readInt();
                    
                    this.startUploads(type);
                    reply.writeNoException();
                    
                    return true;
                }
                case TRANSACTION_hasUpload:
                {
                    data.enforceInterface(DESCRIPTOR);
                    
                    long id = data.readLong();
                    
                    boolean b = this.hasUpload(id);
                    reply.writeNoException();
                    // A boolean goes back as 1 or 0, mirroring how boolean arguments are read.
                    reply.writeInt(b?1:0);
                    
                    return true;
                }
                case TRANSACTION_hasUploadsOfType:
                {
                    data.enforceInterface(DESCRIPTOR);
                    
                    int type = data.readInt();
                    
                    boolean br = this.hasUploadsOfType(type);
                    reply.writeNoException();
                    reply.writeInt(br?1:0);
                    
                    return true;
                }
                case TRANSACTION_hasPendingUploads:
                {
                    data.enforceInterface(DESCRIPTOR);
                    
                    boolean has = this.hasPendingUploads();
                    reply.writeNoException();
                    reply.writeInt(has?1:0);
                    
                    return true;
                }
                case TRANSACTION_getResponse:
                {
                    data.enforceInterface(DESCRIPTOR);
                    
                    long id = data.readLong();
                    
                    String res = this.getResponse(id);
                    reply.writeNoException();
                    // The result may be null; writeString carries that across as a null string.
                    reply.writeString(res);
                    
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
    }
    
    public long insertUpload(int type, String url, String info, String file, boolean account, boolean enc, boolean del);
    public void startUploads(int type);
    public boolean hasUpload(long id);
    public boolean hasUploadsOfType(int type);
    public boolean hasPendingUploads();
    public String getResponse(long id);

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION. Changing an offset or reordering them breaks
     * any sender built against the old numbering.
     */
    static final int TRANSACTION_insertUpload = (Binder.FIRST_CALL_TRANSACTION + 0);
	static final int TRANSACTION_startUploads = (Binder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_hasUpload = (Binder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_hasUploadsOfType = (Binder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_hasPendingUploads = (Binder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_getResponse = (Binder.FIRST_CALL_TRANSACTION + 5);

}
