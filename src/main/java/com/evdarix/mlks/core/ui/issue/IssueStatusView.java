/*
 * Overlay drawn above an issue cover to show purchase and download state. It can show a top-right
 * corner triangle with a download or "free" icon, a dark disc with a progress arc, a pause or
 * resume icon, and a spinner while a release installs. setIssue registers the view with
 * IssueEventDispatcher for the issue's default release. Each download and status callback then
 * calls updateState, which recomputes the display flags from the issue and release status and
 * invalidates. onMeasure lays out the corner path and the corner icon bounds, and onDraw paints
 * from the flags and progress.
 */
package com.evdarix.mlks.core.ui.issue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.Status;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.IssueReleaseDownloadOperation;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.util.listeners.IssueEventDispatcher;
import com.evdarix.mlks.drawer.KioskConfig;

@SuppressLint("ViewConstructor")
public final class IssueStatusView extends FrameLayout implements IssueReleaseDownloadOperation.IssueReleaseDownloadListener, KCIssue.ContextListener, KCIssueRelease.ContextListener {
    private final static String TAG = IssueStatusView.class.getSimpleName();

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cornerPath = new Path();
    private final RectF progressRect = new RectF();
    /**
     * Radius of the dark disc behind the progress arc: 30 dp, which is 60 px at density 2. onDraw
     * derives the arc's stroke width from it.
     */
    private final float circleRadius = (30 * this.getResources().getDisplayMetrics().density);
    private final BaseKioskActivity activity;
    /**
     * Exists only while the default release is installing; null the rest of the time.
     */
    private ProgressBar progressBar;

    private KCIssue issue;

    private Drawable cornerDownloadIcon;
    private Drawable pauseIcon;
    private Drawable downloadIcon;
    private Drawable freeTextIcon;

    private boolean showDownloadCorner = false;
    private boolean showFreeCorner = false;
    private boolean showPauseIcon = false;
    private boolean showDownloadIcon = false;
    private boolean downloading = false;
    /**
     * Fraction of the default release that has been downloaded; it is set only while downloading
     * is true and stays 0 otherwise.
     */
    private double progress = 0f;

    public IssueStatusView(BaseKioskActivity activity) {
        super(activity);

        this.activity = activity;

        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeCap(Paint.Cap.BUTT);
        this.strokePaint.setStrokeJoin(Paint.Join.BEVEL);
        this.strokePaint.setColor(activity.getKioskConfig().getThemeColor(activity.getApplicationContext()));

        // FrameLayout skips onDraw by default, and without this call none of the badges or the arc
        // would be painted.
        this.setWillNotDraw(false);
    }

    public void setIssue(KCIssue _issue) {
        // Nothing happens when both the old and the new issue are null, or when both share the
        // same mid. Binding the same issue again therefore neither adds another listener nor
        // redraws.
        if (_issue != null || this.issue != null) {
            if (this.issue == null || _issue == null || !_issue.getMid().equals(this.issue.getMid())) {
                this.issue = _issue;

                if (_issue != null) {
                    KioskCore kioskCore = this.activity.getPurchaseManager();
                    // Registers for the issue's default release as resolved at this moment. Each
                    // callback below only calls updateState, so their arguments go unused.
                    IssueEventDispatcher.getInstance(kioskCore).addReleaseListener(_issue, KCIssue.getDefaultRelease(kioskCore, _issue), this);
                }

                this.updateState();
            }
        }
    }

    @Override
    public void onStarted(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        this.updateState();
    }

    @Override
    public void onProgress(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, long position, long total, Status status) {
        this.updateState();
    }

    @Override
    public void onError(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        this.updateState();
    }

    @Override
    public void onCancelled(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        this.updateState();
    }

    @Override
    public void onCompleted(IssueReleaseDownloadOperation operation, KCIssue issue, KCIssueRelease release, Status status) {
        this.updateState();
    }

    @Override
    public void contextDidChangeStatusOfIssue(KCIssue issue, KCIssue.Status status) {
        this.updateState();
    }

    @Override
    public void contextDidChangeStatusOfIssueRelease(KCIssue issue, KCIssueRelease issueRelease, KCIssueRelease.Status status) {
        this.updateState();
    }

    private void updateState() {
        boolean showSpinner = false;
        KioskConfig config = this.activity.getKioskConfig();

        // Every flag and the progress are reset first, so a new issue, or null, never shows state
        // left over from the previous issue.
        this.showPauseIcon = false;
        this.showDownloadIcon = false;
        this.downloading = false;
        this.showDownloadCorner = false;
        this.showFreeCorner = false;
        this.progress = 0;

        if (this.issue != null) {
            KCIssueRelease defaultRelease = KCIssue.getDefaultRelease(this.activity.getPurchaseManager(), this.issue);
            KCIssue.Status issueStatus = KCIssue.getStatus(this.issue);
            KCIssueRelease.Status releaseStatus = (defaultRelease != null ? KCIssueRelease.getStatus(defaultRelease) : KCIssueRelease.Status.NONE);

            // Only an OWNED issue shows download state. DOWNLOADABLE gives the download corner;
            // DOWNLOADING and QUEUED give the ring plus the pause icon; PAUSED gives the ring plus
            // the download icon; DOWNLOADED gives the ring alone; INSTALLING gives the ring plus
            // the spinner. Other issue states can at most get the free corner.
            switch (issueStatus) {
                case NONE:
                case PURCHASABLE:
                case PURCHASING:
                    break;

                case OWNED:
                    switch (releaseStatus) {
                        case NONE:
                            break;

                        case DOWNLOADABLE:
                            this.showDownloadCorner = true;
                            break;

                        case DOWNLOADING:
                        case QUEUED:
                            this.downloading = true;
                            this.showPauseIcon = true;
                            break;

                        case DOWNLOADED:
                            this.downloading = true;
                            break;

                        case INSTALLING:
                            this.downloading = true;
                            showSpinner = true;
                            break;

                        case PAUSED:
                            this.downloading = true;
                            this.showDownloadIcon = true;
                            break;
                    }
                    break;
            }

            if (this.downloading && defaultRelease != null) {
                KCIssueRelease.DownloadProgress downloadProgress = KCIssueRelease.getDownloadProgress(defaultRelease);
                // For example, position 250 of total 1000 gives 0.25, which onDraw turns into a
                // 90° sweep.
                this.progress = (double) (downloadProgress.position * 1d / downloadProgress.total);
            }

            // The free corner appears only when categories are enabled in KioskConfig and the
            // issue is free. It then replaces the download corner, since both use the same
            // triangle.
            if (!config.isCategoryEnabled()) {
                this.showFreeCorner = false;
            } else {
                this.showFreeCorner = this.issue.getIsFree();
            }

            if (this.showFreeCorner) {
                this.showDownloadCorner = false;
            }
        }

        if (showSpinner && this.progressBar == null) {
            this.progressBar = new ProgressBar(this.activity, null, android.R.attr.progressBarStyle);

            // The drawable is copied through its constant state and mutated before tinting, so the
            // color filter does not spread to other drawables that share that state.
            Drawable progressIcon = progressBar.getIndeterminateDrawable();

            if (progressIcon != null && progressIcon.getConstantState() != null) {
                Drawable icon = progressIcon.getConstantState().newDrawable().mutate();
                icon.setColorFilter(config.getBackgroundColor(), PorterDuff.Mode.SRC_IN);

                this.progressBar.setIndeterminateDrawable(icon);
            }

            this.progressBar.setLayoutParams(new LayoutParams(-2, -2, Gravity.CENTER));
            this.addView(this.progressBar);
        } else if (!showSpinner && this.progressBar != null) {
            // The spinner is removed as soon as the release leaves INSTALLING, and the field is
            // nulled so a later install creates a fresh one.
            this.removeView(this.progressBar);
            this.progressBar = null;
        }

        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The corner is 60 dp square. The triangle's vertices are the top-right corner, a point
        // cornerSize down the right edge, and a point cornerSize left along the top edge.
        int cornerSize = Math.round(60 * this.getResources().getDisplayMetrics().density);

        // Triangle filling the top-right corner
        this.cornerPath.reset();
        this.cornerPath.setFillType(Path.FillType.EVEN_ODD);
        this.cornerPath.moveTo(width, 0);
        this.cornerPath.lineTo(width, cornerSize);
        this.cornerPath.lineTo(width - cornerSize, 0);
        this.cornerPath.close();

        // At density 2 and width 300, cornerSize is 120, giving left 240, top 12 and a 48 px
        // square (integer 120/2 minus 12). This places the icon inside the triangle near the right
        // edge.
        int iconLeft = Math.round((width - cornerSize + (0.5f * cornerSize)));
        int iconTop = Math.round(0.1f * cornerSize);
        int iconWidth = Math.round((cornerSize / 2 - (0.1f * cornerSize)));
        int iconHeight = Math.round((cornerSize / 2 - (0.1f * cornerSize)));

        this.ensureCornerDownloadIcon();
        if (this.cornerDownloadIcon != null) {
            this.cornerDownloadIcon.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
        }

        // The free icon covers the whole corner square, for example 180..300 by 0..120. Loading
        // both icons here means their bounds are set before onDraw draws them.
        int freeLeft = width - cornerSize;
        int freeTop = 0;

        this.ensureFreeIcon();
        if (this.freeTextIcon != null) {
            this.freeTextIcon.setBounds(freeLeft, freeTop, freeLeft + cornerSize, freeTop + cornerSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        KioskConfig config = this.activity.getKioskConfig();

        float density = this.getResources().getDisplayMetrics().density;
        Context context = this.activity.getApplicationContext();

        // The downloadable corner is filled gray and the free corner in the theme color; the icons
        // keep the bounds set in onMeasure.
        if (this.showDownloadCorner) {
            this.fillPaint.setColor(Color.GRAY);
            this.fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(this.cornerPath, this.fillPaint);

            this.ensureCornerDownloadIcon();
            if (this.cornerDownloadIcon != null) {
                this.cornerDownloadIcon.draw(canvas);
            }
        } else if (this.showFreeCorner) {
            this.fillPaint.setColor(config.getThemeColor(context));
            this.fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(this.cornerPath, this.fillPaint);

            this.ensureFreeIcon();
            if (this.freeTextIcon != null) {
                this.freeTextIcon.draw(canvas);
            }
        }

        if (this.downloading) {
            float circleRadius = this.circleRadius;
            // The arc rectangle's side equals the stroke width, so the stroke reaches from the
            // center out to strokeWidth. At density 2, a 60 px radius gives strokeWidth 50: a
            // centered 50 px square with a 50 px stroke. The result is a filled wedge with a 10 px
            // dark rim of the disc left around it.
            float strokeWidth = (circleRadius - (5 * density));

            // Dimmed disc behind the progress arc
            this.fillPaint.setColor(0x99000000);
            this.fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(Math.round(canvas.getWidth() / 2), Math.round(canvas.getHeight() / 2F), Math.round(circleRadius), this.fillPaint);

            int left = Math.round(canvas.getWidth() / 2F - (strokeWidth * 0.5f));
            int top = Math.round(canvas.getHeight() / 2F - (strokeWidth * 0.5f));
            int width = Math.round(0.5f * (strokeWidth * 2));
            int height = Math.round(0.5f * (strokeWidth * 2));

            this.progressRect.set(left, top, left + width, top + height);
            this.strokePaint.setStrokeWidth(Math.round(strokeWidth));
            // Angles run clockwise from three o'clock, so 269° starts just before twelve. The
            // sweep is 360 × progress, a full circle at 1.
            canvas.drawArc(this.progressRect, 269F, (float) (360 * this.progress), false, this.strokePaint);
        }

        // The pause icon shows for an active or queued download and the download icon for a paused
        // one. Both are 30 dp, centered and drawn over the arc.
        if (this.showPauseIcon) {
            this.ensurePauseIcon();

            if (this.pauseIcon != null) {
                int size = Math.round(30 * density);
                int left = Math.round(canvas.getWidth() / 2F - (0.5f * (float) size));
                int top = Math.round(canvas.getHeight() / 2F - (0.5f * (float) size));

                this.pauseIcon.setBounds(left, top, left + size, top + size);
                this.pauseIcon.draw(canvas);
            }
        } else if (this.showDownloadIcon) {
            int size = Math.round(30 * density);
            int left = Math.round(canvas.getWidth() / 2F - (0.5f * (float) size));
            int top = Math.round(canvas.getHeight() / 2F - (0.5f * (float) size));

            this.ensureDownloadIcon();
            if (this.downloadIcon != null) {
                this.downloadIcon.setBounds(left, top, left + size, top + size);
                this.downloadIcon.draw(canvas);
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Each ensure method loads its drawable once and keeps it; a null lookup result is retried on
     * the next call. SRC_IN swaps the icon's color for the tint while keeping its alpha shape.
     */
    private void ensureDownloadIcon() {
        if (this.downloadIcon == null) {
            this.downloadIcon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_issue_download, null);

            if (this.downloadIcon != null) {
                this.downloadIcon.setColorFilter(this.activity.getKioskConfig().getBackgroundColor(), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void ensurePauseIcon() {
        if (this.pauseIcon == null) {
            this.pauseIcon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_issue_pause, null);

            if (this.pauseIcon != null) {
                this.pauseIcon.setColorFilter(this.activity.getKioskConfig().getBackgroundColor(), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void ensureFreeIcon() {
        if (this.freeTextIcon == null) {
            this.freeTextIcon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_issue_corner_free_text, null);

            if (this.freeTextIcon != null) {
                this.freeTextIcon.setColorFilter(this.activity.getKioskConfig().getBackgroundColor(), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void ensureCornerDownloadIcon() {
        if (this.cornerDownloadIcon == null) {
            this.cornerDownloadIcon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_issue_corner_download, null);

            if (this.cornerDownloadIcon != null) {
                // Unlike the other icons, this one is tinted white to stand out on the gray
                // corner.
                this.cornerDownloadIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
