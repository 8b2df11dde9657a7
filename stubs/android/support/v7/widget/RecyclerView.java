/*
 * Stand-in for the support library's RecyclerView (not served by the registries here): a vertical
 * scrolling list that shows one row per adapter item, built from the adapter's view holders and
 * rebound when the adapter reports a change. Holders are reused by position.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The hint is ignored here, while the library uses it to avoid relayout when the adapter's
     * contents change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /** Replaces the adapter; the old adapter's rows are dropped. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        // The flag is ignored: old rows are always dropped, whereas the library keeps existing
        // views when it is false.
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        rows.removeAllViews();
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        bindRows();
    }

    /**
     * Every row is created and bound at once, with no recycling of off-screen views, unlike the
     * library, which creates holders only for rows in view.
     */
    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < count; i++) {
            int viewType = adapter.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder == null || holder.itemViewType != viewType) {
                holder = adapter.onCreateViewHolder(rows, viewType);
                holder.itemViewType = viewType;
                if (i < holders.size()) {
                    rows.removeViewAt(i);
                    holders.set(i, holder);
                } else {
                    holders.add(holder);
                }
                rows.addView(holder.itemView, i);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
    }

    void scrollToRow(int position) {
        if (position < 0 || position >= rows.getChildCount()) {
            return;
        }
        final View row = rows.getChildAt(position);
        post(() -> scrollTo(0, row.getTop()));
    }

    int firstCompletelyVisibleRow() {
        int top = getScrollY();
        int bottom = top + getHeight();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                return i;
            }
        }
        return -1;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rows are rebound at once here, while the library only requests a new layout
                // pass.
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int itemViewType;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public void scrollToPosition(int position) {
            if (recyclerView != null) {
                recyclerView.scrollToRow(position);
            }
        }
    }
}
