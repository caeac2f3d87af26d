package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

/**
 * This is the DatasetQueryParams Bean, holding the parameters of a dataset query.
 *
 */
public class DatasetQueryParams {

    /**
     * Starts at -1 so an unset limit reads as no limit. Any other value, including 0 and other
     * negatives, is stored without a check.
     */
    private int mQueryLimit = -1;
    private String mQueryLanguage;
    private String mQuerySearchString;
    private String mQuerySelectionFields;

    /**
     * Gets the query language.
     *
     * @return the query language
     */
    public String getQueryLanguage() {
        return mQueryLanguage;
    }

    /**
     * Sets the query language.
     *
     * @param queryLanguage
     *            the query language
     */
    public void setQueryLanguage(final String queryLanguage) {
        this.mQueryLanguage = queryLanguage;
    }

    /**
     * Gets the query limit.
     *
     * @return the query limit. A value of -1 means no limit has been placed
     */
    public int getQueryLimit() {
        return mQueryLimit;
    }

    /**
     * Sets the query limit.
     * <p>
     * To set no limit on the search specify -1.
     *
     * @param queryLimit
     *            the query limit: number of datasets to be returned in the queryResult. Default to -1
     */
    public void setQueryLimit(final int queryLimit) {
        this.mQueryLimit = queryLimit;
    }

    /**
     * Gets the query search string.
     *
     * @return the query search string
     */
    public String getQuerySearchString() {
        return mQuerySearchString;
    }

    /**
     * Sets the query search string.
     *
     * @param querySearchString
     *            the query search string
     */
    public void setQuerySearchString(final String querySearchString) {
        this.mQuerySearchString = querySearchString;
    }

    /**
     * Gets the query selection fields.
     *
     * @return the query selection fields
     */
    public String getQuerySelectionFields() {
        return mQuerySelectionFields;
    }

    /**
     * Sets the query selection fields.
     *
     * @param selectionFields
     *            the query selection fields
     */
    public void setQuerySelectionFields(final String selectionFields) {
        this.mQuerySelectionFields = selectionFields;
    }
}
