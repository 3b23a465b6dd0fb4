/*
 * Checks under Robolectric that ColumnGridLayoutManager changes its span count with the width of
 * the RecyclerView it lays out, and keeps it when the view is attached again at the same width.
 * Also checks that a DetachingRecyclerView drops its adapter once it is removed from its parent.
 */
package com.dalnetor.jheneaiko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	/**
	 * Has no items, so the view can hold an adapter without binding any view.
	 */
	private static final class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		}

		@Override
		public int getItemCount() {
			return 0;
		}
	}

	@Test
	public void spanCountFollowsTheViewWidthAfterLayout() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		int screenWidth = DisplayUtils.getScreenWidth(activity);
		DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(layoutManager);

		FrameLayout root = new FrameLayout(activity);
		// Twice the screen width.
		root.addView(recyclerView, new FrameLayout.LayoutParams(2 * screenWidth, 500));
		activity.setContentView(root);
		// Before any layout the count is the one passed in.
		assertEquals(3, layoutManager.getSpanCount());

		// Measures, lays out and fires a global layout by hand, then idles the main looper, so any
		// work the layout manager posted runs before the count is read.
		root.measure(View.MeasureSpec.makeMeasureSpec(2 * screenWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 2 * screenWidth, 500);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		ShadowLooper.idleMainLooper();

		// At twice the screen width a count of 3 becomes 6.
		assertEquals(6, layoutManager.getSpanCount());

		// attached again at the same width, it keeps the count computed from its own base
		root.removeView(recyclerView);
		root.addView(recyclerView);
		assertEquals(6, layoutManager.getSpanCount());
	}

	@Test
	public void detachingDropsTheAdapter() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
		EmptyAdapter adapter = new EmptyAdapter();
		recyclerView.setAdapter(adapter);
		FrameLayout root = new FrameLayout(activity);
		root.addView(recyclerView);
		activity.setContentView(root);
		assertSame(adapter, recyclerView.getAdapter());

		// Removing the view from its parent is what makes it let go of the adapter.
		root.removeView(recyclerView);

		assertNull(recyclerView.getAdapter());
	}
}
