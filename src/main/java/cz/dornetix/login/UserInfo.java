/*
 * Holds a signed-in user's profile: subject id and email, fixed at construction, plus names,
 * picture URL and an optional access token. It is built from a userinfo JSON response, from a
 * Parcel, or from the string produced by serialize. That string is a gzipped DataOutputStream
 * record, Base64-encoded and then XOR-encoded with the key from CipherKeyProvider, and
 * fromEncodedString reverses those steps. displayName is derived from the names in every
 * constructor and after each refresh, and event records which AuthEvent the object was delivered
 * with.
 */
package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class UserInfo implements Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them: userId, email, givenName,
     * familyName, token, pictureUrl.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
    private final String userId;
    private final String email;
    private String givenName;
    private String familyName;
    private String pictureUrl;

    private String displayName;
    private String token;
    private LoginSdk.AuthEvent event = LoginSdk.AuthEvent.None;

    private UserInfo(
            String userId,
            String email,
            String givenName,
            String familyName,
            String token,
            String pictureUrl
    ) {
        this.userId = userId;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.token = token;
        this.pictureUrl = pictureUrl;
        updateDisplayName();
    }

    protected UserInfo(Parcel in) {
        // A null id or email in the parcel throws NullPointerException rather than producing a
        // partial user.
        userId = Objects.requireNonNull(in.readString());
        email = Objects.requireNonNull(in.readString());
        givenName = in.readString();
        familyName = in.readString();
        token = in.readString();
        pictureUrl = in.readString();
        updateDisplayName();
    }

    protected static UserInfo fromEncodedString(String source) {
        UserInfo userInfo = null;
        if (source != null) {
            try {
                byte[] key = CipherKeyProvider.getKey();
                String decrypted = CncUtils.xorDecode(source, new String(key));
                byte[] bytes = Base64.decode(decrypted, Base64.DEFAULT);
                final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dataStream = new DataInputStream(new GZIPInputStream(bais));
                // The record starts with a format byte; serialize always writes 0, and any other
                // value is read with the same layout as 0.
                int version = dataStream.readUnsignedByte();
                switch (version) {
                    default: {
                        String userId = dataStream.readUTF();
                        String email = dataStream.readUTF();
                        final String givenName = CncUtils.readNullableString(dataStream);
                        final String familyName = CncUtils.readNullableString(dataStream);
                        final String accessToken = CncUtils.readNullableString(dataStream);
                        final String picUrl = CncUtils.readNullableString(dataStream);
                        // Returns null rather than a user without id or email; any decode,
                        // decompress or read failure also leaves the result null.
                        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(email)) {
                            userInfo = new UserInfo(userId, email, givenName, familyName, accessToken, picUrl);
                        }
                    }
                    break;
                    case 0: {
                        String userId = dataStream.readUTF();
                        String email = dataStream.readUTF();
                        final String givenName = CncUtils.readNullableString(dataStream);
                        final String familyName = CncUtils.readNullableString(dataStream);
                        final String accessToken = CncUtils.readNullableString(dataStream);
                        final String picUrl = CncUtils.readNullableString(dataStream);
                        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(email)) {
                            userInfo = new UserInfo(userId, email, givenName, familyName, accessToken, picUrl);
                        }
                    }
                    break;
                }
                dataStream.close();
            } catch (Exception e) {
            }
        }
        return userInfo;
    }

    protected static UserInfo fromJson(JSONObject json) {
        try {
            // "sub" and "email" are required, and a missing one makes getString throw so the
            // method returns null; optional fields become null and the token is always null here.
            String userId = json.getString("sub");
            String email = json.getString("email");
            String firstName = CncUtils.optStringOrNull(json, "given_name");
            String lastName = CncUtils.optStringOrNull(json, "family_name");
            String picture = CncUtils.optStringOrNull(json, "picture");
            return new UserInfo(userId, email, firstName, lastName, null, picture);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Example: given "Ann" and family "Lee" gives "Ann Lee"; given only gives "Ann" after trim;
     * neither gives null.
     */
    private void updateDisplayName() {
        String name;
        if (TextUtils.isEmpty(givenName)) {
            name = "";
        } else {
            name = givenName + " ";
        }
        if (!TextUtils.isEmpty(familyName)) {
            name += familyName;
        }
        displayName = TextUtils.isEmpty(name) ? null : name.trim();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected String serialize() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(new GZIPOutputStream(baos));
            // Format byte that fromEncodedString reads first.
            dataStream.writeByte(0);
            dataStream.writeUTF(userId);
            dataStream.writeUTF(email);
            CncUtils.writeNullableString(givenName, dataStream);
            CncUtils.writeNullableString(familyName, dataStream);
            CncUtils.writeNullableString(token, dataStream);
            CncUtils.writeNullableString(pictureUrl, dataStream);
            dataStream.flush();
            // close writes the gzip trailer, so the buffer is complete only after this call.
            dataStream.close();
            String b64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            byte[] key = CipherKeyProvider.getKey();
            return CncUtils.xorEncode(b64, new String(key));
        } catch (Exception e) {
        }
        // Any failure returns null, so setResult then stores null under "cnd".
        return null;
    }

    protected void updateFromJson(JSONObject json) {
        try {
            givenName = CncUtils.optStringOrNull(json, "given_name");
            familyName = CncUtils.optStringOrNull(json, "family_name");
            pictureUrl = CncUtils.optStringOrNull(json, "picture");
            // Refreshing the profile always drops the stored token.
            token = null;
            updateDisplayName();
        } catch (Exception e) {
        }
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    protected void setEvent(LoginSdk.AuthEvent event) {
        this.event = event;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getUserId() {
        return userId;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Returns only Object's default text, so no profile fields or token appear in it.
        return super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(email);
        dest.writeString(givenName);
        dest.writeString(familyName);
        dest.writeString(token);
        dest.writeString(pictureUrl);
    }
}
