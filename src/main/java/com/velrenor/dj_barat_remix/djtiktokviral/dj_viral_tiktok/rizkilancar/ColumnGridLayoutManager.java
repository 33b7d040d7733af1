/*
 * Keeps a grid's column count close to a preferred cell size by recomputing the span count from
 * the RecyclerView's width each time it is attached. If the view has no width yet, a one-shot
 * global layout listener repeats the computation after layout. setSpanCount records the caller's
 * preferred count, and fitted counts are applied through the superclass only, so every
 * recomputation starts again from the preference.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * One-shot listener: it removes itself first, so the span count is fitted once per
     * registration.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // For older APIs
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // For APIs after Jelly Bean
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass directly so the fitted count does not overwrite the preferred
            // spanCount.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * A weak reference, so the layout manager does not keep the view alive; it is null while
     * detached, and then computeSpanCount returns the preferred count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries span counts from the preferred count up to 8 above it and keeps the one whose cell
     * width is closest to the reference cell width. For example, with a reference width of 1080
     * and a preferred count of 2, the target is 540; at a width of 1600, 2 spans give a difference
     * of 260, 3 give 7, and 4 give 140, which stops the loop, so the result is 3.
     */
    protected final int computeSpanCount(int preferredSpanCount) {
        RecyclerView rv = recyclerRef.get();
        if (rv == null)
            return preferredSpanCount;
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return preferredSpanCount;
        }
        Context context = rv.getContext();
        if (ScreenUtils.isColumnFittingEnabled(context)) {
            int recycler_width_px = rv.getWidth();
            // target cell width derived from the reference width and the preferred span count
            int cell_width_px = ScreenUtils.getReferenceWidthPx(context) / preferredSpanCount;
            int cell_width_diff_min = Integer.MAX_VALUE;
            int cell_width_diff_min_spans = preferredSpanCount;
            int last_cell_width_diff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int spans = preferredSpanCount + i;
                int cell_width_diff = Math.abs((recycler_width_px / spans) - cell_width_px);
                if (cell_width_diff < cell_width_diff_min) {
                    cell_width_diff_min = cell_width_diff;
                    cell_width_diff_min_spans = spans;
                }
                else if (cell_width_diff > last_cell_width_diff) {
                    break;
                }
                last_cell_width_diff = cell_width_diff;
            }
            return cell_width_diff_min_spans;
        }
        return preferredSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Recomputed on every attach, so a new width gives a new fitted count.
        recyclerRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Remembered as the preferred span count that later recomputations start from; the fitted
        // counts they apply go to the superclass alone.
        this.spanCount = spanCount;
    }
}
