package com.privebex.sdk;

/**
 * Implemented by the game: decides the fields whose merge rule is "callback".
 */
public interface MergeCallback {
    /** Values are JSON text; returns the merged value as JSON text. */
    String merge(String field, String localValue, String remoteValue);
}
