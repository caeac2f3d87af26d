/*
 * Row kinds for list items, each carrying a fixed int code; SubheadersListAdapter uses codes 0 and
 * 1 as its view types.
 */
package com.valnera.gxp.mobile.coreui.view.enumeration;

public enum ListItemType {
    TYPE_ITEM(0), TYPE_SUBHEADER(1), TYPE_ITEM_2_TEXTVIEWS_WITH_TOGGLE(2);

    private final int value;

    private ListItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
