package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the support library's RecyclerView: a FrameLayout hosting a ListView that is fed
 * through a BaseAdapter bridge to the RecyclerView.Adapter. Rows keep their own listeners.
 */
public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    final ListView listView;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A ListView needs no fixed-size hint; kept for the callers. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, false);
    }

    /** The old adapter is let go together with the rows the bridge made for it. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        // The removeAndRecycleExistingViews flag is ignored, unlike RecyclerView, which keeps the
        // old views for reuse when the flag is false.
        if (this.adapter != null) {
            this.adapter.bridge = null;
        }
        this.adapter = adapter;
        if (adapter == null) {
            listView.setAdapter(null);
        } else {
            adapter.bridge = new Bridge(adapter);
            listView.setAdapter(adapter.bridge);
        }
    }

    /** Feeds the ListView from a RecyclerView.Adapter. */
    private class Bridge extends BaseAdapter {
        private final Adapter adapter;
        private final Map<View, ViewHolder> holders = new HashMap<>();

        Bridge(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                // Every holder is made with view type 0, because this stub has no getItemViewType,
                // unlike RecyclerView, which passes the adapter's type for the row.
                holder = adapter.onCreateViewHolder(RecyclerView.this, 0);
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private BaseAdapter bridge;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (bridge != null) {
                bridge.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
