/*
 * Four public string fields for a user record.
 */
package net.zenvotro.winbase.userinfo;

/**
 * 保存user、pid、ppid、name信息
 *
 */
public class UserInfo
{
    public String user;
    public String pid;
    public String ppid;
    public String name;

    /**
     * 重写toString方法，更方便打印信息
     */
    public String toString()
    {
    	// Unset fields print as "null", e.g. "user=null pid=null ppid=null name=null".
    	return "user=" + user + " pid=" + pid + " ppid=" + ppid + " name=" + name;
    }
}
