/*
 * Message keys used by MsgCenter and MsgDispatcher: listeners register under a constant, and a
 * dispatch reaches only the listeners of that exact constant. Debug logging prints the constant's
 * name(), so renaming a constant changes both the key and the log text.
 */
package net.zenvotro.winbase.event;

public enum MsgType {

	//POI模块
	SELECT_CITY_BY_ID,                      //通知选定城市
	// 账号相关
	MSG_LOGOUT,														// 退出登录
	MSG_LOGOUT_AND_FINISH_MAINTAB,    //退出登录,并关闭mainTab页面
	MSG_LOGIN,														// 登录
	// 网络相关
	MSG_NETWORK_CONNECTED,							// 网络连接成功
	MSG_PROTOCOL_385_RESULT,
	MSG_PROTOCOL_354_RESULT,
	MSG_PROTOCOL_386_RESULT,
	TICKET_FILM_UPDATED_652,
	TICKET_FILM_NOTIFY_652,
	CINEMA_UPDATED_651,
	
	POI_CITY_SELECTED,
	POI_ROUTE,
	//点餐相关
	PRE_ORDER_EDIT_SUCCESS,							//预定成功,通知刷新预定列表
	PRE_ORDER_LIST_OPEN,								//跳转到预定列表页面
	LOCATION_UPDATED,                   //定位成功到此状态
	//退出客户端
	EXIT_APP,                           //退出客户端
	AMS_INPUT_PHONE_END,   //输入手机号码结束通知
	PDF_NOTICE_MSG,                     //PDF的通知栏消息通知
	PLAYING_VIDEO_FINISH,
	PIC_NOTICE_MSG,                     //图片设定通知栏消息通知
	/**
	 * ShareCallback.onShareResult takes a MsgType as its result, so share outcomes are reported
	 * with these constants.
	 */
	SHARE_SUCCESS,  //分享成功
	FINISH_SHARE_ACTIVITY_BY_SUCCESS,
	SHARE_FAILED,//分享失败
	FINISH_QA_ACTIVITY,
	FINISH_QA_ACTIVITY_AFTER_SHARE_SUCCESS,
	ADD_POINT_AFTER_FINISH_PLAYINGVIDEO,
	FINISH_SHARE_ACTIVITY,
	ADD_POINT_AFTER_FINISH_QA,
	FINISH_SHARE_ACTIVITY_BY_CANCEL,
	SINA_AUTH_NOTICE_MSG,
	IMG_SETTING_SUCESS,       //照片设置接口回调
	SHOPPING_CART_COUNT,                // 购物车的商品数变化
    // 个人信息模块相关
    USER_INFO_CHANGED,                  // 用户个人信息改变
    WECHAT_UNINSTALL,
    QUIT_CREATE_STORY,           //退出编辑
    REFLESH_GROWPAGE_LISTVIEW,
    CHAT_INCOME_NEW_MESSAGE,
    CHAT_CONVERSATION_CLOSED,
    MSG_BOX_NOTIFY,
    EMPLOYER_CHANGED,
    NEW_MSG_COMMING,
    MSG_ACTIVITY_OPENED,
    GET_CITY_CODE,
    GET_NAVI_COMPLETE,//获取导航
    NEW_ARTICLE,
}
