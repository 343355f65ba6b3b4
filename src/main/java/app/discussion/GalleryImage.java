package app.discussion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable image entry. The Parcel form stores url, caption, thumbnailUrl, width and height in
 * that fixed order.
 */
public class GalleryImage implements Parcelable {
    public static final Creator<GalleryImage> CREATOR = new Creator<GalleryImage>() {
        @Override
        public GalleryImage createFromParcel(Parcel parcel) {
            return new GalleryImage(parcel);
        }

        @Override
        public GalleryImage[] newArray(int size) {
            return new GalleryImage[size];
        }
    };

    private final String url;
    private final String caption;
    private final String thumbnailUrl;
    private final int width;
    private final int height;

    public GalleryImage(String url, String caption, String thumbnailUrl, int width, int height) {
        this.url = url;
        this.caption = caption;
        this.thumbnailUrl = thumbnailUrl;
        this.width = width;
        this.height = height;
    }

    /**
     * This order must match writeToParcel field for field. Swapping two reads of the same type
     * would silently exchange their values.
     */
    protected GalleryImage(Parcel parcel) {
        url = parcel.readString();
        caption = parcel.readString();
        thumbnailUrl = parcel.readString();
        width = parcel.readInt();
        height = parcel.readInt();
    }

    public int getHeight() {
        return height;
    }

    public String getCaption() {
        return caption;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUrl() {
        return url;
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
        // The Parcel constructor reads these five fields back in this exact order.
        dest.writeString(url);
        dest.writeString(caption);
        dest.writeString(thumbnailUrl);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
