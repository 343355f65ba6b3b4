/*
 * Maps an ApiResult result code to a user-facing string. Zero means success and gives null, any
 * positive code is shown as an HTTP status, and each known negative code picks its own string;
 * getMessage is the same lookup under another name.
 */
package app.fetch;

import android.content.Context;

import cz.dornetix.auto.R;

/**
 * User texts for the result codes of ApiResult: -2 failed connection, -3 offline, -4 bad data, a
 * positive HTTP status, and the forum codes -106 (text too short) and -107 (already reported).
 * Code 0 has no text. Subclasses add texts for their own codes.
 */
public abstract class ErrorMessages {

    protected ErrorMessages(Context context) {
    }

    public static String getErrorText(int code, Context context) {
        if (code == 0) {
            return null;
        }
        if (code > 0) {
            // A 404, for example, is formatted into error_http as the number 404.
            return context.getString(R.string.error_http, code);
        }
        switch (code) {
            case -2:
                return context.getString(R.string.error_connection);
            case -3:
                return context.getString(R.string.error_offline);
            case -4:
                return context.getString(R.string.error_data);
            case -106:
                return context.getString(R.string.comment_error_length);
            case -107:
                return context.getString(R.string.err_already_reported);
            default:
                // Any other negative code lands here and gets the generic text, including codes of
                // subclasses, since this static method is not overridden.
                return context.getString(R.string.error_unknown);
        }
    }

    public static String getMessage(int code, Context context) {
        return getErrorText(code, context);
    }
}
