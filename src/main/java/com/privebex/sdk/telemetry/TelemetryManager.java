package com.privebex.sdk.telemetry;

import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.SdkLogger;

/**
 * Stand-in for the SDK's analytics client: the analytics service is not rebuilt, so each event
 * is written as one log line.
 */
public final class TelemetryManager {
    public void trackBuiltIn(String event, Json.Obj properties) {
        SdkLogger.i("telemetry " + event + " " + properties);
    }

    public void trackTransportError(String path, String errorCode, int httpStatus) {
        SdkLogger.i("telemetry transport_error " + path + " " + errorCode + " " + httpStatus);
    }
}
