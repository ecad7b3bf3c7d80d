/*
 * Schedules and cancels a repeating wake-up alarm that broadcasts to CycleReceiver, which then
 * runs the named CycleTask class. Both methods build the PendingIntent with request code 0 for the
 * same receiver, so at most one cycle is active and cancelCycle stops it.
 */
package net.zenvotro.winbase.broadcast.CycleNotify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.zenvotro.winbase.AppContext;

public class CycleAlarm {
	/**
	 * 取消周期触发
	 */
	public static void cancelCycle(){
		AlarmManager locaAlarm = (AlarmManager)AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(AppContext.getContext(), CycleReceiver.class);
		// Extras are not part of PendingIntent matching, so this intent without extras still
		// matches the one scheduleCycle registered.
		PendingIntent pi = PendingIntent.getBroadcast(AppContext.getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		locaAlarm.cancel(pi);
	}
	
	/**
	 * 执行周期触发，任务为className指定的子类<br>
	 * 目标类必须为实现CycleTask的类，而且必须存在一个无参构造方法，否则会导致触发失败。<br>
	 * 仅保存类全名
	 */
	public static void scheduleCycle(long ms, long interv, String className){
		// 通过闹钟进行轮询
		AlarmManager locaAlarm = (AlarmManager)AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(AppContext.getContext(), CycleReceiver.class);
		// 设置接收方针对的事件
		i.putExtra("signle_notify", true);
		i.putExtra("class", className);
		// FLAG_UPDATE_CURRENT puts the new class name into an existing PendingIntent, and
		// setRepeating with that same PendingIntent replaces any earlier alarm.
		PendingIntent pi = PendingIntent.getBroadcast(AppContext.getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// The first run fires ms milliseconds from now in wall-clock time, then every interv
		// milliseconds; for example ms=5000 and interv=60000 fire after 5 s and then each minute.
		locaAlarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ms, interv, pi);
	}
}
