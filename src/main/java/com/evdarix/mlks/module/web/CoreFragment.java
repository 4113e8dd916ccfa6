/*
 * Stores the host activity as a BaseKioskActivity in onCreate so subclasses can reach its config
 * through the activity field. The field stays null when the host is another activity type, and
 * getTitle returns null unless a subclass overrides it.
 */
package com.evdarix.mlks.module.web;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evdarix.mlks.core.BaseKioskActivity;

/**
 * A fragment bound to the kiosk activity hosting it.
 */
public abstract class CoreFragment extends com.trello.rxlifecycle2.components.support.RxFragment implements TitleProvider {
	protected BaseKioskActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentActivity activity = getActivity();
		if (activity instanceof BaseKioskActivity) {
			this.activity = (BaseKioskActivity) activity;
		}
	}

	@Override
	public String getTitle(Context context) {
		return null;
	}
}
