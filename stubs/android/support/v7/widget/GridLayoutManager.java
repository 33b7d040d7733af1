/*
 * Stand-in for the Android support library's GridLayoutManager, which no registry serves: holds
 * the span count and has its RecyclerView show the items again in rows of a new count.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;
    private RecyclerView view;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    /**
     * Takes any count here; the library's throws IllegalArgumentException below 1.
     */
    public void setSpanCount(int spanCount) {
        boolean changed = spanCount != this.spanCount;
        this.spanCount = spanCount;
        if (changed && view != null)
            view.fill();
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        this.view = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        this.view = null;
    }
}
