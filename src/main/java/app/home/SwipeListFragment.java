/*
 * Provides a base list screen: a RecyclerView inside a SwipeRefreshLayout, plus one overlay that
 * shows either a progress bar or an icon, message and retry button. Loading flows through
 * loadData, which by default calls onLoad; swipe, retry and onResume all end there. Subclasses
 * override these hooks and drive the overlay through setLoading, showError and setRefreshing.
 * lastUpdateTime and hasMessage survive recreation through the saved state, and the refreshing
 * flag restores the swipe indicator on a new view. The setters use views found in onCreateView, so
 * they need that view to exist.
 */
package app.home;

import app.ads.AdUtils;

import app.article.UiHelper;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.fetch.ErrorMessages;

import cz.dornetix.auto.App;
import cz.dornetix.auto.R;

/**
 * Fragment with a swipe-refreshable list and a common progress/error view.
 */
public class SwipeListFragment extends Fragment implements AdUtils {

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefresh;
    /**
     * Milliseconds from System.currentTimeMillis; while it is 0, the elapsed time in onResume far
     * exceeds 30 minutes, so a fresh load runs.
     */
    protected long lastUpdateTime = 0;
    private View messageContainer;
    private TextView messageView;
    private ImageView iconView;
    private Button retryButton;
    private ProgressBar progressBar;
    /**
     * While true, swipe refreshes are refused.
     */
    private boolean loading = false;
    private boolean refreshing = false;
    private boolean retryable = false;
    /**
     * Stops reportError from stacking snackbars until a swipe refresh or an error code of 0 clears
     * it.
     */
    private boolean hasMessage = false;

    private void onRetryClicked(View view) {
        retry();
    }

    private void onSwipeRefresh() {
        // A swipe during a load starts nothing and only drops the indicator, so this path never
        // starts a second load over a running one.
        if (loading == false) {
            // Cancel message already being shown.
            hasMessage = false;
            loadData(false);
        } else {
            // Still loading.
            setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        long now = System.currentTimeMillis();
        long since = now - lastUpdateTime;
        // Reload after 10 minutes, fresh after 30 minutes.
        if (since >= 600000L) {
            boolean fresh = since >= 1800000L;
            loadData(fresh);
        }
    }

    /**
     * The keys "tim" and "msg" must match the reads in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("tim", lastUpdateTime);
        outState.putBoolean("msg", hasMessage);
    }

    protected void onLoad() {
        // Can be overridden.
    }
    
    protected void loadData(boolean fresh) {
        // Can be overridden.
        onLoad();
    }

    protected void retry() {
        // Can be overridden.
        loadData(false);
    }

    public void setIcon(int res) {
        // Set icon to be shown above message.
        iconView.setImageResource(res);
    }

    public void setLoading(boolean loading) {
        // Set loading state.
        this.loading = loading;
        // The message, icon and retry button are hidden in both states, so a load clears any
        // earlier error; the container stays visible only to hold the progress bar.
        messageView.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        if (loading) {
            messageContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            messageContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setMessage(String message) {
        // Show message with icon, or hide it when empty.
        messageView.setText(message);
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            messageContainer.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            // The icon shows only if a drawable was set beforehand, which is why showError calls
            // setIcon before setMessage.
            iconView.setVisibility(iconView.getDrawable() != null ? View.VISIBLE : View.GONE);
            messageContainer.setVisibility(View.VISIBLE);
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        // Set whether swipe to refresh is enabled.
        swipeRefresh.setEnabled(enabled);
    }

    /**
     * The stored flag lets onCreateView restore the indicator on a recreated view.
     */
    public void setRefreshing(boolean on) {
        // Show swipe to refresh indicator.
        this.refreshing = on;
        swipeRefresh.setRefreshing(on);
    }

    public void showError(int errorCode) {
        // Show error or hide progress.
        progressBar.setVisibility(View.GONE);
        if (errorCode != 0) {
            String msg = ErrorMessages.getMessage(errorCode, progressBar.getContext());
            // Code -3 gets its own icon and no retry button, and every other nonzero code is
            // retryable; ErrorMessages supplies the text for the code.
            if (errorCode == -3) {
                setIcon(R.drawable.bugdved);
                retryable = false;
            } else {
                setIcon(R.drawable.bugsad);
                retryable = true;
            }
            setMessage(msg);
            retryButton.setVisibility(retryable ? View.VISIBLE : View.GONE);
        } else {
            // Code 0 means no error: the overlay is hidden and hasMessage cleared, so the next
            // reportError can show a snackbar.
            messageContainer.setVisibility(View.GONE);
            hasMessage = false;
        }
    }

    public void reportError(int errorCode) {
        // Report error unless a message is already shown.
        if (hasMessage == false) {
            // hasMessage takes the helper's result, so when no snackbar was shown, the next report
            // tries again.
            hasMessage = UiHelper.showFragmentSnackbar(errorCode, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // View for list fragments.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.layout_fragment_list, container, false);
        messageContainer = view.findViewById(R.id.viewMessage);
        messageView = view.findViewById(R.id.message);
        iconView = view.findViewById(R.id.icon);
        retryButton = view.findViewById(R.id.retry);
        progressBar = view.findViewById(R.id.progress);
        retryButton.setOnClickListener(this::onRetryClicked);
        messageContainer.setVisibility(View.GONE);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.swipeSpinner);
        swipeRefresh.setRefreshing(refreshing); // Restore refreshing
        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setPadding(0, 0, 0, App.getScreenSize());
        // With no saved state lastUpdateTime stays 0, which makes onResume load fresh data.
        if (savedInstanceState != null) {
            this.lastUpdateTime = savedInstanceState.getLong("tim");
            this.hasMessage = savedInstanceState.getBoolean("msg");
        }
        return view;
    }

}
