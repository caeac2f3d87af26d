/*
 * Image button that holds a sort direction and shows a matching icon. The state starts as NONE.
 * toggleSortType moves it to ASC or DESC, and updateSourceImage draws it. Neither toggleSortType
 * nor setSortType redraws the button, so callers must call updateSourceImage after changing the
 * state.
 */
package com.valnera.gxp.mobile.onscene.view.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.view.enumeration.SortType;

public class SortButton extends ImageButton {

    public static final SortType DEFAULT_SORT_TYPE = SortType.ASC;
    /**
     * Starts unsorted, so updateSourceImage shows the neutral sort icon until a direction is
     * chosen.
     */
    private SortType mSortType = SortType.NONE;

    public SortButton(Context context) {
        super(context);
    }

    public SortButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SortButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SortButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    public SortType getSortType() {
        return mSortType;
    }

    public void setSortType(SortType sortType) {
        mSortType = sortType;
    }

    /**
     * NONE and DESC both lead to ASC and ASC leads to DESC, so the first press always sorts
     * ascending. The new value is returned so the caller can sort without reading it back.
     */
    public SortType toggleSortType() {
        switch (mSortType) {
            case NONE:
            case DESC:
                mSortType = SortType.ASC;
                break;
            case ASC:
                mSortType = SortType.DESC;
                break;
            default:
                // ignore
                break;
        }

        return mSortType;
    }

    /**
     * DESC and ASC get their own arrows; NONE and any other value fall back to the neutral sort
     * drawable.
     */
    public void updateSourceImage() {
        int sourceId;
        switch (mSortType) {
            case DESC:
                sourceId = R.drawable.sort_desc;
                break;
            case ASC:
                sourceId = R.drawable.sort_asc;
                break;
            default:
                sourceId = R.drawable.sort;
                break;
        }

        setImageResource(sourceId);
    }
}
