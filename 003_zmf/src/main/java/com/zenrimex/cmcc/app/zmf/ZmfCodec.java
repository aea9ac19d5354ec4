/*
 * Abstract base for a pluggable codec that reports its output through two opaque native handles.
 * init stores the encoder flag, the codec name and those two long values. Subclasses implement
 * enqueue, reset, set, get and release, and pass each produced buffer to codecDone, which hands it
 * with the two values to Zmf.codecDoCallback. The PARAM_* constants are the selector values for
 * the what argument of set and get. init has to run before codecDone, because until then both
 * handles hold 0.
 */
package com.zenrimex.cmcc.app.zmf;

import java.nio.ByteBuffer;

public abstract class ZmfCodec {
    protected final static int PARAM_KEYFRAME = 0;              /* <Integer> 请求产生关键帧 */
    protected final static int PARAM_BITRATE = 1;               /* <Integer> 设置编码码率 */
    protected final static int PARAM_FRAMERATE = 2;             /* <Integer> 视频模式下，如果strictFramerate不为0，设置严格帧率为该值，否则设置最大允许帧率。
                                                                             音频模式下，设置打包多少个音频帧再作为一组，有利于减少传输比率 */
    protected final static int PARAM_AMRBANDMODE = 3;           /* <Integer> AMR编码参数 */

    protected final static int PARAM_WIDTH = 4;                 /* <Integer> 编码指定宽度*/
    protected final static int PARAM_HEIGHT = 5;                /* <Integer> 编码指定高度*/
    protected final static int PARAM_PACKETLOSS = 6;            /* <Integer> 设置丢包多少 */
    protected final static int PARAM_RTT = 7;                   /* <Integer> 设置延迟多少 */
    protected final static int PARAM_ERRORCONCEAL = 8;          /* <Integer> 丢包隐藏算法,默认是关闭状态 */
    protected final static int PARAM_STREAM = 9;                /* <Integer> 是否使用流模式,值为1时，支持超出图像宽高的编码扩展；值为0时，拒绝超出图像宽高的编码扩展，默认是0*/
    protected final static int PARAM_H264SPS = 10;              /* <ByteBuffer> 设置h264 spspps */
    protected final static int PARAM_H264PPS = 11;              /* <ByteBuffer> 设置h264 spspps */

    /**
     * The H265 SPS and PPS selectors reuse the H264 values 10 and 11, so a set or get
     * implementation sees the same number for either codec; only the VPS has its own value, 12.
     */
    protected final static int PARAM_H265SPS = PARAM_H264SPS;   /* <ByteBuffer> 设置h265 vpsspspps */
    protected final static int PARAM_H265PPS = PARAM_H264PPS;   /* <ByteBuffer> 设置h265 vpsspspps */
    protected final static int PARAM_H265VPS = 12;              /* <ByteBuffer> 设置h265 vpsspspps */

    private boolean mIsEncoder;
    private String mCodecName;
    /**
     * Opaque values stored by init; this class never reads them except to hand them back unchanged
     * to Zmf.codecDoCallback.
     */
    private long mCallback;
    private long mUserData;

    protected final boolean isEncoder() {
        return mIsEncoder;
    }

    protected final String getCodecName() {
        return mCodecName;
    }

    protected final int configGetInt(long config, String key) {
        return Zmf.codecParametersGetInt(config, key);
    }

    protected final String configGetString(long config, String key) {
        return Zmf.codecParametersGetString(config, key);
    }

    /**
     * A null buffer, or a length of zero or less, is dropped without a callback. Subclasses may
     * override this, as ZmfMediaCodec does to send output through its delegate.
     */
    protected void codecDone(ByteBuffer buff, int len, long timeMS, boolean keyFrame) {
        if (buff != null && len > 0)
            Zmf.codecDoCallback(mCallback, mUserData, buff, len, timeMS, keyFrame);
    }

    protected abstract int enqueue(ByteBuffer buff, long timeRTP, long timeMS, boolean mark);
    protected abstract int reset(long config);
    protected abstract int set(int what, int arg1);
    protected abstract int set(int what, byte[] data);
    protected abstract int get(int what);
    protected abstract int get(int what, byte[] data);
    protected abstract int release();

    /**
     * Only records the arguments and always returns 0; an overriding subclass has to call it, or
     * these fields stay unset.
     */
    protected int init(boolean isEncoder, String codecName, long callback, long userData) {
        mIsEncoder = isEncoder;
        mCodecName = codecName;
        mCallback = callback;
        mUserData = userData;
        return 0;
    }
}
