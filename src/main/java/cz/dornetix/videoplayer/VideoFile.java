/*
 * Immutable pair sent between components through a Parcel, with writeToParcel and the Parcel
 * constructor forming a matched write and read.
 */
package cz.dornetix.videoplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stream of a video: its quality (the picture height, e.g. 720) and its URL.
 */
public class VideoFile implements Parcelable {

    private final int quality;
    private final String url;

    public VideoFile(int quality, String url) {
        this.quality = quality;
        this.url = url;
    }

    /**
     * Reads in the order writeToParcel writes, int then string; changing one order without the
     * other misreads the parcel.
     */
    protected VideoFile(Parcel in) {
        quality = in.readInt();
        url = in.readString();
    }

    public int getQuality() {
        return quality;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(quality);
        dest.writeString(url);
    }

    /**
     * Android finds this static CREATOR field by name to rebuild single instances and arrays.
     */
    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel in) {
            return new VideoFile(in);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };
}
