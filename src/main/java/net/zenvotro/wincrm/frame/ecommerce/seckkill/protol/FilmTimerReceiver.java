/*
 * Maps the two actions broadcast by FilmService to work: the ticket refresh fetches tickets for
 * the stored city code, and the notify refresh posts TICKET_FILM_NOTIFY_652 on MsgCenter. Other
 * actions are only logged.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;

public class FilmTimerReceiver extends BroadcastReceiver {

	private static final String TAG = FilmTimerReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debugObjects(TAG, "FilmTimerReceiver On Receive: "  + intent.getAction());
		if (intent.getAction().equalsIgnoreCase("net.zenvotro.action.ACTION_SPECIAL_TICKET_REFRESH")){
			// A null callback means the result reaches the app only through SeckillApi's MsgCenter
			// post.
			SeckillApi.fetchTickets(null);
		}else if (intent.getAction().equalsIgnoreCase("net.zenvotro.action.ACTION_NOTIFY_REFRESH")){
			MsgCenter.post(MsgType.TICKET_FILM_NOTIFY_652);
		}
	}

}
