package com.valnera.gxp.mobile.coreui.view.enumeration;

/**
 * The groups that list items can belong to.
 * 
 */
public enum ListGroupType {
    /**
     * The two groups a SubheadersListItem can be assigned to.
     */
    GROUP_ONE,
    GROUP_TWO;
}
