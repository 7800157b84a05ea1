/*
 * Plays a game's cloud save against a local game-data HTTP server under Robolectric, printing each
 * SDK event and the server's save count as it goes. The game's data is a JSON object that the
 * manager reads and writes through the snapshot provider. newManager wires that provider, a
 * lap-time merge callback and the parsed merge rules into the manager. The test runs an initial
 * sync, then marks fields dirty and moves the main looper past the debounce, then calls
 * onHostStop. After each step, runUntil spins until the manager reports idle.
 */
package com.zaltatix.gp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.cloud.CloudSaveManager;
import com.privebex.sdk.cloud.CloudSaveRoute;
import com.privebex.sdk.cloud.MergeRulesParser;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.telemetry.TelemetryManager;

import gamedata.GameDataServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's side of the cloud save, played against the game-data server stand-in.
 * Run it with: mvn -B test -Dtest=CloudSaveExample
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveExample {
    /** One rule for each field of the game's save. */
    public static final String RULES = "{\"coins\":\"local\",\"level\":\"max\",\"items\":\"union\","
            + "\"nickname\":\"remote\",\"bestLap\":\"callback\"}";

    /** The game's data: a small JSON object. */
    public static final class GameState implements SnapshotProvider {
        /**
         * The test changes this object in place with put, while applySnapshot replaces it whole,
         * so buildSnapshot serializes whatever it holds at the moment of the call.
         */
        public JSONObject data;

        public GameState(String json) { data = parse(json); }

        @Override public String buildSnapshot() { return data.toString(); }
        /**
         * An empty object "{}" has length 0 and counts as nothing to persist; a snapshot that is
         * not a JSON object throws IllegalArgumentException from parse rather than returning
         * false.
         */
        @Override public boolean hasPersistableData(String snapshot) { return parse(snapshot).length() > 0; }
        /**
         * Snapshots pass through unchanged, so no older format is converted.
         */
        @Override public String migrateSnapshot(String snapshot) { return snapshot; }
        @Override public void applySnapshot(String snapshot) { data = parse(snapshot); }
    }

    /** The best lap is the shorter one. */
    public static final MergeCallback BEST_LAP = new MergeCallback() {
        @Override public String merge(String field, String localValue, String remoteValue) {
            // Values are compared as doubles, so local "62.5" against remote "61.0" returns
            // "61.0"; on a tie the local string is kept, and a non-numeric value throws
            // NumberFormatException.
            return Double.parseDouble(localValue) <= Double.parseDouble(remoteValue) ? localValue : remoteValue;
        }
    };

    /** Builds the cloud save from the SDK's parts, as the game does at start. */
    public static CloudSaveManager newManager(Context context, CommonSdkConfig config, EventDispatcher.Listener listener,
                                              final SnapshotProvider game, final String rules) {
        CloudSaveManager manager = new CloudSaveManager(context, config, new EventDispatcher(listener),
                new CloudSaveRoute(config), new SdkPreferences(context), new TelemetryManager(),
                new CloudSaveManager.SnapshotProviderProvider() {
                    @Override public SnapshotProvider get() { return game; }
                },
                new CloudSaveManager.MergeCallbackProvider() {
                    @Override public MergeCallback get() { return BEST_LAP; }
                });
        manager.setRulesProvider(new CloudSaveManager.RulesProvider() {
            // The rules string is parsed again on every getRules call rather than once here.
            @Override public MergeRulesParser.ParsedRules getRules() { return MergeRulesParser.parse(rules); }
        });
        return manager;
    }

    /** Runs the main looper's posted work until done holds; the SDK's io thread runs meanwhile. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time because the io thread runs in real time, outside the
        // paused looper's clock.
        final long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle runs only the tasks due now on the main looper; the sleep below gives the io
            // thread time to post its results between passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    public static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // The checked JSONException is wrapped so that callers and lambdas need no throws
            // clause.
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
    }

    @Test
    public void play() throws Exception {
        GameDataServer server = new GameDataServer();
        try {
            CommonSdkConfig config = new CommonSdkConfig();
            config.serverUrl = server.url();
            final GameState game = new GameState(
                    "{\"coins\":10,\"level\":1,\"items\":[\"sword\"],\"nickname\":\"Ada\",\"bestLap\":62.5}");
            final CloudSaveManager manager = newManager(RuntimeEnvironment.getApplication(), config,
                    new EventDispatcher.Listener() {
                        @Override public void onEvent(String event, String dataJson) {
                            System.out.println("  " + event + " " + dataJson);
                        }
                    }, game, RULES);
            final String key = manager.getFullKey();

            System.out.println("Initial sync, the server holds nothing for " + key);
            // A one-element array lets the anonymous callback set a flag that the lambda below can
            // read.
            final boolean[] synced = new boolean[1];
            manager.initialSync(new CloudSaveManager.Callback() {
                @Override public void onResult(boolean success, String message) {
                    System.out.println("  initial sync: " + (success ? "success" : "failed " + message));
                    synced[0] = true;
                }
            });
            // Both are needed: the callback alone can arrive before the manager returns to idle.
            runUntil(() -> synced[0] && CloudSaveManager.STATE_IDLE.equals(manager.getState()));
            System.out.println("  server saves: " + server.sequence(key));

            System.out.println("The player plays a while, then wins coins and finds a shield");
            // Ten seconds pass on the looper clock with nothing marked dirty, so any save the
            // server counts here comes from the marks that follow.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            game.data.put("coins", 25);
            manager.markCloudDirty("coins");
            game.data.put("items", new JSONArray().put("sword").put("shield"));
            manager.markCloudDirty("items");
            System.out.println("  state " + manager.getState() + ", server saves: " + server.sequence(key));
            // Moving the clock by exactly the debounce window makes the posted save due; runUntil
            // then waits for its upload to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.cloudSaveDebounceMillis()));
            runUntil(() -> CloudSaveManager.STATE_IDLE.equals(manager.getState()));
            System.out.println("  after the debounce, server saves: " + server.sequence(key));

            System.out.println("Level up, then the game goes to the background");
            game.data.put("level", 2);
            // Level is changed without markCloudDirty, so only the onHostStop path can carry it to
            // the server.
            manager.onHostStop();
            // The wait also needs the key's count at 3, so an idle state seen before this save
            // lands does not end it.
            runUntil(() -> CloudSaveManager.STATE_IDLE.equals(manager.getState()) && server.sequence(key) == 3);
            System.out.println("  server saves: " + server.sequence(key));
            System.out.println("The server holds: " + server.data(key));
        } finally {
            // Stopping in finally frees the port even when a wait times out with an
            // AssertionError.
            server.stop();
        }
    }
}
