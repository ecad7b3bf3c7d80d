/*
 * Interface that receives a click on a view, given the clicked view.
 */
package net.zenvotro.component.naviengine;

import android.view.View;

public interface NaviViewListener {
    public void onClick(View view);
}
