/*
 * Supplies BaseFragment's body: a WebView in a FrameLayout with a LoadingOverlay stacked on top.
 * The web view client shows the overlay when a page starts and hides it when the page finishes. It
 * lets an optional PageStartInterceptor take over page starts, and on tablets stretches the dialog
 * to full height after loading. Subclasses call loadUrl once the view exists; without a network it
 * shows a toast on tablets and a snackbar elsewhere.
 */
package com.evdarix.mlks.module.web;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.core.ui.loading.LoadingOverlay;
import com.evdarix.mlks.drawer.KioskConfig;

/**
 * A fragment that shows HTML content from a web view.
 */
public abstract class WebFragment extends BaseFragment {
	private static final String TAG = WebFragment.class.getSimpleName();

	private FrameLayout container;
	private WebView webView;
	private PageStartInterceptor pageStartListener;
	/**
	 * Stored so that a mode set through setCacheMode2 before the web view exists is applied when
	 * the view is created.
	 */
	private int cacheMode = -1; // WebSettings.LOAD_DEFAULT
	private LoadingOverlay loadingView;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getContext();
		if (coreActivity == null || context == null) {
			return null;
		}

		KioskConfig kioskConfig = coreActivity.getKioskConfig();

		this.container = new FrameLayout(context);
		this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		loadingView = new LoadingOverlay(coreActivity);
		loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		loadingView.setPadding(0, kioskConfig.getDefaultPadding(context), 0, kioskConfig.getDefaultPadding(context));
		// The overlay stays hidden until the first page start.
		loadingView.setVisibility(View.GONE);

		webView = new WebView(context);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.setWebViewClient(new WebViewUrlClient(coreActivity) {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Callbacks can arrive after the fragment is detached, so the overlay is touched
				// only while the fragment is added.
				if (isAdded()) {
					loadingView.setVisibility(View.VISIBLE);
				}
				if (pageStartListener != null) {
					// The overlay is shown even when the interceptor handles the start; a true
					// result only skips the superclass call.
					if (!pageStartListener.interceptPageStart(view, url, favicon)) {
						super.onPageStarted(view, url, favicon);
					}
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (isAdded()) {
					loadingView.setVisibility(View.GONE);
					// on tablets the dialog takes the full height once loaded
					if (IssueUiUtils.isTablet(context)) {
						Dialog dialog = getDialog();
						if (dialog != null) {
							Window window = dialog.getWindow();
							if (window != null) {
								// Keeps the current width and sets the height to MATCH_PARENT.
								// getDialog is null when the fragment is embedded, so only the
								// dialog case changes.
								window.setLayout(window.getAttributes().width, ViewGroup.LayoutParams.MATCH_PARENT);
							}
						}
					}
				}
			}

		});
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(cacheMode);
		// TEXT_AUTOSIZING exists from KitKat (API 19) on, so older devices keep the default layout
		// algorithm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}

		this.container.addView(webView);
		// The overlay is added last so it draws above the web view.
		this.container.addView(loadingView);

		return this.container;
	}

	protected void loadUrl(String url) {
		Context context = getContext();
		if (context == null) {
			return;
		}
		// Loading needs both a built web view and a network. In any other case a no-network
		// message is shown instead, if a toast or snackbar can be shown.
		if (webView != null && IssueUiUtils.isOnlineAvailable(context)) {
			webView.loadUrl(url);
		} else if (IssueUiUtils.isTablet(context)) {
			Toast.makeText(context, R.string.ks_core_popup_no_network_connection_text, Toast.LENGTH_LONG).show();
		} else if (container != null) {
			// 0: long duration
			Snackbar snackBar = Snackbar.make(container, R.string.ks_core_popup_no_network_connection_text, 0);
			// -1 stands for "no kiosk activity", and the snackbar then keeps its default
			// background.
			int navigationColor = coreActivity != null ? coreActivity.getKioskConfig().getNavigationColor(coreActivity.getApplicationContext()) : -1;
			if (navigationColor != -1) {
				snackBar.getView().setBackgroundColor(navigationColor);
			}
			snackBar.show();
		}
	}

	/**
	 * Updates the live settings when the view exists; otherwise only the stored value changes, and
	 * it is applied at creation.
	 */
	public void setCacheMode2(int cacheMode) {
		this.cacheMode = cacheMode;
		if (webView != null) {
			webView.getSettings().setCacheMode(cacheMode);
		}
	}

	/**
	 * The listener is read on each page start, so it can be replaced at any time; null restores
	 * default handling.
	 */
	public void setPageStartListener(PageStartInterceptor pageStartListener) {
		this.pageStartListener = pageStartListener;
	}

	/**
	 * Listen when page start loading.
	 */
	public interface PageStartInterceptor {

		/**
		 * Intercepts a page start.
		 *
		 * @param view    The loaded web view.
		 * @param url     The loaded url.
		 * @param favicon The url favicon.
		 * @return true if the page start has been successfully intercepted, false otherwise.
		 */
		boolean interceptPageStart(WebView view, String url, Bitmap favicon);

	}
}
