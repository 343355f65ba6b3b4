/*
 * Runs the app's main screen: a pager holding a home feed plus one tab per album, a navigation
 * drawer showing account and subscription state, and a toolbar action that starts or stops an
 * offline download. onCreate wires the views. On a fresh start it runs StartupTask, which checks
 * the version and then shows an update fragment, or fills the tabs, handles the launch intent and
 * may offer a support or rating prompt; drawing is held until that task sets restored. Tabs are
 * built from the HomeFeed by updateTabs, and the pager adapter records each live fragment by
 * position. onResume and onPause re-register the sync listener and reattach any download task, and
 * the time since the last pause decides when version, rating and remote config checks run again.
 */
package cz.dornetix.auto;

import app.article.AnalyticsTracker;
import app.article.DataManager;
import app.article.RemoteConfigHelper;
import app.article.AppSettings;
import app.article.SubscriptionManager;
import app.article.SyncManager;
import app.article.UiHelper;

import app.billing.ReceiptSyncManager;

import app.discussion.Album;
import app.discussion.Article;
import app.discussion.HomeFeed;
import app.discussion.ItemKey;

import app.fetch.ApiClient;
import app.fetch.AppUtils;
import app.fetch.BackgroundTask;
import app.fetch.ImageLoader;

import app.home.ArticleListFragment;
import app.home.HomeFragment;
import app.home.UpdateFragment;

import app.ui.ProgressAnimation;

import cz.dornetix.login.LoginSdk;
import cz.dornetix.login.UserInfo;

import startup.StartupHelper;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import cz.dornetix.auto.widget.WidgetProvider;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;

public class MainActivity extends BaseActivity implements SyncManager.Listener, HomeFragment.HomeListener {

	/**
	 * Set to this activity only when Settings is opened from the drawer; it is a weak reference,
	 * so it does not keep the activity alive.
	 */
	public static WeakReference instanceRef;
	private DrawerLayout drawerLayout;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private ProgressBar progressBar;
	private ImageView syncIcon;
	private TabsAdapter pagerAdapter;
	/**
	 * Tab model read by TabsAdapter: each entry is an ItemKey whose kind is 2000 for the home tab
	 * or 2002 for an album, whose index is the album id and whose payload is the tab title.
	 * updateTabs replaces the whole list instead of mutating it.
	 */
	private ArrayList tabItems = new ArrayList();
	/**
	 * Maps a pager position to its live fragment. TabsAdapter.instantiateItem adds entries for
	 * home and album tabs and destroyItem removes them, so a lookup returns null for any page not
	 * currently built.
	 */
	private final WeakHashMap fragments = new WeakHashMap();
	private HomeFeed homeFeed;
	/**
	 * Time of the last onPause in milliseconds, also set in onCreate; onResume compares against it
	 * to decide whether checks rerun or the pager returns to the home tab.
	 */
	private long lastPauseTime;
	/**
	 * Becomes true once StartupTask has handled its result, or at once when the activity is
	 * recreated from saved state; the pre-draw listener in onCreate blocks drawing until then.
	 */
	private boolean restored = false;

    /**
     * Posted from onCreate to put back the toolbar scroll flags that were zeroed there.
     */
    private static void restoreScrollFlags(AppBarLayout.LayoutParams layoutParams, int flags) {
        layoutParams.setScrollFlags(flags);
    }

    private static void dismissDialog(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * These static helpers let the nested static tasks, the pager adapter and the page listener
     * reach private members through an explicit MainActivity argument instead of an outer-instance
     * reference.
     */
    static boolean handleIntentFromTask(MainActivity activity, Intent intent) {
        return activity.handleIntent(intent);
    }

    static void refreshNavigationFromTask(MainActivity activity) {
        activity.refreshNavigationView();
    }

    static void showUpdateFromTask(MainActivity activity, boolean forced) {
        activity.showUpdateFragment(forced);
    }

    static void showInitialRatingFromTask(MainActivity activity) {
        activity.showInitialRatingDialog();
    }

    static void showSupportPromptFromTask(MainActivity activity) {
        activity.showSupportPrompt();
    }

    static WeakHashMap fragmentsOf(MainActivity activity) {
        return activity.fragments;
    }

    static ArrayList tabItemsOf(MainActivity activity) {
        return activity.tabItems;
    }

    static boolean isRestored(MainActivity activity) {
        return activity.restored;
    }

    static void setRestored(MainActivity activity, boolean restored) {
        activity.restored = restored;
    }

    static void trackCurrentPageFromPager(MainActivity activity) {
        activity.trackCurrentPage();
    }

    @Override
	protected void applyInsetsHeights(int statusBar, int navBar) {
		// Both heights are in pixels from the base class; the status bar height is applied four
		// times below so the status area, toolbar, drawer header and content stay aligned.
		super.applyInsetsHeights(statusBar, navBar);

		View fillView = findViewById(R.id.fill);
		View toolbarSpacer = findViewById(R.id.toolbarSpacer);
		View container = findViewById(R.id.content);
		View drawerSpacer = ((NavigationView) findViewById(R.id.navigationView))
				.getHeaderView(0).findViewById(R.id.statusSpacer);

		// The fill view is sized to cover exactly the status bar area and is made visible only
		// once that height is known.
		fillView.getLayoutParams().height = statusBar;
		fillView.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbarSpacer.getLayoutParams();
		// A negative top margin equal to the status bar height pulls the toolbar spacer up over
		// the area the fill view occupies.
		mlp.topMargin = -statusBar;

		drawerSpacer.getLayoutParams().height = statusBar;
		// The drawer header spacer is resized, and a layout is requested so the new height takes
		// effect.
		drawerSpacer.requestLayout();

		// Top padding pushes the content below the status bar; for example, with a 24 px status
		// bar the content starts 24 px down.
		container.setPadding(0, statusBar, 0, 0);
	}

	@Override
	public void onDone() {
		// Called by SyncManager when a sync finishes: the drawer is refreshed for possible login
		// or subscription changes, and the adapter is reset so each tab rebuilds its fragment.
		refreshNavigationView();
		reloadAdapter();
	}

	public void refreshCurrentFragment() {
		int pos = viewPager.getCurrentItem();
		// Returns null when the current page has no live fragment, in which case only the tab
		// selection below runs.
		Fragment fragment = (Fragment) fragments.get(pos);
		if (fragment != null) {
			if (fragment instanceof HomeFragment) {
				((HomeFragment) fragment).scrollToTop(true);
			} else if (fragment instanceof ArticleListFragment) {
				// When the album list is already at its top, the pager jumps to the home tab and
				// that feed is put at its top without animation.
				if (!((ArticleListFragment) fragment)
						.scrollToTop(true)) {
					viewPager.setCurrentItem(0, false);
					Fragment f = (Fragment) fragments.get(0);
					if (f instanceof HomeFragment) {
						((HomeFragment) f).scrollToTop(false);
					}
				}
			}
		}
		// Reselects the tab for whichever page is current after any jump above, keeping the
		// TabLayout in step with the pager.
		TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
		tabLayout.selectTab(tab);
	}

	public void startPurchaseOrRate() {
		int status = SubscriptionManager.getStatus();
		// Users with an active subscription, or with status 5, 4 or 7 (the codes
		// refreshNavigationView gives a button for), go to the store's subscription management for
		// this package; everyone else gets the purchase screen.
		if (SubscriptionManager.isSubscriptionActive(this) || status == 5 || status == 4 || status == 7) {
			AppUtils.openSubscriptionManagement("cz.dornetix.auto", SubscriptionManager.getSubscriptionType(), this);
		} else {
			PurchaseActivity.start(this);
		}
	}

	@Override
	public void onDataReady() {
		// Runs after the home feed data is available; StartupTask calls it before starting
		// background work.
		updateTabs();
	}

	public void refreshFragmentAt(int pos) {
		// Only album tabs react; the home tab, a missing fragment or a position with no entry are
		// ignored.
		Fragment fragment = (Fragment) fragments.get(pos);
		if (fragment instanceof ArticleListFragment) {
			((ArticleListFragment) fragment).refreshItems();
		}
	}

	public void refreshHomeFragment() {
		// Position 0 always holds the home tab, because updateTabs puts the home key first.
		Fragment fragment = (Fragment) fragments.get(0);
		if (fragment instanceof HomeFragment) {
			((HomeFragment) fragment).refreshFeed();
		}
	}

	public void updateSyncIndicator() {
		// The bar is shown while DataManager reports a download in progress; when idle it is
		// hidden and its animation and progress are reset, so the next download starts from zero.
		if (DataManager.getInstance().isBusy()) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
			progressBar.clearAnimation();
			progressBar.setProgress(0);
		}
		// Redraws the menu so onPrepareOptionsMenu can show or hide the animated sync icon to
		// match.
		invalidateOptionsMenu();
	}

    /**
     * Pager adapter whose pages come from tabItems. FragmentPagerAdapter tags each fragment with
     * getItemId and reuses an existing fragment with that tag, so getItem runs only when no
     * fragment exists yet for that id.
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // The payload of every ItemKey built in updateTabs is the tab title string.
            return (String) ((ItemKey) tabItemsOf(MainActivity.this).get(i)).payload;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fresh fragment from getItem or the one restored for this item
            // id, so the setup below has to run in both cases.
            Object object = super.instantiateItem(container, position);
            ItemKey item = (ItemKey) MainActivity.tabItemsOf(MainActivity.this).get(position);
            int fragmentType = item.kind;

            // Only home (2000) and album (2002) tabs are configured and recorded; any other kind
            // gets a plain Fragment from getItem and is left out of the fragments map.
            if (fragmentType != 2000) {
                if (fragmentType == 2002) {
                    ArticleListFragment fragment = (ArticleListFragment) object;
                    // The album id from the tab key is passed to the fragment on each
                    // instantiation, including a reused one.
                    fragment.setCategoryId(item.index);
                    MainActivity.fragmentsOf(MainActivity.this).put(position, fragment);
                }
            } else {
                HomeFragment fragment = (HomeFragment) object;
                MainActivity.fragmentsOf(MainActivity.this).put(position, fragment);
                // The activity registers itself as the home fragment's listener so it can receive
                // onShowTab and reload requests.
                fragment.setListener(MainActivity.this);
            }

            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps the fragments map limited to pages that are still built.
            fragmentsOf(MainActivity.this).remove(position);
        }

        @Override
        public Fragment getItem(int i) {
            int type = ((ItemKey) tabItemsOf(MainActivity.this).get(i)).kind;

            switch (type) {
                case 2000:
                    return new HomeFragment();
                case 2002:
                    return new ArticleListFragment();
                default:
                    // Unknown kinds get an empty fragment so the pager still has a page for every
                    // tab.
                    return new Fragment();
            }
        }

        @Override
        public int getCount() {
            return tabItemsOf(MainActivity.this).size();
        }

        @Override
        public long getItemId(int position) {
            ItemKey item = ((ItemKey) tabItemsOf(MainActivity.this).get(position));
            // The home tab uses the fixed id -100 and albums use their own id, so a fragment stays
            // bound to its album even when the tab order changes; for an album with id 17 the id
            // is 17.
            return item.kind == 2000 ? -100 : (long) item.index;
        }
    }

	private void updateTabs() {
		// New tab list: the home tab first, then one tab for each album whose isSelected() is
		// false, in feed order.
		ArrayList itemKeys = new ArrayList();
		ItemKey homeKey = new ItemKey(2000, 0, getString(
				R.string.tab_home));

		itemKeys.add(homeKey);

		Iterator albums = this.homeFeed.getCategories().iterator();
		while (albums.hasNext()) {
			Album _album = (Album) albums.next();
			if (!_album.isSelected()) {
				ItemKey _itemKey = new ItemKey(2002,
						_album.getId(), _album.getTitle());
				itemKeys.add(_itemKey);
			}
		}

		// Tabs are reloaded only when the list changes: a size difference is checked first, then
		// each entry in order with matches.
		boolean _update = itemKeys.size() != this.tabItems.size();
		if (!_update) {
			for (int i = 0; i < this.tabItems.size(); ++i) {
				// Example: old tabs [home, A, B] and new [home, B, A] have the same size, but
				// position 1 fails to match, so the adapter reloads.
				if (!((ItemKey) this.tabItems.get(i)).matches((ItemKey) itemKeys
						.get(i))) {
					_update = true;
					break;
				}
			}
		}

		// The new list is stored even when unchanged, because the adapter reads tabItems on every
		// call.
		this.tabItems = itemKeys;
		if (_update) {
			reloadAdapter();
			// After the reload the tab strip is reselected to match the restored pager position.
			TabLayout.Tab _currentTab = tabLayout.getTabAt(viewPager
					.getCurrentItem());
			tabLayout.selectTab(_currentTab);
		}
	}

	public void reloadAdapter() {
		// setAdapter moves the pager back to the first page, so the current position is saved
		// first and restored afterwards.
		int _lastPosition = viewPager.getCurrentItem();
		viewPager.setAdapter(this.pagerAdapter);
		viewPager.setCurrentItem(_lastPosition);
	}

	public void setSyncProgress(int position, boolean animate) {
		if (animate) {
			// With animate the bar animates to position * 100, so 3 becomes 300. Otherwise the
			// raw position is set.
			this.progressBar.startAnimation(new ProgressAnimation(
					this.progressBar, position * 100));
		} else {
			// Cancels any running ProgressAnimation first, so it cannot overwrite the value set
			// next.
			this.progressBar.clearAnimation();
			this.progressBar.setProgress(position);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent _keyEvent) {
		// Only the menu key is routed by hand; every other key goes through normal dispatch.
		boolean _returnValue;
		int _keyCode = _keyEvent.getKeyCode();
		// The menu key goes to onKeyDown on ACTION_DOWN and to onKeyUp
		// otherwise; onKeyDown toggles the drawer with it.
		boolean _isKeyDown = _keyEvent.getAction() == KeyEvent.ACTION_DOWN;
		if (_keyCode == KeyEvent.KEYCODE_MENU) {
			if (_isKeyDown) {
				_returnValue = this.onKeyDown(KeyEvent.KEYCODE_MENU,
						_keyEvent);
			} else {
				_returnValue = this.onKeyUp(KeyEvent.KEYCODE_MENU,
						_keyEvent);
			}
		} else {
			_returnValue = super.dispatchKeyEvent(_keyEvent);
		}

		return _returnValue;
	}

	public void sendFeedbackEmail() {
		// An empty subscription name is replaced with the fixed text "Ne" in the report.
		String _premium = SubscriptionManager.getSubscriptionName();
		if (TextUtils.isEmpty(_premium)) {
			_premium = "Ne";
		}

		String _user = LoginSdk.getEmail();

		// Builds a plain-text diagnostics block above a blank space for the user's message: app
		// id, fixed version 3.0.1 (51), device model, Android release and SDK level, and device
		// id.
		StringBuilder _builder = new StringBuilder(250);
		_builder.append("==============================").append("\n")
				.append("Aplikace: ").append("cz.dornetix.auto")
				.append("\n").append("Verze: ").append("3.0.1")
				.append(" (").append(51).append(")")
				.append("\n").append("Model: ").append(AppUtils.getDeviceModel())
				.append("\n").append("Android: ")
				.append(Build.VERSION.RELEASE).append(" (")
				.append(Build.VERSION.SDK_INT).append(")").append("\n")
				.append("Zařízení: ").append(AppUtils.getDeviceId(this))
				.append("\n");

		// The account line appears only when LoginSdk returns an email.
		if (_user != null) {
			_builder.append("Uživatel: ").append(_user).append("\n");
		}

		_builder.append("Předplatné: ").append(_premium).append("\n");

		// The push token is added only when notifications are enabled in settings.
		if (AppSettings.isNotificationsEnabled(this)) {
			_builder.append("Push token: ")
					.append(AppSettings.getPushToken(this))
					.append("\n");
		}

		_builder.append("==============================").append("\n")
				.append("\n").append("(Zde napište svůj dotaz)");

		String _subject = this.getString(R.string.action_feedback);
		String _text = _builder.toString();
		// SENDTO with a bare mailto: URI limits the choice to email apps; the recipient, subject
		// and body are passed as extras.
		Intent _intent = new Intent("android.intent.action.SENDTO");
		_intent.setData(Uri.parse("mailto:"));
		_intent.putExtra(Intent.EXTRA_EMAIL, new String[] { this.getString(R.string.feedback_email) });
		_intent.putExtra(Intent.EXTRA_SUBJECT, _subject);
		_intent.putExtra(Intent.EXTRA_TEXT, _text);

		// With no app able to take the intent, a short toast is shown instead of crashing.
		try {
			this.startActivity(Intent.createChooser(_intent,
					this.getString(R.string.chooser_send_email)));
		} catch (ActivityNotFoundException _ex) {
			Toast.makeText(this, R.string.error_email_app, Toast.LENGTH_SHORT).show();
		}
	}

	public void stopSyncing() {
		// Cancels the offline download and then updates the progress bar and menu to the idle
		// state.
		DataManager _dataManager = DataManager.getInstance();
		_dataManager.cancelDownload();
		this.updateSyncIndicator();
	}

	public void toggleOnline() {
		// Returns early when UiHelper.canProceed refuses this activity.
		if (!UiHelper.canProceed(this)) {
			return;
		}

		// The first use shows a confirmation dialog; confirming sets the flag in onGoOnlineClicked
		// and calls this method again, which then takes the branch below.
		if (!AppSettings.isOfflineConfirmed(this)) {
			UiHelper.buildAndShowDialog(
					this.getString(R.string.dialog_offline_title),
					this.getString(R.string.dialog_offline_message),
					this.getString(R.string.action_enable),
					(v) -> this.onGoOnlineClicked(v),
					null, null, this);
		} else {
			DataManager _dataManager = DataManager.getInstance();
			// The same action starts the download when idle and stops it while one is running.
			if (!_dataManager.isBusy()) {
				if (AppUtils.isNetworkAvailable(this)) {
					_dataManager.startOfflineDownload(
							this);
					// The analytics event records the local hour and minute of the start, for
					// example "14:05".
					DateFormat _format = new SimpleDateFormat("HH:mm",
							Locale.getDefault());
					Bundle _bundle = new Bundle();
					_bundle.putString("daytime",
							_format.format(new Date()));
					AnalyticsTracker.logEvent("go_offline",
							_bundle);
				} else {
					// Without a network connection an explanatory dialog is shown and nothing
					// starts.
					UiHelper.showSimpleDialog(
							this.getString(R.string.error_offline_title),
							this.getString(R.string.error_offline_message),
							this);
				}
			} else {
				this.stopSyncing();
			}
		}
	}

	/**
	 * Returns true when the intent was acted on, which suppresses the startup rating or support
	 * prompt. A VIEW deep link is tried first. Otherwise the "act" extra selects a message (2), an
	 * article (3) or a URL (5), while "0" or a missing act returns false. src 2 (the widget) also
	 * logs the widget analytics.
	 */
	private boolean handleIntent(Intent intent) {
		// A null intent, which can come from onNewIntent or StartupTask, counts as not handled.
		if (intent == null) {
			return false;
		} else if (this.handleViewIntent(intent)) {
			return true;
		} else {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return false;
			} else {
				String act = extras.getString("act",
						"0");
				// src defaults to 0 when absent; only the value 2 adds widget analytics.
				int src = extras.getInt("src", 0);
				switch (act) {
					case "2":
						String title = extras.getString("ttl");
						String msg = extras.getString("msg");
						// A message with empty text shows no dialog, yet the intent still counts
						// as handled.
						if (!TextUtils.isEmpty(msg)) {
							UiHelper.showSimpleDialog(title, msg, this);
						}
						break;
					case "3":
						int aid = extras.getInt("aid");
						// A missing aid reads as 0, so nothing opens, but the intent is still
						// reported as handled.
						if (aid > 0) {
							Article article = new Article(
									aid);
							String articleTitle = extras.getString("at");
							String articleImage = extras.getString("ai", "");
							article.setTitle(articleTitle);
							article.setImageUrl(articleImage);
							// The article is stamped with the current time because the intent
							// carries no date.
							article.setDateMillis(
									System.currentTimeMillis());
							ArticleActivity.start(article, this);
							if (src == 2) {
								AnalyticsTracker.logWidgetArticleOpen(aid,
										extras.getString("at"));
							}
							AnalyticsTracker.logContentSelected(
									"notification",
									Integer.toString(aid),
									article.getTitle());
						}
						break;
					case "5":
						String url = extras.getString("url");
						// A missing URL is skipped silently but still returns true.
						if (url != null) {
							UiHelper.openUrl(url,
									this);
						}
						break;
					case "0":
						if (src == 2) {
							AnalyticsTracker.logWidgetAppOpen();
						}
						return false;
					default:
						return false;
				}

				// Every handled act value (2, 3 or 5) reaches this line, whether or not anything
				// was shown.
				return true;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 7004 returning RESULT_CANCELED closes the main screen; other results
		// are ignored.
		if (requestCode == 7004 && resultCode == RESULT_CANCELED) {
			this.finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; otherwise normal back handling runs only while
		// AppUtils.isAlive reports the activity alive.
		if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			this.drawerLayout.closeDrawer(Gravity.LEFT);
		} else if (AppUtils.isAlive(this)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		System.currentTimeMillis();
		// The theme and night mode are applied before super.onCreate and setContentView so the
		// inflated views use them.
		this.setTheme(2132017848);
		UiHelper.applyNightModeForActivity(this);
		super.onCreate(bundle);
		// StartupHelper runs only on a fresh start, not when the activity is recreated from saved
		// state.
		if (bundle == null) {
			StartupHelper.init(this);
		}

		this.setContentView(R.layout.activity_main);
		// Set at creation so the restored-state branch below and onResume have a baseline.
		this.lastPauseTime = System.currentTimeMillis();
		DataManager dataManager = DataManager.getInstance();
		this.homeFeed = dataManager.getHomeFeed();
		this.drawerLayout = this.findViewById(R.id.navDraw);
		this.viewPager = this.findViewById(R.id.mainViewPager);
		this.tabLayout = this.findViewById(R.id.tabLayout);
		App application = App.getInstance();
		application.updateScreenMetrics(this);
		// Requests a push token with the application context; onResume requests it again.
		FCM.requestToken(this.getApplicationContext());

		this.getWindow().setSharedElementsUseOverlay(false);

		Toolbar toolbar = this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_vd_24dp);
			actionBar.setHomeActionContentDescription(R.string.a11y_open_menu);
		}

		this.setTitle(R.string.title_main);
		// On devices where AppUtils.isPhone is false, the drawer container is widened to a
		// dimension resource.
		if (!AppUtils.isPhone(this)) {
			View navView = this.findViewById(R.id.navigationContainer);
			navView.getLayoutParams().width = (int) this
					.getResources().getDimension(R.dimen.premium_drawer_width);
		}

		this.setupInsets(this.findViewById(R.id.mainContainer));
		this.setupNavigation();

		this.pagerAdapter = new TabsAdapter(this.getSupportFragmentManager());
		// Keeps one page on each side of the current one built, so neighbouring fragments stay in
		// the fragments map.
		this.viewPager.setOffscreenPageLimit(1);
		this.tabLayout.setupWithViewPager(this.viewPager);
		this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int i) {
				// Each page switch logs a screen view for the new page.
				trackCurrentPageFromPager(MainActivity.this);
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

		SubscriptionManager.refreshCachedSubscription(this.getApplicationContext());

		this.refreshNavigationView();

		this.progressBar = this.findViewById(R.id.syncProgressBar);
		this.progressBar.setProgress(0);

		// A download that outlived a previous instance of this activity is pointed at this one so
		// its progress updates reach the new views.
		DataManager.DownloadTask _downloadTask = dataManager.getTask();
		if (_downloadTask != null) {
			_downloadTask.setActivity(this);
		}

		this.findViewById(R.id.refreshBtn).setOnClickListener(
				(v) -> this.onRefreshClicked(v));

		if (bundle == null) {

			// Fresh start: version check and first tab setup run in StartupTask, and the screen is
			// held blank until it finishes.
			new StartupTask(this).executeOnExecutor(BackgroundTask.executor, new Void[0]);
			final View _container = this.findViewById(R.id.mainContainer);
			// Hold drawing until the startup task has finished
			_container.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							// Every pre-draw returns false, cancelling that frame; once restored
							// is true the listener removes itself, so later frames draw normally.
							if (MainActivity.isRestored(MainActivity.this)) {
								_container.getViewTreeObserver()
										.removeOnPreDrawListener(this);
							}
							return false;
						}

					});
		} else {
			// On recreation there is no startup task: the tabs and sync indicator are rebuilt
			// right away, and the subscription refresh runs when the pause baseline is under 10
			// minutes (600000 ms) old.
			this.restored = true;
			this.updateTabs();
			this.updateSyncIndicator();
			if (System.currentTimeMillis() - this.lastPauseTime < 600000) {
				new BackgroundRefreshTask(this).executeOnExecutor(BackgroundTask.executor, new Void[0]);
			}
		}

		AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) toolbar
				.getLayoutParams();
		// The toolbar's scroll flags are zeroed here and restored by a message posted to the main
		// looper, so they are off until that message runs.
		int flags = lp.getScrollFlags();
		lp.setScrollFlags(0);
		new Handler().post(() -> restoreScrollFlags(lp, flags));
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_main, menu);
		MenuItem refreshItem = menu.findItem(R.id.action_refresh);
		// The refresh item gets the sync layout as its action view, and that view is kept in
		// syncIcon so onPrepareOptionsMenu can attach or detach it.
		refreshItem.setActionView(R.layout.action_view_sync);
		this.syncIcon = (ImageView) refreshItem.getActionView();
		this.syncIcon.setOnClickListener(
				(v) -> this.onSyncIconClicked(v));
		Drawable _drawable = this.syncIcon.getDrawable();
		// The icon's drawable is started only when it is Animatable.
		if (_drawable instanceof Animatable) {
			((Animatable) _drawable).start();
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The download is cancelled only when the activity is truly finishing, not when it is
		// destroyed for recreation such as a rotation.
		if (this.isFinishing()) {
			this.stopSyncing();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key toggles the drawer and is consumed, so no options menu opens.
			if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
				this.drawerLayout.closeDrawer(Gravity.START);
			} else {
				this.drawerLayout.openDrawer(Gravity.START);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The intent is handled before super runs; the activity's stored intent is not replaced
		// here, so StartupTask still reads the original launch intent.
		this.handleIntent(intent);
		super.onNewIntent(intent);
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		switch (itemId) {
			// The toolbar's home button, shown as a menu icon in onCreate, opens the drawer.
			case android.R.id.home:
				this.drawerLayout.openDrawer(Gravity.START);
				return true;
			case R.id.action_refresh:
				this.toggleOnline();
				return true;
			case R.id.action_search:
				SearchActivity.start(this);
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records the pause time that onResume compares against.
		this.lastPauseTime = System.currentTimeMillis();
		SyncManager.getInstance().removeListener(this);
		DataManager.DownloadTask _downloadTask = DataManager.getInstance().getTask();
		if (_downloadTask != null) {
			// The running download is told the activity is pausing (true); onResume makes the
			// matching call with false.
			_downloadTask.attach(this, true);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.action_refresh);
		// The animated sync icon replaces the refresh item only while a download runs; otherwise
		// the item falls back to its plain menu entry.
		if (DataManager.getInstance().isBusy()) {
			refreshItem.setActionView(this.syncIcon);
		} else {
			refreshItem.setActionView(null);
		}

		// Search is shown only when the remote config flag allows it.
		menu.findItem(R.id.action_search).setVisible(
				RemoteConfigHelper.isSearchEnabled());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listening for sync callbacks is limited to the time the activity is in the foreground;
		// onPause removes the listener.
		SyncManager.getInstance().setListener(this);
		App.setCurrentActivityName(MainActivity.class.getName());
		this.refreshNavigationView();
		this.updateAdVisibility();

		if (AppUtils.isNetworkAvailable(this)) {
			// Example: after a pause of 12 minutes (720000 ms) remote config and the rating check
			// run; after 30 minutes (1800000 ms) or more the pager also returns to the home tab.
			// Both require a network connection.
			long _diff = System.currentTimeMillis() - this.lastPauseTime;
			if (_diff >= 600000) {
				RemoteConfigHelper.fetchRemoteConfig(null);
				new RatingCheckTask(this).executeOnExecutor(BackgroundTask.executor, new Void[0]);
			}
			if (_diff >= 1800000) {
				this.viewPager.setCurrentItem(0, false);
			}
		}

		this.trackCurrentPage();
		FCM.requestToken(this);

		DataManager.DownloadTask _downloadTask = DataManager.getInstance().getTask();
		if (_downloadTask != null) {
			_downloadTask.attach(this, false);
		}

		NotificationManager _manager = (NotificationManager) this.getSystemService("notification");
		if (_manager != null) {
			// Clears the notification with id 1 from this app.
			_manager.cancel(1);
		}

		// The screen is kept on while the offline download runs.
		if (DataManager.getInstance().isBusy()) {
			AppUtils.enableKeepScreenOn(this);
		} else {
			AppUtils.disableKeepScreenOn(this);
		}
	}

	@Override
	public void onShowTab(int i) {
		// The home fragment asks for a tab by pager position; the change is immediate, without the
		// slide animation.
		this.viewPager.setCurrentItem(i, false);
	}

	public void onReloadRequested(boolean reload) {
		// A reload is skipped before the pager has an adapter, since reloadAdapter would otherwise
		// attach one.
		if (reload && this.viewPager.getAdapter() != null) {
			this.reloadAdapter();
		}
	}

	@SuppressLint("NonConstantResourceId")
	private boolean onNavigationItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.actionLogin:
				SubscriptionManager.startLogin(this);
				break;
			case R.id.actionLogout:
				SubscriptionManager.startLogout(this);
				break;
			case R.id.actionMyAuto:
				UiHelper.openUrl("https://account.example", this);
				break;
			case R.id.actionSaved:
				SavedActivity.start(this);
				break;
			case R.id.actionFeedback:
				this.sendFeedbackEmail();
				break;
			case R.id.actionSettings:
				// Only the settings entry stores this activity in instanceRef before opening its
				// screen.
				instanceRef = new WeakReference(this);
				SettingsActivity.start(this);
				break;
			case R.id.actionIntro:
				// When notifications are off in settings, the intro entry opens the system
				// notification settings instead of the intro.
				if (AppSettings.isNotificationsEnabled(this)) {
					IntroActivity.launch(this);
				} else {
					AppUtils.openNotificationSettings(this);
				}
				break;
			case R.id.actionWidget:
				this.requestWidgetPin();
				break;
			default:
				break;
		}
		// Returning false tells NavigationView not to mark the item as selected, so the drawer
		// keeps no highlighted entry.
		return false;
	}

	private void setupNavigation() {
		NavigationView navigationView = this.findViewById(R.id.navigationView);
		// Turns off nested scrolling on the drawer's first child, the menu list.
		ViewCompat.setNestedScrollingEnabled(navigationView.getChildAt(0), false);
		View header = navigationView.getHeaderView(0);
		navigationView.setNavigationItemSelectedListener(
				(item) -> this.onNavigationItemSelected(item));
		// While settings bit 1 is clear, the widget entry carries a badge; refreshNavigationView
		// removes it once the bit is no longer clear.
		if (AppSettings.isBitClear(1, this)) {
			MenuItem widgetItem = navigationView.getMenu().findItem(R.id.actionWidget);
			View badge = this.getLayoutInflater().inflate(R.layout.view_menu_badge, navigationView, false);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			badge.setLayoutParams(params);
			widgetItem.setActionView(badge);
		}

		TextView termsView = this.findViewById(R.id.termsView);
		// Underlines the three legal links by adding the underline flag to their existing paint
		// flags.
		termsView.setPaintFlags(termsView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		termsView.setOnClickListener((v) -> this.onTermsClicked(v));
		TextView privacyView = this.findViewById(R.id.privacyView);
		privacyView.setPaintFlags(privacyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		privacyView.setOnClickListener((v) -> this.onPrivacyClicked(v));
		TextView paidTermsView = this.findViewById(R.id.paidTermsView);
		paidTermsView.setPaintFlags(paidTermsView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		paidTermsView.setOnClickListener((v) -> this.onPaidTermsClicked(v));

		header.findViewById(R.id.actionSubscriptionButton).setOnClickListener(
				(v) -> this.onSubscriptionButtonClicked(v));
		header.findViewById(R.id.userLayer).setOnClickListener(
				(v) -> this.onProfileClicked(v));
		// Fills the drawer with the current login and subscription state right after wiring it.
		this.refreshNavigationView();
	}

	private void refreshNavigationView() {
		UserInfo _user = LoginSdk.getCurrentUser();
		boolean _loggedIn = LoginSdk.isLoggedIn();

		// Get components
		NavigationView navigationView = this.findViewById(R.id.navigationView);
		Menu _menu = navigationView.getMenu();
		// Exactly one of login and logout is visible, chosen by LoginSdk.isLoggedIn.
		_menu.findItem(R.id.actionLogin).setVisible(!_loggedIn);
		_menu.findItem(R.id.actionLogout).setVisible(_loggedIn);
		View header = navigationView.getHeaderView(0);
		View layer = header.findViewById(R.id.userLayer);
		TextView usernameView = layer.findViewById(R.id.usernameView);
		TextView emailView = layer.findViewById(R.id.emailView);
		TextView loginView = layer.findViewById(R.id.loginView);
		ImageView iconView = layer.findViewById(R.id.profile_image);
		// With no user the profile block is hidden, and its texts and picture are cleared so stale
		// account data is not left behind.
		if (_user != null) {
			layer.setVisibility(View.VISIBLE);
			usernameView.setText(_user.getDisplayName());
			emailView.setText(_user.getEmail());
			loginView.setText(LoginSdk.getInitials());
			ImageLoader.createRequest(_user.getPictureUrl())
					.into(iconView);

			// The accessibility label uses getEmail() when getDisplayName() is empty.
			if (TextUtils.isEmpty(_user.getDisplayName())) {
				layer.setContentDescription(this.getString(R.string.a11y_drawer_profile_email, _user.getEmail()));
			} else {
				layer.setContentDescription(this.getString(R.string.a11y_drawer_profile_email, _user.getDisplayName()));
			}
		} else {
			layer.setVisibility(View.GONE);
			usernameView.setText(null);
			emailView.setText(null);
			loginView.setText(null);
			iconView.setImageBitmap(null);
		}

		View card = header.findViewById(R.id.subCardLayer);
		TextView titleView = header.findViewById(R.id.subTitleView);
		TextView subView = header.findViewById(R.id.subStatusView);
		TextView btn = header.findViewById(R.id.actionSubscriptionButton);
		// Four states: active with status 7 shows a status line and an upgrade button; active
		// otherwise shows only the title; inactive with status 4 or 5 shows a red status line and
		// an upgrade button; any other status hides the card and offers subscribe.
		if (SubscriptionManager.isSubscriptionActive(this)) {
			card.setVisibility(View.VISIBLE);

			if (SubscriptionManager.getStatus() == 7) {
				titleView.setVisibility(View.GONE);
				subView.setVisibility(View.VISIBLE);
				subView.setText(this.getString(R.string.status_sub_trial,
						SubscriptionManager.getSubscriptionName()));
				subView.setTextColor(ContextCompat.getColor(this,
						R.color.accent));
				btn.setVisibility(View.VISIBLE);
				btn.setText(R.string.action_upgrade);
			} else {
				subView.setVisibility(View.GONE);
				btn.setVisibility(View.GONE);
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(this.getString(
						R.string.status_sub, SubscriptionManager.getSubscriptionName()));
			}
		} else {
			titleView.setVisibility(View.GONE);
			titleView.setText(null);

			int _status = SubscriptionManager.getStatus();
			if (_status == 5 || _status == 4) {
				card.setVisibility(View.VISIBLE);
				subView.setVisibility(View.VISIBLE);
				subView.setText(R.string.status_payment_error);
				subView.setTextColor(ContextCompat.getColor(this, R.color.red));
				btn.setVisibility(View.VISIBLE);
				btn.setText(R.string.action_upgrade);
			} else {
				// Not active
				card.setVisibility(View.GONE);
				subView.setVisibility(View.GONE);
				subView.setText(null);
				btn.setVisibility(View.VISIBLE);
				btn.setText(R.string.action_subscribe);
			}
		}

		// Drops the widget badge once settings bit 1 is no longer clear, for example after
		// requestWidgetPin has updated it.
		if (!AppSettings.isBitClear(1, this)) {
			_menu.findItem(R.id.actionWidget).setActionView(null);
		}
	}

	private void trackCurrentPage() {
		Album _album = null;
		int _position = viewPager.getCurrentItem();
		// Pager position p above 0 maps to visible category p - 1, so position 2 logs the category
		// at index 1; an album position with no category logs nothing.
		if (_position > 0 && (_album =
				homeFeed.getVisibleCategory(_position - 1)) == null) {
			_album = null;
		}

		if (_album != null) {
			AnalyticsTracker.logScreenView("HomePage: " + _album.getTitle(),
					this);
		} else if (viewPager.getCurrentItem() == 0) {
			AnalyticsTracker.logScreenView("HomePage", this);
		}
	}

	private boolean handleViewIntent(Intent intent) {
		String _uri = intent.getDataString();
		// Only a VIEW action with a data URI is tried as a deep link, and the result is whatever
		// openDeepLink returns.
		return "android.intent.action.VIEW".equals(intent.getAction()) && _uri != null ? UiHelper.openDeepLink(_uri,
				this) : false;
	}

	private void showUpdateFragment(boolean forced) {
		// The update screen is added over the main container; commitAllowingStateLoss lets it go
		// through even when state has already been saved, since the task result can arrive at any
		// time.
		UpdateFragment fragment = UpdateFragment.newInstance(forced);
		this.getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment).commitAllowingStateLoss();
	}

	private void showWidgetHintDialog() {
		CoordinatorLayout _container = this.findViewById(R.id.mainContainer);
		BottomSheetDialog _dialog = new BottomSheetDialog(this,
				R.style.AppTheme_BottomSheetModalStyle);
		RelativeLayout _view = (RelativeLayout) this.getLayoutInflater().inflate(
				R.layout.view_bottom_sheet_widget, _container, false);
		_dialog.setContentView(_view);
		// Touches outside do not close the sheet, but back still cancels it.
		_dialog.setCanceledOnTouchOutside(false);
		_dialog.setCancelable(true);

		_view.findViewById(R.id.actionRateLater).setOnClickListener(
				(v) -> dismissDialog(_dialog, v));
		_dialog.show();
	}

	private void requestWidgetPin() {
		AppWidgetManager _manager = this.getSystemService(AppWidgetManager.class);
		ComponentName _provider = new ComponentName(this, WidgetProvider.class);
		// When the launcher cannot pin widgets, a bottom sheet with instructions is shown instead.
		if (_manager.isRequestPinAppWidgetSupported()) {
			// The broadcast PendingIntent targets WidgetProvider and is immutable.
			_manager.requestPinAppWidget(_provider, new Bundle(),
					PendingIntent.getBroadcast(this, 0, new Intent(this, WidgetProvider.class),
							PendingIntent.FLAG_IMMUTABLE));
		} else {
			this.showWidgetHintDialog();
		}
		// Settings bit 1 is updated on every use of the entry, whichever branch ran, and the
		// drawer is refreshed so the badge reflects it.
		AppSettings.updateBitFlags(1, false, this);
		this.refreshNavigationView();
		AnalyticsTracker.logWidgetMenuSelected();
	}

	private void onRefreshClicked(View view) {
		this.refreshCurrentFragment();
	}

	private void onSyncIconClicked(View view) {
		this.stopSyncing();
	}

	private static class BackgroundRefreshTask extends BackgroundTask<Void, Void, Long> {
        /**
         * Weak reference so a slow subscription refresh does not keep a destroyed activity in
         * memory.
         */
        private final WeakReference activityRef;

        BackgroundRefreshTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Long doWork(Void... params) {
            MainActivity activity = (MainActivity) activityRef.get();
            if (AppUtils.isAlive(activity)) {
                // The subscription is refreshed only while the activity is alive; the expiry is
                // read and returned either way.
                SubscriptionManager.refreshSubscription(activity);
            }
            return SubscriptionManager.getExpiration();
        }

        @Override
        protected void handleResult(Long result) {
            super.handleResult(result);

            MainActivity activity = (MainActivity) activityRef.get();
            if (AppUtils.isAlive(activity)) {
                refreshNavigationFromTask(activity);
                // Without an active subscription, purchases are also synced in the background so a
                // purchase can be restored.
                if (!SubscriptionManager.isSubscriptionActive(activity)) {
                    ReceiptSyncManager manager = ReceiptSyncManager.getInstanceForActivity(activity);
                    manager.connect();
                    manager.refreshPurchasesInBackground();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            MainActivity activity = (MainActivity) activityRef.get();
            if (AppUtils.isAlive(activity)) {
                // The drawer is refreshed before and after the work so the subscription card shows
                // cached and then refreshed state.
                refreshNavigationFromTask(activity);
            }
        }
    }

	// Adds to the rating counter, capped at 12
	private void addRatingCounter(int times) {
		// Counter stays within 12; for example 11 plus 2 gives 13, which is stored as 12. At 12
		// the initial rating sheet never shows.
		int _count = AppSettings.getRatingCounter(this);
		_count += times;
		if (_count > 12) {
			_count = 12;
		}

		AppSettings.setRatingCounter(_count, this);
	}

	private void postponeRatingNegative(boolean event) {
		// A negative postponement adds 2, so the next prompt waits longer than after a positive or
		// neutral one, which add 1.
		this.addRatingCounter(2);
		Bundle _bundle = new Bundle();
		_bundle.putString("option", "negative_later");
		// The type entry is added only when the user pressed a button, not when the sheet was
		// cancelled.
		if (event) {
			_bundle.putString("type", "button");
		}
		AnalyticsTracker.logEvent("app_rating", _bundle);
	}

	private void postponeRatingPositive(boolean event) {
		this.addRatingCounter(1);
		Bundle _bundle = new Bundle();
		_bundle.putString("option", "positive_later");
		if (event) {
			_bundle.putString("type", "button");
		}
		AnalyticsTracker.logEvent("app_rating", _bundle);
	}

	private void postponeRatingLater(boolean event) {
		this.addRatingCounter(1);
		Bundle _bundle = new Bundle();
		_bundle.putString("option", "later");
		if (event) {
			_bundle.putString("type", "button");
		}
		AnalyticsTracker.logEvent("app_rating", _bundle);
	}

	// Initial rating bottom sheet
	private void showInitialRatingDialog() {
		// Check show time
		int _count = AppSettings.getRatingCounter(this);
		// Example: with a counter of 2 the sheet needs (5 + 2 * 7) = 19 days, or 1641600000 ms,
		// since the last recorded time; with 0 it needs 5 days.
		if (_count < 12) {
			long _lastShown = AppSettings.getRatingShownTime(this);
			// The first call only records the time and shows nothing, so the first prompt can
			// appear at least 5 days later.
			if (_lastShown == 0) {
				AppSettings.setRatingShownTime(System.currentTimeMillis(), this);
				return;
			} else {
				// 5 days + (Nth_time * 7 days)
				if ((System.currentTimeMillis() - _lastShown) >= (5 + (_count * 7)) * 86400000L) {
					// The shown time is reset before the sheet appears, so the next wait is
					// measured from this showing.
					AppSettings.setRatingShownTime(System.currentTimeMillis(), this);
				} else {
					return;
				}
			}

			CoordinatorLayout _container = this.findViewById(R.id.mainContainer);
			BottomSheetDialog _dialog = new BottomSheetDialog(this,
					R.style.AppTheme_BottomSheetModalStyle);
			RelativeLayout _view = (RelativeLayout) this.getLayoutInflater().inflate(
					R.layout.view_bottom_sheet_rating_overview, _container, false);
			_dialog.setContentView(_view);
			_dialog.setCanceledOnTouchOutside(false);
			_dialog.setCancelable(true);

			_view.findViewById(R.id.actionRateYes).setOnClickListener(
					(v) -> this.onRatingInitialYesClicked(_dialog, v));
			_view.findViewById(R.id.actionRateNo).setOnClickListener(
					(v) -> this.onRatingInitialNoClicked(_dialog, v));
			_view.findViewById(R.id.actionRateLater).setOnClickListener(
					(v) -> this.onRatingInitialLaterClicked(_dialog, v));

			// Cancelling the sheet, for example with back, counts as a neutral postponement
			// without the button tag.
			_dialog.setOnCancelListener(
					(dialog) -> this.onRatingInitialCancelled(dialog));
			_dialog.show();

			Bundle _bundle = new Bundle();
			_bundle.putString("type", "initial");
			AnalyticsTracker.logEvent("app_rating_dialog", _bundle);
		}
	}

	// Positive rating bottom sheet
	private void showPositiveRatingDialog() {

		CoordinatorLayout _container = this.findViewById(R.id.mainContainer);
		BottomSheetDialog _dialog = new BottomSheetDialog(this,
				R.style.AppTheme_BottomSheetModalStyle);
		LinearLayout _view = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.view_bottom_sheet_rating_positive, _container, false);
		_dialog.setContentView(_view);
		// Unlike the initial sheet, this sheet does not set cancelable; only outside touches are
		// disabled.
		_dialog.setCanceledOnTouchOutside(false);

		_view.findViewById(R.id.actionRateYes).setOnClickListener(
				(v) -> this.onPositiveRateClicked(_dialog, v));
		_view.findViewById(R.id.actionRateNo).setOnClickListener(
				(v) -> this.onPositiveLaterClicked(_dialog, v));

		// Cancelling counts as a positive postponement, adding 1 to the counter.
		_dialog.setOnCancelListener(
				(dialog) -> this.onPositiveCancelled(dialog));
		_dialog.show();

		Bundle _bundle = new Bundle();
		_bundle.putString("type", "positive");
		AnalyticsTracker.logEvent("app_rating_dialog", _bundle);
	}

	// Negative rating bottom sheet
	private void showNegativeRatingDialog() {

		CoordinatorLayout _container = this.findViewById(R.id.mainContainer);
		BottomSheetDialog _dialog = new BottomSheetDialog(this,
				R.style.AppTheme_BottomSheetModalStyle);
		LinearLayout _view = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.view_bottom_sheet_rating_negative, _container, false);
		_dialog.setContentView(_view);
		_dialog.setCanceledOnTouchOutside(false);

		_view.findViewById(R.id.actionRateNo).setOnClickListener(
				(v) -> this.onNegativeLaterClicked(_dialog, v));
		_view.findViewById(R.id.actionRateYes).setOnClickListener(
				(v) -> this.onNegativeContactClicked(_dialog, v));

		// Cancelling counts as a negative postponement, adding 2 to the counter.
		_dialog.setOnCancelListener(
				(dialog) -> this.onNegativeCancelled(dialog));
		_dialog.show();

		Bundle _bundle = new Bundle();
		_bundle.putString("type", "negative");
		AnalyticsTracker.logEvent("app_rating_dialog", _bundle);
	}

	private void showSupportPrompt() {
		// Shown only when the API client reports the prompt enabled; the dismiss button has no
		// handler.
		if (ApiClient.isSupportPromptEnabled(this)) {
			UiHelper.buildAndShowDialog(
					this.getString(R.string.dialog_new_support),
					this.getString(R.string.dialog_new_support_message),
					this.getString(R.string.action_open_app),
					(v) -> onSupportPromptClicked(v),
					this.getString(R.string.action_not_now),
					null, this);
		}
	}

	private void onRatingInitialYesClicked(BottomSheetDialog dialog, View view) {
		dialog.dismiss();
		// The initial sheet branches: yes opens the positive sheet, no the negative one, and later
		// only postpones.
		this.showPositiveRatingDialog();
	}

	private void onRatingInitialNoClicked(BottomSheetDialog dialog, View view) {
		dialog.dismiss();
		this.showNegativeRatingDialog();
	}

	private void onRatingInitialLaterClicked(BottomSheetDialog dialog, View view) {
		dialog.dismiss();
		this.postponeRatingLater(true);
	}

	private void onRatingInitialCancelled(DialogInterface dialog) {
		this.postponeRatingLater(false);
	}

	private void onGoOnlineClicked(View view) {
		AppSettings.setOfflineConfirmed(true, this);
		// The flag is stored before calling back, so the second call goes straight to the download
		// branch.
		this.toggleOnline();
	}

	private void onNegativeContactClicked(BottomSheetDialog dialog, View view) {
		dialog.dismiss();
		// Asking for contact adds 4 to the counter, still capped at 12, before the feedback email
		// opens.
		this.addRatingCounter(4);
		this.sendFeedbackEmail();
		Bundle _bundle = new Bundle();
		_bundle.putString("option", "negative_contact");
		AnalyticsTracker.logEvent("app_rating", _bundle);
	}

	private void onNegativeCancelled(DialogInterface dialog) {
		this.postponeRatingNegative(false);
	}

	private void onPositiveRateClicked(BottomSheetDialog dialog, View view) {
		dialog.dismiss();
		// Rating in the store sets the counter to its cap of 12, which stops any further rating
		// prompts.
		AppSettings.setRatingCounter(12, this);
		AppUtils.openStoreListing(this.getPackageName(), this);
		Bundle _bundle = new Bundle();
		_bundle.putString("option", "positive_rate");
		AnalyticsTracker.logEvent("app_rating", _bundle);
	}

	private void onPositiveLaterClicked(BottomSheetDialog dialog, View view) {
		dialog.dismiss();
		this.postponeRatingPositive(true);
	}

	private void onPositiveCancelled(DialogInterface dialog) {
		this.postponeRatingPositive(false);
	}

	private void onNegativeLaterClicked(BottomSheetDialog dialog, View view) {
		dialog.dismiss();
		this.postponeRatingNegative(true);
	}

	private void onTermsClicked(View view) {
		// Each legal link opens only when UiHelper.canProceed allows it.
		if (UiHelper.canProceed(this)) {
			UiHelper.openUrl("https://www.publisher.example/podminky-uzivani",
					this);
		}
	}

	private void onPrivacyClicked(View view) {
		if (UiHelper.canProceed(this)) {
			UiHelper.openUrl("https://www.publisher.example/informace-o-zpracovani",
					this);
		}
	}

	private void onPaidTermsClicked(View view) {
		if (UiHelper.canProceed(this)) {
			UiHelper.openUrl("https://www.publisher.example/podminky-placeneho-obsahu",
					this);
		}
	}

	private void onSubscriptionButtonClicked(View view) {
		this.startPurchaseOrRate();
	}

	private void onProfileClicked(View view) {
		SubscriptionManager.openAccount(this);
	}

	private void onSupportPromptClicked(View view) {
		UiHelper.openPlayStore(this);
	}

    private static class StartupTask extends BackgroundTask<Void, Void, Integer> {
        private final WeakReference activityRef;

        StartupTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doWork(Void... params) {
            MainActivity activity = (MainActivity) activityRef.get();
            if (AppUtils.isAlive(activity)) {
                // The version check gets the package name and fixed version code 51; its code is
                // shifted up by one here and back down in handleResult, so handleResult sees the
                // original value.
                int code = ApiClient.checkVersion(
                        activity.getPackageName(), 51,
                        activity.getApplicationContext());
                if (code != 3 && code != 2) {
                    code++;
                } else {
                    code++;
                }
                return code;
            } else {
                // A dead activity yields 0.
                return 0;
            }
        }

        @Override
        protected void handleResult(Integer result) {
            super.handleResult(result);

            MainActivity activity = (MainActivity) activityRef.get();
            if (AppUtils.isAlive(activity)) {
                // Undoes the increment from doWork: 3 means a forced update, 2 an optional one,
                // and anything else is a normal start.
                result--;
                if (result == 3) {
                    showUpdateFromTask(activity, true);
                } else if (result == 2) {
                    showUpdateFromTask(activity, false);
                } else {
                    // A normal start fills the tabs, starts the subscription refresh, logs the
                    // first screen and stores version 51.
                    activity.onDataReady();

                    // Start background operations
                    new BackgroundRefreshTask(activity).executeOnExecutor(BackgroundTask.executor, new Void[0]);

                    trackCurrentPageFromPager(activity);

                    // Save version code
                    AppSettings.setVersionCode(51, activity);

                    // Until the intro state is 2, the intro opens and the launch intent is not
                    // processed here.
                    if (AppSettings.getIntroState(activity) != 2) {
                        IntroActivity.launch(activity);
                    } else if (!handleIntentFromTask(activity, activity.getIntent())) {
                        // Prompts run only when the launch intent was not handled: code 1 offers
                        // the support prompt, any other code the rating sheet, which applies its
                        // own timing rules.
                        if (result == 1) {
                            showSupportPromptFromTask(activity);
                        } else {
                            showInitialRatingFromTask(activity);
                        }
                    }
                }

                // Set in every branch, including update screens, so the pre-draw block in onCreate
                // is released once the result arrives.
                setRestored(activity, true);
            }
        }
    }

    private static class RatingCheckTask extends BackgroundTask<Void, Void, Integer> {
        private final WeakReference activityRef;

        RatingCheckTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doWork(Void... params) {
            MainActivity activity = (MainActivity) activityRef.get();
            if (AppUtils.isAlive(activity)) {
                // Same version check as StartupTask, but the code is used directly without the
                // shift.
                return ApiClient.checkVersion(
                        activity.getPackageName(), 51,
                        activity.getApplicationContext());
            } else {
                return 0;
            }
        }

        @Override
        protected void handleResult(Integer result) {
            super.handleResult(result);

            MainActivity activity = (MainActivity) activityRef.get();
            if (AppUtils.isAlive(activity)) {
                // Mirrors StartupTask's dispatch without intro or intent handling; unless an
                // update screen is shown, it offers a prompt and then refreshes the subscription.
                if (result == 3) {
                    showUpdateFromTask(activity, true);
                } else if (result == 2) {
                    showUpdateFromTask(activity, false);
                } else {
                    if (result == 1) {
                        showSupportPromptFromTask(activity);
                    } else {
                        showInitialRatingFromTask(activity);
                    }

                    new BackgroundRefreshTask(activity).executeOnExecutor(BackgroundTask.executor, new Void[0]);
                }
            }
        }
    }

}
