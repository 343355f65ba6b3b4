/*
 * Immutable name and URL pair, built from JSON by parse and passed between components as a
 * Parcelable.
 */
package app.discussion;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.fetch.AppUtils;

import org.json.JSONObject;

public class LinkItem implements Parcelable {
	private final String name;
	private final String url;

	public LinkItem(String name, String url) {
		this.name = name;
		this.url = url;
	}

	/**
	 * Reads fields in the order writeToParcel writes them; changing one side alone breaks
	 * unparceling.
	 */
	protected LinkItem(Parcel in) {
		name = in.readString();
		url = in.readString();
	}

	/**
	 * Returns null unless both name and url are non-empty; only the name goes through
	 * AppUtils.normalizeName.
	 */
	public static LinkItem parse(JSONObject json) {
		try {
			String name = json.optString("name");
			String url = json.optString("url");
			if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
				name = AppUtils.normalizeName(name);
				return new LinkItem(name, url);
			}
		} catch(Exception ignored) {
		}
		return null;
	}

	public String getName() {
		return name;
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
		dest.writeString(name);
		dest.writeString(url);
	}

	public static final Creator<LinkItem> CREATOR = new Creator<LinkItem>() {
		public LinkItem createFromParcel(Parcel in) {
			return new LinkItem(in);
		}

		public LinkItem[] newArray(int size) {
			return new LinkItem[size];
		}
	};
}
