/*
 * Collects mutable search request options, each starting at a class-level default, with a plain
 * getter and setter for each option and no validation.
 */
package com.evdarix.lib.mlkc.model.api.search.request;

import java.util.Date;

public final class SearchParams {

    /**
     * An empty array means no filters are set by default.
     */
    private static final SearchFilter[] DEFAULT_FILTERS = new SearchFilter[0];

    /**
     * The begin date is null until setBeginDate is called.
     */
    private static final Date DEFAULT_BEGIN_DATE = null;

    private static final String DEFAULT_SEARCH_TEXT = "";

    /**
     * By default the search names the two fields "content.fr" and "title.fr"; setFields replaces
     * the whole array.
     */
    private static final String[] DEFAULT_FIELDS = new String[] {"content.fr", "title.fr"};

    private static final boolean DEFAULT_PHRASE = true;

    private static final boolean DEFAULT_IS_ONLY_MAIN_VERSION = true;

    private static final String DEFAULT_SORT_BY = "pubDate";

    private static final int DEFAULT_PAGE = 1;

    /**
     * The default arrays are shared static instances and getters return the stored references, so
     * writing into an array from getFilters or getFields on an instance still using the defaults
     * changes it for every instance using them.
     */
    private SearchFilter[] mFilters = DEFAULT_FILTERS;
    private Date           mBeginDate = DEFAULT_BEGIN_DATE;
    private String         mSearchText = DEFAULT_SEARCH_TEXT;
    private String[]       mFields = DEFAULT_FIELDS;
    private boolean        mPhrase = DEFAULT_PHRASE;
    private boolean        mIsOnlyMainVersion = DEFAULT_IS_ONLY_MAIN_VERSION;
    private String         mSortBy = DEFAULT_SORT_BY;
    private int            mPage = DEFAULT_PAGE;

    public SearchParams() {
    }

    public void setFilters(SearchFilter[] filters) {
        mFilters = filters;
    }

    public void setBeginDate(Date beginDate) {
        mBeginDate = beginDate;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public void setFields(String[] fields) {
        mFields = fields;
    }

    public void setPhrase(boolean phrase) {
        mPhrase = phrase;
    }

    public void setIsOnlyMainVersion(boolean isOnlyMainVersion) {
        mIsOnlyMainVersion = isOnlyMainVersion;
    }

    public void setSortBy(String sortBy) {
        mSortBy = sortBy;
    }

    /**
     * Any int is accepted; the default page number is 1.
     */
    public void setPage(int page) {
        mPage = page;
    }

    public SearchFilter[] getFilters() {
        return mFilters;
    }

    public Date getBeginDate() {
        return mBeginDate;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public String[] getFields() {
        return mFields;
    }

    public boolean isPhrase() {
        return mPhrase;
    }

    public boolean isIsOnlyMainVersion() {
        return mIsOnlyMainVersion;
    }

    public String getSortBy() {
        return mSortBy;
    }

    public int getPage() {
        return mPage;
    }
}
