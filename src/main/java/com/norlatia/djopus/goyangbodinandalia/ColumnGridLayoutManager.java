/*
 * Grid layout manager that, on large screens, changes the span count once the RecyclerView's width
 * is known so each column stays close to the width it would have if the whole screen held the
 * default number of columns. The count is recomputed on attach; if the view has no width yet, a
 * one-shot global layout listener repeats the computation after layout. spanCount holds the
 * default set through setSpanCount, which every recomputation starts from.
 */
package com.norlatia.djopus.goyangbodinandalia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Removes itself before recomputing, so each registration runs once; below Jelly Bean the
	 * older removal method is used.
	 */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			int newSpanCount = computeSpanCount(spanCount);
			// The adjusted count is not kept as the default that a later attach starts from.
			ColumnGridLayoutManager.super.setSpanCount(newSpanCount);
		}
	}

	/**
	 * Cleared on detach, so computeSpanCount then returns the default unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Tries counts from the default up and keeps the one whose column width is nearest the target.
	 * Example: screen 1200, default 4 gives target 300; view width 1000 gives 250 (diff 50) for 4,
	 * then 200 (diff 100) for 5, which is worse, so the loop stops and 4 is kept.
	 */
	protected final int computeSpanCount(final int defaultSpanCount) {
		int result = defaultSpanCount;
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView != null) {
			if (recyclerView.getWidth() == 0) {
				// Not laid out yet: compute the span count again once the layout is known
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			} else {
				Context context = recyclerView.getContext();
				if (ScreenUtils.isLargeScreen(context)) {
					int width = recyclerView.getWidth();
					int targetWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
					int prevDiff = Integer.MAX_VALUE;
					int minDiff = Integer.MAX_VALUE;
					int newCount = defaultSpanCount;
					// At most nine counts, from the default to the default plus 8.
					for (int i = 0; i < 9; i++) {
						int count = defaultSpanCount + i;
						int newWidth = width / count;
						int diff = Math.abs(newWidth - targetWidth);
						if (diff < minDiff) {
							minDiff = diff;
							newCount = count;
						} else if (diff > prevDiff) { // no better match
							break;
						}
						prevDiff = diff;
					}
					result = newCount;
				}
			}
		}
		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// A count set from outside is remembered as the default that later recomputations start
		// from; the counts adjusted on attach are not.
		this.spanCount = spanCount;
	}
}
