/*
 * Holds a session key with a label, a timestamp, an expiry and an active flag. The key, expiry and
 * active flag are fixed, while the label and timestamp can change.
 */
package app.discussion;

public class Session {
    private final String key;
    private final long expiry;
    private final boolean active;
    private String label;
    private long timestamp;

    public Session(String key, String label, long timestamp, long expiry, boolean active) {
        this.key = key;
        this.label = label;
        this.timestamp = timestamp;
        this.expiry = expiry;
        this.active = active;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the same value as getKey.
     */
    public String getToken() {
        return key;
    }

    public long getExpiry() {
        return expiry;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True only when the timestamp is exactly 1.
     */
    public boolean isFlagged() {
        return timestamp == 1;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
