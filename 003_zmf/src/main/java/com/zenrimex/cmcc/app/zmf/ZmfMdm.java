/*
 * Parses an INI-style mdm.ini into a static map of section name to key/value pairs, then picks the
 * section that the audio getters read. The choice is "Mmp Remote" if its mmp.version is non-zero,
 * else "Mmp Local", else "Mmp TOP10". Getters fall back to their default when the section or key
 * is missing, and turn the stored strings into Android audio constants or stream and source names.
 * All state is static and shared, and load adds to the existing entries without clearing them, so
 * repeated loads accumulate.
 */
package com.zenrimex.cmcc.app.zmf;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ZmfMdm {
    /**
     * _section matches a whole header line such as "[Mmp Local]" with surrounding spaces, and
     * group 1 is the name. _keyValue splits at the first '=', so the value keeps any later '=' and
     * the key may be empty.
     */
    private static Pattern _section = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
    private static Pattern _keyValue = Pattern.compile("\\s*([^=]*)=(.*)");
    private static Map<String, Map<String, String>> _entries = new HashMap<String, Map<String, String>>();
    private static String _group = "Mmp Remote";

    public static void loadFile(String path) {
        try {
            // Opens mdm.ini inside the directory path. A missing file or a read error is only
            // printed, which leaves the entries and _group unchanged.
            FileReader reader = new FileReader(new File(path, "/mdm.ini"));
            try {
                load(reader);
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void load(Reader reader) throws IOException {
        BufferedReader buff = new BufferedReader(reader);
        String line = null;
        String section = null;
        boolean top10 = false;

        while((line = buff.readLine()) != null) {
            Matcher m = _section.matcher(line);
            if (m.matches()) {
                section = m.group(1).trim();
                if (section.equals("Mmp TOP10")) {
                    top10 = true;
                    continue;
                }
                // once the TOP10 section appeared, all later entries belong to it
                if (top10) {
                    section = "Mmp TOP10";
                }
                continue;
            }
            // Lines before the first header, and lines with no '=', are ignored.
            if (section != null) {
                m = _keyValue.matcher(line);
                if (m.matches()) {
                    String key = m.group(1).trim();
                    String value = m.group(2).trim();
                    Map<String, String> kv = _entries.get(section);
                    if (kv == null) {
                        kv = new HashMap<String, String>();
                        _entries.put(section, kv);
                    }
                    // A repeated key in the same section keeps the last value read.
                    kv.put(key, value);
                }
            }
        }

        // Example: with no "Mmp Remote" section and "mmp.version=3" under "Mmp Local", the first
        // lookup returns the default 0 and the second returns 3, so _group becomes "Mmp Local". A
        // non-numeric version makes getInt throw out of load.
        _group = "Mmp Remote";
        if (getInt(_group, "mmp.version", 0) == 0) {
            _group = "Mmp Local";
            if (getInt(_group, "mmp.version", 0) == 0) {
                _group = "Mmp TOP10";
            }
        }
    }

    /**
     * Always reads "Mmp Remote", whatever _group was chosen.
     */
    public static int getVersion() {
        return getInt("Mmp Remote", "mmp.version", 0);
    }

    /////////////////////////////////// Audio ////////////////////////////////
    public static int getAudioMode() {
        // Only the exact value "VoIP" selects MODE_IN_COMMUNICATION; anything else, including the
        // default "Normal", gives MODE_NORMAL.
        String str = getString(_group, "mmp.android.audio.mode", "Normal");
        if (str.equals("VoIP"))
            return AudioManager.MODE_IN_COMMUNICATION;
        return AudioManager.MODE_NORMAL;
    }

    public static String getAudioInput() {
        // Despite the method name, this reads the playback key and returns a stream name as a
        // string: "MUSIC" gives STREAM_MUSIC, "VoIP" gives STREAM_VOICE_CALL, and any other value
        // gives STREAM_SYSTEM.
        String str = getString(_group, "mmp.audio.play.mode", "SYS");
        String stm = "STREAM_SYSTEM";
        do {
            if (str.equals("MUSIC")) {
                stm = "STREAM_MUSIC";
                break;
            }
            if (str.equals("VoIP")) {
                stm = "STREAM_VOICE_CALL";
                break;
            }
            break;
        } while(false);
        return stm;
    }

    public static String getAudioOutput() {
        // Reads the record key: "VoIP" gives "VOICE_COMMUNICATION", and any other value gives
        // "MIC".
        String str = getString(_group, "mmp.audio.rec.mode", "SYS");
        String input = "MIC";
        do {
            if (str.equals("VoIP")) {
                input = "VOICE_COMMUNICATION";
                break;
            }
            break;
        } while(false);
        return input;
    }

    public static int getVolumeMaxLevel() {
        return getInt(_group, "mmp.speaker.volume.max", 100);
    }

    /**
     * Returns 1 for "OS", which is also the default, and 0 for any other value.
     */
    public static int getAecMode() {
        String mode = getString(_group, "mmp.aec.mode", "OS");
        if (mode.equals("OS"))
            return 1;
        return 0;
    }

    private static String getString(String group, String key, String defval) {
        Map<String, String> kv = _entries.get(group);
        if (kv == null)
            return defval;
        String value = kv.get(key);
        if (value == null)
            return defval;
        return value;
    }

    /**
     * Integer.parseInt throws NumberFormatException on a non-numeric value; an entry written as
     * "key=" stores "" and throws as well.
     */
    private static int getInt(String group, String key, int defval) {
        Map<String, String> kv = _entries.get(group);
        if (kv == null)
            return defval;
        String value = kv.get(key);
        if (value == null)
            return defval;
        return Integer.parseInt(value);
    }

    /**
     * getFloat and getDouble fall back to defval only when the whole section is absent; otherwise
     * they parse whatever the key maps to.
     */
    private static float getFloat(String group, String key, float defval) {
        Map<String, String> kv = _entries.get(group);
        if (kv == null)
            return defval;
        return Float.parseFloat(kv.get(key));
    }

    private static double getDouble(String group, String key, double defval) {
        Map<String, String> kv = _entries.get(group);
        if (kv == null)
            return defval;
        return Double.parseDouble(kv.get(key));
    }
}
