package com.evdarix.lib.pdfreader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdarix.foundation.Md5Util;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.ReaderView;
import com.evdarix.lib.pdfreader.ui.arrow.RotatingArrowView;
import com.evdarix.lib.pdfreader.ui.articles.ArticleListView;
import com.evdarix.lib.pdfreader.ui.articles.ArticleToolbar;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.lib.pdfreader.ui.header.SectionsBar;
import com.evdarix.lib.pdfreader.ui.header.ThumbnailStrip;
import com.evdarix.lib.pdfreader.ui.pager.PdfPagerView;
import com.evdarix.lib.pdfreader.ui.slideshow.DocumentPager;
import com.evdarix.lib.pdfreader.util.display.ThreadHandler;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> stats = new ArrayList<>();
    private File content;

    /** The reader keeps its state in statics, which outlive a test in the same sandbox. */
    @Before
    public void freshReader() throws Exception {
        for (String[] field : new String[][] {{"PdfReader", "instance"}, {"util.render.BasePdfRenderer", "instance"},
                {"util.cache.PdfFileCache", "instance"}, {"util.display.ThreadHandler", "threads"},
                {"ui.tile.PdfTiledZoomRenderer", "renderQueue"}, {"ui.tile.PdfTiledZoomRenderer", "bitmapPool"}}) {
            Field f = Class.forName("com.evdarix.lib.pdfreader." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        content = tmp.newFolder("content");
    }

    private void write(String path, String text) throws Exception {
        File file = new File(content, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String plist(String dict) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + dict + "</dict></plist>";
    }

    private static String box(String type, String url, int left, int top) {
        return "<dict><key>MLBoxType</key><string>" + type + "</string><key>MLBoxContentURL</key><string>" + url
                + "</string><key>MLBoxRect</key><dict><key>MLBoxLeft</key><integer>" + left + "</integer><key>MLBoxTop</key><integer>"
                + top + "</integer><key>MLBoxWidth</key><integer>300</integer><key>MLBoxHeight</key><integer>400</integer></dict></dict>";
    }

    /** A two-page release: page 1 has a red top-left quarter, a link box there and a slideshow box bottom right. */
    private void release() throws Exception {
        write("manifest.xml", "<manifest><product href=\"pdf\" readername=\"pdfreader\" type=\"x-ml-pdf\" encrypted=\"0\"/></manifest>");
        write("pdf/material.xml", "<material><document><title>Daily</title><issuedate>2024-05-01</issuedate></document><data>"
                + "<page id=\"p1\" label=\"1\" width=\"600\" height=\"800\" boxes=\"content/boxes/page1.plist\"><hdpage src=\"issue.pdf#1\"/></page>"
                + "<page id=\"p2\" label=\"2\" width=\"600\" height=\"800\"><hdpage src=\"issue.pdf#2\"/></page></data></material>");
        write("pdf/content/boxes/page1.plist", plist("<key>MLPageWidth</key><integer>600</integer><key>MLPageHeight</key><integer>800</integer>"
                + "<key>MLPageBoxes</key><array>" + box("link", "evdarix://reader/leafmode/2", 0, 0)
                + box("slideshow", "../../slideshows/show.plist", 300, 400) + "</array>"));
        write("pdf/slideshows/show.plist", plist("<key>MLSlideshowTitle</key><string>Gallery</string><key>photos</key><array><dict>"
                + "<key>MLPictureURL</key><string>photo.png</string><key>MLPictureCaption</key><string>First photo</string>"
                + "<key>MLPictureWidth</key><integer>4</integer><key>MLPictureHeight</key><integer>4</integer></dict></array>"));
        write("pdf/summary/summary.plist", plist("<key>sections</key><dict><key>toc</key><dict><key>items</key><array><dict>"
                + "<key>collection</key><string>articles</string><key>name</key><string>a1</string></dict></array></dict></dict>"
                + "<key>articles</key><dict><key>a1</key><dict><key>href</key><string>a1.html</string><key>title</key><string>Lead story</string>"
                + "<key>rubric</key><string>News</string><key>pages</key><array><integer>1</integer></array></dict></dict>"));
        write("pdf/summary/a1.html", "<html><body><p>Lead story</p></body></html>");
        try (PDDocument pdf = new PDDocument()) {
            for (Color color : new Color[] {Color.RED, Color.BLUE}) {
                PDPage page = new PDPage(new PDRectangle(600, 800));
                pdf.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(pdf, page)) {
                    stream.setNonStrokingColor(color);
                    stream.addRect(0, 400, 300, 400);
                    stream.fill();
                }
            }
            pdf.save(new File(content, "pdf/issue.pdf"));
        }
    }

    /** Opens the reader as the app does: a PdfReader started from a host activity. */
    private PdfReaderActivity open(String articleMid, int page) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PdfReader reader = new PdfReader(host.getApplicationContext(), content.getPath(), articleMid, page);
        reader.setStatsListener(statsListener());
        reader.startReaderActivity(host);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
    }

    /** Lets the reader's background thread and the main looper run what they were given. */
    private static PdfReaderActivity settle(PdfReaderActivity activity) {
        settle();
        return activity;
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(ThreadHandler.getInstance("pdf_reader_background", false).getLooper()).idle();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    private StatsListener statsListener() {
        return new StatsListener() {
            public void onMoveToPageNumber(PdfReader reader, int pageNumber) { stats.add("page " + pageNumber); }
            public void onOpenArticle(PdfReader reader, Map<String, Object> article) { stats.add("article " + article.get("mid")); }
            public void onOpenLinkBoxWithContentUrl(PdfReader reader, String link) { stats.add("link " + link); }
            public void onOpenSlideshowBoxWithResourceName(PdfReader reader, String name) { stats.add("slideshow " + name); }
            public void onOpenVideoBoxWithContentUrl(PdfReader reader, String contentUrl) { }
            public void onOpenHtml5BoxWithResourceName(PdfReader reader, String name) { }
        };
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private static PdfPagerView pager(Activity activity) {
        return find(activity.getWindow().getDecorView(), PdfPagerView.class);
    }

    @Test
    public void readerShowsPageOnePagesOnAndKeepsTheStartPage() throws Exception {
        release();
        PdfReaderActivity activity = settle(open(null, -1));

        assertTrue(activity.reader.isReady());
        assertEquals(2, activity.reader.getMaterial().getPages().length);
        assertEquals(0, pager(activity).getCurrentItem());
        assertEquals(0, activity.getReaderView().getCurrentPageIndex());

        pager(activity).setCurrentItem(1);
        settle();

        assertEquals(1, activity.getReaderView().getCurrentPageIndex());
        assertTrue(stats.contains("page 2"));
        String key = "startPage_" + Md5Util.md5Hex(new File(content, "pdf").getPath());
        assertEquals(1, activity.getSharedPreferences("prefs_pdf_reader", Context.MODE_PRIVATE).getInt(key, -1));

        // Reopened, the reader starts on the page it was left at.
        activity.reader.close();
        PdfReaderActivity again = settle(open(null, -1));
        assertEquals(1, pager(again).getCurrentItem());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tilesShowThePdfPage() throws Exception {
        release();
        PdfReaderActivity activity = settle(open(null, -1));
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        settle();
        decor.draw(new Canvas(screen));

        RectF page = pager(activity).getCurrentZoomView().getDisplayRect();
        int topLeft = screen.getPixel(Math.round(page.left + page.width() / 4), Math.round(page.top + page.height() / 4));
        int bottomRight = screen.getPixel(Math.round(page.left + page.width() * 3 / 4), Math.round(page.top + page.height() * 3 / 4));
        // Tiles are RGB_565: only the high bits of each channel are kept.
        assertEquals(0xFFF80000, topLeft & 0xFFF8FCF8);
        assertEquals(0xFFF8FCF8, bottomRight & 0xFFF8FCF8);
    }

    @Test
    public void panelListsThumbnailsAndSectionsAndAThumbnailJumps() throws Exception {
        release();
        PdfReaderActivity activity = settle(open(null, -1));
        View decor = activity.getWindow().getDecorView();

        find(decor, RotatingArrowView.class).performClick();
        settle();

        // The section is the article's rubric, shown in capitals.
        assertEquals("NEWS|", texts(find(decor, SectionsBar.class)));
        RecyclerView strip = find(find(decor, ThumbnailStrip.class), RecyclerView.class);
        // Page 1 stands apart; the strip lists the pages after it.
        assertEquals(1, strip.getAdapter().getItemCount());
        strip.getChildAt(0).performClick();
        settle();
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals(1, activity.getReaderView().getCurrentPageIndex());
    }

    @Test
    public void articleFromTheSummaryShowsItsHtmlAndBackClosesArticleThenReader() throws Exception {
        release();
        PdfReaderActivity activity = settle(open("a1", -1));
        View decor = activity.getWindow().getDecorView();

        assertTrue(activity.isArticleShown());
        // Grouped by page: a heading per page, then its articles.
        assertEquals("Page 1|Lead story|", texts(find(decor, ArticleListView.class)));
        ArticleWebView web = activity.getReaderView().getArticlesViewPager().getCurrentArticleWebView();
        assertEquals("file://" + new File(content, "pdf/summary/a1.html").getPath(), shadowOf(web).getLastLoadedUrl());

        int zoom = web.getSettings().getTextZoom();
        // Phone toolbar: close, menu, smaller font, larger font.
        ViewGroup toolbar = find(decor, ArticleToolbar.class);
        toolbar.getChildAt(3).performClick();
        assertEquals(zoom * 5 / 4, web.getSettings().getTextZoom());

        activity.onBackPressed();
        settle();
        assertFalse(activity.isArticleShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void boxesOpenTheSlideshowAndJumpToTheLinkedPage() throws Exception {
        release();
        PdfReaderActivity activity = settle(open(null, -1));
        ReaderView readerView = activity.getReaderView();
        RectF page = pager(activity).getCurrentZoomView().getDisplayRect();

        tap(readerView, page.left + page.width() * 3 / 4, page.top + page.height() * 3 / 4);
        DocumentPager slideshow = find(readerView, DocumentPager.class);
        assertNotNull(slideshow);
        assertEquals(1, slideshow.getAdapter().getCount());
        assertTrue(texts(slideshow).contains("First photo"));
        activity.onBackPressed();
        assertEquals(null, slideshow.getParent());

        tap(readerView, page.left + page.width() / 4, page.top + page.height() / 4);
        assertEquals(1, pager(activity).getCurrentItem());
        assertTrue(stats.contains("link evdarix://reader/leafmode/2"));
        assertTrue(stats.contains("slideshow ../../slideshows/show.plist"));
    }

    @Test
    public void releaseWithoutManifestNeverGetsReady() throws Exception {
        PdfReaderActivity activity = open(null, -1);
        // Loading fails on the background thread, which ends with the error.
        ThreadHandler.getInstance("pdf_reader_background", false).getHandler().getLooper().getThread().join(10000);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));

        assertFalse(activity.reader.isReady());
        ReaderView readerView = activity.getReaderView();
        assertEquals(1, readerView.getChildCount());
        assertTrue(readerView.getChildAt(0) instanceof ProgressBar);
    }
}
