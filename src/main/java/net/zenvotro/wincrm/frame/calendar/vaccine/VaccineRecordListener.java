package net.zenvotro.wincrm.frame.calendar.vaccine;

import java.util.Collection;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.ProductSpec;

/**
 * Callbacks for a child's growth log dates in a range, its height and weight records, and changes
 * to the records.
 */
public interface VaccineRecordListener {
    void onGrowthLogDatesLoaded(Collection<String> dates, String childId, String minRange, String maxRange);

    void onHeightRecordsLoaded(List<ProductSpec> records, String childId);

    void onWeightRecordsLoaded(List<ProductSpec> records, String childId);

    void onRecordsChanged();
}
