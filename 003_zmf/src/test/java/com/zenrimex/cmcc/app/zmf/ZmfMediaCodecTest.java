/*
 * Drives ZmfMediaCodec, H264Codec and H265Codec through Robolectric's shadow MediaCodecList and
 * MediaCodec. Tests add codec infos, which register consults when accepting names, and decoders
 * that copy input to output. They then create a codec the way the engine does and read what it
 * hands back from Zmf.sOutputs. Names carry H264 or H265 between dots around arbitrary text, and a
 * name with neither is never taken.
 */
package com.zenrimex.cmcc.app.zmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class ZmfMediaCodecTest {

    /**
     * Each set has a four-byte start code; header 0x67 is type 7, an SPS, and 0x68 is type 8, a
     * PPS.
     */
    private static final byte[] SPS = { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1E };
    private static final byte[] PPS = { 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38, (byte) 0x80 };

    @Before
    public void setUp() {
        // sOutputs is static, so outputs from an earlier test are dropped.
        Zmf.sOutputs.clear();
    }

    /**
     * adaptive turns the AdaptivePlayback feature on or off; flexible YUV 4:2:0 is listed because
     * the encoder path configures with it.
     */
    private static void addCodecInfo(String name, String mime, boolean encoder, boolean adaptive) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setFeatureEnabled(CodecCapabilities.FEATURE_AdaptivePlayback, adaptive);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(encoder)
                        .setColorFormats(new int[] { CodecCapabilities.COLOR_FormatYUV420Flexible }).build())
                .build());
    }

    /** A copying decoder that keeps the format it is configured with in the returned holder. */
    private static MediaFormat[] addCopyingDecoder(String name) {
        // Filled when the codec is configured, so a test can read the csd after reset.
        MediaFormat[] configured = new MediaFormat[1];
        ShadowMediaCodec.addDecoder(name, new CodecConfig(512, 512, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Copies input unchanged, so each output must equal the frame enqueued.
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configured[0] = format;
            }
        }));
        return configured;
    }

    /** As the engine does: the class from the registry, its public constructor, then init. */
    private static ZmfMediaCodec create(String name, boolean isEncoder) throws Exception {
        // register is called with adaptive false; init hands over callback 7 and user data 8,
        // which come back in every output.
        ZmfMediaCodec.register(new String[] { name }, false);
        ZmfMediaCodec codec = (ZmfMediaCodec) Zmf.codecGetClass(name).getDeclaredConstructor().newInstance();
        assertEquals(0, codec.init(isEncoder, name, 7, 8));
        return codec;
    }

    @Test
    public void registerTakesTheH264AndH265NamesTheDeviceSupports() {
        addCodecInfo("c2.test.avc.encoder", "video/avc", true, false);
        ZmfMediaCodec.register(new String[] { "A.H264.B", "A.VP8.B", "A.H265.B" }, false);
        assertEquals(ZmfMediaCodec.class, Zmf.codecGetClass("A.H264.B"));
        assertNull(Zmf.codecGetClass("A.VP8.B"));
        assertNull(Zmf.codecGetClass("A.H265.B"));

        ZmfMediaCodec.deregister(new String[] { "A.H264.B" });
        assertNull(Zmf.codecGetClass("A.H264.B"));
    }

    @Test
    public void adaptiveCountsOnlyDecodersWithAdaptivePlayback() {
        addCodecInfo("c2.test.avc.encoder", "video/avc", true, false);
        addCodecInfo("c2.test.avc.decoder", "video/avc", false, false);
        addCodecInfo("c2.test.hevc.decoder", "video/hevc", false, true);
        ZmfMediaCodec.register(new String[] { "B.H264.C", "B.H265.C" }, true);
        assertNull(Zmf.codecGetClass("B.H264.C"));
        assertEquals(ZmfMediaCodec.class, Zmf.codecGetClass("B.H265.C"));
    }

    @Test
    public void h264EncoderHandsEachFrameBackToTheEngine() throws Exception {
        addCodecInfo("c2.test.avc.encoder", "video/avc", true, false);
        ZmfMediaCodec codec = create("A.H264.B", true);
        // reset returns 0 once the encoder is started with these values.
        assertEquals(0, codec.reset(Zmf.codecParametersPut(Map.of("width", 64, "height", 48, "bitrate", 200000, "frame-rate", 15))));
        // Only sets a flag; the first frame below carries the key frame request.
        assertEquals(0, codec.set(ZmfCodec.PARAM_KEYFRAME, 0));

        for (int i = 1; i <= 3; i++) {
            byte[] frame = ("frame " + i).getBytes();
            // Each enqueue delivers exactly one output before returning, and the third argument
            // comes back as timeMS.
            assertEquals(0, codec.enqueue(ByteBuffer.wrap(frame), 90 * i, i, true));
            Zmf.Output output = Zmf.sOutputs.poll();
            assertArrayEquals(frame, output.data);
            assertEquals(7, output.callback);
            assertEquals(8, output.userData);
            assertEquals(i, output.timeMS);
        }
        // No extra output is left behind.
        assertNull(Zmf.sOutputs.poll());

        // a value that the set lacks keeps the current one
        assertEquals(0, codec.reset(Zmf.codecParametersPut(Map.of("bitrate", 300000))));
        assertEquals(64, codec.get(ZmfCodec.PARAM_WIDTH));
        assertEquals(300000, codec.get(ZmfCodec.PARAM_BITRATE));
        assertEquals(0, codec.release());
    }

    @Test
    public void h264DecoderDecodesWithSpsAndPpsAsCsd() throws Exception {
        addCodecInfo("c2.test.avc.decoder", "video/avc", false, false);
        // Registered under the type, and the reset below names no codec.
        MediaFormat[] configured = addCopyingDecoder("video/avc");
        ZmfMediaCodec codec = create("A.H264.B", false);
        // Set before reset, since setCsd only reads them when the decoder is configured.
        assertEquals(0, codec.set(ZmfCodec.PARAM_H264SPS, SPS));
        assertEquals(0, codec.set(ZmfCodec.PARAM_H264PPS, PPS));
        assertEquals(0, codec.reset(Zmf.codecParametersPut(Map.of("width", 32, "height", 16))));

        byte[] idr = { 0, 0, 0, 1, 0x65, 1, 2, 3 };
        byte[] slice = { 0, 0, 1, 0x41, 4, 5 };
        // 0x65 is type 5 and gets the key frame flag; the slice's 0x41 is type 1 and does not, and
        // its three-byte start code is skipped the same way.
        assertEquals(0, codec.enqueue(ByteBuffer.wrap(idr), 90, 1, true));
        assertEquals(0, codec.enqueue(ByteBuffer.wrap(slice), 180, 2, true));
        // Each set goes into its own csd entry exactly as given, start code included.
        assertEquals(ByteBuffer.wrap(SPS), configured[0].getByteBuffer("csd-0"));
        assertEquals(ByteBuffer.wrap(PPS), configured[0].getByteBuffer("csd-1"));
        assertArrayEquals(idr, Zmf.sOutputs.poll().data);
        assertArrayEquals(slice, Zmf.sOutputs.poll().data);
        // only the IDR frame is flagged as a key frame
        assertEquals(1, ShadowLog.getLogsForTag("A.H264.BDEC").stream().filter(log -> "input keyframe.".equals(log.msg)).count());
    }

    @Test
    public void h265DecoderJoinsVpsSpsAndPpsInCsd0() throws Exception {
        addCodecInfo("c2.test.hevc.decoder", "video/hevc", false, false);
        // Registered under a name, which the reset's codec-name below also gives.
        MediaFormat[] configured = addCopyingDecoder("c2.test.hevc.decoder");
        ZmfMediaCodec codec = create("X.H265.Y", false);
        // Headers 0x40, 0x42 and 0x44 are types 32, 33 and 34.
        assertEquals(0, codec.set(ZmfCodec.PARAM_H265VPS, new byte[] { 0, 0, 0, 1, 0x40, 1 }));
        assertEquals(0, codec.set(ZmfCodec.PARAM_H265SPS, new byte[] { 0, 0, 0, 1, 0x42, 1 }));
        assertEquals(0, codec.set(ZmfCodec.PARAM_H265PPS, new byte[] { 0, 0, 0, 1, 0x44, 1 }));
        assertEquals(0, codec.reset(Zmf.codecParametersPut(Map.of("width", 32, "height", 16, "codec-name", "c2.test.hevc.decoder"))));

        // 0x26 is type 19, an IDR.
        byte[] idr = { 0, 0, 0, 1, 0x26, 1, 9 };
        assertEquals(0, codec.enqueue(ByteBuffer.wrap(idr), 90, 1, true));
        // All three sets are joined in one csd-0, in the order VPS, SPS, PPS.
        assertEquals(ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x40, 1, 0, 0, 0, 1, 0x42, 1, 0, 0, 0, 1, 0x44, 1 }),
                configured[0].getByteBuffer("csd-0"));
        assertArrayEquals(idr, Zmf.sOutputs.poll().data);
    }

    @Test
    public void enqueueBeforeResetAndOtherCodecNamesFail() throws Exception {
        addCodecInfo("c2.test.avc.encoder", "video/avc", true, false);
        ZmfMediaCodec codec = create("A.H264.B", true);
        // Before any reset there is no running codec, so enqueue fails with -1.
        assertEquals(-1, codec.enqueue(ByteBuffer.wrap(new byte[] { 1 }), 0, 0, true));
        // H264Codec does not handle PARAM_RTT, and the base class gives -1.
        assertEquals(-1, codec.set(ZmfCodec.PARAM_RTT, 100));
        // init rejects a name without H264 or H265 with -1.
        assertEquals(-1, new ZmfMediaCodec().init(true, "A.VP8.B", 0, 0));
    }
}
