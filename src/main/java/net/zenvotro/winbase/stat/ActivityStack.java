/*
 * Keeps one static list of live activities, in the order they were pushed. The base activities
 * push themselves in onCreate and remove themselves in onDestroy. finishAll calls finish on every
 * activity still in the list.
 */
package net.zenvotro.winbase.stat;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityStack {
	private static List<Activity> activities = new LinkedList<Activity>();
	
	public static void finishAll(){
		Activity ac;
		for(int i = 0,size = activities.size();i<size;++i){
			ac = activities.get(i);
			ac.finish();
		}
	}
	
	public static void push(Activity ac){
		if(ac != null){
			activities.add(ac);
		}
	}
	
	public static int size(){
	    return activities.size();
	}
	
	public static void remove(Activity ac){
		if(ac != null){
			activities.remove(ac);
		}
	}
}
