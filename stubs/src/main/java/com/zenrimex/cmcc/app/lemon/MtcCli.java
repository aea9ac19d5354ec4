/*
 * Example reads sLastNetType after each connectivity broadcast.
 */
package com.zenrimex.cmcc.app.lemon;

/**
 * Stand-in for the client engine's MtcCli, which is not to be had. It keeps the last network change
 * reported, where the host can read it, and logs it.
 */
public class MtcCli {

    /** The last value handed to Mtc_CliCallCbNetChanged, null until one arrives. */
    public static volatile Integer sLastNetType;

    public static void Mtc_CliCallCbNetChanged(int netType) {
        sLastNetType = netType;
        MtcUtil.Mtc_AnyLogInfoStr("MtcCli", "Mtc_CliCallCbNetChanged " + netType);
    }
}
