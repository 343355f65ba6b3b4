/*
 * Static helpers for the login code: the device's Android ID, null-aware string fields for Data
 * streams, optional JSON strings, a reversible XOR-and-Base64 transform, modal alert dialogs and a
 * network check. writeNullableString and readNullableString form a pair: a flag byte (1 present, 0
 * absent) precedes a modified-UTF-8 string.
 */
package cz.dornetix.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cz.dornetix.auto.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
abstract class CncUtils {

    /**
     * Reads Settings.Secure "android_id"; it is passed as the "cid" extra to the login and logout
     * activities.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    public static String readNullableString(DataInputStream in) throws IOException {
        // Only a flag of exactly 1 reads a string; 0 or any other byte returns null without
        // consuming more input.
        byte isNotNull = in.readByte();
        return isNotNull == 1 ? in.readUTF() : null;
    }

    /**
     * Inverse of xorEncode. It Base64-decodes, XORs each byte with the key character at the
     * matching cyclic position, and builds a String in the platform default charset. Any failure,
     * such as invalid Base64, returns null.
     */
    public static String xorDecode(String data, String key) {
        try {
            byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int i = 0; i < encrypted.length; i++) {
                output.write(key.charAt(i % (key.length() - 1)) ^ (encrypted[i] & 0xFF));
            }
            output.close();
            return output.toString();
        } catch (Exception exception) {
            return null;
        }
    }

    public static String optStringOrNull(JSONObject json, String fieldName) {
        return optStringOrDefault(json, fieldName, null);
    }

    public static String optStringOrDefault(JSONObject json, String fieldName, String fallback) {
        // isNull is true both for a missing field and for JSON null, so either gives fallback;
        // {"a":null} with fallback "x" returns "x" rather than the text "null".
        return !json.isNull(fieldName) ? json.optString(fieldName, fallback) : fallback;
    }

    public static void writeNullableString(String value, DataOutputStream out) throws IOException {
        if (value != null) {
            out.writeByte(1);
            // writeUTF allows at most 65535 encoded bytes and throws UTFDataFormatException beyond
            // that.
            out.writeUTF(value);
            return;
        }
        out.writeByte(0);
    }

    public static void showOkDialog(String title, String msg, View.OnClickListener primaryClickListener, Context context) {
        showDialog(title, msg, context.getString(android.R.string.ok), primaryClickListener, null, null, context);
    }

    /**
     * Neither back nor an outside touch dismisses the dialog, so the user must press a button. A
     * null label omits that button, and listeners receive a null View.
     */
    public static void showDialog(String title, String msg, String primaryBtn, View.OnClickListener primaryClickListener, String secondaryBtn, View.OnClickListener secondaryClickListener, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        if (primaryBtn != null) {
            builder.setPositiveButton(primaryBtn, (dialog, which) -> onPrimaryClick(primaryClickListener, dialog, which));
        }
        if (secondaryBtn != null) {
            builder.setNegativeButton(secondaryBtn, (dialog, which) -> onSecondaryClick(secondaryClickListener, dialog, which));
        }
        Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public static String xorEncode(String data, String key) {
        // getBytes uses the platform default charset, matching xorDecode. Base64 DEFAULT output
        // includes line breaks.
        byte[] plain = data.getBytes();
        byte[] encrypted = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            encrypted[i] = (byte) (key.charAt(i % (key.length() - 1)) ^ (plain[i] & 0xFF));
        }
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    private static void onPrimaryClick(View.OnClickListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(null);
        }
    }

    private static void onSecondaryClick(View.OnClickListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(null);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
