/*
 * Holds one article's metadata and its optional loaded content (body text, gallery, parts, related
 * article lists, section, poll and attachments), and moves it between JSON, a saved file and a
 * Parcel. fromJson builds the header fields from a JSON object, updateFromJson later attaches a
 * section and follow-ups, and applyPartsJson updates parts matched by id. saveToFile and
 * loadFromFile store a full article as a gzip-compressed stream of DataOutputStream fields, so
 * both must use the same field order. Related articles are reduced to a short header written by
 * writeArticleHeader and read by readArticle. The Parcelable methods carry only header fields,
 * counts, lock and bookmark state, the section and follow-ups.
 */
package app.discussion;

import app.article.UiHelper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dornetix.auto.App;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Article implements Parcelable {
    /**
     * Parcel factory; createFromParcel hands the parcel to the protected constructor, which reads
     * fields in the order writeToParcel writes them.
     */
    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
    /**
     * Written as the first byte of every saved file; loadFromFile reads it back and passes it to
     * readArticle.
     */
    private static final int FORMAT_VERSION = 0;
    /**
     * Final, so loadFromFile cannot change it: the saved file holds no id for the main article,
     * which keeps the id of the object being filled.
     */
    protected final int articleId;
    protected String title;
    private String perex;
    private String link;
    private String imageUrl;
    private String thumbnailUrl;
    private String categoryName;
    private String author;
    private int photoCount;
    /**
     * Bit set tested by isHighlighted, isPremium, hasMedia and hasParts; saved files keep only its
     * low 16 bits.
     */
    private int flags;
    /**
     * -1 is also what fromJson uses when votes_val is missing; saved files store this in one
     * signed byte, so only -128..127 survive a round trip.
     */
    private int votes;
    /**
     * Milliseconds; fromJson converts the JSON seconds, and formatDate treats 0 as no date.
     */
    private long dateMillis;
    private long lastDateMillis;
    private long updatedMillis;
    /**
     * Id of the part returned by getDefaultPart; 0 matches no part because getPartById rejects it.
     */
    private int defaultPartId;
    private String url;
    private PhotoAlbum gallery;
    /**
     * Holds VideoItem elements, as the casts in saveToFile and getPartById require.
     */
    private ArrayList parts;
    /**
     * Holds LinkItem elements, each saved as name then url.
     */
    private ArrayList attachments;
    private int commentCount;
    private int replyCount;
    private Section section;
    private ArrayList followUps;
    /**
     * subArticles, linkedArticles and followUps hold Article elements; after loadFromFile they
     * carry only the fields writeArticleHeader stores.
     */
    private ArrayList subArticles;
    private ArrayList linkedArticles;
    private Discussion.Topic poll;
    private String bodyText;
    private String footerNote;
    private boolean locked;
    private boolean bookmarked;
    private boolean sticky;

    /**
     * Parses the id as a decimal integer, so non-numeric input throws NumberFormatException;
     * title, perex, link, author and url stay null.
     */
    public Article(String source) {
        this.votes = -1;
        this.bodyText = null;
        this.footerNote = null;
        this.locked = false;
        this.bookmarked = false;
        this.sticky = false;
        this.articleId = Integer.parseInt(source);
        this.categoryName = "";
        this.imageUrl = "";
        this.thumbnailUrl = "";
    }

    public Article(int articleId) {
        this.votes = -1;
        this.bodyText = null;
        this.footerNote = null;
        this.locked = false;
        this.bookmarked = false;
        this.sticky = false;
        this.articleId = articleId;
        this.categoryName = "";
        this.imageUrl = "";
        this.thumbnailUrl = "";
    }

    /**
     * Takes the fields fromJson extracts; thumbnailUrl is not a parameter and stays null, unlike
     * in the id-only constructors, which set it to empty.
     */
    public Article(int id, String title, String perex, String imageUrl, String categoryName,
                   String author, int photoCount, int flags, int votes, long dateMillis,
                   long lastDateMillis, long updatedMillis, String link) {
        this.bodyText = null;
        this.footerNote = null;
        this.locked = false;
        this.bookmarked = false;
        this.sticky = false;
        this.articleId = id;
        this.title = title;
        this.perex = perex;
        this.imageUrl = imageUrl;
        this.categoryName = categoryName;
        this.author = author;
        this.photoCount = photoCount;
        this.flags = flags;
        this.votes = votes;
        this.dateMillis = dateMillis;
        this.lastDateMillis = lastDateMillis;
        this.updatedMillis = updatedMillis;
        this.link = link;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change on one side must
     * be mirrored on the other. Fields not read here, such as sticky, bodyText, gallery, parts,
     * poll and url, keep their defaults.
     */
    protected Article(Parcel in) {
        this.votes = -1;
        this.bodyText = null;
        this.footerNote = null;
        this.locked = false;
        this.bookmarked = false;
        this.sticky = false;
        this.articleId = in.readInt();
        this.title = in.readString();
        this.perex = in.readString();
        this.imageUrl = in.readString();
        this.thumbnailUrl = in.readString();
        this.categoryName = in.readString();
        this.flags = in.readInt();
        this.votes = in.readInt();
        this.photoCount = in.readInt();
        this.dateMillis = in.readLong();
        this.lastDateMillis = in.readLong();
        this.updatedMillis = in.readLong();
        this.link = in.readString();
        this.author = in.readString();
        this.commentCount = in.readInt();
        this.replyCount = in.readInt();
        // Each boolean travels as one byte, 1 for true.
        this.locked = in.readByte() == 1;
        this.bookmarked = in.readByte() == 1;
        this.section = in.readParcelable(Section.class.getClassLoader());
        // Follow-ups are rebuilt through CREATOR, so each one carries its own section and
        // follow-ups in turn.
        this.followUps = in.createTypedArrayList(CREATOR);
    }

    /**
     * Each JSON key names a part id in any form Integer.decode accepts; keys that match no loaded
     * part are skipped.
     */
    public static void applyPartsJson(Article article, JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            // The try is inside the loop, so a bad key or a value that is not an object skips only
            // that key and the remaining keys are still applied.
            try {
                String key = keys.next();
                VideoItem part = article.findPart(key);
                if (part != null) {
                    VideoItem.applyJson(part, json.getJSONObject(key));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Compact header for related articles, read back by readArticle in the same order. writeShort
     * keeps the low 16 bits of flags and photo count, and writeByte keeps the low 8 bits of votes;
     * for example -1 becomes 0xFF and reads back as -1.
     */
    private static void writeArticleHeader(Article article, DataOutputStream out) throws IOException {
        out.writeInt(article.getArticleId());
        out.writeShort(article.getFlags());
        out.writeByte(article.getVotes());
        out.writeShort(article.getPhotoCount());
        out.writeLong(article.getDateMillis());
        out.writeLong(article.getLastDateMillis());
        out.writeLong(article.getUpdatedMillis());
        // Only id, counts, dates, image URL, title, perex and category are kept, so the author,
        // thumbnail and link of a related article are gone after a save and load.
        out.writeUTF(article.getImageUrl());
        out.writeUTF(article.getTitle());
        out.writeUTF(article.getPerex());
        out.writeUTF(article.getCategoryName());
    }

    /**
     * Writes the article as a gzip stream of DataOutputStream fields; every section must stay in
     * the order loadFromFile reads. Any exception makes it return false.
     */
    public static boolean saveToFile(Article article, File file) {
        try (OutputStream os = Files.newOutputStream(file.toPath())) {
            GZIPOutputStream gzOut = new GZIPOutputStream(os);
            DataOutputStream out = new DataOutputStream(gzOut);
            // Version byte first; loadFromFile reads it with readUnsignedByte before anything
            // else.
            out.writeByte(FORMAT_VERSION);
            out.writeUTF(article.getTitle());
            out.writeUTF(article.getPerex());
            out.writeUTF(article.getImageUrl());
            out.writeUTF(article.getThumbnailUrl());
            out.writeUTF(article.getCategoryName());
            out.writeShort(article.getFlags());
            out.writeByte(article.getVotes());
            out.writeLong(article.getDateMillis());
            out.writeLong(article.getLastDateMillis());
            out.writeLong(article.getUpdatedMillis());
            // writeUTF stores a two-byte length and then modified UTF-8, so each string is limited
            // to 65535 encoded bytes, and a null string throws, which makes the save return false.
            out.writeUTF(article.getAuthor());
            out.writeInt(article.getDefaultPartId());
            out.writeUTF(article.getUrl());
            out.writeUTF(article.getFooterNote());
            out.writeInt(article.getCommentCount());
            out.writeInt(article.getReplyCount());
            // The body is written as length-prefixed raw bytes instead of through writeUTF, so it
            // is not bound by the 65535-byte limit. A null body is written as length 0 and comes
            // back as an empty string, not as null.
            String bodyText = article.getBodyText();
            if (bodyText != null) {
                byte[] bytes = bodyText.getBytes();
                out.writeInt(bytes.length);
                out.write(bytes);
            } else {
                out.writeInt(0);
            }
            // A marker byte of 1 or 0 tells loadFromFile whether the gallery block follows.
            PhotoAlbum gallery = article.getGallery();
            if (gallery != null) {
                out.writeByte(1);
                out.writeInt(gallery.getId());
                out.writeShort(gallery.getPhotoCount());
                out.writeShort(gallery.getLock());
                ArrayList galleryItems = gallery.getItems();
                int itemCount = galleryItems.size();
                // Photo count, lock and item count are read back as unsigned shorts, so only their
                // low 16 bits survive.
                out.writeShort(itemCount);
                for (int i = 0; i < itemCount; i++) {
                    // Items are written url, thumbnailUrl, caption, and loadFromFile reads them in that order.
                    GalleryImage item = (GalleryImage) galleryItems.get(i);
                    out.writeUTF(item.getUrl());
                    out.writeUTF(item.getThumbnailUrl());
                    out.writeUTF(item.getCaption());
                }
            } else {
                out.writeByte(0);
            }
            ArrayList parts = article.getParts();
            if (parts != null) {
                int partCount = parts.size();
                // The part count takes one byte that loadFromFile reads signed, so it comes back
                // positive only up to 127.
                out.writeByte(partCount);
                for (int i = 0; i < partCount; i++) {
                    VideoItem part = (VideoItem) parts.get(i);
                    // Each part serializes itself; a failure ends the save at once with false,
                    // before any later section is written.
                    if (!VideoItem.write(part, out)) {
                        return false;
                    }
                }
            } else {
                out.writeByte(0);
            }
            ArrayList subArticles = article.getSubArticles();
            // Null and empty lists both write a count of 0, so either one loads back as a null
            // list.
            if (subArticles != null && !subArticles.isEmpty()) {
                int subCount = subArticles.size();
                // The count takes one byte that is read back unsigned, so up to 255 entries
                // round-trip.
                out.writeByte(subCount);
                for (int i = 0; i < subCount; i++) {
                    Article subArticle = (Article) subArticles.get(i);
                    writeArticleHeader(subArticle, out);
                }
            } else {
                out.writeByte(0);
            }
            ArrayList linkedArticles = article.getLinkedArticles();
            if (linkedArticles != null && !linkedArticles.isEmpty()) {
                int linkedCount = linkedArticles.size();
                // Linked articles use the same layout as sub-articles: a count, then compact
                // headers.
                out.writeByte(linkedCount);
                for (int i = 0; i < linkedCount; i++) {
                    Article linkedArticle = (Article) linkedArticles.get(i);
                    writeArticleHeader(linkedArticle, out);
                }
            } else {
                out.writeByte(0);
            }
            Section section = article.getSection();
            // Follow-ups are written only after a section, because loadFromFile reads their count
            // only when Section.readFrom returns one.
            if (section != null) {
                Section.writeTo(section, out);
                ArrayList followUps = article.getFollowUps();
                if (followUps != null && !followUps.isEmpty()) {
                    int followCount = followUps.size();
                    out.writeByte(followCount);
                    for (int i = 0; i < followCount; i++) {
                        Article followUpArticle = (Article) followUps.get(i);
                        writeArticleHeader(followUpArticle, out);
                    }
                } else {
                    out.writeByte(0);
                }
            } else {
                // With no section, only a single 0 byte is written here and no follow-up count
                // follows.
                out.writeByte(0);
            }
            Discussion.Topic poll = article.getPoll();
            // Poll id 0 marks no poll; the title follows only when a poll exists, and loadFromFile
            // reads it only for a positive id.
            if (poll != null) {
                out.writeInt(poll.id);
                out.writeUTF(poll.title);
            } else {
                out.writeInt(0);
            }
            ArrayList attachments = article.getAttachments();
            // Attachments are a count followed by name and url pairs; loadFromFile reads the count
            // unsigned.
            if (attachments != null) {
                int attachmentCount = attachments.size();
                out.writeByte(attachmentCount);
                for (int i = 0; i < attachmentCount; i++) {
                    LinkItem attachment = (LinkItem) attachments.get(i);
                    out.writeUTF(attachment.getName());
                    out.writeUTF(attachment.getUrl());
                }
            } else {
                out.writeByte(0);
            }
            // Closing the DataOutputStream finishes the gzip stream and writes its trailer;
            // without it the file would not decompress fully. The file stream itself is closed by
            // try-with-resources.
            out.close();
            gzOut.close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Private; only saveToFile uses it, to persist which part getDefaultPart resolves.
     */
    private int getDefaultPartId() {
        return this.defaultPartId;
    }

    /**
     * Builds an article from a JSON object and returns null when id or title is missing or cannot
     * be converted; the other keys fall back to empty, 0, or -1 for votes.
     */
    public static Article fromJson(JSONObject json) {
        try {
            int id = json.getInt("id");
            String title = json.getString("title");
            String perex = json.optString("perex");
            // Reads img_s when App.isLowDensity() is true, otherwise img.
            String imageUrl = json.optString(App.isLowDensity() ? "img_s" : "img");
            // JSON times are in seconds; multiplying by 1000 gives milliseconds, so a date of 5
            // becomes 5000.
            long timestamp = json.optLong("date") * 1000L;
            long lastdate = json.optLong("lastdate") * 1000L;
            long updated = json.optLong("updated") * 1000L;
            String catname = json.optString("catname");
            String author = json.optString("author");
            int photos = json.optInt("photos");
            int flags = json.optInt("flag");
            int votes = json.optInt("votes_val", -1);
            String link = json.optString("link");

            // Drop SVG images and the literal "null"
            String cleanImageUrl;
            if (imageUrl.endsWith(".svg") || imageUrl.equals("null")) {
                cleanImageUrl = "";
            } else {
                cleanImageUrl = imageUrl;
            }

            // Fills in missing dates: date falls back to lastdate and then to the current time,
            // and lastdate then copies date. For example, date 0 and lastdate 7 give 7000 for
            // both, and if both are 0 both become the current time.
            if (timestamp == 0L) {
                if (lastdate != 0L) {
                    timestamp = lastdate;
                } else {
                    timestamp = System.currentTimeMillis();
                }
            }
            if (lastdate == 0L) {
                lastdate = timestamp;
            }

            // updated stays 0 when absent, and formatDate then uses lastDateMillis instead.
            return new Article(id, title, perex, cleanImageUrl, catname, author, photos, flags,
                    votes, timestamp, lastdate, updated, link);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Fills the given article in place from a file written by saveToFile, reading the same fields
     * in the same order. Any exception returns false, possibly after some fields have been set;
     * fields that the file does not hold keep their current values.
     */
    public static boolean loadFromFile(Article article, File file) {
        try (InputStream fileIn = Files.newInputStream(file.toPath());
             GZIPInputStream gzIn = new GZIPInputStream(fileIn)) {
            DataInputStream in = new DataInputStream(gzIn);
            int fileVersion = in.readUnsignedByte();
            article.setTitle(in.readUTF());
            article.setPerex(in.readUTF());
            article.setImageUrl(in.readUTF());
            article.setThumbnailUrl(in.readUTF());
            article.setCategoryName(in.readUTF());
            article.setFlags(in.readUnsignedShort());
            // readByte is signed, so a stored 0xFF restores votes to -1.
            article.setVotes(in.readByte());
            article.setDateMillis(in.readLong());
            article.setLastDateMillis(in.readLong());
            article.setUpdatedMillis(in.readLong());
            article.setAuthor(in.readUTF());
            article.setDefaultPartId(in.readInt());
            article.setUrl(in.readUTF());
            article.setFooterNote(in.readUTF());
            article.setCommentCount(in.readInt());
            article.setReplyCount(in.readInt());
            // Length prefix from saveToFile; a length of 0 gives an empty body string, and the
            // bytes are decoded as UTF-8.
            int bodySize = in.readInt();
            byte[] bodyBytes = new byte[bodySize];
            in.readFully(bodyBytes);
            article.setBodyText(new String(bodyBytes, StandardCharsets.UTF_8));
            int galleryFlag = in.readByte();
            if (galleryFlag > 0) {
                int galleryId = in.readInt();
                int photoCount = in.readUnsignedShort();
                int galleryLock = in.readUnsignedShort();
                // The album takes the article title as its name, so the title must already have
                // been read above.
                PhotoAlbum gallery = new PhotoAlbum(galleryId, article.getTitle(), photoCount, galleryLock);
                int itemCount = in.readUnsignedShort();
                for (int i = 0; i < itemCount; i++) {
                    String url = in.readUTF();
                    String thumbnailUrl = in.readUTF();
                    String caption = in.readUTF();
                    // addSimpleItem takes the thumbnail before the full URL, which is the reverse
                    // of the order they were read in.
                    gallery.addSimpleItem(thumbnailUrl, url, caption);
                }
                article.setGallery(gallery);
            }
            // A signed byte read, matching counts up to 127; parts for which VideoItem.read
            // returns null are dropped, so the list can be shorter than the count.
            int partCount = in.readByte();
            if (partCount > 0) {
                ArrayList parts = new ArrayList();
                for (int i = 0; i < partCount; i++) {
                    VideoItem part = VideoItem.read(in);
                    if (part != null) {
                        parts.add(part);
                    }
                }
                article.setParts(parts);
            }
            int subArticleCount = in.readUnsignedByte();
            if (subArticleCount > 0) {
                ArrayList subArticles = new ArrayList();
                for (int i = 0; i < subArticleCount; i++) {
                    // Each related entry is rebuilt from its compact header only.
                    Article subArticle = readArticle(in, fileVersion);
                    subArticles.add(subArticle);
                }
                article.setSubArticles(subArticles);
            }
            int linkedArticleCount = in.readUnsignedByte();
            if (linkedArticleCount > 0) {
                ArrayList linkedArticles = new ArrayList();
                for (int i = 0; i < linkedArticleCount; i++) {
                    Article linkedArticle = readArticle(in, fileVersion);
                    linkedArticles.add(linkedArticle);
                }
                article.setLinkedArticles(linkedArticles);
            }
            // Section.readFrom consumes the section block, and the follow-up count is read only
            // when it returns a section, mirroring saveToFile.
            Section section = Section.readFrom(in);
            if (section != null) {
                article.setSection(section);
                int followUpCount = in.readUnsignedByte();
                if (followUpCount > 0) {
                    ArrayList followUps = new ArrayList();
                    for (int i = 0; i < followUpCount; i++) {
                        Article followUpArticle = readArticle(in, fileVersion);
                        followUps.add(followUpArticle);
                    }
                    article.setFollowUps(followUps);
                }
            }
            // A positive id means a title follows.
            int pollId = in.readInt();
            if (pollId > 0) {
                String pollTitle = in.readUTF();
                Discussion.Topic poll = new Discussion.Topic(pollId, pollTitle);
                article.setPoll(poll);
            }
            int attachmentCount = in.readUnsignedByte();
            if (attachmentCount > 0) {
                ArrayList attachments = new ArrayList();
                for (int i = 0; i < attachmentCount; i++) {
                    String attachmentName = in.readUTF();
                    String attachmentUrl = in.readUTF();
                    LinkItem attachment = new LinkItem(attachmentName, attachmentUrl);
                    attachments.add(attachment);
                }
                article.setAttachments(attachments);
            }
            in.close();
            gzIn.close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Linear search by id; id 0, a null list or no match all return null.
     */
    private Article findById(int targetId, ArrayList articles) {
        if (targetId != 0 && articles != null) {
            Iterator iterator = articles.iterator();
            while (iterator.hasNext()) {
                Article article = (Article) iterator.next();
                if (article.getArticleId() == targetId) {
                    return article;
                }
            }
        }
        return null;
    }

    /**
     * Reads the fields writeArticleHeader writes, in the same order; unsigned reads bring flags
     * and photo count back in the range 0..65535.
     */
    private static Article readArticle(DataInputStream in, int fileVersion) throws IOException {
        Article article = new Article(in.readInt());
        article.setFlags(in.readUnsignedShort());
        article.setVotes(in.readByte());
        article.setPhotoCount(in.readUnsignedShort());
        article.setDateMillis(in.readLong());
        article.setLastDateMillis(in.readLong());
        article.setUpdatedMillis(in.readLong());
        article.setImageUrl(in.readUTF());
        article.setTitle(in.readUTF());
        article.setPerex(in.readUTF());
        article.setCategoryName(in.readUTF());
        return article;
    }

    public String getPerex() {
        return this.perex;
    }

    public void setAttachments(ArrayList attachments) {
        this.attachments = attachments;
    }

    public PhotoAlbum getGallery() {
        return this.gallery;
    }

    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPhotoCount() {
        return this.photoCount;
    }

    public void setDefaultPartId(int defaultPartId) {
        this.defaultPartId = defaultPartId;
    }

    public int getVotes() {
        return this.votes;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getFlags() {
        return this.flags;
    }

    public ArrayList getSubArticles() {
        return this.subArticles;
    }

    public void setUpdatedMillis(long updatedMillis) {
        this.updatedMillis = updatedMillis;
    }

    public ArrayList getAttachments() {
        return this.attachments;
    }

    public void setParts(ArrayList parts) {
        this.parts = parts;
    }

    /**
     * Joins category name and title with a period and a space, so 3 and Intro give "3. Intro".
     */
    public String getNumberedTitle() {
        return this.categoryName + ". " + this.title;
    }

    public long getDateMillis() {
        return this.dateMillis;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Null when defaultPartId is 0 or matches no loaded part.
     */
    public VideoItem getDefaultPart() {
        return getPartById(this.defaultPartId);
    }

    public String getUrl() {
        return this.url;
    }

    public long getUpdatedMillis() {
        return this.updatedMillis;
    }

    /**
     * Linear search; id 0 is never matched, and a null parts list gives null.
     */
    public VideoItem getPartById(int partId) {
        ArrayList parts;
        if (partId != 0 && (parts = this.parts) != null) {
            Iterator iterator = parts.iterator();
            while (iterator.hasNext()) {
                VideoItem part = (VideoItem) iterator.next();
                if (part.getId() == partId) {
                    return part;
                }
            }
        }
        return null;
    }

    /**
     * Integer.decode also accepts hex and octal forms, so 0x10 and 020 both find part 16; any
     * parse failure yields null.
     */
    public VideoItem findPart(String identifier) {
        try {
            return getPartById(Integer.decode(identifier));
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList getParts() {
        return this.parts;
    }

    public boolean hasComments() {
        return this.commentCount > 0;
    }

    /**
     * Set only through setSticky; it is neither saved to file nor parceled.
     */
    public boolean isSticky() {
        return this.sticky;
    }

    /**
     * Premium when the value 8 is set in flags or a poll is attached; for example, flags 10
     * contains 8, so this is true.
     */
    public boolean isPremium() {
        return (this.flags & 8) != 0 || this.poll != null;
    }

    /**
     * True only when the loaded body contains the marker comment; a null body, as after
     * clearContent, gives false.
     */
    public boolean isLoginLocked() {
        String bodyText = this.bodyText;
        return bodyText != null && bodyText.contains("<!--cnc-login-lock-->");
    }

    /**
     * Bit 1 of flags is enough on its own; otherwise there must be a gallery with at least one
     * photo.
     */
    public boolean hasMedia() {
        if ((this.flags & 1) == 0) {
            PhotoAlbum gallery = this.gallery;
            return gallery != null && gallery.getPhotoCount() > 0;
        }
        return true;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * True when url is non-empty or the default part can be resolved.
     */
    public boolean hasLink() {
        return !TextUtils.isEmpty(this.url) || getDefaultPart() != null;
    }

    /**
     * Bit 2 of flags counts as having parts even before any parts are loaded.
     */
    public boolean hasParts() {
        if ((this.flags & 2) == 0) {
            ArrayList parts = this.parts;
            return parts != null && !parts.isEmpty();
        }
        return true;
    }

    public boolean isHighlighted() {
        return (this.flags & 4) != 0;
    }

    /**
     * Replaces the section and follow-ups from JSON. Follow-ups are built only when both a section
     * and an articles array exist; otherwise follow-ups become null. A null json changes nothing.
     */
    public void updateFromJson(JSONObject json) {
        if (json != null) {
            try {
                Section section = Section.parseJson(json);
                ArrayList<Article> followUps = null;
                JSONArray relatedArray = json.optJSONArray("articles");
                if (section != null && relatedArray != null) {
                    followUps = new ArrayList<>();
                    // Entries that fromJson rejects are skipped rather than failing the whole
                    // update.
                    for (int i = 0; i < relatedArray.length(); i++) {
                        Article followUp = fromJson(relatedArray.getJSONObject(i));
                        if (followUp != null) {
                            followUps.add(followUp);
                        }
                    }
                }
                // Both setters run only after parsing has finished, so an exception leaves the
                // previous section and follow-ups untouched.
                this.setSection(section);
                this.setFollowUps(followUps);
            } catch (Exception ignored) {
            }
        }
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public String getAuthor() {
        return this.author;
    }

    /**
     * Drops loaded content but keeps the header fields, attachments, poll, url and footer note.
     * Afterwards isLoginLocked is false, and hasParts and hasMedia depend only on flags.
     */
    public void clearContent() {
        this.bodyText = null;
        this.gallery = null;
        this.parts = null;
        this.subArticles = null;
        this.linkedArticles = null;
        this.followUps = null;
        this.section = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList getFollowUps() {
        return this.followUps;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public Section getSection() {
        return this.section;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBodyText() {
        return this.bodyText;
    }

    public void setFollowUps(ArrayList followUps) {
        this.followUps = followUps;
    }

    public String getCategoryName() {
        return this.categoryName;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    public int getReplyCount() {
        return this.replyCount;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    /**
     * Null when no date is known; the second time passed on is updatedMillis, or lastDateMillis
     * when that is 0.
     */
    public String formatDate(Context context) {
        if (this.dateMillis == 0L) {
            return null;
        }
        long updatedMillis = this.updatedMillis;
        if (updatedMillis == 0L) {
            updatedMillis = this.lastDateMillis;
        }
        return UiHelper.formatRelativeDate(this.dateMillis, updatedMillis, context);
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getCommentCount() {
        return this.commentCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public Discussion.Topic getPoll() {
        return this.poll;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public int getArticleId() {
        return this.articleId;
    }

    public void setPoll(Discussion.Topic poll) {
        this.poll = poll;
    }

    /**
     * Decimal form, which the String constructor accepts back.
     */
    public String getIdString() {
        return Integer.toString(this.articleId);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getLastDateMillis() {
        return this.lastDateMillis;
    }

    public void setLastDateMillis(long lastDateMillis) {
        this.lastDateMillis = lastDateMillis;
    }

    public void setLinkedArticles(ArrayList linkedArticles) {
        this.linkedArticles = linkedArticles;
    }

    public String getLink() {
        return this.link;
    }

    public void setFooterNote(String footerNote) {
        this.footerNote = footerNote;
    }

    /**
     * Unlike findPart, this parses decimal only; non-numeric input or id 0 gives null.
     */
    public Article findLinkedArticle(String identifier) {
        try {
            return this.findById(Integer.parseInt(identifier), this.linkedArticles);
        } catch (Exception e) {
            return null;
        }
    }

    public void setPerex(String perex) {
        this.perex = perex;
    }

    public void setGallery(PhotoAlbum gallery) {
        this.gallery = gallery;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    /**
     * Must write in the order the Parcel constructor reads. The flags parameter is the Parcelable
     * write flag passed on to the section, not this.flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.articleId);
        dest.writeString(this.title);
        dest.writeString(this.perex);
        dest.writeString(this.imageUrl);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.categoryName);
        dest.writeInt(this.flags);
        dest.writeInt(this.votes);
        dest.writeInt(this.photoCount);
        dest.writeLong(this.dateMillis);
        dest.writeLong(this.lastDateMillis);
        dest.writeLong(this.updatedMillis);
        dest.writeString(this.link);
        dest.writeString(this.author);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.replyCount);
        dest.writeByte((byte) (this.locked ? 1 : 0));
        dest.writeByte((byte) (this.bookmarked ? 1 : 0));
        dest.writeParcelable(this.section, flags);
        // Follow-ups are written as typed Article entries, each one parceled recursively.
        dest.writeTypedList(this.followUps);
    }

    public ArrayList getLinkedArticles() {
        return this.linkedArticles;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getFooterNote() {
        return this.footerNote;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public void setSubArticles(ArrayList subArticles) {
        this.subArticles = subArticles;
    }
}
