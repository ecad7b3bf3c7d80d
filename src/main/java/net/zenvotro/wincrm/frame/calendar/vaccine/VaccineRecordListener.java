package net.zenvotro.wincrm.frame.calendar.vaccine;

import java.util.Collection;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.ProductSpec;

/**
 * Callbacks for loading free vaccine names and for loading or saving records for a server id.
 */
public interface VaccineRecordListener {
    void onFreeNamesLoaded(Collection<String> names, String arg1, String arg2, String arg3);

    void onRecordsLoaded(List<ProductSpec> spec, String serverId);

    void onRecordsSaved(List<ProductSpec> list2, String serverId);

    void onLoading();
}
