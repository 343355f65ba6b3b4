/*
 * Shows an album as a full-screen, swipeable pager of photos with ad cards between them and, for
 * locked albums, a final lock page. The album arrives through intent extras and is either shown at
 * once or first loaded by LoadTask on a background executor; setupGallery then builds the slot
 * layout. A pager position is reduced to a slot by wrapIndex, classified by getPageType and mapped
 * to a photo index by toGalleryIndex. The adapter and updatePage share these helpers, so
 * totalSlots and adInterval must be set before the adapter is attached. The activity also logs
 * analytics, sums viewing time across pause and resume, shows a login prompt, toggles the top bar
 * on tap and pads views for display cutouts.
 */
package cz.dornetix.auto;

import app.ads.AdUtils;

import app.discussion.GalleryImage;
import app.discussion.PhotoAlbum;

import app.article.AnalyticsTracker;
import app.article.DataManager;
import app.article.RemoteConfigHelper;
import app.article.SubscriptionManager;
import app.article.UiHelper;

import app.fetch.AppUtils;
import app.fetch.BackgroundTask;
import app.fetch.ConnectivityReceiver;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ads.AdCard;

import cz.dornetix.auto.ui.GalleryLock;
import cz.dornetix.auto.ui.GalleryPage;
import cz.dornetix.login.LoginSdk;
import cz.dornetix.ui.HackViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as its own pager, page, lock-page and connectivity listener, so callbacks from pages and
 * the receiver land directly in the methods below.
 */
public class PhotoGalleryActivity extends AppCompatActivity implements AdUtils, ViewPager.OnPageChangeListener, GalleryPage.GalleryPageListener, GalleryLock.UnlockListener,
																	ConnectivityReceiver.ConnectivityListener {

	/**
	 * Zero means no article, and buildPhotoArgs then omits article_id from analytics.
	 */
	private int articleId = 0;

	/**
	 * Pool of AdCard views reused by every ad slot; it is filled only when ads are enabled and set
	 * to null in onDestroy.
	 */
	private ArrayList adViews = new ArrayList();
	private PhotoAlbum gallery;

	private View topBar;
	private TextView counterText;
	private HackViewPager viewPager;
	private ProgressBar progressBar;
	private View errorView;
	private View loginPrompt;
	private LoadTask loadTask = null;
	private GalleryAdapter adapter;

	/**
	 * Number of photo slots in use: the item count, or the lock size for locked albums.
	 */
	private int photoCount = 0;
	/**
	 * Photo slots plus ad slots in one pass through the album; wrapIndex divides by it.
	 */
	private int totalSlots = 0;
	/**
	 * Value returned by getCount: totalSlots, or 200 times that for looping albums.
	 */
	private int adapterCount = 0;
	/**
	 * An ad fills every adInterval-th slot; zero disables ads.
	 */
	private int adInterval = 0;
	/**
	 * 1-based photo position at which the login prompt appears; zero disables it.
	 */
	private int loginPromptPosition = 0;
	/**
	 * Photo index to open at, clamped for locked albums and used as the photo index in close
	 * analytics.
	 */
	private int imageIndex = -1;
	/**
	 * Photo index last reported as viewed, or -1 before the first view.
	 */
	private int lastViewedPosition = -1;
	/**
	 * Slot restored from saved state or kept before a reload; -1 means use imageIndex.
	 */
	private int restorePosition = -1;
	private int photosViewed = 0;

	/**
	 * Last selected pager position, compared with the new one to log next or previous.
	 */
	private int lastPosition = 0;
	private boolean barsVisible = true;
	/**
	 * Set when a page reports a missing image, so the adapter is re-attached once connectivity
	 * returns.
	 */
	private boolean adapterStale = false;
	/**
	 * Cutout insets in the order left, top, right, bottom, handed to each new page.
	 */
	private final int[] insets = new int[4];

	/**
	 * Start of the current resumed stretch; onPause adds the elapsed time to totalViewMillis.
	 */
	private long openedAt;
	private long totalViewMillis = 0;

	private final ConnectivityReceiver tracker = new ConnectivityReceiver();


	public static void launchWithArticle(PhotoAlbum gallery, int imageIndex, int articleId, Activity callingActivity) {
		startGallery(gallery, imageIndex, false, articleId, callingActivity);
	}


	public static void launch(PhotoAlbum gallery, int imageIndex, Activity callingActivity) {
		startGallery(gallery, imageIndex, false, 0, callingActivity);
	}


	/**
	 * Does nothing unless UiHelper.canProceed allows the calling activity, and passes the album
	 * and options as extras keyed gal, ild, pix and aid.
	 */
	public static void startGallery(PhotoAlbum gallery, int index, boolean fromFallback, int articleId, Activity callingActivity) {

		if (UiHelper.canProceed(callingActivity)) {
			Intent intent = new Intent(callingActivity, PhotoGalleryActivity.class);
			// Large galleries are passed as a copy and reloaded in the gallery itself
			if (gallery.getItemCount() > 300) {
				intent.putExtra("gal", gallery.copy());
				intent.putExtra("ild", true);
			} else {
				intent.putExtra("gal", gallery);
				intent.putExtra("ild", fromFallback);
			}
			intent.putExtra("pix", index);
			intent.putExtra("aid", articleId);
			// Request code 7001 is also the one that onActivityResult checks before reloading.
			callingActivity.startActivityForResult(intent, 7001);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// EdgeToEdge is enabled before super.onCreate, and the insets listener is attached before
		// any view reads the insets array.
		getWindow().getDecorView();
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), this::onApplyWindowInsets);

		Intent intent = getIntent();
		imageIndex = intent.getIntExtra("pix", 0);
		gallery = intent.getParcelableExtra("gal");
		articleId = intent.getIntExtra("aid", 0);
		boolean needsLoad = intent.getBooleanExtra("ild", false);

		if (savedInstanceState != null) {
			// A restored album replaces the intent copy, but only albums under 300 items are
			// saved.
			restorePosition = savedInstanceState.getInt("iix", - 1);
			if (savedInstanceState.containsKey("gal")) {
				gallery = savedInstanceState.getParcelable("gal");
			}
			// A pending load is skipped when the restored album already holds a first image with a
			// URL.
			if (gallery != null && needsLoad) {
				GalleryImage img = gallery.getItem(0);
				if (img != null && ! TextUtils.isEmpty(img.getUrl())) {
					needsLoad = false;
				}
			}
		}

		if (gallery != null) {
			topBar = findViewById(R.id.top_bar);
			counterText = findViewById(R.id.text_pages);
			viewPager = findViewById(R.id.pager);
			progressBar = findViewById(R.id.progress_bar);
			errorView = findViewById(R.id.error_container);
			errorView.findViewById(R.id.button_retry).setOnClickListener(this::onRetryClicked);
			loginPrompt = findViewById(R.id.login_prompt);
			loginPrompt.setVisibility(View.GONE);
			// Remote config may supply JSON that overrides the prompt title, text and button
			// labels; missing keys keep the layout text, and a parse failure leaves all defaults.
			try {
				String loginLockConfig = RemoteConfigHelper.getGalleryLoginLock();
				if (! TextUtils.isEmpty(loginLockConfig)) {
					JSONObject cfg = new JSONObject(loginLockConfig);
					TextView title = loginPrompt.findViewById(R.id.lock_title);
					title.setText(cfg.optString("title", title.getText().toString()));
					TextView text = loginPrompt.findViewById(R.id.lock_text);
					text.setText(cfg.optString("text", text.getText().toString()));
					Button loginBtn = loginPrompt.findViewById(R.id.button_login);
					loginBtn.setText(cfg.optString("button", loginBtn.getText().toString()));
					Button cancelBtn = loginPrompt.findViewById(R.id.button_cancel);
					cancelBtn.setText(cfg.optString("cancel", cancelBtn.getText().toString()));
				}
			} catch (Exception ignored) {}

			findViewById(R.id.button_close).setOnClickListener(this::onCloseClicked);

			// The open event is logged only on a fresh start; after recreation the saved time and
			// photo counters carry on so the close event covers the whole session.
			if (savedInstanceState == null) {
				AnalyticsTracker.logContentSelected("gallery", Integer.toString(gallery.getId()), UiHelper.truncateTo100(gallery.getTitle()));
				logGalleryOpen(imageIndex);
			} else {
				totalViewMillis = savedInstanceState.getLong("drt", 0);
				photosViewed = savedInstanceState.getInt("phv", 0);
			}

			if (needsLoad) {
				startLoading();
			} else {
				setupGallery();
			}
		} else {
			// Without an album there is nothing to show, so the activity closes at once.
			finish();
		}
	}


	private Bundle buildPhotoArgs(int photoIndex) {

		Bundle bundle = new Bundle();
		bundle.putString("gallery_id", Integer.toString(gallery.getId()));
		if (articleId > 0) {
			bundle.putString("article_id", Integer.toString(articleId));
		}
		// The position is sent 1-based, so photo index 0 is logged as 1.
		bundle.putString("gallery_position", Integer.toString(photoIndex + 1));
		return bundle;
	}


	private void onCloseClicked(View v) {
		closePressed();
	}


	private void closePressed() {
		logGalleryClose("close");
		finish();
	}


	private void onRetryClicked(View v) {
		startLoading();
	}


	/**
	 * The constructor of LoadTask hides the pager and error view and shows progress before the
	 * task runs.
	 */
	private void startLoading() {
		loadTask = new LoadTask(gallery, this);
		loadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
	}


	private void logGalleryClose(String type) {

		// Adds the running stretch to time saved from earlier stretches and rounds to seconds, so
		// 4000 ms saved plus 2600 ms now gives 7.
		int viewingSeconds = Math.round((System.currentTimeMillis() - openedAt + totalViewMillis) / 1000f);
		Bundle bundle = buildPhotoArgs(imageIndex);
		bundle.putString("duration_ms", Integer.toString(viewingSeconds));
		bundle.putString("photos_viewed", Integer.toString(photosViewed));
		bundle.putString("photos_count", Integer.toString(gallery.getPhotoCount()));
		bundle.putString("type", type);
		AnalyticsTracker.logEvent("gallery_close", bundle);
	}


	private void logGalleryOpen(int photoIndex) {

		Bundle bundle = buildPhotoArgs(photoIndex);
		bundle.putString("title", UiHelper.truncateTo100(gallery.getTitle()));
		AnalyticsTracker.logEvent("gallery_open", bundle);
	}


	private void logGalleryNext(int photoIndex) {

		Bundle bundle = buildPhotoArgs(photoIndex);
		AnalyticsTracker.logEvent("gallery_next", bundle);
	}


	private void logPhotoView(int photoIndex) {

		Bundle bundle = buildPhotoArgs(photoIndex);
		if (lastViewedPosition >= 0) {
			bundle.putString("previous", Integer.toString(lastViewedPosition + 1));
		}

		AnalyticsTracker.logEvent("gallery_photo_view", bundle);
		// The next event sends this index as previous, 1-based.
		lastViewedPosition = photoIndex;
		photosViewed++;
	}


	private void logGalleryPrevious(int photoIndex) {

		Bundle bundle = buildPhotoArgs(photoIndex);
		AnalyticsTracker.logEvent("gallery_previous", bundle);
	}


	/**
	 * Holds the activity only weakly, so a pending load does not keep a destroyed activity alive;
	 * a result of 0 means success.
	 */
	private static class LoadTask extends BackgroundTask <Void, Void, Integer> {

		private final WeakReference activityRef;
		private final PhotoAlbum gallery;

		LoadTask(PhotoAlbum gallery, PhotoGalleryActivity activity) {
			this.activityRef = new WeakReference(activity);
			this.gallery = gallery;
			activity.viewPager.setVisibility(View.GONE);
			activity.progressBar.setVisibility(View.VISIBLE);
			activity.errorView.setVisibility(View.GONE);
		}


		@Override
		protected Integer doInBackground(Void[] args) {
			PhotoGalleryActivity activity = (PhotoGalleryActivity) activityRef.get();

			// Skips loading and reports -1 when the activity is gone or the task was cancelled.
			if (AppUtils.isAlive(activity) && ! isCancelled()) {
				return DataManager.getInstance().loadGallery(gallery);
			}
			return -1;
		}


		@Override
		protected void onPostExecute(Integer errorCode) {
			super.onPostExecute(errorCode);
			PhotoGalleryActivity activity = (PhotoGalleryActivity) activityRef.get();
			if (AppUtils.isAlive(activity)) {
				// Clearing the field lets onConnectivityChanged start a new load after a failure.
				activity.loadTask = null;
				activity.progressBar.setVisibility(View.GONE);
				if (errorCode == 0) {
					activity.setupGallery();
				} else {
					activity.errorView.setVisibility(View.VISIBLE);
				}
			}
		}


	}


	private void setupGallery() {

		int effectiveSize = gallery.getItemCount();
		if (gallery.isLocked()) {
			// A locked album shows only getLock() slots, and imageIndex is clamped into them, so a
			// lock of 5 with index 8 opens at index 4.
			effectiveSize = gallery.getLock();
			if (imageIndex < 0) {
				imageIndex = 0;
			}
			if (imageIndex >= effectiveSize && effectiveSize > 0) {
				imageIndex = effectiveSize - 1;
			}
		}
		photoCount = effectiveSize;

		adInterval = RemoteConfigHelper.getGalleryAdPosition();
		loginPromptPosition = RemoteConfigHelper.getGalleryLoginPosition();
		// Ads are turned off when they are not allowed, for single photos, locked albums, active
		// subscriptions or restricted mode.
		if (! AppUtils.canShowAds(this) || photoCount <= 1 || gallery.isLocked() || SubscriptionManager.isSubscriptionActive(this)
				|| AppUtils.isRestrictedMode(this)) {
			adInterval = 0;
		}
		if (gallery.isLocked() || LoginSdk.isLoggedIn() || AppUtils.isRestrictedMode(this)) {
			loginPromptPosition = 0;
		}

		if (adInterval > 0) {
			// Three cards are created, and findAvailableAdView picks among them when an ad slot is
			// built.
			for (int idx = 0; idx < 3; idx++) {
				AdCard adView = new AdCard(this);
				adView.setOnClickListener(this::onPageTapped);
				adViews.add(adView);
			}
		}

		// Extra slots for ads placed between the photos
		totalSlots = photoCount;
		if (adInterval > 0) {
			// With 10 photos and an interval of 4, this adds 10 / 3 = 3 ad slots, giving 13 slots.
			totalSlots += photoCount / Math.max(1, adInterval - 1);
			// Albums shorter than one ad run still get one ad slot, which getPageType places last.
			if (photoCount < adInterval - 1) {
				totalSlots++;
			}
		}
		adapterCount = totalSlots;
		int startPos = restorePosition >= 0 ? restorePosition : imageIndex;
		// With ads on, the start slot is found by walking slots and counting photos until
		// imageIndex is reached.
		if (adInterval > 0) {
			startPos = 0;
			int adapterPos = 0;
			int galleryPage = 0;
			while (adapterPos < totalSlots) {
				if (getPageType(adapterPos) == 0) {
					if (galleryPage == imageIndex) {
						startPos = adapterPos;
						break;
					}
					galleryPage++;
				}
				adapterPos++;
			}
		}
		// Unlocked galleries repeat their slots so the pager can be swiped endlessly in both directions
		if (! gallery.isLocked() && adapterCount > 1) {
			// Starting in the middle block lets the user swipe both ways; 13 slots with start 3
			// become position 1303 of 2600.
			startPos += adapterCount * 100;
			adapterCount *= 200;
		}

		lastPosition = startPos;
		adapter = new GalleryAdapter();
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(startPos);
		// Removing first keeps a single registration when setupGallery runs again after a reload.
		viewPager.removeOnPageChangeListener(this);
		viewPager.addOnPageChangeListener(this);
		viewPager.setVisibility(View.VISIBLE);
		// The listener is added after setCurrentItem, so the first page is reported here directly.
		updatePage(startPos);
	}


	private void showLoginPrompt() {
		// Guards against repeat calls from each page change while the prompt is already showing.
		if (loginPrompt.getVisibility() != View.VISIBLE) {
			loginPrompt.setVisibility(View.VISIBLE);
			loginPrompt.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			Button cancel = loginPrompt.findViewById(R.id.button_cancel);
			Button login = loginPrompt.findViewById(R.id.button_login);
			cancel.setOnClickListener(this::onLoginCancelClicked);
			login.setOnClickListener(this::onLoginClicked);
			AnalyticsTracker.logEvent("login_gallery_displayed", null);
		}
	}


	private void onLoginClicked(View view) {
		if (! LoginSdk.isLoggedIn()) {
			AnalyticsTracker.logEvent("login_gallery_login", null);
			LoginSdk.startLogin(PhotoGalleryActivity.this);
		} else {
			loginPrompt.setVisibility(View.GONE);
		}
	}


	private void onLoginCancelClicked(View view) {
		AnalyticsTracker.logEvent("login_gallery_cancel", null);
		closePressed();
	}


	private int wrapIndex(int pos) {
		// Reduces a pager position to a slot by integer division: with 13 slots, 1303 becomes 3.
		// Expects totalSlots above zero.
		return pos - ((pos / totalSlots) * totalSlots);
	}


	// 0 = photo, -1 = ad slot, -2 = lock page
	private int getPageType(int pos) {
		if (adInterval > 0) {
			int pageType = 0;
			// With an interval of 4, slots 3, 7 and 11 are ads, since their 1-based numbers are
			// multiples of 4.
			if (pos != 0 && (pos + 1) % adInterval == 0) {
				pageType = -1;
			}
			// In a layout shorter than one interval, such as 3 slots with an interval of 5, the
			// last slot becomes an ad.
			if (pos != 0 && pos == totalSlots - 1 && totalSlots < adInterval) {
				pageType = -1;
			}
			return pageType;
		}
		// Reached only when ads are off, which setupGallery ensures for locked albums; the last
		// slot is then the lock page.
		if (gallery.isLocked() && pos == gallery.getLock() - 1) {
			return -2;
		}
		return 0;
	}


	private int toGalleryIndex(int pos) {
		// Removes the ads before a slot: with an interval of 4, slot 12 becomes photo 12 - 3 = 9.
		return adInterval > 0 ? pos - (pos / adInterval) : pos;
	}


	private class GalleryAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup parent, int position, Object object) {
			// Pages are reset and ad cards recycled before removal; detaching gives a card a null
			// parent, so findAvailableAdView can reuse it.
			if (object instanceof GalleryPage) {
				((GalleryPage) object).reset();
			} else if (object instanceof AdCard) {
				((AdCard) object).recycle();
			}
			parent.removeView((View) object);
		}


		@Override
		public int getCount() {
			return adapterCount;
		}


		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}


		@Override
		public View instantiateItem(ViewGroup parent, int position) {
			int wrapped = wrapIndex(position);
			int type = getPageType(wrapped);
			if (type == 0) {
				int galIdx = toGalleryIndex(wrapped);
				GalleryPage page = (GalleryPage) getLayoutInflater().inflate(R.layout.page_gallery, parent, false);
				page.setup(PhotoGalleryActivity.this, insets);
				// Tags each page with its pager position.
				page.setTag(Integer.valueOf(position));
				GalleryImage imgData = gallery.getItem(galIdx);
				if (imgData != null) {
					page.showImage(imgData, barsVisible);
				}
				parent.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return page;
			} else if (type == -2) {
				GalleryLock lock = (GalleryLock) getLayoutInflater().inflate(R.layout.page_gallery_lock, parent, false);
				lock.setupUnlock(PhotoGalleryActivity.this);
				lock.setTag(Integer.valueOf(position));
				parent.addView(lock, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return lock;
			} else {
				if (type == -1) {
					AdCard card = findAvailableAdView();
					if (card != null) {
						card.prepareForDisplay();
						parent.addView(card, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						return card;
					}
				}
				// A blank view fills the slot when all ad cards are already attached.
				View placeholder = new View(PhotoGalleryActivity.this);
				parent.addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return placeholder;
			}
		}

	}


	@Override
	public void onUnlock() {
		PurchaseActivity.start(this);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 7001 && resultCode == RESULT_OK && SubscriptionManager.isSubscriptionActive(this)) {
			// Keeps the current slot so setupGallery reopens there after the reload.
			restorePosition = wrapIndex(viewPager.getCurrentItem());
			startLoading();
			// Passes RESULT_OK back to the caller that started the gallery.
			setResult(RESULT_OK);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		// Leaving while the prompt shows counts as cancelling it.
		if (loginPrompt.getVisibility() == View.VISIBLE) {
			AnalyticsTracker.logEvent("login_gallery_cancel", null);
		}
		logGalleryClose("back");
		super.onBackPressed();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Each ad card rebuilds its layout for the new configuration.
		for (Object adViewData : adViews) {
			((AdCard) adViewData).refreshLayout();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the load keeps onPostExecute from touching views of a destroyed activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		for (AdCard adView : (ArrayList
							  <AdCard>) adViews) {
			adView.destroy();
		}
		adViews = null;
	}


	@Override
	public void onPageScrollStateChanged(int state) {
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}


	@Override
	public void onPageSelected(int position) {
		updatePage(position);
	}


	@Override
	protected void onPause() {

		super.onPause();
		// Closes the current viewing stretch, which onResume reopens.
		totalViewMillis += System.currentTimeMillis() - openedAt;
		for (AdCard adView : (ArrayList
							  <AdCard>) adViews) {
			adView.pause();
		}
		tracker.unregister(this);
	}


	@Override
	protected void onResume() {

		super.onResume();
		// Starts a new viewing stretch, which onPause ends.
		openedAt = System.currentTimeMillis();
		// Fullscreen and immersive flags are applied only outside multi-window mode.
		if (! isInMultiWindowMode()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		for (AdCard adView : (ArrayList
							  <AdCard>) adViews) {
			adView.resume();
		}
		tracker.register(this, this);
		AnalyticsTracker.logScreenView("Gallery", this);
		// A prompt still showing after a login elsewhere is hidden and counted as completed.
		if (loginPrompt.getVisibility() == View.VISIBLE && LoginSdk.isLoggedIn()) {
			loginPrompt.setVisibility(View.GONE);
			AnalyticsTracker.logEvent("login_gallery_completed", null);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Albums of 300 items or more are not saved; the intent copy is used on restore.
		if (gallery != null && gallery.getItemCount() < 300) {
			outState.putParcelable("gal", gallery);
		}
		if (photoCount > 0) {
			// Saves a slot, not a pager position, so a restore works for any adapter count.
			outState.putInt("iix", wrapIndex(viewPager.getCurrentItem()));
		} else {
			outState.putInt("iix", - 1);
		}
		outState.putInt("phv", photosViewed);
		outState.putLong("drt", totalViewMillis);
	}


	@Override
	public void onConnectivityChanged(boolean connected) {

		if (connected) {
			// No adapter and no task means loading never finished, so it is retried.
			if (viewPager.getAdapter() == null && loadTask == null) {
				startLoading();
			} else if (adapterStale) {
				// Re-attach the adapter so pages whose images failed are rebuilt
				adapterStale = false;
				int position = viewPager.getCurrentItem();
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(position);
			}
		}
	}


	private void onPageTapped(View view) {
		onSingleTap();
	}


	@Override
	public void onImageMissing(GalleryPage page, GalleryImage img) {
		// The pager is rebuilt later in onConnectivityChanged, not here.
		adapterStale = true;
	}


	@Override
	public void onSingleTap() {
		// In restricted mode taps never toggle the bars.
		if (AppUtils.isRestrictedMode(this)) {
			return;
		}
		// Captured for the animation listener, which sets the final visibility when the slide
		// ends.
		boolean makeVisible = ! barsVisible;
		for (int childIdx = 0; childIdx < viewPager.getChildCount(); childIdx++) {
			View child = viewPager.getChildAt(childIdx);
			if (child instanceof GalleryPage) {
				((GalleryPage) child).setBarsVisible(makeVisible);
			}
		}

		Animation anim;
		if (! barsVisible) {
			// Slides the bar in from its own height above, or out to that height, over 250 ms.
			anim = new TranslateAnimation(0.0f, 0.0f, - topBar.getMeasuredHeight(), 0.0f);
		} else {
			anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, - topBar.getMeasuredHeight());
		}
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(250L);
		anim.setFillAfter(false);
		topBar.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				topBar.setVisibility(makeVisible ? View.VISIBLE : View.INVISIBLE);
			}


			@Override
			public void onAnimationRepeat(Animation animation) {
			}


			@Override
			public void onAnimationStart(Animation animation) {
				topBar.setVisibility(View.VISIBLE);
			}


		});
		// Pages created later read this flag in instantiateItem.
		barsVisible = makeVisible;
	}


	private void updatePage(int position) {

		if (gallery != null) {
			int wrapped = wrapIndex(position);
			int pageType = getPageType(wrapped);
			if (pageType == -2) {
				// The lock page and ad slots show no page count and are not logged as photo views.
				counterText.setText(null);
				counterText.setContentDescription(null);
			} else if (pageType == -1) {
				counterText.setText(R.string.text_ad);
				counterText.setContentDescription(null);
			} else {
				int galIdx = toGalleryIndex(wrapped);
				counterText.setText(getString(R.string.text_page, Integer.valueOf(galIdx + 1), Integer.valueOf(gallery.getPhotoCount())));
				counterText.setContentDescription(getString(R.string.accessibility_page, Integer.valueOf(galIdx + 1), Integer.valueOf(gallery.getPhotoCount())));
				logPhotoView(galIdx);
				// Direction comes from raw pager positions, so swiping across a block edge in a
				// looping album still counts the right way.
				if (lastPosition < position) {
					logGalleryNext(galIdx);
				} else if (lastPosition > position) {
					logGalleryPrevious(galIdx);
				}
				lastPosition = position;

				// The prompt appears once the viewer reaches the photo at 1-based position
				// loginPromptPosition or later. Repeat calls do nothing while it is visible.
				if (loginPromptPosition > 0) {
					if (galIdx >= loginPromptPosition - 1 && ! LoginSdk.isLoggedIn()) {
						showLoginPrompt();
					}
				}
			}
		}
	}


	// Prefers a free ad view that is ready, otherwise any free one
	private AdCard findAvailableAdView() {

		AdCard candidate = null;
		for (Object adViewData : adViews) {
			AdCard v = (AdCard) adViewData;
			// A free card that is already loaded wins at once; otherwise the first free card is
			// kept.
			if (v.getParent() == null && v.isLoaded()) {
				candidate = v;
				break;
			}
			if (candidate == null && v.getParent() == null) {
				candidate = v;
			}
		}
		return candidate;
	}


	private WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		applyWindowInsets(insets);
		return insets;
	}


	private void applyWindowInsets(WindowInsetsCompat insets) {

		int top = 0;
		int left = 0;
		int right = 0;
		int bottom = 0;
		DisplayCutoutCompat cutout = insets.getDisplayCutout();
		if (cutout != null) {
			left = cutout.getSafeInsetLeft();
			top = cutout.getSafeInsetTop();
			right = cutout.getSafeInsetRight();
			bottom = cutout.getSafeInsetBottom();
		}
		// The top bar gets equal side padding from the larger side inset and no bottom padding.
		int horizontal = Math.max(left, right);
		topBar.setPadding(horizontal, top, horizontal, 0);
		for (int idx = 0; idx < viewPager.getChildCount(); idx++) {
			View child = viewPager.getChildAt(idx);
			if (child instanceof GalleryPage) {
				((GalleryPage) child).applyPadding(left, top, right, bottom);
			}
		}
		// Stored so pages created after this call get the same padding through setup.
		int[] savedInsets = this.insets;
		savedInsets[0] = left;
		savedInsets[1] = top;
		savedInsets[2] = right;
		savedInsets[3] = bottom;
	}


	@Override
	public void onSwipeDown() {
		// A swipe-down from a page closes the gallery like the close button, with its own close
		// type.
		logGalleryClose("swipe");
		finish();
	}


}
