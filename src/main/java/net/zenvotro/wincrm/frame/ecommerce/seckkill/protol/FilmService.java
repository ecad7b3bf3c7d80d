/*
 * Background service that broadcasts two refresh actions once a minute from its own HandlerThread,
 * from creation until destruction. FilmTimerReceiver turns these broadcasts into a ticket fetch
 * and a notify message. Both runnables re-post themselves through the handler field, which
 * startTimers sets before posting them.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import net.zenvotro.winbase.log.Logger;

public class FilmService extends Service {

	private static final String TAG = FilmService.class.getSimpleName();
	
	public static String notifyClosed = "notify_closed";
	public static String waiting20 = "waiting20";
	public static String waiting10 = "waiting10";
	public static String waiting5 = "waiting5";
	public static String start = "start";
	public static String start10 = "start10";
	
	private Handler handler;
	private Looper looper;
	
	/**
	 * Each task first fires 60 s after onCreate and then every 60 s, because each run posts itself
	 * again.
	 */
	private void startTimers() {
		HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new Handler(looper);
        handler.postDelayed(refreshTicketTask, 60 * 1000);
        handler.postDelayed(notifyRefreshTask, 60 * 1000);
	}

	private void stopTimers() {
		if (handler != null) {
			handler.removeCallbacks(refreshTicketTask);
			handler.removeCallbacks(notifyRefreshTask);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    public void onCreate() {
		startTimers();
		Logger.debugObjects(TAG, "Film Service started");
	}
	
	@Override
    public void onDestroy() {
		stopTimers();
		Logger.debugObjects(TAG, "Film Service stopped");
		// removeCallbacksAndMessages(null) also drops any other message queued on this handler.
		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if its process is killed; the start
		// intents carry no work here.
		return START_STICKY;
	}
	
	private final Runnable refreshTicketTask = new Runnable() {
        
        @Override
        public void run() 
        {
        	Intent intent = new Intent("net.zenvotro.action.ACTION_SPECIAL_TICKET_REFRESH");
            sendBroadcast(intent);
            handler.postDelayed(refreshTicketTask, 60 * 1000);
        }
    };
	
    private final Runnable notifyRefreshTask = new Runnable() {
        
        @Override
        public void run() 
        {
        	Intent intent = new Intent("net.zenvotro.action.ACTION_NOTIFY_REFRESH");
            sendBroadcast(intent);
            handler.postDelayed(notifyRefreshTask, 60 * 1000);
        }
    };
}
