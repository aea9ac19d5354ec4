/*
 * The counters only grow; Example reads them after init, the timer starts and destroy.
 */
package com.zenrimex.cmcc.app.stubs;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's side of ZpandTimer, which is not to be had: it counts how often
 * doInit, doDestroy and active ran.
 */
@Implements(className = "com.zenrimex.cmcc.app.avatar.ZpandTimer")
public class ShadowZpandTimer {

    public static final AtomicInteger sInits = new AtomicInteger();
    public static final AtomicInteger sDestroys = new AtomicInteger();
    public static final AtomicInteger sActives = new AtomicInteger();

    @Implementation
    protected static void doInit() {
        sInits.incrementAndGet();
    }

    @Implementation
    protected static void doDestroy() {
        sDestroys.incrementAndGet();
    }

    @Implementation
    protected static void active() {
        sActives.incrementAndGet();
    }
}
