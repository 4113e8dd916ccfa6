/*
 * Builds the account screen in code as a vertical list inside a scroll view, taking every color,
 * typeface, size and spacing from the activity's KioskConfig. Config flags decide which blocks
 * appear: the password field, a forgot-password link placed beside or below the sign-in button, a
 * help block, two restore buttons, a coupon button and a contact button. The buttons pass their
 * work to LibraryActions, the purchase manager, RestorePurchasesNotifier or an ACTION_VIEW intent.
 * Building depends on the activity field that CoreFragment sets in onCreate.
 */
package com.evdarix.mlks.module.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueUiUtils;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.actions.RestorePurchasesNotifier;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.form.FormLabelView;
import com.evdarix.mlks.core.ui.form.FormTextView;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.web.CoreFragment;

/**
 * A fragment that displays a login / purchase view.
 */
public final class LoginFragment extends CoreFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without the hosting kiosk activity there is no config to style from, so no view is
		// created and the fragment stays empty.
		if (this.activity == null) {
			return null;
		}
		KioskConfig kioskConfig = this.activity.getKioskConfig();
		Context context = getContext();
		if (context == null) {
			return null;
		}

		// Converts 10 dp to pixels for the gaps around the coupon and contact blocks; at density
		// 2.0 this gives 20 px, and at 1.5 it gives 15 px.
		int blockSeparatorHeightInPixels = Math.round(10 * getResources().getDisplayMetrics().density);

		// The scroll view becomes the fragment's root, so long configurations can scroll. The
		// sign-in handler also captures it to get its window token.
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(kioskConfig.getDefaultPadding(context), kioskConfig.getDefaultPadding(context), kioskConfig.getDefaultPadding(context), kioskConfig.getDefaultPadding(context));
		scrollView.addView(layout);

		TextView titleView = new TextView(context);
		titleView.setText(kioskConfig.getLoginFormTitle(context));
		titleView.setTextColor(kioskConfig.getLoginTitleColor(context));
		titleView.setTextSize(kioskConfig.getLoginTitleTextSize());
		titleView.setTypeface(kioskConfig.getLoginTitleTypeface(context));
		titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Only bottom padding is set, which separates the title from the text below by one config
		// spacing.
		titleView.setPadding(0, 0, 0, kioskConfig.getDefaultSpacing(context));
		layout.addView(titleView);

		TextView textView = new TextView(context);
		textView.setText(kioskConfig.getLoginFormText(context));
		textView.setTextColor(kioskConfig.getLoginTextColor());
		textView.setTextSize(kioskConfig.getLoginTextSize(context));
		textView.setTypeface(kioskConfig.getLoginTextTypeface(context));
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(textView);

		EditText loginField = new EditText(context);
		loginField.setHint(kioskConfig.getLoginLoginPlaceholder(context));
		// The email variation makes the soft keyboard offer email characters for the login.
		loginField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Tints the field's underline drawable with the config tint color; SRC_IN keeps the
		// drawable's shape and replaces its color.
		loginField.getBackground().setColorFilter(kioskConfig.getTintColor(context), PorterDuff.Mode.SRC_IN);
		loginField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(loginField);

		// When the login form is disabled no password field exists, and the sign-in handler then
		// sends an empty string as the password.
		EditText passwordField = kioskConfig.isLoginFormEnabled() ? new EditText(context) : null;
		if (passwordField != null) {
			passwordField.setHint(kioskConfig.getLoginPasswordPlaceholder(context));
			passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			passwordField.getBackground().setColorFilter(kioskConfig.getTintColor(context), PorterDuff.Mode.SRC_IN);
			passwordField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(passwordField);
		}

		// Spacer one default spacing high between the inputs and the sign-in button.
		View separatorView = new View(context);
		separatorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kioskConfig.getDefaultSpacing(context)));
		layout.addView(separatorView);

		final FormTextView loginButton = new FormTextView(this.activity);
		loginButton.setText(R.string.ks_account_login_signin_button_text);
		// A final copy lets the anonymous listener capture the field, which may be null.
		final EditText passwordRef = passwordField;
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// hide keyboard
				InputMethodManager imm = (InputMethodManager) LoginFragment.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The service lookup can return null, so the keyboard is hidden only when a
				// manager is returned; the scroll view's token identifies the window holding the
				// focused field.
				if (imm != null) {
					imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
				}
				// login
				android.support.v4.app.FragmentActivity activity = LoginFragment.this.getActivity();
				// Login runs only if the fragment is still attached to a kiosk activity when the
				// click happens. Both field texts are read at click time.
				if (activity instanceof BaseKioskActivity) {
					String password = passwordRef != null ? passwordRef.getText().toString() : "";
					LibraryActions.login((BaseKioskActivity) activity, loginField.getText().toString(), password);
				}
			}
		});

		// The link block appears only when the config supplies a URL; otherwise the sign-in button
		// is added straight to the list.
		String forgotPassword = kioskConfig.getForgotPasswordUrl();
		if (forgotPassword != null) {
			final FormLabelView label = new FormLabelView(this.activity);
			label.setText(R.string.ks_account_login_forgot_password_text);
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the URL with ACTION_VIEW, so the system picks the app that shows it.
					LoginFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPassword)));
				}
			});

			// A FrameLayout that places the button and link itself during onMeasure: side by side
			// on tablets, stacked on phones.
			FrameLayout loginLabelLayout = new FrameLayout(context) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					int maxX = MeasureSpec.getSize(widthMeasureSpec);
					int widthSpec = widthMeasureSpec;
					if (IssueUiUtils.isTablet(context)) {
						// On a tablet each child gets half of the width left after one spacing
						// gap. For a 1000 px width and 20 px spacing that is round(980 / 2) = 490
						// px, so the link starts at x = 510.
						int buttonWidth = Math.round((maxX - kioskConfig.getDefaultSpacing(context)) / 2f);
						widthSpec = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY);
					}
					// A height spec of 0 is UNSPECIFIED, so each child reports its natural height;
					// both children then get the taller height so they line up.
					loginButton.measure(widthSpec, 0);
					label.measure(widthSpec, 0);
					int maxHeight = Math.max(loginButton.getMeasuredHeight(), label.getMeasuredHeight());
					// The measured sizes are written into the layout params so the FrameLayout's
					// own measure pass keeps them.
					loginButton.getLayoutParams().width = loginButton.getMeasuredWidth();
					loginButton.getLayoutParams().height = maxHeight;
					loginButton.setX(0);
					loginButton.setY(0);
					label.getLayoutParams().width = label.getMeasuredWidth();
					label.getLayoutParams().height = maxHeight;
					if (IssueUiUtils.isTablet(LoginFragment.this.activity)) {
						label.setX(loginButton.getLayoutParams().width + kioskConfig.getDefaultSpacing(context));
						label.setY(0);
					} else {
						// On phones the link sits below the button, one spacing lower than the
						// button's bottom.
						label.setX(0);
						label.setY(loginButton.getLayoutParams().height + kioskConfig.getDefaultSpacing(context));
					}
					// The width follows the parent's spec. The height is set exactly to button
					// height plus spacing plus link height in both arrangements.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									loginButton.getLayoutParams().height + kioskConfig.getDefaultSpacing(context) + label.getLayoutParams().height,
									MeasureSpec.EXACTLY));
				}
			};
			loginLabelLayout.addView(loginButton);
			loginLabelLayout.addView(label);
			layout.addView(loginLabelLayout);
		} else {
			layout.addView(loginButton);
		}

		// The help block appears only when a help URL is set, and it reuses the register title and
		// text styles from the config.
		if (kioskConfig.getHelpUrl() != null) {
			separatorView = new View(context);
			separatorView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kioskConfig.getDefaultPadding(context)));
			layout.addView(separatorView);

			TextView helpTitle = new TextView(context);
			helpTitle.setText(kioskConfig.getHelpTitle(context));
			helpTitle.setTypeface(kioskConfig.getRegisterTitleTypeface(context));
			helpTitle.setTextSize(kioskConfig.getRegisterTitleTextSize());
			helpTitle.setTextColor(kioskConfig.getRegisterTitleColor(context));
			layout.addView(helpTitle);

			TextView helpText = new TextView(context);
			helpText.setText(kioskConfig.getHelpText(context));
			helpText.setTextColor(kioskConfig.getRegisterTextColor());
			helpText.setTypeface(kioskConfig.getRegisterTextTypeface(context));
			helpText.setTextSize(kioskConfig.getRegisterTextSize(context));
			layout.addView(helpText);

			separatorView = new View(context);
			separatorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kioskConfig.getDefaultSpacing(context)));
			layout.addView(separatorView);

			if (kioskConfig.isHelpButtonEnabled()) {
				FormTextView shareButton = new FormTextView(this.activity);
				shareButton.setText(kioskConfig.getHelpButtonText(context));
				// The help URL is read from the config again when the button is clicked.
				shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LoginFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(kioskConfig.getHelpUrl())));
					}
				});
				layout.addView(shareButton);
			}
		}

		// This padding-high spacer is always added, even when none of the blocks below it is
		// enabled.
		separatorView = new View(context);
		separatorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kioskConfig.getDefaultPadding(context)));
		layout.addView(separatorView);

		// Two separate restore flows: this one takes the device id from a Google account and shows
		// nothing itself, while the next passes the purchase manager to RestorePurchasesNotifier.
		if (kioskConfig.isMenuRestoreEnabled()) {
			TextView restoreTitleView = new TextView(context);
			restoreTitleView.setText(R.string.ks_account_login_restore_title);
			restoreTitleView.setTypeface(kioskConfig.getGuestTitleTypeface(context));
			restoreTitleView.setTextSize(kioskConfig.getGuestTitleTextSize());
			restoreTitleView.setTextColor(kioskConfig.getGuestTitleColor(context));
			layout.addView(restoreTitleView);

			TextView restoreTextView = new TextView(context);
			restoreTextView.setText(R.string.ks_account_login_restore_text);
			restoreTextView.setTextColor(kioskConfig.getGuestTextColor());
			restoreTextView.setTypeface(kioskConfig.getGuestTextTypeface(context));
			restoreTextView.setTextSize(kioskConfig.getGuestTextSize(context));
			layout.addView(restoreTextView);

			separatorView = new View(context);
			separatorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kioskConfig.getDefaultSpacing(context)));
			layout.addView(separatorView);

			FormTextView restoreButton = new FormTextView(this.activity);
			restoreButton.setText(R.string.ks_account_login_restore_button_text);
			restoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LoginFragment.this.activity.getPurchaseManager().updateDeviceIdFromGoogleAccount();
				}
			});
			layout.addView(restoreButton);
		}

		// This restore block is independent of the one above, so both can appear together.
		if (kioskConfig.isPurchaseRestoreEnabled()) {
			separatorView = new View(context);
			separatorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kioskConfig.getDefaultPadding(context)));
			layout.addView(separatorView);

			FormTextView restoreButton = new FormTextView(this.activity);
			restoreButton.setText(R.string.ks_purchases_restore);
			restoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The purchase manager is fetched from the activity at click time, and the
					// manager it holds is passed along with the context.
					RestorePurchasesNotifier.showRestoreResult(context, LoginFragment.this.activity.getPurchaseManager().getPurchaseManager());
				}
			});
			layout.addView(restoreButton);
		}

		// The coupon block depends on a support phone being set; its button opens that value,
		// parsed as a URI, with ACTION_VIEW.
		if (kioskConfig.getSupportPhone() != null) {
			// requireContext returns the same context that was checked non-null at the top, so it
			// does not throw here.
			separatorView = new View(requireContext());
			separatorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blockSeparatorHeightInPixels));
			layout.addView(separatorView);

			TextView couponView = new TextView(requireContext());
			couponView.setTextColor(kioskConfig.getSmallTextColor());
			couponView.setTypeface(kioskConfig.getButtonTypeface(requireContext()));
			couponView.setTextSize(kioskConfig.getSmallTextSize(requireContext()));
			couponView.setText(getString(R.string.ks_account_member_form_coupon_message));
			layout.addView(couponView);

			separatorView = new View(requireContext());
			separatorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blockSeparatorHeightInPixels));
			layout.addView(separatorView);

			FormTextView couponButton = new FormTextView(this.activity);
			couponButton.setText(getString(R.string.ks_account_member_form_coupon));
			couponButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LoginFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(kioskConfig.getSupportPhone())));
				}
			});
			layout.addView(couponButton);
		}

		// The contact button needs both a support email and the contact flag enabled.
		if (kioskConfig.getSupportEmail() != null && kioskConfig.isContactButtonEnabled()) {
			separatorView = new View(requireContext());
			separatorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blockSeparatorHeightInPixels));
			layout.addView(separatorView);

			FormTextView contactButton = new FormTextView(this.activity);
			contactButton.setText(getString(R.string.ks_about_contact_button_text));
			contactButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LibraryActions.sendSupportEmail(LoginFragment.this.activity, false, null);
				}
			});
			layout.addView(contactButton);
		}

		return scrollView;
	}

	@Override
	public String getTitle(Context context) {
		// Hosts read this title through TitleProvider. It comes from a string resource, not from
		// the kiosk config.
		return context.getString(R.string.ks_account_title);
	}
}
