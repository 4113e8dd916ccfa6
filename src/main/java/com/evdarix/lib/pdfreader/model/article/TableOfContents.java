/*
 * Loads a product's summary plist and indexes its article items by page and into sections. The
 * constructor reads the file, builds an Article for each item in the articles collection, records
 * it under its first page, then calls buildSections to group articles by rubric. Articles read the
 * summary map and base URI back through this object, so summary is assigned before any Article is
 * created. Read failures are only logged.
 */
package com.evdarix.lib.pdfreader.model.article;

import android.net.Uri;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.evdarix.foundation.ManifestProduct;
import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.box.PageBox;
import com.evdarix.lib.pdfreader.material.Page;
import com.evdarix.lib.pdfreader.util.file.BoxFileReaderException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableOfContents {
    protected static final String TAG = TableOfContents.class.getSimpleName();

    private final List<Article> articles = new ArrayList<Article>();

    private final SparseArray<List<Article>> articlesByPage = new SparseArray<List<Article>>();

    private final SparseIntArray sectionByPage = new SparseIntArray();

    private final SparseIntArray pageByArticle = new SparseIntArray();

    private final List<List<Article>> sections = new ArrayList<List<Article>>();

    private final List<Integer> sectionPages = new ArrayList<Integer>();

    private final SparseIntArray pageToSection = new SparseIntArray();

    private List<String> sectionTitles = new ArrayList<String>();

    private final ManifestProduct source;

    private Map<String, Object> summary;

    public TableOfContents(ManifestProduct aSource) {
        source = aSource;
        try {
            summary = com.evdarix.lib.pdfreader.util.file.BoxFileReader
                    .read(source.getUri().getPath() + "/summary/summary.plist");
            List<Map<String, Object>> items = (ArrayList<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) summary
                    .get("sections")).get("toc")).get("items");

            for (Map<String, Object> article : items) {
                // Items from other collections are skipped; an item without a name gets an empty
                // name.
                if (article.get("collection").equals("articles")) {
                    Article a = new Article(this, article.containsKey("name") ? (String) article.get("name") : "");

                    articles.add(a);
                    int articleIndex = articles.size() - 1;

                    // Several articles can share a first page, so the list is created once;
                    // articles with no pages land under key -1.
                    if (articlesByPage.indexOfKey(a.getFirstPage()) < 0) {
                        articlesByPage.put(a.getFirstPage(), new ArrayList<Article>());
                    }

                    if (sectionByPage.indexOfKey(a.getFirstPage()) < 0) {
                        sectionByPage.put(a.getFirstPage(), articleIndex);
                    }
                    // Stores the first page as a 0-based index.
                    pageByArticle.put(articleIndex, a.getFirstPage() - 1);

                    articlesByPage.get(a.getFirstPage()).add(a);
                }
            }

            buildSections();
        } catch (BoxFileReaderException e) {
            AppLog.error(TAG, e.getMessage());
        } catch (IOException e) {
            AppLog.error(TAG, e.getMessage());
        }
    }

    /** Fonctions statiques **/
    public static boolean hasSummary(ManifestProduct aSource) {
        File summaryFile = new File(aSource.getUri().getPath() + "/summary/summary.plist");
        AppLog.info(TAG, summaryFile.getAbsolutePath());
        return summaryFile.exists();
    }

    private void buildSections() {
        List<String> tmpSections = new ArrayList<String>();
        String section;
        int firstPage = -1;
        int lastFirstPage = -1;

        for (Article a : articles) {
            section = a.getRubric();
            section = ((section != null) && (section.length() > 0)) ? section.trim() : "-";
            firstPage = a.getFirstPage();
            if (firstPage != -1) {
                // Repeats the page indexing from the constructor for real pages; the contains
                // check keeps an article from being listed twice.
                if (articlesByPage.indexOfKey(firstPage) < 0) {
                    articlesByPage.put(firstPage, new ArrayList<Article>());
                }
                if (!articlesByPage.get(firstPage).contains(a)) {
                    articlesByPage.get(firstPage).add(a);
                }
            }
            // A section opens for the first article with a page, or when the rubric changes and
            // the first page differs from the one that opened the last section; e.g. A(News, p3)
            // then B(Sport, p3) stay one section, while C(Sport, p5) opens a second.
            if ((tmpSections.size() == 0)
                    || (!(tmpSections.get(tmpSections.size() - 1).equals(section)) && lastFirstPage != firstPage)) {
                // Articles without a page never open a section, so any before the first section
                // belong to none.
                if (firstPage != -1) {
                    tmpSections.add(section);
                    sections.add(new ArrayList<Article>());
                    sectionPages.add(firstPage);
                    lastFirstPage = firstPage;
                }
            }
            // Each article joins the most recently opened section, if any.
            if (!sections.isEmpty()) {
                sections.get(sections.size() - 1).add(a);
            }
        }

        // The page-to-section map and section titles are filled only when a current reader has
        // material; otherwise getSectionTitles stays empty although sections are built.
        PdfReader mReader = PdfReader.getCurrentReader();
        if (mReader != null && mReader.getMaterial() != null) {
            int mPages = mReader.getMaterial().getPages().length;
            int numberOfSections = sectionPages.size();
            int currentSectionId = -1;
            for (int i = 1; i < mPages; i++) { // PDF pages
                // are 1 based
                // Indices are 0 based
                if (currentSectionId < numberOfSections - 1 && sectionPages.get(currentSectionId + 1) == i) {
                    currentSectionId++;
                }
                pageToSection.put(i, Math.max(0, currentSectionId));
            }
            sectionTitles = tmpSections;
        }
    }

    public List<String> getSectionTitles() {
        return sectionTitles;
    }

    public List<List<Article>> getSections() {
        return sections;
    }

    public Map<String, Object> getSummary() {
        return summary;
    }

    /**
     * Linear search by list membership; -1 for an article in no section.
     */
    public int findSectionIndex(Article a) {
        int i = 0;
        for (List<Article> articles : sections) {
            if (articles.contains(a)) {
                return i;
            }
            ++i;
        }

        return -1;
    }

    public boolean hasArticles() {
        return articles.size() > 0;
    }

    public Article[] getArticles() {
        return articles.toArray(new Article[articles.size()]);
    }

    /**
     * Takes a 1-based page number; pages without articles give an empty array, not null.
     */
    public Article[] getArticlesOnPage(int aNumber) {
        List<Article> arts = articlesByPage.get(aNumber);
        return arts == null ? new Article[0] : arts.toArray(new Article[arts.size()]);
    }

    public Article[] getArticlesForPage(Page page) {
        return getArticlesOnPage(page.getIndex() + 1);
    }

    public Article findArticleByLink(PageBox aItem) {
        // Only links of type article match, by comparing their URI with each article's resolved
        // file URI.
        if ("article".equals(aItem.getType())) {
            for (Article article : articles) {
                if (article.getUri().equals(aItem.getUri())) {
                    return article;
                }
            }
        }
        return null;
    }

    public Article findArticleByName(String aName) {
        for (Article article : articles) {
            if (article.getName().equals(aName)) {
                return article;
            }
        }
        return null;
    }

    public Uri getBaseUri() {
        // Path only, without scheme; Article takes its path to resolve hrefs.
        return Uri.parse(source.getUri().getPath() + "/summary");
    }

}
