/*
 * Shows the PDF reader full screen by fetching or creating the shared PdfReader from the intent
 * extras and making a new ReaderView the whole content. The reader is loaded before super.onCreate
 * and again in onResume, and it is told the activity was created only when it is non-null. On a
 * fresh start the activity waits for lifecycle event 0 from the view, then jumps to the target
 * article or page. The public methods let other code steer the view, and each does nothing while
 * readerView is null. If the package license check fails, a dialog that cannot be cancelled is
 * shown, and the current reader is closed when it is confirmed or after 30 seconds.
 */
package com.evdarix.lib.pdfreader.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.article.Article;
import com.evdarix.lib.pdfreader.material.Page;
import com.evdarix.lib.pdfreader.util.display.LicenseChecker;
import com.evdarix.lib.pdfreader.util.render.EncryptedPdfRenderer;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class PdfReaderActivity extends AppCompatActivity
{

    private static final String TAG = PdfReaderActivity.class.getSimpleName();

    private ReaderView readerView;
    private Disposable disposable;
    /**
     * Replaced on every loadReader call and may be null, so every use here checks it first.
     */
    public PdfReader reader;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // The reader must be loaded first because notifyReaderActivityCreate only forwards the
        // event when reader is set.
        loadReader();
        notifyReaderActivityCreate();

        EncryptedPdfRenderer.getInstance(this); // initialize library

        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        readerView = new ReaderView(this);

        setContentView(readerView);

        // Open directly on the target article or the target page
        if (savedInstanceState == null)
        {
            // The subscription is skipped when restoring from saved state, so the jump to the
            // target happens only on first creation.
            disposable = readerView.getLifecycle().subscribe(new Consumer<Integer>()
            {
                @Override
                public void accept(final Integer lifecycleBit) throws Exception
                {
                    switch (lifecycleBit)
                    {
                        // Only lifecycle value 0 is handled; every other value is ignored.
                        case 0:
                            if (reader != null)
                            {
                                // The article target wins over the page target. If an article mid
                                // is set but the summary is null, the page target is used instead.
                                // If the article is not found in the summary, nothing happens.
                                if (!TextUtils.isEmpty(reader.getTargetArticleMid()) && reader.getSummary() != null)
                                {
                                    final Article article = reader.getSummary().findArticleByName(reader.getTargetArticleMid());
                                    if (article != null)
                                    {
                                        // Article pages are 1-based and view indices are 0-based,
                                        // so an article starting on page 5 opens at index 4.
                                        readerView.setCurrentPageIndex(article.getFirstPage() - 1);
                                        readerView.setArticleMode(true, article, false);
                                    }
                                }
                                else if (reader.getTargetPage() > 0)
                                {
                                    // The intent default of -1 fails the > 0 test, so no page jump
                                    // happens; target page 3 gives index 2.
                                    readerView.setCurrentPageIndex(reader.getTargetPage() - 1);
                                }
                            }
                            break;
                    }
                }
            });
        }

        try
        {
            com.evdarix.lib.pdfreader.util.display.LicenseChecker.verifyPackage(this);
        } catch (com.evdarix.lib.pdfreader.util.display.LicenseChecker.LicenseException e)
        {
            // This timer is independent of the dialog, so the reader is closed 30000 ms later even
            // if the button is never pressed.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    final PdfReader r = PdfReader.getCurrentReader();
                    if (r != null)
                    {
                        r.close();
                    }
                }
            }, 30000);
            // Because the dialog cannot be cancelled, the button is the only way to dismiss it,
            // and it also closes the current reader.
            new AlertDialog.Builder(this)
                .setTitle("evdaRix PDFReader SDK")
                .setMessage(e.getMessage())
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        final PdfReader r = PdfReader.getCurrentReader();
                        if (r != null)
                        {
                            r.close();
                        }
                    }
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();

        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The subscription is null when the activity was restored, hence the check.
        if (disposable != null)
        {
            disposable.dispose();
        }
    }

    @Override
    protected void onResume()
    {
        // Refreshes the field before super.onResume so it refers to the current reader.
        loadReader();

        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        if (readerView != null)
        {
            // The view consumes the press first; otherwise open article mode is closed, and
            // failing that a ready reader is closed. super is never called, so the default finish
            // never happens and a press can be swallowed.
            if (!readerView.handleBackPress())
            {
                if (isArticleShown())
                {
                    hideArticle();
                }
                else if (reader != null && reader.isReady())
                {
                    reader.close();
                }
            }
        }
    }

    @Override
    public void onTrimMemory(final int level)
    {
        super.onTrimMemory(level);

        // Passes the trim level on to Glide so its image caches shrink along with the app's
        // memory.
        Glide.get((Context) this).trimMemory(level);
    }

    private void loadReader()
    {
        // Reads the content path, article mid and page from the intent; target_page is -1 when the
        // extra is absent.
        reader = com.evdarix.lib.pdfreader.PdfReader.getOrCreateCurrentReader(this,
            getIntent().getStringExtra("content_path"),
            getIntent().getStringExtra("target_article_mid"),
            getIntent().getIntExtra("target_page", -1));
    }

    private void notifyReaderActivityCreate()
    {
        if (reader != null)
        {
            reader.onReaderActivityCreate();
        }
    }

    public ReaderView getReaderView()
    {
        return readerView;
    }

    public boolean isArticleShown()
    {
        return readerView != null ? readerView.isArticleModeActive() : false;
    }

    public boolean isPageVisible()
    {
        return readerView != null ? readerView.isArticlesOnLeft() : false;
    }

    public Page getCurrentPage()
    {
        return readerView != null ? readerView.getCurrentPage() : null;
    }

    public Article getCurrentArticle()
    {
        return readerView != null ? readerView.getCurrentArticle() : null;
    }

    public void setCurrentPage(final Page page, final boolean smoothScroll)
    {
        if (readerView != null)
        {
            readerView.scrollToPage(page, smoothScroll);
        }
    }

    public void showSummary()
    {
        if (readerView != null)
        {
            // The first argument turns the summary on or off, and a null article means no article
            // is selected.
            readerView.showArticle(true, null);
        }
    }

    public void hideSummary()
    {
        if (readerView != null)
        {
            readerView.showArticle(false, null);
        }
    }

    public void clearArticle()
    {
        openArticle(null);
    }

    public void openArticle(final Article article)
    {
        if (readerView != null)
        {
            // Keeps the current left or right state and changes only the article; a null article
            // clears it, as clearArticle does.
            readerView.showArticle(readerView.isArticlesOnLeft(), article);
        }
    }

    public void hideArticle()
    {
        if (readerView != null)
        {
            readerView.closeArticles();
        }
    }

    public void showArticle(final Article article, final boolean animated)
    {
        if (readerView != null)
        {
            // Scrolls to the article instead of opening it in article mode.
            readerView.scrollToArticle(article, animated);
        }
    }

}
