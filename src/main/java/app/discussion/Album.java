/*
 * Holds an album's id, title, selection flag, list position and two item lists, and moves them
 * across Android parcels. An id of -1 marks an album made from a URL that has no real id yet, and
 * isPending tests for it. The parcel constructor reads fields in the order writeToParcel writes
 * them: title, id, selected byte, the two lists, then position.
 */
package app.discussion;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class Album implements Parcelable {
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel parcel) {
            return new Album(parcel);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    private final int id;
    private String title;
    private int position;
    private boolean selected;
    /**
     * Raw lists. The parcel path rebuilds both lists through Article.CREATOR, so they should hold
     * Article entries to survive a round trip.
     */
    private ArrayList items = new ArrayList();
    private ArrayList subItems = new ArrayList();

    public Album(int id, String title, boolean selected) {
        this.id = id;
        this.title = title;
        this.selected = selected;
    }

    protected Album(Parcel parcel) {
        title = parcel.readString();
        id = parcel.readInt();
        selected = parcel.readByte() != 0;
        // A list written as null comes back null here, and requireNonNull then throws
        // NullPointerException, so both lists must be non-null when parceled.
        ArrayList list = parcel.createTypedArrayList(Article.CREATOR);
        Objects.requireNonNull(list);
        items = list;
        list = parcel.createTypedArrayList(Article.CREATOR);
        Objects.requireNonNull(list);
        subItems = list;
        position = parcel.readInt();
    }

    /**
     * Percent-escapes are decoded into the title, so "My%20Photos" becomes "My Photos". The id of
     * -1 makes isPending return true.
     */
    public static Album fromUrl(String url) {
        return new Album(-1, Uri.decode(url), false);
    }

    public ArrayList getItems() {
        return items;
    }

    public ArrayList getSubItems() {
        return subItems;
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isPending() {
        return id == -1;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setSubItems(ArrayList subItems) {
        this.subItems = subItems;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(id);
        // Stored as one byte, 1 or 0. The reader treats any non-zero byte as true.
        dest.writeByte(selected ? (byte) 1 : 0);
        dest.writeTypedList(items);
        dest.writeTypedList(subItems);
        dest.writeInt(position);
    }
}
