/*
 * Backs a ListView whose rows are either ordinary items or section subheaders, each holding up to
 * four strings. Rows are only appended, through addItem or addSectionHeaderItem, and the positions
 * of header rows are kept in a sorted set. getItemViewType checks that set, and getView uses the
 * result to choose which of two layouts to inflate. Binding hides any TextView whose text is null
 * or empty, and every row is dimmed while the adapter is disabled. getView also collects the
 * direct TextView children of each row it builds, so callers can look them up by their displayed
 * text.
 */
package com.valnera.gxp.mobile.coreui.view.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.R;
import com.valnera.gxp.mobile.coreui.view.enumeration.ListItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * This is the list adapter for the lists with subheaders.
 * 
 */
public class SubheadersListAdapter extends BaseAdapter {
    /**
     * A View visibility constant applied to the radioButton of item rows only when they are
     * inflated; recycled rows keep their earlier setting, so set this before the list is first
     * drawn.
     */
    private int mHideRadioButton = View.VISIBLE;

    /**
     * Stored in each row's tag so a recycled row skips findViewById; subheader rows fill only the
     * first two fields and leave the others null.
     */
    public static class ViewHolder {
        public TextView textView1;
        public TextView textView2;
        public TextView textView3;
        public TextView textView4;
    }

    public static class ListData {
        String text1;
        String text2;
        String text3;
        String text4;

        @Override
        public boolean equals(Object object) {
            // text1 must be non-null and equal; text2 to text4 are compared only where this
            // object's value is non-null, so a null field here matches anything. For example {"A",
            // null} equals {"A", "B"}, but {"A", "B"} does not equal {"A", null}.
            boolean returnValue = true;

            if ((object != null) && (object instanceof ListData)) {
                ListData comparedListData = (ListData) object;

                if (this.text1 != null) {
                    returnValue = this.text1.equals(comparedListData.text1);
                } else {
                    returnValue = false;
                }

                if (returnValue && (this.text2 != null)) {
                    returnValue = this.text2.equals(comparedListData.text2);
                }

                if (returnValue && (this.text3 != null)) {
                    returnValue = this.text3.equals(comparedListData.text3);
                }

                if (returnValue && (this.text4 != null)) {
                    returnValue = this.text4.equals(comparedListData.text4);
                }
            } else {
                returnValue = false;
            }

            return returnValue;
        }
    }

    private ArrayList<ListData> mData = new ArrayList<ListData>();
    /**
     * Positions in mData that are subheaders; because rows are only appended, a recorded position
     * keeps pointing at the same row.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    private LayoutInflater mInflater;
    private int mResourceIdLayoutListItem;
    private int mResourceIdLayoutListSubheader;

    /**
     * Grows as rows are built and is never cleared, so it holds TextViews from every row layout
     * made so far.
     */
    private List<TextView> mTextViews = new ArrayList<TextView>();

    private boolean mEnabled = true;

    public SubheadersListAdapter(Context context, int resourceIdListItem, int resourceIdSubheaderListItem) {
        mResourceIdLayoutListItem = resourceIdListItem;
        mResourceIdLayoutListSubheader = resourceIdSubheaderListItem;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setHideRadioButton(int visibility) {
        mHideRadioButton = visibility;
    }

    public void addItem(final String text1, final String text2) {
        ListData listData = new ListData();
        listData.text1 = text1;
        listData.text2 = text2;
        mData.add(listData);
        notifyDataSetChanged();
    }

    public void addItem(final String text1, final String text2, final String text3, final String text4) {
        ListData listData = new ListData();
        listData.text1 = text1;
        listData.text2 = text2;
        listData.text3 = text3;
        listData.text4 = text4;
        mData.add(listData);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final String text1, final String text2) {
        ListData listData = new ListData();
        listData.text1 = text1;
        listData.text2 = text2;
        mData.add(listData);
        // The new row is last, so its index is size minus one: a third row added as a header
        // records position 2.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int returnValue = 0;

        if (sectionHeader.contains(position)) {
            // ListView expects view types from 0 to getViewTypeCount() minus one; only 0 and 1 are
            // returned here, so using a third type would also mean raising the count.
            returnValue = ListItemType.TYPE_SUBHEADER.getValue();
        } else {
            returnValue = ListItemType.TYPE_ITEM.getValue();
        }

        return returnValue;
    }

    @Override
    public int getViewTypeCount() {
        // We have two types of lists, normal and subheaders
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ListData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id.
        return position;
    }

    public List<TextView> getTextViews() {
        return mTextViews;
    }

    /**
     * Returns the first collected TextView whose current text contains the substring, in
     * collection order, or null if none does; since recycled views are rebound, that text may now
     * belong to a different row.
     */
    public TextView getTextViewByMatchingText(String textToMatch) {
        TextView textView = null;

        for (TextView v : mTextViews) {
            if ((v.getText() != null) && v.getText().toString().contains(textToMatch)) {
                textView = v;
                break;
            }
        }

        return textView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int rowType = getItemViewType(position);
        View view = convertView;
        ViewHolder holder;

        // ListView passes back only a convertView of the same view type, so a recycled view's tag
        // always holds the matching ViewHolder.
        if (view == null) {
            holder = new ViewHolder();

            switch (rowType) {
                case 0: // TYPE_ITEM
                    view = mInflater.inflate(mResourceIdLayoutListItem, null);
                    holder.textView1 = (TextView) view.findViewById(R.id.textItem1);
                    holder.textView2 = (TextView) view.findViewById(R.id.textItem2);
                    holder.textView3 = (TextView) view.findViewById(R.id.textItem3);
                    holder.textView4 = (TextView) view.findViewById(R.id.textItem4);

                    // "radioButton" may be hidden, see "setHideRadioButton"
                    RadioButton radioButton = (RadioButton) view.findViewById(R.id.radioButton);
                    if (radioButton != null) {
                        radioButton.setVisibility(mHideRadioButton);
                    }

                    break;
                case 1: // TYPE_SUBHEADER
                    view = mInflater.inflate(mResourceIdLayoutListSubheader, null);
                    holder.textView1 = (TextView) view.findViewById(R.id.textSubheader1);
                    holder.textView2 = (TextView) view.findViewById(R.id.textSubheader2);
                    break;
                default:
                    break;
            }

            // The view is still null here only for a row type other than 0 or 1.
            if (view != null) {
                view.setTag(holder);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ListData listData = mData.get(position);

        // All four fields are bound on every call; holder entries that are null, as on subheader
        // rows, are skipped inside updateTextView.
        updateTextView(holder.textView1, listData.text1);
        updateTextView(holder.textView2, listData.text2);
        updateTextView(holder.textView3, listData.text3);
        updateTextView(holder.textView4, listData.text4);

        // Only direct TextView children of a LinearLayout root are collected; each view is kept
        // once, however often its row is rebound.
        if (view instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) view;

            for (int index = 0; index < linearLayout.getChildCount(); ++index) {
                View child = linearLayout.getChildAt(index);

                if ((child instanceof TextView) && !mTextViews.contains(child)) {
                    mTextViews.add((TextView) child);
                }
            }
        }

        if (mEnabled) {
            view.setAlpha(1.0f);
        } else {
            view.setAlpha(.5f);
        }

        return view;
    }

    private void updateTextView(TextView textView, String text) {
        if (textView != null) {
            // GONE collapses the view's space, so a row with fewer strings becomes shorter instead
            // of showing blank lines.
            if ((text == null) || text.isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        // notifyDataSetChanged makes visible rows rebind, so the new alpha shows at once; only the
        // look changes, because this adapter does not override isEnabled.
        notifyDataSetChanged();
    }
}
