/*
 * Grid layout manager that, on large screens, raises the column count above the constructor value
 * so that each column comes closest to the screen width divided by that value. The count is
 * recomputed each time the manager is attached to a RecyclerView; if the view has no width yet, a
 * one-time global layout listener repeats the computation once it is measured.
 */
package com.syvilio.zeroone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Weak, so the manager does not keep a detached view alive; it is cleared again on detach.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
	protected int spanCount;
	private final int minSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
		minSpanCount = spanCount;
	}

	/**
	 * Tries at most nine counts, from minSpanCount up, and stops once the gap starts growing.
	 * Example: screen 1200 px and minimum 3 give a target of 400 px; in a 1600 px view, 3 columns
	 * give a gap of 133, 4 give 0 and 5 give 80, so the loop stops and returns 4.
	 */
	protected final int computeSpanCount(int minSpanCount)
	{
		int result = minSpanCount;

		RecyclerView view = recyclerView.get();
		if (view == null)
		{
			result = minSpanCount;
		}
		else if (view.getWidth() == 0)
		{
			// A width of 0 means the view has not been laid out yet, so the minimum is used for
			// now and the updater redoes the computation after layout.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
			result = minSpanCount;
		}
		else
		{
			Context context = view.getContext();
			if (DisplayUtils.isLargeScreen(context))
			{
				int viewWidth = view.getWidth();
				int dstColumnWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;
				int spanCount = minSpanCount;
				int minDeltaWidth = Integer.MAX_VALUE;
				int previousDeltaWidth = Integer.MAX_VALUE;
				for (int n = 0; n < 9; n++)
				{
					int currentSpanCount = minSpanCount + n;
					int deltaWidth = Math.abs((viewWidth / currentSpanCount) - dstColumnWidth);
					if (deltaWidth < minDeltaWidth)
					{
						spanCount = currentSpanCount;
						minDeltaWidth = deltaWidth;
					}
					else if (deltaWidth > previousDeltaWidth)
					{
						break;
					}
					previousDeltaWidth = deltaWidth;
				}
				result = spanCount;
			}
			else
			{
				result = minSpanCount;
			}
		}
		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerView = new WeakReference<>(view);
		// The span count given at construction stays the minimum, so reattaching gives the same
		// count again.
		setSpanCount(computeSpanCount(minSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerView = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// Mirrored so subclasses can read the count actually in use.
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		@SuppressLint("NewApi")
		public final void onGlobalLayout()
		{
			// The listener removes itself on its first call so it runs only once; below API 16
			// only the older removal method exists.
			if (Build.VERSION.SDK_INT < 16) recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			// Sets the count on whatever layout manager the view holds at that moment.
			GridLayoutManager layoutManager = (GridLayoutManager)(recyclerView.getLayoutManager());
			layoutManager.setSpanCount(computeSpanCount(minSpanCount));
		}
	}
}
