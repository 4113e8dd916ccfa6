/*
 * One suggested query with its frequency and score as Gson reads them, ordered so that sorting
 * puts the highest score first.
 */
package com.evdarix.lib.mlkc.model.api.search.response;

import com.google.gson.annotations.SerializedName;

public final class SearchSuggestion implements Comparable<SearchSuggestion>
{
    /* Suggested text */
    @SerializedName( "text" )
    private final String mText;

    /* Frequency */
    @SerializedName( "freq" )
    private final int mFreq;

    /* Score */
    @SerializedName( "score" )
    private final float mScore;

    public SearchSuggestion( String text, int freq, float score )
    {
        mText = text;
        mFreq = freq;
        mScore = score;
    }

    public String getText()
    {
        return mText;
    }

    public int getFreq()
    {
        return mFreq;
    }

    public float getScore()
    {
        return mScore;
    }

    /**
     * Compares the other score against this one, which reverses natural order, so a score of 0.9
     * sorts before 0.4.
     */
    @Override
    public int compareTo( SearchSuggestion o )
    {
        return Float.compare( o.getScore(), mScore );
    }
}
