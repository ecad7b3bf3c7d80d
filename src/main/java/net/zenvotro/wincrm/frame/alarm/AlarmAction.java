/*
 * Contract for work that AlarmReceiver runs when a stored alarm fires.
 */
package net.zenvotro.wincrm.frame.alarm;

import org.json.JSONObject;

public interface AlarmAction {

    void execute(long alarmId, long atTime, JSONObject args);
}
