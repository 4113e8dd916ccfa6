/*
 * Checks that one sync, given URLs for press-review sections, tags and a carousel, stores all
 * three in Realm. It then checks that a sync pointing at a carousel the server does not serve ends
 * with an error and stores nothing for that URL.
 */
package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskSettings;
import com.evdarix.lib.mlkc.model.Tag;
import com.evdarix.lib.mlkc.model.carousel.KCCarousel;
import com.evdarix.lib.mlkc.model.carousel.KCCarouselSlide;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle;
import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection;
import com.evdarix.lib.mlkc.operations.RefreshOperation;
import com.evdarix.lib.mlkc.utilities.RealmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Collections;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KioskContentTest {

    /** The brand's carousel (BrandConfig.getCarouselSourceUrl). */
    private static final String CAROUSEL = "https://static.kiosk.example/carousel/publisher/carousels/newspaper-android.json";

    @Test
    public void pressReviewCarouselAndTagsComeWithTheRefresh() throws Exception {
        KioskCore core = Kiosk.start();
        KioskSettings settings = core.getSettings();
        // The content URLs are set on the core's settings before the sync is scheduled.
        settings.setCollections("https://static.kiosk.example/press-review/sections.json");
        settings.setTagsUrl("https://static.kiosk.example/tags.json");
        settings.setCarouselUrls(Collections.singleton(CAROUSEL));
        // Unlike Kiosk.refresh, this sync is scheduled after marking categories, settings and
        // bookmarks as changed.
        core.markCategoriesChanged();
        core.markSettingsChanged();
        core.markBookmarksChanged();
        RefreshOperation refresh = core.scheduleSync();
        Realm realm = RealmManager.getRealm();
        // The two Tag rows are part of the wait condition, so the test does not rely on the tags
        // being stored by the time the operation reports done.
        Kiosk.await(core, () -> refresh.isDone() && realm.where(Tag.class).findAll().size() == 2);

        assertNull(String.valueOf(refresh.getError()), refresh.getError());
        RealmPressReviewSection culture = realm.where(RealmPressReviewSection.class).equalTo("mid", "SEC-CULTURE").findFirst();
        assertEquals("Culture", culture.getName());
        assertEquals(2, culture.getPosition());
        assertEquals(3, realm.where(RealmPressReviewArticle.class).findAll().size());
        RealmPressReviewArticle bridge = realm.where(RealmPressReviewArticle.class).equalTo("mid", "PR-1").findFirst();
        assertEquals("SEC-POLITICS", bridge.getSection().getMid());
        assertEquals(RealmPressReviewArticle.TYPE_ARTICLE, bridge.getType());
        assertEquals("I-COURIER-0501", bridge.getIssueMid());
        Calendar date = Calendar.getInstance();
        date.setTime(bridge.getDate());
        // Calendar months are zero-based, so MAY is 4; the month is read in the JVM's default time
        // zone.
        assertEquals(Calendar.MAY, date.get(Calendar.MONTH));
        // PR-3 checks the second article type, TYPE_PAGE, against PR-1's TYPE_ARTICLE.
        assertEquals(RealmPressReviewArticle.TYPE_PAGE, realm.where(RealmPressReviewArticle.class).equalTo("mid", "PR-3").findFirst().getType());

        // The carousel is looked up by its stored field mSourceUrl, which holds the URL it was
        // fetched from.
        KCCarousel carousel = realm.where(KCCarousel.class).equalTo("mSourceUrl", CAROUSEL).findFirst();
        assertEquals(2, carousel.getSlides().size());
        KCCarouselSlide first = carousel.getSlides().get(0);
        // Slides keep their order, so index 0 is the first slide of the served carousel.
        assertEquals("evdarix+dailynews://catalog/issue/I-COURIER-0502", first.getAction());
        assertEquals("https://static.kiosk.example/images/slide1-bg-small.png", first.getSmallScreenBackgroundUrl());

        Tag courier = realm.where(Tag.class).equalTo("mMid", "TAG-1").findFirst();
        assertEquals("T-COURIER", courier.getTitleMid());
        assertEquals("1202", courier.getNumeo());

        String missing = "https://static.kiosk.example/carousel/publisher/carousels/none.json";
        // Replacing the carousel set with one unknown URL and marking changes again starts a
        // second sync on the same core and Realm.
        settings.setCarouselUrls(Collections.singleton(missing));
        core.markSettingsChanged();
        core.markCategoriesChanged();
        RefreshOperation failing = core.scheduleSync();
        Kiosk.await(core, failing::isDone);
        // The failure surfaces as the operation's error, whose message counts the failures, here
        // exactly one.
        assertTrue(failing.getError().message.contains("1 error"));
        // No carousel row is created for the URL that failed.
        assertNull(realm.where(KCCarousel.class).equalTo("mSourceUrl", missing).findFirst());
    }
}
