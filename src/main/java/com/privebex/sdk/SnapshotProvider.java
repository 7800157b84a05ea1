package com.privebex.sdk;

/**
 * Implemented by the game: turns its save data into a JSON object snapshot and back.
 */
public interface SnapshotProvider {
    /** The game's current data as JSON object text. */
    String buildSnapshot();

    /** Whether the snapshot holds anything worth keeping in the cloud. */
    boolean hasPersistableData(String snapshot);

    /** Brings an older snapshot to the current format; returns it unchanged when it is current. */
    String migrateSnapshot(String snapshot);

    /** Replaces the game's data with the snapshot. */
    void applySnapshot(String snapshot);
}
