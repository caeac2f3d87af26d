package com.valnera.gxp.mobile.onscene.view.enumeration;

/**
 * Enumeration of sort types. Defines possible values for sort requests.
 */
public enum SortType {

    /**
     * Ascending direction.
     */
    ASC,

    /**
     * Descending direction.
     */
    DESC,

    /**
     * No sort set.
     */
    NONE

}
