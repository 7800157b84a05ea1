/*
 * Posts JSON requests for the gamedata/load and gamedata/save paths to the configured server, and
 * turns each HTTP reply into an outcome, an error code and a retry flag. Each public call queues
 * its request on the single io thread, blocks there for the reply, then posts the callback to the
 * main looper, so callers always get results in a later main-thread turn. post never lets an
 * IOException escape: a failed connection becomes status -1. Response is the one place statuses
 * are mapped, so load and save report errors the same way.
 */
package com.privebex.sdk.cloud;

import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game-data server's two routes, gamedata/load and gamedata/save. Requests run on the io
 * thread; callbacks run on the main thread.
 */
public final class CloudSaveRoute {
    /**
     * remoteSnapshot and sequence are set only on SUCCESS with a parseable body; errorCode is null
     * for SUCCESS and NOT_FOUND.
     */
    public interface LoadCallback {
        void onResult(String outcome, String remoteSnapshot, String sequence, String errorCode, boolean retryable);
    }
    /**
     * success is true only for a 200 reply; a save reply's body is never parsed.
     */
    public interface SaveCallback { void onResult(boolean success, String errorCode, boolean retryable); }

    /**
     * serverUrl is read again on every request, so changing it affects the next call.
     */
    private final CommonSdkConfig config;

    public CloudSaveRoute(CommonSdkConfig config) { this.config = config; }

    /** Loads the key's record: {"key"} in, {"data","sequence"} out. */
    public void load(final String key, final LoadCallback callback) {
        MainThreadExecutor.io(new Runnable() {
            @Override public void run() {
                final Response response = post("gamedata/load", Json.object().put("key", key));
                String data = null;
                String sequence = null;
                // Only a 200 reply is parsed; every other outcome hands a null snapshot and
                // sequence to the callback.
                if ("SUCCESS".equals(response.outcome)) {
                    try {
                        JSONObject body = new JSONObject(response.body);
                        // With a null fallback, an absent key leaves the value null, so a reply
                        // without data reads as SUCCESS with no snapshot.
                        data = body.optString("data", null);
                        sequence = body.optString("sequence", null);
                    } catch (JSONException e) {
                        // A malformed body is only logged; the outcome stays SUCCESS with both
                        // values null.
                        SdkLogger.e("gamedata/load answered with invalid JSON", e);
                    }
                }
                // Final copies, because the posted Runnable captures them.
                final String remoteSnapshot = data;
                final String remoteSequence = sequence;
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() {
                        callback.onResult(response.outcome, remoteSnapshot, remoteSequence,
                                response.errorCode(), response.retryable());
                    }
                });
            }
        });
    }

    /** Saves the payload under the key: {"key","data"} in. */
    public void save(final String key, final String payload, final SaveCallback callback) {
        MainThreadExecutor.io(new Runnable() {
            @Override public void run() {
                final Response response = post("gamedata/save", Json.object().put("key", key).put("data", payload));
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() {
                        callback.onResult("SUCCESS".equals(response.outcome), response.errorCode(), response.retryable());
                    }
                });
            }
        });
    }

    private Response post(String path, Json.Obj request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(config.serverUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // From status 400 up the body is on the error stream, which can be null when there is
            // none; that becomes an empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Response(status, in == null ? "" : readAll(in));
        } catch (IOException e) {
            SdkLogger.e(path + " request failed", e);
            return new Response(-1, "");
        } finally {
            // Runs on success and on failure alike.
            if (connection != null) connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across
            // two 8192-byte chunks still decodes whole.
            for (int n; (n = stream.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** An HTTP status read as the outcome the manager acts on; -1 means no connection. */
    static final class Response {
        final String outcome;
        final String body;

        Response(int status, String body) {
            this.body = body;
            // Any status not matched below, such as 500, -1 or a 2xx other than 200, falls to
            // TRANSPORT_ERROR.
            if (status == 200) outcome = "SUCCESS";
            else if (status == 404) outcome = "NOT_FOUND";
            else if (status == 401 || status == 403) outcome = "AUTH_ERROR";
            else if (status >= 400 && status < 500) outcome = "QUERY_ERROR";
            else outcome = "TRANSPORT_ERROR";
        }

        String errorCode() {
            switch (outcome) {
                case "AUTH_ERROR": return "CLOUD_AUTH_ERROR";
                case "QUERY_ERROR": return "CLOUD_QUERY_ERROR";
                case "TRANSPORT_ERROR": return "CLOUD_TRANSPORT_ERROR";
                default: return null;
            }
        }

        /**
         * Only TRANSPORT_ERROR is retryable: 500 gives true, while 400, 401, 403 and 404 give
         * false.
         */
        boolean retryable() { return "TRANSPORT_ERROR".equals(outcome); }
    }
}
