package net.zenvotro.component.libadapter.winchat;

/**
 * 联系人最后一条聊天信息
 */
public class LastContactInfo {
}
