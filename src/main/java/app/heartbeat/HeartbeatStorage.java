package app.heartbeat;

import annotations.Executors;

import components.ComponentBuilder;
import components.ComponentDependency;
import components.Qualified;

import core.AppOptions;

import inject.Provider;

import platform.UserAgentSource;

import tasks.Task;
import tasks.Tasks;

import android.content.Context;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records heartbeats and builds upload payloads. Every access to the store is synchronized on this
 * instance.
 */
public class HeartbeatStorage implements PayloadSource, HeartbeatGate {

    private final Provider storageProvider;
    private final Set<HeartbeatSource> heartbeatSources;
    private final Executor executor;
    private final Provider userAgentProvider;

    private final Context context;

    /**
     * The store is created through a provider keyed by the app's storage key, so it is only built
     * when first requested.
     */
    private HeartbeatStorage(Context ctx, String appId, Set<HeartbeatSource> sources, Provider agentProvider, Executor executor) {
        this(
                () -> new HeartbeatStore(ctx, appId),
                sources,
                executor,
                agentProvider,
                ctx
        );
    }

    HeartbeatStorage(Provider storageProvider, Set<HeartbeatSource> heartbeatSources, Executor executor, Provider userAgentProvider, Context ctx) {
        this.storageProvider = storageProvider;
        this.heartbeatSources = heartbeatSources;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = ctx;
    }

    /**
     * Registers one instance under both PayloadSource and HeartbeatGate. It needs a Context,
     * AppOptions, the HeartbeatSource set, a UserAgentSource provider and the qualified executor.
     */
    public static ComponentBuilder component() {
        Qualified executorTag = Qualified.of(Executors.class, Executor.class);
        return ComponentBuilder.builder(HeartbeatStorage.class, PayloadSource.class, HeartbeatGate.class)
                .add(ComponentDependency.required(Context.class))
                .add(ComponentDependency.required(AppOptions.class))
                .add(ComponentDependency.setOf(HeartbeatSource.class))
                .add(ComponentDependency.requiredProvider(UserAgentSource.class))
                .add(ComponentDependency.requiredQualified(executorTag))
                .factory(container -> new HeartbeatStorage(
                                (Context) container.get(Context.class),
                                ((AppOptions) container.get(AppOptions.class)).getStorageKey(),
                                container.setOf(HeartbeatSource.class),
                                container.getProvider(UserAgentSource.class),
                                (Executor) container.getQualified(executorTag)
                        )
                )
                .build();
    }

    // Gzip-compressed, Base64-encoded JSON of all stored heartbeats
    private String buildPayload() throws IOException, JSONException {
        synchronized (this) {
            // Reading and clearing happen under one lock, so a concurrent flush cannot add records
            // between the two steps. Clearing comes before encoding, so if encoding later throws,
            // those records are not restored.
            HeartbeatStore store = (HeartbeatStore) storageProvider.get();
            List<HeartbeatRecord> records = store.getStoredHeartbeats();
            store.clearStoredHeartbeats();
            JSONArray recordsJson = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                HeartbeatRecord rec = records.get(i);
                JSONObject recJson = new JSONObject();
                recJson.put("agent", rec.getUserAgent());
                recJson.put("dates", new JSONArray(rec.getDates()));
                recordsJson.put(recJson);
            }

            JSONObject root = new JSONObject();
            root.put("heartbeats", recordsJson);
            root.put("version", "2");

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Try-with-resources closes in reverse order. The gzip stream closes first and writes
            // its trailer before the Base64 stream finishes.
            try (
                    Base64OutputStream b64Stream = new Base64OutputStream(stream, 11);
                    GZIPOutputStream gzipStream = new GZIPOutputStream(b64Stream)
            ) {
                gzipStream.write(root.toString().getBytes("UTF-8"));
            }
            // Base64 output is plain ASCII, so decoding it as UTF-8 is lossless.
            return stream.toString("UTF-8");
        }
    }

    /**
     * Appends one heartbeat for the current time and user agent. It returns Void so it can run as
     * a callable on the executor.
     */
    private Void flushHeartbeats() {
        synchronized (this) {
            HeartbeatStore store = (HeartbeatStore) storageProvider.get();
            long now = System.currentTimeMillis();
            String agent = ((UserAgentSource) userAgentProvider.get()).getUserAgent();
            store.storeHeartbeat(now, agent);
            return null;
        }
    }

    @Override
    public Task getPayloadTask() {
        // Before the user unlocks the device, the store is not touched and an empty payload is
        // returned.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult("");
        }
        return Tasks.call(executor, () -> buildPayload());
    }

    @Override
    public synchronized HeartbeatFlag consumeHeartbeat(String sdk) {
        long now = System.currentTimeMillis();
        HeartbeatStore store = (HeartbeatStore) storageProvider.get();
        if (store.isGlobalHeartbeatDue(now)) {
            store.markGlobalHeartbeatSent();
            return HeartbeatFlag.GLOBAL;
        }

        return HeartbeatFlag.NONE;
    }

    public Task flushAsync() {
        // Nothing is recorded when no HeartbeatSource is registered.
        if (heartbeatSources.size() <= 0) {
            return Tasks.forResult(null);
        }
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(executor, () -> flushHeartbeats());
    }
}
