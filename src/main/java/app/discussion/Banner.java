/*
 * Describes a clickable image banner, with image and link URLs and a pixel size, built from a JSON
 * object or restored from a parcel. Outside a parcel, parseJson is the only way to make one, and
 * it returns null when the object is null or lacks a required field.
 */
package app.discussion;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Banner implements Parcelable {
    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel parcel) {
            return new Banner(parcel);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    private final String linkUrl;
    private final String imageUrl;
    private final int width;
    private final int height;

    private Banner(int width, int height, String imageUrl, String linkUrl) {
        this.width = width;
        this.height = height;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
    }

    protected Banner(Parcel parcel) {
        width = parcel.readInt();
        height = parcel.readInt();
        imageUrl = parcel.readString();
        linkUrl = parcel.readString();
    }

    /**
     * img and url are required: getString throws when either is missing, and the catch turns that
     * into null. w and h are optional and read as 0 when absent.
     */
    static Banner parseJson(JSONObject obj) {
        if(obj != null) try {
            String imageUrl = obj.getString("img");
            String linkUrl = obj.getString("url");
            int width = obj.optInt("w");
            int height = obj.optInt("h");
            // fall back to the default banner size when dimensions are missing
            if(width == 0 || height == 0) {
                // The fallback replaces both values even when one is present, so w=300 with no h
                // gives 640 by 259.
                width = 640;
                height = 259;
            }
            return new Banner(width, height, imageUrl, linkUrl);
        } catch(Exception ignored) {}
        return null;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getHeight() {
        return height;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor: width, height, image URL, link URL.
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(imageUrl);
        dest.writeString(linkUrl);
    }
}
