/*
 * Implements H.264 encoding and decoding on MediaCodec through ZmfMediaCodec's hooks.
 * resetMediaCodec builds and starts the codec, onInputBuffer and onOutputBuffer adjust each buffer
 * and its flags, and the set and get overloads store and report parameters. Values from set and
 * from a reset's config stay in fields until the next reset. The exceptions are key frame requests
 * and bitrate changes, which flags carry to the next encoder input. H265Codec reuses all of this
 * and overrides only the type, the csd and the key frame test.
 */
package com.zenrimex.cmcc.app.zmf;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;

import java.nio.ByteBuffer;

/**
 * H.264 encoder or decoder over MediaCodec, created by ZmfMediaCodec.init. Width, height, bitrate
 * and frame rate set between resets take effect at the next reset; a bitrate also goes to a
 * running encoder with the next frame.
 */
public class H264Codec extends ZmfMediaCodec {
    // 编码器关键帧间隔，单位秒
    private static final int I_FRAME_INTERVAL = 1;

    /**
     * The MIME type given to createVideoFormat, fixed per instance.
     */
    private final String mMime;
    private int mWidth;
    private int mHeight;
    private int mBitrate;
    private int mFramerate;
    /**
     * Set by PARAM_BITRATE and cleared by the next encoder input that sends the bitrate, so each
     * change reaches the codec once.
     */
    private boolean mBitrateChanged = false;
    /**
     * One-shot: the next encoder input is flagged as a key frame, then the request is cleared.
     */
    private boolean mKeyFrameRequested = false;
    // 解码器的参数集，带起始码
    protected byte[] mSps;
    /**
     * Kept by reference and read only by setCsd when a decoder is reset.
     */
    protected byte[] mPps;

    public H264Codec() {
        this(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    protected H264Codec(String mime) {
        super(null);
        mMime = mime;
    }

    /**
     * Fixes the type to AVC.
     */
    static boolean isSupported(boolean adaptive) {
        return isSupported(MediaFormat.MIMETYPE_VIDEO_AVC, adaptive);
    }

    /**
     * True when a regular codec handles the type. With adaptive, only a decoder with adaptive
     * playback counts.
     */
    protected static boolean isSupported(String mime, boolean adaptive) {
        // && binds tighter than ||, so the test reads "not adaptive, or a decoder with adaptive
        // playback"; with adaptive an encoder never counts. Types match without regard to case.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime) && (!adaptive || !info.isEncoder()
                        && info.getCapabilitiesForType(type).isFeatureSupported(CodecCapabilities.FEATURE_AdaptivePlayback)))
                    return true;
            }
        }
        return false;
    }

    // 参数集中没有的值保持当前值
    private int configGetInt(long config, String key, int current) {
        // 0 or less counts as absent; a reset with only bitrate 300000 keeps width 64 and sets the
        // bitrate to 300000.
        int value = configGetInt(config, key);
        return value > 0 ? value : current;
    }

    @Override
    protected int resetMediaCodec(long config) {
        // Merged before the codec is stopped, so the new format and later get calls use the merged
        // values.
        mWidth = configGetInt(config, MediaFormat.KEY_WIDTH, mWidth);
        mHeight = configGetInt(config, MediaFormat.KEY_HEIGHT, mHeight);
        mBitrate = configGetInt(config, MediaFormat.KEY_BIT_RATE, mBitrate);
        mFramerate = configGetInt(config, MediaFormat.KEY_FRAME_RATE, mFramerate);
        // Any running codec is stopped before a new one starts with the new format.
        stopMediaCodec();

        MediaFormat format = MediaFormat.createVideoFormat(mMime, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFramerate);
        // Optional; without it the format names no codec.
        String codecName = configGetString(config, KEY_CODEC_NAME);
        if (null != codecName)
            format.setString(KEY_CODEC_NAME, codecName);
        if (!isEncoder()) {
            // A decoder gets the stored parameter sets as csd and no configure flags.
            setCsd(format);
            return startMediaCodec(format, 0);
        }
        // An encoder takes flexible YUV 4:2:0 input and is asked for a key frame every
        // I_FRAME_INTERVAL seconds.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        return startMediaCodec(format, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    // 解码器的参数集：SPS放在csd-0，PPS放在csd-1
    protected void setCsd(MediaFormat format) {
        // A parameter set that was never given is left out, so the format has no csd key for it.
        if (null != mSps)
            format.setByteBuffer("csd-0", ByteBuffer.wrap(mSps));
        if (null != mPps)
            format.setByteBuffer("csd-1", ByteBuffer.wrap(mPps));
    }

    // 首个NAL单元是SPS、PPS或IDR
    protected boolean isKeyFrame(int nalHeader) {
        // nal_unit_type is the low five bits of the header byte: 0x65 gives 5 and 0x67 gives 7,
        // both key; 0x41 gives 1, not key.
        int type = nalHeader & 0x1F;
        return type == 5 || type == 7 || type == 8;
    }

    @Override
    protected ByteBuffer onInputBuffer(ByteBuffer buff, BufferInfo bufferInfo, MediaCodec omx) {
        // The whole remaining buffer is submitted as one input.
        bufferInfo.size = buff.remaining();
        if (!isEncoder()) {
            // skip the zeros of the start code, then its 1
            int pos = buff.position();
            while (pos < buff.limit() - 2 && buff.get(pos) == 0)
                ++pos;
            if (isKeyFrame(buff.get(pos + 1)))
                bufferInfo.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            return buff;
        }
        // Only the encoder path reaches here; decoders ignore key frame requests and bitrate
        // changes.
        if (mKeyFrameRequested) {
            mKeyFrameRequested = false;
            bufferInfo.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }
        if (mBitrateChanged) {
            mBitrateChanged = false;
            // setParameters changes the running encoder's bitrate without a reset.
            Bundle params = new Bundle(1);
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, mBitrate);
            omx.setParameters(params);
        }
        return buff;
    }

    @Override
    protected ByteBuffer onOutputBuffer(ByteBuffer buff, BufferInfo bufferInfo, int index) {
        // the frame after the codec config comes in the same call
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
            bufferInfo.flags |= BUFFER_FLAG_TRY_AGAIN;
        // The limit is set first because a position may not exceed the limit; slice then returns
        // just the bytes from offset to offset + size, starting at 0.
        buff.limit(bufferInfo.offset + bufferInfo.size).position(bufferInfo.offset);
        return buff.slice();
    }

    @Override
    protected void onOutputFormatChanged(MediaFormat omf) {
        // A decoder takes its size from the stream's output format, so get reports the decoded
        // size; an encoder keeps the configured size.
        if (!isEncoder()) {
            mWidth = omf.getInteger(MediaFormat.KEY_WIDTH);
            mHeight = omf.getInteger(MediaFormat.KEY_HEIGHT);
        }
    }

    @Override
    protected int set(int what, int arg1) {
        // Only key frame and bitrate act on a running encoder; frame rate, width and height wait
        // for the next reset.
        switch (what) {
            case PARAM_KEYFRAME:
                mKeyFrameRequested = true;
                return MEDIA_CODEC_OK;
            case PARAM_BITRATE:
                mBitrate = arg1;
                mBitrateChanged = true;
                return MEDIA_CODEC_OK;
            case PARAM_FRAMERATE:
                mFramerate = arg1;
                return MEDIA_CODEC_OK;
            case PARAM_WIDTH:
                mWidth = arg1;
                return MEDIA_CODEC_OK;
            case PARAM_HEIGHT:
                mHeight = arg1;
                return MEDIA_CODEC_OK;
        }
        // Anything else is left to the base class; PARAM_RTT, for one, gives -1 there.
        return super.set(what, arg1);
    }

    @Override
    protected int set(int what, byte[] data) {
        // SPS and PPS are held until the next decoder reset; other byte parameters go to the base
        // class.
        if (what == PARAM_H264SPS)
            mSps = data;
        else if (what == PARAM_H264PPS)
            mPps = data;
        else
            return super.set(what, data);
        return MEDIA_CODEC_OK;
    }

    @Override
    protected int get(int what) {
        // Only the four values this class keeps are answered here.
        switch (what) {
            case PARAM_BITRATE:
                return mBitrate;
            case PARAM_FRAMERATE:
                return mFramerate;
            case PARAM_WIDTH:
                return mWidth;
            case PARAM_HEIGHT:
                return mHeight;
        }
        return super.get(what);
    }
}
