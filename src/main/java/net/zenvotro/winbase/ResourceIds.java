/*
 * Hands out Android resource IDs through small static getters grouped by resource kind: layouts,
 * view IDs, one drawable and strings. Each getter only reads one field of the R class in the same
 * package and returns it. So the class holds no state and needs no call order, and each value is
 * whatever the resource build assigned to that name.
 */
package net.zenvotro.winbase;

/**
 * 关于winbase里的资源ID的获取，以静态类的方式提供
 */
public class ResourceIds {
    /**
     * Layout IDs, to be passed wherever an inflater or setContentView expects a layout resource.
     */
    public static final class LayoutIds {

        public static int getDownloadProgressLayoutId() {
            return R.layout.winsdk_download_progress;
        }

        public static int getAliPayWapLayoutId() {
            return R.layout.winsdk_ali_pay_wap_layout;
        }

        public static int getWinToastLayoutId() {
            return R.layout.winsdk_win_toast_layout;
        }
    }

    /**
     * IDs of views inside layouts. A lookup such as findViewById with one of these only finds a
     * view when called on a hierarchy inflated from the layout that declares it.
     */
    public static final class ViewIds {
        // Layout:winsdk_download_progress
        public static int getIconId() {
            return R.id.icon;
        }

        // Layout:winsdk_download_progress
        public static int getProgressId() {
            return R.id.progress;
        }

        // Layout:winsdk_download_progress
        public static int getProgressTextId() {
            return R.id.progress_txt;
        }

        /**
         * Unlike the three getters above, this ID has no layout noted, so check which layout
         * declares webView1 before relying on it.
         */
        public static int getWebViewId() {
            return R.id.webView1;
        }
        
        /**
         * The two toast getters have no layout noted either; a lookup with them returns null on a
         * hierarchy whose layout lacks these IDs.
         */
        public static int getToastIconId() {
            return R.id.winsdk_toast_iv;
        }
        
        public static int getToastTextId() {
            return R.id.winsdk_toast_tv;
        }

    }

    /**
     * The single drawable getter returns the ic_launcher icon ID, so any caller showing it depends
     * on that drawable existing in the resources.
     */
    public static final class DrawableIds {
        public static int getLauncherIconId() {
            return R.drawable.ic_launcher;
        }
    }

    /**
     * String IDs, to be turned into text through a Context or Resources, for example
     * getString(id), before being shown.
     */
    public static final class StringIds {
        // 无外网
        public static int getSdkNoActiveNetworkStringId() {
            return R.string.sdk_no_active_network;
        }

        // 需要导航先!
        public static int getSdkNeedNaviFirstStringId() {
            return R.string.sdk_need_navi_first;
        }

        // 下载更新应用
        public static int getDownloadAppTickerId() {
            return R.string.download_app_ticker;
        }

        // 下载更新图片
        public static int getDownloadImgTickerId() {
            return R.string.download_img_ticker;
        }

        // 下载更新音频
        public static int getDownloadAudioTickerId() {
            return R.string.download_audio_ticker;
        }

        // 下载更新视频
        public static int getDownloadVideoTickerId() {
            return R.string.download_video_ticker;
        }

        // 下载更新附件
        public static int getDownloadOtherTickerId() {
            return R.string.download_other_ticker;
        }

        // 带参数的字串
        public static int getDownloadAppNowId() {
            return R.string.download_app_now;
        }
        
        public static int getAlertTitleId() {
            return R.string.alert_title;
        }
        
        public static int getBoxConnMsgId() {
            return R.string.box_conn_msg;
        }
        
        public static int getBoxConnMsg1Id() {
            return R.string.box_conn_msg1;
        }
        
        public static int getDisBoxMsg1Id() {
            return R.string.dis_box_msg1;
        }
        
        public static int getDisBoxMsg3Id() {
            return R.string.dis_box_msg3;
        }
        
        public static int getDisBoxMsg4Id() {
            return R.string.dis_box_msg4;
        }
        
        public static int getTimeoutMsg1Id() {
            return R.string.timeout_msg1;
        }
        
        public static int getTimeoutMsg3Id() {
            return R.string.timeout_msg3;
        }
        
        public static int getBoxSwitchMsgId() {
            return R.string.box_switch_msg;
        }
        
        public static int getBoxSwitchOkMsgId() {
            return R.string.box_switch_ok_msg;
        }
        
        public static int getBoxSwitchFailedMsgId() {
            return R.string.box_switch_failed_msg;
        }
        
        public static int getConfirmId() {
            return R.string.confirm;
        }
        
        public static int getCancelId() {
            return R.string.cancel;
        }
        
        public static int getPayRequestId() {
            return R.string.pay_request;
        }
        
        public static int getPayingId() {
            return R.string.paying;
        }
        
        public static int getInputPasswordId() {
            return R.string.input_password;
        }
        
        public static int getReminderTimeOutId() {
            return R.string.reminder_time_out;
        }
        
        public static int getActivateAppId() {
            return R.string.activate_app;
        }
        
        /**
         * The getter reads the resource named exsit_app, so that resource must keep this spelling
         * or this line no longer compiles.
         */
        public static int getExsitAppId() {
            return R.string.exsit_app;
        }
        
        public static int getSdkNetworkFailId() {
            return R.string.sdk_network_fail;
        }
    }
}
