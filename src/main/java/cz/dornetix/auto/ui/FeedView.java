/*
 * Shows a discussion's comments as a vertical list, in a panel that switches between the content
 * and an empty view. A Discussion is set by onFeedUpdated and loaded off the main thread by
 * LoadFeedTask through DataManager. The result goes to showFeed, which rebuilds the adapter's rows
 * and stamps loadedAt. refreshIfStale uses that stamp to choose between a full reload and
 * refreshing the shown times. The adapter reads this view's feed field directly. Child views are
 * looked up in onFinishInflate, so the view must come from inflation, as in create.
 */
package cz.dornetix.auto.ui;

import app.feed.PostViewHolder;
import app.feed.SpacerViewHolder;

import app.discussion.Discussion;
import app.discussion.ItemKey;

import app.article.DataManager;

import app.fetch.BackgroundTask;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.auto.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeedView extends RelativeLayout implements View.OnClickListener {
    private RecyclerView recyclerView;
    private View contentView;
    private View emptyView;
    private TextView titleView;
    private TextView subtitleView;
    private View footerView;

    private FeedClickListener listener;

    private final FeedAdapter adapter = new FeedAdapter();
    private Discussion feed;
    /**
     * Guards against starting a second LoadFeedTask while one runs. showFeed() clears it, or the
     * end of a load for a feed since replaced.
     */
    private boolean loading = false;
    /**
     * Time in ms of the last showFeed with a non-empty feed. It stays 0 until then, so the first
     * refreshIfStale call with a feed always finds it stale.
     */
    private long loadedAt = 0;

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates without attaching to the parent, so the caller adds the view itself. The cast
     * relies on the layout's root being a FeedView.
     */
    public static FeedView create(Context context, ViewGroup parent) {
        return (FeedView) LayoutInflater.from(context).inflate(R.layout.content_feed_view, parent, false);
    }

    /**
     * Each row is an ItemKey whose kind doubles as the view type. updateItems only produces kind
     * 31; any other kind gets an empty spacer holder.
     */
    private class FeedAdapter extends RecyclerView.Adapter {
        private ArrayList items = new ArrayList();

        public int getItemCount() {
            return items.size();
        }

        public int getItemViewType(int position) {
            return ((ItemKey) items.get(position)).kind;
        }

        /**
         * When feed is null the holder is not bound and keeps whatever it showed before.
         */
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            final ItemKey data = (ItemKey) items.get(position);
            // view type 31 is a post row
            if (type == 31 && feed != null) {
                ((PostViewHolder) holder).bind((Discussion.Comment) data.payload, feed);
            }
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (type == 31) {
                PostViewHolder pvh = PostViewHolder.create(inflater, parent);
                pvh.setHorizontalMargin((int) getResources().getDimension(R.dimen.feed_margin));
                return pvh;
            } else {
                return SpacerViewHolder.createEmptyIn(parent);
            }
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            // Posts are resumed when they come on screen, paused when they leave it, and
            // snapshotted when their holder is recycled.
            super.onViewAttachedToWindow(holder);
            if (holder instanceof PostViewHolder) {
                ((PostViewHolder) holder).resume();
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if (holder instanceof PostViewHolder) {
                ((PostViewHolder) holder).pause();
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof PostViewHolder) {
                ((PostViewHolder) holder).saveSnapshot();
            }
        }

        /**
         * Builds a new list rather than editing the old one, then redraws every row. A null feed
         * yields no rows.
         */
        public void updateItems() {
            ArrayList newItems = new ArrayList();

            if (feed != null) {
                ArrayList posts = feed.getComments();
                for (int i = 0; i < posts.size(); ++i) {
                    Discussion.Comment comment = (Discussion.Comment) posts.get(i);
                    newItems.add(new ItemKey(31, comment));
                }
            }

            items = newItems;
            notifyDataSetChanged();
        }

        /**
         * findViewHolderForAdapterPosition returns null for rows not currently laid out, and the
         * instanceof check skips them. So only visible posts have their times refreshed.
         */
        public void updateItemTimes() {
            for (int i = 0; i < items.size(); ++i) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                if (holder instanceof PostViewHolder) {
                    ((PostViewHolder) holder).updateTime();
                }
            }
        }
    }

    /**
     * Holds the view only weakly, so a pending load does not keep a discarded view alive. It keeps
     * the feed it was started for, so the result can be matched against the view's current feed.
     */
    private static class LoadFeedTask extends BackgroundTask {
        private final Discussion feed;
        private final WeakReference viewRef;

        LoadFeedTask(Discussion feed, FeedView view) {
            this.feed = feed;
            viewRef = new WeakReference(view);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchFeed((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Integer) result);
        }

        /**
         * Returns -1 if the view has already been collected. Comments are requested only when
         * loadReport returns 0. setComments then runs whatever loadReportComments returns, and its
         * code becomes the result.
         */
        protected Integer fetchFeed(Void... unused) {
            FeedView view = (FeedView) viewRef.get();
            if (view == null) {
                return -1;
            }

            ArrayList comments = new ArrayList();
            int result = DataManager.getInstance().loadReport(feed);
            if (result == 0) {
                result = DataManager.getInstance().loadReportComments(feed, feed.getMode(), comments, null, null);
                feed.setComments(comments);
            }

            return result;
        }

        /**
         * The feed is shown whatever the result code, so a failed load ends in the empty view
         * rather than a loading state. A feed the view has since replaced is not shown; the
         * replacing feed, whose load this task blocked, is loaded instead.
         */
        protected void handleResult(Integer result) {
            super.onPostExecute(result);
            FeedView view = (FeedView) viewRef.get();
            // Comparing by reference tells whether the view still shows the feed this task loaded.
            if (view != null && view.feed == feed) {
                view.showFeed(feed);
            } else if (view != null) {
                // The flag must be cleared first. Otherwise loadFeed's guard would refuse to start
                // the load for the replacing feed.
                view.loading = false;
                view.loadFeed();
            }
        }
    }

    /**
     * The title and loadedAt are set only for a non-empty feed. An empty or failed load stays
     * stale, so the next refreshIfStale tries again.
     */
    private void showFeed(Discussion feed) {
        this.feed = feed;
        adapter.updateItems();
        loading = false;
        if (feed == null || feed.hasNoComments()) {
            contentView.setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
        } else {
            titleView.setText(feed.getTitle());
            contentView.setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
            loadedAt = System.currentTimeMillis();
        }
    }

    /**
     * A topic with the same id as the current feed is ignored, which keeps the comments already
     * loaded. This method only swaps the feed and its title; loading is left to loadFeed or
     * refreshIfStale.
     */
    public void onFeedUpdated(Discussion.Topic item) {
        if (feed == null || item.id != feed.getId()) {
            this.feed = Discussion.fromTopic(item);
            titleView.setText(feed.getTitle());
        }
    }

    public boolean hasFeed() {
        return feed != null;
    }

    public void updateItemTimes() {
        adapter.updateItemTimes();
    }

    /**
     * Does nothing while a load is running or when no feed is set. The task runs on
     * BackgroundTask's shared executor.
     */
    public void loadFeed() {
        if (!loading && feed != null) {
            loading = true;
            new LoadFeedTask(feed, this).executeOnExecutor(BackgroundTask.executor, new Void[0]);
        }
    }

    /**
     * Reloads when the feed has no comments or more than 300000 ms have passed. For example, a
     * call 4 minutes after loading only refreshes times, while a call at 6 minutes (360000 ms)
     * reloads.
     */
    public void refreshIfStale() {
        if (feed != null) {
            long diff = System.currentTimeMillis() - loadedAt;
            // reload when empty or older than five minutes
            if (feed.hasNoComments() || diff > 300000L) {
                loadFeed();
            } else if (feed != null) {
                updateItemTimes();
            }
        }
    }

    public interface FeedClickListener {
        void onFeedClick();
    }

    /**
     * The feed, close and settings buttons all report the same onFeedClick, with no way to tell
     * which one was pressed.
     */
    public void onClick(View v) {
        if (listener != null) {
            listener.onFeedClick();
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        recyclerView = findViewById(R.id.feedList);
        contentView = findViewById(R.id.postsLayout);
        emptyView = findViewById(R.id.emptyView);
        titleView = findViewById(R.id.feedTitle);
        subtitleView = findViewById(R.id.subtitle);
        footerView = findViewById(R.id.footer);

        // The empty view starts hidden until the first showFeed decides between it and the
        // content.
        emptyView.setVisibility(GONE);

        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        // Nested scrolling is turned off so the list scrolls along with an enclosing scrolling
        // parent instead of on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.feedButton).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.settingsButton).setOnClickListener(this);
    }

    public void setListener(FeedClickListener listener) {
        this.listener = listener;
    }
}
