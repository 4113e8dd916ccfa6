/*
 * Pairs one constant from a fixed list of event types with a string-keyed map of parameters. Both
 * values are set once in the constructor and only handed back by the getters. No validation,
 * copying or null check is done.
 */
package com.evdarix.mlks.core.events;

import java.util.Map;

public class AnalyticsEvent {

    /**
     * ordinal() follows declaration order, so inserting a constant anywhere but the end shifts the
     * ordinal of every later constant. The prefixes group the constants by area, and the constant
     * names are the only meaning given here.
     */
    public enum EventType {

        APP_FIRST_START,
        APP_CREATE,
        APP_N_LAUNCH,
        APP_START,
        APP_RESUME,
        APP_PAUSE,
        APP_STOP,
        APP_ON_BACK_PRESSED,

        KIOSK_PRESENT_CATALOG,
        KIOSK_PRESENT_CATEGORY,
        KIOSK_PRESENT_TITLE,
        KIOSK_PRESENT_ISSUE,
        KIOSK_PRESENT_VERSION,
        KIOSK_OPEN_DRAWER,

        CORE_PRESENT_LOGIN,
        CORE_PRESENT_ACCOUNT,
        CORE_PRESENT_SETTINGS,
        CORE_PRESENT_ABOUT,
        CORE_PRESENT_READER,


        CORE_START_DOWNLOAD,
        CORE_FAIL_DOWNLOAD,
        CORE_PAUSE_DOWNLOAD,
        CORE_FINISH_DOWNLOAD,

        CORE_START_PURCHASE_ISSUE,
        CORE_CANCEL_PURCHASE_ISSUE,
        CORE_FAIL_PURCHASE_ISSUE,
        CORE_FINISH_PURCHASE_ISSUE,

        CORE_START_PURCHASE_TERM,
        CORE_CANCEL_PURCHASE_TERM,
        CORE_FAIL_PURCHASE_TERM,
        CORE_FINISH_PURCHASE_TERM,


        CORE_FINISH_LOGIN,
        CORE_FAIL_LOGIN,
        CORE_FINISH_LOGOUT,

        LIBRARY_PRESENT_LOCAL,
        LIBRARY_PRESENT_REMOTE,
        LIBRARY_DELETE_ISSUE,

        SETTINGS_ADD_AUTODOWNLOAD_TITLE,
        SETTINGS_REMOVE_AUTODOWNLOAD_TITLE,

        READER_MOVE_TO_PAGE,
        READER_OPEN_ARTICLE,
        READER_OPEN_SLIDESHOW,
        READER_OPEN_VIDEO,
        READER_OPEN_LINK,
        READER_OPEN_HTML5,

        CATALOG_ON_CLICK_TITLE,
        CATALOG_ON_CLICK_CATEGORY_DETAIL,
        CATEGORY_DETAIL_ON_CLICK_TITLE,
        CATALOG_ON_CLICK_FAVORITE,

        TITLE_ON_CLICK_FRONT_ISSUE_VIEW,
        TITLE_ON_CLICK_OTHER_ISSUE,
        TITLE_ON_CLICK_PREVIEW,
        TITLE_ON_CLICK_SUMMARY,

        TITLE_V2_ON_CLICK_FAVORITE,
        TITLE_V2_ON_CLICK_ZOOM,
        TITLE_V2_OTHER_ISSUE,
        SEARCH_TITLE_ON_CLICK_TITLE,

        DEEPLINK_TITLE,

        PRESSREVIEW_OPEN_READER,
        PRESSREVIEW_SHOW_ARTICLE,
        PRESSREVIEW_SHOW_SECTION,
        /**
         * Last constant, with no trailing comma. A new constant added after it needs a comma
         * placed on this line.
         */
        PRESSREVIEW_SHOW


    }

    /**
     * Can be null, because the constructor accepts whatever it is given.
     */
    private final EventType type;
    /**
     * Stored as passed, without a copy, so later changes by the caller show through getInfo.
     * Nothing here rejects null.
     */
    private final Map<String, Object> parameters;

    /**
     * Neither argument is checked, so a null type or null map is stored as is.
     */
    public AnalyticsEvent(EventType type, Map<String, Object> parameters) {
        this.type = type;
        this.parameters = parameters;
    }

    /**
     * Returns the type exactly as it was given to the constructor, which may be null.
     */
    public EventType getType() {
        return type;
    }

    public Map<String, Object> getInfo() {
        return parameters;
    }
}
