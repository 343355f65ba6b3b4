/*
 * Runs a six-page onboarding pager that the user moves only with the Next button, because touches
 * on the pager and the background image are swallowed. Scrolling drives the dot indicator, the
 * Next/Start label and a parallax scroll of a wide background image, all through onPageScrolled.
 * Next on the fifth page asks for notification permission on API 33 and up and advances after the
 * answer; on the sixth page it starts login, whose outcome onResume checks. The intro state is set
 * to 1 when shown and to 2 when finished by login or skip, and the caller gets RESULT_OK or
 * RESULT_CANCELED.
 */
package cz.dornetix.auto;

import app.ads.AdUtils;

import app.article.AnalyticsTracker;
import app.article.RemoteConfigHelper;
import app.article.AppSettings;
import app.fetch.AppUtils;
import app.fetch.BackgroundTask;
import app.home.PageFragment;
import onboarding.OnboardingHelper;
import onboarding.OnboardingLoader;

import cz.dornetix.login.LoginSdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import cz.dornetix.auto.R.anim;
import cz.dornetix.auto.R.id;
import cz.dornetix.auto.R.layout;
import cz.dornetix.auto.R.string;

import java.lang.reflect.Field;

public class IntroActivity extends BaseActivity implements AdUtils, ViewPager.OnPageChangeListener {

    /**
     * Creates a fresh PageFragment per position. getCount is the page total that onNext,
     * updateDots and the parallax all read.
     */
    private static class IntroPagerAdapter extends FragmentStatePagerAdapter {

        IntroPagerAdapter(FragmentManager fm) {super(fm);}

        @Override
        public int getCount() {return 6;}

        @Override
        public Fragment getItem(int position) {return PageFragment.newPageInstance(position);}
    }

    /**
     * Ignores the duration asked for and always scrolls over 500 ms, so every button-driven page
     * change takes the same time.
     */
    private static class SlowScroller extends Scroller {

        private final int duration = 500;

        public SlowScroller(Context context, Interpolator interpolator) {super(context, interpolator);}

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    private ViewPager pager;
    private IntroPagerAdapter pagerAdapter;
    private Button nextButton;
    private Button skipButton;
    private HorizontalScrollView scrollView;
    private ViewGroup contentContainer;
    private Animation selectedDotAnim;
    private Animation previousDotAnim;
    private Animation otherDotAnim;
    private LinearLayout dotsContainer;
    private int currentDot;
    private int imageWidth;
    private int screenWidth;

    private boolean loginPending = false;

    public IntroActivity() {this.currentDot = -1;}

    private void finishIntro(boolean completed) {
        if (completed) {
            AppSettings.setIntroState(2, this);
            this.setResult(RESULT_OK);
        } else {
            this.setResult(RESULT_CANCELED);
        }
        this.finish();
    }

    /**
     * Returning true consumes every touch, so neither view scrolls by finger.
     */
    private static boolean blockScrollTouch(View v, MotionEvent e) {return true;}

    private static boolean blockPagerTouch(View v, MotionEvent e) {return true;}

    private void onNextClicked(View v) {this.onNext();}

    private void onSkipClicked(View v) {this.onSkip();}

    /**
     * When the image is narrower than the scroll view, its height is scaled by the scroll view's
     * width; for example, a 300x600 image in a 400 px view gets height 400 x 2 = 800. Its width is
     * kept for the parallax calculation.
     */
    private void fitImageHeight(ImageView image) {
        if (image.getWidth() < this.scrollView.getWidth()) {
            float ratio = (float) image.getHeight() / (float) image.getWidth();
            image.getLayoutParams().height = (int) ((float) this.scrollView.getWidth() * ratio);
            image.requestLayout();
        }

        this.imageWidth = image.getWidth();
    }

    private void animateToLastPage() {
        TransitionManager.beginDelayedTransition(this.contentContainer);
        this.nextButton.setText(string.start);
    }

    private void logEvent(String event) {
        Bundle params = new Bundle();
        params.putBoolean("skip_available", RemoteConfigHelper.isEnabled());
        AnalyticsTracker.logEvent(event, params);
    }

    /**
     * Clears the pending flag however login ended. The intro finishes only if the user is now
     * logged in; otherwise it stays on the last page for another try.
     */
    private void onLoginCompleted() {
        loginPending = false;
        if (LoginSdk.isLoggedIn()) {
            this.logEvent("login_intro_completed");
            this.finishIntro(true);
        }
    }

    private void onNext() {
        int current = pager.getCurrentItem();
        int total = pagerAdapter.getCount();

        // With six pages, index 5 starts login, index 4 asks for notifications, and indexes 0 to 3
        // just advance.
        if (current == total - 1) {
            // Последний page — запускаем авторизацию
            startLogin();
        } else if (current == total - 2) {
            // Предпоследний page — запрашиваем push-разрешение
            requestNotificationsThenNext();
        } else {
            pager.setCurrentItem(current + 1, true);
        }
    }

    private void goToNextPage() { pager.setCurrentItem(pager.getCurrentItem() + 1, true); }

    /**
     * Skipping still counts as completed: state 2 and RESULT_OK.
     */
    private void onSkip() {
        this.logEvent("login_intro_skip");
        this.finishIntro(true);
    }

    private void startLogin() {
        // Удержание нажатия
        if (loginPending) {
            return;
        }

        // Kept in the saved state so that onResume after login checks the outcome, even in a
        // recreated activity.
        loginPending = true;
        this.logEvent("login_intro_login");

        // A user who is already logged in finishes at once, without the login screen.
        if (LoginSdk.isLoggedIn()) {
            onLoginCompleted();
        } else {
            LoginSdk.startLogin(this);
        }
    }

    private void requestNotificationsThenNext() {
        // Уведомления работают на всех никифонах,
        // но разрешение ими нужно запрашивать только на версии 33+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                // onRequestPermissionsResult() — перейти на следующую страницу
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 100);
            } else {
                goToNextPage();
            }
        } else {
            goToNextPage();
        }
    }

    /**
     * Runs only when the page actually changes, since onPageScrolled calls it on every scroll
     * frame. The new page plays the selected animation, the previous page its own, and all others
     * the third. currentDot starts at -1, so the first call from onCreate always runs.
     */
    private void updateDots(int currentPage) {
        if (currentPage != currentDot) {
            for(int i = 0; i < dotsContainer.getChildCount(); ++i) {
                View dot = dotsContainer.getChildAt(i);
                if (i == currentPage) {
                    dot.startAnimation(selectedDotAnim);
                } else if (i == currentDot) {
                    dot.startAnimation(previousDotAnim);
                } else {
                    dot.startAnimation(otherDotAnim);
                }
            }

            if (currentPage == pagerAdapter.getCount() - 1) {
                // Posted to the container's queue so the label change runs as a delayed
                // transition.
                this.contentContainer.post(this::animateToLastPage);

                // Skip is offered only on the last page and only when the remote flag is on.
                if (RemoteConfigHelper.isEnabled()) {
                    skipButton.setVisibility(View.VISIBLE);
                    skipButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                }

                this.logEvent("login_intro_displayed");
            } else {
                this.nextButton.setText(string.next);
            }

            currentDot = currentPage;
        }
    }

    /**
     * Started for a result with request code 7004 and no animation; finishIntro supplies the
     * result.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, 7004);
    }

    @Override
    protected void applyInsetsHeights(int statusBarHeight, int windowBottomInset) {
        super.applyInsetsHeights(statusBarHeight, windowBottomInset);
        this.findViewById(id.ly_top).setPadding(0, statusBarHeight, 0, 0);
        this.contentContainer.setPadding(0, 0, 0, windowBottomInset);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Back counts as not completed, so this path leaves the intro state as it was.
        this.finishIntro(false);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(layout.activity_intro);

        // Restores a pending login so the onResume check still runs after recreation.
        if (savedInstanceState != null) {
            loginPending = savedInstanceState.getBoolean("lgn_srt", false);
        }

        this.screenWidth = AppUtils.getScreenWidth(this);
        this.contentContainer = this.findViewById(id.contentContainer);
        this.scrollView = this.findViewById(id.hscrl_img_sv);
        this.pager = this.findViewById(id.pgr_pg);
        this.nextButton = this.findViewById(id.btn_next);
        this.skipButton = this.findViewById(id.btn_skip);
        this.scrollView.setOnTouchListener((v, event) -> blockScrollTouch(v, event));
        this.pagerAdapter = new IntroPagerAdapter(this.getSupportFragmentManager());

        // Replace the pager's scroller with a slower one
        try {
            // Swaps the pager's private scroller for SlowScroller by reflection. If the field is
            // missing or cannot be set, the exceptions are swallowed and the default scroller
            // stays.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            SlowScroller scroller = new SlowScroller(this.pager.getContext(), new DecelerateInterpolator());
            field.set(this.pager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOffscreenPageLimit(2);
        this.pager.setCurrentItem(0);
        this.pager.addOnPageChangeListener(this);
        this.pager.setOnTouchListener((v, event) -> blockPagerTouch(v, event));
        this.nextButton.setOnClickListener(this::onNextClicked);
        this.skipButton.setOnClickListener(this::onSkipClicked);
        this.skipButton.setVisibility(View.INVISIBLE);

        this.setupInsets(this.findViewById(id.constraint));
        this.selectedDotAnim = AnimationUtils.loadAnimation(this, anim.anim_selected_dot);
        this.previousDotAnim = AnimationUtils.loadAnimation(this, anim.anim_previous_dot);
        this.otherDotAnim = AnimationUtils.loadAnimation(this, anim.anim_other_dot);
        this.dotsContainer = this.findViewById(id.page_indicator);
        // Sets up the dots and the Next label for page 0.
        this.updateDots(0);
        ImageView image = this.findViewById(id.hscrl_img_img);
        // Posted so the image has been measured before its size is read.
        image.post(() -> this.fitImageHeight(image));
        AppSettings.setIntroState(1, this);
        AnalyticsTracker.logScreenView("Onboarding", this);
        // Onboarding data is fetched in the background only when the helper says it should be
        // shown, using the application context rather than this activity.
        if (OnboardingHelper.shouldShow(getApplicationContext())) {
            new OnboardingLoader.FetchTask(getApplicationContext())
                    .executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
        }
    }

    public void onPageScrollStateChanged(int state) {}

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The dot moves once the swipe passes halfway: position 2 with offset 0.6 marks dot 3.
        int currentDot = positionOffset >= 0.5F ? position + 1 : position;
        this.updateDots(currentDot);
        float lastPage = (this.pagerAdapter.getCount() - 1);
        // Maps progress across the pages onto the image's extra width. Example: a 2000 px image, a
        // 1000 px screen, position 2 and offset 0.5 give 1000 x 2.5 / 5 = 500 px, and the last
        // page scrolls the full 1000.
        int scrollOffset = (int) ((float) (this.imageWidth - this.screenWidth) * ((float) position + positionOffset) / lastPage);
        this.scrollView.setScrollX(scrollOffset);
    }

    public void onPageSelected(int position) {}

    /**
     * Advances for any outcome and any request code, so a denied permission still moves on to the
     * login page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        goToNextPage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On return from the login screen, a pending login is checked and ended.
        if (loginPending) onLoginCompleted();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("lgn_srt", loginPending);
    }
}
