/*
 * Robolectric tests for the roles AnalysisHelper takes on depending on its constructor arguments:
 * ID and attribution storage, the gzip upload queue with retry, JSON encoding, gesture settings,
 * lifecycle replay, connection and task listeners, the transport component, registrar discovery,
 * and header pairs. Most tests inspect the wrapped object through the public target field. The
 * upload test alone uses the shared instance and the static AttributionClient.ENDPOINT_URL.
 */
package app.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.upload.UploadTask;

import attribution.AttributionClient;

import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.gms.common.api.internal.zabe;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;
import com.sun.net.httpserver.HttpServer;
import com.sytaza.attribution.sdk.AttributionData;
import com.sytaza.attribution.sdk.AttributionResult;

import common.AttributionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import lifecycle.tasks.CreateTask;
import lifecycle.tasks.CreateViewTask;
import lifecycle.tasks.InflateTask;
import lifecycle.tasks.StartResumeTask;
import support.AppRunner;

@RunWith(AppRunner.class)
public class AnalysisHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storesIdsAndResult() {
        AnalysisHelper store = new AnalysisHelper(app);
        // Blank input makes a generated ID of dev_ followed by 32 hex digits, and a second blank
        // call returns the same ID. A non-blank channel ID is returned trimmed.
        String deviceId = store.getOrCreateDeviceId(" ");
        assertTrue(deviceId.matches("dev_[0-9a-f]{32}"));
        assertEquals(deviceId, store.getOrCreateDeviceId(""));
        assertEquals("chan", store.getOrCreateDeviceId(" chan "));
        String appInstanceId = store.getOrCreateAppInstanceId();
        assertTrue(appInstanceId.startsWith("ai_"));
        assertEquals(appInstanceId, store.getOrCreateAppInstanceId());

        // appId arrives as a number and organic as a boolean; clickTime is absent, so it must come
        // back null.
        AttributionData data = AnalysisHelper.parseAttributionJson("{\"clickId\":\"c1\",\"appId\":7,\"organic\":true}");
        // The stored raw_value and updated_at come from the first and last constructor arguments.
        store.saveAttributionResult(new AttributionResult("raw", "body", data, 5L));
        SharedPreferences prefs = (SharedPreferences) store.target;
        assertEquals("raw", prefs.getString("raw_value", null));
        assertEquals(5L, prefs.getLong("updated_at", 0));
        // Round trip: the saved attribution_data text must parse back with the same click ID,
        // numeric appId and organic flag.
        AttributionData back = AnalysisHelper.parseAttributionJson(prefs.getString("attribution_data", ""));
        assertEquals("c1", back.getClickId());
        assertEquals(Long.valueOf(7), back.getAppId());
        assertTrue(back.isOrganic());
        assertNull(back.getClickTime());
        // Bad or blank JSON gives null here rather than throwing.
        assertNull(AnalysisHelper.parseAttributionJson("not json"));
        assertNull(AnalysisHelper.parseAttributionJson(" "));
    }

    @Test
    public void queuedUploadFailsComesBackAndIsSentGzipped() throws Exception {
        // Thread-safe list, because the server's handler thread appends while the test thread
        // polls its size.
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The first request that reaches the server gets 500 and later ones get 200, so the
            // same payload must arrive once as a failure and once as a success.
            int status = received.isEmpty() ? 500 : 200;
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            // Each entry records the status, the Content-Encoding header and the gunzipped body,
            // which shows the upload is gzip-encoded.
            received.add(status + " " + exchange.getRequestHeaders().getFirst("Content-Encoding") + " "
                    + new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), "UTF-8"));
        });
        int closedPort;
        // A port is bound and then released to get one with nothing listening, so the first upload
        // attempt cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The main looper is drained first, so the wait loop below only reacts to a message posted
        // after the failed upload.
        shadowOf(Looper.getMainLooper()).idle();
        AttributionClient.ENDPOINT_URL = "http://127.0.0.1:" + closedPort + "/collect";
        AnalysisHelper.getInstance().enqueueTask(new UploadTask(AnalysisHelper.getInstance(), "{\"e\":1}"));
        // Waits up to about five seconds for the failure to post its retry message. That message
        // stays unprocessed until idle() is called below.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        http.start();
        AttributionClient.ENDPOINT_URL = "http://127.0.0.1:" + http.getAddress().getPort() + "/collect";
        // Each idle() runs pending main-thread messages, so the payload is queued again and now
        // reaches the live server. The loop stops after two requests or about five seconds.
        for (int i = 0; i < 500 && received.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        http.stop(0);
        // The same gzipped payload must be seen twice: rejected with 500, then accepted with 200.
        assertEquals(Arrays.asList("500 gzip {\"e\":1}", "200 gzip {\"e\":1}"), received);
    }

    @Test
    public void encodesThroughRegisteredEncoders() {
        JsonDataEncoderBuilder builder = new JsonDataEncoderBuilder();
        // The Pair encoder writes first as a field and second inside a nested object n, so every
        // Pair becomes {first:..., n:{second:...}}.
        builder.objectEncoders.put(Pair.class, (ObjectEncoder<Pair<?, ?>>) (pair, context) ->
                context.add("first", pair.first).nested("n").add("second", pair.second));
        // A URI is written through the value encoder as its host string alone.
        builder.valueEncoders.put(URI.class, (ValueEncoder<URI>) (uri, context) -> context.add(uri.getHost()));
        AnalysisHelper encoder = new AnalysisHelper(11, builder);
        Pair<URI, Pair<List<Object>, Object>> value = Pair.create(URI.create("http://h/x"),
                Pair.create(Arrays.asList(1, true, new byte[] {1}, Thread.State.NEW), null));
        // Trace: the outer Pair writes host "h" as first, and n holds the inner Pair. The inner
        // list writes a number, a boolean, "AQ==" for byte {1} and the enum name NEW, and the
        // inner null second is written as JSON null.
        assertEquals("{\"first\":\"h\",\"n\":{\"second\":{\"first\":[1,true,\"AQ==\",\"NEW\"],\"n\":{\"second\":null}}}}",
                encoder.encode(value));
        // The flag is changed after the helper was built and still takes effect. With nulls
        // ignored, the inner n object is left empty.
        builder.ignoreNullValues = true;
        assertEquals("{\"first\":[1,true,\"AQ==\",\"NEW\"],\"n\":{}}", encoder.encode(value.second));
    }

    @Test
    public void gestureDetectorSettings() {
        AnalysisHelper gestures = new AnalysisHelper(app, new GestureDetector.SimpleOnGestureListener(),
                new Handler(Looper.getMainLooper()));
        gestures.setIsLongpressEnabled(false);
        assertFalse(gestures.isLongpressEnabled());
        gestures.setIsLongpressEnabled(true);
        assertTrue(gestures.isLongpressEnabled());
        GestureDetector.OnDoubleTapListener doubleTap = new GestureDetector.SimpleOnGestureListener();
        gestures.setOnDoubleTapListener(doubleTap);
        // The listener is checked on the wrapped GestureDetector's shadow, which shows the call is
        // forwarded rather than stored by the helper.
        assertSame(doubleTap, shadowOf((GestureDetector) gestures.target).getOnDoubleTapListener());
    }

    @Test
    public void delegateCreatedReplaysQueuedLifecycleTasks() {
        DeferredLifecycleHelper helper = new DeferredLifecycleHelper();
        Bundle state = new Bundle();
        FrameLayout container = new FrameLayout(app);
        // The LinkedList returned by DeferredLifecycleHelper.zab is filled by hand with five
        // lifecycle tasks that wait for a delegate.
        LinkedList tasks = DeferredLifecycleHelper.zab(helper);
        tasks.addAll(Arrays.asList(new InflateTask(helper, null, state, state), new CreateTask(helper, state),
                new CreateViewTask(helper, container, LayoutInflater.from(app), null, state),
                new StartResumeTask(helper, 0), new StartResumeTask(helper, 1)));
        List<String> calls = new ArrayList<>();
        // Handing over a delegate must replay the queued tasks against it in queue order and then
        // empty the queue.
        new AnalysisHelper(2, helper).onDelegateCreated(new LifecycleDelegate() {
            public void onInflate(android.app.Activity activity, Bundle attrs, Bundle saved) {
                calls.add("inflate");
            }

            public void onCreate(Bundle saved) {
                calls.add("create");
            }

            public View onCreateView(LayoutInflater inflater, android.view.ViewGroup parent, Bundle saved) {
                calls.add("createView");
                return new View(app);
            }

            public void onStart() {
                calls.add("start");
            }

            public void onResume() {
                calls.add("resume");
            }
        });
        assertEquals(Arrays.asList("inflate", "create", "createView", "start", "resume"), calls);
        assertTrue(tasks.isEmpty());
        // The view returned by onCreateView must end up in the container as its only child.
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void connectionAndTaskListeners() {
        zabe client = new zabe();
        // Connection state is read live from the wrapped client: false before connect and true
        // after.
        AnalysisHelper connection = new AnalysisHelper(4, client);
        assertFalse(connection.isConnected());
        client.connect();
        assertTrue(connection.isConnected());

        // Success, failure and cancel must each count the wrapped latch down to zero.
        AnalysisHelper[] latches = {new AnalysisHelper(8), new AnalysisHelper(8), new AnalysisHelper(8)};
        latches[0].onSuccess(null);
        latches[1].onFailure(new Exception());
        latches[2].onCanceled();
        for (AnalysisHelper latch : latches) {
            assertEquals(0, ((CountDownLatch) latch.target).getCount());
        }
        boolean[] relayed = {false};
        // Success on this helper must be relayed to the token-cancel listener it wraps.
        new AnalysisHelper(7, (OnTokenCanceledListener) () -> relayed[0] = true).onSuccess(null);
        assertTrue(relayed[0]);
        TaskCompletionSource<Object> source = new TaskCompletionSource<>();
        // Cancel on this helper must cancel the wrapped TaskCompletionSource's task.
        new AnalysisHelper(9, source).onCanceled();
        assertTrue(source.getTask().isCanceled());
    }

    @Test
    public void transportComponentBuildsARuntime() {
        // Asking the built component's runtime provider must yield a TransportRuntime, which shows
        // the provider graph is wired end to end.
        Object runtime = new AnalysisHelper(10, app).buildTransportComponent().runtime.get();
        assertTrue(runtime instanceof TransportRuntime);
    }

    @Test
    public void registrarNamesFromServiceMetaData() {
        ServiceInfo service = new ServiceInfo();
        service.packageName = app.getPackageName();
        service.name = AnalysisHelperTest.class.getName();
        service.metaData = new Bundle();
        // Only the first key qualifies, having both the component prefix and the registrar value.
        // The second has the wrong value and the third the wrong prefix.
        service.metaData.putString("com.google.firebase.components:a.b.Registrar", "com.google.firebase.components.ComponentRegistrar");
        service.metaData.putString("com.google.firebase.components:c.Other", "other");
        service.metaData.putString("x:d.Registrar", "com.google.firebase.components.ComponentRegistrar");
        AnalysisHelper discovery = new AnalysisHelper(1, AnalysisHelperTest.class);
        // Before the service is registered nothing is found; afterwards only the part after the
        // prefix, a.b.Registrar, is returned.
        assertEquals(Collections.emptyList(), discovery.retrieve(app));
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        assertEquals(Collections.singletonList("a.b.Registrar"), discovery.retrieve(app));
    }

    @Test
    public void headerPairsAndListeners() {
        AnalysisHelper pairs = new AnalysisHelper(14);
        pairs.addPair("A", " 1 ");
        pairs.addPair("b", "2");
        pairs.addPair("a", "3");
        // Removal by key ignores case: removing A drops both A and a, leaving only b and its
        // value.
        pairs.removePairByKey("A");
        assertEquals(Arrays.asList("b", "2"), pairs.target);
        // replacePair matches b regardless of case and takes the new name's case; the tab in the
        // value is allowed.
        pairs.replacePair("B", "x\ty");
        assertEquals(Arrays.asList("B", "x\ty"), pairs.target);
        assertThrows(IllegalArgumentException.class, () -> pairs.replacePair("B c", "z"));
        assertThrows(IllegalArgumentException.class, () -> pairs.replacePair("B", "z\n"));
        assertThrows(IllegalArgumentException.class, () -> pairs.replacePair("", "z"));
        // The rejected calls threw before changing anything, so the pair list is unchanged.
        assertEquals(Arrays.asList("B", "x\ty"), pairs.target);

        AnalysisHelper listeners = new AnalysisHelper(16);
        AttributionListener listener = new AttributionListener() { };
        ((LinkedHashSet<AttributionListener>) listeners.target).add(listener);
        // removeListener must take the listener out of the helper's own set, which the test filled
        // directly.
        listeners.removeListener(listener);
        assertTrue(((LinkedHashSet<?>) listeners.target).isEmpty());
    }
}
