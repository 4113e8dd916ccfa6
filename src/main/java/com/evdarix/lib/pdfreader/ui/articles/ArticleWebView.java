/*
 * A white WebView with JavaScript enabled, whose text zoom follows a font size factor kept in the
 * "prefs_pdf_reader" shared preferences. Each instance adds itself to a static WeakSet when it is
 * built and removes itself in destroy. A size change on one view is applied to that view at once
 * and to every other registered view 100 ms later. The factor is multiplied or divided by 1.25 per
 * step and kept between 0.33 and 3.0.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.evdarix.lib.pdfreader.util.display.WeakSet;

public class ArticleWebView extends WebView
{

    public static final String FONT_SIZE_FACTOR = "fontSizeFactor";

    /**
     * Registry of live instances, walked when the factor changes so that all of them follow it.
     */
    private static WeakSet<ArticleWebView> sArticleWebViews = new WeakSet<>();

    public ArticleWebView(final Context context)
    {
        super(context);

        setBackgroundColor(0xffffffff);
        getSettings().setJavaScriptEnabled(true);

        getArticleWebViews().add(this);

        // Apply font size factor
        if (getFontSizeFactor() != 1.0f)
        {
            applyFontSizeFactor();
        }
    }

    @Override
    public void destroy()
    {
        getArticleWebViews().remove(this);
        super.destroy();
    }

    public void increaseFontSize()
    {
        // Steps compound: 1.0 becomes 1.25, then 1.5625; setFontSizeFactor caps the result at 3.0.
        setFontSizeFactor(getFontSizeFactor() * 1.25f);
        applyFontSizeFactorOnSelfAndOthersDelayed();
    }

    public void decreaseFontSize()
    {
        setFontSizeFactor(getFontSizeFactor() / 1.25f);
        applyFontSizeFactorOnSelfAndOthersDelayed();
    }

    protected void applyFontSizeFactorOnSelfAndOthersDelayed()
    {
        applyFontSizeFactor();

        // Apply font size factor to all instances later
        new Handler(Looper.getMainLooper())
            .postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each other view reads the stored factor when this runs, so they all end on
                    // the latest value even after several quick steps.
                    for (final ArticleWebView webView : sArticleWebViews)
                    {
                        if (webView != ArticleWebView.this)
                        {
                            webView.applyFontSizeFactor();
                        }
                    }
                }
            }, 100);
    }

    protected void setFontSizeFactor(float fontSizeFactor)
    {
        // Out-of-range values are clamped rather than rejected, so after four decreases from 1.0
        // (about 0.41) a fifth gives 0.33.
        if (fontSizeFactor < 0.33f)
        {
            fontSizeFactor = 0.33f;
        }
        else if (fontSizeFactor > 3.0f)
        {
            fontSizeFactor = 3.0f;
        }

        final SharedPreferences.Editor editor = getContext().getSharedPreferences("prefs_pdf_reader", Context.MODE_PRIVATE).edit();
        editor.putFloat(FONT_SIZE_FACTOR, fontSizeFactor);
        // apply updates the in-memory preferences at once, so the next getFontSizeFactor call
        // already sees the new value while the disk write finishes later.
        editor.apply();
    }

    protected float getFontSizeFactor()
    {
        return getContext().getSharedPreferences("prefs_pdf_reader", Context.MODE_PRIVATE).getFloat(FONT_SIZE_FACTOR, 1.0f);
    }

    protected static WeakSet<ArticleWebView> getArticleWebViews()
    {
        return sArticleWebViews;
    }

    private void applyFontSizeFactor()
    {
        // The factor becomes a percentage and is truncated, so 1.5625 gives a text zoom of 156.
        getSettings().setTextZoom((int) (getFontSizeFactor() * 100));
    }

}
