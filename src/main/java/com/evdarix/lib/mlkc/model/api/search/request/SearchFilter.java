/*
 * Holds one immutable search condition, made of a field, a filter type and a value, which Gson
 * serializes under the keys "field", "filter_type" and "value".
 */
package com.evdarix.lib.mlkc.model.api.search.request;

import com.google.gson.annotations.SerializedName;

public final class SearchFilter {

    @SerializedName("field")
    private final String mField;
    @SerializedName("filter_type")
    private final String mFilterType;
    @SerializedName("value")
    private final String mValue;

    /**
     * Values are stored as given, with no null checks.
     */
    public SearchFilter(String field, String filterType, String value) {
        mField = field;
        mFilterType = filterType;
        mValue = value;
    }

    public String getField() {
        return mField;
    }

    public String getFilterType() {
        return mFilterType;
    }

    public String getValue() {
        return mValue;
    }
}
