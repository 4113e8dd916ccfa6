/*
 * Builds the reader's top bar as a FrameLayout whose children are placed by hand: a centred title
 * row, a centred date row below it, a back button on the left, an optional articles button on the
 * right, and a one-pixel divider along the bottom. The constructor only creates and styles the
 * children. Sizes and positions are applied later, when onMeasure sees a new width: it recomputes
 * toolbarHeight and then calls layoutChildren, which reads both lastWidth and toolbarHeight. The
 * back button closes the reader; the articles button opens summary or article navigation through
 * the reader's activity.
 */
package com.evdarix.lib.pdfreader.ui.toolbar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.material.Material;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.util.display.DisplayUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Toolbar of the pdf reader, containing the back button, the magazine title and its publication date.
 *
 */
public final class ReaderToolbar extends FrameLayout {

    //
    // Constants.
    // -------------------------------------------------------------------------------------------------------------
    
    private static final String TAG = ReaderToolbar.class.getSimpleName();
    
    //
    // Fields.
    // -------------------------------------------------------------------------------------------------------------
    
    private final PdfReader reader;
    private final TextView titleView;
    private final TextView dateView;
    private final ImageView backButton;
    /**
     * Stays null unless articles mode is enabled and the summary reports articles, so
     * layoutChildren must check it before use.
     */
    private final ImageView articlesButton;
    private final View divider;

    /**
     * A MeasureSpec size is never negative, so -1 makes the first onMeasure always compute the
     * layout.
     */
    private int lastWidth = -1;
    /**
     * Remains -1 until the first onMeasure sets it through getToolbarHeight, which must run before
     * layoutChildren uses it.
     */
    private int toolbarHeight = -1;
    
    //
    // Constructors.
    // -------------------------------------------------------------------------------------------------------------
    
    /**
     * Constructor.
     * @param context A Context instance.
     */
    public ReaderToolbar(Context context, PdfReader reader) {

        super(context);

        this.reader = reader;

        //
        // Create the main views.
        //

        final Material mat = this.reader.getMaterial();

        this.setBackgroundColor(this.reader.getConfiguration().getNavigationTintColor(context));

        // Create the title view.
        this.titleView = new TextView(this.getContext());
        // Without a material the title is left empty, but the view is still styled and added so
        // layoutChildren can size it.
        if (mat != null) {
            this.titleView.setText(this.reader.getConfiguration().getNavigationTitleForDocument(mat));
        }
        this.titleView.setTextColor(this.reader.getConfiguration().getNavigationTextColor());
        this.titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        this.titleView.setTextSize(18.0f);
        this.titleView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        this.titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        this.titleView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(this.titleView);

        // Create the date view.
        this.dateView = new TextView(this.getContext());
        if (mat != null) {
            if (mat.getIssueDate() != null) {
                try {
                    // Only the first ten characters are parsed, so a value that continues after a
                    // yyyy-MM-dd prefix still parses; a shorter string is used whole and usually
                    // fails into the catch block.
                    String xdate = mat.getIssueDate().substring(0, Math.min(10, mat.getIssueDate().length()));
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date date = df.parse(xdate);
                    // FULL style in the default locale prints the weekday and month name in the
                    // user's language.
                    DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
                    this.dateView.setText(outputFormat.format(date));
                } catch (final ParseException e) {
                    // If parsing fails, the date is rebuilt from the material's separate year,
                    // month and day values; the time of day stays as Calendar.getInstance set it,
                    // which FULL date formatting does not show.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(mat.getIssueYear(), mat.getIssueMonth(), mat.getIssueDay());
                    DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
                    this.dateView.setText(outputFormat.format(calendar.getTime()));
                }
            }
        }
        this.dateView.setTextColor(this.reader.getConfiguration().getNavigationTextColor());
        this.dateView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        this.dateView.setTextSize(14.0f);
        this.dateView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        this.dateView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        this.dateView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(this.dateView);
        
        // Create the back button.
        this.backButton = new ImageView(this.getContext());
        this.backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.backButton.setImageDrawable(ResourcesCompat.getDrawable(
                this.getResources(), R.drawable.icon_pdf_reader_back, null));
        this.backButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Shows a faint translucent press background on touch down and clears it on up or
                // cancel. Returning false lets the event continue, so the click listener below
                // still fires.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ReaderToolbar.this.backButton.setBackgroundColor(0x19000000);
                else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
                    ReaderToolbar.this.backButton.setBackgroundColor(Color.TRANSPARENT);
                return false;
            }
        });
        this.backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ReaderToolbar.this.reader.close();
            }
        });
        // The icon is tinted with the navigation text color unless that color is black, in which
        // case the drawable keeps its own colors.
        if (this.reader.getConfiguration().getNavigationTextColor() != Color.BLACK) {
            this.backButton.setColorFilter(this.reader.getConfiguration().getNavigationTextColor());
        }
        this.addView(this.backButton);
        
        // Create the articles button.
        if (this.reader.getConfiguration().isArticlesModeEnabled()
                && this.reader.getSummary() != null && this.reader.getSummary().hasArticles()) {
            this.articlesButton = new ImageView(this.getContext());
            this.articlesButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.articlesButton.setImageDrawable(ResourcesCompat.getDrawable(
                    ReaderToolbar.this.getResources(), R.drawable.icon_pdf_reader_articles, null));
            this.articlesButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        ReaderToolbar.this.articlesButton.setBackgroundColor(0x19000000);
                    else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
                        ReaderToolbar.this.articlesButton.setBackgroundColor(Color.TRANSPARENT);
                    return false;
                }
            });
            this.articlesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PdfReaderActivity activity = ReaderToolbar.this.reader.getActivity();
                    if (activity != null) {
	                    // Non-phone layouts clear the current article, while phones open the
	                    // summary. If the reader has no activity, the click does nothing.
	                    if (!DisplayUtils.isPhone(activity)) {
	                    	activity.clearArticle();
	                    } else {
		                    activity.showSummary();
	                    }
                    }
                }
            });
            if (this.reader.getConfiguration().getNavigationTextColor() != Color.BLACK) {
                this.articlesButton.setColorFilter(this.reader.getConfiguration().getNavigationTextColor());
            }
            this.addView(this.articlesButton);
        } else {
            this.articlesButton = null;
        }
        
        // Create the divider view.
        this.divider = new View(this.getContext());
        // The divider is one pixel tall; layoutChildren moves it to the toolbar's last pixel row.
        this.divider.setBackgroundColor(0xFFCFCFCF);
        this.divider.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        this.addView(this.divider);
        
    }
    
    //
    // Methods.
    // -------------------------------------------------------------------------------------------------------------
    
    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Once the reader is closed, default measuring is used and the custom layout is skipped,
        // matching the early return in layoutChildren.
        if (this.reader.isClosed()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // The layout is recomputed only when the width changes, so repeated measure passes at the
        // same width keep the existing layout params.
        if (this.lastWidth != width) {
            this.lastWidth = width;
            this.toolbarHeight = this.getToolbarHeight();
            this.layoutChildren();
        }
        // The superclass measures the children with the layout params just updated.
        // setMeasuredDimension then forces this view to the full width and the fixed toolbar
        // height, whatever heightMeasureSpec asked for.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(this.lastWidth, this.toolbarHeight);
        
    }

    /**
     * Layout the children.
     */
    protected void layoutChildren() {
        if (this.reader.isClosed())
            return;
        // All of this uses integer division. For toolbarHeight 128: the title sits at y 6 with
        // height 64, and the date at y 64 - 6 = 58 with height 64, so the two rows overlap
        // slightly and are pulled toward the middle.
        this.titleView.setY(this.toolbarHeight / 20);
        this.titleView.getLayoutParams().width = this.lastWidth;
        this.titleView.getLayoutParams().height = this.toolbarHeight / 2;
        this.dateView.setY(this.toolbarHeight / 2 - this.toolbarHeight / 20);
        this.dateView.getLayoutParams().width = this.lastWidth;
        this.dateView.getLayoutParams().height = this.toolbarHeight / 2;
        // Each button is a square as tall as the toolbar, with one fifth of that as padding on
        // every side. At 128 px this gives padding of 25 and leaves 78 px for the icon.
        this.backButton.setPadding(
                this.toolbarHeight / 5,
                this.toolbarHeight / 5,
                this.toolbarHeight / 5,
                this.toolbarHeight / 5);
        this.backButton.getLayoutParams().height = this.toolbarHeight;
        this.backButton.getLayoutParams().width = this.toolbarHeight;
        if (this.articlesButton != null) {
            this.articlesButton.setPadding(
                    this.toolbarHeight / 5,
                    this.toolbarHeight / 5,
                    this.toolbarHeight / 5,
                    this.toolbarHeight / 5);
            this.articlesButton.getLayoutParams().height = this.toolbarHeight;
            this.articlesButton.getLayoutParams().width = this.toolbarHeight;
            // The articles button is pinned to the right edge at lastWidth minus its width, while
            // the back button keeps x 0.
            this.articlesButton.setX(this.lastWidth - this.articlesButton.getLayoutParams().width);
        }
        this.divider.setY(this.toolbarHeight - 1);
    }
    
    /**
     * Compute the height of this view.
     * @return The height, in pixels.
     */
    protected int getToolbarHeight() {
        // The height is 64 dp in portrait and 56 dp otherwise. At density 2.0 this gives 128 or
        // 112 px.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return (int)Math.round(DisplayUtils.getDisplayMetrics().density * 64);
        return (int)Math.round(DisplayUtils.getDisplayMetrics().density * 56);
    }
    
    
    
}
