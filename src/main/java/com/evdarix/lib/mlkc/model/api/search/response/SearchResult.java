/*
 * Describes one search hit as Gson reads it: publication date and its day, month and year parts,
 * start page, several mid identifiers, a score kept as text, title, highlight snippets, a free
 * flag and a product id. Two fields sit outside the JSON mapping. The main title starts as an
 * empty string and is filled by callers through setMainTitle. The cover path is derived from the
 * issue mid on the first call to getCoverPath and is then cached.
 */
package com.evdarix.lib.mlkc.model.api.search.response;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.evdarix.lib.mlkc.model.KCIssue;

import java.util.List;

public final class SearchResult
{
    /* Publication date */
    @SerializedName( "publication_date" )
    private final String mPublicationDate;

    /* Start page */
    @SerializedName( "start_page" )
    private final int mStartPage;

    /* Mid of the issue */
    @SerializedName( "issue_mid" )
    private final String mIssueMid;

    /* Mid of the result */
    @SerializedName( "mid" )
    private final String mMid;

    /* Score value */
    @SerializedName( "score" )
    private final String mScore;

    /* Title */
    @SerializedName( "title" )
    private final String mTitle;

    /* Mid of the title */
    @SerializedName( "title_mid" )
    private final String mTitleMid;

    /* List of highlights */
    @SerializedName( "highlights" )
    private final List<String> mHighlights;

    /* Month */
    @SerializedName( "month" )
    private final int mMonth;

    /* Year */
    @SerializedName( "year" )
    private final int mYear;

    /* Day */
    @SerializedName( "day" )
    private final int mDay;

    /* Mid of version */
    @SerializedName( "version_mid" )
    private final String mVersionMid;

    /* Whether the result is free */
    @SerializedName( "is_free" )
    private final boolean mIsFree;

    /* Id of the product */
    @SerializedName( "product_id" )
    private final String mProductId;

    /* Main title */
    private String mMainTitle = "";

    /* Path of the cover */
    private String mCoverPath;

    /**
     * Takes every JSON-mapped field; the main title and cover path keep their defaults.
     */
    public SearchResult( String publicationDate, int startPage, String issueMid, String mid, String score, String title, String titleMid, List<String> highlights, int month, int year, int day, String versionMid, boolean isFree, String productId )
    {
        mPublicationDate = publicationDate;
        mStartPage = startPage;
        mIssueMid = issueMid;
        mMid = mid;
        mScore = score;
        mTitle = title;
        mTitleMid = titleMid;
        mHighlights = highlights;
        mMonth = month;
        mYear = year;
        mDay = day;
        mVersionMid = versionMid;
        mIsFree = isFree;
        mProductId = productId;
    }

    /**
     * On first use, builds the path with KCIssue.coverThumbnail from the issue mid, stores it, and
     * returns the stored value on later calls. With a null or empty issue mid nothing is built and
     * null comes back on every call. If coverThumbnail itself returns null, the next call tries
     * again.
     */
    public String getCoverPath()
    {
        if ( ( mCoverPath == null ) && ( !TextUtils.isEmpty( mIssueMid ) ) )
        {
            mCoverPath = KCIssue.coverThumbnail( mIssueMid );
        }

        return mCoverPath;
    }

    public void setMainTitle( String title )
    {
        mMainTitle = title;
    }

    public String getMainTitle()
    {
        return mMainTitle;
    }

    public String getPublicationDate()
    {
        return mPublicationDate;
    }

    public int getStartPage()
    {
        return mStartPage;
    }

    public String getIssueMid()
    {
        return mIssueMid;
    }

    public String getMid()
    {
        return mMid;
    }

    public String getScore()
    {
        return mScore;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getTitleMid()
    {
        return mTitleMid;
    }

    public List<String> getHighlights()
    {
        return mHighlights;
    }

    public int getMonth()
    {
        return mMonth;
    }

    public int getYear()
    {
        return mYear;
    }

    public int getDay()
    {
        return mDay;
    }

    public String getVersionMid()
    {
        return mVersionMid;
    }

    public boolean isFree()
    {
        return mIsFree;
    }

    public String getProductId()
    {
        return mProductId;
    }
}
