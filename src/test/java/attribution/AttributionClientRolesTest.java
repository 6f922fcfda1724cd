/*
 * Unit tests for the separate roles of AttributionClient, each against a new client, since JUnit
 * builds a fresh instance per test. The config test reads AttributionParser's static rawConfig and
 * shareConfigId fields and the preferences behind getPrefs(). Its steps depend on what the earlier
 * steps cached, so their order matters. The other tests cover the executor factories, the
 * accessibility-node adapters, the task continuation, per-thread values and a delegate-last class
 * loader.
 */
package attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import androidx.collection.SparseArrayCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.threads.ThreadPriority;
import com.taurus.sdk.report.EventReport;

import dalvik.system.DelegateLastClassLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import params.AttributionParser;
import params.Prefs;
import support.AppRunner;
import util.DelegateClassLoaders;
import util.ThreadLocalValues;

@RunWith(AppRunner.class)
public class AttributionClientRolesTest {
    private final AttributionClient client = new AttributionClient();

    @Test
    public void configValuesComeFromMemoryThenCacheThenRawConfig() {
        EventReport.getInstance().init(RuntimeEnvironment.getApplication());
        // With no raw config the defaults show: debug on and an empty share-config id.
        AttributionParser.rawConfig = null;
        assertTrue(client.isDebug());
        assertEquals("", client.getShareConfigId());

        AttributionParser.rawConfig = "{\"isDebug\":false,\"shareConfigId\":\"s-1\"}";
        assertFalse(client.isDebug());
        // getBoolean defaults to true here, so reading false proves isDebug wrote the parsed value
        // into preferences.
        assertFalse(AttributionParser.getPrefs().preferences.getBoolean("key_cached_url_is_debug", true));
        assertEquals("s-1", client.getShareConfigId());
        AttributionParser.shareConfigId = "memory";
        assertEquals("memory", client.getShareConfigId());
        // Memory is cleared and the raw config now says s-2, yet s-1 comes back, so the cached
        // value outranks a newer raw config.
        AttributionParser.shareConfigId = null;
        AttributionParser.rawConfig = "{\"shareConfigId\":\"s-2\"}";
        assertEquals("s-1", client.getShareConfigId());

        // The raw config has no url, so getUrl returns null and an empty string is cached. The
        // next step shows that this empty entry does not block a fresh read of the raw config.
        assertNull(client.getUrl());
        assertEquals("", Prefs.getInstance(null, "").preferences.getString("key_cached_url", null));
        AttributionParser.rawConfig = "{\"url\":\"http://u\"}";
        assertEquals("http://u", client.getUrl());
        // Once a non-empty url is cached, later raw changes are ignored.
        AttributionParser.rawConfig = "{\"url\":\"http://v\"}";
        assertEquals("http://u", client.getUrl());
    }

    @Test
    public void executorsRunTheirWork() throws Exception {
        ThreadPriority priority = ThreadPriority.LOW_POWER;
        ThreadFactory named = runnable -> new Thread(runnable, "named");
        // Every factory, zaa, zab and zac included, must return a working executor. Each one runs
        // a callable returning 7 within five seconds and is then shut down.
        for (ExecutorService executor : Arrays.asList(client.newSingleThreadExecutor(priority),
                client.newThreadPool(priority), client.newThreadPool(2, priority),
                client.newSingleThreadExecutor(named, priority), client.newThreadPool(named, priority),
                client.newThreadPool(2, named, priority), client.newScheduledThreadPool(1, priority),
                client.newScheduledThreadPool(1, named, priority), client.zaa(named, 0), client.zab(1, 1),
                client.zac(2, named, 0))) {
            assertEquals(Integer.valueOf(7), executor.submit(() -> 7).get(5, TimeUnit.SECONDS));
            executor.shutdown();
        }
        // zaa runs work on a thread made by the factory it is given, which shows in the thread
        // name.
        assertEquals("named", client.zaa(named, 0).submit(() -> Thread.currentThread().getName()).get());
        // The lambda captures a one-element array because captured locals must be effectively
        // final. submitOneOff's future yields null, and its task runs on a thread named by the
        // second argument.
        String[] ranOn = new String[1];
        assertNull(client.submitOneOff("m", "one-off", priority, () -> ranOn[0] = Thread.currentThread().getName())
                .get(5, TimeUnit.SECONDS));
        assertEquals("one-off", ranOn[0]);
        // The latch proves executeOneOff ran its task, since that call returns nothing to wait on.
        java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
        client.executeOneOff("m", "fire", priority, ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void focusAdaptersReadNodeInfos() {
        SparseArrayCompat<AccessibilityNodeInfoCompat> nodes = new SparseArrayCompat<>();
        AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
        node.setBoundsInParent(new Rect(1, 2, 3, 4));
        nodes.put(5, node);
        // size counts entries, and get takes an index, not a key: the node stored under key 5 is
        // found at index 0.
        assertEquals(1, client.size(nodes));
        assertSame(node, client.get(nodes, 0));
        Rect bounds = new Rect();
        // obtainBounds copies the node's bounds in parent into the Rect the caller supplies.
        client.obtainBounds(node, bounds);
        assertEquals(new Rect(1, 2, 3, 4), bounds);
    }

    /**
     * then returns null when the task's result is true, and throws an ApiException with status
     * code 13 when it is false.
     */
    @Test
    public void continuationPassesOnlyTrue() throws Exception {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        source.setResult(true);
        assertNull(client.then(source.getTask()));
        source.setResult(false);
        assertEquals(13, assertThrows(ApiException.class, () -> client.then(source.getTask())).getStatusCode());
    }

    @Test
    public void threadLocalValuesAndDelegateLastLoader() throws Exception {
        // Indices 0 and 1 give the initial values 0L and false. Index 2 gives a DateFormat for
        // GMT-suffixed timestamps that begin with the day name.
        assertEquals(0L, new ThreadLocalValues<Long>(0).get().longValue());
        assertFalse(new ThreadLocalValues<Boolean>(1).get());
        ThreadLocalValues<DateFormat> format = new ThreadLocalValues<>(2);
        assertEquals(784111777000L, format.get().parse("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
        // Day 32 is rejected instead of rolling over into the next month, so the format is not
        // lenient.
        assertThrows(ParseException.class, () -> format.get().parse("Sun, 32 Nov 1994 08:49:37 GMT"));
        DateFormat[] other = new DateFormat[1];
        // A second thread gets a different DateFormat instance, so each thread holds its own.
        Thread thread = new Thread(() -> other[0] = format.get());
        thread.start();
        thread.join();
        assertFalse(other[0] == format.get());

        ClassLoader parent = getClass().getClassLoader();
        // The loader is created even though the dex path does not exist, and the given loader
        // becomes its parent.
        DelegateLastClassLoader loader = DelegateClassLoaders.create(parent, "/nonexistent.dex");
        assertSame(parent, loader.getParent());
    }
}
