/*
 * Describes an album of gallery images with its id, title, declared photo count and lock value.
 * parse builds it from JSON and update refills an existing one; both feed parseItems, which
 * appends GalleryImage entries. The whole object, images included, also travels as a Parcelable.
 */
package app.discussion;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAlbum implements Parcelable {
	private final int id;
	private final String title;
	private final ArrayList items = new ArrayList();
	private int photoCount;
	private int lock;

	public PhotoAlbum(int id, String title, int photoCount, int lock) {
		this.id = id;
		this.title = title;
		this.photoCount = photoCount;
		this.lock = lock;
	}

	private PhotoAlbum(Parcel in) {
		id = in.readInt();
		title = in.readString();
		photoCount = in.readInt();
		lock = in.readInt();
		// The image list comes last, matching writeToParcel, and is read with
		// GalleryImage.CREATOR.
		in.readTypedList(items, GalleryImage.CREATOR);
	}

	/**
	 * Returns null for null input or when id, photos or items is missing or of the wrong type,
	 * since those use throwing getters; lock defaults to 0. The title comes from the caller, not
	 * the JSON.
	 */
	public static PhotoAlbum parse(JSONObject jsonAlbum, String title) {
		if(jsonAlbum!=null) {
			try {
				int id = jsonAlbum.getInt("id");
				int photoCount = jsonAlbum.getInt("photos");
				int lock = jsonAlbum.optInt("lock");
				PhotoAlbum album = new PhotoAlbum(id, title, photoCount, lock);
				JSONArray jsonItems = jsonAlbum.getJSONArray("items");
				album.parseItems(jsonItems);
				return album;
			}
			catch(Exception ignored) {
			}
		}
		return null;
	}

	public void addItem(GalleryImage item) {
		items.add(item);
	}
	
	public void addSimpleItem(String thumbUrl, String imgUrl, String text) {
		addItem(new GalleryImage(imgUrl, text, thumbUrl, 0, 0));
	}
	
	public void addSizedItem(String thumbUrl, String imgUrl, String text, int w, int h) {
		addItem(new GalleryImage(imgUrl, text, thumbUrl, w, h));
	}

	/**
	 * Appends to the current list without clearing it; missing thumb, img or text become empty
	 * strings and missing w or h become 0. A non-object element throws, leaving earlier elements
	 * added. Returns how many were added.
	 */
	public int parseItems(JSONArray jsonItems) throws JSONException {
		int count = 0;
		if(jsonItems!=null) {
			int len = jsonItems.length();
			for(int i=0;i<len;i++) {
				JSONObject jsonImg = jsonItems.getJSONObject(i);
				String thumbUrl = jsonImg.optString("thumb");
				String imgUrl = jsonImg.optString("img");
				String text = jsonImg.optString("text");
				int w = jsonImg.optInt("w");
				int h = jsonImg.optInt("h");
				addSizedItem(thumbUrl, imgUrl, text, w, h);
				count++;
			}
		}
		return count;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public int getId() {
		return id;
	}
	
	public GalleryImage getItem(int idx) {
		return idx>=0 && idx<items.size()?(GalleryImage)items.get(idx):null;
	}
	
	public ArrayList getItems() {
		return items;
	}
	
	public int getItemCount() {
		return items.size();
	}
	
	public int getLock() {
		return lock;
	}
	
	public int getPhotoCount() {
		return photoCount;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Returns 0 or -4. Count and lock change before the list is cleared and refilled, so a failure
	 * leaves them updated and the list empty or partly filled.
	 */
	public int update(JSONObject jsonData) {
		try {
			photoCount = jsonData.optInt("photos");
			lock = jsonData.optInt("lock");
			items.clear();
			parseItems(jsonData.getJSONArray("items"));
			return 0;
		}
		catch(Exception ignored) {
		}
		return -4;
	}
	
	public boolean isLocked() {
		return lock>0;
	}

	/**
	 * The copy starts with no images.
	 */
	public PhotoAlbum copy() {
		return new PhotoAlbum(id, title, photoCount, lock);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeInt(photoCount);
		dest.writeInt(lock);
		dest.writeTypedList(items);
	}
	
	public static final Parcelable.Creator<PhotoAlbum> CREATOR = new Parcelable.Creator<PhotoAlbum>() {
		public PhotoAlbum createFromParcel(Parcel in) {
			return new PhotoAlbum(in);
		}

		public PhotoAlbum[] newArray(int size) {
			return new PhotoAlbum[size];
		}
	};
}
