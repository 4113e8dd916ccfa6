/*
 * Supplies DiffUtil with an old and a new article list so it can work out insertions, removals,
 * moves and changes between them. DiffUtil reads both sizes, pairs positions through
 * areItemsTheSame, and calls areContentsTheSame only for pairs already judged to be the same item.
 * Both lists are held as passed, so they must not change while a diff runs.
 */
package com.evdarix.lib.mlkc.model.pressreview.diffutils;

import android.support.v7.util.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

import com.evdarix.lib.mlkc.model.pressreview.RealmPressReviewArticle;

import java.util.List;

public final class RealmPressReviewArticleDiffUtil extends DiffUtil.Callback {
	private final List<RealmPressReviewArticle> oldArticles;
	private final List<RealmPressReviewArticle> newArticles;

	public final List<RealmPressReviewArticle> getOldArticles() {
		return this.oldArticles;
	}

	public RealmPressReviewArticleDiffUtil(List<? extends RealmPressReviewArticle> oldArticles, List<? extends RealmPressReviewArticle> newArticles) {
		super();
		Intrinsics.checkParameterIsNotNull(oldArticles, "oldArticles");
		Intrinsics.checkParameterIsNotNull(newArticles, "newArticles");
		this.oldArticles = (List)oldArticles;
		this.newArticles = (List)newArticles;
	}

	public final List<RealmPressReviewArticle> getNewArticles() {
		return this.newArticles;
	}

	@Override
	public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
		// Identity rests on mid alone, compared null-safely: two articles with equal mids are one
		// item even if every other field differs.
		return Intrinsics.areEqual((Object)((RealmPressReviewArticle)this.oldArticles.get(oldItemPosition)).getMid(), (Object)((RealmPressReviewArticle)this.newArticles.get(newItemPosition)).getMid());
	}

	@Override
	public int getOldListSize() {
		return this.oldArticles.size();
	}

	@Override
	public int getNewListSize() {
		return this.newArticles.size();
	}

	@Override
	public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
		// Whole articles are compared through their equals, null-safely; a false result makes
		// DiffUtil report the row as changed.
		return Intrinsics.areEqual((RealmPressReviewArticle)this.oldArticles.get(oldItemPosition), (RealmPressReviewArticle)this.newArticles.get(newItemPosition));
	}
}
