package com.evdarix.mlks.module.web;

import android.content.Context;

/**
 * Implemented to provide fragment title.
 */
public interface TitleProvider {
	/**
	 * May return null, as the BaseFragment and CoreFragment defaults do.
	 */
	String getTitle(Context context);
}
