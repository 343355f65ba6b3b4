/*
 * Shared base for this package's screens: it turns on edge-to-edge drawing before the activity is
 * created, then sizes a top panel and the ad space to the status and navigation bar heights. Those
 * heights come first from AppUtils estimates and then from the real window insets. Subclasses call
 * setupInsets after setting their layout, and may override applyInsetsHeights to react to the same
 * heights. The ad space is shown or hidden from a stored flag, and the connectivity receiver is
 * registered only between onResume and onPause.
 */
package cz.dornetix.auto;

import app.ads.AdUtils;

import app.article.AppSettings;

import app.fetch.AppUtils;
import app.fetch.ConnectivityReceiver;

import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

abstract class BaseActivity extends AppCompatActivity implements AdUtils, ConnectivityReceiver.ConnectivityListener {
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    @Override
    public void onConnectivityChanged(boolean isConnected) {
    }

    /**
     * Returns the insets unconsumed so child views still receive them; the bottom navigation-bar
     * height is also handed to App.setScreenSize.
     */
    private WindowInsetsCompat onWindowInsetsApplied(View v, WindowInsetsCompat insets) {
        int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        App.setScreenSize(bottom);
        applyInsetsHeights(top, bottom);
        return insets;
    }

    protected void updateAdVisibility() {
        boolean areAdsEnabled = AppSettings.getFlag00(this);

        View adSpace = findViewById(R.id.ad_space);
        if (adSpace != null) {
            adSpace.setVisibility(areAdsEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both views are optional, so a layout without top_panel or ad_space is simply skipped.
     */
    protected void applyInsetsHeights(int top, int bottom) {
        View topPanel = findViewById(R.id.top_panel);
        if (topPanel != null) {
            topPanel.getLayoutParams().height = top;
        }

        View bottomPanel = findViewById(R.id.ad_space);
        if (bottomPanel != null) {
            bottomPanel.getLayoutParams().height = bottom;
        }
    }

    public void setupActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    /**
     * The estimated heights are applied first so the panels have a size before the first insets
     * arrive; when view is null the listener goes on the window's root view.
     */
    protected void setupInsets(View view) {
        updateAdVisibility();
        applyInsetsHeights(AppUtils.getStatusBarHeight(this), AppUtils.getNavigationBarHeight(this));

        if (view == null) {
            view = getWindow().getDecorView().getRootView();
        }
        ViewCompat.setOnApplyWindowInsetsListener(view, this::onWindowInsetsApplied);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // getDecorView creates the window decor if it does not exist yet, so it is in place before
        // EdgeToEdge.enable and super.onCreate run.
        getWindow().getDecorView();
        EdgeToEdge.enable(this);
        super.onCreate(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        connectivityReceiver.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectivityReceiver.register(this, this);
    }
}
