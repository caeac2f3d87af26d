/*
 * Supplies ViewPager pages, each inflated from a layout whose ImageView shows a tablet or phone
 * tutorial drawable for its position. The page count comes from the size of the items list, not
 * from the drawable lists. getImageSourceIdByPosition returns 0 for any position outside the
 * chosen list. Each page view is added to the container in instantiateItem and removed in
 * destroyItem. The view itself is the key object, so isViewFromObject compares by identity.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.valnera.gxp.mobile.onscene.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialPagerAdapter extends PagerAdapter
{

    // Since we can use different image Ids for wide or narrow screens, we have to have two different Id - lists
    protected static List<Integer> mTabletDrawableIds = new ArrayList<Integer>()
    {{
        add(Integer.valueOf(R.drawable.tutorial_tablet_1));
        add(Integer.valueOf(R.drawable.tutorial_tablet_2));
        add(Integer.valueOf(R.drawable.tutorial_tablet_3));
        add(Integer.valueOf(R.drawable.tutorial_tablet_4));
        add(Integer.valueOf(R.drawable.tutorial_tablet_5));
        add(Integer.valueOf(R.drawable.tutorial_tablet_6));
        add(Integer.valueOf(R.drawable.tutorial_tablet_7));
        add(Integer.valueOf(R.drawable.tutorial_tablet_8));
        add(Integer.valueOf(R.drawable.tutorial_tablet_9));
        add(Integer.valueOf(R.drawable.tutorial_tablet_10));
    }};
    protected static List<Integer> mPhoneDrawableIds = new ArrayList<Integer>()
    {{
        add(Integer.valueOf(R.drawable.tutorial_phone_1));
        add(Integer.valueOf(R.drawable.tutorial_phone_2));
        add(Integer.valueOf(R.drawable.tutorial_phone_3));
        add(Integer.valueOf(R.drawable.tutorial_phone_4));
        add(Integer.valueOf(R.drawable.tutorial_phone_5));
        add(Integer.valueOf(R.drawable.tutorial_phone_6));
        add(Integer.valueOf(R.drawable.tutorial_phone_7));
        add(Integer.valueOf(R.drawable.tutorial_phone_8));
        add(Integer.valueOf(R.drawable.tutorial_phone_9));
        add(Integer.valueOf(R.drawable.tutorial_phone_10));
    }};
    private LayoutInflater mLayoutInflater;
    private int mResourceIdTutorialPage;
    private int mResourceIdPageImage;
    /**
     * Only its size is used, as the page count; its values are never read.
     */
    private ArrayList<Integer> mItems;
    private boolean mIsWideScreen;

    /**
     * The parameter shares the field's name, so the field must be assigned through "this.".
     */
    public TutorialPagerAdapter(final Context context, final int itemResourceId, final int pageImageResourceId, final ArrayList<Integer> items, final boolean mIsWideScreen)
    {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResourceIdTutorialPage = itemResourceId;
        mResourceIdPageImage = pageImageResourceId;
        mItems = items;
        this.mIsWideScreen = mIsWideScreen;
    }

    /**
     * Picks the list by the wide-screen flag and returns the entry at position. For example,
     * position 3 on a wide screen gives tutorial_tablet_4. Position 10 or -1 falls outside either
     * ten-entry list and returns 0.
     */
    private int getImageSourceIdByPosition(final int position)
    {
        if (position >= 0) {
            if (mIsWideScreen) {
                if (position < mTabletDrawableIds.size()) {
                    return mTabletDrawableIds.get(position).intValue();
                }
            } else {
                if (position < mPhoneDrawableIds.size()) {
                    return mPhoneDrawableIds.get(position).intValue();
                }
            }
        }

        return 0;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position)
    {
        // attachToRoot is false because the view is added to the container explicitly below, as
        // PagerAdapter expects instantiateItem to do.
        final View itemView = mLayoutInflater.inflate(mResourceIdTutorialPage, container, false);

        final ImageView imageTutorialPage = itemView.findViewById(mResourceIdPageImage);
        imageTutorialPage.setImageResource(getImageSourceIdByPosition(position));

        container.addView(itemView);

        return itemView;
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    public boolean getWidescreen()
    {
        return mIsWideScreen;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object obj)
    {
        // Removes exactly the view that instantiateItem returned as the key for this position.
        container.removeView((View) obj);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object o)
    {
        return view == o;
    }
}
