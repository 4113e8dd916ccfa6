/*
 * Builds the account screen entirely in code. The result is a ScrollView wrapping one vertical
 * LinearLayout, to which sections are appended in a fixed order: member card, member properties
 * card, credits card, logout button, restore-purchases button, privacy footer with terms link, and
 * coupon section. Each section except logout is gated by a check on the authenticated member or on
 * a KioskConfig setting. KioskConfig comes from the host activity and supplies the paddings,
 * colors, sizes and typefaces. The click listeners read the activity again through getRootActivity
 * when clicked, and two of them read the captured kConfig when clicked.
 */
package com.evdarix.mlks.module.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.lib.mlkc.utilities.consumable.Consumables;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.actions.RestorePurchasesNotifier;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.ui.form.FormTextView;
import com.evdarix.mlks.core.ui.form.KSLabeledText;
import com.evdarix.mlks.core.util.DateFormats;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.web.CoreFragment;

import io.realm.OrderedRealmCollection;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class AccountFragment2 extends CoreFragment {
    /**
     * Emptied by clearCache when the view is destroyed. It may be null, which clearCache checks
     * before calling clear.
     */
    private HashMap cache;

    /**
     * Gives the anonymous click listeners the fragment's current activity field when they run, not
     * the value it had when the view was built. It may return null; each listener then throws a
     * NullPointerException through throwNpe.
     */
    public static final BaseKioskActivity getRootActivity(AccountFragment2 fragment) {
        return fragment.activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Throws if inflater is null. Apart from this check, neither the inflater nor
        // savedInstanceState is used, because the whole tree is built by createView. With no
        // activity the method returns null, so the fragment shows no view instead of failing
        // inside createView.
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        return this.activity == null ? null : createView();
    }

    /**
     * Requires a non-null activity. Every read of this.activity or getContext() is checked again
     * and throws a NullPointerException if it has become null. Sections are added strictly in code
     * order, so their order on screen is the order of the blocks below.
     */
    private final View createView() {
        Resources resources = getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "resources");
        // Converts 10 density-independent units to pixels, rounded to the nearest whole number by
        // Math.rint. At density 2.0 this gives 20 px, at 1.5 it gives 15 px, and at 1.33 it gives
        // 13.3, rounded to 13. The value is reused for card padding, row margins and the height of
        // each spacer view.
        int padding = (int) (float) Math.rint(10 * resources.getDisplayMetrics().density);
        BaseKioskActivity baseKioskActivity = this.activity;
        if (baseKioskActivity == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(baseKioskActivity, "mRootActivity!!");
        // Declared final because the terms and coupon listeners capture it. They read
        // getTermsOfUseUrl and getSupportPhone from it at click time.
        final KioskConfig kConfig = baseKioskActivity.getKioskConfig();
        ScrollView scrollView = new ScrollView(this.activity);
        // The scroll view matches its parent in both directions (-1 is MATCH_PARENT).
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        LinearLayout linearLayout = new LinearLayout(this.activity);
        // The inner layout is full width but wraps its height (-2 is WRAP_CONTENT), so it can grow
        // past the screen and scroll. Orientation 1 is vertical.
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        linearLayout.setOrientation(1);
        Context context = this.activity;
        if (context == null) {
            Intrinsics.throwNpe();
        }
        int defaultPadding = kConfig.getDefaultPadding(context);
        Context context2 = this.activity;
        if (context2 == null) {
            Intrinsics.throwNpe();
        }
        int defaultPadding2 = kConfig.getDefaultPadding(context2);
        Context context3 = this.activity;
        if (context3 == null) {
            Intrinsics.throwNpe();
        }
        int defaultPadding3 = kConfig.getDefaultPadding(context3);
        Context context4 = this.activity;
        if (context4 == null) {
            Intrinsics.throwNpe();
        }
        // The left, top, right and bottom padding each come from a separate getDefaultPadding call
        // on the same context.
        linearLayout.setPadding(defaultPadding, defaultPadding2, defaultPadding3, kConfig.getDefaultPadding(context4));
        scrollView.addView(linearLayout);
        // The member card and the properties card appear only when an authenticated main member
        // exists. Otherwise the layout starts with the spacer that follows them.
        KCMember member = KCMember.getMainAuthenticatedMember();
        if (member != null) {
            Context context5 = this.activity;
            if (context5 == null) {
                Intrinsics.throwNpe();
            }
            CardView cardView = new CardView(context5);
            // Every card is built the same way: padding on all sides, elevation 10, and a single
            // vertical LinearLayout child that holds its rows.
            cardView.setPadding(padding, padding, padding, padding);
            cardView.setCardElevation(10.0f);
            linearLayout.addView(cardView);
            LinearLayout linearLayout2 = new LinearLayout(this.activity);
            linearLayout2.setOrientation(1);
            cardView.addView(linearLayout2);
            TextView titleLabel = new TextView(this.activity);
            titleLabel.setText(R.string.ks_account_member_form_title);
            titleLabel.setTextColor(kConfig.getSmallTextColor());
            Context context6 = getContext();
            if (context6 == null) {
                Intrinsics.throwNpe();
            }
            // The title's size comes from getContext(), while its typeface comes from the
            // activity. Both go through the same null check.
            titleLabel.setTextSize(kConfig.getSmallTextSize(context6));
            Context context7 = this.activity;
            if (context7 == null) {
                Intrinsics.throwNpe();
            }
            titleLabel.setTypeface(kConfig.getButtonTypeface(context7));
            titleLabel.setPadding(padding, padding, padding, padding);
            linearLayout2.addView(titleLabel);
            BaseKioskActivity baseKioskActivity2 = this.activity;
            if (baseKioskActivity2 == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(baseKioskActivity2, "mRootActivity!!");
            KSLabeledText labeledLabel = new KSLabeledText(baseKioskActivity2);
            labeledLabel.setLabel(R.string.ks_account_member_form_label_login);
            // The row shows the member's login under the login label from resources.
            labeledLabel.setText(member.getLogin());
            // Each labeled row wraps its content and has a margin of padding on all four sides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(padding, padding, padding, padding);
            labeledLabel.setLayoutParams(params);
            linearLayout2.addView(labeledLabel);
            // Keys are used as row labels, and values are keys passed to getMemberInfoValue. This
            // card is nested inside the member check, so it never appears without an authenticated
            // member.
            Map<String, ? extends String> memberProperties = kConfig.getMemberProperties();
            if (memberProperties != null) {
                Context context8 = this.activity;
                if (context8 == null) {
                    Intrinsics.throwNpe();
                }
                CardView cardView2 = new CardView(context8);
                cardView2.setPadding(padding, padding, padding, padding);
                cardView2.setCardElevation(10.0f);
                // The card and its title are added before any row is built. An empty map, or one
                // whose values all resolve to null, still shows a titled card with no rows.
                linearLayout.addView(cardView2);
                LinearLayout linearLayout3 = new LinearLayout(this.activity);
                linearLayout3.setOrientation(1);
                cardView2.addView(linearLayout3);
                TextView accountInfoTitle = new TextView(this.activity);
                accountInfoTitle.setText(R.string.ks_account_member_form_account_info);
                accountInfoTitle.setTextColor(kConfig.getSmallTextColor());
                Context context9 = getContext();
                if (context9 == null) {
                    Intrinsics.throwNpe();
                }
                accountInfoTitle.setTextSize(kConfig.getSmallTextSize(context9));
                Context context10 = this.activity;
                if (context10 == null) {
                    Intrinsics.throwNpe();
                }
                accountInfoTitle.setTypeface(kConfig.getButtonTypeface(context10));
                accountInfoTitle.setPadding(padding, padding, padding, padding);
                linearLayout3.addView(accountInfoTitle);
                // Rows follow the iteration order of the map's entrySet.
                for (Map.Entry<String, ? extends String> memberProperty : memberProperties.entrySet()) {
                    String accountInfoLabel = (String) memberProperty.getKey();
                    String accountInfo = kConfig.getMemberInfoValue((String) memberProperty.getValue());
                    // An entry whose value resolves to null is skipped and produces no row.
                    if (accountInfo != null) {
                        BaseKioskActivity baseKioskActivity3 = this.activity;
                        if (baseKioskActivity3 == null) {
                            Intrinsics.throwNpe();
                        }
                        Intrinsics.checkExpressionValueIsNotNull(baseKioskActivity3, "mRootActivity!!");
                        KSLabeledText accountInfoLabeledText = new KSLabeledText(baseKioskActivity3);
                        accountInfoLabeledText.setLabel(accountInfoLabel);
                        accountInfoLabeledText.setText(accountInfo);
                        LinearLayout.LayoutParams accountInfoParams = new LinearLayout.LayoutParams(-2, -2);
                        accountInfoParams.setMargins(padding, padding, padding, padding);
                        accountInfoLabeledText.setLayoutParams(accountInfoParams);
                        linearLayout3.addView(accountInfoLabeledText);
                    }
                }
            }
        }
        // The spacer is an empty view whose height equals padding. It separates sections.
        View v = new View(this.activity);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, padding));
        linearLayout.addView(v);
        // The credits card appears only when consumables are enabled, and it depends on the config,
        // not on whether a member is logged in.
        if (kConfig.isConsumableEnabled()) {
            Context context11 = this.activity;
            if (context11 == null) {
                Intrinsics.throwNpe();
            }
            CardView cardView3 = new CardView(context11);
            cardView3.setPadding(padding, padding, padding, padding);
            cardView3.setCardElevation(10.0f);
            linearLayout.addView(cardView3);
            LinearLayout linearLayout4 = new LinearLayout(this.activity);
            linearLayout4.setOrientation(1);
            cardView3.addView(linearLayout4);
            // This single LayoutParams object is set on every row of the credits card. A change to
            // it therefore applies to all of those rows.
            LinearLayout.LayoutParams creditsParams = new LinearLayout.LayoutParams(-2, -2);
            creditsParams.setMargins(padding, padding, padding, padding);
            // The count is shown as plain text, so 3 becomes "3". Zero shows "0" and skips the
            // expiration query below.
            int unexpiredUnused = Consumables.countUnexpiredUnusedConsumables();
            BaseKioskActivity baseKioskActivity4 = this.activity;
            if (baseKioskActivity4 == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(baseKioskActivity4, "mRootActivity!!");
            KSLabeledText creditsLabeledText = new KSLabeledText(baseKioskActivity4);
            creditsLabeledText.setLabel(R.string.ks_account_member_credits);
            creditsLabeledText.setText(String.valueOf(unexpiredUnused));
            creditsLabeledText.setLayoutParams(creditsParams);
            linearLayout4.addView(creditsLabeledText);
            if (unexpiredUnused > 0) {
                // Unexpired unused consumables sorted by expiration date, first one taken
                KCConsumable oldestExpiringSoon = (KCConsumable) ((OrderedRealmCollection) RealmManager.getRealm().where(KCConsumable.class)
                        .equalTo("isUsed", Boolean.valueOf(false)).greaterThan("expiresDate", new Date()).findAll()).sort("expiresDate").first(null);
                // The expiration row is added only when such a consumable exists and has a
                // non-null date.
                if (!(oldestExpiringSoon == null || oldestExpiringSoon.getExpiresDate() == null)) {
                    BaseKioskActivity baseKioskActivity5 = this.activity;
                    if (baseKioskActivity5 == null) {
                        Intrinsics.throwNpe();
                    }
                    Intrinsics.checkExpressionValueIsNotNull(baseKioskActivity5, "mRootActivity!!");
                    KSLabeledText expirationLabeledText = new KSLabeledText(baseKioskActivity5);
                    expirationLabeledText.setLabel(R.string.ks_core_consumable_expires_date);
                    // The date text comes from DateFormats' default format.
                    expirationLabeledText.setText(DateFormats.getInstance().formatDefault(oldestExpiringSoon.getExpiresDate()));
                    expirationLabeledText.setLayoutParams(creditsParams);
                    linearLayout4.addView(expirationLabeledText);
                }
            }
            // The provider line sits inside the consumables branch. A provider set while
            // consumables are disabled is not shown.
            if (kConfig.getMemberProvider() != null) {
                TextView memberLabelTextView = new TextView(this.activity);
                memberLabelTextView.setText(kConfig.getMemberProvider());
                memberLabelTextView.setLayoutParams(creditsParams);
                Context context13 = getContext();
                if (context13 == null) {
                    Intrinsics.throwNpe();
                }
                memberLabelTextView.setTextSize(kConfig.getSmallTextSize(context13));
                memberLabelTextView.setTextColor(kConfig.getSmallTextColor());
                Context context14 = this.activity;
                if (context14 == null) {
                    Intrinsics.throwNpe();
                }
                memberLabelTextView.setTypeface(kConfig.getButtonTypeface(context14));
                linearLayout4.addView(memberLabelTextView);
            }
        }
        View vs = new View(this.activity);
        vs.setLayoutParams(new LinearLayout.LayoutParams(-1, padding));
        linearLayout.addView(vs);
        BaseKioskActivity baseKioskActivity6 = this.activity;
        if (baseKioskActivity6 == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(baseKioskActivity6, "mRootActivity!!");
        // The logout button is always added, even when no member is authenticated.
        FormTextView logoutTextView = new FormTextView(baseKioskActivity6);
        logoutTextView.setText(R.string.ks_account_member_form_logout_button_text);
        logoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The activity is read at click time and passed to LibraryActions.logout.
                BaseKioskActivity baseKioskActivity = AccountFragment2.getRootActivity(AccountFragment2.this);
                if (baseKioskActivity == null) {
                    Intrinsics.throwNpe();
                }
                LibraryActions.logout(baseKioskActivity);
            }
        });
        linearLayout.addView(logoutTextView);
        View vs2 = new View(this.activity);
        vs2.setLayoutParams(new ViewGroup.LayoutParams(-1, padding));
        linearLayout.addView(vs2);
        // Restore purchases is offered only when purchases are enabled in the config.
        if (kConfig.isPurchaseEnabled()) {
            BaseKioskActivity baseKioskActivity7 = this.activity;
            if (baseKioskActivity7 == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(baseKioskActivity7, "mRootActivity!!");
            FormTextView restorePurchasesTextView = new FormTextView(baseKioskActivity7);
            restorePurchasesTextView.setText(R.string.ks_purchases_restore);
            restorePurchasesTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    BaseKioskActivity baseKioskActivity = AccountFragment2.getRootActivity(AccountFragment2.this);
                    if (baseKioskActivity == null) {
                        Intrinsics.throwNpe();
                    }
                    Intrinsics.checkExpressionValueIsNotNull(baseKioskActivity, "mRootActivity!!");
                    // The application context is passed, not the activity. getPurchaseManager on
                    // the activity returns a KioskCore, whose own getPurchaseManager supplies the
                    // object that showRestoreResult works on.
                    Context applicationContext = baseKioskActivity.getApplicationContext();
                    BaseKioskActivity baseKioskActivity2 = AccountFragment2.getRootActivity(AccountFragment2.this);
                    if (baseKioskActivity2 == null) {
                        Intrinsics.throwNpe();
                    }
                    Intrinsics.checkExpressionValueIsNotNull(baseKioskActivity2, "mRootActivity!!");
                    KioskCore kioskCore = baseKioskActivity2.getPurchaseManager();
                    Intrinsics.checkExpressionValueIsNotNull(kioskCore, "mRootActivity!!.kcContext");
                    RestorePurchasesNotifier.showRestoreResult(applicationContext, kioskCore.getPurchaseManager());
                }
            });
            linearLayout.addView(restorePurchasesTextView);
        }
        View vs3 = new View(this.activity);
        vs3.setLayoutParams(new ViewGroup.LayoutParams(-1, padding));
        linearLayout.addView(vs3);
        // The privacy footer and the terms link are shown only when a sharing subject is set.
        if (kConfig.getSharingSubject() != null) {
            TextView privacyTextView = new TextView(requireContext());
            privacyTextView.setTextColor(kConfig.getLargeTextColor());
            privacyTextView.setTypeface(kConfig.getLargeTypeface(requireContext()));
            privacyTextView.setTextSize(kConfig.getLargeTextSize());
            // The footer uses the large text style. The policy line below it uses the small text
            // style.
            privacyTextView.setText(kConfig.getSharingFooter());
            linearLayout.addView(privacyTextView);
            TextView privacyTextView2 = new TextView(requireContext());
            privacyTextView2.setTextColor(kConfig.getSmallTextColor());
            privacyTextView2.setTypeface(kConfig.getButtonTypeface(requireContext()));
            privacyTextView2.setTextSize(kConfig.getSmallTextSize(requireContext()));
            privacyTextView2.setText(kConfig.getPrivacyPolicyText());
            linearLayout.addView(privacyTextView2);
            View vs4 = new View(requireContext());
            vs4.setLayoutParams(new ViewGroup.LayoutParams(-1, padding));
            linearLayout.addView(vs4);
            BaseKioskActivity baseKioskActivity8 = this.activity;
            if (baseKioskActivity8 == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(baseKioskActivity8, "mRootActivity!!");
            FormTextView termsView = new FormTextView(baseKioskActivity8);
            // The link's visible text is the terms URL itself. The listener reads the same getter
            // again when clicked.
            termsView.setText(kConfig.getTermsOfUseUrl());
            termsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The VIEW intent is built from getTermsOfUseUrl(), read from kConfig when the
                    // link is clicked. If no app can handle that URI, startActivity throws
                    // ActivityNotFoundException.
                    AccountFragment2.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(kConfig.getTermsOfUseUrl())));
                }
            });
            linearLayout.addView(termsView);
        }
        // The coupon message and button appear only when a support phone is configured. The
        // button's target is that support phone value, not a coupon URL.
        if (kConfig.getSupportPhone() != null) {
            View vs5 = new View(requireContext());
            vs5.setLayoutParams(new ViewGroup.LayoutParams(-1, padding));
            linearLayout.addView(vs5);
            TextView couponMessageTextView = new TextView(requireContext());
            couponMessageTextView.setTextColor(kConfig.getSmallTextColor());
            couponMessageTextView.setTypeface(kConfig.getButtonTypeface(requireContext()));
            couponMessageTextView.setTextSize(kConfig.getSmallTextSize(requireContext()));
            couponMessageTextView.setText(getString(R.string.ks_account_member_form_coupon_message));
            linearLayout.addView(couponMessageTextView);
            View vs6 = new View(requireContext());
            vs6.setLayoutParams(new ViewGroup.LayoutParams(-1, padding));
            linearLayout.addView(vs6);
            BaseKioskActivity baseKioskActivity9 = this.activity;
            if (baseKioskActivity9 == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(baseKioskActivity9, "mRootActivity!!");
            FormTextView couponTextView = new FormTextView(baseKioskActivity9);
            couponTextView.setText(getString(R.string.ks_account_member_form_coupon));
            couponTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Reads the support phone from kConfig at click time and parses it as-is into
                    // the VIEW intent's URI. The URI's scheme decides which app can open it. As
                    // with the terms link, no matching app makes startActivity throw.
                    AccountFragment2.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(kConfig.getSupportPhone())));
                }
            });
            linearLayout.addView(couponTextView);
        }
        // The scroll view is the root returned to onCreateView. The caller attaches it to the
        // container.
        return scrollView;
    }

    @Override
    public String getTitle(Context ctx) {
        // Throws if ctx is null. Otherwise returns the account title string from resources.
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        String string = ctx.getString(R.string.ks_account_title);
        Intrinsics.checkExpressionValueIsNotNull(string, "ctx.getString(R.string.ks_account_title)");
        return string;
    }

    /**
     * Does nothing when the map was never created. Otherwise clear removes the entries and keeps
     * the map object.
     */
    public void clearCache() {
        if (this.cache != null) {
            this.cache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // super.onDestroyView runs first. The map is then emptied each time the fragment's view is
        // destroyed, while the fragment itself may live on.
        super.onDestroyView();
        clearCache();
    }
}
