/*
 * Builds the settings screen in code as a ScrollView holding a card with a vertical list of
 * sections. Each section has a heading styled from KioskConfig and a LinearLayout of
 * SettingSwitchRow rows with a thin grey divider. Which sections and rows appear depends on
 * KioskConfig flags. Each row first shows its stored value, then saves any change: to default
 * SharedPreferences and sometimes KioskSettings, or through SettingUtils for download options. The
 * per-title auto-download list is read from Realm and also sends analytics events. onStart reports
 * that the settings screen is shown.
 */
package com.evdarix.mlks.module.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdarix.lib.mlkc.core.KioskSettings;
import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.catalog.SettingUtils;
import com.evdarix.mlks.module.web.BaseFragment;

import io.realm.OrderedRealmCollection;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class SettingsFragment extends BaseFragment {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The config, settings, purchase manager and preferences all come from the host activity,
        // so no view is built without it.
        if (coreActivity == null) {
            return null;
        }

        // Used by every divider: for example, density 2.625 rounds to a 3 px line and 1.5 rounds
        // to 2 px.
        final float density = getResources().getDisplayMetrics().density;

        final KioskConfig kioskConfig = coreActivity.getKioskConfig();
        final KioskSettings kioskSettings = coreActivity.getMlkc().getSettings();
        final KioskCore kioskCore = coreActivity.getPurchaseManager();
        final int defaultPadding = kioskConfig.getDefaultPadding(coreActivity);
        // Read once and shared by the storage row's read and write; later sections look up the
        // same default preferences again.
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(coreActivity);

        final ScrollView rootView = new ScrollView(coreActivity);

        final CardView cardView = new CardView(coreActivity);
        // The card elevation is a raw pixel value, not scaled by density.
        cardView.setCardElevation(10);
        rootView.addView(cardView);

        final LinearLayout sectionsContainer = new LinearLayout(coreActivity);
        sectionsContainer.setOrientation(LinearLayout.VERTICAL);
        cardView.addView(sectionsContainer);

        // storage section
        if (kioskConfig.isSearchVisible()) {
            final TextView headingView = new TextView(coreActivity);
            headingView.setTextSize(kioskConfig.getHeadingTextSize());
            headingView.setTextColor(kioskConfig.getSubtitleColor());
            headingView.setTypeface(kioskConfig.getSectionTypeface(coreActivity));
            headingView.setText(R.string.settings_storage_title);
            headingView.setPadding(defaultPadding, defaultPadding, 0, 0);
            sectionsContainer.addView(headingView);

            final LinearLayout section = new LinearLayout(coreActivity);
            section.setOrientation(LinearLayout.VERTICAL);
            section.setDividerDrawable(new ColorDrawable(0xFFCCCCCC) {
                @Override
                public int getIntrinsicHeight() {
                    // A divider height of one density-independent pixel rounded to whole pixels.
                    return Math.round(density);
                }

                @Override
                public int getIntrinsicWidth() {
                    // The divider spans the section's full measured width.
                    return section.getMeasuredWidth();
                }
            });
            // SHOW_DIVIDER_END draws the line only after the last row, closing the section.
            section.setShowDividers(LinearLayout.SHOW_DIVIDER_END);
            sectionsContainer.addView(section);

            final SettingSwitchRow settingView1 = new SettingSwitchRow(coreActivity);
            settingView1.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            settingView1.setName(getString(R.string.settings_storage_option_use_external_storage));
            settingView1.setSwitchChecked(defaultSharedPreferences
                    .getBoolean("SP_USE_EXTERNAL_STORAGE", kioskConfig.isSyncEnabled()));
            settingView1.setOnSwitchCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The preference is written first with apply, which saves asynchronously, and
                    // KioskSettings is then told directly so the change takes effect without
                    // reading the preference back.
                    defaultSharedPreferences.edit()
                            .putBoolean("SP_USE_EXTERNAL_STORAGE", isChecked)
                            .apply();

                    kioskSettings.setUseExternalStorage(isChecked);
                }
            });
            section.addView(settingView1);
        }

        // offline mode section
        if (kioskConfig.isDebugMode()) {
            final TextView headingView = new TextView(coreActivity);
            headingView.setTextSize(kioskConfig.getHeadingTextSize());
            headingView.setTextColor(kioskConfig.getSubtitleColor());
            headingView.setTypeface(kioskConfig.getSectionTypeface(coreActivity));
            headingView.setText(R.string.settings_offline_mode_title);
            headingView.setPadding(defaultPadding, defaultPadding, 0, 0);
            sectionsContainer.addView(headingView);

            final LinearLayout section = new LinearLayout(coreActivity);
            section.setOrientation(LinearLayout.VERTICAL);
            section.setDividerDrawable(new ColorDrawable(0xFFCCCCCC) {
                @Override
                public int getIntrinsicHeight() {
                    return Math.round(density);
                }

                @Override
                public int getIntrinsicWidth() {
                    return section.getMeasuredWidth();
                }
            });
            section.setShowDividers(LinearLayout.SHOW_DIVIDER_END);
            sectionsContainer.addView(section);

            final SettingSwitchRow settingView = new SettingSwitchRow(coreActivity);
            settingView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            settingView.setName(getString(R.string.settings_cell_offline_mode_title));
            settingView.setSwitchChecked(PreferenceManager.getDefaultSharedPreferences(coreActivity)
                    .getBoolean("SP_OFFLINE_MODE_ENABLED", false));
            settingView.setOnSwitchCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PreferenceManager.getDefaultSharedPreferences(coreActivity).edit()
                            .putBoolean("SP_OFFLINE_MODE_ENABLED", isChecked)
                            .apply();

                    // As with storage, the live setting is changed along with the saved
                    // preference.
                    kioskSettings.setOfflineMode(isChecked);
                }
            });
            section.addView(settingView);
        }

        // notification section
        {
            final TextView headingView = new TextView(coreActivity);
            headingView.setTextSize(kioskConfig.getHeadingTextSize());
            headingView.setTextColor(kioskConfig.getSubtitleColor());
            headingView.setTypeface(kioskConfig.getSectionTypeface(coreActivity));
            headingView.setText(R.string.settings_notification_title);
            headingView.setPadding(defaultPadding, defaultPadding, 0, 0);
            sectionsContainer.addView(headingView);

            final LinearLayout section = new LinearLayout(coreActivity);
            section.setOrientation(LinearLayout.VERTICAL);
            section.setDividerDrawable(new ColorDrawable(0xFFCCCCCC) {
                @Override
                public int getIntrinsicHeight() {
                    return Math.round(density);
                }

                @Override
                public int getIntrinsicWidth() {
                    return section.getMeasuredWidth();
                }
            });
            section.setShowDividers(LinearLayout.SHOW_DIVIDER_END);
            sectionsContainer.addView(section);

            final SettingSwitchRow accessNotificationSetting = new SettingSwitchRow(coreActivity);
            accessNotificationSetting.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            accessNotificationSetting.setName(getString(R.string.settings_notification_text));
            accessNotificationSetting.setSwitchChecked(PreferenceManager.getDefaultSharedPreferences(coreActivity)
                    .getBoolean("SP_NOTIFICATION_ENABLED", true));
            accessNotificationSetting.setOnSwitchCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the preference changes here; KioskSettings is not called.
                    PreferenceManager.getDefaultSharedPreferences(coreActivity).edit()
                            .putBoolean("SP_NOTIFICATION_ENABLED", isChecked)
                            .apply();
                }
            });
            section.addView(accessNotificationSetting);
        }

        // download section
        {
            // Only the heading depends on isDrawerEnabled; the section container below is added
            // either way, so the rows can appear without a heading.
            if (kioskConfig.isDrawerEnabled()) {
                final TextView headingView = new TextView(coreActivity);
                headingView.setTextSize(kioskConfig.getHeadingTextSize());
                headingView.setTextColor(kioskConfig.getSubtitleColor());
                headingView.setTypeface(kioskConfig.getSectionTypeface(coreActivity));
                headingView.setText(R.string.settings_label_download);
                headingView.setPadding(defaultPadding, defaultPadding, 0, 0);
                sectionsContainer.addView(headingView);
            }

            final LinearLayout section = new LinearLayout(coreActivity);
            section.setOrientation(LinearLayout.VERTICAL);
            section.setDividerDrawable(new ColorDrawable(0xFFCCCCCC) {
                @Override
                public int getIntrinsicHeight() {
                    return Math.round(density);
                }

                @Override
                public int getIntrinsicWidth() {
                    return section.getMeasuredWidth();
                }
            });
            section.setShowDividers(LinearLayout.SHOW_DIVIDER_END);
            sectionsContainer.addView(section);

            if (kioskConfig.isInCatalogFilterEnabled()) {
                final SettingSwitchRow downloadUsingWifiOnly = new SettingSwitchRow(coreActivity);
                downloadUsingWifiOnly.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                downloadUsingWifiOnly.setName(getString(R.string.settings_cell_download_wifionly_title));
                // Reads go through kioskCore while the listener's writes go through coreActivity;
                // both use the key "WIFI_ONLY" with a default of false.
                downloadUsingWifiOnly.setSwitchChecked(SettingUtils.getBooleanSetting(kioskCore, "WIFI_ONLY", false));
                downloadUsingWifiOnly.setOnSwitchCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SettingUtils.setBooleanSetting(coreActivity, "WIFI_ONLY", isChecked);

                        // The new value is stored through SettingUtils and also passed to
                        // KioskSettings.
                        kioskSettings.setWifiOnlyDownload(isChecked);
                    }
                });
                section.addView(downloadUsingWifiOnly);
            }

        // auto-download
            if (kioskConfig.isPurchaseEnabled() && !kioskConfig.isNotificationsEnabled()) {
                final SettingSwitchRow autoDownload = new SettingSwitchRow(coreActivity);
                autoDownload.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                autoDownload.setName(getString(R.string.settings_cell_download_automatically_title));
                autoDownload.setSwitchChecked(SettingUtils.getBooleanSetting(kioskCore, "AUTO_DOWNLOAD_TITLE", false));
                autoDownload.setOnSwitchCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only the SettingUtils value changes; KioskSettings is not called.
                        SettingUtils.setBooleanSetting(coreActivity, "AUTO_DOWNLOAD_TITLE", isChecked);
                    }
                });
                section.addView(autoDownload);
            }

            // The add-ins auto-download row depends only on hasHelpEntry.
            if (kioskConfig.hasHelpEntry()) {
                final SettingSwitchRow autoDownloadAddins = new SettingSwitchRow(coreActivity);
                autoDownloadAddins.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                autoDownloadAddins.setName(getString(R.string.settings_cell_download_automatically_addins_title));
                autoDownloadAddins.setSwitchChecked(SettingUtils.getBooleanSetting(kioskCore, "AUTO_DOWNLOAD_ADDINS_TITLE", false));
                autoDownloadAddins.setOnSwitchCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SettingUtils.setBooleanSetting(coreActivity, "AUTO_DOWNLOAD_ADDINS_TITLE", isChecked);
                    }
                });
                section.addView(autoDownloadAddins);
            }

        // auto-download titles
            if (kioskConfig.isPurchaseEnabled() && kioskConfig.isNotificationsEnabled()) {
                // get titles in catalog, sorted by name
                final RealmResults titles =
                        ((OrderedRealmCollection) RealmManager.getRealm()
                                .where(KCTitle.class)
                                .equalTo("inCatalog", true)
                                .findAll())
                                .sort("name");

                final TextView headingView = new TextView(coreActivity);
                headingView.setTextSize(kioskConfig.getHeadingTextSize());
                headingView.setTextColor(kioskConfig.getSubtitleColor());
                headingView.setTypeface(kioskConfig.getSectionTypeface(coreActivity));
                // This heading is added to sectionsContainer, so it appears after the download
                // section's own rows rather than inside them.
                headingView.setText(kioskConfig.getAutoDownloadLabel(coreActivity));
                headingView.setPadding(defaultPadding, defaultPadding, 0, 0);
                sectionsContainer.addView(headingView);

                // The description is looked up twice; the footer is built only when it is not
                // null.
                if (kioskConfig.getAutoDownloadDescription(coreActivity) != null) {
                    final TextView footerView = new TextView(coreActivity);
                    footerView.setTextSize(kioskConfig.getBodyTextSize(coreActivity));
                    footerView.setTextColor(kioskConfig.getSectionColor());
                    footerView.setTypeface(kioskConfig.getMenuTypeface(coreActivity));
                    footerView.setText(kioskConfig.getAutoDownloadDescription(coreActivity));
                    footerView.setPadding(defaultPadding, defaultPadding, 0, 0);
                    sectionsContainer.addView(footerView);
                }

                final LinearLayout titlesSection = new LinearLayout(coreActivity);
                titlesSection.setOrientation(LinearLayout.VERTICAL);
                // SHOW_DIVIDER_MIDDLE puts lines only between title rows, with none after the
                // last, unlike the sections above.
                titlesSection.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                titlesSection.setDividerDrawable(new ColorDrawable(0xFFCCCCCC) {
                    @Override
                    public int getIntrinsicWidth() {
                        return titlesSection.getMeasuredWidth();
                    }

                    @Override
                    public int getIntrinsicHeight() {
                        return Math.round(density);
                    }
                });

                // One row per matching title, in name order; the rows are built only here, so
                // titles that change later do not update the list.
                for (final KCTitle title : (RealmResults<KCTitle>) titles) {
                    final SettingSwitchRow settingView = new SettingSwitchRow(coreActivity);
                    settingView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    settingView.setName(title.getName());
                    // The stored value is shown before the listener is attached, so only a tap
                    // sends an event and writes the setting.
                    settingView.setSwitchChecked(SettingUtils.getBooleanSetting(kioskCore, String.format((Locale)
                            null, "%s%s", "auto_download_title_", title.getMid()), false));
                    settingView.setOnSwitchCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The analytics event is skipped when coreActivity is null, but the
                            // setting is still written below.
                            if (coreActivity != null) {
                                final Map<String, Object> map = new HashMap<>(1);
                                // The event carries the KCTitle object itself under the key
                                // "title".
                                map.put("title", title);
                                coreActivity.getEventBus().onNext(new AnalyticsEvent(isChecked ?
                                        AnalyticsEvent.EventType.SETTINGS_ADD_AUTODOWNLOAD_TITLE :
                                        AnalyticsEvent.EventType.SETTINGS_REMOVE_AUTODOWNLOAD_TITLE,
                                        map));
                            }

                            // Writes the same per-title key that was read to set the switch's
                            // starting state.
                            SettingUtils.setBooleanSetting(coreActivity, String.format((Locale) null, "%s%s",
                                    "auto_download_title_", title.getMid()), isChecked);
                        }
                    });
                    titlesSection.addView(settingView);
                }

                // The title list is added last, below its heading and optional description.
                sectionsContainer.addView(titlesSection);
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (coreActivity != null) {
            // Sent on every start, including when returning to the screen, not only when the view
            // is first built.
            coreActivity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_PRESENT_SETTINGS, null));
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings_title);
    }
}
