/*
 * Callback contract that CycleReceiver creates by reflection and runs on each alarm.
 */
package net.zenvotro.winbase.broadcast.CycleNotify;

/**
 * 业务周期触发接口类
 */
public interface CycleTask {
	public void run();
}
