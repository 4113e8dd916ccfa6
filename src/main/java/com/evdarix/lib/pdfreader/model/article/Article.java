/*
 * Wraps one named entry of a table of contents' summary map, reading title, rubric and pages from
 * that map on each call rather than copying them, and resolving its href once into a file URI.
 */
package com.evdarix.lib.pdfreader.model.article;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class Article implements Serializable {
    protected static final String TAG = Article.class.getSimpleName();

    private final String name;

    private final TableOfContents toc;

    private final Uri uri;

    public Article(TableOfContents aToc, String aName) {
        name = aName;
        toc = aToc;
        // Runs after name and toc are set, since getArticleData needs both; the href is joined to
        // the summary folder path and normalized so segments such as .. collapse before the file
        // scheme is prepended.
        uri = Uri
                .parse("file://"
                        + FilenameUtils.normalize(new File(toc.getBaseUri().getPath(), (String) getArticleData().get("href")).getAbsolutePath()));
    }

    public String getName() {
        return name;
    }

    /**
     * Looks the name up in the summary's articles map on every call; an unknown name yields null.
     */
    public Map<String, Object> getArticleData() {
        @SuppressWarnings("unchecked")
        Map<String, Object> articles = (Map<String, Object>) toc.getSummary().get("articles");

        @SuppressWarnings("unchecked")
        Map<String, Object> article = (Map<String, Object>) articles.get(getName());

        return article;
    }

    public String getTitle() {
        return (String) getArticleData().get("title");
    }

    public String getRubric() {
        return (String) getArticleData().get("rubric");
    }

    public Integer[] getPages() {
        @SuppressWarnings("unchecked")
        List<Integer> pages = (List<Integer>) getArticleData().get("pages");
        return pages.toArray(new Integer[pages.size()]);
    }

    public int getFirstPage() {
        Integer[] pages = getPages();
        // An empty page list gives -1, which TableOfContents treats as an article with no page.
        return pages.length == 0 ? -1 : pages[0];
    }

    public Uri getUri() {
        return uri;
    }

}
