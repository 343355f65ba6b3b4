/*
 * Models one discussion thread: its id, title, a mode number, filter and option lists and its
 * comments. Nested types parse filters, options, comments and topics from JSON, and each parseJson
 * returns null instead of throwing when its object is null or incomplete. Filter lookups scan the
 * filters list in order and cast each entry, so that list must hold only Filter objects. The
 * parcel carries only the id, title, mode and each comment's id, time and html, so every other
 * field is at its default after restoring. buildCommentHtml wraps one comment in a themed HTML
 * page.
 */
package app.discussion;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.article.DataManager;
import cz.dornetix.auto.R;

public class Discussion implements Parcelable {
    public static final Creator<Discussion> CREATOR = new Creator<Discussion>() {
        @Override
        public Discussion createFromParcel(Parcel parcel) {
            return new Discussion(parcel);
        }

        @Override
        public Discussion[] newArray(int size) {
            return new Discussion[size];
        }
    };

    private final int id;
    private String title;
    /**
     * Starts at 1 unless it is set or restored from a parcel.
     */
    private int mode = 1;
    private ArrayList filters = new ArrayList();
    private ArrayList options = new ArrayList();
    /**
     * Holds Comment objects. writeToParcel casts each entry, so any other type throws
     * ClassCastException.
     */
    private ArrayList comments = new ArrayList();

    private Discussion(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads in writeToParcel's order: id, title, mode, a comment count, then id, time and html for
     * each comment. Restored comments keep defaults for every other field, for example expanded
     * false and flags null.
     */
    protected Discussion(Parcel parcel) {
        id = parcel.readInt();
        title = parcel.readString();
        mode = parcel.readInt();
        ArrayList comments = new ArrayList();
        int size = parcel.readInt();
        for(int i = 0; i < size; i++) {
            Comment comment = new Comment();
            comment.id = parcel.readInt();
            comment.time = parcel.readLong();
            comment.html = parcel.readString();
            comments.add(comment);
        }
        this.comments = comments;
    }

    /**
     * A title from create is never null until setTitle changes it.
     */
    public static Discussion create(int id, String title) {
        return new Discussion(id, title == null ? "" : title);
    }

    /**
     * Unlike create, this passes the topic's title as it is, null included.
     */
    public static Discussion fromTopic(Topic topic) {
        return new Discussion(topic.id, topic.title);
    }

    /**
     * Runs the comment HTML through DataManager's dark-theme step, then places it in a page whose
     * CSS takes the background, link, text and tap-highlight colours from the app theme. The tap
     * colour is the medium green value with "48" appended.
     */
    public static String buildCommentHtml(Comment comment, Context context) {
        String html = DataManager.applyTwitterDarkTheme(comment.html, context);
        final String bgColor = DataManager.colorHex(R.color.theme_third_background, context);
        final String linkColor = DataManager.colorHex(R.color.theme_link, context);
        final String textColor = DataManager.colorHex(R.color.theme_text, context);
        final String tapBgHex = DataManager.colorHex(R.color.theme_medium_green, context) + "48";
        return "<html><head>" +
                "<style type=\"text/css\">" +
                "* {-webkit-tap-highlight-color:#"+tapBgHex+"}" +
                "a {color:#"+linkColor+"}" +
                "body {margin:0}" +
                "body {margin:0;font-family:'sans-serif';font-size:12pt;line-height:160%;word-wrap:break-word;color:#"+textColor+";}" +
                "p {margin-bottom:0em}" +
                "html {background-color:#" + bgColor + "}" +
            "</style></head><body>"+html+"</body></html>";
    }

    /**
     * Returns true at the first active filter. An empty list gives false.
     */
    public boolean hasActiveFilter() {
        ArrayList filters = this.filters;
        Filter filter;
        for(int i = 0; i < filters.size(); i++) {
            filter = (Filter)filters.get(i);
            if(filter.isActive()) return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Linear scan that returns the first filter with a matching id, or null when none matches.
     * With duplicate ids, the earliest entry wins.
     */
    public Filter getFilterById(int id) {
        ArrayList filters = this.filters;
        Filter filter;
        for(int i = 0; i < filters.size(); i++) {
            filter = (Filter)filters.get(i);
            if(Filter.idOf(filter) == id) return filter;
        }
        return null;
    }

    /**
     * Returns a new list in the stored order, so changes to the result leave the stored filters
     * alone.
     */
    public ArrayList getActiveFilters() {
        ArrayList results = new ArrayList();
        ArrayList filters = this.filters;
        Filter filter;
        for(int i = 0; i < filters.size(); i++) {
            filter = (Filter)filters.get(i);
            if(filter.isActive()) results.add(filter);
        }
        return results;
    }

    public ArrayList getOptions() {
        return options;
    }

    public int getId() {
        return id;
    }

    public int getMode() {
        return mode;
    }

    public ArrayList getComments() {
        return comments;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasNoComments() {
        return comments.isEmpty();
    }

    public void setFilters(ArrayList filters) {
        this.filters = filters;
    }

    public void setOptions(ArrayList options) {
        this.options = options;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setComments(ArrayList comments) {
        this.comments = comments;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeInt(mode);
        // The count goes first so the reader knows how many id, time and html groups follow.
        parcel.writeInt(comments.size());
        for (Object object : comments) {
            Comment comment = (Comment) object;
            parcel.writeInt(comment.id);
            parcel.writeLong(comment.time);
            parcel.writeString(comment.html);
        }
    }

    /**
     * One filter choice parsed from JSON. It can't change once built.
     */
    public static class Filter {
        private final int id;
        private final String name;
        private final String icon;
        private final boolean active;

        Filter(int id, String name, String icon, boolean active) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.active = active;
        }

        static int idOf(Filter filter) {
            return filter.id;
        }

        /**
         * id, name and icon are required. The "filter" key is optional, and a missing one leaves
         * the filter inactive.
         */
        public static Filter parseJson(JSONObject obj) {
            if(obj != null) try {
                int id = obj.getInt("id");
                String name = obj.getString("name");
                String icon = obj.getString("icon");
                boolean active = obj.optBoolean("filter");
                return new Filter(id, name, icon, active);
            } catch(Exception ignored) {}
            return null;
        }

        public int getId() {
            return id;
        }

        public String getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public boolean isActive() {
            return active;
        }
    }

    public static class Option {
        private final String id;
        private final String text;

        Option(String id, String text) {
            this.id = id;
            this.text = text;
        }

        /**
         * id and text are both required, and a missing one yields null.
         */
        public static Option parseJson(JSONObject obj) {
            if(obj != null) try {
                String id = obj.getString("id");
                String text = obj.getString("text");
                return new Option(id, text);
            } catch(Exception ignored) {}
            return null;
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Mutable holder for one comment. Its fields are public and are filled by parseJson or the
     * parcel constructor.
     */
    public static class Comment {
        public int id;
        public long time;
        public long updated;
        public String html;
        public boolean expanded = false;
        public String[] flags;
        public int commentator;
        public PhotoAlbum images;
        public ArrayList videos;
        public WebView webView;
        public WeakReference webRef;

        /**
         * id, html and time are required, so a missing one returns null; updated and commentator
         * default to 0. Times arrive in seconds and are stored in milliseconds, so 1700000000
         * becomes 1700000000000. The title is used only to label the image album. A failure while
         * reading flags, images or videos also discards the whole comment.
         */
        public static Comment parseJson(JSONObject obj, String title) {
            if(obj != null) try {
                Comment comment = new Comment();
                comment.id = obj.getInt("id");
                comment.html = obj.getString("html");
                comment.time = obj.getLong("time") * 1000L;
                comment.updated = obj.optLong("updated") * 1000L;
                comment.commentator = obj.optInt("commentator");

                JSONArray arr;
                arr = obj.optJSONArray("flag");
                if(arr != null) {
                    String[] strings = new String[arr.length()];
                    for(int i = 0; i < arr.length(); i++) {
                        strings[i] = arr.getString(i);
                    }
                    comment.flags = strings;
                }

                arr = obj.optJSONArray("image");
                if(arr != null) {
                    // The label joins the discussion title and the comment id, so title "News"
                    // with id 42 gives "Online: News, Post: 42".
                    PhotoAlbum album = new PhotoAlbum(-1, "Online: " + title + ", Post: " + comment.id, arr.length(), 0);
                    album.parseItems(arr);
                    comment.images = album;
                }

                arr = obj.optJSONArray("video");
                if(arr != null) {
                    ArrayList videos = new ArrayList();
                    VideoItem item;
                    for(int i = 0; i < arr.length(); i++) {
                        // Entries that VideoItem.parse rejects with null are dropped, so the list
                        // can be shorter than the array.
                        item = VideoItem.parse(arr.getJSONObject(i));
                        if(item != null) videos.add(item);
                    }
                    comment.videos = videos;
                }

                return comment;
            } catch(Exception ignored) {}
            return null;
        }

        /**
         * Exact, case-sensitive match. A comment without a flag array has no flags.
         */
        private boolean hasFlag(String flag) {
            String[] flags = this.flags;
            if(flags != null) for(int i = 0; i < flags.length; i++) {
                if(flags[i].equals(flag)) return true;
            }
            return false;
        }

        public boolean hasCzFlag() {
            return hasFlag("cz");
        }

        public boolean hasImportantFlag() {
            return hasFlag("important");
        }
    }

    public static class Topic {
        public final int id;
        public final String title;

        public Topic(int id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * id and title are both required, and either one missing gives null.
         */
        public static Topic parseJson(JSONObject obj) {
            if(obj != null) try {
                int id = obj.getInt("id");
                String title = obj.getString("title");
                return new Topic(id, title);
            } catch(Exception ignored) {}
            return null;
        }
    }
}
