/*
 * Builds the About screen in code as a scroll view around one vertical linear layout. The layout
 * stacks a version label, an optional support-email button, thin gray separators, an optional logo
 * tile and title, a clickable provider logo and a description. Each optional block appears only
 * when the kiosk config returns a non-null value for it, so the order stays fixed even when items
 * are missing. Each resume posts an analytics event, and the title comes from a string resource.
 */
package com.evdarix.mlks.module.about;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.utilities.data.EmailHelper;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.LibraryActions;
import com.evdarix.mlks.core.events.AnalyticsEvent;
import com.evdarix.mlks.core.ui.form.FormTextView;
import com.evdarix.mlks.core.ui.form.KSLabeledText;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.web.BaseFragment;

import java.util.Locale;

public final class AboutFragment extends BaseFragment
{
    @Override
    public View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Without the hosting activity there is no config or context to build from, so no content
        // view is produced.
        if (coreActivity == null)
        {
            return null;
        }
        final Context appContext = coreActivity.getApplicationContext();
        final KioskConfig config = coreActivity.getKioskConfig();

        final View out;

        final float screenDensity = getResources().getDisplayMetrics().density;
        // marginSize is 10dp in pixels: at density 2.0 it is 20 px, and the layout padding below
        // is twice that, 40 px.
        final int marginSize = Math.round(10 * screenDensity);

        final ScrollView scrollView = new ScrollView(coreActivity);

        // container lineaire
        {
            final LinearLayout child = new LinearLayout(coreActivity);
            child.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            child.setOrientation(LinearLayout.VERTICAL);
            child.setPadding(marginSize * 2, marginSize * 2, marginSize * 2, marginSize * 2);
            // A transparent divider with an intrinsic height of marginSize makes a fixed gap
            // between children. SHOW_DIVIDER_MIDDLE puts gaps only between items, and the spacer
            // lines from addSpacer are children too, so they also get a gap on each side.
            child.setDividerDrawable(new ColorDrawable(0)
            {
                @Override
                public int getIntrinsicHeight()
                {
                    return marginSize;
                }
            });

            // -2 is WRAP_CONTENT for width and height; the version label is the only view that
            // uses these params.
            final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(-2, -2);
            lParams.gravity = Gravity.CENTER_HORIZONTAL;

            out = scrollView;

            {
                final KSLabeledText labeledText = new KSLabeledText(coreActivity);
                labeledText.setLabel(R.string.ks_about_contact_version);
                labeledText.setLabelCentered(true);
                // The null Locale means no localization is applied to the format. For example, a
                // brand name "Kiosk" with a selection value of 3 gives "Kiosk (3)".
                labeledText.setText(String.format((Locale) null, "%s (%d)", config.getBrandName(), config.getDefaultSelection()));
                labeledText.setLayoutParams(lParams);
                child.addView(labeledText);
            }

            // Contact button
            if (config.getSupportEmail() != null)
            {
                // The button is a fixed 300dp wide, which is 600 px at density 2.0, and its height
                // wraps its content.
                final LinearLayout.LayoutParams buttonLParams = new LinearLayout.LayoutParams(Math.round(300 * screenDensity), -2);
                buttonLParams.gravity = Gravity.CENTER_HORIZONTAL;

                final FormTextView button = new FormTextView(coreActivity);
                button.setText(R.string.ks_about_contact_button_text);
                button.setLayoutParams(buttonLParams);
                button.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A normal tap sends the support email without collected data and with no
                        // listener.
                        LibraryActions.sendSupportEmail(coreActivity, false, null);
                    }
                });
                // Long press sends with collected data and restores the label afterwards
                button.setOnLongClickListener(new OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // The current label is copied to a String so the long-press handler can
                        // restore it once the email intent is ready.
                        final String origText = "" + button.getText();
                        button.setText(String.format((Locale) null, "%s …", getString(R.string.ks_about_collecting_data)));
                        final KioskCore kioskCore = coreActivity.getPurchaseManager();
                        // Posting with a 1 ms delay moves the send to a later main-thread message,
                        // so the "collecting" label can be laid out and drawn first.
                        kioskCore.getMainHandler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                LibraryActions.sendSupportEmail(coreActivity, true,
                                        new EmailHelper.Listener()
                                        {
                                            @Override
                                            public void onIntentReady(Intent intent)
                                            {
                                                // The original label comes back one second after the
                                                // intent is ready. If onIntentReady is never called,
                                                // the button keeps the collecting text.
                                                kioskCore.getMainHandler().postDelayed(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        button.setText(origText);
                                                    }
                                                }, 1000);
                                            }
                                        });
                            }
                        }, 1);

                        // Returning true consumes the long press, so no click is delivered after
                        // it.
                        return true;
                    }
                });
                child.addView(button);
            }

            addSpacer(child, screenDensity);

            // getBackgroundDrawable is called again when the image is set, so the tile appears
            // only if that call also returns a drawable.
            if (config.getBackgroundDrawable(coreActivity) != null)
                // Application logo
            {
                final RelativeLayout imageLayout = new RelativeLayout(coreActivity); // only so that it expands !
                final LinearLayout.LayoutParams lyParams = new LinearLayout.LayoutParams(-1, -2);

                imageLayout.setLayoutParams(lyParams);
                {
                    final ImageView app_image = new ImageView(coreActivity);
                    // The logo is 200 by 80 dp and is centered horizontally inside the full-width
                    // wrapper.
                    final RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(Math.round(200 * screenDensity), Math.round(80 * screenDensity));

                    // The rounded rectangle in the toolbar color sits behind the logo with a 3dp
                    // corner radius. CENTER_INSIDE only scales the drawable down and never crops
                    // it, so the color shows around a smaller image.
                    final PaintDrawable paintDrawable = new PaintDrawable(config.getToolbarColor(appContext));
                    paintDrawable.setCornerRadius(3 * screenDensity);
                    ivParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    app_image.setLayoutParams(ivParams);
                    app_image.setImageDrawable(config.getBackgroundDrawable(coreActivity));
                    app_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    app_image.setBackground(paintDrawable);
                    imageLayout.addView(app_image);
                }

                child.addView(imageLayout);
            }

            if (config.getKioskTitle(coreActivity) != null)
                // Application name
            {
                final TextView app_name = new TextView(coreActivity);
                app_name.setTextColor(config.getTextColor());
                app_name.setTypeface(config.getDefaultTypeface(coreActivity));
                app_name.setTextSize(config.getBodyTextSize(appContext));
                app_name.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                app_name.setText(config.getKioskTitle(coreActivity));
                // Horizontal padding is twice the vertical padding, which matches the outer layout
                // padding.
                app_name.setPadding(marginSize * 2, marginSize, marginSize * 2, marginSize);

                child.addView(app_name);
            }

            addSpacer(child, screenDensity);

            // Provider logo
            {
                final ImageView app_logo_provider = new ImageView(coreActivity);
                // -1 is MATCH_PARENT, so the provider logo spans the full width at a fixed height
                // of 50dp.
                final LinearLayout.LayoutParams lytParams = new LinearLayout.LayoutParams(-1, Math.round(50 * screenDensity));
                app_logo_provider.setLayoutParams(lytParams);
                app_logo_provider.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Tapping the logo opens the configured website URL in any app that
                        // handles ACTION_VIEW for it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getAboutEvdarixWebsite(coreActivity))));
                    }
                });
                app_logo_provider.setImageResource(R.drawable.logo_evdarix);
                child.addView(app_logo_provider);
            }

            {
                // About
                final TextView app_description = new TextView(coreActivity);
                app_description.setTextColor(config.getTextColor());
                app_description.setTypeface(config.getDefaultTypeface(coreActivity));
                app_description.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                app_description.setTextSize(config.getBodyTextSize(appContext));
                // The description shows the config's header title, centered, with no vertical
                // padding of its own because the divider gaps space it.
                app_description.setText(config.getHeaderTitle(coreActivity));
                app_description.setPadding(marginSize * 2, 0, marginSize * 2, 0);
                child.addView(app_description);

            }
            // The ScrollView holds only this one direct child, so every block lives inside the
            // linear layout.
            scrollView.addView(child);
        }
        return out;
    }

    private void addSpacer(final LinearLayout child, final float screenDensity)
    {
        final Context context = getContext();
        if (context != null)
        {
            final View view = new View(context);
            view.setBackgroundColor(Color.LTGRAY);
            final LinearLayout.LayoutParams lbParams = new LinearLayout.LayoutParams(-1, Math.round(1 * screenDensity));
            view.setLayoutParams(lbParams);
            child.addView(view);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (coreActivity != null)
        {
            // Posts the about-screen analytics event each time the fragment resumes, not only the
            // first time it is shown.
            coreActivity.getEventBus().onNext(new AnalyticsEvent(AnalyticsEvent.EventType.CORE_PRESENT_ABOUT, null));
        }
    }

    @Override
    public String getTitle(final Context context)
    {
        return context.getString(R.string.ks_about_title);
    }
}
