/*
 * Shows the reader's table-of-contents section titles as a horizontal, scrollable row of buttons
 * with a fixed height of 48dp. The RecyclerView and its adapter are created lazily on the first
 * measure whose size differs from the last one. Each button shows its title in upper case and is
 * highlighted when its index equals the section of the reader view's best article for the current
 * first page. Tapping a button jumps to the earliest first page among that section's articles.
 * Created holders are tracked in a WeakSet so that updateSelection and refreshAll can re-highlight
 * every live button and scroll the list to the current section.
 */
package com.evdarix.lib.pdfreader.ui.header;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.article.Article;
import com.evdarix.lib.pdfreader.model.article.TableOfContents;
import com.evdarix.lib.pdfreader.util.display.DisplayUtils;
import com.evdarix.lib.pdfreader.util.display.WeakSet;

import java.util.List;

public class SectionsBar extends FrameLayout {

	/**
	 * Wraps one SectionButton so the adapter can rebind it to a new title and index when the
	 * RecyclerView recycles it.
	 */
	private static class SectionHolder extends RecyclerView.ViewHolder {

		private final SectionButton button;

		public SectionHolder(SectionButton button) {
			super(button);
			this.button = button;
		}

	}

	private class SectionButton extends FrameLayout implements OnClickListener {

		/**
		 * Position of this button's section in the summary, used both to compare with the current
		 * section and to look up the section's articles on click.
		 */
		private int index;
		private TextView label;
		private String title;

		public SectionButton(Context context) {
			super(context);

			// Common and fixed properties

			int gap = Math.round(DisplayUtils.getDisplayMetrics().density * 10);

			setPadding(gap, 0, 0, 0);
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// Add a label to the container

			label = new TextView(context);
			label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			label.setGravity(Gravity.CENTER);
			label.setTextAlignment(TEXT_ALIGNMENT_CENTER);
			label.setText("");
			label.setTextSize(16);
			label.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			label.setTextColor(reader.getConfiguration().getDeselectedSectionTextColor(getContext()));
			label.setPadding(gap, 0, gap, 0);

			addView(label);

			// Click listener

			setOnClickListener(this);
		}

		/**
		 * Called from onBindViewHolder, so a recycled button takes the new title and index and
		 * recomputes its highlight immediately.
		 */
		public void bind(String title, int index) {
			this.title = title;
			label.setText(this.title.toUpperCase());
			this.index = index;
			highlight();
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			if (reader.isClosed()) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			final int width = MeasureSpec.getSize(widthMeasureSpec);
			final int height = MeasureSpec.getSize(heightMeasureSpec);

			// Re-applies the highlight on every measure with a real size, which is how
			// requestLayout in updateSelection ends up refreshing the colours.
			if ((width > 0) && (height > 0)) {
				highlight();
			}

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		public void onClick(View v) {

			if (reader.getSummary() == null) {
				return;
			}

			// Find the smallest first page of the section's articles

			int page = -1;
			// Example: a section whose articles start on pages 7, 5 and 9 yields page 5; an empty
			// section leaves page at -1 and is rejected below.
			List<Article> list = reader.getSummary().getSections().get(index);
			for (Article article : list) {
				if ((page == -1) || (article.getFirstPage() < page)) {
					page = article.getFirstPage();
				}
			}

			// Validate page number

			if ((reader.getMaterial() == null) || (reader.getActivity() == null) || (page <= 0) || (page > reader.getMaterial().getPages().length)) {
				return;
			}

			reader.getActivity().setCurrentPage(reader.getMaterial().getPage(page - 1), true);
		}

		/**
		 * Without an activity, reader view or summary the label keeps its current colours.
		 */
		public void highlight() {

			if ((reader.getActivity() == null) || (reader.getActivity().getReaderView() == null) || (reader.getSummary() == null)) {
				return;
			}

			Article current = reader.getActivity().getReaderView().getBestArticleForCurrentFirstPage();
			if (reader.getSummary().findSectionIndex(current) == index) {
				label.setBackgroundColor(reader.getConfiguration().getSelectedSectionBackgroundColor());
				label.setTextColor(reader.getConfiguration().getSelectedSectionTextColor());

			} else {
				label.setBackgroundColor(Color.TRANSPARENT);
				label.setTextColor(reader.getConfiguration().getDeselectedSectionTextColor(getContext()));
			}
		}

	}

	@SuppressWarnings("unused")
	private static final String TAG = SectionsBar.class.getSimpleName();

	/**
	 * 48dp in pixels, e.g. 96px at density 2.0.
	 */
	public static int computeRowHeight() {
		return Math.round(48f * DisplayUtils.getDisplayMetrics().density);
	}

	private final PdfReader reader;

	/**
	 * The row height of the bar. It only depends on the device resolution
	 */
	public final int rowHeight = computeRowHeight();

	/**
	 * Holds holders without keeping them alive after the RecyclerView drops them.
	 */
	private final WeakSet<SectionHolder> holders = new WeakSet<>();

	private int lastHeight;
	private int lastWidth;
	private RecyclerView list;

	public SectionsBar(Context context, PdfReader reader) {
		super(context);
		this.reader = reader;
	}

	/**
	 * The summary is captured once, so the adapter keeps serving the titles present when the list
	 * was created.
	 */
	private void createList() {

		final TableOfContents summary = reader.getSummary();

		// Create the list

		list = new RecyclerView(getContext());
		list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		addView(list);

		// List's adapter

		list.setAdapter(new RecyclerView.Adapter() {

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int vt) {

				SectionButton button = new SectionButton(getContext());
				SectionHolder holder = new SectionHolder(button);
				holders.add(holder);

				return holder;
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
				if (summary == null) {
					return;
				}

				// Guards against a bind position past the end of the title list.
				if (summary.getSectionTitles().size() <= index) {
					return;
				}

				SectionHolder sect = (SectionHolder) holder;
				sect.button.bind(summary.getSectionTitles().get(index), index);
			}

			@Override
			public int getItemCount() {
				// With no summary the list stays empty.
				return (summary != null) ? summary.getSectionTitles().size() : 0;
			}

		});
	}

	/**
	 * Highlights every tracked button and then runs updateSelection, which also scrolls to the
	 * current section.
	 */
	private void refreshAll() {
		for (SectionHolder holder : holders) {
			holder.button.highlight();
		}
		updateSelection();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Once the reader is closed the adapter is detached so the list stops creating or binding
		// section buttons.
		if ((list != null) && reader.isClosed()) {
			list.setAdapter(null);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if ((width != lastWidth) || (height != lastHeight)) {
			lastHeight = height;
			lastWidth = width;

			if (list == null) {
				createList();
			}

			refreshAll();
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Overrides the measured height so the bar always takes exactly one row, whatever height
		// the parent offers.
		setMeasuredDimension(width, rowHeight);
	}

	public void updateSelection() {

		// Highlight the bar

		for (SectionHolder holder : holders) {
			holder.button.highlight();
			// Requests a layout so each button's onMeasure runs and applies the highlight again.
			holder.button.requestLayout();
		}

		// Scroll to the current page
		if (reader.getActivity() == null || reader.getActivity().getReaderView() == null || reader.getSummary() == null) {
			return;
		}

		Article current = reader.getActivity().getReaderView().getBestArticleForCurrentFirstPage();
		int selectionIndex = reader.getSummary().findSectionIndex(current);

		// An index of -1 means the current article has no section, so the list does not scroll.
		if ((list != null) && (selectionIndex != -1)) {
			list.smoothScrollToPosition(selectionIndex);
		}
	}
}
