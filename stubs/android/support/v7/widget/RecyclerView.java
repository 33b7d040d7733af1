/*
 * Stand-in for the Android support library's RecyclerView, which no registry serves: a vertical
 * LinearLayout that shows every item view of its adapter in order, in rows of the grid's span count.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {
    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView view;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /**
         * Rebuilds every item view at once, unlike the support library, which only schedules a new
         * layout.
         */
        public final void notifyDataSetChanged() {
            if (view != null)
                view.fill();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public final class Recycler {
    }

    private LayoutManager layout;
    private Adapter adapter;

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        if (isAttachedToWindow())
            layout.onAttachedToWindow(this);
        fill();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.view = this;
        fill();
    }

    @SuppressWarnings("unchecked")
    void fill() {
        removeAllViews();
        int span = layout instanceof GridLayoutManager ? ((GridLayoutManager) layout).getSpanCount() : 1;
        LinearLayout row = this;
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Every item gets a new holder with view type 0 on each fill, unlike the support
            // library, which recycles holders and asks getItemViewType for the type.
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, i);
            if (span > 1) {
                if (i % span == 0) {
                    row = new LinearLayout(getContext());
                    row.setWeightSum(span);
                    addView(row);
                }
                holder.itemView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            row.addView(holder.itemView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null)
            layout.onAttachedToWindow(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null)
            layout.onDetachedFromWindow(this, new Recycler());
    }
}
