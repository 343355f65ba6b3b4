/*
 * Represents one post in a threaded discussion. parseJson builds it from a JSON object, the status
 * checks classify it by two numeric codes, and highlightMentions and applyVote change its message
 * and votes after loading. The id, level and parent id place the post in its thread. The message,
 * vote counts and display flags stay mutable, and everything else is fixed at construction.
 */
package app.discussion;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Post {
    public final int id;
    public final int level;
    public final int parentId;
    public final String avatar;
    public final String nick;
    public final String subject;
    public final String dateText;
    public final long timestamp;
    public boolean highlighted = false;
    public boolean collapsed = false;
    public int plus;
    public int minus;
    public int rating;
    public String message;
    private final int status;
    private final int msgStatus;
    private final boolean myPost;
    private final boolean canEdit;

    public Post(int id, int level, int parentId, int plus, int minus, int rating, long timestamp, String dateText, String subject, String message, String nick, String avatar, int status, int msgStatus, boolean myPost, boolean canEdit) {
        this.id = id;
        this.level = level;
        this.parentId = parentId;
        this.plus = plus;
        this.minus = minus;
        this.rating = rating;
        this.timestamp = timestamp;
        this.subject = subject;
        this.message = message;
        this.nick = nick;
        this.avatar = avatar;
        this.dateText = dateText;
        this.status = status;
        this.msgStatus = msgStatus;
        this.myPost = myPost;
        this.canEdit = canEdit;
    }

    /**
     * A null or incomplete object returns null, because every exception is caught here. The date
     * is read as "yyyy-MM-dd HH:mm:ss" in the default locale and time zone and shown as day,
     * month, year and a 1–24 hour clock. An unparsable date leaves dateText null and timestamp 0,
     * but the post is still returned.
     */
    public static Post parseJson(JSONObject obj) {
        try {
            final DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            final DateFormat outputFormat = new SimpleDateFormat("d. M. yyyy \u2022 kk:mm", Locale.getDefault());

            int id = obj.getInt("id_message");
            int level = obj.getInt("level");
            int parentId = obj.getInt("id_parent");
            int plus = obj.getInt("plus");
            int minus = obj.getInt("minus");
            int rating = obj.optInt("userRating", 0);
            String subject = obj.getString("subject");
            String message = obj.getString("message");
            String nick = obj.getString("nick");
            String avatar = obj.optString("avatar");
            int status = obj.optInt("status");
            int msgStatus = obj.optInt("msg_status");
            boolean myPost = obj.optBoolean("myPost");
            boolean canEdit = obj.optBoolean("canEdit");

            Date dateValue;
            String dateText = null;
            long time = 0;

            // optString can return a JSON null as the text "null", so that text becomes a real
            // null.
            if(avatar.equals("null")) avatar = null;
            String createDate = obj.getString("create_date");

            try {
                dateValue = inputFormat.parse(createDate);
                if(dateValue != null) {
                    dateText = outputFormat.format(dateValue);
                    time = dateValue.getTime();
                }
            }
            catch(ParseException ignored) {}

            // Collapses runs of spaces, trims, then adds a newline and a space, so "  hi   there "
            // becomes "hi there\n ".
            message = message.replaceAll(" +", " ").trim() + "\n ";
            return new Post(id, level, parentId, plus, minus, rating, time, dateText, subject, message, nick, avatar, status, msgStatus, myPost, canEdit);
        } catch(Exception ignored) {}
        return null;
    }

    /**
     * A post is public when it is normal and written by someone else.
     */
    public boolean isPublic() {
        return isNormal() && !myPost;
    }

    public boolean isEditable() {
        return myPost && canEdit;
    }

    public boolean isHidden() {
        return msgStatus == 2;
    }

    public boolean isBlocked() {
        return msgStatus == 3;
    }

    /**
     * Only status 1 counts as confirmed. Any other value is unconfirmed, including a missing
     * status, which is read as 0.
     */
    public boolean isUnconfirmed() {
        return status != 1;
    }

    public boolean isNormal() {
        return !isHidden() && !isUnconfirmed() && !isBlocked();
    }

    // wraps every known "@nick" mention in braces; longer nicks go first and a mention already
    // wrapped is skipped, so a nick that begins a longer one is not wrapped inside it
    public void highlightMentions(ArrayList nicks) {
        if(message.contains("@")) {
            // The copy keeps the caller's list order untouched. With nicks "@ann" and "@anna" and
            // the message "@anna hi", "@anna" goes first and gives "{@anna} hi" once spaces
            // collapse. The "@ann" inside it follows a brace, so the lookbehind skips it.
            ArrayList<String> longestFirst = new ArrayList<>((ArrayList<String>)nicks);
            longestFirst.sort((a, b) -> b.length() - a.length());
            for(String nick : longestFirst) {
                int idx = message.indexOf(nick);
                if(idx >= 0) {
                    message = message.replaceAll("(?<!\\{)" + Pattern.quote(nick), Matcher.quoteReplacement("{" + nick + "} "));
                    message = message.replaceAll(" +", " ");
                }
            }
        }
    }

    /**
     * Only plus changes, by value, which can be negative; minus stays as it is and rating is
     * replaced. So plus 4 with applyVote(1, 2) gives plus 5 and rating 2.
     */
    public void applyVote(int value, int newRating) {
        plus += value;
        rating = newRating;
    }
}
