/*
 * Example takes each recorded thread to see where driveMsg ran.
 */
package com.zenrimex.cmcc.app.stubs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's side of ZpandMod, which is not to be had: it records the thread
 * that each driveMsg ran on.
 */
@Implements(className = "com.zenrimex.cmcc.app.avatar.ZpandMod")
public class ShadowZpandMod {

    public static final BlockingQueue<Thread> sDriveMsgThreads = new LinkedBlockingQueue<Thread>();

    @Implementation
    protected static void driveMsg() {
        sDriveMsgThreads.add(Thread.currentThread());
    }
}
