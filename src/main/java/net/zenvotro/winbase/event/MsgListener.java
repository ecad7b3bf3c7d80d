package net.zenvotro.winbase.event;

/**
 * 消息监听器接口
 * 
 *
 */
public interface MsgListener
{
	/**
	 * sender 发送消息的对象引用
	 * type 消息类型
	 * args 消息参数
	 */
	public void onMessage(Object sender, MsgType type, Object ... args);

}
