/*
 * Gathers many platform and library callback interfaces on one class. The static helpers send a
 * JSON body by HTTP POST: postWithRetry calls post, and post calls readResponse for the body. The
 * instance getters read the debug flag, share config id and URL from AttributionParser's static
 * fields, with Prefs as a cache, all while holding the AttributionParser.class lock. The remaining
 * methods hand out thread pools, adapt accessibility node collections for focus search, and
 * forward attribution and ad-id callbacks to AppCcActivity.instance.
 */
package attribution;

import codec.AttributionQueryEncoder;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.SparseArrayCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.FocusStrategy;

import params.AttributionParser;
import params.ParamsListener;
import params.Prefs;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.sytaza.attribution.sdk.AttributionHttpException;
import com.sytaza.attribution.sdk.AttributionLog;
import com.sytaza.attribution.sdk.AttributionLogLevel;
import com.cocos.game.AppCcActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.zas;
import com.google.android.gms.internal.ads_identifier.zzh;
import com.google.android.gms.internal.base.zam;
import com.google.android.gms.internal.cloudmessaging.zzb;
import com.google.android.gms.internal.stats.zze;
import com.google.android.gms.stats.zzd;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.messaging.threads.ExecutorFactory;
import com.google.firebase.messaging.threads.ThreadPriority;
import com.taurus.sdk.report.EventReport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AttributionClient implements zzh, zam, zzb, zze, HeartBeatConsumer, ExecutorFactory, FocusStrategy.BoundsAdapter, FocusStrategy.CollectionAdapter, ParamsListener, OnAttributionChangedListener, OnGoogleAdIdReadListener, Continuation, zas, com.google.android.gms.internal.common.zze, zzd {

    /**
     * Public and not final, so any code can replace this endpoint at run time.
     */
    public static String ENDPOINT_URL = "https://collector.example/collect";


    /**
     * Opens a fresh connection on each call and writes the UTF-8 bytes of jsonBody, which must not
     * be null. Returns the response text. Any status outside 200 to 299 becomes an
     * AttributionHttpException carrying the code, which postWithRetry reads to decide whether to
     * retry. The finally block disconnects even when writing or reading throws. Timeouts are in
     * milliseconds.
     */
    public static String post(String urlString, int connectTimeoutMs, int readTimeoutMs, String jsonBody) throws IOException {
        int code;
        Map<String, String> headers = Collections.emptyMap();
        HttpURLConnection connection = null;
        try {
            URL endpoint = new URL(urlString);
            connection = (HttpURLConnection) endpoint.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // Asks the server not to keep the socket alive, which matches the disconnect in
            // finally.
            connection.setRequestProperty("Connection", "close");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            byte[] payload = jsonBody.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, not the character count, so a body holding one é
            // counts as 2. The length must be set before getOutputStream opens the connection.
            connection.setFixedLengthStreamingMode(payload.length);
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(payload);
            } catch (Throwable th) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            outputStream.close();
            // Sends the request if needed and blocks until the status line arrives, bounded by
            // readTimeoutMs.
            code = connection.getResponseCode();
            String responseBody = readResponse(connection, code);
            // The body is read before throwing so the message carries it, e.g. "HTTP 404: " when
            // the server sent no error body.
            if (code < 200 || code >= 300) {
                throw new AttributionHttpException(code, "HTTP " + code + ": " + responseBody);
            }
            return responseBody;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Makes max(0, maxRetries) + 1 attempts: maxRetries 2 gives three tries, and 0 or a negative
     * value gives exactly one. Returns the first successful body. A non-retryable failure, or the
     * failure on the last attempt, is rethrown unchanged. The body argument comes before the
     * timeouts here, unlike in post.
     */
    public static String postWithRetry(String urlString, String jsonBody, int connectTimeoutMs, int readTimeoutMs, int maxRetries) throws IOException {
        IOException lastError = null;
        for (int attempt = 1; attempt <= Math.max(0, maxRetries) + 1; attempt++) {
            try {
                return post(urlString, connectTimeoutMs, readTimeoutMs, jsonBody);
            } catch (IOException error) {
                lastError = error;
                // Retries plain I/O errors and 408, 425, 429 or 5xx responses while attempts remain.
                if (attempt < Math.max(0, maxRetries) + 1 && (!(lastError instanceof AttributionHttpException) || ((AttributionHttpException) lastError).statusCode == 408 || ((AttributionHttpException) lastError).statusCode == 425 || ((AttributionHttpException) lastError).statusCode == 429 || ((AttributionHttpException) lastError).statusCode >= 500)) {
                    try {
                        // Linear back-off capped at one second: attempt 1 waits 200 ms, attempt 2
                        // waits 400 ms, and attempt 5 onward waits 1000 ms. An interrupt cuts the
                        // wait short and restores the thread's interrupt flag, but the loop still
                        // goes on to the next attempt.
                        Thread.sleep(Math.min(1000L, attempt * 200L));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // The denominator is maxRetries, not the total number of attempts. With
                    // maxRetries 2, the lines read "1/2" and "2/2" before the third and final try.
                    String message = "HTTP retry " + attempt + "/" + maxRetries + ": " + lastError.getMessage();
                    // Logs only when the configured level's code is at least WARN's code.
                    if (AttributionLog.level.code >= AttributionLogLevel.WARN.code) {
                        Log.w("AttributionSdk", message);
                    }
                } else {
                    throw lastError;
                }
            }
        }
        // The loop always returns or throws, so this line only satisfies the compiler.
        throw (lastError != null ? lastError : new IOException("HTTP request failed"));
    }

    /**
     * Non-2xx codes read the error stream, because getInputStream throws for error statuses. A
     * missing stream yields "". Lines are joined with no separator, so a body "a\nb" comes back as
     * "ab".
     */
    public static String readResponse(HttpURLConnection connection, int statusCode) throws IOException {
        InputStream inputStream = statusCode < 200 || statusCode >= 300 ? connection.getErrorStream() : connection.getInputStream();
        if (inputStream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            StringBuilder responseBody = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    responseBody.append(line);
                } else {
                    return responseBody.toString();
                }
            }
        }
    }

    /**
     * Returns true when no raw config is held. Otherwise it reads the isDebug key, where anything
     * other than Boolean true counts as false. It then caches the result under
     * key_cached_url_is_debug and returns it. If getting the context or writing the preference
     * throws, control drops to the fallback below.
     */
    public boolean isDebug() {
        boolean isDebug = true;

        synchronized (AttributionParser.class) {
            if (!TextUtils.isEmpty(AttributionParser.rawConfig)) {
                String response = AttributionParser.rawConfig;
                Object value = AttributionParser.readValue(response, "isDebug", Boolean.class);
                isDebug = Boolean.TRUE.equals(value);
                try {
                    Context context = EventReport.getInstance().getContext();
                    Prefs prefs = Prefs.getInstance(context, "");
                    prefs.preferences.edit().putBoolean("key_cached_url_is_debug", isDebug).apply();
                    return isDebug;
                } catch (Exception exception) {
                    Log.d("ParamsUtils", "getIsDebug exception:" + exception.getMessage());
                    Log.d("ParamsUtils", "isDebug = " + isDebug);
                }
                // Falls back to debug mode when the cached flag could not be stored.
                isDebug = true;
            }
        }

        return isDebug;
    }

    /**
     * Looks in three places under the AttributionParser.class lock: the in-memory field, then the
     * Prefs cache (copied into the field), then the raw config, whose parsed value is written back
     * to Prefs. Returns "" when all three are empty.
     */
    public String getShareConfigId() {
        synchronized (AttributionParser.class) {
            if (!TextUtils.isEmpty(AttributionParser.shareConfigId)) {
                return AttributionParser.shareConfigId;
            } else {
                Prefs prefs = AttributionParser.getPrefs();
                String shareConfigId = prefs.preferences.getString("key_cached_share_config_id", "");
                if (!TextUtils.isEmpty(shareConfigId)) {
                    AttributionParser.shareConfigId = shareConfigId;
                    return AttributionParser.shareConfigId;
                } else if (!TextUtils.isEmpty(AttributionParser.rawConfig)) {
                    AttributionParser.shareConfigId = ((String) AttributionParser.readValue(AttributionParser.rawConfig, "shareConfigId", String.class));
                    prefs = AttributionParser.getPrefs();
                    // A missing key is stored as "", so a later call finds an empty cache and
                    // parses the raw config again.
                    shareConfigId = "";
                    if (AttributionParser.shareConfigId != null) {
                        shareConfigId = AttributionParser.shareConfigId;
                    }
                    prefs.putString("key_cached_share_config_id", shareConfigId);
                    AttributionQueryEncoder.log("shareConfigId = " + AttributionParser.shareConfigId);
                    return AttributionParser.shareConfigId;
                }
                return "";
            }
        }
    }

    /**
     * Starts a new thread named threadName on each call; moduleName and threadPriority are not used.
     */
    @Override
    public void executeOneOff(String moduleName, String threadName, ThreadPriority threadPriority, Runnable runnable) {
        new Thread(runnable, threadName).start();
    }

    /**
     * Same three-place lookup as getShareConfigId, using the url key and the key_cached_url
     * preference.
     */
    public String getUrl() {
        synchronized (AttributionParser.class) {
            if (!TextUtils.isEmpty(AttributionParser.url)) {
                return AttributionParser.url;
            } else {
                Prefs prefs = AttributionParser.getPrefs();
                String url = prefs.preferences.getString("key_cached_url", "");
                if (!TextUtils.isEmpty(url)) {
                    AttributionParser.url = url;
                    return AttributionParser.url;
                } else if (!TextUtils.isEmpty(AttributionParser.rawConfig)) {
                    AttributionParser.url = (String) AttributionParser.readValue(AttributionParser.rawConfig, "url", String.class);
                    prefs = AttributionParser.getPrefs();
                    String newUrl;
                    if (AttributionParser.url != null) {
                        newUrl = AttributionParser.url;
                    } else {
                        newUrl = "";
                    }
                    prefs.putString("key_cached_url", newUrl);
                    AttributionQueryEncoder.log("url = " + AttributionParser.url);
                    return AttributionParser.url;
                }
                return "";
            }
        }
    }

    /**
     * collectionInfo must be a SparseArrayCompat of nodes. index is a position from 0 to size
     * minus 1, not a sparse key, so valueAt walks the entries in ascending key order.
     */
    @Override
    public Object get(Object collectionInfo, int index) {
        return ((SparseArrayCompat<AccessibilityNodeInfoCompat>) collectionInfo).valueAt(index);
    }

    /**
     * The wrapper stops callers from casting the executor back to reconfigure it. threadPriority
     * is not read.
     */
    @Override
    public ScheduledExecutorService newScheduledThreadPool(int poolSize, ThreadPriority threadPriority) {
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(poolSize));
    }

    /**
     * A one-thread fixed pool built by the method below, so its single worker can exit after 60
     * seconds idle and is recreated on the next task.
     */
    @Override
    public ExecutorService newSingleThreadExecutor(ThreadPriority threadPriority) {
        return newThreadPool(1, threadPriority);
    }

    /**
     * A cached pool with no thread limit: each task that finds no idle worker gets a new thread.
     */
    @Override
    public ExecutorService newThreadPool(ThreadPriority threadPriority) {
        return Executors.unconfigurableExecutorService(Executors.newCachedThreadPool());
    }

    /**
     * node must be an AccessibilityNodeInfoCompat. outBounds receives its bounds relative to its
     * parent.
     */
    @Override
    public void obtainBounds(Object node, Rect outBounds) {
        ((AccessibilityNodeInfoCompat) node).getBoundsInParent(outBounds);
    }

    /**
     * Logs the attribution as a map and hands it on. AppCcActivity.instance must be non-null here,
     * or this throws NullPointerException.
     */
    @Override
    public void onAttributionChanged(AdjustAttribution adjustAttribution) {
        Log.d("devlog", "adjustAttribution to map = " + adjustAttribution.toMap());
        AppCcActivity.instance.onGetAdjust(adjustAttribution);
    }

    /**
     * Stores the ad id on AppCcActivity.instance, which must already be set.
     */
    @Override
    public void onGoogleAdIdRead(String googleAdId) {
        AppCcActivity.instance.googleAdId = googleAdId;
        Log.d("devlog", "googleAdId = " + AppCcActivity.instance.googleAdId);
    }

    @Override
    public int size(Object collectionInfo) {
        return ((SparseArrayCompat<AccessibilityNodeInfoCompat>) collectionInfo).size();
    }

    /**
     * Runs the runnable on a new thread inside a FutureTask with a null result. get() then returns
     * null on success, or throws ExecutionException wrapping whatever the runnable threw.
     */
    @Override
    public Future submitOneOff(String moduleName, String threadName, ThreadPriority threadPriority, Runnable runnable) {
        FutureTask futureTask = new FutureTask(runnable, null);
        new Thread(futureTask, threadName).start();
        return futureTask;
    }

    /**
     * Expects a Task whose result is a Boolean. True completes with null, and false fails with an
     * ApiException of status 13 and the message shown. getResult rethrows a failed task's
     * exception.
     */
    @Override
    public Object then(Task task) throws ApiException {
        if (((Boolean) task.getResult()).booleanValue()) {
            return null;
        }
        throw new ApiException(new Status(13, "listener already unregistered"));
    }

    /**
     * One worker with the given factory. The priority argument is not read.
     */
    @Override
    public ExecutorService zaa(ThreadFactory threadFactory, int priority) {
        return zac(1, threadFactory, 1);
    }

    /**
     * Always four workers with the default factory. Neither argument is read.
     */
    @Override
    public ExecutorService zab(int threads, int priority) {
        return zac(4, Executors.defaultThreadFactory(), 2);
    }

    /**
     * A fixed pool with an unbounded queue, so extra tasks wait rather than start threads or get
     * rejected. allowCoreThreadTimeOut lets idle workers exit after 60 seconds. threads must be at
     * least 1, or the constructor throws IllegalArgumentException.
     */
    @Override
    public ExecutorService zac(int threads, ThreadFactory threadFactory, int priority) {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(threadPoolExecutor);
    }

    /**
     * One worker with the caller's factory, via the fixed-size overload.
     */
    @Override
    public ExecutorService newSingleThreadExecutor(ThreadFactory threadFactory, ThreadPriority threadPriority) {
        return newThreadPool(1, threadFactory, threadPriority);
    }

    /**
     * An unbounded cached pool whose threads come from threadFactory.
     */
    @Override
    public ExecutorService newThreadPool(ThreadFactory threadFactory, ThreadPriority threadPriority) {
        return Executors.unconfigurableExecutorService(Executors.newCachedThreadPool(threadFactory));
    }

    /**
     * poolSize core threads from threadFactory. threadPriority is not read.
     */
    @Override
    public ScheduledExecutorService newScheduledThreadPool(int poolSize, ThreadFactory threadFactory, ThreadPriority threadPriority) {
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(poolSize, threadFactory));
    }

    /**
     * Supplies the default thread factory to the overload below.
     */
    @Override
    public ExecutorService newThreadPool(int maxConcurrency, ThreadPriority threadPriority) {
        return newThreadPool(maxConcurrency, Executors.defaultThreadFactory(), threadPriority);
    }

    @Override
    public ExecutorService newThreadPool(int maxConcurrency, ThreadFactory threadFactory, ThreadPriority threadPriority) {
        // Same fixed-size, time-out-capable setup as zac, sized by maxConcurrency.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(maxConcurrency, maxConcurrency, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(threadPoolExecutor);
    }
}
