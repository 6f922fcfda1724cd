/*
 * Checks AttributionSdk's building blocks in isolation: reading settings from manifest meta-data,
 * parsing channel JSON, and AttributionClient.postWithRetry. postWithRetry runs against an
 * in-process HttpServer that answers from a queue of status codes and counts attempts. Each case
 * therefore shows how many tries a given status sequence costs.
 */
package com.sytaza.attribution.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import attribution.AttributionClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import support.AppRunner;

@RunWith(AppRunner.class)
public class SdkRulesTest {
    @Test
    public void configReadsManifestMetaDataOverDefaults() {
        AttributionConfig config = AttributionConfig.load(RuntimeEnvironment.getApplication());
        assertEquals("http://127.0.0.1:18080/api/first-open", config.initUrl);
        // The configured event URL is a base with no trailing slash and no event segment.
        assertEquals("http://127.0.0.1:18080/api", config.eventUrl);
        assertEquals(5000, config.readTimeoutMs);
        assertEquals(2, config.maxRetries);
        Bundle bundle = new Bundle();
        bundle.putFloat("float", 2.9f);
        bundle.putString("numeric", "7");
        bundle.putString("unit", "5s");
        // readIntMeta truncates a float, so 2.9 becomes 2, and it parses a numeric string. It
        // falls back to the default for text with a unit or for a missing key.
        assertEquals(2, AttributionConfig.readIntMeta(bundle, "float", 9));
        assertEquals(7, AttributionConfig.readIntMeta(bundle, "numeric", 9));
        assertEquals(9, AttributionConfig.readIntMeta(bundle, "unit", 9));
        assertEquals(9, AttributionConfig.readIntMeta(bundle, "missing", 9));
    }

    @Test
    public void channelJsonParsesToSixFields() {
        // Surrounding spaces are trimmed, and the extra tenantId field is ignored.
        AttributionChannelData data = AttributionChannelData.parse(" {\"appInstanceId\":\"i\",\"appId\":\"a\",\"attributionToken\":\"t\","
                + "\"campaignId\":\"c\",\"campaignCode\":\"cc\",\"deviceId\":\"d\",\"tenantId\":5} ");
        assertEquals(Arrays.asList("i", "a", "t", "c", "cc", "d"), Arrays.asList(data.appInstanceId, data.appId,
                data.attributionToken, data.campaignId, data.campaignCode, data.deviceId));
        // Null or blank input gives empty fields rather than an error. Plain text or a JSON array
        // throws IllegalArgumentException.
        assertEquals("", AttributionChannelData.parse(null).deviceId);
        assertEquals("", AttributionChannelData.parse(" ").attributionToken);
        assertThrows(IllegalArgumentException.class, () -> AttributionChannelData.parse("channel-7"));
        assertThrows(IllegalArgumentException.class, () -> AttributionChannelData.parse("[1]"));
    }

    @Test
    public void postRetriesTransientFailuresOnly() throws Exception {
        Deque<Integer> statuses = new ArrayDeque<>();
        // The one-element array lets the handler lambda update the attempt counter.
        int[] attempts = {0};
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            attempts[0]++;
            // An empty queue means 200. Successes echo the request body after ok:, and failures
            // send two lines.
            int status = statuses.isEmpty() ? 200 : statuses.poll();
            byte[] body = (status == 200 ? "ok:" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")
                    : "line1\nline2").getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            statuses.addAll(Arrays.asList(503, 429));
            // 503 and 429 are retried: with two retries the third attempt succeeds, and the é
            // survives the UTF-8 round trip.
            assertEquals("ok:{\"é\":1}", AttributionClient.postWithRetry(url, "{\"é\":1}", 1000, 1000, 2));
            assertEquals(3, attempts[0]);

            statuses.addAll(Arrays.asList(404, 503));
            // 404 is not retried, so only one attempt is made and the queued 503 is never used.
            // The error message drops the body's line break.
            AttributionHttpException notFound = assertThrows(AttributionHttpException.class,
                    () -> AttributionClient.postWithRetry(url, "{}", 1000, 1000, 2));
            assertEquals(404, notFound.statusCode);
            assertEquals("HTTP 404: line1line2", notFound.getMessage());
            assertEquals(4, attempts[0]);
            // Clears the unused 503 so it cannot answer the next case first.
            statuses.clear();

            statuses.addAll(Arrays.asList(500, 500));
            assertEquals(500, assertThrows(AttributionHttpException.class,
                    () -> AttributionClient.postWithRetry(url, "{}", 1000, 1000, -1)).statusCode);
            assertEquals(5, attempts[0]);
        } finally {
            http.stop(0);
        }
        // With the server stopped, the refused connection surfaces as a plain IOException, not an
        // AttributionHttpException.
        IOException refused = assertThrows(IOException.class,
                () -> AttributionClient.postWithRetry(url, "{}", 1000, 1000, 1));
        assertFalse(refused instanceof AttributionHttpException);
    }
}
