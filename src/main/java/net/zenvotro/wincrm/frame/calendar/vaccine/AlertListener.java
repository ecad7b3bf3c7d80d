/*
 * Callbacks from CalendarAlertManager: events loaded for an owner and date range, and data
 * changes.
 */
package net.zenvotro.wincrm.frame.calendar.vaccine;

import java.util.List;

import net.zenvotro.component.protocol.datamodle.Activity3;

public interface AlertListener {
    void onAlertsLoaded(List<Activity3> events,
                        String owner, String start, String end);

    void onChanged();
}
