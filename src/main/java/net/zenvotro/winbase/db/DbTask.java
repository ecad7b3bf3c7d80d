package net.zenvotro.winbase.db;

/**
 * Work that BaseDbHelper.runTask runs in one transaction.
 */
public interface DbTask {

    void execute();
}
