/*
 * Keeps a local game snapshot and its cloud copy in step: initialSync loads the cloud copy, merges
 * it with the host's local snapshot and applies the result, and only after that may anything be
 * uploaded. Later changes set a dirty flag in preferences and are uploaded after a debounce delay,
 * or at once on host stop or network restore, by merging local data against the last known cloud
 * copy. Building, migrating and merging snapshots run through MainThreadExecutor.io, and each
 * outcome is posted back to change state, which is emitted as CloudSyncStateChanged. Atomic flags
 * allow one sync and one save at a time, a dirty generation counter keeps a save from clearing a
 * newer change, and an account generation counter drops results that began before
 * resetAccountSession. Failures keep the dirty flag set and never upload.
 */
package com.privebex.sdk.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.TransactionKeys;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 云存档（InitialSync + Dirty + 防抖 + Stop/Resume 补偿 + 合并 + 失败不覆盖）。
 */
public final class CloudSaveManager {
    /**
     * State names sent in CloudSyncStateChanged events and returned by getState; the current one
     * is held in the state field.
     */
    public static final String STATE_IDLE = "IDLE";
    public static final String STATE_LOADING = "LOADING";
    public static final String STATE_MERGING = "MERGING";
    public static final String STATE_SAVING = "SAVING";
    public static final String STATE_DIRTY = "DIRTY";
    public static final String STATE_ERROR = "ERROR";

    /**
     * Receives the outcome of initialSync: success with an empty message, or failure with an error
     * code such as LOCAL_STORE_ERROR.
     */
    public interface Callback { void onResult(boolean success, String message); }
    /**
     * A missing provider or a null return makes both initial sync and cloud save fail with
     * MERGE_RULE_INVALID.
     */
    public interface RulesProvider {
        /** 返回合并规则；不可用时返回 null。 */
        MergeRulesParser.ParsedRules getRules();
    }
    /**
     * Each sync or save asks for a fresh provider, so the host can register one after
     * construction; a null result is reported as LOCAL_STORE_ERROR.
     */
    public interface SnapshotProviderProvider { SnapshotProvider get(); }
    public interface MergeCallbackProvider { MergeCallback get(); }

    /**
     * Caps how many unmatched field names a merge failure reports in state events, logs and
     * telemetry.
     */
    private static final int DIAG_MAX_UNMATCHED_FIELDS = 20;

    private final Context applicationContext;
    private final CommonSdkConfig config;
    private final EventDispatcher dispatcher;
    private final CloudSaveRoute route;
    private final SdkPreferences prefs;
    private final TelemetryManager telemetry;
    private final SnapshotProviderProvider snapshotProvider;
    private final MergeCallbackProvider mergeCallbackProvider;

    /**
     * Last state passed to setState.
     */
    private final AtomicReference<String> state = new AtomicReference<>(STATE_IDLE);
    /**
     * Held from the start of initialSync until it succeeds or fails, so only one initial sync runs
     * at once.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Held from the start of a save until its result is handled, so only one upload is in flight.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);
    /**
     * Stays false until a merged snapshot has been applied; until then saves only mark dirty, so
     * an unmerged local snapshot can never overwrite the cloud copy.
     */
    private final AtomicBoolean initialSyncEstablished = new AtomicBoolean(false);
    /**
     * Incremented by resetAccountSession; async work records it at start and drops its result if
     * it has changed.
     */
    private final AtomicLong accountGeneration = new AtomicLong();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last snapshot known to be in the cloud, also persisted under last_remote_snapshot; cloud
     * saves merge local data against it instead of loading again.
     */
    private final AtomicReference<String> lastRemoteSnapshot = new AtomicReference<>("{}");
    /**
     * Incremented by each markCloudDirty. A save reads it before building and clears cloud_dirty
     * only if it is unchanged afterwards, so a change made during an upload is not lost.
     */
    private final AtomicLong dirtyGeneration = new AtomicLong();
    /**
     * Set when a save is requested while another runs; the finished save then starts one forced
     * compensating save.
     */
    private final AtomicBoolean saveRequestedDuringSave = new AtomicBoolean(false);
    /**
     * Set only when the snapshot provider is missing; cleared by the next successful sync or save,
     * which then re-emits DIRTY or IDLE.
     */
    private final AtomicBoolean preMergeFailure = new AtomicBoolean(false);
    /**
     * Storage key for the cloud copy: package name, a dot, then the configured data key, e.g.
     * "pkg" and "data" give "pkg.data".
     */
    private String fullKey;
    /**
     * Read when a merge starts, which may be on the io executor.
     */
    private RulesProvider rulesProvider;

    /**
     * Debounce task waiting on mainHandler, or null; clearing it on run or cancel lets the next
     * caller know nothing is queued.
     */
    private Runnable pendingDebounce;

    public CloudSaveManager(Context applicationContext, CommonSdkConfig config, EventDispatcher dispatcher,
                            CloudSaveRoute route, SdkPreferences prefs, TelemetryManager telemetry,
                            SnapshotProviderProvider snapshotProvider,
                            MergeCallbackProvider mergeCallbackProvider) {
        this.applicationContext = applicationContext; this.config = config; this.dispatcher = dispatcher;
        this.route = route; this.prefs = prefs; this.telemetry = telemetry;
        this.snapshotProvider = snapshotProvider; this.mergeCallbackProvider = mergeCallbackProvider;
        this.fullKey = applicationContext.getPackageName() + "." + config.cloudSaveDataKey;
        // Restores the cloud copy cached by an earlier run; an empty stored string keeps the "{}"
        // default.
        String cached = prefs.getString("last_remote_snapshot", "{}");
        if (!cached.isEmpty()) lastRemoteSnapshot.set(cached);
    }

    public String getState() { return state.get(); }
    public String getFullKey() { return fullKey; }
    public String getCachedRemoteSnapshot() { return lastRemoteSnapshot.get(); }

    public void initialSync(final Callback callback) {
        // Captured before anything else so a load result for an account replaced during the call
        // can be recognised.
        final long accountAtStart = accountGeneration.get();
        // A second call while a sync runs reports success at once with an empty message, without
        // waiting for the running sync.
        if (!syncing.compareAndSet(false, true)) { callback.onResult(true, ""); return; }
        setState(STATE_LOADING, "");
        // Snapshot provider 必须由 host 注册；缺失时进入 LOCAL_STORE_ERROR 且不得继续上传或标记 establish。
        final SnapshotProvider provider = snapshotProvider.get();
        // The provider-missing path also sets preMergeFailure, so a later success can restore
        // DIRTY or IDLE.
        if (provider == null) {
            syncing.set(false);
            SdkLogger.w("cloud initial sync skipped: no snapshot provider");
            preMergeFailure.set(true);
            retainCloudDirty("snapshot_provider_missing");
            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
            telemetry.trackBuiltIn("sdk_cloud_sync_result",
                    Json.object().put("result", "build_failed").put("error_code", "LOCAL_STORE_ERROR"));
            callback.onResult(false, "LOCAL_STORE_ERROR");
            return;
        }
        // 在 load 之前同步构建本地快照；失败时在本线程复位 syncing。
        final LocalSnapshot local;
        try {
            // Built before the load, on the calling thread, so the merge uses local data as it was
            // when the sync began.
            local = buildLocal(provider);
        } catch (RuntimeException t) {
            syncing.set(false);
            retainCloudDirty("build_snapshot_failed");
            SdkLogger.e("buildSnapshot failed during initial sync", t);
            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
            telemetry.trackBuiltIn("sdk_cloud_sync_result",
                    Json.object().put("result", "build_failed").put("error_code", "LOCAL_STORE_ERROR"));
            callback.onResult(false, "LOCAL_STORE_ERROR");
            return;
        }
        route.load(fullKey, new CloudSaveRoute.LoadCallback() {
            @Override
            public void onResult(String outcome, String remoteSnapshot, String sequence, String errorCode, boolean retryable) {
                // A result that arrives after resetAccountSession belongs to the previous account.
                // It is dropped without touching syncing, prefs, state or the callback: the reset
                // has released syncing, which the new account's sync may hold by now.
                if (accountGeneration.get() != accountAtStart) return;
                // SUCCESS migrates the cloud copy to the current format first; a migration error
                // fails the sync before any merge.
                if ("SUCCESS".equals(outcome)) {
                    final String remote;
                    try { remote = normalizeSnapshot(provider, remoteSnapshot, "remote"); }
                    catch (RuntimeException t) {
                        syncing.set(false); retainCloudDirty("migrate_snapshot_failed");
                        SdkLogger.e("remote snapshot migration failed", t); setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                        telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "migrate_failed").put("error_code", "LOCAL_STORE_ERROR"));
                        callback.onResult(false, "LOCAL_STORE_ERROR"); return;
                    }
                    // Passing true lets a dirty flag left by earlier changes trigger an upload
                    // once the merge is applied.
                    mergeAndApply(provider, local.migrated, remote, true, accountAtStart, callback);
                } else if ("NOT_FOUND".equals(outcome)) {
                    // NOT_FOUND means no cloud copy yet, so the merge runs against an empty
                    // object.
                    final String remote = "{}";
                    // With local data, cloud_dirty is set so the merged result is uploaded after
                    // establishment; without it, dirty state is cleared since there is nothing to
                    // send.
                    final boolean firstSyncDirty = local.hasPersistableData;
                    if (firstSyncDirty) {
                        prefs.putBoolean("cloud_dirty", true); // establish 后由 mergeAndApply 补偿
                    } else {
                        prefs.putBoolean("cloud_dirty", false);
                        prefs.putString("cloud_dirty_reason", "");
                    }
                    mergeAndApply(provider, local.migrated, remote, firstSyncDirty, accountAtStart, callback);
                } else if ("QUERY_ERROR".equals(outcome) || "AUTH_ERROR".equals(outcome) || "TRANSPORT_ERROR".equals(outcome)) {
                    syncing.set(false);
                    String code = errorCode == null ? "CLOUD_TRANSPORT_ERROR" : errorCode;
                    retainCloudDirty(code);
                    setState(STATE_ERROR, code);
                    telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "load_failed").put("error_code", code));
                    telemetry.trackTransportError("gamedata/load", code, -1);
                    callback.onResult(false, code);
                } else {
                    // Any other outcome is reported with its own errorCode, which may be null;
                    // setState turns null into an empty string while the dirty reason becomes
                    // load_failed.
                    syncing.set(false);
                    retainCloudDirty(errorCode == null ? "load_failed" : errorCode);
                    setState(STATE_ERROR, errorCode);
                    telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "load_failed").put("error_code", errorCode));
                    telemetry.trackTransportError("gamedata/load", errorCode, -1);
                    callback.onResult(false, errorCode);
                }
            }
        });
    }

    /** 标记 dirty 并安排防抖上传。 */
    public void markCloudDirty(String reason) {
        // Persisted first, so the change survives a restart even if the debounced save never runs.
        prefs.putBoolean("cloud_dirty", true);
        prefs.putString("cloud_dirty_reason", dirtyReasonToken(reason));
        dirtyGeneration.incrementAndGet();
        String current = state.get();
        // While loading, merging or saving, the running work sets the next state itself, so DIRTY
        // is not shown here.
        if (!STATE_LOADING.equals(current) && !STATE_MERGING.equals(current)
                && !STATE_SAVING.equals(current)) {
            setState(STATE_DIRTY, "");
        }
        // Each call restarts the timer, so a burst of changes gives one save; with a 2000 ms
        // delay, calls at 0 and 1500 ms give one save at 3500 ms.
        if (pendingDebounce != null) mainHandler.removeCallbacks(pendingDebounce);
        pendingDebounce = new Runnable() {
            // Runs as a non-forced save, which is skipped if cloud_dirty was cleared in the
            // meantime.
            @Override public void run() { pendingDebounce = null; saveCloudNowInternal("debounce"); }
        };
        mainHandler.postDelayed(pendingDebounce, config.cloudSaveDebounceMillis());
    }

    /**
     * Cancels any pending debounce and saves at once as a forced save, which skips the dirty check
     * but still waits for initial sync to be established.
     */
    public void saveCloudNow(String reason) {
        if (pendingDebounce != null) { mainHandler.removeCallbacks(pendingDebounce); pendingDebounce = null; }
        saveCloudNowInternal(reason, true);
    }

    private void saveCloudNowInternal(String reason) {
        saveCloudNowInternal(reason, false);
    }

    /**
     * force=true uploads even when cloud_dirty is false; the debounce path passes false.
     */
    private void saveCloudNowInternal(String reason, boolean force) {
        // initial-sync 前不上传，避免在未合并时覆盖云端
        if (!initialSyncEstablished.get()) {
            // Only records the change; establishInitialSync schedules the upload once the merge is
            // applied.
            retainCloudDirty(reason);
            return;
        }
        if (!saving.compareAndSet(false, true)) {
            // Requests made during a save collapse into one flag, so any number of them gives a
            // single compensating save.
            saveRequestedDuringSave.set(true);
            return;
        }
        final SnapshotProvider provider = snapshotProvider.get();
        if (provider == null) {
            saving.set(false);
            preMergeFailure.set(true);
            retainCloudDirty("snapshot_provider_missing");
            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
            telemetry.trackBuiltIn("sdk_cloud_sync_result",
                    Json.object().put("result", "build_failed").put("error_code", "LOCAL_STORE_ERROR"));
            return;
        }
        // Both counters are read before the snapshot is built; later comparisons tell whether a
        // newer change or a new account arrived during the upload.
        final long generation = dirtyGeneration.get();
        final long accountAtStart = accountGeneration.get();
        // saving was taken before this check, so it must be released here.
        if (!force && !prefs.getBoolean("cloud_dirty", false)) {
            saving.set(false);
            return;
        }
        setState(STATE_SAVING, "");
        // Snapshot work runs on the io executor; every outcome is posted back through
        // MainThreadExecutor.post, which also releases saving.
        MainThreadExecutor.io(new Runnable() {
            @Override
            public void run() {
                final LocalSnapshot local;
                try {
                    local = buildLocal(provider);
                } catch (RuntimeException t) {
                    SdkLogger.e("buildSnapshot failed during cloud save", t);
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            saving.set(false);
                            retainCloudDirty("build_snapshot_failed");
                            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                            telemetry.trackBuiltIn("sdk_cloud_sync_result",
                                    Json.object().put("result", "build_failed").put("error_code", "LOCAL_STORE_ERROR"));
                        }
                    });
                    return;
                }
                final String cachedRemote = lastRemoteSnapshot.get();
                final String remoteSnapshot;
                // A blank or "{}" cached copy means the cloud is empty or unknown, so no migration
                // or merge is needed.
                if (cachedRemote != null && !cachedRemote.trim().isEmpty() && !"{}".equals(cachedRemote.trim())) {
                    try {
                        remoteSnapshot = normalizeSnapshot(provider, cachedRemote, "remote");
                    } catch (RuntimeException t) {
                        SdkLogger.e("cached remote snapshot migration failed", t);
                        MainThreadExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                saving.set(false);
                                retainCloudDirty("migrate_snapshot_failed");
                                setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                                telemetry.trackBuiltIn("sdk_cloud_sync_result",
                                        Json.object().put("result", "migrate_failed").put("error_code", "LOCAL_STORE_ERROR"));
                            }
                        });
                        return;
                    }
                } else {
                    remoteSnapshot = "{}";
                }
                // Stays null when no merge is run, which is why the finally block checks it.
                MergeEngine engine = null;
                final String merged;
                try {
                    MergeRulesParser.ParsedRules rules = rulesProvider == null ? null : rulesProvider.getRules();
                    if (rules == null) {
                        MainThreadExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                saving.set(false);
                                retainCloudDirty("MERGE_RULE_INVALID");
                                setState(STATE_ERROR, "MERGE_RULE_INVALID");
                                telemetry.trackBuiltIn("sdk_cloud_sync_result",
                                        Json.object().put("result", "merge_failed").put("error_code", "MERGE_RULE_INVALID"));
                            }
                        });
                        return;
                    }
                    if (remoteSnapshot == null || remoteSnapshot.isEmpty() || "{}".equals(remoteSnapshot.trim())) {
                        // Nothing in the cloud to merge with, so the migrated local snapshot is
                        // uploaded as is.
                        merged = local.migrated; // 云端为空：直接使用本地快照。
                    } else {
                        engine = new MergeEngine(mergeCallbackProvider.get());
                        merged = engine.merge(local.migrated, remoteSnapshot, rules);
                    }
                } catch (final MergeRuleException mre) {
                    // Computed on the io thread so the posted task needs only the capped string.
                    final String unmatched = mre.unmatchedFields(DIAG_MAX_UNMATCHED_FIELDS);
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            saving.set(false);
                            // An unmatched-field error and an invalid rule set get different
                            // codes; both keep cloud_dirty so the save is retried once rules or
                            // data change.
                            retainCloudDirty(mre.unmatched ? "CLOUD_UNMATCHED_FIELD" : "MERGE_RULE_INVALID");
                            setState(STATE_ERROR, mre.unmatched ? "CLOUD_UNMATCHED_FIELD" : "MERGE_RULE_INVALID", unmatched);
                            if (!unmatched.isEmpty()) {
                                SdkLogger.w("cloud save blocked by unmatched snapshot fields: " + unmatched);
                            }
                            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "merge_failed").put("unmatched_fields", unmatched));
                        }
                    });
                    return;
                } catch (RuntimeException t) {
                    SdkLogger.e("cloud save merge failed", t);
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            saving.set(false);
                            retainCloudDirty("merge_failed");
                            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "merge_failed").put("error_code", "LOCAL_STORE_ERROR"));
                        }
                    });
                    return;
                } finally {
                    if (engine != null) for (String w : engine.getWarnings()) SdkLogger.w("merge warning: " + w);
                }
                final boolean allowed;
                try {
                    // The host's own check may throw; that is reported as LOCAL_STORE_ERROR
                    // instead of being counted as an empty snapshot.
                    allowed = uploadAllowed(provider, local, merged);
                } catch (RuntimeException t) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            saving.set(false);
                            retainCloudDirty("has_persistable_data_failed");
                            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                            telemetry.trackBuiltIn("sdk_cloud_sync_result",
                                    Json.object().put("result", "build_failed").put("error_code", "LOCAL_STORE_ERROR"));
                        }
                    });
                    return;
                }
                // A snapshot with no persistable data is not uploaded but counts as done:
                // cloud_dirty is cleared only if no newer change arrived, and state returns to
                // IDLE with code CLOUD_EMPTY_SNAPSHOT.
                if (!allowed) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            saving.set(false);
                            if (dirtyGeneration.get() == generation) {
                                prefs.putBoolean("cloud_dirty", false);
                                prefs.putString("cloud_dirty_reason", "");
                            }
                            setState(STATE_IDLE, "CLOUD_EMPTY_SNAPSHOT");
                            telemetry.trackBuiltIn("sdk_cloud_sync_result",
                                    Json.object().put("result", "empty_snapshot_skipped"));
                        }
                    });
                    return;
                }
                // The limit is counted in UTF-8 bytes, not characters, so a two-byte character
                // such as "é" counts as 2.
                int bytes = merged.getBytes(StandardCharsets.UTF_8).length;
                if (bytes > config.cloudSaveMaxBytes) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override public void run() {
                            saving.set(false);
                            retainCloudDirty("CLOUD_TOO_LARGE");
                            setState(STATE_ERROR, "CLOUD_TOO_LARGE");
                            SdkLogger.w("cloud save rejected: snapshot " + bytes + " bytes exceeds limit " + config.cloudSaveMaxBytes);
                            telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "too_large"));
                        }
                    });
                    return;
                }
                // The account changed during the build; resetAccountSession has already released
                // saving, so nothing is uploaded and nothing is reported.
                if (accountGeneration.get() != accountAtStart) return;
                route.save(fullKey, merged, new CloudSaveRoute.SaveCallback() {
                    @Override
                    public void onResult(boolean success, String errorCode, boolean retryable) {
                        // The route's callback thread is not assumed; the result is handled
                        // through MainThreadExecutor.post.
                        MainThreadExecutor.post(new Runnable() {
                            @Override public void run() {
                                // A stale result from an old account is ignored and leaves
                                // saving alone: resetAccountSession has released it, and a save
                                // for the new account may hold it by now.
                                if (accountGeneration.get() != accountAtStart) return;
                                saving.set(false);
                                if (success) {
                                    // Clears dirty only if no markCloudDirty ran since the save
                                    // began; if the generation moved from 5 to 6, the flag stays
                                    // set and state becomes DIRTY below.
                                    if (dirtyGeneration.get() == generation) {
                                        prefs.putBoolean("cloud_dirty", false);
                                        prefs.putString("cloud_dirty_reason", "");
                                    }
                                    // The uploaded merge becomes the new cloud copy, in memory and
                                    // in prefs, so the next save merges against it.
                                    lastRemoteSnapshot.set(merged);
                                    prefs.putString("last_remote_snapshot", merged);
                                    // Only the first 8 hex characters of the SHA-256 are logged,
                                    // enough to tell uploads apart.
                                    SdkLogger.i("cloud saved: " + bytes + " bytes, hash " + TransactionKeys.sha256Hex(merged).substring(0, 8));
                                    if (dirtyGeneration.get() == generation
                                            && !prefs.getBoolean("cloud_dirty", false)) {
                                        setState(STATE_IDLE, "");
                                    } else {
                                        setState(STATE_DIRTY, "");
                                    }
                                    telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "saved"));
                                    clearPreMergeFailure();
                                } else {
                                    // A failed upload leaves the reason already stored and sets
                                    // the dirty flag, so network restore or the next debounce
                                    // retries it.
                                    prefs.putBoolean("cloud_dirty", true);
                                    setState(STATE_ERROR, errorCode);
                                    telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "save_failed").put("error_code", errorCode));
                                    telemetry.trackTransportError("gamedata/save", errorCode, -1);
                                }
                                // Runs after every result, success or failure, so a request made
                                // during the upload always gets its save.
                                if (saveRequestedDuringSave.compareAndSet(true, false)) {
                                    saveCloudNowInternal("compensated", true);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Second half of initialSync: merges on the io executor, then applies the result on the posted
     * task, records the cloud copy, establishes sync, releases syncing and reports to the
     * callback.
     */
    private void mergeAndApply(final SnapshotProvider provider, final String localMigrated, final String remote,
                               final boolean scheduleSaveIfDirty, final long accountAtStart, final Callback callback) {
        setState(STATE_MERGING, "");
        MainThreadExecutor.io(new Runnable() {
            @Override public void run() {
                // Skips the merge entirely if the account changed after the load returned.
                if (accountGeneration.get() != accountAtStart) return;
                MergeEngine engine = new MergeEngine(mergeCallbackProvider.get());
                final String merged;
                try {
                    MergeRulesParser.ParsedRules rules = rulesProvider == null ? null : rulesProvider.getRules();
                    // Missing rules are thrown so they take the same error path as an invalid rule
                    // set.
                    if (rules == null) {
                        throw new MergeRuleException("merge rules unavailable");
                    }
                    merged = engine.merge(localMigrated, remote, rules);
                } catch (final MergeRuleException mre) {
                    final String unmatched = mre.unmatchedFields(DIAG_MAX_UNMATCHED_FIELDS);
                    MainThreadExecutor.post(new Runnable() { @Override public void run() {
                        syncing.set(false);
                        retainCloudDirty(mre.unmatched ? "CLOUD_UNMATCHED_FIELD" : "MERGE_RULE_INVALID");
                        setState(STATE_ERROR, mre.unmatched ? "CLOUD_UNMATCHED_FIELD" : "MERGE_RULE_INVALID", unmatched);
                        if (!unmatched.isEmpty()) {
                            SdkLogger.w("cloud initial sync blocked by unmatched snapshot fields: " + unmatched);
                        }
                        telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "merge_failed").put("unmatched_fields", unmatched));
                        callback.onResult(false, mre.unmatched ? "CLOUD_UNMATCHED_FIELD" : "MERGE_RULE_INVALID");
                    }});
                    return;
                } catch (final RuntimeException t) {
                    SdkLogger.e("cloud initial sync merge failed", t);
                    MainThreadExecutor.post(new Runnable() { @Override public void run() {
                        syncing.set(false);
                        retainCloudDirty("merge_failed");
                        setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                        telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "merge_failed").put("error_code", "LOCAL_STORE_ERROR"));
                        callback.onResult(false, "LOCAL_STORE_ERROR");
                    }});
                    return;
                } finally {
                    // The engine is always created here, so warnings are logged whether the merge
                    // succeeded or threw.
                    for (String w : engine.getWarnings()) SdkLogger.w("merge warning: " + w);
                }
                MainThreadExecutor.post(new Runnable() { @Override public void run() {
                    // Checked again on the posted task, since the account can change while the
                    // merge runs.
                    if (accountGeneration.get() != accountAtStart) return;
                    // Applied before anything is marked established; if the host cannot store the
                    // merged data, the sync fails and uploads stay blocked.
                    try { provider.applySnapshot(merged); } catch (Throwable t) {
                        SdkLogger.e("applySnapshot failed", t); syncing.set(false);
                        retainCloudDirty("apply_snapshot_failed");
                        setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                        telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "merge_failed").put("error_code", "LOCAL_STORE_ERROR"));
                        callback.onResult(false, "LOCAL_STORE_ERROR"); return;
                    }
                    // Records the remote copy as loaded, not the merged result, since that is what
                    // the cloud holds; after NOT_FOUND this is "{}".
                    lastRemoteSnapshot.set(remote);
                    prefs.putString("last_remote_snapshot", remote);
                    // Runs before cloud_dirty is read, so saves started below pass the
                    // establishment check.
                    establishInitialSync();
                    boolean dirty = prefs.getBoolean("cloud_dirty", false);
                    syncing.set(false);
                    setState(dirty ? STATE_DIRTY : STATE_IDLE, "");
                    clearPreMergeFailure();
                    // An immediate upload runs only when the caller allowed it; the delayed save
                    // scheduled by establishInitialSync rechecks cloud_dirty and does nothing if
                    // this upload has cleared it.
                    if (scheduleSaveIfDirty && dirty) saveCloudNowInternal("first_sync_dirty");
                    callback.onResult(true, "");
                }});
            }
        });
    }

    /**
     * Result of reading the host's local data: the snapshot as built, the same after migration to
     * the current format, and whether the snapshot as built held data worth saving.
     */
    static final class LocalSnapshot {
        final String raw;
        final String migrated;
        final boolean hasPersistableData;
        LocalSnapshot(String raw, String migrated, boolean hasPersistableData) {
            this.raw = raw;
            this.migrated = migrated;
            this.hasPersistableData = hasPersistableData;
        }
    }

    private LocalSnapshot buildLocal(SnapshotProvider sp) {
        return buildLocalSnapshot(sp);
    }

    /**
     * Order is build, reject blank, check the snapshot as built for data, then migrate. Every host
     * error comes back as IllegalStateException, which the callers' RuntimeException handlers turn
     * into LOCAL_STORE_ERROR.
     */
    static LocalSnapshot buildLocalSnapshot(SnapshotProvider sp) {
        String raw;
        try { raw = sp.buildSnapshot(); } catch (Throwable t) {
            SdkLogger.e("buildSnapshot failed", t);
            throw new IllegalStateException("buildSnapshot failed", t);
        }
        if (raw == null || raw.trim().isEmpty()) {
            throw new IllegalStateException("buildSnapshot returned an empty value");
        }
        boolean rawHasData = evaluateHasPersistableData(sp, raw, "local");
        String migrated = normalizeSnapshot(sp, raw, "local");
        return new LocalSnapshot(raw, migrated, rawHasData);
    }

    /**
     * Wraps any Throwable from the host, Errors included, in an IllegalStateException whose
     * message carries the label.
     */
    static boolean evaluateHasPersistableData(SnapshotProvider sp, String snapshot, String label) {
        try {
            return sp.hasPersistableData(snapshot);
        } catch (Throwable t) {
            SdkLogger.e(label + " hasPersistableData failed", t);
            throw new IllegalStateException(label + " hasPersistableData failed", t);
        }
    }

    /**
     * 仅当原始本地快照、迁移后本地快照与合并结果都含可持久化数据时才允许上传；判断交由 host 的 SnapshotProvider。
     */
    static boolean uploadAllowed(SnapshotProvider sp, LocalSnapshot local, String merged) {
        // Three checks must all pass; if the snapshot as built has data but migration or merging
        // leaves none, nothing is uploaded.
        if (!local.hasPersistableData) return false;
        if (!evaluateHasPersistableData(sp, local.migrated, "local")) return false;
        return evaluateHasPersistableData(sp, merged, "merged");
    }

    /**
     * Migrates, rejects a null or blank result and parses it as a JSONObject only to prove it is
     * valid JSON; the migrated string is returned unchanged.
     */
    private static String normalizeSnapshot(SnapshotProvider sp, String raw, String label) {
        String migrated;
        try {
            migrated = sp.migrateSnapshot(raw);
        } catch (Throwable t) {
            SdkLogger.e(label + " snapshot migration failed", t);
            throw new IllegalStateException(label + " snapshot migration failed", t);
        }
        if (migrated == null || migrated.trim().isEmpty()) {
            throw new IllegalStateException(label + " snapshot migration returned an empty value");
        }
        try {
            new JSONObject(migrated);
        } catch (Exception e) {
            throw new IllegalStateException(label + " snapshot is not valid JSON after migration", e);
        }
        return migrated;
    }

    /**
     * Keeps a failed or blocked change pending by setting the flag and overwriting the reason;
     * dirtyGeneration is not changed.
     */
    private void retainCloudDirty(String reason) {
        prefs.putBoolean("cloud_dirty", true);
        prefs.putString("cloud_dirty_reason", dirtyReasonToken(reason));
    }

    private void establishInitialSync() {
        // Runs once per account session; resetAccountSession clears the flag so the next
        // initialSync can establish again.
        if (!initialSyncEstablished.compareAndSet(false, true)) return;
        if (prefs.getBoolean("cloud_dirty", false)) {
            long delay = config.cloudSaveDebounceMillis();
            // With a debounce delay of 0 or less, no save is scheduled here.
            if (delay > 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (prefs.getBoolean("cloud_dirty", false)) saveCloudNowInternal("debounce");
                    }
                }, delay);
            }
        }
    }

    /** 切换账号/退出：使进行中的同步与保存失效，并取消防抖。 */
    public void resetAccountSession() {
        // Increments first, so every callback that captured the old value drops its result and
        // leaves the flags to the new session.
        accountGeneration.incrementAndGet();
        initialSyncEstablished.set(false);
        syncing.set(false);
        saving.set(false);
        if (pendingDebounce != null) { mainHandler.removeCallbacks(pendingDebounce); pendingDebounce = null; }
        // Resets only the in-memory cloud copy, so a save for the next account does not merge
        // against the previous account's data.
        lastRemoteSnapshot.set("{}");
    }

    private static String dirtyReasonToken(String reason) {
        // Null or blank reasons are stored as an empty string; " Network_Restored " becomes
        // "network_restored".
        if (reason == null || reason.trim().isEmpty()) return "";
        // 只做 trim 与小写化。
        return reason.trim().toLowerCase(Locale.ROOT);
    }

    private void clearPreMergeFailure() {
        // Does nothing unless a missing provider set the flag; otherwise re-emits DIRTY or IDLE
        // from cloud_dirty.
        if (!preMergeFailure.compareAndSet(true, false)) return;
        setState(prefs.getBoolean("cloud_dirty", false) ? STATE_DIRTY : STATE_IDLE, "");
    }

    private void setState(String newState, String errorCode) {
        setState(newState, errorCode, "");
    }

    private void setState(String newState, String errorCode, String unmatchedFields) {
        // Every call emits an event, even when the state is unchanged, so listeners also see a new
        // error code.
        state.set(newState);
        Json.Obj data = Json.object().put("state", newState).put("errorCode", errorCode == null ? "" : errorCode);
        // The unmatchedFields key appears only when there is something to report.
        if (unmatchedFields != null && !unmatchedFields.isEmpty()) data.put("unmatchedFields", unmatchedFields);
        dispatcher.emit("CloudSyncStateChanged", data);
    }

    /** 设置合并规则提供者。 */
    public void setRulesProvider(RulesProvider rulesProvider) {
        this.rulesProvider = rulesProvider;
    }

    /** Host Stop：进入后台立即保存。 */
    public void onHostStop() { saveCloudNow("background"); }

    /** 网络恢复：如有 dirty 立即重试。 */
    public void onNetworkRestored() {
        // Retries only when a change is pending; if cloud_dirty is false there is nothing to
        // resend.
        if (prefs.getBoolean("cloud_dirty", false)) saveCloudNow("network_restored");
    }
}
