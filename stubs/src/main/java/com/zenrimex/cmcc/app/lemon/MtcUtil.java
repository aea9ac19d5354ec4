/*
 * Login messages get " (login)" after the tag.
 */
package com.zenrimex.cmcc.app.lemon;

/**
 * Stand-in for the client engine's MtcUtil, which is not to be had: its log calls print the tag
 * and the message.
 */
public class MtcUtil {

    public static void Mtc_AnyLogInfoStr(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }

    public static void Mtc_AnyLogLoginInfoStr(String tag, String msg) {
        System.out.println(tag + " (login): " + msg);
    }
}
