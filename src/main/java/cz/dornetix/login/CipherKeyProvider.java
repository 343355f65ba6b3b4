/*
 * Hands out the fixed session-encoding key as bytes; each call returns a new copy, so a caller
 * that changes its array never alters KEY.
 */
package cz.dornetix.login;

/**
 * Key of the XOR + Base64 encoding in which UserInfo stores the session (prefs "cncid"/"cncud").
 * CncUtils cycles over all but its last character, so it must be at least two bytes long; it is
 * plain ASCII, so the String form CncUtils takes holds the same bytes on every platform charset.
 */
final class CipherKeyProvider {

    private static final byte[] KEY = {
            'c', 'n', 'c', '-', 's', 'e', 's', 's', 'i', 'o', 'n', '-', 'k', 'e', 'y', '1'
    };

    private CipherKeyProvider() {
    }

    static byte[] getKey() {
        return KEY.clone();
    }
}
