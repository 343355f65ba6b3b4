/*
 * Builds the ExoPlayer HTTP data-source factory whose requests carry a user agent made by
 * Util.getUserAgent from the context and app name.
 */
package cz.dornetix.videoplayer;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * The HTTP source the player reads streams through, sent with the app's user agent.
 */
public final class DataSourceUtils {

    private DataSourceUtils() {
    }

    public static DataSource.Factory createDataSourceFactory(Context context, String appName) {
        // A new factory on every call; nothing is cached.
        return new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(context, appName));
    }
}
