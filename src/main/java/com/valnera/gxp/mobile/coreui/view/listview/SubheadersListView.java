/*
 * Abstract ListView that turns a subclass-supplied list of SubheadersListItem into a
 * SubheadersListAdapter. Subclasses provide the two row layouts and fill mListItems in
 * initializeList. buildMenu calls initializeList only when the list is null or empty, resolves
 * each item's texts, and adds it as an item or subheader row before setting the adapter.
 * getListItem checks the index against the list, logging and returning null instead of throwing.
 */
package com.valnera.gxp.mobile.coreui.view.listview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

import java.util.List;

/**
 * This is the view for a list with a subheader.
 * 
 */
public abstract class SubheadersListView extends ListView {
    /*
     * debugging support
     */
    private static final String LOG_TAG = SubheadersListView.class.getSimpleName();

    /**
     * Filled by initializeList and iterated by buildMenu straight after, so initializeList must
     * leave it non-null. An index here matches the adapter position only while every item is
     * TYPE_ITEM or TYPE_SUBHEADER, because other kinds add no row.
     */
    protected List<SubheadersListItem> mListItems;

    public SubheadersListView(Context context) {
        super(context);
    }

    public SubheadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubheadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SubheadersListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract int getResourceIdLayoutListItem();

    protected abstract int getResourceIdLayoutListSubheader();

    protected abstract void initializeList();

    public void buildMenu(Context context) {
        // A second buildMenu call reuses the existing items and builds a fresh adapter from them
        // without reinitializing.
        if ((mListItems == null) || mListItems.isEmpty()) {
            initializeList();
        }

        SubheadersListAdapter adapter =
                new SubheadersListAdapter(context, getResourceIdLayoutListItem(), getResourceIdLayoutListSubheader());
        Resources resources = context.getResources();

        for (SubheadersListItem item : mListItems) {
            // Unlike the description, this lookup is not guarded, so every item needs a valid name
            // resource id.
            String text1 = resources.getString(item.getNameResourceId());
            String text2 = extractDescriptionText(item, resources);

            // TYPE_ITEM_2_TEXTVIEWS_WITH_TOGGLE falls to the default branch and produces no row.
            switch (item.getListItemType()) {
                case TYPE_ITEM:
                    adapter.addItem(text1, text2);
                    break;
                case TYPE_SUBHEADER:
                    adapter.addSectionHeaderItem(text1, text2);
                    break;
                default:
                    break;
            }
        }

        setAdapter(adapter);
    }

    private String extractDescriptionText(SubheadersListItem item, Resources resources) {
        String text2 = "";

        // Some (special) list items don't have a description
        if (item != null) {
            text2 = item.getDescription();

            // A non-empty description string wins; the resource id is tried only as a fallback and
            // only when positive. With a null string and id 0, text2 stays null and the adapter
            // hides the second TextView.
            if (((text2 == null) || text2.isEmpty()) && (item.getDescriptionResourceId() > 0)) {
                try {
                    text2 = resources.getString(item.getDescriptionResourceId());
                } catch (Resources.NotFoundException e) {
                    // Description text will be blank
                    text2 = "";
                }
            }
        }

        return text2;
    }

    public SubheadersListItem getListItem(int index) {
        SubheadersListItem listItem = null;

        List<SubheadersListItem> items = getListItems();

        if ((items != null) && !items.isEmpty()) {
            // The index must be below the list size; a larger one is logged and null is returned.
            if (index < items.size()) {
                listItem = items.get(index);

                if (listItem == null) {
                    Log.e(LOG_TAG, "Invalid SubheadersListItem at position " + index);
                }
            } else {
                Log.e(LOG_TAG, "Invalid position " + index + " for list of " + items.size() + " items");
            }
        } else {
            Log.e(LOG_TAG, "List<SubheadersListItem> not initialized");
        }

        return listItem;
    }

    public List<SubheadersListItem> getListItems() {
        return mListItems;
    }
}
