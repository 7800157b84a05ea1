package com.privebex.sdk.config;

/**
 * Settings that the game fills in before it builds the SDK's parts.
 */
public class CommonSdkConfig {
    /** Base address of the game-data server, ending with "/". */
    public String serverUrl;
    public String cloudSaveDataKey = "save";
    public int cloudSaveMaxBytes = 256 * 1024;
    public int cloudSaveDebounceSeconds = 3;

    public long cloudSaveDebounceMillis() {
        return cloudSaveDebounceSeconds * 1000L;
    }
}
