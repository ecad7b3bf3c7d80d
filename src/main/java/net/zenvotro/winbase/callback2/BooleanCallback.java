package net.zenvotro.winbase.callback2;

/**带结果和提示语的回调
 */
public interface BooleanCallback {
    
    /**业务完成，msg为业务完成提示
     * @param ret 成功或失败
     * @param msg 提示语
     */
    void onComplete(boolean ret, String msg);
}
