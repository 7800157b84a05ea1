/*
 * Forwards each SDK event to the game's single listener as a name and JSON text, on the calling
 * thread.
 */
package com.privebex.sdk.core;

/** Hands the SDK's events to the game. */
public final class EventDispatcher {
    public interface Listener { void onEvent(String event, String dataJson); }

    private final Listener listener;

    public EventDispatcher(Listener listener) { this.listener = listener; }

    public void emit(String event, Json.Obj data) {
        listener.onEvent(event, data.toString());
    }
}
