/*
 * Gives both scroll callbacks empty defaults, leaving onPageSelected as the single abstract
 * method, so a lambda can implement this listener.
 */
package com.lorrenix.proapp.helpers;

import androidx.viewpager.widget.ViewPager;

public interface SimpleOnPageChangeListener extends ViewPager.OnPageChangeListener {

    @Override
    default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // not used
    }

    @Override
    default void onPageScrollStateChanged(int state) {
        // not used
    }
}
