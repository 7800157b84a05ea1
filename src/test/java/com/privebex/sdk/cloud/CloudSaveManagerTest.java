/*
 * Runs CloudSaveManager end to end under Robolectric against a local GameDataServer, with game
 * state built by CloudSaveExample. Each test builds a manager, starts or completes initialSync,
 * then checks the sync callback text, the last CloudSyncStateChanged event read as
 * state:errorCode, and what the server stores. Requests run on the io thread and their results are
 * posted to the main looper, so the helpers loop with runUntil until a flag or state changes. Some
 * tests change config.serverUrl partway through to send later requests elsewhere.
 */
package com.privebex.sdk.cloud;

import static com.zaltatix.gp.CloudSaveExample.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.MainThreadExecutor;
import com.zaltatix.gp.CloudSaveExample;

import gamedata.GameDataServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each cloud save job through the manager, its route and the game-data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveManagerTest {
    /**
     * GAME is the local state and CLOUD the server record; they differ in every field, so the
     * merged result shows which side each rule picked.
     */
    private static final String GAME = "{\"coins\":10,\"level\":1,\"items\":[\"sword\"],\"nickname\":\"Ada\",\"bestLap\":62.5}";
    private static final String CLOUD = "{\"coins\":5,\"level\":3,\"items\":[\"sword\",\"bow\"],\"nickname\":\"Cloud\",\"bestLap\":58.5}";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each event's parsed data in arrival order; lastEvent reads the newest.
     */
    private final List<JSONObject> events = new ArrayList<>();
    private final CommonSdkConfig config = new CommonSdkConfig();
    private GameDataServer server;
    private CloudSaveExample.GameState game;
    private CloudSaveManager manager;
    private String key;
    /**
     * Set by the sync callback as success:message; null while a sync is still pending.
     */
    private String syncResult;

    @Before
    public void startServer() throws Exception {
        server = new GameDataServer();
        config.serverUrl = server.url();
    }

    @After
    public void stopServer() { server.stop(); }

    /**
     * A null local gives the manager no game state, which the LOCAL_STORE_ERROR test relies on;
     * the listener asserts that CloudSyncStateChanged is the only event.
     */
    private void build(String local, String rules) {
        game = local == null ? null : new CloudSaveExample.GameState(local);
        manager = CloudSaveExample.newManager(context, config, new EventDispatcher.Listener() {
            @Override public void onEvent(String event, String dataJson) {
                assertEquals("CloudSyncStateChanged", event);
                events.add(CloudSaveExample.parse(dataJson));
            }
        }, game, rules);
        // Read back so the server checks look up the same record the manager writes.
        key = manager.getFullKey();
    }

    private void startSync() {
        // Cleared first, so a result from an earlier sync cannot satisfy runUntil.
        syncResult = null;
        manager.initialSync(new CloudSaveManager.Callback() {
            @Override public void onResult(boolean success, String message) { syncResult = success + ":" + message; }
        });
    }

    private void sync() throws Exception {
        startSync();
        runUntil(() -> syncResult != null);
        // Also waits out any load, merge or save still running after the callback.
        settle();
    }

    /** Runs until no load, merge or save is in progress. */
    private void settle() throws Exception {
        runUntil(() -> !manager.getState().equals(CloudSaveManager.STATE_LOADING)
                && !manager.getState().equals(CloudSaveManager.STATE_MERGING)
                && !manager.getState().equals(CloudSaveManager.STATE_SAVING));
    }

    private String lastEvent() throws Exception {
        JSONObject last = events.get(events.size() - 1);
        // errorCode is read as a string on every event, so "IDLE:" means an empty error code.
        return last.getString("state") + ":" + last.getString("errorCode");
    }

    @Test
    public void initialSyncAppliesServerRecordMergedByRules() throws Exception {
        server.put("org.robolectric.default.save", CLOUD);
        build(GAME, CloudSaveExample.RULES);
        sync();
        assertEquals("true:", syncResult);
        assertEquals("IDLE:", lastEvent());
        // coins keeps the local 10, level takes the remote 3, items join into sword and bow, and
        // nickname and bestLap take the cloud values, all applied to game.data.
        assertEquals("{\"coins\":10,\"level\":3,\"items\":[\"sword\",\"bow\"],\"nickname\":\"Cloud\",\"bestLap\":58.5}",
                game.data.toString());
    }

    @Test
    public void initialSyncUploadsLocalDataWhenCloudHasNone() throws Exception {
        build(GAME, CloudSaveExample.RULES);
        sync();
        assertEquals("true:", syncResult);
        assertEquals("IDLE:", lastEvent());
        assertEquals(GAME, server.data(key));
        // Sequence 1 is the first save of a key that had no record.
        assertEquals(1, server.sequence(key));
    }

    @Test
    public void burstOfMarksUploadsOnceAfterDebounce() throws Exception {
        server.put("org.robolectric.default.save", GAME);
        build(GAME, CloudSaveExample.RULES);
        sync();
        // Three marks inside one debounce window.
        for (int coins = 11; coins <= 13; coins++) {
            game.data.put("coins", coins);
            manager.markCloudDirty("Coins ");
        }
        // With the default 3 seconds the debounce is 3000 ms: at 2999 ms the state is still DIRTY,
        // and one more millisecond starts the upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.cloudSaveDebounceMillis() - 1));
        assertEquals(CloudSaveManager.STATE_DIRTY, manager.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        settle();
        assertEquals("IDLE:", lastEvent());
        // Sequence 2 is the seeded record plus exactly one save for all three marks, which holds
        // the last coins value, 13.
        assertEquals(2, server.sequence(key));
        assertEquals(13, new JSONObject(server.data(key)).getInt("coins"));
    }

    @Test
    public void hostStopUploadsSnapshotMergedWithLastRemote() throws Exception {
        server.put("org.robolectric.default.save", CLOUD);
        build(GAME, CloudSaveExample.RULES);
        sync();
        game.data.put("coins", 99).put("nickname", "Bob");
        manager.onHostStop();
        settle();
        assertEquals("IDLE:", lastEvent());
        JSONObject saved = new JSONObject(server.data(key));
        assertEquals(99, saved.getInt("coins"));
        // Merged against the last remote record, the local coins 99 wins while Bob loses to Cloud.
        assertEquals("Cloud", saved.getString("nickname"));
    }

    @Test
    public void networkRestoredRetriesOnlyAFailedSave() throws Exception {
        server.put("org.robolectric.default.save", GAME);
        build(GAME, CloudSaveExample.RULES);
        sync();
        // Binding port 0 and then closing the socket leaves a port with no listener, so the save
        // cannot connect and reports a retryable transport error.
        try (ServerSocket closed = new ServerSocket(0)) {
            config.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        game.data.put("coins", 50);
        manager.saveCloudNow("level_end");
        settle();
        assertEquals("ERROR:CLOUD_TRANSPORT_ERROR", lastEvent());

        config.serverUrl = server.url();
        // Retries the failed save: the sequence goes to 2 with coins 50.
        manager.onNetworkRestored();
        settle();
        assertEquals("IDLE:", lastEvent());
        assertEquals(2, server.sequence(key));
        assertEquals(50, new JSONObject(server.data(key)).getInt("coins"));

        // A second restore, with no failed save left, sends nothing and the sequence stays 2.
        manager.onNetworkRestored();
        settle();
        assertEquals(2, server.sequence(key));
    }

    @Test
    public void accountSwitchDropsLoadInFlightAndHoldsSavesUntilNextSync() throws Exception {
        server.put("org.robolectric.default.save", CLOUD);
        build(GAME, CloudSaveExample.RULES);
        startSync();
        // Drops the session while the first sync's load is in flight.
        manager.resetAccountSession();
        // A save before initial sync sends nothing and keeps the data dirty for the sync.
        manager.saveCloudNow("account_switch");
        startSync();
        // The io thread is held, so the new account's sync stays in its merge.
        final CompletableFuture<Void> release = new CompletableFuture<>();
        // Queued on the same single io thread, this task blocks all later io work until release
        // completes.
        MainThreadExecutor.io(release::join);
        runUntil(() -> manager.getState().equals(CloudSaveManager.STATE_MERGING));
        final String pending = syncResult;
        // The old account's late load result leaves the new sync running, so a further call reports at once.
        startSync();
        final String further = syncResult;
        release.complete(null);
        // The held sync has not reported yet, the further call returned true at once, and right
        // after release the server still has only the seeded record; after settle the held save
        // makes it 2.
        assertNull(pending);
        assertEquals("true:", further);
        assertEquals(1, server.sequence(key));
        settle();
        assertEquals("IDLE:", lastEvent());
        assertEquals(2, server.sequence(key));
    }

    @Test
    public void unmatchedFieldsBlockApplyAndUploadAndAreNamed() throws Exception {
        server.put("org.robolectric.default.save", "{\"coins\":5,\"hat\":\"red\"}");
        // Local pet and remote hat have no rule; coins does.
        build("{\"coins\":1,\"pet\":\"cat\"}", CloudSaveExample.RULES);
        sync();
        assertEquals("false:CLOUD_UNMATCHED_FIELD", syncResult);
        assertEquals("ERROR:CLOUD_UNMATCHED_FIELD", lastEvent());
        // Local names are listed before remote ones.
        assertEquals("pet,hat", events.get(events.size() - 1).getString("unmatchedFields"));
        // Neither side changes: the game data stays as built, and the server keeps only the seeded
        // record.
        assertEquals("{\"coins\":1,\"pet\":\"cat\"}", game.data.toString());
        assertEquals(1, server.sequence(key));
    }

    @Test
    public void missingOrInvalidRulesFailWithMergeRuleInvalid() throws Exception {
        // sum is not a known strategy.
        build(GAME, "{\"coins\":\"sum\"}");
        sync();
        assertEquals("false:MERGE_RULE_INVALID", syncResult);
        // With no rules provider the same error comes back.
        manager.setRulesProvider(null);
        sync();
        assertEquals("false:MERGE_RULE_INVALID", syncResult);
        assertEquals("ERROR:MERGE_RULE_INVALID", lastEvent());
        // Neither failure uploads anything.
        assertNull(server.data(key));
    }

    @Test
    public void snapshotOverLimitInUtf8BytesIsNotSent() throws Exception {
        // 25 characters but 45 UTF-8 bytes.
        final String local = "{\"nickname\":\"一二三四五六七八九十\"}";
        // 45 bytes is over the 30-byte limit, so nothing is stored.
        config.cloudSaveMaxBytes = 30;
        build(local, CloudSaveExample.RULES);
        sync();
        assertEquals("ERROR:CLOUD_TOO_LARGE", lastEvent());
        assertNull(server.data(key));
    }

    @Test
    public void emptySnapshotIsNeverSent() throws Exception {
        build("{}", CloudSaveExample.RULES);
        sync();
        // An empty local object still lets the sync end IDLE with no error code.
        assertEquals("IDLE:", lastEvent());
        manager.saveCloudNow("manual");
        settle();
        // A manual save of an empty snapshot reports CLOUD_EMPTY_SNAPSHOT but stays IDLE rather
        // than ERROR.
        assertEquals("IDLE:CLOUD_EMPTY_SNAPSHOT", lastEvent());
        assertNull(server.data(key));
    }

    @Test
    public void missingSnapshotProviderFailsWithLocalStoreError() throws Exception {
        // No game state, so the manager has nothing to snapshot.
        build(null, CloudSaveExample.RULES);
        sync();
        assertEquals("false:LOCAL_STORE_ERROR", syncResult);
        assertEquals("ERROR:LOCAL_STORE_ERROR", lastEvent());
    }
}
