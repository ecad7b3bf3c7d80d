package net.zenvotro.winbase.callback2;

import android.view.View;

/**视图事件回调
 */
public interface ViewCallback {
    
    /**事件触发
     * @param view 触发事件的视图
     * @param data 附加数据
     */
    void onEvent(View view, Object data);
}
