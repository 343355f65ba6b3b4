/*
 * Shows the user's saved articles in a list that is reloaded on a background task every time the
 * screen resumes. A progress bar shows until the load ends, and an empty view shows when nothing
 * is saved. LoadSavedTask fills its own list through DataManager and hands that list to
 * SavedAdapter, which keeps it and edits it in place. Swiping a card away moves the article to the
 * cache and offers an undo that writes it back to the saved files. Holding the floating view down
 * for about 1.2 seconds opens a dialog that opens a single article by its numeric id.
 */
package cz.dornetix.auto;

import app.feed.SpacerViewHolder;
import app.feed.FullCardHolder;

import app.article.AnalyticsTracker;
import app.article.DataManager;
import app.article.UiHelper;

import app.discussion.Article;

import app.fetch.AppUtils;
import app.fetch.BackgroundTask;

import app.ui.ArticleClickListener;
import app.ui.DividerDecoration;
import app.ui.ItemTouchCallback;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SavedActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View emptyView;
    private SavedAdapter adapter;
    /**
     * The running load. It is set in onResume and cleared when its result is applied or when the
     * screen is destroyed.
     */
    private LoadSavedTask loadTask;

    /**
     * Builds the add-by-id dialog. The field asks for the numeric keyboard and takes focus, so the
     * user can type an id straight away.
     */
    private void showAddDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_article, null, false);
        EditText editText = view.findViewById(R.id.editText);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.requestFocus();
        editText.setHint(R.string.hint_add_article);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.add_article);
        builder.setView(view);
        builder.setPositiveButton(R.string.btn_add, (dialog, which) -> {
            String val = editText.getText().toString().trim();
            // Blank or all-space input opens nothing.
            if (!TextUtils.isEmpty(val)) {
                dialog.dismiss();
                try {
                    // The number is read as decimal, so "010" opens article 10. Values that do not
                    // parse or do not fit an int are swallowed, and nothing opens.
                    int id = Integer.parseInt(val);
                    Article article = new Article(id);
                    article.setLastDateMillis(System.currentTimeMillis());
                    ArticleActivity.openSingleArticle(article, this);
                } catch (Exception ignored) {
                }
            }
        });
        builder.setNegativeButton(R.string.btnCancel, SavedActivity::dismissDialog);

        final Dialog dialog = builder.create();
        // Taps outside the dialog do not cancel it, so only the buttons or back close it.
        dialog.setCanceledOnTouchOutside(false);

        // show the keyboard together with the dialog
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dialog.show();
    }

    /**
     * Shared negative-button handler that only closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Sends article_save when add is true and article_remove otherwise. Every value goes as a
     * string: the highlighted flag as "true" or "false", the title shortened by
     * UiHelper.truncateTo100, and screen fixed to "list".
     */
    private void logSaveEvent(Article article, boolean add) {
        Bundle bundle = new Bundle();
        bundle.putString("id", article.getIdString());
        bundle.putString("category", article.getCategoryName());
        bundle.putString("title", UiHelper.truncateTo100(article.getTitle()));
        bundle.putString("premium", Boolean.toString(article.isHighlighted()));
        bundle.putString("screen", "list");
        AnalyticsTracker.logEvent(add ? "article_save" : "article_remove", bundle);
    }

    /**
     * Opens this screen only when UiHelper.canProceed accepts the calling activity.
     */
    public static void start(Activity activity) {
        if (UiHelper.canProceed(activity)) {
            activity.startActivity(new Intent(activity, SavedActivity.class));
        }
    }

    @Override
    protected void applyInsetsHeights(int topHeight, int bottomHeight) {
        super.applyInsetsHeights(topHeight, bottomHeight);
        // Bottom padding equal to the bottom inset keeps the last card from being drawn under that
        // inset.
        recyclerView.setPadding(0, 0, 0, bottomHeight);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved);
        recyclerView = findViewById(R.id.recycler_view);
        setupInsets(findViewById(R.id.saved_container));
        setSupportActionBar(findViewById(R.id.toolbar));
        setupActionBar(getSupportActionBar());

        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_view);
        // Stays hidden until a load reports an empty list.
        emptyView.setVisibility(View.GONE);

        adapter = new SavedAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext()) {
            @Override
            public boolean shouldDrawAt(int pos) {
                return super.shouldDrawAt(pos);
            }
        });
        // Swipe events from the touch helper go to the adapter, which removes the swiped card.
        ItemTouchCallback touchCallback = new ItemTouchCallback(0, ItemTouchHelper.LEFT);
        touchCallback.setSwipeListener(adapter);
        new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);

        // long press opens the dialog for adding an article by id
        View fad = findViewById(R.id.fad);
        fad.setOnTouchListener(new LongPressTouchListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a load still running when the screen goes away. The task also checks that the
        // activity is alive before it touches any view.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.logScreenView("Saved", this);
        //load saved articles
        loadTask = new LoadSavedTask(this);
        // A load runs on every resume, not only the first, so the list is rebuilt from DataManager
        // whenever the screen returns.
        loadTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up in the toolbar behaves like the back button.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    /**
     * Loads saved articles off the main thread. It holds the activity only weakly, so a pending
     * task does not keep a destroyed screen in memory. Each step checks that the activity is still
     * alive before using it.
     */
    private static class LoadSavedTask extends BackgroundTask {
        private final ArrayList<Article> savedArticles = new ArrayList<>();
        private final WeakReference<SavedActivity> activityRef;

        LoadSavedTask(SavedActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Object... voids) {
            // The executor is given an empty Void[] array, which arrives here as the varargs
            // array, so the cast to Void[] holds.
            return loadSavedInBackground((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The background step always returns an Integer, so this cast holds.
            onLoadResult((Integer) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SavedActivity activity = activityRef.get();
            if (AppUtils.isAlive(activity)) {
                // While loading, only the progress bar is visible.
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.emptyView.setVisibility(View.GONE);
                activity.recyclerView.setVisibility(View.GONE);
            }
        }

        /**
         * Returns -1 without loading once the activity is gone, leaving savedArticles empty.
         */
        protected Integer loadSavedInBackground(Void... params) {
            SavedActivity activity = activityRef.get();
            if (AppUtils.isAlive(activity)) {
                return DataManager.getInstance().loadSavedArticles(savedArticles);
            }
            return -1;
        }

        /**
         * The result code is ignored. Whatever loadSavedArticles put in savedArticles is shown, and an
         * empty list brings up the empty view.
         */
        protected void onLoadResult(Integer result) {
            super.onPostExecute(result);
            SavedActivity activity = activityRef.get();
            if (AppUtils.isAlive(activity)) {
                activity.loadTask = null;
                activity.adapter.setItems(savedArticles);
                activity.progressBar.setVisibility(View.GONE);
                activity.recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every row is a full article card. The adapter also receives card clicks and swipes.
     */
    private class SavedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ArticleClickListener, ItemTouchCallback.SwipeListener {
        private ArrayList<Article> items;

        @Override
        public int getItemCount() {
            // Before the first load, items is null and the list shows no rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int pos) {
            // Every position uses view type 2, the full card.
            return 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 2) {
                return FullCardHolder.createInflated(inflater, parent).setListener(this);
            } else {
                return SpacerViewHolder.createEmptyIn(parent);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 2) {
                ((FullCardHolder) holder).bind(items.get(position));
            }
        }

        public void setItems(ArrayList<Article> items) {
            // The list is kept, not copied, so the swipes and undos below change the task's
            // savedArticles list itself.
            this.items = items;
            notifyDataSetChanged();
            // For example, a load that found nothing shows the empty view, while a single article
            // hides it.
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onSwiped(int position) {
            // The article is read before it is removed, so it can be moved to the cache, logged,
            // and handed to the undo action.
            Article article = items.get(position);
            items.remove(position);
            // When the last card goes, the whole list is refreshed and the empty view appears,
            // instead of animating a single removal.
            if (items.isEmpty()) {
                notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
            } else {
                notifyItemRemoved(position);
            }
            // The move to the cache happens at once. Undo does not cancel it; instead it writes
            // the article back with saveToFiles.
            DataManager.getInstance().moveToCache(article, SavedActivity.this);
            logSaveEvent(article, false);

            // show snack bar with undo
            Snackbar.make(recyclerView, R.string.message_saved_removed, Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(SavedActivity.this, R.color.colorAccent)).setAction(R.string.btn_undo, v -> restoreItem(position, article, v)).show();
        }

        /**
         * Undo puts the article back at the position it was swiped from and scrolls to it. It
         * hides the empty view, since the list then holds at least one item.
         */
        private void restoreItem(int position, Article article, View v) {
            items.add(position, article);
            notifyItemInserted(position);
            recyclerView.scrollToPosition(position);
            emptyView.setVisibility(View.GONE);
            DataManager.getInstance().saveToFiles(article, SavedActivity.this);
            logSaveEvent(article, true);
        }

        @Override
        public void onArticleClick(Article article, ImageView imageView) {
            // indexOf finds the first equal article, and an article not in the list opens nothing.
            // The whole list goes to the article screen together with the index, so reading starts
            // at the tapped card.
            int idx = items.indexOf(article);
            if (idx >= 0) {
                ArticleActivity.openArticle(idx, items, SavedActivity.this);
            }
        }
    }

    /**
     * Detects a hold of about 1.2 seconds on a view. Each press posts a check for 1200 ms later.
     * The check opens the dialog only if the finger is still down and at least 1150 ms have passed
     * since the latest press.
     */
    private class LongPressTouchListener implements View.OnTouchListener {
        boolean released = true;
        long pressTime;
        final Handler handler = new Handler();

        private void fireLongPress() {
            if (!released) {
                long delta = System.currentTimeMillis() - pressTime;
                // A check left over from an earlier press is filtered out here. Example: press at
                // 0, release at 300, press again at 500. The first check runs at 1200 with delta
                // 700 and does nothing; the second runs at 1700 with delta 1200 and opens the
                // dialog.
                if (delta >= 1150) {
                    showAddDialog();
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                released = false;
                pressTime = System.currentTimeMillis();
                // start 1200ms timer
                handler.postDelayed(this::fireLongPress, 1200);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                released = true;
            }
            // Returning true consumes every event, so the view's own touch handling does not run.
            return true;
        }
    }
}
