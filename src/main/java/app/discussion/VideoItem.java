/*
 * Models a video with an id, image, title, text, a flag whose lowest bit marks it paid, and a list
 * of VideoFile sources tagged by quality. It is built from feed JSON by parse, rebuilt from a
 * Parcel, or written by write to a compact binary stream that read restores. applyJson later
 * replaces its sources and flag from fresh JSON.
 */
package app.discussion;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dornetix.videoplayer.VideoFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class VideoItem implements Parcelable {
	public static final int[] QUALITIES = new int[] {0, 360, 480, 720, 1080};

	private final int id;
	private final String title;
	private final String img;
	private final String text;
	private int flag;
	private ArrayList videos;
	
	public VideoItem(String img, String url) {
		this.id = 0;
		this.title = "";
		this.text = "";
		this.img = img;
		videos = new ArrayList();
		videos.add(new VideoFile(1, url));
	}
	
	public VideoItem(int id, String img, String title, String text, int flag, ArrayList videos) {
		this.id = id;
		this.img = img;
		this.title = title;
		this.text = text;
		this.flag = flag;
		this.videos = videos;
	}
	
	/**
	 * Must read in the order writeToParcel writes: id, title, img, text, flag, count, then quality
	 * and url for each source.
	 */
	protected VideoItem(Parcel in) {
		id = in.readInt();
		title = in.readString();
		img = in.readString();
		text = in.readString();
		flag = in.readInt();
		int numVideos = in.readInt();
		videos = new ArrayList();
		for(int i=0;i<numVideos;i++) {
			int quality = in.readInt();
			String url = in.readString();
			videos.add(new VideoFile(quality, url));
		}
	}
	
	/**
	 * id and img are required. A plain url gives one source of quality 1, and a urls object
	 * replaces it even when none of its keys parse. Without sources the item is kept only if flag
	 * bit 1 is set, with an empty list: {id:5,img:"a",flag:1} yields an item, while flag 0 yields
	 * null.
	 */
	public static VideoItem parse(JSONObject json) {
		try {
			int id = json.getInt("id");
			String img = json.getString("img");
			String title = json.optString("title");
			String text = json.optString("text");
			int flag = json.optInt("flag");
			String url_plain = json.optString("url");
			ArrayList videos = null;
			if(!TextUtils.isEmpty(url_plain)) {
				videos = new ArrayList();
				videos.add(new VideoFile(1, url_plain));
			}
			ArrayList videos_split = parseUrls(json);
			if(videos_split!=null)
				videos = videos_split;
			if(videos!=null && !videos.isEmpty()) {}
			else if((flag & 1)!=0)
				videos = new ArrayList();
			else
				return null;
			return new VideoItem(id, img, title, text, flag, videos);
		}
		catch(Exception ignored) {
		}
		return null;
	}
	
	private int getFlags() {
		return flag;
	}

	/**
	 * Returns null when there is no urls object. Each key becomes the quality and its value the
	 * URL; a key that still fails Integer.decode after dropping the p is skipped alone, so "720p"
	 * gives 720 while "hd" is dropped.
	 */
	public static ArrayList parseUrls(JSONObject json) {
		JSONObject urls = json.optJSONObject("urls");
		ArrayList videos = null;
		if(urls!=null) {
			videos = new ArrayList();
			Iterator it = urls.keys();
			while(it.hasNext()) {
				try {
					String k = (String)it.next();
					String url = urls.getString(k);
					// keys like "720p" carry the quality as a number
					if(k.endsWith("p"))
						k = k.substring(0, k.length()-1);
					int quality = Integer.decode(k);
					videos.add(new VideoFile(quality, url));
				}
				catch(Exception ignored) {
				}
			}
		}
		return videos;
	}
	
	/**
	 * Reads the layout that write produces, with img before title unlike the Parcel order; any
	 * read failure, such as a truncated stream, returns null.
	 */
	public static VideoItem read(DataInputStream in) {
		try {
			int id = in.readInt();
			String img = in.readUTF();
			String title = in.readUTF();
			String text = in.readUTF();
			int flag = in.readUnsignedByte();
			ArrayList videos = new ArrayList();
			int num = in.readUnsignedByte();
			for(int i=0;i<num;i++) {
				int quality = in.readUnsignedShort();
				String url = in.readUTF();
				videos.add(new VideoFile(quality, url));
			}
			return new VideoItem(id, img, title, text, flag, videos);
		}
		catch(Exception ignored) {
		}
		return null;
	}
	
	private void setVideos(ArrayList videos) {
		this.videos = videos;
	}
	
	private void setFlags(int flags) {
		this.flag = flags;
	}
	
	/**
	 * Sources become the parsed urls or an empty list, and the flag becomes 1 when paid is true
	 * and 0 otherwise, replacing any other bits.
	 */
	public static void applyJson(VideoItem item, JSONObject data) {
		ArrayList videos = parseUrls(data);
		if(videos==null)
			videos = new ArrayList();
		item.setVideos(videos);
		item.setFlags(data.optBoolean("paid")?1:0);
	}
	
	/**
	 * The flag and the source count are written as single bytes and quality as a short, so only
	 * 0..255 and 0..65535 survive the round trip through read. A null img, title or text makes
	 * writeUTF throw, and the method then returns false.
	 */
	public static boolean write(VideoItem item, DataOutputStream out) {
		try {
			out.writeInt(item.getId());
			out.writeUTF(item.getImg());
			out.writeUTF(item.getTitle());
			out.writeUTF(item.getText());
			out.writeByte(item.getFlags());
			ArrayList videos = item.getVideos();
			out.writeByte(videos.size());
			Iterator it = videos.iterator();
			while(it.hasNext()) {
				VideoFile vf = (VideoFile)it.next();
				out.writeShort(vf.getQuality());
				out.writeUTF(vf.getUrl());
			}
			return true;
		}
		catch(Exception ignored) {
		}
		return false;
	}
	
	public ArrayList getVideos() {
		return videos;
	}

	public int getId() {
		return id;
	}

	public String getIdString() {
		return Integer.toString(id);
	}
	
	public String getImg() {
		return img;
	}
	
	public String getText() {
		return text;
	}
	
	public String getTitle() {
		return title;
	}
	
	public boolean hasVideos() {
		return !videos.isEmpty();
	}

	public boolean isPaid() {
		return (flag & 1)!=0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(img);
		dest.writeString(text);
		dest.writeInt(flag);
		dest.writeInt(videos.size());
		for(Object item : videos) {
			VideoFile videoFile = (VideoFile) item;
			dest.writeInt(videoFile.getQuality());
			dest.writeString(videoFile.getUrl());
		}
	}
	
	public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
		public VideoItem createFromParcel(Parcel in) {
			return new VideoItem(in);
		}

		public VideoItem[] newArray(int size) {
			return new VideoItem[size];
		}
	};
}
