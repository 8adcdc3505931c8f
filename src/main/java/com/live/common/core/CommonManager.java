package com.live.common.core;

import com.live.common.crash.CrashHandler;
import com.live.common.crash.CrashReporter;

/**
 * Sets up the common library once the application starts.
 */
public class CommonManager {

    /**
     * Built eagerly when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final CommonManager instance = new CommonManager();

    private CommonManager() {
    }

    public static CommonManager getInstance() {
        return instance;
    }

    /** Installs the crash handler that reports through CrashReporter. */
    public void init(CommonConfig config) {
        CrashHandler.getInstance().install(new CrashReporter());
    }
}
