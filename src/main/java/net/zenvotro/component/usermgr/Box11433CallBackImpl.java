package net.zenvotro.component.usermgr;

import java.util.ArrayList;

import net.zenvotro.component.protocol.account.StatReportRequest;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.broadcast.CycleNotify.CycleTask;
import net.zenvotro.winbase.stat.event.StatBaseEvent;

/**
 * The cycle task that DownloadService schedules in the colar flavour (CycleAlarm, by class name):
 * each time the alarm fires it reports the device and app to the Wi-Fi box (11433).
 */
public class Box11433CallBackImpl extends StatReportRequest implements CycleTask {

    public Box11433CallBackImpl() {
        super();
        mContext = AppContext.getContext();
        events = new ArrayList<StatBaseEvent>();
    }

    @Override
    public void run() {
        sendAsync();
    }
}
