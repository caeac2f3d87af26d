/*
 * Builds a ViewPager of tutorial images with a row of dot indicators below it. initializeViews
 * fills mListOfItems with 1..N, where N is the size of the phone drawable list, and only its size
 * is used as the page count. The adapter takes the wide-screen flag from the host
 * TutorialActivity. setUiPageViewController creates one dot per page, and the dots array and count
 * are then handed to TutorialPageChangeListener.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.TutorialActivity;
import com.valnera.gxp.mobile.onscene.view.listener.TutorialPageChangeListener;

import java.util.ArrayList;

public class TutorialFragment extends Fragment
{
    private ViewPager mViewPager;
    private LinearLayout mDotsLayout;
    private TutorialPagerAdapter mTutorialPagerAdapter;
    private TextView[] mDots;
    /**
     * Equals the adapter's page count once setUiPageViewController has run.
     */
    private int mDotsCount;

    private ArrayList<Integer> mListOfItems;

    private void initializeViews(final View rootViewLayout)
    {
        mViewPager = rootViewLayout.findViewById(R.id.viewPager);

        // The phone list's size is used even in wide-screen mode; both drawable lists hold ten
        // entries, so the page count is ten either way.
        int howManyDrawableItems = TutorialPagerAdapter.mPhoneDrawableIds.size();
//        Since TutorialPagerAdapter doesn't use List<Integer> of Drawable Item IDs,
//        an otherwise unused List<Integer> defines the number of items in TutorialPagerAdapter.
        mListOfItems = new ArrayList<>();

        for (int i = 1; i <= howManyDrawableItems; i++) {
            mListOfItems.add(Integer.valueOf(i));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View rootViewLayout = inflater.inflate(R.layout.fragment_tutorial, container, false);
        initializeViews(rootViewLayout);
        setViewPagerItemsWithAdapter(rootViewLayout);

        return rootViewLayout;
    }

    private void setViewPagerItemsWithAdapter(final View rootViewLayout)
    {
        final Activity activity = getActivity();
        // The fragment must be hosted by TutorialActivity; the cast throws ClassCastException
        // under any other activity.
        boolean isWideScreen = ((TutorialActivity) getActivity()).isWideScreen();

        mTutorialPagerAdapter = new TutorialPagerAdapter(activity, R.layout.tutorial_page_item, R.id.pageImage, mListOfItems, isWideScreen);
        mViewPager.setAdapter(mTutorialPagerAdapter);
        mViewPager.setCurrentItem(0);
        // Must run before the listener is created, because it creates mDots and sets mDotsCount,
        // which the listener receives.
        setUiPageViewController(rootViewLayout);

        final TutorialPageChangeListener tutorialPageChangeListener = new TutorialPageChangeListener(activity, mDotsCount, mDots);
        mViewPager.setOnPageChangeListener(tutorialPageChangeListener);
    }

    private void setUiPageViewController(final View rootView)
    {
        mDotsLayout = rootView.findViewById(R.id.viewPagerCountDots);
        // Taken from the adapter's getCount, so it equals the size of mListOfItems.
        mDotsCount = mTutorialPagerAdapter.getCount();
        mDots = new TextView[mDotsCount];

        for (int i = 0; i < mDotsCount; i++) {
            mDots[i] = new TextView(rootView.getContext());
            mDots[i].setText(Html.fromHtml(getString(R.string.dot_from_html)));
// TODO: Get real dimensions for TextView
            mDots[i].setTextSize(40);
            mDots[i].setTextColor(getResources().getColor(R.color.gray));

            mDotsLayout.addView(mDots[i]);
        }
        // Page 0 is shown first, so its dot starts highlighted; this needs at least one page, or
        // indexing the empty array throws.
        mDots[0].setTextColor(getResources().getColor(R.color.blue));
    }
}
