/*
 * Checks how CloudSaveRoute maps HTTP statuses, using a local HttpServer that answers every
 * request with the current value of status and no body. Each load goes through the io thread and
 * the main-looper callback, so runUntil waits for result before the next status is set. The
 * closing save reuses the last status, 500.
 */
package com.privebex.sdk.cloud;

import static com.zaltatix.gp.CloudSaveExample.runUntil;
import static org.junit.Assert.assertEquals;

import com.privebex.sdk.config.CommonSdkConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the route reads the game-data server's HTTP statuses. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveRouteTest {
    /**
     * volatile because the server's handler thread reads it while the test thread writes it.
     */
    private volatile int status;
    private String result;

    @Test
    public void statusesMapToOutcomesAndErrorCodes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws java.io.IOException {
                // The request body is read in full before the reply is sent.
                exchange.getRequestBody().readAllBytes();
                // A length of -1 sends no body, so the route reads an empty one.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            CommonSdkConfig config = new CommonSdkConfig();
            config.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            CloudSaveRoute route = new CloudSaveRoute(config);
            // 200 is not among these; each expected line is outcome:errorCode:retryable.
            int[] statuses = {404, 401, 403, 400, 500};
            String[] expected = {"NOT_FOUND:null:false", "AUTH_ERROR:CLOUD_AUTH_ERROR:false",
                    "AUTH_ERROR:CLOUD_AUTH_ERROR:false", "QUERY_ERROR:CLOUD_QUERY_ERROR:false",
                    "TRANSPORT_ERROR:CLOUD_TRANSPORT_ERROR:true"};
            for (int i = 0; i < statuses.length; i++) {
                status = statuses[i];
                result = null;
                route.load("k", new CloudSaveRoute.LoadCallback() {
                    @Override public void onResult(String outcome, String remoteSnapshot, String sequence,
                                                   String errorCode, boolean retryable) {
                        result = outcome + ":" + errorCode + ":" + retryable;
                    }
                });
                runUntil(() -> result != null);
                assertEquals("status " + status, expected[i], result);
            }

            result = null;
            // status is still 500, so the save fails with a retryable transport error.
            route.save("k", "{}", new CloudSaveRoute.SaveCallback() {
                @Override public void onResult(boolean success, String errorCode, boolean retryable) {
                    result = success + ":" + errorCode + ":" + retryable;
                }
            });
            runUntil(() -> result != null);
            assertEquals("false:CLOUD_TRANSPORT_ERROR:true", result);
        } finally {
            server.stop(0);
        }
    }
}
