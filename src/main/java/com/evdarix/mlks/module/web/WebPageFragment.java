package com.evdarix.mlks.module.web;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * A fragment that displays a web page.
 */
public final class WebPageFragment extends WebFragment {
	private String url = "";
	private String title = "";

	/**
	 * The arguments use the same URL and TITLE keys that a(Bundle) and e(Bundle) read and write.
	 */
	public static WebPageFragment newInstance(String url, String title) {
		Bundle args = new Bundle();
		args.putString("URL", url);
		args.putString("TITLE", title);

		WebPageFragment fragment = new WebPageFragment();
		fragment.g(args);
		return fragment;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		// Falls back to the arguments on first creation; in either case a missing key yields an
		// empty string, never null.
		if (savedInstanceState == null) {
			savedInstanceState = k();
		}
		this.url = savedInstanceState.getString("URL", "");
		this.title = savedInstanceState.getString("TITLE", "");
	}

	@Override
	public void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);
		// The web view comes from createContentView; without it, loadUrl shows the no-network
		// message instead of loading.
		loadUrl(this.url);
	}

	@Override
	public void e(Bundle outState) {
		super.e(outState);
		outState.putString("URL", this.url);
		outState.putString("TITLE", this.title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getTitle(Context context) {
		return title;
	}
}
