/*
 * Singleton message listener that turns content-finish and share events into points dialogs and
 * point submissions. Each register/unregister pair adds or removes this instance for one MsgCenter
 * message type. Share-finish is registered only from the PDF dialog's share button. onMessage acts
 * on PDF notices, successful shares and finished Q&A, and every other type does nothing. Handlers
 * cast the message source to Activity or Context, so senders must pass the activity that should
 * host dialogs or be finished.
 */
package net.zenvotro.wincrm.frame.membermgr.points;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.zenvotro.component.libadapter.winshare.WinShareSDKHelper;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentmgr.activity.ContentMgrCore;

public class ShareNoticeHandler implements MsgListener {
    private Context appContext;
    
    private static ShareNoticeHandler instance;
    
    private ShareNoticeHandler(Context context) {
        appContext = AppContext.getContext();
    }
    
    public static synchronized ShareNoticeHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ShareNoticeHandler(context);
        }
        return instance;
    }
    
    /**
     * Callers can pass any Context: only activities are finished, and other contexts are left
     * alone.
     */
    private void finishIfActivity(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            activity.finish();
        }
    }
    
    public void registerPdfNotice() {
        MsgCenter.addListener(MsgType.PDF_NOTICE_MSG, this);
    }
    
    public void unregisterPdfNotice() {
        MsgCenter.removeListener(MsgType.PDF_NOTICE_MSG, this);
    }
    
    public void registerVideoFinish() {
        MsgCenter.addListener(MsgType.PLAYING_VIDEO_FINISH, this);
    }
    
    public void unregisterVideoFinish() {
        MsgCenter.removeListener(MsgType.PLAYING_VIDEO_FINISH, this);
    }
    
    public void registerPicNotice() {
        MsgCenter.addListener(MsgType.PIC_NOTICE_MSG, this);
    }
    
    public void unregisterPicNotice() {
        MsgCenter.removeListener(MsgType.PIC_NOTICE_MSG, this);
    }
    
    public void registerShareFinish() {
        MsgCenter.addListener(MsgType.FINISH_SHARE_ACTIVITY_BY_SUCCESS, this);
    }
    
    public void registerVideoPoint() {
        MsgCenter.addListener(MsgType.ADD_POINT_AFTER_FINISH_PLAYINGVIDEO, this); 
    }
    
    public void unregisterVideoPoint() {
        MsgCenter.removeListener(MsgType.ADD_POINT_AFTER_FINISH_PLAYINGVIDEO, this);
    }
    
    public void registerQaPoint() {
        MsgCenter.addListener(MsgType.ADD_POINT_AFTER_FINISH_QA, this);
    }
    
    public void unregisterQaPoint() {
        MsgCenter.removeListener(MsgType.ADD_POINT_AFTER_FINISH_QA, this);
    }
    
    @Override
    public void onMessage(final Object source, MsgType type,
            Object... args) {
        switch(type) {
        case PDF_NOTICE_MSG:
        {
            try {
                // parsePoints converts the cached points input. A null or non-numeric value
                // throws, and the notice is dropped with no dialog.
                MemberCache.getInstance(appContext).parsePoints();
            } catch (NumberFormatException e) {
                break;
            }
            String message = String.format(appContext.getString(R.string.share_to_point),
                    MemberCache.getInstance(appContext).getPoints());
            MessageOptions options = new MessageOptions();
            options.message = message;
            options.positiveCallback = new Runnable() {
                @Override
                public void run() {
                    // The positive button just closes the activity that sent the notice.
                    finishIfActivity((Activity)source);
                }
            };
            options.negativeText = appContext.getString(R.string.share_title);
            options.negativeCallback = new Runnable() {
                @Override
                public void run() {
                    // Because registration happens here, the share result message reaches this
                    // handler only after the user picks share.
                    registerShareFinish();
                    // The share text is the barcode stored under ContentMgrCore's simple class
                    // name, or the videoshare string when none is stored.
                    String barCode = TempData.getString(ContentMgrCore.class.getSimpleName());
                    WinShareSDKHelper.startShare((Activity)source, barCode == null ? ((Activity)source).getString(R.string.videoshare) : barCode);
                }
            };
            DialogFactory.createMessageDialog((Activity)source, options);
            break;
        }
        case FINISH_SHARE_ACTIVITY_BY_SUCCESS:
        {
            // Setting SHARE first makes getItemId read the stored "itemid" instead of the video
            // id.
            PointSubmitter.setSource(PointSubmitter.PointSource.SHARE);
            // This is sent before the source check, so the Q&A finish message goes out even when
            // no source came with the message.
            MsgCenter.send(this, MsgType.FINISH_QA_ACTIVITY_AFTER_SHARE_SUCCESS, true);
            if (source != null) {
                finishIfActivity((Context)source);
                // The activity just asked to finish is still used as the context for the
                // submission's cache lookups and broadcasts.
                new PointSubmitter().submitPoint((Context)source);
            }
            break;
        }
        case ADD_POINT_AFTER_FINISH_QA:
        {
            PointSubmitter.setSource(PointSubmitter.PointSource.SHARE);
            new PointSubmitter().submitPoint((Context)source);
            // The dialog shows the cached total right after submitPoint returns, regardless of how
            // the request turns out.
            String message = String.format(appContext.getString(R.string.share_success),
                    MemberCache.getInstance(appContext).getPointsTotal());
            OneButtonOptions options = new OneButtonOptions();
            options.message = message;
            // Dismissing the dialog locally broadcasts "FINISH_QA_ACTIVITY" to whichever receiver
            // listens for it.
            options.dismissCallback = new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(appContext)
                    .sendBroadcast(new Intent("FINISH_QA_ACTIVITY"));
                }
            };
            DialogFactory.createOneButtonDialog((Activity)source, options);
            break;
        }
        default:
            break;
        }
    }
    
}
