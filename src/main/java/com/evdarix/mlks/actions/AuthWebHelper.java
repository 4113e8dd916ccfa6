/*
 * Opens a sign-in web page as a fragment, titled with the authentication title string and built
 * from the configured Google account name. A page-start interceptor checks each navigation and
 * hands any URL that starts with the configured authentication URL to the config's redirect
 * handler, returning true to mark that start as handled. The newest page is kept in a static weak
 * reference so other code can reach it without holding it in memory. The caller's flag picks
 * whether the page replaces the current screen or is pushed on top of it.
 */
package com.evdarix.mlks.actions;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.web.WebFragment;
import com.evdarix.mlks.module.web.WebPageFragment;

import java.lang.ref.WeakReference;

public final class AuthWebHelper
{
    // =================================================================================================================
    // CONSTANTS
    // =================================================================================================================

    public static final String TAG = AuthWebHelper.class.getSimpleName();

    // =================================================================================================================
    // MEMBERS
    // =================================================================================================================

    public static WeakReference<WebPageFragment> authWebViewRef = new WeakReference<>(null);

    // =================================================================================================================
    // PUBLIC STATIC METHODS
    // =================================================================================================================

    public static void showAuthWebView(@NonNull final BaseKioskActivity activity, boolean isLoginPage)
    {
        final KioskConfig config = activity.getKioskConfig();
        final WebPageFragment webPage = WebPageFragment.newInstance(config.getGoogleAccountName(), activity.getString(R.string.ks_core_authentication_title));
        webPage.setTitle(activity.getString(R.string.ks_core_authentication_title));
        webPage.setPageStartListener(new WebFragment.PageStartInterceptor()
        {
            @Override
            public boolean interceptPageStart(WebView view, String url, Bitmap bitmap)
            {
                // Prefix match, so any path or query after the authentication URL also goes to the
                // redirect handler; other URLs return false and load as usual.
                if ( url.startsWith(config.getAuthenticationUrl()) )
                {
                    config.handleAuthRedirect(activity, webPage, url);
                    return true;
                }
                return false;
            }
        });
        // No cache means every load of the sign-in page goes to the network.
        webPage.setCacheMode2(WebSettings.LOAD_NO_CACHE);
        // Set before showing, so the reference points to this page even if showing it fails below.
        authWebViewRef = new WeakReference<>(webPage);
        try
        {
            if(isLoginPage)
                activity.showFragment(webPage);
            else
                activity.pushFragment(webPage);
        }
        catch (IllegalStateException ise)
        {
            // A failed show is only logged; the method returns normally and the caller gets no
            // sign of it.
            AppLog.error(TAG, ise.toString() + " Probly call displayAuthWebView() in a callback");
        }
    }


}
