/*
 * Holds two public string fields, first and second, without behavior.
 */
package net.zenvotro.wincrm.frame.document;

/**
 * 字符串保存类
 */
public class StringPair {
    
    public String first;    // 第一个数值
    public String second;   // 第二个数值
}
