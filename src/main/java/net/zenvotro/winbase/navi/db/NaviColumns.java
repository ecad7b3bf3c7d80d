package net.zenvotro.winbase.navi.db;

import android.provider.BaseColumns;

/**
 * Column names double as JSON keys, since NaviManager.getNavi copies every column under its own
 * name into the object given to ServerConfig.parse. They must match the table built in
 * NaviDatabaseHelper.onCreate.
 */
public interface NaviColumns extends BaseColumns {

    public static final String COLUMNS[] = {
      _ID,
      // URL
      "url",
      // 平台类型
      "platform",
      // 平台版本
      "ver",
      // 登陆地址
      "login",
      // 消息推送地址
      "message",
      // 查询地址
      "query",
      // 上传地址
      "upload",
      // 长链接超时
      "longtimeout",
      // 短链接超时
      "shorttimeout",
      // 编码方式
      "encode",
      // 混淆字符串
      "salt",
      // 同步周期
      "sync",
      // 渠道版本号
      "smsr",
      // 登陆类型
      "logintype",
      // 二次导， cdn
      "suburls",
      // 二次导，分散因子
      "distfac",        
      // 配置版本号
      "dver",        
      // 分包版本号
      "nsmsr",      
      // 导航数据包信息
      "navSquare",
    };
}
