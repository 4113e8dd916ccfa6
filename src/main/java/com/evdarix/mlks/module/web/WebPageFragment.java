package com.evdarix.mlks.module.web;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.mlks.module.account.LoginHandler;

/**
 * A fragment that displays a web page.
 */
public final class WebPageFragment extends WebFragment implements LoginHandler {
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

	/**
	 * Closes the page, also after the activity state is saved (the session checker calls it on
	 * APP_STOP): a dialog is dismissed, a page in the container is removed.
	 */
	public void close() {
		if (isDialogMode()) {
			dismissAllowingStateLoss();
		} else if (isAdded()) {
			requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	public boolean isLoggedIn() {
		return KCMember.getMainAuthenticatedMember() != null;
	}

	/**
	 * True when the kiosk config requires sign-in (login modes 1 and 2).
	 */
	public boolean isLoginMandatory() {
		return coreActivity != null && coreActivity.getKioskConfig().isSignInRequired();
	}
}
