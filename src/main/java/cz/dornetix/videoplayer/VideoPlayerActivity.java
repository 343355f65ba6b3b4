/*
 * Plays one video, chosen from a list of quality variants passed in the launching intent, with
 * ExoPlayer, IMA ads, picture-in-picture and an exit transition. onCreate and onNewIntent run
 * handleIntent, which reads and sorts the files, then initViews, which builds the player once and
 * binds it to the views. Next come initPlayer or prepareVideo, where prepareVideoUrl picks a
 * quality from the network type and screen size, getVideoUrl resolves it to a file, and
 * preparePlayer loads it. Player callbacks then enable the controls, retry once on an early error
 * and close at the end. The fields videoPosition, videoStarted and pipModeEntered carry state
 * between the pause, resume and stop callbacks and the bundle.
 */
package cz.dornetix.videoplayer;

import cz.dornetix.auto.R;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.google.android.exoplayer2.video.VideoSize;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import app.fetch.AppUtils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.google.android.gms.cast.MediaMetadata;

import com.google.android.exoplayer2.audio.AudioAttributes;

import com.google.android.exoplayer2.ext.cast.CastPlayer;

import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

/**
 * Registers itself as the listener of its own ExoPlayer. Subclasses can override
 * getPrefferedVideoQuality, prepareInitialTransition, onPictureInPictureModeEntered and
 * onVideoPlaybackStarted.
 */
public class VideoPlayerActivity extends AppCompatActivity implements Player.Listener {

    /**
     * Intent extra keys. PARAM_VIDEO_FILES holds a parcelable ArrayList of VideoFile and
     * PARAM_LIVE_STREAM a boolean; the rest are read as strings.
     */
    public static final String PARAM_VIDEO_FILES = "vifi";
    public static final String PARAM_VIDEO_ID = "viid";
    public static final String PARAM_VIDEO_NAME = "vina";
    public static final String PARAM_VIDEO_THUMB = "vith";
    public static final String PARAM_VIDEO_TEXT = "vitx";

    public static final String PARAM_APP_NAME = "apna";

    /**
     * Class names that removeFromRecents and bringApplicationToFront compare against the app's
     * tasks.
     */
    public static final String PARAM_MAIN_ACTIVITY = "maac";
    public static final String PARAM_VIDEO_ACTIVITY = "viac";

    /**
     * A non-empty transition name makes onCreate start through prepareInitialTransition and makes
     * releasePlayer hide the video view.
     */
    public static final String PARAM_TRANSITION_NAME = "trna";
    public static final String PARAM_TRANSITION_OVERLAY = "trov";

    /**
     * When non-empty, becomes the ad tag URI of every media item built in preparePlayer.
     */
    public static final String PARAM_VAST_URL = "vstu";

    public static final String PARAM_LIVE_STREAM = "lvst";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate and initPlayer.
     */
    private static final String KEY_TIME = "tm";
    private static final String KEY_STARTED = "st";
    private static final String KEY_VIDEO_QUALITY = "vq";

    /**
     * Sorted by ascending quality in handleIntent. The settings sheet uses positions in this
     * sorted list as item tags.
     */
    protected ArrayList<VideoFile> videoFiles;
    protected boolean isLiveStream;
    /**
     * 0 means no choice yet, so prepareVideoUrl derives one from the network. getVideoUrl
     * overwrites it with the quality it actually picked.
     */
    protected int videoQuality;

    /**
     * Error text held back while in picture-in-picture, then shown as a dialog on the next
     * onResume.
     */
    private String errorMessage;
    /**
     * Position in milliseconds, captured in onPause, seeked back to in onResume and saved in the
     * bundle.
     */
    private long videoPosition = 0;
    /**
     * Set on the first STATE_READY. Gates the silent retry, the close on end and the pause
     * handling.
     */
    private boolean videoStarted = false;
    /**
     * Limits the silent re-prepare in onPlayerError to one attempt per activity instance.
     */
    private boolean prepareRetried = false;
    private boolean activityPaused = false;

    /**
     * Set on entering picture-in-picture and cleared by the next onResume. If it is still set at
     * onStop, the task is finished.
     */
    private boolean pipModeEntered = false;
    /**
     * Never cleared once set. It makes closePressed bring the main activity's task to the front.
     */
    private boolean pipModeUsed = false;

    /**
     * The intent last passed to handleIntent. prepareVideo(String, long) reads the cast metadata
     * from it.
     */
    protected Intent startIntent;

    protected ImaAdsLoader adsLoader;
    protected ImageView errorIcon;
    protected ImageView thumbImage;
    protected PlayerView videoView;
    protected ExoPlayer exoPlayer;
    protected CastPlayer castPlayer;

    /**
     * Last reported size with a positive width. pictureInPicturePressed needs both dimensions
     * above zero.
     */
    private VideoSize videoSize = new VideoSize(0, 0);
    /**
     * Cast description rebuilt on every prepareVideo(String, long) from the URL and intent
     * metadata.
     */
    protected MediaInfo mediaInfo;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls (app name, VAST URL, transition name, activity names) then see the
        // new extras.
        setIntent(intent);

        // Rebinds the views. The existing exoPlayer is reused because initViews builds one only
        // when the field is null.
        initViews();

        // Uses the new intent's files and parameters, from its start. Without network, only the
        // error dialog is shown.
        videoPosition = 0;
        if (!handleIntent(intent)) {
            finish();
        } else {
            if (!AppUtils.isNetworkAvailable(this)) {
                setErrorMessage(getString(R.string.vp_no_connection_format, getString(R.string.vp_check_connection)));
            } else {
                prepareVideo();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View decorView = getWindow().getDecorView();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.vp_activity_videoplayer);

        // Basic setup
        if (!handleIntent(getIntent())) {
            // Nothing else is set up when the intent carries no video files. The return skips
            // building the ads loader and the views.
            finish();
            return;
        }

        // To ignore ad errors
        AdErrorEvent.AdErrorListener errorListener = error -> {
        };
        AdEvent.AdEventListener eventListener = event -> {
        };

        // Ads configuration
        adsLoader =
                new ImaAdsLoader.Builder(this).setAdErrorListener(errorListener).setAdEventListener(eventListener).build();

        // Last known settings
        videoQuality = getPrefferedVideoQuality();

        // A saved quality, such as 360 chosen before a rotation, overrides the preferred one.
        if (savedInstanceState != null) {
            videoQuality = savedInstanceState.getInt(KEY_VIDEO_QUALITY, videoQuality);
        }

        // Must follow the adsLoader build, because initViews hands adsLoader to the media source
        // factory and calls setPlayer on it.
        initViews();

        // Fullscreen only outside multi-window mode; onMultiWindowModeChanged applies the same
        // rule when the mode changes.
        if (isInMultiWindowMode()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        final View rootView = findViewById(R.id.vp_root_container);
        // Pads the root by the system-bar top inset so the top buttons stay below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            rootView.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        // Player top buttons
        ImageButton settingButton = findViewById(R.id.vp_exoplayer_settings);
        // The quality picker is shown only when there are at least two files to choose between.
        if ((videoFiles != null) && (videoFiles.size() > 1)) {
            settingButton.setVisibility(View.VISIBLE);
        } else {
            settingButton.setVisibility(View.GONE);
        }

        ImageButton pipButton = findViewById(R.id.vp_exoplayer_pip);
        PackageManager packageManager = getPackageManager();
        // The PiP button depends on the device declaring the picture-in-picture feature.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            pipButton.setVisibility(View.VISIBLE);
        } else {
            pipButton.setVisibility(View.GONE);
        }

        // Chromecast
        MediaRouteButton mediaRouteButton = findViewById(R.id.vp_exoplayer_cast);
        mediaRouteButton.setVisibility(View.GONE);

        // If being re-initialized after previously being shut down then restart at last position
        if (savedInstanceState != null) {
            initPlayer(savedInstanceState);
        } else if (TextUtils.isEmpty(getIntent().getStringExtra(VideoPlayerActivity.PARAM_TRANSITION_NAME))) {
            initPlayer(null);
        } else {
            // In this class prepareInitialTransition calls initPlayer(null), because initViews has
            // already built exoPlayer. Subclasses can override it.
            prepareInitialTransition(null);
        }
    }

    @Override
    protected void onPause() {
        activityPaused = true;
        // In picture-in-picture the activity is paused but still visible, so playback goes on.
        // Otherwise the position is stored and playback paused. The videoStarted check avoids
        // storing a position from before the first READY.
        if ((exoPlayer != null) && videoStarted && !isInPictureInPictureMode()) {
            videoPosition = exoPlayer.getCurrentPosition();
            exoPlayer.setPlayWhenReady(false);
        }
        // Lets the screen turn off while paused; onResume adds the flag again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        activityPaused = false;

        // An error held back during picture-in-picture is shown now as a dialog, and the flashing
        // icon is stopped and hidden.
        if (errorMessage != null) {
            setErrorMessage(errorMessage);
            errorMessage = null;
            errorIcon.clearAnimation();
            errorIcon.setVisibility(View.GONE);
        }

        if (exoPlayer != null) {
            // On return from picture-in-picture, playback was never paused, so it is neither
            // restarted nor seeked. Otherwise it seeks only on a drift above 500 ms: stored 60000
            // and current 60200 gives no seek, while current 0 after recreation seeks to 60000.
            if (!pipModeEntered) {
                exoPlayer.setPlayWhenReady(true);
                if ((videoPosition > 0) && (Math.abs(exoPlayer.getCurrentPosition() - videoPosition) > 500)) {
                    exoPlayer.seekTo(videoPosition);
                }
            }
            // Reset so the next ordinary resume restores playback normally.
            pipModeEntered = false;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Dims the system bars while the video plays.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // initPlayer reads these back when the activity is recreated.
        savedInstanceState.putLong(KEY_TIME, videoPosition);
        savedInstanceState.putBoolean(KEY_STARTED, videoStarted);
        savedInstanceState.putInt(KEY_VIDEO_QUALITY, videoQuality);
    }

    @Override
    protected void onStop() {
        // Stopping while pipModeEntered is still set means no onResume followed
        // picture-in-picture. Playback is then stopped and the whole task finished.
        if (pipModeEntered) {
            if ((exoPlayer != null) && videoStarted) {
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.stop();
            }
            finishAndRemoveTask();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same thumbnail, transition and recents handling as the close
        // button.
        closePressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the ads loader and the player. After closePressed the player is already null
        // here.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (isInMultiWindowMode) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Hides the controller in picture-in-picture mode and restores it afterwards
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // Before the first READY the controller stays disabled, as initViews left it.
        if (videoStarted) {
            if (isInPictureInPictureMode) {
                pipModeEntered = true;
                pipModeUsed = true;
                videoView.setUseController(false);
            } else {
                videoView.setUseController(true);
            }
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    /**
     * Called after picture-in-picture mode was entered from the PiP button.
     */
    protected void onPictureInPictureModeEntered() {
    }

    /**
     * Handle video live stream styles.
     */
    private void styleAsLiveStream(boolean enabled) {
        if (enabled) {
            // Live streams swap the position, progress, time and duration views for the live
            // label.
            videoView.findViewById(R.id.vp_exo_position).setVisibility(View.GONE);
            videoView.findViewById(R.id.vp_exo_progress).setVisibility(View.GONE);
            videoView.findViewById(R.id.vp_exo_time).setVisibility(View.GONE);
            videoView.findViewById(R.id.vp_exo_duration).setVisibility(View.GONE);
            videoView.findViewById(R.id.vp_exo_live).setVisibility(View.VISIBLE);
        } else {
            videoView.findViewById(R.id.vp_exo_position).setVisibility(View.VISIBLE);
            videoView.findViewById(R.id.vp_exo_progress).setVisibility(View.VISIBLE);
            videoView.findViewById(R.id.vp_exo_time).setVisibility(View.VISIBLE);
            videoView.findViewById(R.id.vp_exo_duration).setVisibility(View.VISIBLE);
            videoView.findViewById(R.id.vp_exo_live).setVisibility(View.GONE);
        }
    }

    /**
     * Initialize the player
     */
    protected void initPlayer(Bundle savedInstanceState) {
        // If being re-initialized after previously being shut down then restart at last position
        if (savedInstanceState != null) {
            // Missing keys read as 0 and false.
            long savedTime = savedInstanceState.getLong(KEY_TIME);
            boolean savedStarted = savedInstanceState.getBoolean(KEY_STARTED);
            videoPosition = savedTime;
            videoStarted = savedStarted;
        }

        // When offline, only the error dialog appears and nothing is prepared.
        if (!AppUtils.isNetworkAvailable(this)) {
            setErrorMessage(getString(R.string.vp_no_connection_format, getString(R.string.vp_check_connection)));
        } else {
            prepareVideo();
        }
    }

    /**
     * Destroys the player
     */
    private void releasePlayer() {
        if (adsLoader != null) {
            adsLoader.release();
        }

        if (exoPlayer != null) {
            // closePressed makes the thumbnail visible just before this, so with a transition only
            // the thumbnail remains visible.
            String trasitionTargetViewName = getIntent().getStringExtra(VideoPlayerActivity.PARAM_TRANSITION_NAME);
            if (!TextUtils.isEmpty(trasitionTargetViewName)) {
                videoView.setVisibility(View.INVISIBLE);
            }

            // The view is detached and the listener removed before release, so no callbacks reach
            // this activity from a released player. The null field lets initViews build a fresh
            // player.
            videoView.setPlayer(null);
            exoPlayer.stop();
            exoPlayer.removeListener(this);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Sets error message
     */
    protected void setErrorMessage(String error) {
        // When canShowDialogs is false the message is dropped. The dialog cannot be cancelled, so
        // OK, which closes the player, is its only way out.
        if (AppUtils.canShowDialogs(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.vp_error);
            builder.setMessage(error);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // A failing dismiss is swallowed so closePressed still runs.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
                closePressed();
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            // getButton is called after show, once the dialog's buttons exist.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.vp_accent));
        }
    }

    /**
     * Method used by activities to get video quality
     *
     * @return Preffered video quality
     */
    protected int getPrefferedVideoQuality() {
        // 0 means no preference, so prepareVideoUrl falls back to the network-based default.
        return 0;
    }

    /**
     * Returns stream url based on quality. If quality not available, returns the lowest one
     */
    protected String getVideoUrl(int quality) {
        // First pass: the highest quality at or below the request. With files 360, 720 and 1080, a
        // request of 800 gives 720. Because resultQuality starts at 0, only positive qualities
        // match.
        int resultQuality = 0;
        String result = null;
        for (VideoFile file : videoFiles) {
            if ((file.getQuality() > resultQuality) && (file.getQuality() <= quality)) {
                resultQuality = file.getQuality();
                result = file.getUrl();
            }
        }

        // requested quality or lower isn't available
        if (result == null) {
            resultQuality = Integer.MAX_VALUE;
            for (VideoFile file : videoFiles) {
                if (file.getQuality() < resultQuality) {
                    resultQuality = file.getQuality();
                    result = file.getUrl();
                }
            }
        }

        // Records the quality actually picked, so later prepares reuse it and the settings sheet
        // highlights it.
        videoQuality = resultQuality;
        return result;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        switch (state) {
            case Player.STATE_READY:
                // The controller, disabled since initViews, is enabled and shown on the first
                // READY.
                videoView.setUseController(true);
                videoView.showController();
                videoStarted = true;
                break;
            case Player.STATE_ENDED:
                // Reaching the end returns RESULT_OK only when playback had been READY. Otherwise
                // the RESULT_CANCELED set in handleIntent stays.
                if (videoStarted) {
                    setResult(RESULT_OK);
                    closePressed();
                }
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Before the first STATE_READY, only the first error re-prepares the video instead of showing a
        // dialog. After that, an offline device replaces the player's message with the
        // check-connection text.
        if (!videoStarted && !prepareRetried) {
            prepareRetried = true;
            prepareVideo();
        } else {
            // In picture-in-picture the message is stored and a flashing icon shown instead of a
            // dialog; onResume shows it later.
            boolean pip = isInPictureInPictureMode();

            String errorDetail = error.getMessage();
            if (!AppUtils.isNetworkAvailable(this)) {
                errorDetail = getString(R.string.vp_check_connection);
            }
            String errorMessage = getString(R.string.vp_no_connection_format, errorDetail);

            if (pip) {
                this.errorMessage = errorMessage;

                errorIcon.setVisibility(View.VISIBLE);
                Animation flashingAnimation = AnimationUtils.loadAnimation(this, R.anim.vp_flashing_alpha);
                errorIcon.startAnimation(flashingAnimation);
            } else {
                setErrorMessage(errorMessage);
            }
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        // The thumbnail covers the player until the first video frame is drawn.
        thumbImage.setVisibility(View.GONE);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Reports with zero width are ignored, so the last real size is kept.
        if (videoSize.width > 0) {
            this.videoSize = videoSize;
        }
    }

    /**
     * Picture in picture mode
     */
    public void pictureInPicturePressed(View view) {
        if (!isInPictureInPictureMode()) {
            // Picture-in-picture is requested only after a video size is known. The controller is
            // hidden first, and the subclass hook runs right after the request.
            if ((videoSize.width > 0) && (videoSize.height > 0)) {
                videoView.setUseController(false);
                enterPictureInPictureMode(new PictureInPictureParams.Builder().build());

                onPictureInPictureModeEntered();
            }
        }
    }

    /**
     * Closes player, returns to calling activity
     */
    protected void closePressed() {
        // Portrait is decided by comparing the screen width and height from AppUtils.
        boolean isPortrait = AppUtils.getScreenWidth(this) < AppUtils.getScreenHeight(this);

        if (isPortrait) {
            // Only a TextureView can be read back as a bitmap. Otherwise the thumbnail keeps its
            // earlier image.
            if (!(videoView == null) && videoView.getVideoSurfaceView() instanceof TextureView) {
                // Show the current video frame in the thumbnail for the exit transition
                if ((exoPlayer != null) && (exoPlayer.getCurrentPosition() > 100)) {
                    // We've played enough for a frame or two, show the current video frame
                    Bitmap frame = ((TextureView) videoView.getVideoSurfaceView()).getBitmap();
                    thumbImage.setImageBitmap(frame);
                }
                thumbImage.setVisibility(ImageView.VISIBLE);
            }
        }

        // Released before finishing, so onDestroy's own releasePlayer finds exoPlayer null.
        releasePlayer();

        if (isPortrait) {
            // Portrait finishes with the shared-element exit transition; landscape finishes
            // directly.
            supportFinishAfterTransition();
        } else {
            finish();
        }

        // Excludes from recents every app task whose base intent names the video activity class.
        removeFromRecents();

        // If picture-in-picture was used, the task whose base activity is PARAM_MAIN_ACTIVITY is
        // moved to the front.
        if (!isInPictureInPictureMode() && pipModeUsed) {
            bringApplicationToFront();
        }
    }

    /**
     * Prepare video from external arguments
     */
    private void prepareVideo() {
        String videoUrl = prepareVideoUrl();

        // A null URL means prepareVideoUrl has already shown the error dialog.
        if (videoUrl != null) {
            prepareVideo(videoUrl, 0);

            // handleIntent sets startIntent before any prepare. The hook runs after this full
            // prepare (start, retry, new intent), but not after a quality change.
            if (startIntent != null) {
                onVideoPlaybackStarted();
            }
        }
    }

    /**
     * Prepare video from current settings
     */
    private void prepareVideo(long currentPosition) {
        String videoUrl = prepareVideoUrl();

        if (videoUrl != null) {
            prepareVideo(videoUrl, currentPosition);
        }
    }

    /**
     * Loads the player first, then builds the cast metadata. The video name falls back to
     * PARAM_VIDEO_TEXT when empty.
     */
    private void prepareVideo(String videoUrl, long currentPosition) {
        preparePlayer(videoUrl, currentPosition);

        String applicationName = startIntent.getStringExtra(VideoPlayerActivity.PARAM_APP_NAME);
        String videoName = startIntent.getStringExtra(VideoPlayerActivity.PARAM_VIDEO_NAME);
        String videoThumb = startIntent.getStringExtra(VideoPlayerActivity.PARAM_VIDEO_THUMB);
        if (TextUtils.isEmpty(videoName)) {
            videoName = startIntent.getStringExtra(VideoPlayerActivity.PARAM_VIDEO_TEXT);
        }

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (applicationName != null) {
            movieMetadata.putString(MediaMetadata.KEY_TITLE, applicationName);
        }
        if (videoName != null) {
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, videoName);
        }
        if (videoThumb != null) {
            movieMetadata.addImage(new WebImage(Uri.parse(videoThumb)));
        }

        // Built as buffered with a generic content type whether or not the stream is live.
        mediaInfo = new MediaInfo.Builder(videoUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/x-unknown")
                .setMetadata(movieMetadata)
                .build();
    }

    /**
     * In this class the player already exists after initViews in onCreate, so playback starts at
     * once.
     */
    protected void prepareInitialTransition(Bundle savedInstanceState) {
        if (exoPlayer != null) {
            initPlayer(savedInstanceState);
        }
    }

    /**
     * Prepare player and it's settings
     */
    private void preparePlayer(String videoUrl) {
        // Starts the new media from position 0.
        preparePlayer(videoUrl, 0);
    }

    private void preparePlayer(String videoUrl, long currentPosition) {
        // Read through getIntent, which onNewIntent updates with setIntent.
        String applicationName = getIntent().getStringExtra(PARAM_APP_NAME);
        String vastUrl = getIntent().getStringExtra(PARAM_VAST_URL);

        // The bandwidth meter and this data source factory are used only by the HLS media source
        // built below.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter, DataSourceUtils.createDataSourceFactory(this, applicationName));

        Uri videoUri = Uri.parse(videoUrl);
        Uri vastUri = TextUtils.isEmpty(vastUrl) ? null : Uri.parse(vastUrl);

        // Clears the previous media and position before the new item is set.
        exoPlayer.stop();
        exoPlayer.seekTo(0);

        // HLS is detected by ".m3u8" anywhere in the URL, including the query.
        if (videoUrl.contains(".m3u8")) {
            final MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
            mediaItemBuilder.setUri(videoUri);
            mediaItemBuilder.setAdTagUri(vastUri);
            // The explicit MIME type lets the player's DefaultMediaSourceFactory choose HLS for
            // the non-live branch.
            mediaItemBuilder.setMimeType("application/x-mpegURL");

            MediaItem mediaItem = mediaItemBuilder.build();
            HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);

            // Live streams use an HlsMediaSource built with this bandwidthMeter. Other HLS items go
            // through the player's own factory, which carries the ads loader.
            if (isLiveStream) {
                exoPlayer.setMediaSource(hlsMediaSource);
            } else {
                exoPlayer.setMediaItem(mediaItem);
            }

            exoPlayer.prepare();
        } else {
            final MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
            mediaItemBuilder.setUri(videoUri);
            mediaItemBuilder.setAdTagUri(vastUri);

            MediaItem mediaItem = mediaItemBuilder.build();
            // The item starts at currentPosition milliseconds, so a quality switch continues from
            // where playback was.
            exoPlayer.setMediaItem(mediaItem, currentPosition);
            exoPlayer.prepare();
        }

        // Restyled on every prepare, so a new intent that switches between live and on-demand
        // updates the controls.
        styleAsLiveStream(isLiveStream);
        // Playback starts as soon as the source is ready.
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Prepare stream based on stored values. Priority is 1. last known user settings 2. phone
     * settings 3. sane defaults
     */
    private String prepareVideoUrl() {
        String result = null;

        int qualityVideo = videoQuality;

        //
        // Android default video quality based on internet speed
        //
        if (qualityVideo == 0) {
            // Network types map to default heights; any other value gets 540. For example, a type
            // of 2 gives 360.
            int network = AppUtils.getNetworkType(this);
            switch (network) {
                case 4:
                    qualityVideo = 720;
                    break;
                case 3:
                    qualityVideo = 540;
                    break;
                case 2:
                    qualityVideo = 360;
                    break;
                case 128:
                    qualityVideo = 1080;
                    break;
                default:
                    qualityVideo = 540;
                    break;
            }
        }

        // Never exceed the smaller screen dimension
        int maxQuality = getMaximumQuality();

        // Play max or video quality
        qualityVideo = (qualityVideo > maxQuality) ? maxQuality : qualityVideo;
        // The cap from getMaximumQuality also applies to a user choice. A default of 1080 on a
        // 720x1280 screen becomes 720, and getVideoUrl then takes the best file at or below 720,
        // or the lowest file.
        String videoUrl = getVideoUrl(qualityVideo);

        if (videoUrl != null) {
            result = videoUrl;
        } else {
            // Reached when getVideoUrl returns null.
            setErrorMessage(getString(R.string.vp_unavailable_stream));
        }

        return result;
    }

    /**
     * Obtain maximum video quality from the smaller screen dimension
     */
    private int getMaximumQuality() {
        int screenWidth = AppUtils.getScreenWidth(this);
        int screenHeight = AppUtils.getScreenHeight(this);
        // Taking the smaller dimension makes the cap the same in portrait and landscape: 1080x1920
        // gives 1080 either way.
        return Math.min(screenWidth, screenHeight);
    }

    /**
     * Intent should contain stream params
     */
    private boolean handleIntent(Intent intent) {
        // Stored even when the intent is then rejected.
        startIntent = intent;

        // Stays the result unless the video plays to its end.
        setResult(RESULT_CANCELED);

        videoFiles = intent.getParcelableArrayListExtra(PARAM_VIDEO_FILES);

        isLiveStream = intent.getBooleanExtra(PARAM_LIVE_STREAM, false);

        // A missing or empty list finishes the activity. Both callers also finish on false.
        if ((videoFiles == null) || videoFiles.isEmpty()) {
            finish();
            return false;
        } else {
            // Sort from lowest to highest stream
            Collections.sort(videoFiles, (lhs, rhs) -> lhs.getQuality() - rhs.getQuality());
            return true;
        }
    }

    /**
     * Obtain default views
     */
    private void initViews() {
        // Views are looked up again on every call, since onNewIntent calls this too.
        errorIcon = findViewById(R.id.vp_icon_error);
        thumbImage = findViewById(R.id.vp_thumb_image);

        videoView = findViewById(R.id.vp_exoPlayer);

        // The player is built once per activity instance. The ads loader provider returns the
        // single adsLoader for any ad configuration.
        if (exoPlayer == null) {
            String applicationName = getIntent().getStringExtra(PARAM_APP_NAME);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, DataSourceUtils.createDataSourceFactory(this, applicationName));

            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            mediaSourceFactory.setAdsLoaderProvider(adsConfiguration -> adsLoader);
            mediaSourceFactory.setAdViewProvider(videoView);

            ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
            builder.setMediaSourceFactory(mediaSourceFactory);

            exoPlayer = builder.build();
            exoPlayer.addListener(this);

            // usage: media, content type: movie
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();
            // The true flag lets ExoPlayer manage audio focus with these attributes.
            exoPlayer.setAudioAttributes(audioAttributes, true);
        }

        // Controller stays hidden until playback is ready; on TV it never hides by itself
        videoView.setUseController(false);
        if (AppUtils.isTv(this)) {
            videoView.setControllerHideOnTouch(false);
            videoView.setControllerShowTimeoutMs(-1);
        }
        // On every call, the view and the ads loader are bound to the same player.
        videoView.setPlayer(exoPlayer);
        adsLoader.setPlayer(exoPlayer);

        // Apply a near-1 horizontal scale to the video surface
        if (videoView.getVideoSurfaceView() != null) {
            videoView.getVideoSurfaceView().setScaleX(1.00001f);
        }
    }

    /**
     * Settings button
     */
    public void settingsPressed(View view) {
        // Matches the visibility rule for the settings button in onCreate.
        if (videoFiles.size() > 1) {
            final CoordinatorLayout coordinatorLayout = findViewById(R.id.vp_root_container);
            final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.VideoPlayerAlertDialogStyle);
            final LinearLayout menuItemsContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.vp_bottomsheet_menu, coordinatorLayout, false);
            dialog.setContentView(menuItemsContainer);

            View.OnClickListener menuItemClickListener = clickedItem -> {
                // The tag is the item's position in the sorted videoFiles, set in the loop below.
                int position = (int) clickedItem.getTag();
                int quality = videoFiles.get(position).getQuality();
                // Picking the current quality only closes the sheet. Any other choice re-prepares
                // from the current position through prepareVideoUrl, so the screen cap and the
                // fallback still apply.
                if (quality != videoQuality) {
                    videoQuality = quality;
                    if (exoPlayer != null) {
                        prepareVideo(exoPlayer.getCurrentPosition());
                    }
                }
                dialog.dismiss();
            };

            int color = ContextCompat.getColor(VideoPlayerActivity.this, R.color.vp_accent);
            int maximumQuality = getMaximumQuality();

            for (int i = 0; i < videoFiles.size(); i++) {
                VideoFile videoFile = videoFiles.get(i);

                // Qualities above the screen cap are not listed. Tags keep the original positions,
                // so lookups stay correct.
                if (videoFile.getQuality() <= maximumQuality) {
                    TextView item = (TextView) getLayoutInflater().inflate(R.layout.vp_bottomsheet_menu_item, menuItemsContainer, false);
                    item.setText(videoFile.getQuality() + "p");
                    item.setTag(i);
                    item.setOnClickListener(menuItemClickListener);
                    menuItemsContainer.addView(item);

                    // Change color to selected item
                    if (videoQuality == videoFile.getQuality()) {
                        item.setTextColor(color);
                        item.setTypeface(item.getTypeface(), Typeface.BOLD);
                    }
                }
            }

            dialog.show();
        }
    }

    /**
     * Empty here. prepareVideo() calls it after each full prepare.
     */
    protected void onVideoPlaybackStarted() {
    }

    /**
     * Remove activity from recents
     */
    private void removeFromRecents() {
        // Defaults to this class's own name when the extra is absent.
        String videoActivityName = getIntent().getStringExtra(PARAM_VIDEO_ACTIVITY);
        if (videoActivityName == null) {
            videoActivityName = VideoPlayerActivity.class.getName();
        }

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            if (tasks != null) {
                for (ActivityManager.AppTask task : tasks) {
                    ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                    if (taskInfo != null) {
                        ComponentName componentName = taskInfo.baseIntent.getComponent();
                        if (componentName != null) {
                            // Matches on the base intent's component, and every matching task is
                            // excluded, not only the current one.
                            if (TextUtils.equals(componentName.getClassName(), videoActivityName))
                                task.setExcludeFromRecents(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bring the main activity to the front
     */
    private void bringApplicationToFront() {
        // If absent, the comparison below with a real class name is false, so no task is moved.
        String mainActivityName = getIntent().getStringExtra(PARAM_MAIN_ACTIVITY);

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            if (tasks != null) {
                for (ActivityManager.AppTask task : tasks) {
                    ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                    if (taskInfo != null) {
                        // Uses the task's base activity here, where removeFromRecents uses the
                        // base intent's component.
                        ComponentName componentName = taskInfo.baseActivity;
                        if (componentName != null) {
                            if (TextUtils.equals(componentName.getClassName(), mainActivityName)) {
                                task.moveToFront();
                            }
                        }
                    }
                }
            }
        }
    }

}
