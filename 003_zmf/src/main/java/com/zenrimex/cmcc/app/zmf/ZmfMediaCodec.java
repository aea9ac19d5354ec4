/*
 * Wraps Android MediaCodec as a codec registered under H264 and H265 names. An object built with
 * the no-argument constructor acts as a dispatcher: init creates an H264Codec or H265Codec in
 * mInstance, and every later call is forwarded to it. An object built with the tag constructor
 * drives MediaCodec itself. startMediaCodec stores the format, the first enqueue creates,
 * configures and starts the codec, and each enqueue queues one input through onInputBuffer. It
 * then drains output through onOutputBuffer into codecDone. stopMediaCodec and release tear the
 * codec down.
 */
package com.zenrimex.cmcc.app.zmf;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodec.CodecException;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class ZmfMediaCodec extends ZmfCodec {
    // 解码器的openmax返回值错误码
    protected static final int MEDIA_CODEC_OK                   = 0;
    // MediaFormat用来传递编解码器名称的key
    protected static final String KEY_CODEC_NAME                = "codec-name";
    // 编解码器配置时的标志
    protected static final String KEY_START_FLAGS               = "start-flags";
    // 尝试解码
    protected static final int BUFFER_FLAG_TRY_AGAIN            = 1<<12;
    // 用来拿到stride
    protected static final String KEY_STRIDE                    = "stride";
    // 用来拿到slice height
    protected static final String KEY_SLICE_HEIGHT              = "slice-height";
    // MediaFormat中h264的level
    protected static final String KEY_LEVEL                     = "level";
    // log的tag，子类修改
    protected String TAG = "ZMC";
    // dequeue buffer timeout
    private static final int DEQUEUE_BUFFER_TIMEOUT_US = 100000;
    // 启动后首次dequeue input buffer的timeout
    private static final int START_DEQUEUE_BUFFER_TIMEOUT_US = 1000000;
    // 保存MediaCodec buff info
    private BufferInfo mBufferInfo = null;
    // mediacode编解码器
    private MediaCodec mOMX = null;
    // 如果是h264或者h265会单独生成一份编解码器
    private ZmfMediaCodec mInstance = null;
    // 输入格式
    private MediaFormat mInputFormat = null;
    // 编解码器是否开启
    private boolean mStarted = false;

    // 子类打印错误码
    protected final int MEDIA_CODEC_ERROR(String error) {
        // Returns -1, so that callers can log and fail in a single return statement.
        Log.e(TAG, error);
        return -1;
    }

    // 子类打印错误栈
    protected final int MEDIA_CODEC_ERROR(Exception e) {
        // Log.e throws on a null message, which many exceptions have.
        Log.e(TAG, String.valueOf(e.getMessage()));
        return -1;
    }

    // 默认构造函数，实际编解码器在init中创建
    public ZmfMediaCodec() {
    }

    // 创建自己的构造函数
    protected ZmfMediaCodec(String tag) {
        // Only this constructor allocates mBufferInfo, and init uses that to tell an object that
        // drives MediaCodec itself from a dispatcher.
        mBufferInfo = new BufferInfo();
        if (null != tag) {
            TAG = tag;
        }
    }

    // 重置解码器回调
    protected int resetMediaCodec(long config) {
        // Base version always fails with -1; a delegate that supports reset overrides it to
        // reconfigure from the native config handle.
        return -1;
    }

    // 填充InputBuffer前交给子类处理的回调
    protected ByteBuffer onInputBuffer(ByteBuffer buff, BufferInfo bufferInfo, MediaCodec omx) {
        // Must return the bytes to copy into the codec's input buffer, or null to make enqueue
        // fail. enqueue clears bufferInfo.flags before this call but not size, and then queues
        // bufferInfo.size bytes with the flags the hook left.
        return null;
    }

    // 输出buffer交给子类处理的回调
    protected ByteBuffer onOutputBuffer(ByteBuffer buff, BufferInfo bufferInfo, int index) {
        // Returns the data to deliver, or null to skip delivery. index is the number of real
        // output buffers already taken in the current enqueue call, 0 for the first.
        return null;
    }

    // 输出格式改变
    protected void onOutputFormatChanged(MediaFormat omf) {
    }

    // 保存启动配置，实际启动在首次enqueue时
    protected int startMediaCodec(MediaFormat format, int startFlags) {
        // While started, a new format is ignored. Otherwise the format is only stored with the
        // flags under KEY_START_FLAGS, and the codec is created and started by the next enqueue.
        if (mStarted)
            return MEDIA_CODEC_OK;

        mInputFormat = format;
        mInputFormat.setInteger(KEY_START_FLAGS, startFlags);
        return MEDIA_CODEC_OK;
    }

    // 停止解码器
    protected int stopMediaCodec() {
        // With no stored format there is nothing to stop. Clearing the format makes enqueue fail
        // until startMediaCodec is called again.
        if (null == mInputFormat)
            return MEDIA_CODEC_OK;

        mInputFormat = null;

        // If stop throws, the codec is released and dropped so that the next start creates a fresh
        // one. mStarted is cleared either way.
        if (null != mOMX && mStarted) {
            Log.i(TAG, "begin stop");
            try {
                mOMX.stop();
            } catch (Exception e) {
                MEDIA_CODEC_ERROR(e);
                mOMX.release();
                mOMX = null;
            }
            Log.i(TAG, "stop OK");
        }
        mStarted = false;
        return MEDIA_CODEC_OK;
    }

    /**
     * Registers a name only when its second-to-last dot-separated part is exactly H264 or H265,
     * that codec reports support, and the name is not already registered. For example "a.H264.b"
     * splits into [a, H264, b]. Every registered name maps to this class, so Zmf receives
     * dispatcher instances. Exceptions end the loop silently.
     */
    public static void register(String[] codecArray, boolean adaptive) {
        try {
            for (String codecName : codecArray) {
                String arr[] = codecName.split("\\.");
                if (arr.length >= 2 && arr[arr.length - 2].equals("H264") && H264Codec.isSupported(adaptive)) {
                    if (null == Zmf.codecGetClass(codecName)) {
                        Zmf.codecRegister(codecName, ZmfMediaCodec.class);
                    }
                } else if (arr.length >= 2 && arr[arr.length - 2].equals("H265") && H265Codec.isSupported(adaptive)
                        && null == Zmf.codecGetClass(codecName)) {
                    Zmf.codecRegister(codecName, ZmfMediaCodec.class);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void deregister(String[] codecArray) {
        for (String codecName : codecArray) {
            Zmf.codecDeregister(codecName);
        }
    }

    @Override
    protected int init(boolean isEncoder, String codecName, long callback, long userData) {
        // Set before branching, so a dispatcher also logs under the codec name plus ENC or DEC.
        TAG = codecName + (isEncoder ? "ENC" : "DEC");
        if (null != mBufferInfo) {
            return super.init(isEncoder, codecName, callback, userData);
        }

        // A dispatcher picks its delegate by substring anywhere in the name, which is looser than
        // the dot-part check in register. The dispatcher never calls super.init, so its own
        // callback handles stay 0.
        if (codecName.contains("H264")) {
            mInstance = new H264Codec();
            return mInstance.init(isEncoder, codecName, callback, userData);
        } else if (codecName.contains("H265")) {
            mInstance = new H265Codec();
            return mInstance.init(isEncoder, codecName, callback, userData);
        }
        return MEDIA_CODEC_ERROR("invalid " + codecName);
    }

    @Override
    protected void codecDone(ByteBuffer buff, int len, long timeMS, boolean keyFrame) {
        // Output is delivered through the delegate, which holds the callback handles set by its
        // init.
        if (null != mInstance)
            mInstance.codecDone(buff, len, timeMS, keyFrame);
        else
            super.codecDone(buff, len, timeMS, keyFrame);
    }

    @Override
    protected int set(int what, int arg1) {
        // Without a delegate, this class's set and get only log and return -1.
        if (null != mInstance) {
            return mInstance.set(what, arg1);
        }
        return MEDIA_CODEC_ERROR("invalid set " + what);
    }

    @Override
    protected int set(int what, byte[] data) {
        if (null != mInstance) {
            return mInstance.set(what, data);
        }
        return MEDIA_CODEC_ERROR("invalid set " + what);
    }

    @Override
    protected int get(int what) {
        if (null != mInstance) {
            return mInstance.get(what);
        }
        return MEDIA_CODEC_ERROR("invalid get" + what);
    }

    @Override
    protected int get(int what, byte[] data) {
        if (null != mInstance) {
            return mInstance.get(what, data);
        }
        return MEDIA_CODEC_ERROR("invalid get" + what);
    }

    @Override
    protected int release() {
        // For a driving object, stop runs first. stopMediaCodec may already have released and
        // nulled mOMX, which is why it is checked again below.
        if (null != mInstance) {
            return mInstance.release();
        }
        if (null == mOMX)
            return MEDIA_CODEC_OK;

        Log.i(TAG, "begin release");
        stopMediaCodec();

        if (null != mOMX) {
            mOMX.release();
            mOMX = null;
        }
        Log.i(TAG, "release OK");
        return MEDIA_CODEC_OK;
    }

    @Override
    protected int reset(long config) {
        if (null != mInstance) {
            return mInstance.reset(config);
        }
        // Without a delegate, the request goes to the resetMediaCodec hook.
        return resetMediaCodec(config);
    }

    // 编码器暂存的输出数据
    private ByteBuffer mOutBuf;
    /**
     * Input and output counts since the last start. They are compared to detect a lagging codec
     * and logged every 100 inputs; mKeyRequestCount counts sync-frame requests.
     */
    private int mInputFrameNum;
    private int mOutputFrameNum;
    private int mKeyRequestCount = 0;

    /**
     * Pushes one input buffer into the codec and takes at least one pass at its output; returns 0
     * on success and -1 on any failure.
     */
    @Override
    protected int enqueue(ByteBuffer inputBuff, long timeRTP, long timeMS, boolean valid) {
        if (null != mInstance)
            return mInstance.enqueue(inputBuff, timeRTP, timeMS, valid);
        // Every call fails until startMediaCodec has supplied a format.
        if (null == mInputFormat) {
            return MEDIA_CODEC_ERROR("wait for input format");
        }
        MediaCodec omx = mOMX;
        boolean justStart = false;
        // mStarted is set before the attempt. On any exception the codec is released and the flag
        // is cleared, so the next enqueue retries the start. An explicit codec name in the format
        // takes priority over creating by MIME type and direction, and a codec kept from an
        // earlier stop is reused.
        if (!mStarted) {
            mStarted = true;
            try {
                Log.i(TAG, "begin start");
                Log.i(TAG, mInputFormat.toString());
                if (null == mOMX) {
                    String name;
                    String type;
                    if (mInputFormat.containsKey(KEY_CODEC_NAME)) {
                        name = mInputFormat.getString(KEY_CODEC_NAME);
                        mOMX = MediaCodec.createByCodecName(name);
                    } else {
                        type = mInputFormat.getString(MediaFormat.KEY_MIME);
                        if (isEncoder()) {
                            mOMX = MediaCodec.createEncoderByType(type);
                        } else {
                            mOMX = MediaCodec.createDecoderByType(type);
                        }
                    }
                }
                // startMediaCodec is the only place that sets mInputFormat, and it always stores
                // this key, so the lookup finds it.
                int flags = mInputFormat.getInteger(KEY_START_FLAGS);
                mOMX.configure(mInputFormat, null, null, flags);
                mOMX.start();
                // For this whole call, each input dequeue may wait 1 s instead of 0.1 s, which
                // gives a freshly started codec time to offer a buffer.
                justStart = true;

                // Reset so that the first-output rule and the lag check below count from this
                // start.
                mInputFrameNum = 0;
                mOutputFrameNum = 0;
                mKeyRequestCount = 0;

                Log.i(TAG, "start OK");
                omx = mOMX;
            } catch (Exception e) {
                if (null != mOMX) {
                    mOMX.release();
                }
                mOMX = null;
                mStarted = false;
                return MEDIA_CODEC_ERROR(e);
            }
        }

        // begin codec
        if (null == omx)
            return MEDIA_CODEC_OK;

        // This check runs after the start, so an invalid frame can still start the codec.
        if (!valid)
            return MEDIA_CODEC_ERROR("invalid stream");

        // RTP timestamp (90kHz) to microseconds
        long timeUs = timeRTP / 90 * 1000;
        // Example: timeRTP 180000 gives 180000 / 90 = 2000 ms, which is 2,000,000 µs; the integer
        // division drops any part below one millisecond.
        boolean tryAgain = true;
        int timeOutUs, inputIndex = -1;
        // Up to 5 attempts. A negative index or a transient CodecException spends one attempt and
        // retries; any other failure returns at once.
        int tryDequeueInputBuffer = 5;
        do {
            tryAgain = false;
            --tryDequeueInputBuffer;
            try {
                timeOutUs = justStart ? START_DEQUEUE_BUFFER_TIMEOUT_US : DEQUEUE_BUFFER_TIMEOUT_US;
                inputIndex = omx.dequeueInputBuffer(timeOutUs);
                if (inputIndex < 0) {
                    tryAgain = true;
                    continue;
                }
                mBufferInfo.flags = 0;
                inputBuff = onInputBuffer(inputBuff, mBufferInfo, omx);
                if (null == inputBuff)
                    return MEDIA_CODEC_ERROR("onInputBuffer null");

                // When the hook marks the input as a key frame, an encoder asks the codec for a
                // sync frame, and a decoder only logs it. The flag is also passed on to
                // queueInputBuffer.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    if (isEncoder()) {
                        Bundle params = new Bundle(1);
                        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        try {
                            ++mKeyRequestCount;
                            omx.setParameters(params);
                            Log.i(TAG, "KEY_REQUEST_SYNC_FRAME " + mKeyRequestCount);
                        } catch (Exception e) {
                            return MEDIA_CODEC_ERROR(e);
                        }
                    } else {
                        Log.i(TAG, "input keyframe.");
                    }
                }

                ByteBuffer codecInputBuff = omx.getInputBuffer(inputIndex);
                if (null != codecInputBuff) {
                    // The offset is the codec buffer's current position, and the queued length is
                    // the size from the hook, not the number of bytes copied. Input larger than
                    // the remaining space raises BufferOverflowException, which the CodecException
                    // handler does not catch.
                    mBufferInfo.offset = codecInputBuff.position();
                    codecInputBuff.put(inputBuff);
                    omx.queueInputBuffer(inputIndex, mBufferInfo.offset, mBufferInfo.size, timeUs, mBufferInfo.flags);
                } else {
                    return MEDIA_CODEC_ERROR("getInputBuffer null");
                }
            } catch (CodecException e) {
                if (e.isTransient()) {
                    tryAgain = true;
                    continue;
                }
                return MEDIA_CODEC_ERROR(e);
            }
        } while (tryAgain && tryDequeueInputBuffer > 0);

        // dequeueInputBuffer failed.
        if (inputIndex < 0 || tryAgain) {
            // Reached when all 5 attempts ended without queueing the input.
            return MEDIA_CODEC_ERROR("null InputBuffer");
        }
        // Counted only once the input has actually been queued.
        ++mInputFrameNum;

        if (mInputFrameNum % 100 == 0) {
            Log.i(TAG, "Frame count: input" + mInputFrameNum + "; output " + mOutputFrameNum);
        }

        ByteBuffer codecOutputBuff;
        int outputIndex;
        // Each pass waits up to 0.1 s for one output buffer. Without a retry, only one pass runs;
        // retries are capped at 3 passes in total.
        boolean tryDequeueOutputBuffer = true;
        int outputCount = 0;
        int tryDequeueOutputBufferCount = 3;
        int oldLen = 0;
        do {
            tryDequeueOutputBuffer = false;
            --tryDequeueOutputBufferCount;
            try {
                mBufferInfo.flags = 0;
                outputIndex = omx.dequeueOutputBuffer(mBufferInfo, DEQUEUE_BUFFER_TIMEOUT_US);
            } catch (CodecException e) {
                if (e.isTransient()) {
                    tryDequeueOutputBuffer = true;
                    continue;
                }
                return MEDIA_CODEC_ERROR(e);
            }
            // A negative index is a status code. Buffers-changed, format-changed (which passes the
            // new format to the hook) and try-again-later each use up one pass; any other negative
            // value fails.
            if (outputIndex < 0 && !tryDequeueOutputBuffer) {
                switch (outputIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.i(TAG, "Output buffer changed ");
                        tryDequeueOutputBuffer = true;
                        continue;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.i(TAG, "Output format changed ");
                        onOutputFormatChanged(omx.getOutputFormat());
                        tryDequeueOutputBuffer = true;
                        continue;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        tryDequeueOutputBuffer = true;
                        continue;
                }
                return MEDIA_CODEC_ERROR("unknown index:" + outputIndex);
            } else {
                codecOutputBuff = omx.getOutputBuffer(outputIndex);
                if (null == codecOutputBuff) {
                    omx.releaseOutputBuffer(outputIndex, false);
                    return MEDIA_CODEC_ERROR("getOutputBuffer null");
                }

                // encoder: only count first output codec buffer.
                if (!isEncoder() || 0 == outputCount) {
                    ++mOutputFrameNum;
                }
                ByteBuffer resultBuff = onOutputBuffer(codecOutputBuff, mBufferInfo, outputCount);
                // Any of these cases allows exactly one more pass by setting the count to 1: the
                // first output since start, the hook setting the private flag
                // BUFFER_FLAG_TRY_AGAIN, or inputs leading outputs by more than 4. For example, 10
                // inputs against 5 outputs gives 5 > 4.
                do {
                    // first frame should callback.
                    if (mOutputFrameNum == 1) {
                        tryDequeueOutputBuffer = true;
                        tryDequeueOutputBufferCount = 1;
                        break;
                    }
                    if ((mBufferInfo.flags & BUFFER_FLAG_TRY_AGAIN) != 0) {
                        tryDequeueOutputBuffer = true;
                        tryDequeueOutputBufferCount = 1;
                        break;
                    }
                    if (mInputFrameNum - mOutputFrameNum > 4) {
                        tryDequeueOutputBuffer = true;
                        tryDequeueOutputBufferCount = 1;
                        break;
                    }
                } while (false);

                // A decoder delivers each buffer at once with keyFrame true. An encoder holds the
                // current buffer while another pass follows and first flushes the previously held
                // one with false. As a result, the last buffer delivered in a call is the only one
                // marked true.
                if (null != resultBuff && mBufferInfo.size > 0) {
                    if (!isEncoder()) {
                        codecDone(resultBuff, mBufferInfo.size, timeMS, true);
                    } else {
                        if (oldLen > 0) {
                            codecDone(mOutBuf, oldLen, timeMS, false);
                        }
                        oldLen = 0;
                        if (tryDequeueOutputBuffer) {
                            // deep copy, the codec buffer is released below
                            if (null == mOutBuf || mOutBuf.capacity() < resultBuff.capacity()) {
                                mOutBuf = ByteBuffer.allocateDirect(resultBuff.capacity());
                            }
                            oldLen = mBufferInfo.size;
                            mOutBuf.clear();
                            mOutBuf.put(resultBuff);
                        } else {
                            codecDone(resultBuff, mBufferInfo.size, timeMS, true);
                        }
                    }
                }
                // Every real output buffer is returned without rendering once its data has been
                // delivered or copied; configure was given no surface.
                omx.releaseOutputBuffer(outputIndex, false);
            }
            // Only real buffers reach this line; the continue on a status code or a transient
            // exception skips it.
            ++outputCount;
        } while (tryDequeueOutputBuffer && tryDequeueOutputBufferCount > 0);

        // From the fourth input onward, a call that got no output buffer fails, even though its
        // input was already queued. Example: mInputFrameNum 4 with outputCount 0 returns -1.
        if (mInputFrameNum >= 4 && 0 == outputCount)
            return MEDIA_CODEC_ERROR("null OutputBuffer. frame number: input " + mInputFrameNum + " output " + mOutputFrameNum);
        // Flushes the encoder output still held when the loop ended, marking it true.
        if (oldLen > 0)
            codecDone(mOutBuf, oldLen, timeMS, true);
        return MEDIA_CODEC_OK;
    }
}
