package net.zenvotro.winbase.sms;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.SmsSender;

public class ActiveSmsSender {
    private static final String TAG = ActiveSmsSender.class.getSimpleName();

    private static String sentStatusKey;

    private Context context = null;

    public ActiveSmsSender(Context context){
        this.context = context;
        sentStatusKey = AppContext.getKeyPrefix() + "_sms_send_status";
    }

    public synchronized void sendActiveSms(){
        String sendStatus = Preferences.getString(context, sentStatusKey);
        boolean sent = !TextUtils.isEmpty(sendStatus) && "1".equals(sendStatus);
        if(sent){
            Logger.debug(TAG, "sent before, won't send active sms again");
        }else{
            String smsServerNum = ChannelConfig.getInstance(context).getSmsServerNumber();
            if(TextUtils.isEmpty(smsServerNum)){
                Logger.debug(TAG, "sms server is empty, won't send active sms");
            }else{
                String svnId = ConfigProperties.getInstance().getProperty("");
                if(!TextUtils.isEmpty(svnId) && !"local_build".equals(svnId)){
                    if(!TextUtils.isEmpty(AppContext.getUniqueImsi())){
                        try {
                            SmsSender.sendSms(AppContext.getUniqueImsi(), context, smsServerNum);
                            Preferences.putString(context, sentStatusKey, "");
                        } catch (Exception e) {
                            Logger.debug(TAG, e.getMessage());
                        }
                    }
                }else{
                    Logger.debug(TAG, "svn id is null or local_build, won't send active sms");
                }
            }
        }

    }

}
