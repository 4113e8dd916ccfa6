/*
 * Routes links opened in a web view: mailto links open an email chooser, tel links open the
 * dialer, and every other link loads in the same web view. The activity is held through a weak
 * reference, so when it is gone, mail and phone links do nothing.
 */
package com.evdarix.mlks.module.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;

import java.lang.ref.WeakReference;

/**
 * Handles web view urls.
 */
public class WebViewUrlClient extends WebViewClient {
	private static final String TAG = WebFragment.class.getSimpleName();

	private WeakReference<BaseKioskActivity> activityRef;

	public WebViewUrlClient(BaseKioskActivity activity) {
		activityRef = new WeakReference<>(activity);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		Activity activity = activityRef.get();
		switch (uri.getScheme()) {
			case "mailto": {
				if (activity != null) {
					try {
						MailTo mailTo = MailTo.parse(url);
						// A link without a recipient opens nothing, and a missing Cc becomes an
						// empty string.
						if (!TextUtils.isEmpty(mailTo.getTo())) {
							ShareCompat.IntentBuilder.from(activity)
									.setEmailTo(new String[]{mailTo.getTo()})
									.setEmailCc(new String[]{mailTo.getCc() != null ? mailTo.getCc() : ""})
									.setSubject(mailTo.getSubject())
									.setText((CharSequence) mailTo.getBody())
									.setType("message/rfc822")
									.startChooser();

						}
					} catch (Exception e) {
						// Any exception from parsing or starting the chooser is logged and shown
						// to the user as a short toast.
						AppLog.error(TAG, "impossible to open mail client", e);
						Toast.makeText(activity, R.string.ks_core_module_base_webview_noclient, Toast.LENGTH_SHORT).show();
					}
				}


			}
			break;
			case "tel": {
				if (activity != null) {
					try {
						// ACTION_DIAL only fills in the number without calling. When no dialer
						// exists, the error is logged and the user sees nothing.
						activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						AppLog.error(TAG, "impossible to open dialer", e);
					}
				}
			}
			break;
			default:
				view.loadUrl(url);
				break;
		}
		// Returns true in every case, so the WebView never navigates by itself; even ordinary
		// links go through loadUrl above.
		return true;
	}
}
