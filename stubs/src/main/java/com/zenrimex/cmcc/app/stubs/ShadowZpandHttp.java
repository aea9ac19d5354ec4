/*
 * Example's request blocks on sStatuses until notifyStatus adds a pair.
 */
package com.zenrimex.cmcc.app.stubs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's side of ZpandHttp, which is not to be had: notifyStatus hands
 * each connId and status code to the host.
 */
@Implements(className = "com.zenrimex.cmcc.app.avatar.ZpandHttp")
public class ShadowZpandHttp {

    /** {connId, code} pairs in the order they arrived. */
    public static final BlockingQueue<int[]> sStatuses = new LinkedBlockingQueue<int[]>();

    @Implementation
    protected static void notifyStatus(int connId, int code) {
        sStatuses.add(new int[] { connId, code });
    }
}
