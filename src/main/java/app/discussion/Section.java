/*
 * Describes a section with an id, a web id, a name, a text and a photo reference, and moves it
 * through three formats: JSON, Android parcels and a binary DataStream record. The stream form
 * starts with a marker byte so that a stored slot can hold no section. writeTo always writes the
 * marker as 1, and readFrom returns null when it reads 0.
 */
package app.discussion;

import android.os.Parcel;
import android.os.Parcelable;

import app.fetch.AppUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class Section implements Parcelable {
    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel parcel) {
            return new Section(parcel);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    private final int id;
    private final int webId;
    private final String name;
    private final String text;
    private final String photo;

    public Section(int id, int webId, String name, String text, String photo) {
        this.id = id;
        this.webId = webId;
        this.name = name;
        this.text = text;
        this.photo = photo;
    }

    protected Section(Parcel parcel) {
        id = parcel.readInt();
        webId = parcel.readInt();
        name = parcel.readString();
        text = parcel.readString();
        photo = parcel.readString();
    }

    /**
     * id and name are required. web_id defaults to 0, and photo and text default to empty strings,
     * which keeps them non-null for writeTo.
     */
    static Section parseJson(JSONObject obj) {
        if(obj != null) try {
            int id = obj.getInt("id");
            int webId = obj.optInt("web_id");
            String name = obj.getString("name");
            String photo = obj.optString("photo");
            String text = obj.optString("text");
            return new Section(id, webId, name, text, photo);
        } catch(Exception ignored) {}
        return null;
    }

    /**
     * Reads the fields in writeTo's order after the marker. A stream that ends early throws
     * EOFException.
     */
    static Section readFrom(DataInputStream stream) throws IOException {
        // leading marker byte: zero means no section was stored
        int marker = stream.readUnsignedByte();
        if(marker > 0) {
            int id = stream.readInt();
            int webId = stream.readInt();
            String name = stream.readUTF();
            String text = stream.readUTF();
            String photo = stream.readUTF();
            return new Section(id, webId, name, text, photo);
        }
        return null;
    }

    /**
     * writeUTF throws on null strings and on strings over 65535 encoded bytes, so name, text and
     * photo must be non-null and within that size.
     */
    static void writeTo(Section section, DataOutputStream stream) throws IOException {
        stream.writeByte(1);
        stream.writeInt(section.getId());
        stream.writeInt(section.getWebId());
        stream.writeUTF(section.getName());
        stream.writeUTF(section.getText());
        stream.writeUTF(section.getPhoto());
    }

    public int getId() {
        return id;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * Name formatting is left to AppUtils.formatName, while getName returns the raw value.
     */
    public String getDisplayName() {
        return AppUtils.formatName(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public int getWebId() {
        return webId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the same field order as the parcel constructor.
        dest.writeInt(id);
        dest.writeInt(webId);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeString(photo);
    }
}
