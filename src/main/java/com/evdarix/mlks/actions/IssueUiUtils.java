/*
 * Shared UI helpers for kiosk issue screens. The status label for an issue comes from its own
 * status combined with its default release's status, and the action button is then shown or hidden
 * from that label and from whether a consumable could be spent. Account navigation sends the user
 * to the account fragment or, when a Google account is configured but nobody is signed in, to the
 * sign-in web page. The remaining helpers build dialogs, a snackbar, support text and menu-title
 * spans, and read screen and network state from the context.
 */
package com.evdarix.mlks.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.consumable.Consumables;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.account.AccountFragment;

import java.util.Locale;

public final class IssueUiUtils
{
	// =================================================================================================================
	// CONSTANT
	// =================================================================================================================

	private static final String TAG = IssueUiUtils.class.getSimpleName();

	// =================================================================================================================
	// STATIC PUBLIC METHODS
	// =================================================================================================================

	public static void setMenuItemTypeface(Typeface typeface, MenuItem menuItem)
	{
		// The span covers the whole title, so every character is drawn with the given typeface;
		// the family name is empty because the typeface object drives rendering.
		SpannableString titleSpannable = new SpannableString(menuItem.getTitle());
		titleSpannable.setSpan(new StyledTypefaceSpan("", typeface), 0, titleSpannable.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		menuItem.setTitle(titleSpannable);
	}

	/**
	 * Sets textView to a label chosen first by issue status, then by release status; it does
	 * nothing when issue or its default release is null.
	 */
	public static void setIssueStatusText(@NonNull KioskConfig config, @NonNull KioskCore core, @Nullable KCIssue issue, @NonNull TextView textView)
	{
		if (issue != null)
		{
			KCIssueRelease issueRelease = KCIssue.getDefaultRelease(core, issue);
			if (issueRelease != null)
			{
				KCIssue.Status issueStatus = KCIssue.getStatus(issue);
				KCIssueRelease.Status releaseStatus = KCIssueRelease.getStatus(issueRelease);
				Context context = core.getContext();
				String textString = null;

				// NONE, PURCHASABLE and OWNED fall through to the release check; PURCHASING has
				// its own label; any other issue status leaves textString null.
				switch (issueStatus)
				{
					case NONE:
					case PURCHASABLE:
					case OWNED:

						switch (releaseStatus)
						{
							case NONE:

								// With no release activity, a purchasable issue shows its
								// localized price; if it has no product, textString stays null and
								// the view is cleared.
								if( issueStatus == KCIssue.Status.PURCHASABLE )
								{
									KCProduct product = KCIssue.getProduct(issue);
									if( product != null )
										textString = String.format(context.getString(R.string.ks_core_issue_status_purchasable), product.getLocalizedPrice());
								}
								else if ( IssueUiUtils.isConsumableUsable(config,issue) )
								{
									// Non-purchasable issues get the consumable label only when
									// isConsumableUsable holds, else the text is cleared.
									textString = context.getString(R.string.ks_core_consumable_use);
								}

								break;

							// A paused release shares the downloadable label.
							case DOWNLOADABLE:
							case PAUSED:
								textString = context.getString(R.string.ks_core_issue_status_downloadable);
								break;

							case QUEUED:
								textString = context.getString(R.string.ks_core_issue_status_waiting);
								break;

							case DOWNLOADING:
								textString = context.getString(R.string.ks_core_issue_status_downloading);
								break;

							case DOWNLOADED:
								textString = context.getString(R.string.ks_core_issue_status_downloaded);
								break;

							case INSTALLING:
								textString = context.getString(R.string.ks_core_issue_status_installing);
								break;

							case AVAILABLE:
								textString = context.getString(R.string.ks_core_issue_status_read);
								break;

							// Unlisted release statuses leave textString null.
							default:
								break;
						}

						break;

					case PURCHASING:
						textString = context.getString(R.string.ks_core_issue_status_purchasing);
						break;

					default:
						break;
				}
				// A null textString clears the view rather than keeping old text.
				textView.setText(textString);
			}
		}
	}

	// =================================================================================================================
	// STATIC METHODS
	// =================================================================================================================

	public static void updateActionButtonVisibility2(KioskConfig config, KCIssue issue, TextView actionButton){
		// Hides the button when its text is empty or a consumable can be used. It reads the
		// current text, so it must run after the text is set, for example after
		// setIssueStatusText.
		if (issue == null) {
			AppLog.verbose(TAG, "updateActionButtonVisibility() failed because issue is null");
		} else {
			boolean hasNoText = actionButton.getText().equals("");
			if(hasNoText || isConsumableUsable(config,issue) ){
				actionButton.setVisibility(View.GONE);
				// requestLayout is called in both branches so the parent re-measures after the
				// visibility change.
				actionButton.requestLayout();
			}else{
				actionButton.setVisibility(View.VISIBLE);
				actionButton.requestLayout();
			}
		}
	}

	/**
	 * Cuts text longer than maxLength to maxLength - 1 characters plus one ellipsis character.
	 * Example: a 10-character text with maxLength 5 keeps 4 characters plus the ellipsis, 5 in
	 * total. A negative maxLength means no limit and returns the text unchanged.
	 */
	@NonNull
	public static Spanned ellipsize(@NonNull Spanned text, int maxLength)
	{
		// Is an ellipsize needed?
		if (maxLength >= 0 && text.length() > maxLength)
		{
			// Building from a subsequence of a Spanned keeps the spans that fall inside the kept
			// part.
			SpannableStringBuilder builder = new SpannableStringBuilder(text.subSequence(0, maxLength - 1));
			builder.append("\u2026");
			return builder;
		}
		else
		{
			return text;
		}
	}

	@NonNull
	public static Drawable getTintedDrawable(@NonNull Context context, @DrawableRes int drawableResId, @ColorInt int color)
	{
		// Wrapping with DrawableCompat lets setTint work on API levels where Drawable has no
		// native tint.
		Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableResId));
		DrawableCompat.setTint(drawable, color);
		return drawable;
	}

	public static boolean isConsumableUsable(@NonNull KioskConfig config, @NonNull KCIssue issue){
		// All four must hold: the feature is enabled, a member is signed in, the issue has no
		// right yet, and at least one unexpired, unused consumable exists. Evaluation stops at the
		// first false, so the consumables query runs only when the first three pass.
		return config.isConsumableEnabled() && KCMember.getMainAuthenticatedMember() != null && !issue.getHasRight() && !Consumables.getUnexpiredUnusedConsumables().isEmpty();
	}

	public static void showConsumableUsePopup(@NonNull final BaseKioskActivity activity, @NonNull final KCIssue issue,@Nullable final  KCConsumable consumable){

		// An add-in resolves to its parent issue, so the popup text and the use call both target
		// the parent.
		final KCIssue popupIssue = issue.getAddInParentIssue() != null ? issue.getAddInParentIssue() : issue;


		// Each link in issue, version, title may be missing; any missing link yields an empty
		// title name instead of a null in the message.
		final String titleName = popupIssue.getParentVersion() != null && popupIssue.getParentVersion().getParentTitle() != null ? popupIssue.getParentVersion().getParentTitle().getName() : "";
		final String issueName = popupIssue.getName() != null ? popupIssue.getName() : "";



		// The message is formatted with a count of 1, the issue name and the title name, in that
		// order.
		showConfirmDialog(activity ,
				activity.getString(R.string.ks_core_consumable_use_popup_title),
				String.format(activity.getString(R.string.ks_core_consumable_use_popup_message), 1, issueName , titleName ) ,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The consumable argument is passed through unchanged, null included; the
						// dialog is dismissed only after the use call returns.
						KCConsumable.use( activity.getPurchaseManager(), consumable, popupIssue);
						dialog.dismiss();
					}
				},
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
	}


	/**
	 * Shows the account fragment when no Google account is configured or a member is signed in;
	 * only a configured account with no signed-in member leads to the sign-in web page.
	 */
	public static void showAccountPage(@NonNull BaseKioskActivity activity, boolean isLoginMenu)
	{
		String googleAccount = activity.getKioskConfig().getGoogleAccountName();
		if( ( googleAccount != null && KCMember.getMainAuthenticatedMember() != null ) || googleAccount == null )
		{
			// isLoginMenu picks showFragment over pushFragment, the same choice the sign-in page
			// gets through its flag.
			if(isLoginMenu)
				activity.showFragment(new AccountFragment());
			else
				activity.pushFragment(new AccountFragment());
		}
		else
		{
			if(isLoginMenu)
				AuthWebHelper.showAuthWebView(activity,true);
			else
				AuthWebHelper.showAuthWebView(activity,false);

		}
	}

	public static boolean isTablet(@NonNull Context context)
	{
		// Strictly greater than 600dp, so a device whose smallest width is exactly 600dp counts as
		// not a tablet.
		return context.getResources().getConfiguration().smallestScreenWidthDp > 600;
	}

	public static boolean isPortrait(@NonNull Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isOnlineAvailable(@NonNull Context context)
	{
		// Online means the network check passes and the user has not switched on offline mode.
		return RealmManager.isNetworkAvailable(context) && !isOfflineModeEnabled(context);
	}

	public static boolean isOfflineModeEnabled(@NonNull Context context)
	{
		// The flag defaults to false when the preference has never been written.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SP_OFFLINE_MODE_ENABLED", false);
	}

	public static boolean hasNetwork(@NonNull Context context)
	{
		// Only the Wi-Fi check is used here, and unlike isOnlineAvailable the offline-mode
		// preference is ignored.
		return RealmManager.isWifiConnected(context);
	}

	public static void showAlert(@NonNull BaseKioskActivity activity, @StringRes int titleRes, @StringRes int messageRes)
	{
		// The negative listener is null, so the dialog still shows a no button that only closes
		// it.
		showConfirmDialog(activity, activity.getString(titleRes), activity.getString(messageRes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}, null);
	}

	public static void showConfirmDialog(@NonNull BaseKioskActivity activity,
										 @NonNull String title, @NonNull String message,
										 @Nullable DialogInterface.OnClickListener positiveButtonClickListener,
										 @Nullable DialogInterface.OnClickListener negativeButtonClickListener
	) {
		// getButton is called on the dialog that show() returns, after the dialog has been
		// created, and colors the positive button with the config's secondary text color.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, positiveButtonClickListener)
				.setNegativeButton(android.R.string.no, negativeButtonClickListener)
				.show()
				.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getKioskConfig().getSecondaryTextColor());
	}

	@NonNull
	public static String getPlayStoreUrl(@NonNull String packageName)
	{
		// The package name is appended without encoding.
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	@NonNull
	public static String buildSupportInfo(@NonNull KioskCore kioskCore, @NonNull String versionName, @NonNull String versionCode)
	{
		KCMember kcMember = KCMember.getMainAuthenticatedMember();
		// One labeled line per item; the member line appears only when someone is signed in, and
		// the text ends with a newline in both cases.
		return "App Version : " + versionName + " (" + versionCode + ")" +
				"\nDevice Type : " + Build.MODEL + " (" + Build.MANUFACTURER + " " + Build.PRODUCT + ")" +
				"\nOS Version : " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" +
				"\nDevice ID : " + kioskCore.getSettings().getDeviceId(kioskCore) +
				"\nPreferred Language : " + Locale.getDefault().getDisplayLanguage() + " (" + Locale.getDefault().getDisplayCountry() + ")\n" +
				(kcMember != null ? "Member : " + kcMember.getLogin() + " (" + kcMember.getMid() + ")\n" : "");
	}

	public static void showOfflineSnackbar(@NonNull View view, @NonNull KioskConfig kioskConfig)
	{
		Snackbar snackbar = Snackbar.make(view, R.string.ks_popup_warning_offline_mode, Snackbar.LENGTH_LONG);
		// Despite the variable name, the navigation color is used as the snackbar background.
		int textColor = kioskConfig.getNavigationColor(view.getContext());
		// -1 means no custom background color
		if (textColor != -1)
		{
			snackbar.getView().setBackgroundColor(textColor);
		}
		snackbar.show();
	}

	// =================================================================================================================
	// PRIVATE CLASSES
	// =================================================================================================================

	private static final class StyledTypefaceSpan extends TypefaceSpan
	{
		// =============================================================================================================
		// INNER CLASSES
		// =============================================================================================================

		public static final Parcelable.Creator<StyledTypefaceSpan> CREATOR = new Parcelable.Creator<StyledTypefaceSpan>()
		{
			@Override
			public StyledTypefaceSpan createFromParcel(Parcel parcel)
			{
				// The parcel path restores only what the superclass reads; the typeface itself is
				// not carried, see the constructor below.
				return new StyledTypefaceSpan(parcel);
			}

			@Override
			public StyledTypefaceSpan[] newArray(int size)
			{
				return new StyledTypefaceSpan[size];
			}
		};

		// =============================================================================================================
		// MEMBERS
		// =============================================================================================================

		/**
		 * A custom typeface to set on text this instance spans.
		 */
		private final Typeface typeface;

		// =============================================================================================================
		// CONSTRUCTOR
		// =============================================================================================================

		public StyledTypefaceSpan(@NonNull Parcel src)
		{
			super(src);
			// A span rebuilt from a parcel falls back to the default typeface.
			typeface = Typeface.DEFAULT;
		}

		/**
		 * Constructs a {@link TypefaceSpan} from a family name.
		 *
		 * @param family   The font family for this typeface.  Examples include
		 *                 "monospace", "serif", and "sans-serif".
		 * @param typeface typeface.
		 */
		public StyledTypefaceSpan(@NonNull String family, @NonNull Typeface typeface)
		{
			super(family);
			this.typeface = typeface;
		}

		// =============================================================================================================
		// PUBLIC METHODS
		// =============================================================================================================

		@Override
		public void updateDrawState(TextPaint textPaint)
		{
			// Drawing and measuring apply the same typeface, so measured widths match what is
			// drawn.
			applyTypeface(textPaint, typeface);
		}

		@Override
		public void updateMeasureState(TextPaint paint)
		{
			applyTypeface(paint, typeface);
		}

		// =============================================================================================================
		// PRIVATE METHODS
		// =============================================================================================================

		/**
		 * Sets the typeface on the paint and fakes bold and italic according to the typeface style.
		 */
		private static void applyTypeface(Paint paint, Typeface tf)
		{
			// Each style bit sets or resets its effect, so a reused paint carries nothing over
			// from earlier text. Example: BOLD_ITALIC sets fake bold and a -0.25 skew; NORMAL
			// clears both.
			int style = tf.getStyle();
			if ((style & Typeface.BOLD) != 0)
			{
				paint.setFakeBoldText(true);
			}
			else
			{
				paint.setFakeBoldText(false);
			}

			if ((style & Typeface.ITALIC) != 0)
			{
				// A negative skew slants the glyph tops to the right, imitating italics for
				// typefaces that have no italic variant.
				paint.setTextSkewX(-0.25f);
			}
			else
			{
				paint.setTextSkewX(0.0F);
			}

			paint.setTypeface(tf);
		}
	}
}
