package com.valnera.gxp.mobile.onscene.view.listener;

import android.content.Context;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valnera.gxp.mobile.onscene.R;

/**
 * Update the text view that represents the dots under ViewPager in the Help
 * Tutorial when the selected page changes.
 *
 */
public class TutorialPageChangeListener implements ViewPager.OnPageChangeListener {

    /**
     * Application Context to aid resource access.
     */
    private Context mContext;

    /**
     * The number of dots to show under ViewPager - one for each page
     */
    private int mDotsCount;

    /**
     * An array of Text Views to use to show an icon for each dot under
     * ViewPager - one for each page
     */
    private TextView[] mDots;

    /**
     * Initialise Member variable.
     *
     * @param context
     *            Application Context to aid resource access.
     *
     * @param dotsCount
     *            The number of dots to show under ViewPager - one for each page
     * @param dots
     *            An array of Text Views to use to show an icon for each dot
     */

    public TutorialPageChangeListener(final Context context,
            final Integer dotsCount, final TextView[] dots) {
        // Unboxing a null dotsCount throws NullPointerException. dotsCount must not exceed
        // dots.length.
        mContext = context;
        mDotsCount = dotsCount;
        mDots = dots;
    }

    @Override
    public void onPageScrollStateChanged(final int page) {

    }

    @Override
    public void onPageScrolled(final int position,
            final float positionOffset, final int positionOffsetPx) {
    }

    @Override
    public void onPageSelected(final int position) {
        // Every dot is reset to gray, then the selected one turns blue. position must be a valid
        // index into mDots.
        for (int i = 0; i < mDotsCount; i++) {
            mDots[i].setTextColor(mContext.getResources().getColor(
                    R.color.gray));
        }
        mDots[position].setTextColor(mContext.getResources().getColor(
                R.color.blue));
    }
}
