package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.api.search.request.SearchFilter;
import com.evdarix.lib.mlkc.model.api.search.request.SearchParams;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResponse;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.stubs.server.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KioskSearchTest {

    /** Searches as the search screen does (SearchManager: text, title filters, page) and waits for the answer. */
    private static Object search(KioskCore core, String text, int page, String... titleMids) throws Exception {
        SearchParams params = new SearchParams();
        params.setSearchText(text);
        params.setPage(page);
        SearchFilter[] filters = new SearchFilter[titleMids.length];
        for (int i = 0; i < titleMids.length; i++) {
            filters[i] = new SearchFilter("title_mid", "term", titleMids[i]);
        }
        params.setFilters(filters);
        final List<Object> outcome = new ArrayList<>();
        core.search(params).subscribe(outcome::add, outcome::add);
        Kiosk.await(core, () -> !outcome.isEmpty());
        return outcome.get(0);
    }

    private static KCIssue issue(String mid) {
        return RealmManager.getRealm().where(KCIssue.class).equalTo("mid", mid).findFirst();
    }

    @Test
    public void searchPagesFiltersAndStoresTheIssuesItFinds() throws Exception {
        KioskCore core = Kiosk.start();

        SearchResponse bridge = (SearchResponse) search(core, "bridge", 1, "T-COURIER");

        assertEquals(1, bridge.getResults().size());
        assertEquals("I-COURIER-0501", bridge.getResults().get(0).getIssueMid());
        assertEquals(1, bridge.getResults().get(0).getStartPage());
        Map<?, ?> filter = (Map<?, ?>) ((List<?>) KioskServer.recorded("search.search").get(0).get("filters")).get(0);
        assertEquals("T-COURIER", filter.get("value"));
        KCIssue found = issue("I-COURIER-0501");
        assertEquals(Integer.valueOf(2024), found.getYear());
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(found));
        assertTrue(KCIssue.getReleaseWithFormat(found, "x-ml-pdf") != null);

        SearchResponse secondPage = (SearchResponse) search(core, "harbour", 2);
        assertEquals(2, secondPage.getPage());
        assertEquals(3, secondPage.getTotalResults());
        assertTrue(secondPage.getResults().isEmpty());

        assertTrue(((SearchResponse) search(core, "bridge", 1, "T-WEEKEND")).getResults().isEmpty());
    }

    @Test
    public void unknownPaidIssuesNeedTheStoresPricesSoWithoutABillingManagerTheSearchFails() throws Exception {
        KioskCore core = Kiosk.start();

        assertTrue(search(core, "battery", 1) instanceof Throwable);
        assertEquals(KCIssue.Status.NONE, KCIssue.getStatus(issue("I-TECH-0601")));
    }
}
