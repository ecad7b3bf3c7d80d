/*
 * Adds nothing to ViewPager.OnPageChangeListener; it only names that type.
 */
package net.zenvotro.component.widget;

import android.support.v4.view.ViewPager;

public interface PagerListener extends ViewPager.OnPageChangeListener
{
}
