/*
 * Runs tests under Robolectric with AttributionNativeCore left uninstrumented, and holds shared
 * helpers. The server is started lazily once per JVM; resetSdk drains the SDK executor before
 * clearing its statics; installApk splices a signing block into a small zip and points the app's
 * sourceDir at it.
 */
package support;

import com.sytaza.attribution.sdk.AttributionLog;
import com.sytaza.attribution.sdk.AttributionLogLevel;
import com.sytaza.attribution.sdk.AttributionSdk;

import common.AppContextHolder;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.AttributionServer;

/**
 * Robolectric with AttributionNativeCore left as written, so that its native methods reach
 * libattribution_core; and what the tests share.
 */
public class AppRunner extends RobolectricTestRunner {
    private static AttributionServer server;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Only this class is excluded; every other class keeps the default instrumentation for the
        // method.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass("com.sytaza.attribution.sdk.AttributionNativeCore").build();
    }

    /** The server stand-in on the manifest's port; null where one is already running there. */
    public static synchronized AttributionServer server() throws Exception {
        // Synchronized so concurrent first calls bind the port once.
        if (server == null) {
            try {
                server = AttributionServer.start(18080);
            } catch (BindException alreadyServed) {
                // The port is already held elsewhere: callers get null and the field stays null,
                // so a later call tries the bind again.
                return null;
            }
        }
        return server;
    }

    /** A fresh SDK, as in a new process. */
    public static void resetSdk() throws Exception {
        // Draining first keeps tasks queued by the previous test from writing state after the
        // reset.
        drain();
        AttributionSdk.initialized = false;
        AttributionSdk.initializing = false;
        AttributionSdk.cachedResult = null;
        AttributionSdk.cachedData = null;
        AttributionSdk.deviceIdOverride = "";
        AppContextHolder.context = null;
        AttributionLog.level = AttributionLogLevel.INFO;
    }

    /** Waits for the SDK's queued work. */
    public static void drain() throws Exception {
        // Blocks until an empty task has run; on an in-order single-thread executor, all earlier
        // work is then done.
        AttributionSdk.EXECUTOR.submit(() -> { }).get();
    }

    /** Installs an APK whose signing block holds channel under the channel ID, or none if null. */
    public static File installApk(String channel) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write(1);
        }
        byte[] bytes = zip.toByteArray();
        ByteBuffer apk = ByteBuffer.allocate(bytes.length + 1024).order(ByteOrder.LITTLE_ENDIAN);
        // No archive comment is written, so the end record is the last 22 bytes and its
        // central-directory offset field sits 6 bytes from the end.
        int centralDirectory = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(bytes.length - 6);
        apk.put(bytes, 0, centralDirectory);
        if (channel != null) {
            byte[] value = channel.getBytes(StandardCharsets.UTF_8);
            // Counts everything after this field: 8-byte pair length, 4-byte ID, the value, 8-byte
            // size copy, 16-byte magic; "abc" gives 39 (47 bytes written), and channels over 980
            // bytes overflow the buffer.
            long size = 8 + 4 + value.length + 8 + 16;
            apk.putLong(size).putLong(4 + value.length).putInt(0x881155ff).put(value).putLong(size)
                    .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        }
        int newCentralDirectory = apk.position();
        apk.put(bytes, centralDirectory, bytes.length - centralDirectory);
        // Rewrites the end record's offset in the same place, 6 bytes from the new end, since only
        // the central directory moved.
        apk.putInt(apk.position() - 6, newCentralDirectory);
        File file = File.createTempFile("app", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), java.util.Arrays.copyOf(apk.array(), apk.position()));
        // Points the application's sourceDir at the file so code that reads its own APK finds this
        // one.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();
        return file;
    }
}
