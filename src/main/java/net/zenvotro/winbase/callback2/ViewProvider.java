package net.zenvotro.winbase.callback2;

import android.view.View;

/**视图的提供者
 */
public interface ViewProvider {
    
    /**返回View
     */
    View getView();
}
