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
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the arguments on first creation; in either case a missing key yields an
		// empty string, never null.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		this.url = savedInstanceState.getString("URL", "");
		this.title = savedInstanceState.getString("TITLE", "");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The web view comes from createContentView; without it, loadUrl shows the no-network
		// message instead of loading.
		loadUrl(this.url);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
