/*
 * One process-wide set of low-power device ids; marking an id again is harmless, and nothing here
 * ever unmarks one.
 */
package com.manager.db;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps in memory what the app has said about its devices.
 */
public class DevDataCenter {
    private static final DevDataCenter INSTANCE = new DevDataCenter();

    /**
     * A ConcurrentHashMap key set, so a null id throws NullPointerException.
     */
    private final Set<String> lowPowerDevIds = ConcurrentHashMap.newKeySet();

    public static DevDataCenter getInstance() {
        return INSTANCE;
    }

    public void setLowPowerDev(String devId) {
        lowPowerDevIds.add(devId);
    }

    public boolean isLowPowerDev(String devId) {
        return lowPowerDevIds.contains(devId);
    }
}
