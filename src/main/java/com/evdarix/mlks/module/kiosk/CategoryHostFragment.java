/*
 * Hosts one kiosk child screen inside a full-size frame that shows a centred, tinted spinner until
 * a child is attached. The kiosk config's login mode and the categories, sorted by position,
 * decide which child is attached. The category query runs in onCreate. This host listens for
 * category changes only between onStart and onStop, and each change calls updateChildFragment
 * again. onCreateView builds the container and makes the first attempt, since no child can be
 * attached before the container exists. The screen title comes from the child once one is
 * attached.
 */
package com.evdarix.mlks.module.kiosk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.mlks.R;
import com.evdarix.mlks.drawer.KioskConfig;
import com.evdarix.mlks.module.kiosk.catalog.KioskCatalogFragment;
import com.evdarix.mlks.module.web.CoreFragment;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public final class CategoryHostFragment extends CoreFragment implements RealmChangeListener<RealmResults<KCCategory>> {

    /**
     * Generated once and shared by every instance; the replace transaction targets this id, so the
     * container must carry it before a child is committed.
     */
    private static final int CONTAINER_ID = View.generateViewId();

    private RealmResults<KCCategory> categories;
    private FrameLayout container;
    private Fragment childFragment;
    private boolean contentShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Also run on restore, so a restored host shows the categories and hears their changes.
        categories = RealmManager.getRealm().where(KCCategory.class).findAllSorted("position");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            return null;
        }
        KioskConfig config = activity.getKioskConfig();
        final Context context = getContext();
        if (context == null) {
            return null;
        }

        final ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminate(true);
        Drawable.ConstantState constantState = progressBar.getIndeterminateDrawable().getConstantState();
        if (constantState != null) {
            // newDrawable().mutate() gives this bar its own drawable state, so the colour filter
            // does not tint other progress bars that share the same drawable.
            Drawable drawable = constantState.newDrawable().mutate();
            drawable.setColorFilter(config.getProgressColor(context), PorterDuff.Mode.SRC_IN);
            progressBar.setIndeterminateDrawable(drawable);
        }

        this.container = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                // measure(0, 0) measures with UNSPECIFIED specs, giving the bar's natural size;
                // centring then uses integer division, e.g. width 1080 and bar 96 gives x = 492.
                progressBar.measure(0, 0);
                progressBar.setX((width - progressBar.getMeasuredWidth()) / 2);
                progressBar.setY((height - progressBar.getMeasuredHeight()) / 2);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        this.container.setId(CONTAINER_ID);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.container.setLayoutParams(params);
        this.container.setBackgroundColor(config.getBackgroundColor());
        this.container.addView(progressBar);

        // contentShown stops a recreated view from replacing a child that is already committed;
        // when the first try commits nothing (mode 2 with categories not loaded yet), onChange
        // tries again later.
        if (!contentShown) {
            contentShown = updateChildFragment();
        }

        return this.container;
    }

    @Override
    public void onChange(RealmResults<KCCategory> element) {
        // The result is false whenever the child type already matches, so contentShown then only
        // records whether this call committed a new child.
        contentShown = updateChildFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (categories != null) {
            categories.addChangeListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (categories != null) {
            categories.removeChangeListener(this);
        }
    }

    /**
     * Picks a child for the login mode and returns true only when it commits one; it returns false
     * with no container (before onCreateView), when the child type already matches, or for an
     * unhandled mode.
     */
    private boolean updateChildFragment() {
        if (activity == null) {
            return false;
        }
        CoreFragment fragment = null;

        KioskConfig config = activity.getKioskConfig();
        switch (config.getLoginMode()) {
            // Mode 0 uses the first category by position and its title at position 0; with no
            // loaded categories both are null, and the titles fragment then lists every in-catalog
            // title.
            case 0:
                if (!(childFragment instanceof KioskTitlesFragment)) {
                    KCCategory category = null;
                    if (categories != null && categories.isLoaded() && !categories.isEmpty()) {
                        category = categories.first();
                    }
                    KCTitle title = category != null ? category.getTitles().where().equalTo("position", 0).findFirst() : null;
                    fragment = KioskTitlesFragment.newInstance(category, title);
                }
                break;

            case 1:
                if (!(childFragment instanceof KioskCatalogFragment)) {
                    fragment = new KioskCatalogFragment();
                }
                break;

            // Mode 2 shows the catalog for more than one category and a plain titles fragment for
            // exactly one; with zero categories or results not loaded, nothing is committed and
            // the spinner stays.
            case 2:
                if (categories != null && categories.isLoaded()) {
                    if (categories.size() > 1) {
                        if (!(childFragment instanceof KioskCatalogFragment)) {
                            fragment = new KioskCatalogFragment();
                        }
                    } else if (categories.size() == 1) {
                        if (!(childFragment instanceof KioskTitlesFragment)) {
                            fragment = new KioskTitlesFragment();
                        }
                    }
                }
                break;

            default:
                break;
        }
        if (fragment != null && this.container != null) {
            childFragment = fragment;
            // commitAllowingStateLoss lets this run from a Realm callback even after state has
            // been saved, without throwing.
            getChildFragmentManager().beginTransaction()
                    .setReorderingAllowed(false)
                    .replace(this.container.getId(), childFragment)
                    .commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    @Override
    public String getTitle(Context context) {
        // Every child set here is a CoreFragment, so the child's title wins once one exists;
        // otherwise the default kiosk title is used.
        return (childFragment != null && childFragment instanceof CoreFragment)
                ? ((CoreFragment) childFragment).getTitle(context)
                : context.getString(R.string.ks_kiosk_title);
    }
}
