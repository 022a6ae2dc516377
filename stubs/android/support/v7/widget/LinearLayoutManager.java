package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/** Stand-in for the support library's LinearLayoutManager; works on the RecyclerView stand-in's ListView. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        final ListView listView = recyclerView.listView;
        listView.setSelection(position);
        if (listView.getChildCount() == 0) {
            // Before its first layout a ListView starts at its first row; the position applies after it.
            listView.post(new Runnable() {
                public void run() {
                    listView.setSelection(position);
                }
            });
        }
    }

    /** The first row lying wholly inside the list, or NO_POSITION when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        ListView listView = recyclerView.listView;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= listView.getHeight()) {
                return listView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
