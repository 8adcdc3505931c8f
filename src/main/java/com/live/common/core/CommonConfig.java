package com.live.common.core;

/**
 * Settings for CommonManager.init.
 */
public class CommonConfig {
}
