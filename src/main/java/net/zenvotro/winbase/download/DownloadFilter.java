/*
 * Tests a chunk buffer and returns whether it is accepted.
 */
package net.zenvotro.winbase.download;

public interface DownloadFilter {
    boolean accept(ChunkBuffer chunkBuffer);
}
