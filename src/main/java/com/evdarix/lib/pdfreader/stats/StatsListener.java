/*
 * Callbacks the reader fires as the user moves between pages and opens articles or boxes. Each
 * call passes the reader that raised the event and the page number, URL, resource name or article
 * map involved.
 */
package com.evdarix.lib.pdfreader.stats;

import com.evdarix.lib.pdfreader.PdfReader;

import java.util.Map;

/**
 * Receives what the reader shows and opens, for statistics. Page numbers are 1-based.
 */
public interface StatsListener {

    void onMoveToPageNumber(PdfReader reader, int pageNumber);

    /**
     * The map holds the article's "mid", "title", "rubric" and "pageNumbers".
     */
    void onOpenArticle(PdfReader reader, Map<String, Object> article);

    void onOpenLinkBoxWithContentUrl(PdfReader reader, String link);

    void onOpenSlideshowBoxWithResourceName(PdfReader reader, String name);

    void onOpenVideoBoxWithContentUrl(PdfReader reader, String contentUrl);

    void onOpenHtml5BoxWithResourceName(PdfReader reader, String name);
}
