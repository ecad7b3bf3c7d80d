/*
 * Receives the alarm broadcast and runs the task class named in its extras by reflection.
 */
package net.zenvotro.winbase.broadcast.CycleNotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CycleReceiver extends BroadcastReceiver{
	/**
	 * 收到通知，进行内容中指定类的触发
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			// A missing flag counts as true, so intents from CycleAlarm take the single-class
			// path.
			if(intent.getBooleanExtra("signle_notify", true)){
			    CycleTask task = (CycleTask)Class.forName(intent.getStringExtra("class")).newInstance();
			    task.run();
			}else{
				for(String ts : intent.getStringArrayListExtra("class")){
					((CycleTask)Class.forName(ts).newInstance()).run();
				}
			}
		}catch(Exception e){
			// Any failure is only printed, and in the list branch it also skips the remaining
			// classes.
			e.printStackTrace();
		}
	}
}
