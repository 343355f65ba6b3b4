/*
 * Builds a progress-bar row for the load-more kind and an empty row for any kind a subclass leaves
 * to it. It also turns the attachment of the load-more row into a next-page request, guarded by
 * two protected flags.
 */
package app.adapter;

import app.feed.SpacerViewHolder;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the paged article lists. A subclass puts a row of kind 1001 at the end of its items
 * while more pages are available (hasMore); when that row comes on screen, onLoadMore runs once
 * and loadingMore stays set until the subclass has added the next page and cleared it.
 */
public abstract class BaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kind of the load-more row.
     */
    public static final int LOAD_MORE_TYPE = 1001;

    /**
     * Another page can be requested.
     */
    protected boolean hasMore = false;

    /**
     * A next-page request is running.
     */
    protected boolean loadingMore = false;

    public void setMoreAvailable(boolean moreAvailable) {
        // Only sets the flag; adding or removing the load-more row in the item list is left to the
        // subclass.
        hasMore = moreAvailable;
    }

    public boolean isMoreAvailable() {
        return hasMore;
    }

    /**
     * Subclasses start the request for the next page here, after calling super.
     */
    protected void onLoadMore() {
        loadingMore = true;
    }

    /**
     * Creates the load-more row (a centred progress bar) and an empty row for any kind the
     * subclass does not create itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == LOAD_MORE_TYPE) {
            FrameLayout row = new FrameLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 16 dp above and below, rounded to whole pixels: at density 2.75 this gives 44 px.
            int padding = Math.round(16 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(0, padding, 0, padding);
            ProgressBar progress = new ProgressBar(parent.getContext());
            row.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return SpacerViewHolder.wrap(row);
        }
        return SpacerViewHolder.createEmptyIn(parent);
    }

    /**
     * The load-more row coming on screen asks for the next page, unless one is already loading.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // This runs each time the row is attached; while loadingMore is set, a repeat attachment
        // asks for nothing, and a row that stays attached after the flag is cleared asks again
        // only once it is detached and attached anew.
        if (holder.getItemViewType() == LOAD_MORE_TYPE && hasMore && !loadingMore) {
            onLoadMore();
        }
    }
}
