/*
 * Stand-in for the support library's LinearLayoutManager (not served by the registries here): the
 * vertical layout of RecyclerView's stand-in, with the position calls the app makes.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first row shown whole, or -1 when none is (for example before layout). */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : -1;
    }
}
