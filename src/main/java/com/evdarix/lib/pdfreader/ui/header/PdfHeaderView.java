/*
 * Builds the reader's header, a white frame stacking a ReaderToolbar (held in the field named
 * thumbnails) above a transparent HeaderContainer. On its first measure with a non-zero size, the
 * container creates a ThumbnailStrip and, if the reader has section titles, a SectionsBar. It then
 * stacks the sections bar under the toolbar and the strip under the sections bar. The outer
 * onMeasure measures the toolbar only when its size changes and shifts the container up by a third
 * of the gap between the configured height and the measured height. showPage forwards page changes
 * to the strip and the sections bar.
 */
package com.evdarix.lib.pdfreader.ui.header;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.material.Page;
import com.evdarix.lib.pdfreader.ui.toolbar.ReaderToolbar;

public class PdfHeaderView extends FrameLayout {

	protected class HeaderContainer extends FrameLayout {

		private ThumbnailStrip thumbnail;
		private SectionsBar sections;

		protected HeaderContainer(Context context) {
			super(context);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			if (reader == null || reader.isClosed()) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = View.MeasureSpec.getSize(heightMeasureSpec);

			// Children are created only once a real size is known; a zero width or height leaves
			// the container empty until a later pass.
			if (width > 0 && height > 0) {
				if (thumbnail == null) {
					createChildViews();
				}
				positionChildren();
			}

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		private void createChildViews() {

			thumbnail = new ThumbnailStrip(getContext(), reader);
			thumbnail.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(thumbnail);

			// The sections bar is added only when sections are enabled in the configuration and
			// the summary has at least one section title.
			if ((reader != null) && reader.getConfiguration().areSectionsEnabled() && (reader.getSummary() != null)
					&& (reader.getSummary().getSectionTitles().size() > 0)) {

				sections = new SectionsBar(getContext(), reader);
				addView(sections);
			}
		}

		private void positionChildren() {

			// Place items after 'thumbnails'

			int headHeight = 0;
			// Reads the toolbar's measured height, which is valid because the outer onMeasure
			// measures the toolbar before super.onMeasure measures this container.
			if (thumbnails != null) {
				headHeight = thumbnails.getMeasuredHeight();
			}

			if (sections != null) {
				sections.setY(1 + headHeight);
				sections.getLayoutParams().height = sections.rowHeight;
				// Example with a 56px toolbar and a 48px row: sections sit at y=57 and headHeight
				// becomes 103, so the strip starts at y=104 and gets 400-103-1=296px when the
				// header size is 400.
				headHeight += sections.rowHeight - 1;
			}

			if (thumbnail != null) {
				thumbnail.setY(1 + headHeight);
				// Uses the outer view's configured size, not the measured height, so the strip
				// fills whatever is left below the toolbar and sections.
				thumbnail.getLayoutParams().height = height - headHeight - 1;
			}

		}

		/**
		 * Before the children exist this does nothing; otherwise the strip scrolls to the page and
		 * the sections bar re-highlights its current section.
		 */
		public void showPage(Page page) {

			// Select current thumbnail
			if (thumbnail != null) {
				thumbnail.scrollToPage(page);
				if (sections != null) {
					sections.updateSelection();
				}
			}
		}

	}

	private final PdfReader reader;

	final private HeaderContainer content;
	final private ReaderToolbar thumbnails;

	/**
	 * Last measured size; the toolbar is re-measured and the container repositioned only when the
	 * incoming size differs.
	 */
	private int lastWidth;
	private int lastHeight;

	/**
	 * Header height requested by the caller; it also fixes the container's layout height.
	 */
	private int height;

	public PdfHeaderView(Context context, PdfReader reader, int size) {
		super(context);

		this.reader = reader;
		height = size;

		// Content container
		content = new HeaderContainer(context);
		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
		addView(content);

		// Define background colors
		setBackgroundColor(0xFFFFFFFF);
		content.setBackgroundColor(0x00000000);
		
		// Toolbar, only created when there is an open reader
		if ((this.reader != null) && !this.reader.isClosed()) {
			thumbnails = new ReaderToolbar(getContext(), this.reader);
			thumbnails.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,

			ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(thumbnails);

		} else {
			thumbnails = null;
		}
	}

	public void showPage(Page page) {
		content.showPage(page);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (reader == null || reader.isClosed()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		} else {

			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = View.MeasureSpec.getSize(heightMeasureSpec);

			// Skips the extra toolbar measure when the size is unchanged, since repeated measure
			// passes are common.
			if (width != lastWidth || height != lastHeight) {

				lastWidth = width;
				lastHeight = height;

				layoutChildren(widthMeasureSpec, heightMeasureSpec);
			}

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	protected void layoutChildren(int widthMeasureSpec, int heightMeasureSpec) {

		if (thumbnails != null) {
			measureChild(thumbnails, widthMeasureSpec, heightMeasureSpec);
		}

		// Example: size 300 measured at 240 gives a margin of 60, moving the container to y=-20; a
		// taller measured height gives a negative margin and moves it down.
		float margin = height - lastHeight;
		content.setY(-margin * 0.333F);
	}

}
