package com.evdarix.mlks.core.ui.search.filter;

/**
 * Filter list constructed with FilterItem.
 *
 * A FilterItem has a Kind value:
 *  - KIND_HEADER is a label filter.
 *  - KIND_DATE is a date filter.
 *  - KIND_TITLE is a title filter.
 */
public class FilterItem {
    /**
     * kind decides which fields are meaningful: labelRes for headers and dates, title and mid for
     * titles. The unused fields stay null, 0 or false.
     */
    public static final int KIND_HEADER = 0;
    public static final int KIND_DATE = 1;
    public static final int KIND_TITLE = 2;

    public final int kind;
    public final int labelRes;
    public final String title;
    public final String mid;
    public final boolean isAnyTitle;
    public final DateFilter dateFilter;
    /**
     * This is the only mutable field. The adapter flips it in place, and
     * SearchManager.applyFilters reads it.
     */
    public boolean selected = false;

    /**
     * Create a header filter.
     * @param labelId   resource id of the label.
     */
    public FilterItem(int labelId) {
        this.kind = KIND_HEADER;
        this.labelRes = labelId;
        this.title = null;
        this.dateFilter = null;
        this.mid = null;
        this.isAnyTitle = false;
    }

    /**
     * Create a date filter.
     * @param labelId       resource id of the label.
     * @param dateFilter    The filter to apply.
     */
    public FilterItem(int labelId, DateFilter dateFilter) {
        this.kind = KIND_DATE;
        this.labelRes = labelId;
        this.dateFilter = dateFilter;
        this.mid = null;
        this.title = null;
        this.isAnyTitle = false;
    }

    /**
     * Create a title filter.
     * @param title         the name of the title item.
     * @param mid           the title mid to use for filter.
     * @param isSelected    is this title is currently selected?
     * @param isAnyTitle    does this title is 'All Titles' value?
     */
    public FilterItem(String title, String mid, boolean isSelected, boolean isAnyTitle) {
        // mid is null for the 'All Titles' entry. applyFilters skips that entry, so selecting it
        // leaves no title filter.
        this.kind = KIND_TITLE;
        this.title = title;
        this.labelRes = 0;
        this.selected = isSelected;
        this.dateFilter = null;
        this.mid = mid;
        this.isAnyTitle = isAnyTitle;
    }
}
