package net.zenvotro.winbase.callback2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**抽象常见的Activity生命周期调用
 */
public interface LifecycleCallback {
    
    /**伴随activity的onCreate
     * @param activity 所在的activity
     * @param data activity的onCreate传入的数据
     */
    void onCreate(Activity activity, Bundle data);
    
    /**伴随Activity的onDestroy
     */
    void onDestroy();
    
    /**Activity的onResume
     */
    void onResume();
    
    /**Activity的onPause
     */
    void onPause();
    
    /**Activity的onStart
     */
    void onStart();
    
    /**Activity的onStop
     */
    void onStop();
    
    /**是否需要登录
     */
    boolean needsLogin();

    /**刷新
     */
    void onRefresh();
    
    /**获取内容
     */
    View getContentView();
    
    /**Activity的onActivityResult
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
