/*
 * Holds one page of a search reply as Gson reads it: the total and returned counts, the result
 * list and the suggestion list, each bound to its JSON key by @SerializedName. The page number is
 * not among those keys and is filled in afterwards through setPage. checkSuggestions edits the
 * suggestion list in place, so reads of getSuggestions before and after it see different contents.
 */
package com.evdarix.lib.mlkc.model.api.search.response;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class SearchResponse
{
    /* Total count of results */
    @SerializedName( "total_results" )
    private final int mTotalResults;

    /* Count of results */
    @SerializedName( "nb_results" )
    private final int mNbResults;

    /* List of results */
    @SerializedName( "results" )
    private final List<SearchResult> mResults;

    /* List of suggestions */
    @SerializedName( "suggestion" )
    private final List<SearchSuggestion> mSuggestions;

    /* Page result */
    private int mPage;


    public SearchResponse( int totalResults, int nbResults, List<SearchResult> results, List<SearchSuggestion> suggestions )
    {
        mTotalResults = totalResults;
        mNbResults = nbResults;
        mResults = results;
        mSuggestions = suggestions;
    }

    /**
     * Drops suggestions whose text is null or empty, then sorts the rest by descending score
     * through SearchSuggestion.compareTo: scores 0.2, 0.9, 0.5 end as 0.9, 0.5, 0.2. Needs a
     * non-null list whose iterator supports remove.
     */
    public void checkSuggestions()
    {
        Iterator<SearchSuggestion> i = mSuggestions.iterator();

        while ( i.hasNext() )
        {
            SearchSuggestion suggestion = i.next();

            if ( TextUtils.isEmpty( suggestion.getText() ) )
            {
                // Removing through the iterator, not the list, keeps the loop free of
                // ConcurrentModificationException.
                i.remove();
            }
        }

        // The sort is stable, so suggestions with equal scores keep their received order.
        Collections.sort( mSuggestions );
    }

    public int getTotalResults()
    {
        return mTotalResults;
    }

    public int getNbResults()
    {
        return mNbResults;
    }

    public List<SearchResult> getResults()
    {
        return mResults;
    }

    public List<SearchSuggestion> getSuggestions()
    {
        return mSuggestions;
    }

    public int getPage()
    {
        return mPage;
    }

    public void setPage( int page )
    {
        mPage = page;
    }
}
