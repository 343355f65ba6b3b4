/*
 * Parses one topic block from JSON into an immutable object: title and label, partner and
 * call-to-action fields, a main article, top and bottom article lists, a link menu of MenuEntry
 * items and a theme number. parse is the only way to build one, and the getters hand back the
 * parsed values as they are.
 */
package app.discussion;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicBlock {
	/**
	 * Holds one menu link; parse creates it only with a non-empty title and url.
	 */
	public static class MenuEntry {
		public String title;
		public String url;

		public MenuEntry(String title, String url) {
			this.title = title;
			this.url = url;
		}
	}

	private final int id;
	private final int theme;
	private final String title;
	private final String label;
	private final String partnerTitle;
	private final String partnerImage;
	private final String partnerUrl;
	private final String ctaText;
	private final String ctaUrl;
	private final Article mainArticle;
	private final ArrayList topArticles;
	private final ArrayList bottomArticles;
	private final ArrayList menu;

	private TopicBlock(int id, int theme, String title, String label, String partnerTitle,
			String partnerImage, String partnerUrl, String ctaText, String ctaUrl,
			Article mainArticle, ArrayList topArticles, ArrayList bottomArticles,
			ArrayList menu) {
		this.id = id;
		this.theme = theme;
		this.title = title;
		this.label = label;
		this.partnerTitle = partnerTitle;
		this.partnerImage = partnerImage;
		this.partnerUrl = partnerUrl;
		this.ctaText = ctaText;
		this.ctaUrl = ctaUrl;
		this.mainArticle = mainArticle;
		this.topArticles = topArticles;
		this.bottomArticles = bottomArticles;
		this.menu = menu;
	}

	public static TopicBlock parse(JSONObject json) {
		if(json==null)
			return null;
		try {
			int id = json.getInt("id");
			// These fields are null, not empty, when the key is missing; id is required, and its
			// absence makes parse return null.
			String title = json.optString("title", null);
			String label = json.optString("label", null);
			String partnerTitle = json.optString("partner_title", null);
			String partnerImage = json.optString("partner_image", null);
			String partnerUrl = json.optString("partner_url", null);
			String ctaText = json.optString("cta_text", null);
			String ctaUrl = json.optString("cta_url", null);

			ArrayList menu = null;
			JSONArray menuArray = json.optJSONArray("menu");
			// A missing or empty menu array leaves menu null rather than an empty list; the same
			// holds for both article lists.
			if(menuArray!=null && menuArray.length()>0) {
				menu = new ArrayList();
				int count = menuArray.length();
				for(int i=0;i<count;i++) {
					// A non-object element throws and drops the whole block through the catch;
					// entries lacking a title or url are skipped one by one.
					JSONObject jsonEntry = menuArray.getJSONObject(i);
					String entryTitle = jsonEntry.optString("title");
					String entryUrl = jsonEntry.optString("url");
					if(!TextUtils.isEmpty(entryTitle) && !TextUtils.isEmpty(entryUrl))
						menu.add(new MenuEntry(entryTitle, entryUrl));
				}
			}

			Article mainArticle = null;
			// mainArticle stays null when the key is absent.
			if(json.has("main_article"))
				mainArticle = Article.fromJson(json.optJSONObject("main_article"));

			ArrayList topArticles = null;
			JSONArray topArray = json.optJSONArray("top_articles");
			if(topArray!=null && topArray.length()>0) {
				topArticles = new ArrayList();
				int count = topArray.length();
				for(int i=0;i<count;i++) {
					Article article = Article.fromJson(topArray.getJSONObject(i));
					// Articles that Article.fromJson rejects with null are skipped, so the list
					// may end up empty but not null.
					if(article!=null)
						topArticles.add(article);
				}
			}

			ArrayList bottomArticles = null;
			JSONArray bottomArray = json.optJSONArray("bottom_articles");
			if(bottomArray!=null && bottomArray.length()>0) {
				bottomArticles = new ArrayList();
				int count = bottomArray.length();
				for(int i=0;i<count;i++) {
					Article article = Article.fromJson(bottomArray.getJSONObject(i));
					if(article!=null)
						bottomArticles.add(article);
				}
			}

			// Theme is 1 only for "dark" in any letter case; "light", a missing value or any other
			// text gives 0.
			int theme = 0;
			String themeStr = json.optString("theme");
			if(!TextUtils.isEmpty(themeStr)) {
				if(themeStr.equalsIgnoreCase("light")) {
					theme = 0;
				} else if(themeStr.equalsIgnoreCase("dark")) {
					theme = 1;
				}
			}

			return new TopicBlock(id, theme, title, label, partnerTitle, partnerImage, partnerUrl,
					ctaText, ctaUrl, mainArticle, topArticles, bottomArticles, menu);
		} catch(Exception ignored) {
		}
		return null;
	}

	public ArrayList getBottomArticles() {
		return bottomArticles;
	}

	public String getCtaText() {
		return ctaText;
	}

	public String getCtaUrl() {
		return ctaUrl;
	}

	public String getLabel() {
		return label;
	}

	public Article getMainArticle() {
		return mainArticle;
	}

	public ArrayList getMenu() {
		return menu;
	}

	public String getPartnerImage() {
		return partnerImage;
	}

	public String getPartnerTitle() {
		return partnerTitle;
	}

	public String getPartnerUrl() {
		return partnerUrl;
	}

	public int getTheme() {
		return theme;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList getTopArticles() {
		return topArticles;
	}

	/**
	 * True when either a partner title or a partner image is non-empty; a partner URL alone does
	 * not count.
	 */
	public boolean hasPartner() {
		return !TextUtils.isEmpty(partnerTitle) || !TextUtils.isEmpty(partnerImage);
	}
}
