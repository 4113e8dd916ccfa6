/*
 * Supplies DiffUtil with an old and a new section list so it can work out insertions, removals,
 * moves and changes between them. DiffUtil reads both sizes, pairs positions through
 * areItemsTheSame, and calls areContentsTheSame only for pairs already judged to be the same item.
 * Both lists are held as passed, so they must not change while a diff runs.
 */
package com.evdarix.lib.mlkc.model.pressreview.diffutils;

import android.support.v7.util.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewSection;

import java.util.List;

public final class RealmPressReviewSectionDiffUtil extends DiffUtil.Callback {
	private final List<RealmPressReviewSection> oldSections;
	private final List<RealmPressReviewSection> newSections;

	public final List<RealmPressReviewSection> getOldSections() {
		return this.oldSections;
	}

	public RealmPressReviewSectionDiffUtil(List<? extends RealmPressReviewSection> oldSections, List<? extends RealmPressReviewSection> newSections) {
		super();
		Intrinsics.checkParameterIsNotNull(oldSections, "oldSections");
		Intrinsics.checkParameterIsNotNull(newSections, "newSections");
		this.oldSections = (List)oldSections;
		this.newSections = (List)newSections;
	}

	public final List<RealmPressReviewSection> getNewSections() {
		return this.newSections;
	}

	@Override
	public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
		// Identity rests on mid alone, compared null-safely: two sections with equal mids are one
		// item even if name or position differs.
		return Intrinsics.areEqual((Object)((RealmPressReviewSection)this.oldSections.get(oldItemPosition)).getMid(), (Object)((RealmPressReviewSection)this.newSections.get(newItemPosition)).getMid());
	}

	@Override
	public int getOldListSize() {
		return this.oldSections.size();
	}

	@Override
	public int getNewListSize() {
		return this.newSections.size();
	}

	@Override
	public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
		// Whole sections are compared through their equals, null-safely; a false result makes
		// DiffUtil report the row as changed.
		return Intrinsics.areEqual((RealmPressReviewSection)this.oldSections.get(oldItemPosition), (RealmPressReviewSection)this.newSections.get(newItemPosition));
	}
}
