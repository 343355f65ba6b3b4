/*
 * Holds the parsed home screen: a banner, a top-news list led by promo entries, videos, categories
 * and two topic-block lists. loadFile reads one JSON file and fills the sections in turn, building
 * each list aside before assigning it. parseCategory feeds the category list and reuses category
 * objects from the previous load by id, so holders of those objects see the new state.
 * Visible-category lookups skip categories whose hidden flag was set.
 */
package app.discussion;

import android.text.TextUtils;

import app.fetch.DataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFeed {
	private Banner banner;
	private ArrayList topNews;
	private ArrayList videos;
	/**
	 * Starts empty rather than null so category lookups work before any load; a load without a
	 * categories array keeps the previous list.
	 */
	private ArrayList categories = new ArrayList();
	private ArrayList featured;
	private ArrayList topic1;
	private ArrayList topic2;

	private Album parseCategory(JSONObject json) {
		try {
			int id = json.optInt("id");
			String title = json.optString("name");
			int hidden = json.optInt("hidden");
			// A hidden value of 1 is stored as the selected flag; countVisibleCategories and
			// getVisibleCategory treat selected categories as hidden.
			boolean selected = hidden==1;
			if(id<=0 || TextUtils.isEmpty(title))
				return null;
			Album category = new Album(id, title, selected);
			// reuse an already known category with the same id
			Iterator it = categories.iterator();
			while(it.hasNext()) {
				Album c = (Album)it.next();
				// The search runs over the list from the previous load, because loadFile assigns
				// the new list only after every entry is parsed; a match keeps its object identity
				// and takes the new title and hidden state.
				if(c.getId()==id) {
					c.setSelected(category.isSelected());
					c.setTitle(category.getTitle());
					category = c;
					break;
				}
			}
			JSONArray items = json.optJSONArray("articles");
			// Without an articles array, a reused category keeps its earlier items.
			if(items!=null) {
				ArrayList arts = new ArrayList();
				int count = items.length();
				for(int i=0;i<count;i++) {
					// A non-object element makes getJSONObject throw, which drops the whole
					// category through the catch below.
					Article article = Article.fromJson(items.getJSONObject(i));
					if(article!=null)
						arts.add(article);
				}
				category.setItems(arts);
			}
			return category;
		}
		catch(Exception ignored) {
		}
		return null;
	}
	
	public Banner getBanner() {
		return banner;
	}
	
	public ArrayList getCategories() {
		return categories;
	}
	
	public int countVisibleCategories() {
		int count = 0;
		Iterator it = categories.iterator();
		while(it.hasNext()) {
			Album category = (Album)it.next();
			if(!category.isSelected())
				count++;
		}
		return count;
	}

	/**
	 * Index i counts only visible categories: with [A hidden, B, C], i=1 gives C; an index past
	 * the visible count gives null.
	 */
	public Album getVisibleCategory(int i) {
		int idx = 0;
		Iterator it = categories.iterator();
		while(it.hasNext()) {
			Album category = (Album)it.next();
			if(!category.isSelected()) {
				if(idx==i)
					return category;
				idx++;
			}
		}
		return null;
	}

	public Album getCategoryById(int id) {
		Iterator it = categories.iterator();
		while(it.hasNext()) {
			Album category = (Album)it.next();
			if(category.getId()==id)
				return category;
		}
		return null;
	}

	public ArrayList getFeatured() {
		return featured;
	}
	
	public ArrayList getTopNews() {
		return topNews;
	}
	
	public ArrayList getTopic1() {
		return topic1;
	}
	
	public ArrayList getTopic2() {
		return topic2;
	}
	
	public ArrayList getVideos() {
		return videos;
	}
	
	/**
	 * Returns 0 on success, -103 when the file is absent, -104 when its text reads as null and -4
	 * on any exception; a failure midway leaves the sections already assigned updated and the rest
	 * as before.
	 */
	public int loadFile(File f) {
		try {
			if(f.exists()) {
				String data = DataUtil.fromFile(f).readAsString().getText();
				if(data==null)
					return -104;
				JSONObject all = new JSONObject(data);
				banner = Banner.parseJson(all.optJSONObject("banner"));
				JSONArray array = all.optJSONArray("topnews");
				if(array!=null) {
					ArrayList _topNews = new ArrayList();
					int count = array.length();
					for(int i=0;i<count;i++) {
						Article item = Article.fromJson(array.getJSONObject(i));
						if(item!=null)
							_topNews.add(item);
					}
					array = all.optJSONArray("promobox");
					if(array!=null) {
						// Walking promo entries backwards and inserting each at 0 keeps their
						// order ahead of top news: promobox [A,B] with topnews [X] gives [B,X],
						// then [A,B,X]. Promo entries are read only when topnews exists.
						int i = array.length();
						while(--i>=0) {
							Article item = Article.fromJson(array.getJSONObject(i));
							if(item!=null)
								_topNews.add(0, item);
						}
					}
					topNews = _topNews;
				}
				else
					topNews = null;
				array = all.optJSONArray("video");
				if(array!=null) {
					ArrayList _videos = new ArrayList();
					int count = array.length();
					for(int i=0;i<count;i++) {
						VideoItem item = VideoItem.parse(array.getJSONObject(i));
						if(item!=null)
							_videos.add(item);
					}
					videos = _videos;
				}
				else
					videos = null;
				array = all.optJSONArray("categories");
				if(array!=null) {
					ArrayList _categories = new ArrayList();
					int count = array.length();
					for(int i=0;i<count;i++) {
						Album item = parseCategory(array.getJSONObject(i));
						if(item!=null)
							_categories.add(item);
					}
					categories = _categories;
				}
				array = all.optJSONArray("topic_1");
				ArrayList _items = null;
				// Topic lists are null when the array is absent or empty, unlike the other
				// sections.
				if(array!=null && array.length()>0) {
					_items = new ArrayList();
					int count = array.length();
					for(int i=0;i<count;i++) {
						TopicBlock item = TopicBlock.parse(array.getJSONObject(i));
						if(item!=null)
							_items.add(item);
					}
				}
				topic1 = _items;
				array = all.optJSONArray("topic_2");
				_items = null;
				if(array!=null && array.length()>0) {
					_items = new ArrayList();
					int count = array.length();
					for(int i=0;i<count;i++) {
						TopicBlock item = TopicBlock.parse(array.getJSONObject(i));
						if(item!=null)
							_items.add(item);
					}
				}
				topic2 = _items;
				return 0; // OK
			}
			else
				return -103; // file not found
		}
		catch(Exception ignored) {
			return -4; // error
		}
	}
}
