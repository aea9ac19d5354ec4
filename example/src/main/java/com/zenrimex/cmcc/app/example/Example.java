/*
 * Drives the app's Java side of the native engines end to end under Robolectric. main hands the
 * command line to the single test through a system property. run then works through HTTP GET and
 * multipart POST, local addresses, the timer, a post from another thread, connectivity broadcasts,
 * the mdm.ini reader and the AVC and HEVC codecs, in that order. The shadow classes record what
 * reaches them in static queues and counters, and run reads these back after each step. Blocking
 * take calls wait for those records, and the main looper is idled first so that queued work has
 * already run.
 */
package com.zenrimex.cmcc.app.example;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;

import com.zenrimex.cmcc.app.avatar.ZpandHttp;
import com.zenrimex.cmcc.app.avatar.ZpandMod;
import com.zenrimex.cmcc.app.avatar.ZpandNet;
import com.zenrimex.cmcc.app.avatar.ZpandTimer;
import com.zenrimex.cmcc.app.lemon.MtcCli;
import com.zenrimex.cmcc.app.lemon.MtcCliHelper;
import com.zenrimex.cmcc.app.stubs.ShadowZpandHttp;
import com.zenrimex.cmcc.app.stubs.ShadowZpandMod;
import com.zenrimex.cmcc.app.stubs.ShadowZpandTimer;
import com.zenrimex.cmcc.app.zmf.Zmf;
import com.zenrimex.cmcc.app.zmf.ZmfMdm;
import com.zenrimex.cmcc.app.zmf.ZmfMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the native engines and the app that load these classes, under Robolectric: it calls each
 * entry point with the arguments URL FOLDER TEXT... and prints one line per result. The entry points
 * that the engines reach through JNI are called by reflection, as JNI does.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        // Robolectric loads this class anew in its sandbox, so the arguments travel as a property.
        System.setProperty("example.args", String.join("\n", args));
        // runClasses runs the test under RobolectricTestRunner in its own class loader and returns
        // when the test ends, with any failures collected rather than thrown.
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 1 whenever any failure was collected, so a calling script can check
        // the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * from pairs each value with its declared type, so a long or int parameter is matched exactly
     * rather than as a boxed object; the result is cast to whatever type the caller assigns it to.
     */
    private static <T> T callStatic(Class<?> owner, String method, ClassParameter<?>... params) {
        return ReflectionHelpers.callStaticMethod(owner, method, params);
    }

    /**
     * Same lookup as callStatic, but on one codec instance, with the Integer result unboxed to
     * int.
     */
    private static int callCodec(ZmfMediaCodec codec, String method, ClassParameter<?>... params) {
        return ReflectionHelpers.<Integer>callInstanceMethod(ZmfMediaCodec.class, codec, method, params);
    }

    /**
     * opened is the result of open, passed in so that GET and POST share this reporting. take has
     * no timeout, so it waits for as long as ShadowZpandHttp records no status; [1] picks the code
     * out of the {connId, code} pair.
     */
    private static String request(ZpandHttp http, boolean opened) throws InterruptedException {
        if (!opened) {
            return "the URL can't be parsed";
        }
        http.connect();
        return "status " + ShadowZpandHttp.sStatuses.take()[1] + ", body " + http.getBody();
    }

    /**
     * Adds one codec to ShadowMediaCodecList so that MediaCodecList can find it: for video/avc as
     * an encoder the name is video/avc.encoder, and its only colour format is YUV420 flexible.
     */
    private static void addCodecInfo(String mime, boolean encoder) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime + (encoder ? ".encoder" : ".decoder"))
                .setIsEncoder(encoder).setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(encoder).setColorFormats(new int[] { CodecCapabilities.COLOR_FormatYUV420Flexible }).build())
                .build());
    }

    /**
     * Looks up the class that ZmfMediaCodec.register stored under name, builds it with its
     * no-argument constructor and calls init with the fixed longs 1 and 2. codecGetClass gives
     * null for an unknown name, so getDeclaredConstructor then throws.
     */
    private static ZmfMediaCodec createCodec(String name, boolean isEncoder) throws Exception {
        ZmfMediaCodec codec = (ZmfMediaCodec) Zmf.codecGetClass(name).getDeclaredConstructor().newInstance();
        callCodec(codec, "init", from(boolean.class, isEncoder), from(String.class, name), from(long.class, 1L), from(long.class, 2L));
        return codec;
    }

    /**
     * The second argument is timeMS times 90, so the frame at argument index 3 goes in with 270
     * and 3; the closing true is passed for every frame.
     */
    private static int enqueue(ZmfMediaCodec codec, byte[] frame, long timeMS) {
        return callCodec(codec, "enqueue", from(ByteBuffer.class, ByteBuffer.wrap(frame)), from(long.class, timeMS * 90),
                from(long.class, timeMS), from(boolean.class, true));
    }

    @Test
    public void run() throws Exception {
        // Index 0 is the URL, 1 the folder that holds mdm.ini, and 2 onwards the texts sent
        // through each codec.
        String[] args = System.getProperty("example.args").split("\n");
        String url = args[0];
        String folder = args[1];
        Context context = RuntimeEnvironment.getApplication();
        Looper main = Looper.getMainLooper();

        ZpandHttp get = new ZpandHttp();
        System.out.println("GET " + url + ": " + request(get, get.open(1, url, url.startsWith("https"), false)));

        String[] headers = { "Content-Disposition: form-data; name=\"text\"\r\n\r\n",
                "Content-Disposition: form-data; name=\"file\"; filename=\"mdm.ini\"\r\n\r\n" };
        File ini = new File(folder, "mdm.ini");
        // The length counts two 7-character boundary lines, the 47-character text header, "hello"
        // (5), the 67-character file header, the file's bytes and the 7-character closing line:
        // 140 plus the file size, so a 100-byte mdm.ini gives 240. File.length is 0 for a missing
        // file.
        long length = 2 * "\r\n--b\r\n".length() + headers[0].length() + "hello".length() + headers[1].length() + ini.length()
                + "\r\n--b--".length();
        ZpandHttp post = new ZpandHttp();
        // Only a POST that opened gets headers and body parts; otherwise request reports an
        // unparsable URL without connecting.
        boolean opened = post.open(2, url, url.startsWith("https"), true);
        if (opened) {
            // The boundary b appears here, in setConfig and in the lines counted into length;
            // changing one means changing all three.
            post.setProperty("Content-Type", "multipart/form-data; boundary=b");
            post.setProperty("Content-Length", String.valueOf(length));
            post.setConfig("boundary", "b");
            post.setBody(headers[0], "hello", false);
            post.setBody(headers[1], ini.getPath(), true);
        }
        System.out.println("POST " + url + " (text and " + ini + "): " + request(post, opened));

        System.out.println("local IPv4 \"" + ZpandNet.getLocalIP(true) + "\", IPv6 \"" + ZpandNet.getLocalIP(false) + "\"");
        ZpandTimer.init(context, "example");
        System.out.println("ZpandTimer.init: doInit ran " + ShadowZpandTimer.sInits.get() + " time(s)");
        System.out.println("active net type " + callStatic(ZpandNet.class, "getActiveNetType", from(int.class, -1))
                + ", DNS servers " + callStatic(ZpandNet.class, "getDnsCnt")
                + ", first " + callStatic(ZpandNet.class, "getDnsIpAddr", from(int.class, 0)));

        callStatic(ZpandTimer.class, "start", from(long.class, 100L));
        // idleFor moves the paused main looper's clock by 100 ms, so anything posted with a delay
        // of up to 100 ms runs now.
        shadowOf(main).idleFor(Duration.ofMillis(100));
        callStatic(ZpandTimer.class, "start", from(long.class, 10000L));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The 10000 ms start is not waited out: the shadow AlarmManager's next alarm is fired at
        // once, and idle then runs whatever is queued on the main looper.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(main).idle();
        System.out.println("start(100), start(10000) with its alarm fired: active ran " + ShadowZpandTimer.sActives.get() + " time(s)");
        callStatic(ZpandTimer.class, "stop");
        ZpandTimer.destroy();
        System.out.println("stop, destroy: " + alarms.getScheduledAlarms().size() + " alarm(s) left, doDestroy ran "
                + ShadowZpandTimer.sDestroys.get() + " time(s)");

        Thread worker = new Thread(() -> callStatic(ZpandMod.class, "postDrv"), "worker");
        worker.start();
        // Joining before idle makes sure postDrv has finished on the worker, so anything it queued
        // on the main looper is there when idle drains it; take then waits for driveMsg's record.
        worker.join();
        shadowOf(main).idle();
        System.out.println("postDrv from thread " + worker.getName() + ": driveMsg ran on thread "
                + ShadowZpandMod.sDriveMsgThreads.take().getName());

        MtcCliHelper.initialize(context, "example");
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, State.CONNECTED));
        // Robolectric delivers the broadcast through the main looper, so sLastNetType is read only
        // after idle.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(main).idle();
        // Saved here because the second broadcast, sent with no active network, overwrites the
        // same static field.
        int connected = MtcCli.sLastNetType;
        connectivity.setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(main).idle();
        System.out.println("MtcCli got " + connected + " with Wi-Fi connected, " + MtcCli.sLastNetType + " when disconnected");

        ZmfMdm.loadFile(folder);
        System.out.println("mdm.ini: version " + ZmfMdm.getVersion() + ", audio mode " + ZmfMdm.getAudioMode() + ", input "
                + ZmfMdm.getAudioInput() + ", output " + ZmfMdm.getAudioOutput() + ", max volume " + ZmfMdm.getVolumeMaxLevel()
                + ", AEC mode " + ZmfMdm.getAecMode());

        for (String mime : new String[] { MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC }) {
            addCodecInfo(mime, true);
            addCodecInfo(mime, false);
        }
        String[] names = { "Example.H264.Codec", "Example.H265.Codec" };
        ZmfMediaCodec.register(names, false);
        // The values are Integer objects, since codecParametersGetInt returns 0 for anything else;
        // every encoder and decoder reset below shares this one handle.
        long config = Zmf.codecParametersPut(Map.of("width", 320, "height", 240, "bitrate", 256000, "frame-rate", 15));
        for (String name : names) {
            ZmfMediaCodec encoder = createCodec(name, true);
            ZmfMediaCodec decoder = createCodec(name, false);
            callCodec(encoder, "reset", from(long.class, config));
            callCodec(decoder, "reset", from(long.class, config));
            for (int i = 2; i < args.length; i++) {
                // Each enqueue must leave exactly one output in Zmf.sOutputs. The encoder's output
                // is polled here and fed to the decoder, whose output is polled next, so an extra
                // or missing output shifts every later pair. The index i doubles as the time, so
                // args[2] goes in at 2 ms.
                int encoded = enqueue(encoder, args[i].getBytes(), i);
                byte[] frame = Zmf.sOutputs.poll().data;
                int decoded = enqueue(decoder, frame, i);
                System.out.println(name + ": \"" + args[i] + "\" encoded (" + encoded + ") to " + frame.length + " bytes, decoded ("
                        + decoded + ") to \"" + new String(Zmf.sOutputs.poll().data) + "\"");
            }
            // Both codecs are released before the next name's pair is created; the parameter
            // handle stays stored in Zmf.
            callCodec(encoder, "release");
            callCodec(decoder, "release");
        }
    }
}
