package com.dalnetor.jheneaiko;

import android.content.Context;

/**
 * Helpers that read screen size and resource settings.
 */
public final class DisplayUtils {
	private DisplayUtils() {
	}

	/** The width of the screen in pixels. */
	public static int getScreenWidth(Context context) {
		// Follows the current orientation, so it changes on rotation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Whether grids fit their column count to their width, as the app's resources set it. */
	public static boolean shouldAdaptColumns(Context context) {
		return context.getResources().getBoolean(R.bool.adapt_columns);
	}
}
