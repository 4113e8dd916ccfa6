/*
 * Realm-stored carousel holding an object id, a source URL and an ordered list of slides. update
 * rebuilds that list from a parsed JSON map. It deletes the current slides from the Realm, then
 * creates one managed slide per entry under slides and fills in its action and four image URLs.
 * update leaves the source URL alone; it is set only through setSourceUrl.
 */
package com.evdarix.lib.mlkc.model.carousel;

import com.evdarix.lib.mlkc.utilities.data.JsonPaths;
import com.evdarix.lib.mlkc.utilities.data.RealmHelper;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;
import java.util.Map;

public class KCCarousel extends RealmObject
{
    private String mObjectId;
    private String mSourceUrl;
    private RealmList<KCCarouselSlide> mSlides;

    public KCCarousel()
    {
    }

    /**
     * Works only when the slide list exists; with a null list the call returns without reading the
     * map. It must run inside a write transaction on realm, because Realm requires one for
     * deleting and creating objects. Slides are appended in the order of the slides array.
     */
    public void update( Realm realm, Map<String, Object> carouselMap )
    {
        if ( this.getSlides() != null )
        {
            // Deletes the old slide objects from the Realm as well as from the list, so earlier
            // slides do not stay behind in the database.
            this.getSlides().deleteAllFromRealm();

            List<Map<String, Object>> slideMaps = JsonPaths.getListOfMaps( carouselMap, "slides" );

            // When no slide list comes back, the carousel keeps the list that was just emptied.
            if ( slideMaps != null )
            {
                for ( Map<String, Object> slideMap : slideMaps )
                {
                    KCCarouselSlide slide = RealmHelper.createObject( realm, KCCarouselSlide.class );

                    slide.setAction( JsonPaths.getString( slideMap, "action" ) );

                    // Each URL comes from a nested path such as images.small_screen.background_url
                    // or images.large_screen.foreground_url.
                    Map<String, Object> images = JsonPaths.getMap( slideMap, "images" );
                    Map<String, Object> smallScreen = JsonPaths.getMap( images, "small_screen" );
                    Map<String, Object> largeScreen = JsonPaths.getMap( images, "large_screen" );

                    slide.setSmallScreenBackgroundUrl( JsonPaths.getNonEmptyString( smallScreen, "background_url" ) );
                    slide.setSmallScreenForegroundUrl( JsonPaths.getNonEmptyString( smallScreen, "foreground_url" ) );
                    slide.setLargeScreenBackgroundUrl( JsonPaths.getNonEmptyString( largeScreen, "background_url" ) );
                    slide.setLargeScreenForegroundUrl( JsonPaths.getNonEmptyString( largeScreen, "foreground_url" ) );

                    this.getSlides().add( slide );
                }
            }
        }
    }

    public String getObjectId()
    {
        return mObjectId;
    }

    public String getSourceUrl()
    {
        return mSourceUrl;
    }

    public void setSourceUrl( String sourceUrl )
    {
        mSourceUrl = sourceUrl;
    }

    public RealmList<KCCarouselSlide> getSlides()
    {
        return mSlides;
    }

    public void setSlides( RealmList<KCCarouselSlide> slides )
    {
        mSlides = slides;
    }
}
