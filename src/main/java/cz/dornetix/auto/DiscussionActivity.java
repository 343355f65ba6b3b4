/*
 * Shows one discussion thread as a scrolling list and lets a signed-in user post comments or
 * replies, rate comments, edit their own comments and report comments. Loading and each server
 * action run as a BackgroundTask subclass. Each task holds the activity through a weak reference,
 * calls DataManager off the main thread and, on success, has the adapter rebuild its rows from the
 * shared PostList. The adapter turns the flat post list into typed rows: an input box or login
 * prompt at the top, then comment cards or an empty-state card, each with a line pattern for
 * drawing thread connectors. On resume, and when connectivity returns, the thread is reloaded if
 * the last successful load is older than ten minutes.
 */
package cz.dornetix.auto;

import app.feed.SpacerViewHolder;
import app.feed.CommentInputHolder;
import app.feed.CardItemHolder;

import app.discussion.ItemKey;
import app.discussion.Post;
import app.discussion.PostList;

import app.article.DataManager;
import app.article.SyncManager;
import app.article.UiHelper;
import app.article.AnalyticsTracker;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.fetch.AppUtils;
import app.fetch.BackgroundTask;

import cz.dornetix.login.LoginSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registers itself as the SyncManager listener in onResume and removes itself in onPause, so sync
 * callbacks only arrive while the screen is in the foreground.
 */
public class DiscussionActivity extends BaseActivity implements SyncManager.Listener {
    /**
     * Created once per activity instance; later loads replace its row list through buildItems
     * rather than creating a new adapter.
     */
    private final CommentAdapter commentAdapter = new CommentAdapter();
    /**
     * Milliseconds of the last successful load, edit or send. Starting at 0 makes the first
     * onResume difference far larger than ten minutes, so the first resume always loads.
     */
    protected long lastLoadTime = 0;
    /**
     * The same PostList instance is handed to every task; DataManager.loadThread fills it in
     * place, and buildItems reads its posts afterwards.
     */
    private PostList discussion;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private View statusContainer;
    private TextView statusText;
    private ImageView statusIcon;
    private Button retryButton;
    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Held so onDestroy can cancel it; onLoaded clears it when a load finishes.
     */
    private LoadDiscussionTask loadTask;
    /**
     * True only while the full-screen progress state is up; onRefresh reads it to reject a swipe
     * during that state.
     */
    private boolean loading = false;
    private boolean refreshing = false;
    /**
     * Set and cleared by adjustLayoutForKeyboard when the bottom of the visible frame moves below
     * or back to the screen height.
     */
    private boolean keyboardShown = false;
    /**
     * Latest progress or input dialog opened from this screen; onDestroy dismisses it if it is
     * still showing.
     */
    private Dialog dialog;

    /**
     * Launches the screen only when UiHelper.canProceed allows it. The id travels under the
     * "disid" extra, and onCreate treats 0 as a missing id.
     */
    public static void startDiscussion(int discussionId, Activity activity) {
        if (UiHelper.canProceed(activity)) {
            Intent intent = new Intent(activity, DiscussionActivity.class);
            intent.putExtra("disid", discussionId);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, and the activity then finishes before any view is inflated
        // or field is set.
        int discussionId = getIntent().getIntExtra("disid", 0);
        if (discussionId == 0) {
            finish();
            return;
        }
        discussion = new PostList(discussionId);
        setContentView(R.layout.activity_discussion);

        recyclerView = findViewById(R.id.list);
        coordinatorLayout = findViewById(R.id.coordinator);
        statusContainer = findViewById(R.id.list_status_container);
        statusText = findViewById(R.id.list_status);
        statusIcon = findViewById(R.id.list_status_image);
        retryButton = findViewById(R.id.list_retry);
        progressBar = findViewById(R.id.list_progress);

        View contentLayout = findViewById(R.id.content_layout);

        // The base class reports inset heights through applyInsetsHeights, which uses
        // coordinatorLayout and recyclerView, so those views are looked up before this call.
        setupInsets(contentLayout);

        //action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());
        setTitle(R.string.discussions);

        // With adjustResize the window shrinks when the keyboard opens, and the global layout
        // listener below then resizes the content to match.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View inputContainer = findViewById(R.id.comment_input_container);

        // Runs on every layout pass. adjustLayoutForKeyboard requests layout only when the height
        // differs from the target, so the passes settle once the height matches.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> adjustLayoutForKeyboard(contentLayout, inputContainer));

        retryButton.setOnClickListener(v -> onRetryClick(v));
        statusContainer.setVisibility(View.GONE);

        swipeRefresh = findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.primary));
        // refreshing is false on a new instance, so the swipe spinner starts hidden.
        swipeRefresh.setRefreshing(refreshing);
        // A swipe goes through onRefresh, which refuses it while the full-screen load is running.
        swipeRefresh.setOnRefreshListener(() -> onRefresh());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(commentAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending load; onLoaded also checks that the activity is alive before touching
        // views, in case the cancel comes too late.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Closes a dialog left open, so its window is not left attached to a destroyed activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncManager.getInstance().setListener(this);
        updateAdVisibility();

        // A stale list is refreshed here both on first start and on each return to this screen.
        reloadIfStale();
        AnalyticsTracker.logScreenView("Discussion", this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow goes through the back dispatcher, so it behaves exactly like a back
        // press.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    /**
     * Sizes the content to the visible frame height plus the input container height plus the
     * list's bottom padding. For a frame from 0 to 1200, a 150 px input and 40 px padding, the
     * target is 1390. If the height already matches, it only updates keyboardShown.
     */
    private void adjustLayoutForKeyboard(View contentLayout, View inputContainer) {
        Rect r = new Rect();
        contentLayout.getWindowVisibleDisplayFrame(r);
        int contentViewHeight = r.bottom - r.top;
        int inputHeight = inputContainer.getHeight();
        int padding = recyclerView.getPaddingBottom();
        int desiredHeight = contentViewHeight + inputHeight + padding;

        // A visible frame ending above the full screen height is taken as the keyboard being open.
        // For a 2000 px screen and a frame bottom of 1200, keyboardShown becomes true.
        int screenHeight = AppUtils.getScreenHeight(this);


        if (contentLayout.getHeight() != desiredHeight) {
            contentLayout.getLayoutParams().height = desiredHeight;
            contentLayout.requestLayout();
        } else {
            if (r.bottom < screenHeight && !keyboardShown) {
                keyboardShown = true;
            }
            if (r.bottom >= screenHeight && keyboardShown) {
                keyboardShown = false;
            }
        }
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void onRetryClick(View v) {
        reloadOnRetry();
    }

    /**
     * A swipe while the full-screen load runs only resets the spinner and does not start a second
     * load.
     */
    private void onRefresh() {
        if (!loading) {
            reload();
        } else {
            setRefreshing(false);
        }
    }

    /**
     * Replaces the loadTask reference with a new task on the shared BackgroundTask executor. The
     * empty Void array matches the cast in doInBackground.
     */
    private void startLoad() {
        loadTask = new LoadDiscussionTask(this, discussion);
        loadTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
    }

    /**
     * Uses two thresholds on the time since the last successful load. More than 10 minutes
     * reloads. More than 30 minutes also scrolls to the top when AppUtils allows it. At 20 minutes
     * the list reloads but keeps its scroll position.
     */
    private void reloadIfStale() {
        long currentTime = System.currentTimeMillis();
        long dif = currentTime - lastLoadTime;
        // 10 minutes
        if (dif > 600000L) {
            reload();
        }
        // 30 minutes
        if (dif > 1800000L) {
            if (AppUtils.canScrollToTop(this)) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Keeps the flag and the widget in step, so later reads of refreshing match what the user
     * sees.
     */
    private void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        swipeRefresh.setRefreshing(refreshing);
    }

    /**
     * Shows the error as a snackbar over the list. This path is used when rows already exist, so
     * the error does not hide them, and nothing is shown when DataManager has no text for the
     * code.
     */
    private void showError(int error) {
        String text = DataManager.getErrorText(error, getApplicationContext());
        if (text != null) {
            if (coordinatorLayout != null) {
                UiHelper.showSnackbar(text, coordinatorLayout);
            }
        }
    }

    /**
     * The top inset becomes the coordinator's top margin. The bottom inset is added to the list's
     * bottom padding so the last row can scroll clear of the system bar. With a 16 px default
     * padding and a 48 px bottom inset, the list gets 16 px on top and 64 px at the bottom.
     */
    @Override
    protected void applyInsetsHeights(int top, int bottom) {
        super.applyInsetsHeights(top, bottom);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) coordinatorLayout.getLayoutParams();
        params.topMargin = top;
        int paddingPx = getResources().getDimensionPixelSize(R.dimen.default_padding);
        recyclerView.setPadding(0, paddingPx, 0, paddingPx + bottom);
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        if (connected) {
            reloadIfStale();
        }
    }

    @Override
    public void onDone() {
        commentAdapter.refreshLoginItem();
    }

    /**
     * An empty list gets the full-screen progress, with swipe disabled so the user cannot start a
     * second load. A list that already has rows stays visible with the swipe spinner on top.
     * Either way a new load starts.
     */
    protected void reload() {
        if (commentAdapter.getItemCount() == 0) {
            setLoadingState(true);
            setRefreshEnabled(false);
        } else {
            setLoadingState(false);
            setRefreshing(true);
        }
        startLoad();
    }

    /**
     * Protected hook for the retry button; here it behaves the same as any other reload.
     */
    protected void reloadOnRetry() {
        reload();
    }

    public void setStatusIcon(int icon) {
        statusIcon.setImageResource(icon);
    }

    /**
     * Always hides the text, icon and retry button first, so a previous error never shows through
     * the progress state; the container and progress bar then follow the flag.
     */
    public void setLoadingState(boolean loading) {
        this.loading = loading;
        statusText.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        if (loading) {
            statusContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            statusContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null message hides the whole status area. Otherwise the icon appears only if
     * setStatusIcon has given it a drawable.
     */
    public void showMessage(String message) {
        statusText.setText(message);
        if (TextUtils.isEmpty(message)) {
            statusText.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
            statusContainer.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.VISIBLE);
            statusIcon.setVisibility(statusIcon.getDrawable() != null ? View.VISIBLE : View.GONE);
            statusContainer.setVisibility(View.VISIBLE);
        }
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        swipeRefresh.setEnabled(refreshEnabled);
    }

    /**
     * Used only when the list is empty. Code 0 hides the status area. Code -3 shows the offline
     * icon with no retry button. Any other nonzero code shows the alert icon, the error text and a
     * retry button.
     */
    public void showLoadResult(int result) {
        progressBar.setVisibility(View.GONE);
        if (result != 0) {
            String text = DataManager.getErrorText(result, progressBar.getContext());
            boolean showRetry = true;
            if (result == -3) {
                showRetry = false;
                setStatusIcon(R.drawable.ic_offline);
            } else {
                setStatusIcon(R.drawable.ic_alert_circle_outline_grey600_24dp);
            }

            showMessage(text);
            retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        } else {
            statusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the activity weakly, so a load still running does not keep a closed screen in memory.
     */
    private static class LoadDiscussionTask extends BackgroundTask {

        private final WeakReference activityRef;
        private final PostList discussion;

        LoadDiscussionTask(DiscussionActivity activity, PostList discussion) {
            activityRef = new WeakReference(activity);
            this.discussion = discussion;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doLoad((Void[]) params);
        }

        protected Integer doLoad(Void... params) {
            // Returns -1 without any network call when the screen is gone or the task was
            // cancelled.
            if (!AppUtils.isActivityAlive((DiscussionActivity) activityRef.get()) || isCancelled()) {
                return -1;
            }
            // Fills the shared PostList in place and returns a status code, which onLoaded treats
            // as success only when it is 0.
            return DataManager.getInstance().loadThread(discussion);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((Integer) result);
        }

        protected void onLoaded(Integer result) {
            super.onPostExecute(result);

            DiscussionActivity activity = (DiscussionActivity) activityRef.get();
            if (!AppUtils.isActivityAlive(activity)) {
                return;
            }

            // Cleared before any further work, so a later onDestroy does not cancel a task that
            // has already finished.
            activity.loadTask = null;

            // Only a successful load stamps the time and rebuilds rows. A failed refresh leaves
            // the earlier rows on screen and lastLoadTime unchanged, so the next resume tries
            // again.
            if (result == 0) {
                activity.lastLoadTime = System.currentTimeMillis();
                activity.commentAdapter.buildItems();
                // Turns swipe back on after reload disabled it for an empty list. After a failed
                // first load it stays off and the retry button is the way back.
                activity.setRefreshEnabled(true);
            }

            activity.setRefreshing(false);
            activity.setLoadingState(false);

            // With no rows the result fills the screen through showLoadResult; with rows it
            // becomes a snackbar.
            if (activity.commentAdapter.getItemCount() == 0) {
                activity.showLoadResult(result);
            } else {
                activity.showError(result);
            }

        }
    }

    /**
     * Edits a comment behind a modal progress dialog. The dialog is created in the constructor on
     * the main thread and stored in activity.dialog so onDestroy can close it. It is shown in
     * onPreExecute and dismissed in onEdited.
     */
    private static class EditCommentTask extends BackgroundTask {

        private final WeakReference activityRef;
        private final WeakReference dialogRef;
        private final PostList discussion;
        private final Post post;
        private final String text;

        EditCommentTask(DiscussionActivity activity, PostList discussion, Post post, String text) {
            this.activityRef = new WeakReference(activity);
            this.discussion = discussion;
            this.post = post;
            this.text = text;

            ProgressDialog dialog = UiHelper.createLoadingDialog(activity);
            activity.dialog = dialog;
            this.dialogRef = new WeakReference(dialog);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doEdit((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onEdited((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialog dialog = (Dialog) dialogRef.get();
            if (dialog != null) {
                dialog.show();
            }
        }

        protected Integer doEdit(Void... params) {
            DiscussionActivity activity = (DiscussionActivity) activityRef.get();
            if (!AppUtils.isActivityAlive(activity)) {
                return -1;
            }
            // On success the thread is reloaded in the same background pass, so the rebuilt rows
            // show the edited text. The reload's own status is ignored, and only the edit's code
            // is returned.
            int result = DataManager.getInstance().editComment(discussion.getId(), post.id, text);
            if (result == 0) {
                DataManager.getInstance().loadThread(discussion);
            }
            return result;
        }

        protected void onEdited(Integer result) {
            // The progress dialog is dismissed before the liveness check, so it closes even if the
            // screen is going away.
            super.onPostExecute(result);
            Dialog dialog = (Dialog) dialogRef.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            DiscussionActivity activity = (DiscussionActivity) activityRef.get();
            if (!AppUtils.isActivityAlive(activity)) {
                return;
            }

            if (result == 0) {
                activity.commentAdapter.buildItems();
                activity.lastLoadTime = System.currentTimeMillis();
                AnalyticsTracker.logUserId("comment_edit", LoginSdk.getUserId());
            } else {
                // On failure the dialog's listener reopens the edit dialog pre-filled with the
                // text that was rejected, so the user does not lose the edit.
                UiHelper.showDialogWithListener(R.string.error_title, R.string.err_comment_edit_repeat, view -> onEditRetry(activity, view), activity);
            }
        }

        private void onEditRetry(DiscussionActivity activity, View v) {
            activity.commentAdapter.showEditDialog(post, text);
        }
    }

    /**
     * Reports a comment with the same progress dialog handling as EditCommentTask, but does not
     * reload the thread afterwards.
     */
    private static class ReportCommentTask extends BackgroundTask {

        private final WeakReference activityRef;
        private final WeakReference dialogRef;
        private final PostList discussion;
        private final Post post;
        private final String text;

        ReportCommentTask(DiscussionActivity activity, PostList discussion, Post post, String text) {
            this.activityRef = new WeakReference(activity);
            this.discussion = discussion;
            this.post = post;
            this.text = text;

            ProgressDialog dialog = UiHelper.createLoadingDialog(activity);
            activity.dialog = dialog;
            this.dialogRef = new WeakReference(dialog);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doReport((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onReported((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Dialog dialog = (Dialog) dialogRef.get();
            if (dialog != null) {
                dialog.show();
            }
        }

        protected Integer doReport(Void... params) {
            DiscussionActivity activity = (DiscussionActivity) activityRef.get();
            if (!AppUtils.isActivityAlive(activity)) {
                return -1;
            }

            // The report reason is sent exactly as typed. Whitespace-only text also passes,
            // because the dialog only checks that the length is above zero.
            return DataManager.getInstance().reportComment(discussion.getId(), post.id, text);
        }

        protected void onReported(Integer result) {
            super.onPostExecute(result);
            Dialog dialog = (Dialog) dialogRef.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            DiscussionActivity activity = (DiscussionActivity) activityRef.get();
            if (!AppUtils.isActivityAlive(activity)) {
                return;
            }

            if (result == 0) {
                UiHelper.showResourceDialog(R.string.err_comment_save_ok, activity);
                AnalyticsTracker.logUserId("comment_report", LoginSdk.getUserId());
            } else if (result == -107) {
                UiHelper.showResourceDialog(R.string.err_already_reported, activity);
            } else {
                UiHelper.showMessageDialog(R.string.error_title, R.string.err_comment, activity);
            }
        }
    }

    /**
     * Posts a new comment, or a reply when a parent post is given. On success the thread is
     * reloaded so the new comment appears in the rebuilt list.
     */
    private static class SendReplyTask extends BackgroundTask {
        private final WeakReference activityRef;
        private final WeakReference holderRef;
        private final PostList discussion;
        private final Post parent;
        private final String text;

        SendReplyTask(DiscussionActivity activity, CommentInputHolder holder, String text, PostList discussion, Post parent) {
            activityRef = new WeakReference(activity);
            holderRef = new WeakReference(holder);
            this.discussion = discussion;
            this.parent = parent;

            // Puts the input row into its loading state on the main thread before the task is
            // queued; onSent turns it off.
            holder.setLoading(true);

            // A reply is prefixed with "@" plus the parent's nick unless the text already contains
            // that mention. For nick abc, "yes" becomes "@abc yes", while "yes @abc" is sent
            // unchanged.
            if (parent != null) {
                String prefix = '@' + parent.nick;
                if (!text.contains(prefix)) {
                    text = prefix + ' ' + text;
                }
            }
            this.text = text;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doSend((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSent((Integer) result);
        }

        protected Integer doSend(Void... params) {
            DiscussionActivity activity = (DiscussionActivity) activityRef.get();
            if (!AppUtils.isActivityAlive(activity)) {
                return -1;
            }
            // Parent id 0 posts a top-level comment.
            int result = DataManager.getInstance().addComment(discussion.getId(), parent != null ? parent.id : 0, text);
            if (result == 0) {
                DataManager.getInstance().loadThread(discussion);
            }
            return result;
        }

        protected void onSent(Integer result) {
            super.onPostExecute(result);
            DiscussionActivity activity = (DiscussionActivity) activityRef.get();
            if (!AppUtils.isActivityAlive(activity)) {
                return;
            }
            CommentInputHolder holder = (CommentInputHolder) holderRef.get();
            // The loading state, error display and row rebuild happen only while the input holder
            // can still be reached. showError receives 0 as well, so the holder can clear an
            // earlier error.
            if (holder != null) {
                holder.setLoading(false);
                holder.showError(result);
                if (result == 0) {
                    holder.reset();
                    activity.commentAdapter.buildItems();
                    activity.lastLoadTime = System.currentTimeMillis();
                    AnalyticsTracker.logUserId("comment_send", LoginSdk.getUserId());
                }
            }
        }
    }

    /**
     * Applies the vote to the post and the card at once, before the server answers, and undoes it
     * if the server call fails.
     */
    private static class RateCommentTask extends BackgroundTask {
        private final WeakReference activityRef;
        private final WeakReference holderRef;
        private final PostList discussion;
        private final Post post;
        private final int originalRating;
        private final int ratingDelta;

        RateCommentTask(DiscussionActivity activity, CardItemHolder holder, PostList discussion, Post post) {
            this.activityRef = new WeakReference(activity);
            this.holderRef = new WeakReference(holder);
            this.discussion = discussion;
            this.post = post;
            this.originalRating = post.rating;
            // An unrated post (rating 0) gets applyVote(1, 1); any other rating gets applyVote(-1,
            // 0).
            int scoreDelta = (originalRating == 0) ? 1 : 0;
            this.ratingDelta = (originalRating == 0) ? 1 : -1;
            post.applyVote(ratingDelta, scoreDelta);
            holder.bindVotes(post);
            // The card's action stays disabled until onRated, so a second tap cannot stack another
            // vote on the pending one.
            holder.setActionEnabled(false);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doRate((Void[]) params);
        }

        protected Integer doRate(Void... params) {
            DiscussionActivity activity = (DiscussionActivity) activityRef.get();
            if (!AppUtils.isActivityAlive(activity)) {
                return -1;
            }
            // The server call always passes 1, whichever way the local vote was applied.
            return DataManager.getInstance().rateComment(discussion.getId(), post.id, 1);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRated((Integer) result);
        }

        protected void onRated(Integer result) {
            super.onPostExecute(result);
            DiscussionActivity activity = (DiscussionActivity) activityRef.get();
            if (!AppUtils.isActivityAlive(activity)) {
                return;
            }
            if (result != 0) {
                // Reverts with the negated delta and the saved original rating. For an unrated
                // post, applyVote(1, 1) is followed by applyVote(-1, 0).
                post.applyVote(-ratingDelta, originalRating);
            } else {
                AnalyticsTracker.logUserId("comment_rate", LoginSdk.getUserId());
            }
            CardItemHolder holder = (CardItemHolder) holderRef.get();
            if (holder != null) {
                holder.bindVotes(post);
                holder.setActionEnabled(true);
            }
        }
    }

    // View types: 10 comment, 11 comment input, 12 login prompt, 13 no comments.
    // Line patterns: 0 none, 1 top, 2 middle, 3 bottom.
    private class CommentAdapter extends RecyclerView.Adapter implements CardItemHolder.ItemActionListener, CommentInputHolder.ReplyListener {
        /**
         * Rows of ItemKey, replaced whole by buildItems. After a build, position 0 holds the input
         * row or the login prompt.
         */
        private ArrayList items = new ArrayList();
        /**
         * The single comment-input row. Its pattern is 0 while it sits at the top, and 2 or 3 when
         * it sits under a post being answered.
         */
        private ItemKey placeholderItem;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The row's kind doubles as the RecyclerView view type.
            ItemKey item = (ItemKey) items.get(position);
            return item.kind;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            ItemKey item = (ItemKey) items.get(position);
            // Only input rows and comment cards need binding; the row's index is the line pattern.
            // Login and empty rows are static layouts.
            if (viewType == 11) {
                CommentInputHolder inputHolder = (CommentInputHolder) holder;
                Post payload = (Post) item.payload;
                inputHolder.bind(payload, LoginSdk.getCurrentUser(), item.index);
            }
            if (viewType == 10) {
                CardItemHolder cardHolder = (CardItemHolder) holder;
                Post payload = (Post) item.payload;
                cardHolder.bind(payload, item.index);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Context context = viewGroup.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Login and empty-state cards are wrapped in plain spacer holders. Any kind not
            // handled below gets an empty spacer.
            if (viewType == 12) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_login, viewGroup, false);
                Button btnLogin = view.findViewById(R.id.btn_login);
                btnLogin.setOnClickListener(v -> onLoginClick(v));
                return SpacerViewHolder.wrap(view);
            }
            if (viewType == 13) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_no_comment, viewGroup, false);
                return SpacerViewHolder.wrap(view);
            }

            if (viewType == 11) {
                return CommentInputHolder.create(inflater, viewGroup).setListener(this);
            }

            if (viewType == 10) {
                return CardItemHolder.create(inflater, viewGroup).setListener(this);
            }
            return SpacerViewHolder.createEmptyIn(viewGroup);
        }


        private void onLoginClick(View v) {
            LoginSdk.startLogin(DiscussionActivity.this);
        }

        /**
         * Opens or closes a reply box under the tapped post. The header placeholder is removed
         * first, so list positions then match post indexes and the post sits at position index. If
         * the box was already directly under this post, it returns to the top through onClear.
         * Otherwise the post's pattern is adjusted and the box is inserted right after it.
         */
        @Override
        public void onPrimaryAction(Post item, CardItemHolder holder) {
            if (!LoginSdk.isLoggedIn()) {
                LoginSdk.startLogin(DiscussionActivity.this);
            } else {
                int index = discussion.getPosts().indexOf(item);
                if (index >= 0) {
                    int currentIndex = items.indexOf(placeholderItem);
                    removeReplyPlaceholder();

                    if (currentIndex != index + 1) {
                        ItemKey replyTarget = (ItemKey) items.get(index);
                        int replyTargetPrevIndex = replyTarget.index;
                        // An unlinked post (0) becomes a thread start (1) and a thread end (3)
                        // becomes a middle (2), so the connector line continues into the reply box
                        // below.
                        if (replyTargetPrevIndex == 0) {
                            replyTarget.index = 1;
                            notifyItemChanged(index);
                        }
                        if (replyTarget.index == 3) {
                            replyTarget.index = 2;
                            notifyItemChanged(index);
                        }

                        // The box takes over the bottom-of-thread pattern (3) when the post ended
                        // its thread before, and otherwise sits in the middle (2).
                        boolean isLast = (replyTargetPrevIndex == 0 || replyTargetPrevIndex == 3);
                        placeholderItem = new ItemKey(11, isLast ? 3 : 2, item);


                        items.add(index + 1, placeholderItem);
                        notifyItemInserted(index + 1);
                        recyclerView.smoothScrollToPosition(index + 1);
                    } else {
                        onClear();
                    }
                }
            }
        }

        @Override
        public void onSecondaryAction(Post item, CardItemHolder holder) {
            // Report, with item id 0, is always offered. Edit, with item id 1, is added only for
            // posts that report themselves as editable.
            final PopupMenu popupMenu = new PopupMenu(DiscussionActivity.this, holder.moreButton);
            popupMenu.getMenu().add(0, 0, 0, getResources().getString(R.string.report));
            if (item.isEditable()) {
                popupMenu.getMenu().add(0, 1, 1, getResources().getString(R.string.edit));
            }

            popupMenu.setOnMenuItemClickListener(i -> onMenuItem(item, holder, i));
            popupMenu.show();
        }

        @Override
        public void onTertiaryAction(Post item, CardItemHolder holder) {
            if (LoginSdk.isLoggedIn()) {
                new RateCommentTask(DiscussionActivity.this, holder, discussion, item).executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
            } else {
                LoginSdk.startLogin(DiscussionActivity.this);
            }
        }

        /**
         * Returning true marks the click as handled whichever item was chosen.
         */
        private boolean onMenuItem(Post post, CardItemHolder holder, MenuItem menuItem) {
            if (menuItem.getItemId() == 0) {
                showReportDialog(post, holder);
            }
            if (menuItem.getItemId() == 1) {
                showEditDialog(post, post.message);
            }
            return true;
        }

        /**
         * Removes the input row and, if it was a thread end (3), restores the row above it: a
         * thread start (1) goes back to unlinked (0) and a middle (2) goes back to end (3).
         * Nothing happens when the row is absent. A row at position 0 has nothing above it to
         * restore.
         */
        private void removeReplyPlaceholder() {
            int currentIndex = items.indexOf(placeholderItem);
            if (currentIndex >= 0) {
                items.remove(currentIndex);
                notifyItemRemoved(currentIndex);

                if (currentIndex > 0) {
                    ItemKey parent = (ItemKey) items.get(currentIndex - 1);
                    if (placeholderItem.index == 3) {
                        if (parent.index == 1) {
                            parent.index = 0;
                            notifyItemChanged(currentIndex - 1);
                        }
                        if (parent.index == 2) {
                            parent.index = 3;
                            notifyItemChanged(currentIndex - 1);
                        }
                    }
                }
            }
        }

        /**
         * Opens a three-line report dialog with the character counter hidden. Signed-out users are
         * sent to login instead.
         */
        private void showReportDialog(Post post, CardItemHolder holder) {
            if (!LoginSdk.isLoggedIn()) {
                LoginSdk.startLogin(DiscussionActivity.this);
                return;
            }

            View content = LayoutInflater.from(DiscussionActivity.this).inflate(R.layout.alert_comment_input, recyclerView, false);
            final EditText commentText = content.findViewById(R.id.comment);
            TextView charcounter = content.findViewById(R.id.char_counter);
            charcounter.setVisibility(View.GONE);
            commentText.setMaxLines(3);
            commentText.setMinLines(3);
            commentText.setLines(3);

            commentText.requestFocus();
            commentText.setHint(R.string.report_hint);
            AlertDialog.Builder builder = new AlertDialog.Builder(DiscussionActivity.this, R.style.AppTheme_AlertDialog_Fullwidth_Compat);
            builder.setTitle(R.string.report_title);
            builder.setView(content);
            builder.setPositiveButton(R.string.report, (dialogInterface, which) -> submitReport(post, commentText, dialogInterface, which));
            builder.setNegativeButton(R.string.cancel, (dialogInterface, which) -> cancelReport(dialogInterface, which));

            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            commentText.setOnEditorActionListener((v, actionId, event) -> onReportEditorDone(alertDialog, v, actionId, event));


            commentText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only an empty field keeps the Report button disabled; any character,
                    // including a space, enables it.
                    int length = commentText.getText().toString().length();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(length > 0);
                }
            });
            alertDialog.show();
            // Stored so onDestroy can dismiss it.
            dialog = alertDialog;

            // The button is disabled after show(), so it can be looked up, and the empty field
            // starts with Report unavailable.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(false);

        }

        private void submitReport(Post post, EditText commentText, DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            new ReportCommentTask(DiscussionActivity.this, discussion, post, commentText.getText().toString()).executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
        }

        private void cancelReport(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            hideKeyboard();
        }

        private boolean onReportEditorDone(AlertDialog dialog, TextView v, int actionId, KeyEvent event) {
            // The keyboard's send action triggers the same path as the positive button, while
            // that button is enabled.
            if (actionId == EditorInfo.IME_ACTION_SEND && dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // Returning false lets the editor continue its default handling of the action.
            return false;
        }

        /**
         * Opens an edit dialog pre-filled with the comment text. A counter shows how many of 2000
         * characters remain; at 1990 characters it shows 10, and it goes negative past the limit,
         * because Save is not disabled.
         */
        private void showEditDialog(Post post, String text) {
            if (!LoginSdk.isLoggedIn()) {
                LoginSdk.startLogin(DiscussionActivity.this);
                return;
            }

            View content = LayoutInflater.from(DiscussionActivity.this).inflate(R.layout.alert_comment_input, recyclerView, false);
            final EditText commentText = content.findViewById(R.id.comment);
            TextView charcounter = content.findViewById(R.id.char_counter);

            commentText.requestFocus();
            // The watcher is attached before setText below, so the counter is filled in for the
            // starting text too.
            commentText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int count = 2000;
                    count -= commentText.getText().toString().length();
                    charcounter.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.comment_counter, count, count)));
                }
            });

            // Curly braces are stripped and the ends trimmed before pre-filling; " {abc} def "
            // becomes "abc def".
            text = text.replace("{", "");
            text = text.replace("}", "");
            text = text.trim();
            commentText.setText(text);
            // Puts the cursor at the end of the pre-filled text.
            commentText.setSelection(commentText.getText().length());
            AlertDialog.Builder builder = new AlertDialog.Builder(DiscussionActivity.this, R.style.AppTheme_AlertDialog_Fullwidth_Compat);
            builder.setTitle(R.string.comment_input_title);
            builder.setView(content);
            builder.setPositiveButton(R.string.comment_edit_save, (dialogInterface, which) -> submitEdit(post, commentText, dialogInterface, which));
            builder.setNegativeButton(R.string.cancel, (dialogInterface, which) -> cancelEdit(dialogInterface, which));

            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            commentText.setOnEditorActionListener((v, actionId, event) -> onEditorDone(alertDialog, v, actionId, event));
            alertDialog.show();
            dialog = alertDialog;
        }

        private void submitEdit(Post post, EditText commentText, DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            new EditCommentTask(DiscussionActivity.this, discussion, post, commentText.getText().toString()).executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
        }

        private void cancelEdit(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            hideKeyboard();
        }

        /**
         * Unlike the report dialog, the send action clicks Save without checking whether the field
         * is empty.
         */
        private boolean onEditorDone(AlertDialog dialog, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return false;
        }


        @Override
        public void onClear() {
            hideKeyboard();
            int currentIndex = items.indexOf(placeholderItem);

            if (currentIndex != 0) {
                removeReplyPlaceholder();
                placeholderItem = new ItemKey(11, 0);
                items.add(0, placeholderItem);
                notifyItemInserted(0);
            }
        }

        @Override
        public void onSend(String text, Post parent, CommentInputHolder holder) {
            hideKeyboard();

            if (LoginSdk.isLoggedIn()) {
                new SendReplyTask(DiscussionActivity.this, holder, text, discussion, parent).executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
            } else {
                LoginSdk.startLogin(DiscussionActivity.this);
            }
        }

        /**
         * Rebuilds every row from the PostList: a header row, then one card per post with a
         * pattern taken from this post's and the next post's parentId. For posts A (top-level), B
         * and C (replies) and D (top-level), the patterns are 1, 2, 3, 0. An empty thread gets the
         * no-comments card instead of cards.
         */
        void buildItems() {
            if (discussion != null) {
                ArrayList items = new ArrayList();
                ArrayList posts = discussion.getPosts();

                if (LoginSdk.isLoggedIn()) {
                    // A signed-in build always puts the input row back at the top, closing any
                    // reply box that was open.
                    placeholderItem = new ItemKey(11, 0);
                    items.add(placeholderItem);
                } else {
                    items.add(new ItemKey(12, 0));
                }

                int count = posts.size();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        Post item = (Post) posts.get(i);
                        Post next = (i < count - 1) ? (Post) posts.get(i + 1) : null;
                        int pattern = 0;
                        if (item.parentId == 0) {
                            if (next == null || next.parentId == 0) {
                                pattern = 0;
                            } else {
                                pattern = 1;
                            }
                        } else {
                            if (next == null || next.parentId == 0) {
                                pattern = 3;
                            } else {
                                pattern = 2;
                            }
                        }

                        //flag level 0/1 items that have a direct child in their subtree
                        if (next != null && item.level < 2) {

                            //find the last item before the next level 0 item, or the end of the list
                            int lastSecondIndex = 0;
                            // The scan never exits with the initial 0, because next != null
                            // guarantees at least one pass.
                            for (int j = i + 1; j < count; j++) {
                                Post pItem = (Post) posts.get(j);
                                if (pItem.level == 0) {
                                    lastSecondIndex = j - 1;
                                    break;
                                }
                                lastSecondIndex = j;
                            }

                            boolean found = false;
                            // Walks back from the end of the range, assigning each post the value
                            // found so far before checking it. For P with posts 1 (child of P), 2
                            // (child of 1), 3 (child of P), 4 (child of 3), then a level-0 post, 4
                            // and 3 get false, 2 and 1 get true, and P gets true.
                            for (int j = lastSecondIndex; j > i; j--) {
                                Post pItem = (Post) posts.get(j);
                                //items below the last direct child get false, the rest true
                                if (item.level == 0) pItem.highlighted = found;
                                if (item.level == 1) pItem.collapsed = found;

                                if (pItem.parentId == item.id) {
                                    found = true;
                                }
                            }

                            if (item.level == 0) item.highlighted = found;
                            if (item.level == 1) item.collapsed = found;
                        }

                        // The post itself is the card's payload, so card taps hand back the same
                        // Post object that lives in the PostList.
                        items.add(new ItemKey(10, pattern, item));
                    }
                } else {
                    // The one-argument key is the no-comments card shown when the thread has no
                    // posts.
                    items.add(new ItemKey(13));
                }

                // The whole list is swapped and fully rebound, which also drops any open reply
                // box.
                this.items = items;
                notifyDataSetChanged();
            }
        }

        /**
         * Only position 0 is examined. It swaps the login prompt for an input row after sign-in,
         * or the input row for the prompt after sign-out, and either swap reloads the thread. When
         * the input row sits under a post, the top row is a card and nothing changes.
         */
        void refreshLoginItem() {
            if (!items.isEmpty()) {
                ItemKey item = (ItemKey) items.get(0);
                if (item.kind == 12 && LoginSdk.isLoggedIn()) {
                    items.remove(0);
                    placeholderItem = new ItemKey(11, 0);
                    items.add(0, placeholderItem);

                    notifyItemChanged(0);
                    startLoad();
                }
                if (item.kind == 11 && !LoginSdk.isLoggedIn()) {
                    items.remove(0);
                    items.add(0, new ItemKey(12, 0));

                    notifyItemChanged(0);
                    startLoad();
                }
            }
        }

    }
}
