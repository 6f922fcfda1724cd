/*
 * A multi-purpose helper whose behavior depends on kind, which is fixed at construction, and on
 * the object held in target, which instance methods cast to the type they need. The Context
 * constructor backs target with private SharedPreferences that hold the device id, the app
 * instance id and attribution results. getInstance backs target with a queue that enqueueTask
 * feeds and that one worker thread drains. Other kinds hold a latch, a listener set, a flat
 * key/value list, a gesture detector, a JSON encoder builder, a component class or a Context for
 * building the transport graph. Calling a method on a helper of the wrong kind fails with
 * ClassCastException.
 */
package app.analysis;

import lifecycle.tasks.LifecycleTask;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;

import androidx.core.view.GestureDetectorCompatImpl;

import common.AttributionParser;

import attribution.AttributionClient;

import com.sytaza.attribution.sdk.AttributionData;
import com.sytaza.attribution.sdk.AttributionResult;
import com.google.android.datatransport.runtime.ExecutionModule_ExecutorFactory;
import com.google.android.datatransport.runtime.TransportRuntime_Factory;
import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;
import com.google.android.gms.common.api.internal.zabe;
import com.google.android.gms.common.internal.zaj;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import json.JsonValueWriter;

import common.AttributionListener;
import common.ValidationUtils;

import transport.TransportComponent;

public final class AnalysisHelper implements OnDelegateCreatedListener, DataEncoder, GestureDetectorCompatImpl, com.taurus.sdk.report.EventReporter, zaj, OnSuccessListener, com.google.android.gms.tasks.OnFailureListener, OnTokenCanceledListener, com.google.firebase.components.ComponentDiscovery.RegistrarNameRetriever {

    /**
     * Holds the queue-backed helper; getInstance assigns it on its first call.
     */
    public static AnalysisHelper instance;//单例模式
    public static AnalysisHelper sb;
    /**
     * Chooses what target holds and, in onCanceled and onSuccess, which branch runs; for example 8
     * means a CountDownLatch and 5 means SharedPreferences.
     */
    public final int kind;

    public Object target;

    /**
     * A non-blank argument always wins: it is trimmed, stored over any earlier id and returned.
     * Otherwise the stored id is reused, and a new id is made only when that is blank too. A null
     * argument throws NullPointerException at trim.
     */
    public String getOrCreateDeviceId(String cleartextDid) {
        if (!cleartextDid.trim().isEmpty()){
            String did = cleartextDid.trim();
            ((SharedPreferences) this.target).edit().putString(KEY_DID, did).apply();
            return did;
        }
        SharedPreferences prefs = (SharedPreferences) this.target;
        String storedDid = prefs.getString(KEY_DID, "");
        if (storedDid != null && !storedDid.trim().isEmpty()){
            return storedDid;
        }

        // Example result: dev_ followed by the 32 hex digits of a UUID with its four hyphens
        // removed, 36 characters in all.
        String did = "dev_" + UUID.randomUUID().toString().replace("-", "");
        ((SharedPreferences) this.target).edit().putString(KEY_DID, did).apply();
        return did;

    }
    /**
     * A stored value is reused only if it starts with ai_. A missing, blank or differently
     * prefixed value is replaced by a fresh 35-character ai_ id, which is saved.
     */
    public String getOrCreateAppInstanceId() {
        SharedPreferences prefs = (SharedPreferences) this.target;
        String appid = prefs.getString(KEY_APPID, "");
        if (appid!=null && appid.startsWith("ai_")) {
            return appid;
        }
        String newAppid = "ai_" + UUID.randomUUID().toString().replace("-", "");
        ((SharedPreferences) this.target).edit().putString(KEY_APPID, newAppid).apply();
        return newAppid;
    }

    /**
     * Writes all five fields through one editor and one apply, so they are committed together. A
     * null attribution data object is stored as an empty string rather than left out.
     */
    public void saveAttributionResult(AttributionResult r) {
        ((SharedPreferences) this.target).edit()
                .putString(KEY_RAW_VALUE, r.getRawValue())
                .putString(KEY_RESPONSE_BODY, r.getResponseBody())
                .putString(KEY_ATTRIBUTION_DATA, r.getAttributionData() == null ? "" : r.getAttributionData().getRawJson())
                .putLong(KEY_UPDATED_AT, r.getUpdatedAtMillis())
                .apply();
    }

    /**
     * Kind 5: target is the private preferences file that the id and attribution methods read and
     * write.
     */
    public AnalysisHelper(Context context) {
        kind = 5;
        target = context.getSharedPreferences("sytaza_attribution_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Key names inside that preferences file; renaming one makes values saved under the old name
     * unreachable.
     */
    private static final String KEY_RAW_VALUE = "raw_value";
    private static final String KEY_RESPONSE_BODY = "response_body";
    private static final String KEY_DID = "device_id";
    private static final String KEY_APPID = "app_instance_id";
    private static final String KEY_ATTRIBUTION_DATA = "attribution_data";
    private static final String KEY_UPDATED_AT = "updated_at";

    /**
     * synchronized so that concurrent first calls build only one instance.
     * The instance's queue gets one daemon worker that runs its tasks in order; a task that throws
     * is logged.
     */
    public static synchronized AnalysisHelper getInstance() {
        try {
            if (instance == null) {
                // Kind 0 falls to the default branch of the int constructor, so target is an
                // unbounded LinkedBlockingQueue.
                instance= new AnalysisHelper(0);
                LinkedBlockingQueue<Runnable> queue = (LinkedBlockingQueue<Runnable>) instance.target;
                Thread worker = new Thread(() -> {
                    while (true) {
                        try {
                            // take blocks until enqueueTask adds a task, so an idle worker waits
                            // instead of spinning.
                            queue.take().run();
                        } catch (Exception e) {
                            Log.e("Y1 ANALYSIS", "task failed", e);
                        }
                    }
                }, "analysis-upload");
                // As a daemon, this thread lets the process exit while the loop still waits on
                // take.
                worker.setDaemon(true);
                worker.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    /**
     * Each case creates the object that later casts expect. Kind 15 leaves target null, and every
     * kind not listed, such as 0, gets a LinkedBlockingQueue.
     */
    public AnalysisHelper(int kind) {
        this.kind = kind;
        switch (kind) {
            case 8:
                this.target = new CountDownLatch(1);
                return;
            case 13:
                this.target = new AttributionClient();
                return;
            case 16:
                this.target = new LinkedHashSet();
                return;
            case 15:
                return;
            case 14:
                this.target = new ArrayList(20);
                return;
            default:
                this.target = new LinkedBlockingQueue();
                return;
        }
    }


    /**
     * Blank or null input and any RuntimeException from the parser all give null, so callers see a
     * single failure value.
     */
    public static AttributionData parseAttributionJson(String attributionRaw) {
        if (attributionRaw == null || attributionRaw.trim().isEmpty()) {
            return null;
        }

        try {
            // The raw text is inserted unescaped as the data value; for example {"a":1} becomes
            // {"code":0,"message":"success","data":{"a":1}}.
            return AttributionParser.parse("{\"code\":0,\"message\":\"success\",\"data\":" + attributionRaw + "}");
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Wraps an object supplied by the caller, for example the JsonDataEncoderBuilder that encode
     * uses or the Class that retrieve uses. kind is stored but not checked against it.
     */
    public AnalysisHelper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 3: target is a platform GestureDetector, and the long-press and double-tap methods
     * delegate to it.
     */
    public AnalysisHelper(Context context, GestureDetector.OnGestureListener listener, Handler handler) {
        kind = 3;
        target = new GestureDetector(context, listener, handler);
    }

    /**
     * The queue has no set bound, so put does not block in practice. The task runs later only if a
     * worker drains this queue, as the one getInstance starts does. Any exception from put is
     * printed and the task is dropped.
     */
    public void enqueueTask(Runnable task) {
        Log.i("Y1 ANALYSIS ADD", "addEventTask");
        try {
            ((LinkedBlockingQueue<Runnable>) target).put(task);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any IOException is swallowed, so the result is whatever had reached the StringWriter,
     * possibly nothing.
     */
    @Override
    public String encode(Object obj) {
        StringWriter stringWriter = new StringWriter();
        try {
            encode(obj, stringWriter);
        } catch (IOException e) {

        }
        return stringWriter.toString();
    }

    @Override
    public void encode(Object obj, Writer writer) throws IOException {
        // Each call builds a new writer from the builder's current object encoders, value
        // encoders, fallback encoder and null-skipping flag, so later changes to the builder take
        // effect on later calls.
        JsonValueWriter jsonEngine = new JsonValueWriter(writer, ((JsonDataEncoderBuilder) this.target).objectEncoders, ((JsonDataEncoderBuilder) this.target).valueEncoders, ((JsonDataEncoderBuilder) this.target).fallbackEncoder, ((JsonDataEncoderBuilder) this.target).ignoreNullValues);
        jsonEngine.write(obj, false);
        jsonEngine.finish();
        // The writer held by jsonEngine is flushed after finish, so buffered text reaches the
        // destination before the method returns.
        jsonEngine.writer.flush();

    }

    @Override
    public boolean isLongpressEnabled() {
        return ((GestureDetector) this.target).isLongpressEnabled();
    }

    @Override
    public void setIsLongpressEnabled(boolean enabled) {
        ((GestureDetector) this.target).setIsLongpressEnabled(enabled);
    }

    @Override
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener) {
        ((GestureDetector) this.target).setOnDoubleTapListener(onDoubleTapListener);
    }

    /**
     * Passes the delegate to zac, then runs each task from the list that zab returns, calling zaa
     * before each one. Afterwards that list is cleared and null is passed to zad, so the queued
     * tasks do not run a second time.
     */
    @Override
    public void onDelegateCreated(LifecycleDelegate lifecycleDelegate) {
        DeferredLifecycleHelper.zac((DeferredLifecycleHelper) this.target, lifecycleDelegate);
        for (LifecycleTask task : (LinkedList<LifecycleTask>) DeferredLifecycleHelper.zab((DeferredLifecycleHelper) this.target)) {
            DeferredLifecycleHelper.zaa((DeferredLifecycleHelper) this.target);
            task.execute();
        }
        DeferredLifecycleHelper.zab((DeferredLifecycleHelper) this.target).clear();
        DeferredLifecycleHelper.zad((DeferredLifecycleHelper) this.target, null);

    }

    @Override
    public boolean isConnected() {
        return ((zabe) this.target).isConnected();
    }

    @Override
    public void onCanceled() {
        // Kind 8 releases the latch. Any other kind treats target as a TaskCompletionSource and
        // calls c on the object that zza returns.
        switch (this.kind) {
            case 8:
                ((CountDownLatch) this.target).countDown();
                return;
            default:
                TaskCompletionSource.zza((TaskCompletionSource) this.target).c();
                return;
        }
    }

    /**
     * target must be a CountDownLatch whatever the kind. A failure releases it just as onSuccess
     * does for kinds other than 7.
     */
    @Override
    public void onFailure(Exception exc) {
        ((CountDownLatch) this.target).countDown();
    }

    @Override
    public void onSuccess(Object obj) {
        // Kind 7 ignores the Void value and forwards to target's onCanceled. Other kinds release
        // the latch, so a thread waiting on it wakes on success as well as on failure.
        switch (this.kind) {
            case 7:
                Void result = (Void) obj;
                ((OnTokenCanceledListener) this.target).onCanceled();
                return;
            default:
                ((CountDownLatch) this.target).countDown();
                return;
        }
    }

    /**
     * Wires the datatransport graph by hand. Each factory receives providers assigned earlier, so
     * the fields must be set in this order; for example eventStore comes before workScheduler,
     * which takes it. DoubleCheck.provider makes the executor, registry, package name, event store
     * and runtime single instances per component, while the other providers are not wrapped.
     */
    public TransportComponent buildTransportComponent(){
        // Fails at once if target is null, before any provider is built.
        Preconditions.checkBuilderRequirement((Context) this.target, Context.class);
        TransportComponent transportComponent = new TransportComponent();
        transportComponent.executor = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
        transportComponent.context = InstanceFactory.create((Context) this.target);
        CreationContextFactory_Factory creationContextFactory_Factory =  CreationContextFactory_Factory.create(transportComponent.context, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
        transportComponent.metadataBackendRegistry =DoubleCheck.provider(MetadataBackendRegistry_Factory.create(transportComponent.context, creationContextFactory_Factory));
        transportComponent.schemaManager=SchemaManager_Factory.create(transportComponent.context, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create());
        transportComponent.packageName = DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(transportComponent.context));
        transportComponent.eventStore = DoubleCheck.provider(SQLiteEventStore_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), EventStoreModule_StoreConfigFactory.create(), transportComponent.schemaManager, transportComponent.packageName));
        SchedulingConfigModule_ConfigFactory schedulingConfigModule_ConfigFactory = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
        transportComponent.workScheduler = SchedulingModule_WorkSchedulerFactory.create(transportComponent.context, transportComponent.eventStore, schedulingConfigModule_ConfigFactory, TimeModule_UptimeClockFactory.create());
        transportComponent.defaultScheduler = DefaultScheduler_Factory.create(transportComponent.executor, transportComponent.metadataBackendRegistry, transportComponent.workScheduler, transportComponent.eventStore, transportComponent.eventStore);
        transportComponent.uploader = Uploader_Factory.create(transportComponent.context, transportComponent.metadataBackendRegistry, transportComponent.eventStore, transportComponent.workScheduler, transportComponent.executor, transportComponent.eventStore, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), transportComponent.eventStore);
        transportComponent.workInitializer = WorkInitializer_Factory.create(transportComponent.executor, transportComponent.eventStore, transportComponent.workScheduler, transportComponent.eventStore);
        transportComponent.runtime = DoubleCheck.provider(TransportRuntime_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), transportComponent.defaultScheduler, transportComponent.uploader, transportComponent.workInitializer));
        return transportComponent;

    }

    /**
     * Reads the meta-data of the service whose Class is in target and returns registrar class
     * names. A missing PackageManager, a missing service or a name lookup failure yields an empty
     * list, never null.
     */
    public List retrieve(Object obj) {
        Context applicationContext = (Context) obj;
        Class cls = (Class) this.target;
        BaseBundle bundle = null;
        try {
            PackageManager packageManager = applicationContext.getPackageManager();
            if (packageManager == null) {
                Log.w("ComponentDiscovery", "Context has no PackageManager.");
            } else {
                ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(applicationContext, cls), PackageManager.GET_META_DATA);
                if (serviceInfo == null) {
                    Log.w("ComponentDiscovery", cls + " has no service info.");
                } else {
                    bundle = serviceInfo.metaData;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ComponentDiscovery", "Application info not found.");
        }
        if (bundle == null) {
            Log.w("ComponentDiscovery", "Could not retrieve metadata, returning empty list of registrars.");
            return Collections.emptyList();
        }
        ArrayList arrayList = new ArrayList();
        for (String str : bundle.keySet()) {
            // An entry counts only if its value is exactly the registrar interface name and its
            // key starts with the 31-character prefix that substring strips; for example key
            // com.google.firebase.components:a.B yields a.B.
            if ("com.google.firebase.components.ComponentRegistrar".equals(bundle.get(str)) && str.startsWith("com.google.firebase.components:")) {
                arrayList.add(str.substring(31));
            }
        }
        return arrayList;
    }

    /**
     * Pairs are stored flat in one list, each key at an even index with its value right after it.
     * Only the value is trimmed, and a null value throws at trim.
     */
    public void addPair(String key, String value) {
        ArrayList<String> arrayList = (ArrayList<String>) this.target;
        arrayList.add(key);
        arrayList.add(value.trim());
    }

    /**
     * Works on the kind 16 listener set while holding this helper's lock. Removing a listener that
     * is not present does nothing.
     */
    public synchronized void removeListener(AttributionListener listener) {
        ((LinkedHashSet<AttributionListener>) target).remove(listener);
    }

    /**
     * Visits even indexes only, compares keys ignoring case and removes every matching pair. After
     * a removal the index is pulled back by 2, so the following +2 lands on the same slot, which
     * now holds the next pair; for example [A,1,a,2,B,3] with key a ends as [B,3].
     */
    public void removePairByKey(String key) {
        int index = 0;
        while (true) {
            ArrayList<String> arrayList = (ArrayList<String>) this.target;
            if (index >= arrayList.size()) {
                return;
            }
            if (key.equalsIgnoreCase(arrayList.get(index))) {
                arrayList.remove(index);
                arrayList.remove(index);
                index -= 2;
            }
            index += 2;
        }
    }

    /**
     * Both checks run before anything changes, so if either one throws, the list is left as it
     * was. Then every pair with that key in any case is dropped and the new pair is appended, so a
     * replaced pair moves to the end.
     */
    public void replacePair(String key, String value) {
        ValidationUtils.checkName(key);
        ValidationUtils.checkValue(value, key);
        removePairByKey(key);
        addPair(key, value);
    }

}
