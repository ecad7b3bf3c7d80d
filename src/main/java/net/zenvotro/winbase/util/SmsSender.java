/*
 * Sends one text to each receiver. When the text is longer than 70 characters, it is split with
 * divideMessage and every part is sent separately. Each receiver gets its own send PendingIntent
 * carrying its number as "phone", while all sends share one delivery PendingIntent.
 */
package net.zenvotro.winbase.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class SmsSender {
	public static void sendSms(String message, Context ctx, String ...receivers) {
		SmsManager smsManager = SmsManager.getDefault();
		
		Intent deliverIntent = new Intent("net.zenvotro.winmdm.receiver.SMSReceiver.RECEIVER_RECEIVER");
		PendingIntent deliverPI = PendingIntent.getBroadcast(ctx, 0, deliverIntent, 0);
		
		if(message.length() > 70) {
			ArrayList<String> msgs = smsManager.divideMessage(message);
			
			for(int i = 0; i < receivers.length; i++) {
				Intent sendIntent = new Intent("net.zenvotro.winmdm.receiver.SMSReceiver.SEND_RECEIVER");
				sendIntent.putExtra("phone", receivers[i]);
				// Extras do not make PendingIntents distinct, so request code i keeps one
				// receiver's intent from being reused for another.
				PendingIntent sendPI = PendingIntent.getBroadcast(ctx, i, sendIntent, 0);
				for(String msg : msgs) {
					smsManager.sendTextMessage(receivers[i], null, msg, sendPI, deliverPI);
				}
			}
		} else {
			for(int i = 0; i < receivers.length; i++) {
				Intent sendIntent = new Intent("net.zenvotro.winmdm.receiver.SMSReceiver.SEND_RECEIVER");
				sendIntent.putExtra("phone", receivers[i]);
				PendingIntent sendPI = PendingIntent.getBroadcast(ctx, i, sendIntent, 0);
				smsManager.sendTextMessage(receivers[i], null, message, sendPI, deliverPI);
			}
		}
    }
}
