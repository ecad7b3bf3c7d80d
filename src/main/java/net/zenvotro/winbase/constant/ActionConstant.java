/*
 * Collects fixed intent action strings, each starting with "net.zenvotro.action.", that senders
 * and receivers share by referencing these fields. ActionNames builds some of its actions from the
 * package name at run time, but these stay the same whatever package the app is installed under.
 */
package net.zenvotro.winbase.constant;

import net.zenvotro.winbase.base.BaseConstant;

public class ActionConstant extends BaseConstant {
    /**
     * The value ends in RESOURCE_UPDATE, not UPDATE_ACTION, so a search of logs or manifests for
     * this action needs the value rather than the field name.
     */
    public final static String UPDATE_ACTION = "net.zenvotro.action.RESOURCE_UPDATE";
    /**
     * Name and value do not match here or on the next line. Intent filters match the value string,
     * so renaming the field changes nothing at run time, while changing the value does.
     */
    public final static String ACTION_NOTIFY_652 = "net.zenvotro.action.ACTION_NOTIFY_REFRESH";
    public final static String ACTION_REQ_652 = "net.zenvotro.action.ACTION_SPECIAL_TICKET_REFRESH";
    public final static String ACTION_BA_ANIMATION = "net.zenvotro.action.BA_ANIMATION";
    public final static String ACTION_BA_UPDATE_SCORE = "net.zenvotro.action.BA_UPDATE_SCORE";
    public final static String ACTION_BA_UPDATE_COMPLETE = "net.zenvotro.action.BA_UPDATE_COMPLETE";
    /**
     * ActionNames.getActionName returns this value.
     */
    public final static String ACTION_FOR_ACTION = "net.zenvotro.action.ACTION_ACTION";
    public final static String ACTION_SHOW_PAGE = "net.zenvotro.action.ACTION_SHOW_PAGE";
    public final static String ACTION_SHOW_LEFTTAB = "net.zenvotro.action.ACTION_SHOW_LEFTTAB";
    public final static String ACTION_SHOW_HOME = "net.zenvotro.action.ACTION_SHOW_HOME";
    public final static String ACTION_MEMBER_PREORDER = "net.zenvotro.action.ACTION_MEMBER_PREORDER";
    public final static String ACTION_PREORDER_FINISH = "net.zenvotro.action.ACTION_PREORDER_FINISH";
    public final static String ACTION_SYNC = "net.zenvotro.action.ACTION_SYNC";
    public static final String ACTION_MEMBER_REMOVE = "net.zenvotro.action.ACTION_MEMBER_REMOVE";
    public static final String ACTION_NEWS_FILTER = "net.zenvotro.action.ACTION_NEWS_FILTER";
    public static final String ACTION_SEND_EVENT = "net.zenvotro.action.ACTION_SEND_EVENT";

    public static final String ACTION_DELIVER_EVENT = "net.zenvotro.action.ACTION_DELIVER_EVENT";

    public static final String ACTION_UNZIP_PKG = "net.zenvotro.action.ACTION_UNZIP_PKG";

    /**
     * The value ends in ACTION_RES_DOWNLOADED, and the one at ACTION_DOWNLOAD_FINISHED ends in
     * ACTION_DOWNLOAD_DONE, so neither can be found by searching for the field name.
     */
    public static final String ACTION_RESOURCE_DOWNLOAD = "net.zenvotro.action.ACTION_RES_DOWNLOADED";
    public static final String ACTION_DOWNLOAD_SERVICE = "net.zenvotro.action.ACTION_DOWNLOAD_SERVICE";
    public static final String ACTION_NEW_DOWNLOAD = "net.zenvotro.action.ACTION_NEW_DOWNLOAD";
    public static final String ACTION_DEL_DOWNLOAD = "net.zenvotro.action.ACTION_DEL_DOWNLOAD";
    public static final String ACTION_DOWNLOAD_FINISHED = "net.zenvotro.action.ACTION_DOWNLOAD_DONE";
    public static final String ACTION_TIME_DOWNLOAD = "net.zenvotro.action.TIME_DOWNLOAD";
    public static final String ACTION_START_DEBUG_ACTIVITY = "net.zenvotro.action.START_DEBUG_ACTIVITY";
    public static final String ACTION_START_DOWNLOAD_ACTIVITY = "net.zenvotro.action.START_DOWNLOAD_ACTIVITY";
    public static final String ACTION_RES_START_UPDATE = "net.zenvotro.action.ACTION_RES_START_UPDATE";
    /**
     * ActionNames.getInitDoneAction returns this value.
     */
    public static final String ACTION_INIT_DONE = "net.zenvotro.action.ACTION_INIT_DONE";
    public static final String ACTION_FORCE_LOGOUT = "net.zenvotro.action.ACTION_FORCE_LOGOUT";
}
