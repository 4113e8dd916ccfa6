/*
 * Wraps the subclass content in a vertical LinearLayout. Only when the fragment is shown as a
 * dialog, it puts a Toolbar above the content, tinted from the kiosk config, titled by getTitle,
 * and with an optional back arrow that dismisses it. onCreateDialog sets the dialog flag, and the
 * library creates the dialog before the view, so the flag is set before onCreateView decides
 * whether to add the toolbar. Subclasses supply the body through createContentView and may
 * override hasBackNavigation and getTitle.
 */
package com.evdarix.mlks.module.web;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;

/**
 * A dialog fragment that adds a toolbar above its content when shown as a dialog.
 */
public abstract class BaseFragment extends DialogFragment implements TitleProvider {
	/**
	 * Null when the host is not a BaseKioskActivity; onCreateView then returns no view.
	 */
	protected BaseKioskActivity coreActivity;
	private boolean dialogMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentActivity activity = getActivity();
		if (activity instanceof BaseKioskActivity) {
			this.coreActivity = (BaseKioskActivity) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialogMode = true;
		// 1: no title style
		setStyle(1, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getContext();
		if (context == null || coreActivity == null) {
			return null;
		}
		LinearLayout linearLayout = new LinearLayout(context); // parent layout
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		if (dialogMode) {
			KioskConfig kioskConfig = coreActivity.getKioskConfig();
			Toolbar toolbar = new Toolbar(context);
			toolbar.setBackgroundColor(kioskConfig.getTintColor(coreActivity.getApplicationContext()));
			toolbar.setTitleTextColor(kioskConfig.getSurfaceColor());
			// Subclasses supply the title through getTitle; this class returns null by default.
			toolbar.setTitle(getTitle(coreActivity));
			if (hasBackNavigation()) {
				toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseFragment.this.dismiss();
					}
				});
			}
			linearLayout.addView(toolbar);
		}
		// The content is added after the toolbar so it appears below it, and the LinearLayout is
		// passed as its container.
		linearLayout.addView(createContentView(inflater, linearLayout, savedInstanceState));
		return linearLayout;
	}

	public boolean hasBackNavigation() {
		return false;
	}

	public boolean isDialogMode() {
		return dialogMode;
	}

	@Override
	public void dismiss() {
		// only dismisses when shown as a dialog
		if (dialogMode) {
			super.dismiss();
		}
	}

	@Override
	public void dismissAllowingStateLoss() {
		// Same guard as dismiss, for callers that may run after the activity state is saved;
		// embedded fragments ignore the call.
		if (dialogMode) {
			super.dismissAllowingStateLoss();
		}
	}

	@Override
	public String getTitle(Context context) {
		return null;
	}

	/**
	 * Implement it to provide ui.
	 *
	 * @return The content view which should be added to the parent container.
	 */
	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

}
