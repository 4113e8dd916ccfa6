/*
 * Realm-stored carousel slide: an action string plus background and foreground image URLs for
 * small and large screens, each with a plain getter and setter. KCCarousel.update creates these
 * objects and sets the action and all four URLs. The object id has only a getter.
 */
package com.evdarix.lib.mlkc.model.carousel;

import io.realm.RealmObject;

public class KCCarouselSlide extends RealmObject
{
    private String mObjectId;
    private String mAction;
    /**
     * Large-screen pair, filled by KCCarousel.update from images.large_screen.
     */
    private String mLargeScreenBackgroundUrl;
    private String mLargeScreenForegroundUrl;
    /**
     * Small-screen pair, filled by KCCarousel.update from images.small_screen.
     */
    private String mSmallScreenBackgroundUrl;
    private String mSmallScreenForegroundUrl;

    public KCCarouselSlide()
    {
    }

    public String getLargeScreenBackgroundUrl()
    {
        return mLargeScreenBackgroundUrl;
    }

    public void setLargeScreenBackgroundUrl( String largeScreenBackgroundUrl )
    {
        mLargeScreenBackgroundUrl = largeScreenBackgroundUrl;
    }

    public String getSmallScreenBackgroundUrl()
    {
        return mSmallScreenBackgroundUrl;
    }

    public void setSmallScreenBackgroundUrl( String smallScreenBackgroundUrl )
    {
        mSmallScreenBackgroundUrl = smallScreenBackgroundUrl;
    }

    public String getLargeScreenForegroundUrl()
    {
        return mLargeScreenForegroundUrl;
    }

    public void setLargeScreenForegroundUrl( String largeScreenForegroundUrl )
    {
        mLargeScreenForegroundUrl = largeScreenForegroundUrl;
    }

    public String getSmallScreenForegroundUrl()
    {
        return mSmallScreenForegroundUrl;
    }

    public void setSmallScreenForegroundUrl( String smallScreenForegroundUrl )
    {
        mSmallScreenForegroundUrl = smallScreenForegroundUrl;
    }

    public String getAction()
    {
        return mAction;
    }

    public void setAction( String action )
    {
        mAction = action;
    }


    public String getObjectId()
    {
        return mObjectId;
    }

}
