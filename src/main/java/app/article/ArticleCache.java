package app.article;

import app.discussion.Article;
import app.discussion.Session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * SharedPreferences cache of article sessions.
 *
 * <p>Each cached article has a session record with a local file path and two time values. Files of unflagged sessions are deleted once their timestamp is older than 5 days.
 */
public class ArticleCache {

    private final SharedPreferences prefs;

    /**
     * Creates a new instance with SharedPreferences in private mode.
     *
     * @param c the context used to open the preferences
     */
    public ArticleCache(Context c) {
        prefs = c.getSharedPreferences("artcache", Context.MODE_PRIVATE);
    }

    /**
     * Stores or updates a session token mapped to the serialized session
     * parameters in SharedPreferences.
     *
     * @param session the cached article session to persist
     */
    public void save(Session session) {
        String session_string = session.getLabel() + " "
                + session.getTimestamp() + " " + session.getExpiry();

        if (session.isActive())
            session_string = session_string + "";

        prefs.edit().putString(session.getToken(), session_string).apply();
    }

    /**
     * Deletes the files of unflagged sessions whose timestamp is older than
     * 5 days and removes the records of sessions whose file no longer exists.
     */
    public void purgeStale() {
        String[] v_parts;
        Session session;
        String session_string;
        String key;
        long now = System.currentTimeMillis();

        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            key = entry.getKey();
            session_string = entry.getValue().toString();

            try {

                // path, timestamp, expiry, optional flag
                v_parts = session_string.split(" ");
                session = new Session(key, v_parts[0],
                        Long.decode(v_parts[1]), Long.decode(v_parts[2]),
                        v_parts.length > 3);

                // delete files of unflagged sessions older than 5 days
                if (!session.isFlagged()
                        && ((now - session.getTimestamp()) > 432000000)) {
                    File file = new File(v_parts[0]);

                    if (file.exists()) {
                        file.delete();
                    }
                }

                File file = new File(v_parts[0]);
                if (!file.exists()) {
                    remove(session);
                }


            } catch (Exception e) {

            }
        }
    }

    /**
     * Retrieves a cached session for the given article using its ID string as the key.
     *
     * @param a the article to look up in the cache
     * @return the cached Session, or null if not found
     */
    public Session getByArticle(Article a) {
        return getById(a.getIdString());
    }

    /**
     * Retrieves a cached session by its key string, touching the timestamp for unflagged sessions.
     *
     * @param key the session token to look up
     * @return the session with its timestamp refreshed, or null if missing or invalid
     */
    public Session getById(String key) {
        String session_string = prefs.getString(key, null);
        Session session;
        String[] v_parts;

        if (!TextUtils.isEmpty(session_string)) {
            try {
                // path, timestamp, expiry, optional flag
                v_parts = session_string.split(" ");
                session = new Session(key, v_parts[0],
                        Long.decode(v_parts[1]), Long.decode(v_parts[2]),
                        v_parts.length > 3);
                if (!session.isFlagged())
                    session.setTimestamp(System.currentTimeMillis());

                save(session);
                return session;

            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Lists all sessions whose timestamp value equals 1, sorted by expiry in descending order.
     *
     * @return the sorted list of sessions
     */
    @SuppressWarnings("unchecked")
    public ArrayList listSaved() {
        String[] v_parts;
        Session session;
        String session_string;
        ArrayList list = new ArrayList();
        String key;
        long timestamp;
        long expiry;
        int i, j;

        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            key = entry.getKey();
            session_string = entry.getValue().toString();

            try {

                // path, timestamp, expiry, optional flag
                v_parts = session_string.split(" ");
                timestamp = Long.decode(v_parts[1]);
                expiry = Long.decode(v_parts[2]);

                if (timestamp == 1L) {
                    session = new Session(key, v_parts[0],
                            timestamp, expiry,
                            v_parts.length > 3);

                    // find a proper target index

                    for (i = 0, j = list.size(); i < list.size(); i++) {

                        // look for a proper position in desc order
                        if (expiry > ((Session) list.get(i))
                                .getExpiry()) {
                            j = i;
                            break;
                        }

                    }
                    list.add(j, session);
                }

            } catch (Exception e) {

            }
        }

        return list;
    }

    /** Removes only the session record from SharedPreferences, keeping the file on disk. */
    public void remove(Session session) {
        removeKey(session.getToken());
    }

    /**
     * Removes a session entry from SharedPreferences by its key.
     *
     * @param key the session token to remove
     */
    private void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }
}
