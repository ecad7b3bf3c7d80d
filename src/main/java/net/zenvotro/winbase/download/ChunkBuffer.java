/*
 * Keeps a byte array whose size is fixed at construction, plus a count, a position starting at 0
 * and a total length, each stored as given by its setter; getData returns the array itself.
 */
package net.zenvotro.winbase.download;

public class ChunkBuffer{

    private byte[] data;

    private int count;

    private int position = 0;

    private long totalLength;

    public ChunkBuffer(int size){
        this.data = new byte[size];
    }


    public int getPosition(){
        return this.position;
    }

    public void setPosition(int position){
        this.position = position;
    }

    public void setTotalLength(long length){
        this.totalLength = length;
    }

    public int getCount(){
        return this.count;
    }

    public void setCount(int count){
        this.count = count;
    }

    public byte[] getData(){return this.data;}

}
