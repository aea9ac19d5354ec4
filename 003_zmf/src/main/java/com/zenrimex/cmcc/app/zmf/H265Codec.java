/*
 * Adapts H264Codec to H.265 by changing the MIME type, the key frame test on the NAL header and
 * the decoder csd, and adds a VPS alongside the SPS and PPS that the parent stores.
 */
package com.zenrimex.cmcc.app.zmf;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * H.265 encoder or decoder over MediaCodec. It differs from H.264 only in its type, its NAL unit
 * types and its csd.
 */
public class H265Codec extends H264Codec {
    /**
     * Held by reference until the next decoder reset, where it goes first in csd-0.
     */
    private byte[] mVps;

    public H265Codec() {
        super(MediaFormat.MIMETYPE_VIDEO_HEVC);
    }

    static boolean isSupported(boolean adaptive) {
        return isSupported(MediaFormat.MIMETYPE_VIDEO_HEVC, adaptive);
    }

    // VPS、SPS、PPS依次合并到csd-0
    @Override
    protected void setCsd(MediaFormat format) {
        ByteArrayOutputStream csd = new ByteArrayOutputStream();
        // Joined in the order VPS, SPS, PPS, each with its start code as given; a missing one is
        // skipped.
        for (byte[] nal : new byte[][] { mVps, mSps, mPps }) {
            if (null != nal)
                csd.write(nal, 0, nal.length);
        }
        // With none of the three set, no csd-0 is added; unlike H.264, there is never a csd-1.
        if (csd.size() > 0)
            format.setByteBuffer("csd-0", ByteBuffer.wrap(csd.toByteArray()));
    }

    // 首个NAL单元是VPS、SPS、PPS或IDR
    @Override
    protected boolean isKeyFrame(int nalHeader) {
        // The H.265 type sits in bits 1 to 6 of the first header byte: 0x26 >> 1 is 19, an IDR;
        // 0x40, 0x42 and 0x44 give 32, 33 and 34.
        int type = (nalHeader >> 1) & 0x3F;
        return type == 19 || type == 20 || (type >= 32 && type <= 34);
    }

    @Override
    protected int set(int what, byte[] data) {
        // Only the VPS is handled here; SPS and PPS go through H264Codec.set.
        if (what != PARAM_H265VPS)
            return super.set(what, data);
        mVps = data;
        return MEDIA_CODEC_OK;
    }
}
