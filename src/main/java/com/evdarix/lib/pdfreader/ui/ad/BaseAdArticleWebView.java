/*
 * An article web view that loads an ad each time it resumes. A static field tracks the one view
 * that currently owns the ad, and a view that resumes cancels the previous owner's pending load
 * and unloads its ad. The load is delayed by 300 ms; preLoadAd then injects a script asset once
 * per instance before calling back into loadAd. loadAd and unloadAd come from AdLoad and are not
 * defined here.
 */
package com.evdarix.lib.pdfreader.ui.ad;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.ValueCallback;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.pdfreader.ui.articles.AdLoad;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public abstract class BaseAdArticleWebView extends ArticleWebView implements AdLoad
{
    private final String TAG = BaseAdArticleWebView.class.getSimpleName();
    private boolean mIsAdJSInjected = false;
    /**
     * This static reference holds the last resumed view until another view resumes.
     */
    private static BaseAdArticleWebView sCurrentAdLoaded;
    private final Handler mLoadAdHandler = new Handler();

    public BaseAdArticleWebView(final Context context)
    {
        super(context);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (sCurrentAdLoaded != null)
        {
            sCurrentAdLoaded.cancelLoadAd();
            sCurrentAdLoaded.unloadAd();
        }
        // Ownership must move to this view before the delayed load is posted, so a view that
        // resumes later can cancel it.
        sCurrentAdLoaded = this;

        mLoadAdHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                preLoadAd(new PreloadListener()
                {
                    @Override
                    public void onPreloaded()
                    {
                        loadAd();
                    }
                });
            }
        }, 300);
    }

    public void cancelLoadAd()
    {
        // Removes every pending callback on this view's handler, which drops a preload that has
        // not started yet.
        mLoadAdHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void preLoadAd(final PreloadListener listener)
    {
        // On SDK 18 and below the listener is never called, so no ad is loaded.
        if (Build.VERSION.SDK_INT > 18)
        {
            if (!mIsAdJSInjected)
            {
                try
                {
                    evaluateJavascript(IOUtils.toString(getContext().getAssets().open("ad_tag_inject.js"), Charset.defaultCharset()), new ValueCallback()
                    {
                        @Override
                        public void onReceiveValue(Object value)
                        {
                            handleInjected((String)value);
                        }

                        public void handleInjected(String value)
                        {
                            AppLog.debug(TAG, value);
                            // The flag is set only after the script has been evaluated, so a later
                            // resume skips straight to onPreloaded.
                            mIsAdJSInjected = true;
                            listener.onPreloaded();
                        }
                    });
                }
                catch (IOException e)
                {
                    AppLog.error(TAG, e.getMessage());
                    // If the asset cannot be read, the ad load still goes ahead and the flag stays
                    // false, so the next resume tries the injection again.
                    listener.onPreloaded();
                }
            }
            else
            {
                listener.onPreloaded();
            }
        }        
    }
}
