/*
 * Fetches data over HTTP or reads it from a local file, and reports the outcome as an ApiResult
 * with a numeric code. Callers start with request(url) or fromFile(file), may chain withParams,
 * and then call a terminal method. That method sets the output mode on the builder and passes the
 * builder to a static worker. Network workers need init to have stored the application context.
 * They check connectivity through AppUtils, then build and run the call through the shared
 * HttpManager. Codes are 0 for success, the HTTP status for an unsuccessful response, -2 for an
 * exception, -3 when offline and -4 for a JSON parse failure.
 */
package app.fetch;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataUtil {
    /**
     * Set by init and read only by the network workers, which pass it to the connectivity check.
     */
    private static Context appContext;

    public static void init(Application context) {
        // getApplicationContext returns the process-wide context, so this static field keeps no
        // Activity or Service reachable.
        appContext = context.getApplicationContext();
    }

    protected synchronized static boolean isInitialized() {
        return appContext != null;
    }

    /**
     * Each network worker calls this before its try block. A missing init therefore escapes as a
     * NullPointerException instead of becoming a result code. File reads never call it.
     */
    protected static void checkInit() {
        if (!DataUtil.isInitialized()) {
            throw new NullPointerException("DataUtil not initialized, make sure to call DataUtil.initApp first!");
        }
    }

    /**
     * Nothing is sent until a terminal method such as asString or toFile runs.
     */
    public static DataRequest request(String url) {
        return new DataRequest(url);
    }

    /**
     * Files read through this builder are always treated as gzip data. A plain file makes
     * GZIPInputStream throw, and the read returns code -2.
     */
    public static FileRequest fromFile(File file) {
        return new FileRequest(file, true);
    }

    /**
     * Each terminal call on this builder starts a new HTTP request, so calling two of them sends
     * two requests.
     */
    public static class DataRequest {
        /**
         * HttpManager sends these entries as HTTP headers, not as query or form fields. Keys and
         * values must be Strings.
         */
        private Map params;
        private boolean gzip = false;
        private File file;
        private final String url;

        public DataRequest(String url) {
            this.url = url;
        }

        static Map getParams(DataRequest request) {
            return request.params;
        }

        static File getFile(DataRequest request) {
            return request.file;
        }

        static String getUrl(DataRequest request) {
            return request.url;
        }

        static boolean isGzip(DataRequest request) {
            return request.gzip;
        }

        public ApiResult toJsonArray() {
            return fetchJsonArray(this);
        }

        public ApiResult toJsonObject() {
            return fetchJsonObject(this);
        }

        public ApiResult asString() {
            return fetchString(this);
        }

        /**
         * The target goes on the builder because the worker reads it from the request object.
         */
        public ApiResult toFile(File file) {
            this.file = file;
            return saveToFile(this);
        }

        /**
         * The body is compressed as it is written, which gives a file that fromFile can read back.
         */
        public ApiResult toGzipFile(File file) {
            this.file = file;
            gzip = true;
            return saveToFile(this);
        }

        /**
         * Replaces any earlier map instead of merging it, and returns this for chaining.
         */
        public DataRequest withParams(Map params) {
            this.params = params;
            return this;
        }
    }

    /**
     * Reads one whole local file into memory. The flag set by the read method chooses how the
     * bytes are decoded.
     */
    public static class FileRequest {
        private final File file;

        private final boolean gzip;

        public FileRequest(File file, boolean gzip) {
            this.file = file;
            this.gzip = gzip;
        }

        /**
         * readFileContent checks these flags in the order string, JSON object, JSON array. When
         * none is set, the result holds the raw bytes.
         */
        private boolean asString = false;
        private boolean asJsonObject = false;
        private boolean asJsonArray = false;

        static File getFile(FileRequest request) {
            return request.file;
        }

        static boolean isJsonArray(FileRequest request) {
            return request.asJsonArray;
        }

        static boolean isJsonObject(FileRequest request) {
            return request.asJsonObject;
        }

        static boolean isString(FileRequest request) {
            return request.asString;
        }

        static boolean isGzip(FileRequest request) {
            return request.gzip;
        }

        /**
         * Parse failures come back as -2, because readFileContent has no separate JSON catch.
         */
        public ApiResult readAsJsonObject() {
            this.asJsonObject = true;
            return readFile(this);
        }

        public ApiResult readAsString() {
            this.asString = true;
            return readFile(this);
        }
    }


    /**
     * These package-level entry points only forward to the private workers below.
     */
    static ApiResult saveToFile(DataRequest request) {
        return downloadToFile(request);
    }

    static ApiResult readFile(FileRequest request) {
        return readFileContent(request);
    }

    static ApiResult fetchJsonArray(DataRequest request) {
        return fetchJsonArrayContent(request);
    }

    static ApiResult fetchJsonObject(DataRequest request) {
        return fetchJsonObjectContent(request);
    }

    static ApiResult fetchString(DataRequest request) {
        return fetchStringContent(request);
    }

    /**
     * Streams the response body into request.file in 64 KiB chunks without loading it all into
     * memory. Success returns code 0 with no data. A failed or bodiless response returns its HTTP
     * status with the URL, and any exception returns -2.
     */
    private static ApiResult downloadToFile(DataRequest request) {
        checkInit();
        if (!AppUtils.isOnline(appContext)) {
            return ApiResult.ofCode(-3);
        }
        try {
            // Params become request headers and no body is attached, so the call is a GET.
            Request httpRequest = HttpManager.getInstance().createRequest(request.url, request.params);

            Response response = HttpManager.getInstance().execute(httpRequest);

            ResponseBody body = response.body();

            // A 2xx status with no body is handled like a failed response.
            if (response.isSuccessful() && body != null) {

                InputStream inputStream = body.byteStream();

                OutputStream outputStream;
                if (request.gzip) {
                    // The file is created or truncated. With gzip, it holds the compressed form of
                    // the response bytes.
                    outputStream = new GZIPOutputStream(Files.newOutputStream(request.file.toPath()));
                } else {
                    outputStream = Files.newOutputStream(request.file.toPath());
                }

                try {
                    byte[] buffer = new byte[65536];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.flush();
                } finally {
                    // Also when the copy fails. The response goes first, so a failing close of
                    // the file leaves no connection open. Closing the gzip stream writes its
                    // trailer. A file left unclosed cannot be fully decompressed.
                    response.close();
                    outputStream.close();
                }

                return ApiResult.ofCode(0);
            } else {
                response.close();
                // The status code can still be read after close because it comes from the status
                // line, not the body.
                return ApiResult.of(response.code(), null, request.url);
            }
        } catch (Exception e) {
            return ApiResult.of(-2, e.getLocalizedMessage(), request.url);
        }
    }

    /**
     * Loads the entire file into memory, gunzipping it if the request says so, then decodes it by
     * the first flag that is set. Example: a 204800-byte file needs at least four reads, because
     * three full 65536-byte buffers cover only 196608 bytes.
     */
    private static ApiResult readFileContent(FileRequest request) {
        // try-with-resources closes the underlying file stream even when reading or parsing
        // throws.
        try (InputStream fileStream = Files.newInputStream(request.file.toPath())) {
            InputStream inputStream;
            if (request.gzip) {
                inputStream = new GZIPInputStream(fileStream);
            } else {
                inputStream = fileStream;
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();

            // toByteArray still works after close, because closing a ByteArrayOutputStream has no
            // effect.
            byte[] bytes = outputStream.toByteArray();

            if (request.asString) {
                // The bytes are always decoded as UTF-8.
                return ApiResult.of(0, null, new String(bytes, StandardCharsets.UTF_8));
            } else if (request.asJsonObject) {
                String content = new String(bytes, StandardCharsets.UTF_8);
                return ApiResult.of(0, null, new JSONObject(content));
            } else if (request.asJsonArray) {
                String content = new String(bytes, StandardCharsets.UTF_8);
                return ApiResult.of(0, null, new JSONArray(content));
            } else {
                return ApiResult.of(0, null, bytes);
            }

        } catch (Exception e) {
            // No URL is involved, so ofError carries only the message. A missing file, bad gzip
            // data and a JSON error all give -2.
            return ApiResult.ofError(-2, e.getLocalizedMessage());
        }
    }

    /**
     * Reads the whole body into a string before parsing. A JSON error gives -4, and transport and
     * other errors give -2.
     */
    private static ApiResult fetchJsonArrayContent(DataRequest request) {
        checkInit();
        if (!AppUtils.isOnline(appContext)) {
            return ApiResult.ofCode(-3);
        }
        try {
            Request httpRequest = HttpManager.getInstance().createRequest(request.url, request.params);
            Response response = HttpManager.getInstance().execute(httpRequest);
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                // string() reads the full body. The response is closed before parsing, so the
                // connection is released even if parsing fails.
                String content = body.string();
                response.close();
                return ApiResult.of(0, null, new JSONArray(content));
            } else {
                response.close();
                return ApiResult.of(response.code(), null, request.url);
            }
        } catch (JSONException e) {
            return ApiResult.of(-4, e.getLocalizedMessage(), request.url);
        } catch (Exception e) {
            return ApiResult.of(-2, e.getLocalizedMessage(), request.url);
        }
    }

    /**
     * Same flow as fetchJsonArrayContent, but it expects a top-level object. A body that is a JSON
     * array fails with -4.
     */
    private static ApiResult fetchJsonObjectContent(DataRequest request) {
        checkInit();
        if (!AppUtils.isOnline(appContext)) {
            return ApiResult.ofCode(-3);
        }
        try {
            Request httpRequest = HttpManager.getInstance().createRequest(request.url, request.params);
            Response response = HttpManager.getInstance().execute(httpRequest);
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                String content = body.string();
                response.close();
                return ApiResult.of(0, null, new JSONObject(content));
            } else {
                response.close();
                return ApiResult.of(response.code(), null, request.url);
            }
        } catch (JSONException e) {
            return ApiResult.of(-4, e.getLocalizedMessage(), request.url);
        } catch (Exception e) {
            return ApiResult.of(-2, e.getLocalizedMessage(), request.url);
        }
    }

    /**
     * Same flow without parsing, so there is no -4 case, and the raw body string becomes the
     * result data.
     */
    private static ApiResult fetchStringContent(DataRequest request) {
        checkInit();
        if (!AppUtils.isOnline(appContext)) {
            return ApiResult.ofCode(-3);
        }
        try {
            Request httpRequest = HttpManager.getInstance().createRequest(request.url, request.params);
            Response response = HttpManager.getInstance().execute(httpRequest);
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                String content = body.string();
                response.close();
                return ApiResult.of(0, null, content);
            } else {
                response.close();
                return ApiResult.of(response.code(), null, request.url);
            }
        } catch (Exception e) {
            return ApiResult.of(-2, e.getLocalizedMessage(), request.url);
        }
    }
}
