/*
 * Stand-in for the page-preloading library's engine: one per process, it opens a session for
 * each URL the runtime accepts.
 */
package com.tencent.sonic.sdk;

/**
 * Keeps one engine per process and gives each accepted URL a new session, where the library reuses
 * a preloaded one.
 */
public class SonicEngine {

    private static SonicEngine instance;
    private final SonicRuntime runtime;

    private SonicEngine(SonicRuntime runtime) {
        this.runtime = runtime;
    }

    public static synchronized boolean isGetInstanceAllowed() {
        return instance != null;
    }

    public static synchronized SonicEngine createInstance(SonicRuntime runtime, SonicConfig config) {
        if (instance == null) {
            instance = new SonicEngine(runtime);
        }
        return instance;
    }

    public static synchronized SonicEngine getInstance() {
        if (instance == null) {
            throw new IllegalStateException("createInstance must be called before getInstance");
        }
        return instance;
    }

    public SonicSession createSession(String url, SonicSessionConfig config) {
        return runtime.isSonicUrl(url) ? new SonicSession(url, runtime, config) : null;
    }
}
