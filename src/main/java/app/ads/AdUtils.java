/*
 * Holds the three banner sizes shared by the ad screens and derives per-request targeting from an
 * ad unit path.
 */
package app.ads;

import com.google.android.gms.ads.AdSize;

import java.util.HashMap;
import java.util.Map;

/**
 * The banner sizes the app requests and the custom targeting sent with each Ad Manager request.
 * Screens that show ads implement it.
 */
public interface AdUtils {

    AdSize PRIMARY_AD_SIZE = AdSize.MEDIUM_RECTANGLE;
    AdSize SECONDARY_AD_SIZE = AdSize.BANNER;
    AdSize TERTIARY_AD_SIZE = AdSize.LARGE_BANNER;

    /**
     * Targeting for an ad unit path "/network/site/vertical/position/.../section": the platform,
     * the position and the section the slot stands in.
     */
    static Map<String, String> getCustomParams(String adUnit) {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        if (adUnit != null) {
            // Slashes at both ends are stripped and runs of slashes split as one, so
            // "/1234/site/news/top/home" gives five parts: position "top" and section "home";
            // null, or a path of three parts or fewer, yields only the platform.
            String[] parts = adUnit.replaceAll("^/+|/+$", "").split("/+");
            if (parts.length > 3) {
                params.put("position", parts[3]);
            }
            if (parts.length > 4) {
                params.put("section", parts[parts.length - 1]);
            }
        }
        return params;
    }
}
