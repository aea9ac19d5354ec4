/*
 * codecRegister and codecParametersPut fill static maps that only codecDeregister ever shrinks,
 * while outputs wait in sOutputs until a reader polls them.
 */
package com.zenrimex.cmcc.app.zmf;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the media engine's Zmf, which is not to be had. It keeps the codec classes
 * registered by name, the parameter sets that the host stores under a handle, and the output that
 * codecs hand back, for the host to read.
 */
public class Zmf {

    /** One output handed to codecDoCallback. */
    public static final class Output {
        public final long callback;
        public final long userData;
        public final byte[] data;
        public final long timeMS;
        public final boolean keyFrame;

        Output(long callback, long userData, byte[] data, long timeMS, boolean keyFrame) {
            this.callback = callback;
            this.userData = userData;
            this.data = data;
            this.timeMS = timeMS;
            this.keyFrame = keyFrame;
        }
    }

    /** Outputs in the order the codecs handed them back. */
    public static final Queue<Output> sOutputs = new ConcurrentLinkedQueue<Output>();

    private static final Map<String, Class<?>> sCodecs = new ConcurrentHashMap<String, Class<?>>();
    private static final Map<Long, Map<String, Object>> sParameters = new ConcurrentHashMap<Long, Map<String, Object>>();
    /**
     * Starts at 1, so handles run 1, 2, 3 and 0 never names a stored set.
     */
    private static final AtomicLong sNextConfig = new AtomicLong(1);

    public static void codecRegister(String name, Class<?> codec) {
        sCodecs.put(name, codec);
    }

    /** Returns null when the name is not registered. */
    public static Class<?> codecGetClass(String name) {
        return sCodecs.get(name);
    }

    public static void codecDeregister(String name) {
        sCodecs.remove(name);
    }

    /** Stores a parameter set and returns the handle that the engine hands to a codec's reset. */
    public static long codecParametersPut(Map<String, Object> parameters) {
        long config = sNextConfig.getAndIncrement();
        sParameters.put(config, parameters);
        return config;
    }

    /** Returns 0 when the set has no integer under the key. */
    public static int codecParametersGetInt(long config, String key) {
        Object value = codecParametersGet(config, key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** Returns null when the set has no string under the key. */
    public static String codecParametersGetString(long config, String key) {
        Object value = codecParametersGet(config, key);
        return value instanceof String ? (String) value : null;
    }

    private static Object codecParametersGet(long config, String key) {
        Map<String, Object> parameters = sParameters.get(config);
        return parameters == null ? null : parameters.get(key);
    }

    /**
     * Copies len bytes from the start of the buffer, where the engine reads a direct buffer's
     * address, whatever its position.
     */
    public static void codecDoCallback(long callback, long userData, ByteBuffer buff, int len, long timeMS, boolean keyFrame) {
        byte[] data = new byte[len];
        buff.get(0, data);
        sOutputs.add(new Output(callback, userData, data, timeMS, keyFrame));
    }
}
