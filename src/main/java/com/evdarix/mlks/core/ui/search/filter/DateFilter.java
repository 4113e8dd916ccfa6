/*
 * Date ranges for article search; the search adds each day and month offset to the current time to
 * get a begin date.
 */
package com.evdarix.mlks.core.ui.search.filter;

/**
 * Enum for date filter.
 */
public enum DateFilter {
    /**
     * No begin date is sent for this value, so its zero offsets are never applied.
     */
    DATE_FILTER_ANY_TIME(0, 0),
    DATE_FILTER_PAST_24_HOURS(-1,0),
    DATE_FILTER_PAST_WEEK(-7,0),
    DATE_FILTER_PAST_MONTH(0,-1);

    public final int dayOffset;
    public final int monthOffset;

    DateFilter(int dayOffset, int monthOffset) {
        this.dayOffset = dayOffset;
        this.monthOffset = monthOffset;
    }
}
