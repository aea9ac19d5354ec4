package com.zenrimex.cmcc.app.lemon;

/**
 * Stand-in for the client engine's MtcCommonConstants, which is not to be had. MtcCliHelper implements it, but
 * uses none of its constants, so it is empty.
 */
public interface MtcCommonConstants {
}
