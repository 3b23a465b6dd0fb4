/*
 * Adapts a GridLayoutManager's span count to the RecyclerView's width, so that each column comes
 * close to the width it would have if the base count spanned the whole screen. The count is
 * computed on attach, and it is computed again after the next global layout if the view has no
 * width yet.
 */
package com.dalnetor.jheneaiko;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
extends GridLayoutManager
{

	/**
	 * A weak reference, so the manager does not keep the view alive; it is reset on detach, and
	 * computeSpanCount then returns the base count.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	protected int columnCount;

	public ColumnGridLayoutManager(Context context, int columnCount) {
		super(context, columnCount);
	}

	/**
	 * For example, with screen 1080, base 3 and view 1440, the target is 360: 3 columns give 480
	 * (off by 120), 4 give 360 (off by 0) and 5 give 288 (off by 72), so the search stops and
	 * returns 4.
	 */
	protected final int computeSpanCount(int columnCount) {
		RecyclerView recyclerView = this.recyclerViewRef.get();

		if (recyclerView == null) return columnCount;

		if (recyclerView.getWidth() == 0) {
			// Before the first layout the width is 0, so the base count is used for now and the
			// listener computes the count again later.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
			return columnCount;
		}

		final Context context = recyclerView.getContext();
		if (!DisplayUtils.shouldAdaptColumns(context)) {
			return columnCount;
		}

		final int recyclerViewWidth   = recyclerView.getWidth();
		final int measuredScreenWidth = DisplayUtils.getScreenWidth(context);
		final int targetColumnWidth   = measuredScreenWidth / columnCount;

		// Try the count and up to eight more, and keep the one whose column width is closest to the target.
		int window = 0;
		int prevDelta = Integer.MAX_VALUE;
		int colsToSet = columnCount;
		while (window < 9) {
			final int newCols = columnCount + window;
			final int newColWidth = (recyclerViewWidth / newCols);

			final int delta = (newColWidth - targetColumnWidth);
			final int absDelta = Math.abs(delta);
			if (absDelta < prevDelta) {
				prevDelta = absDelta;
				colsToSet = newCols;
			} else {
				// A tie keeps the smaller count that was found earlier, and the search goes on to
				// the next count.
				if (absDelta > prevDelta) {
					return colsToSet;
				}
			}
			window++;
		}

		return colsToSet;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

		super.setSpanCount(computeSpanCount(this.columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int columnCount) {
		super.setSpanCount(columnCount);

		// A span count set from outside becomes the base for the next computation; computed
		// counts are set through super and leave the base alone.
		this.columnCount = columnCount;
	}

	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			//	remove the listener
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// The computed count goes through super, so the base count stays as it was for later
			// computations.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.columnCount));
		}
	}
}
