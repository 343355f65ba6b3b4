/*
 * Immutable holder of a code, a message and data, with several factory and accessor names that all
 * lead to the same constructor and fields. Success means code 0 only. The typed getters check the
 * stored object's class and return null on a mismatch instead of throwing.
 */
package app.fetch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outcome of one request or file read. Codes: 0 success, a positive HTTP status for a reply that
 * was not 2xx, -2 exception, -3 offline, -4 bad JSON; callers add their own negative codes. The
 * data is the parsed content (String, JSONObject, JSONArray or byte[]) on success, and the
 * request URL on a failed request.
 */
public class ApiResult {
    private final int code;
    private final String message;
    private final Object data;

    /**
     * A result with only a code: no message and no data, so every typed getter returns null.
     */
    public ApiResult(int code) {
        this(code, null, null);
    }

    private ApiResult(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static ApiResult of(int code, String message, Object data) {
        return new ApiResult(code, message, data);
    }

    public static ApiResult ofError(int code, String message) {
        return new ApiResult(code, message, null);
    }

    public static ApiResult ofCode(int code) {
        return new ApiResult(code);
    }

    public static ApiResult fromCode(int code) {
        return ofCode(code);
    }

    public static ApiResult error(int code) {
        return ofCode(code);
    }

    public int getCode() {
        return code;
    }

    public int getErrorCode() {
        return getCode();
    }

    public boolean isSuccess() {
        // A positive HTTP code counts as failure too, so only 0 passes.
        return code == 0;
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    public boolean isFailed() {
        return !isSuccess();
    }

    /**
     * The content as a JSON object, or null when the data is not one.
     */
    public JSONObject getJson() {
        // A successful text or array result gives null here, as does any failed one.
        return data instanceof JSONObject ? (JSONObject) data : null;
    }

    public JSONObject getObject() {
        return getJson();
    }

    /**
     * The content as a JSON array, or null when the data is not one.
     */
    public JSONArray getJsonArray() {
        return data instanceof JSONArray ? (JSONArray) data : null;
    }

    public JSONArray getArray() {
        return getJsonArray();
    }

    /**
     * The text content, or null when the data is not text. A failed request carries its URL here.
     */
    public String getText() {
        return data instanceof String ? (String) data : null;
    }

    @Override
    public String toString() {
        // Leaves the data out, so logging a result never prints a whole response body.
        return "ApiResult{code=" + code + ", message=" + message + "}";
    }
}
