/*
 * Checks how ZmfMdm reads a profile of [group] headers and key=value lines, either from mdm.ini in
 * a directory or from a Reader. It also checks which group the getters read from and how values
 * map to audio constants. The profile lives in a static map that every load merges into, so each
 * test empties it by reflection first.
 */
package com.zenrimex.cmcc.app.zmf;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZmfMdmTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // The profile is merged into across loads; each test starts from an empty one.
    @Before
    public void setUp() throws Exception {
        // _entries is private and static, so it is reached by reflection.
        Field entries = ZmfMdm.class.getDeclaredField("_entries");
        entries.setAccessible(true);
        ((Map<?, ?>) entries.get(null)).clear();
    }

    @Test
    public void loadFileChoosesTheGroupAndReadsItsValues() throws Exception {
        Files.writeString(new File(folder.getRoot(), "mdm.ini").toPath(), "[Mmp Remote]\n"
                + "mmp.version=0\n"
                + "mmp.speaker.volume.max=10\n"
                + "[Mmp Local]\n"
                + "mmp.version=3\n"
                + "mmp.android.audio.mode=VoIP\n"
                + "mmp.audio.play.mode=MUSIC\n"
                + "mmp.audio.rec.mode=VoIP\n"
                + "mmp.speaker.volume.max=80\n"
                + "mmp.aec.mode=SW\n"
                + "[Mmp TOP10]\n"
                + "mmp.speaker.volume.max=30\n");
        // loadFile takes the directory and reads the mdm.ini inside it.
        ZmfMdm.loadFile(folder.getRoot().getPath());
        // Remote's version of 0 sends the lookups to Local, whose values follow; getVersion still
        // reports 0 here, not Local's 3.
        assertEquals(0, ZmfMdm.getVersion());
        // VoIP maps to MODE_IN_COMMUNICATION, play mode MUSIC to STREAM_MUSIC through
        // getAudioInput, rec mode VoIP to VOICE_COMMUNICATION through getAudioOutput, and SW aec
        // to 0.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, ZmfMdm.getAudioMode());
        assertEquals("STREAM_MUSIC", ZmfMdm.getAudioInput());
        assertEquals("VOICE_COMMUNICATION", ZmfMdm.getAudioOutput());
        assertEquals(80, ZmfMdm.getVolumeMaxLevel());
        assertEquals(0, ZmfMdm.getAecMode());
    }

    @Test
    public void groupFallsBackFromRemoteToLocalToTop10() throws Exception {
        // The loads build on each other: once a group with a version is present it takes over, so
        // the volume goes 10 with TOP10, then 20 with Local, then 30 with Remote.
        ZmfMdm.load(new StringReader("[Mmp TOP10]\nmmp.speaker.volume.max=10\n"));
        assertEquals(10, ZmfMdm.getVolumeMaxLevel());
        ZmfMdm.load(new StringReader("[Mmp Local]\nmmp.version=1\nmmp.speaker.volume.max=20\n"));
        assertEquals(20, ZmfMdm.getVolumeMaxLevel());
        ZmfMdm.load(new StringReader("[Mmp Remote]\nmmp.version=2\nmmp.speaker.volume.max=30\n"));
        assertEquals(30, ZmfMdm.getVolumeMaxLevel());
        assertEquals(2, ZmfMdm.getVersion());
    }

    @Test
    public void parseRulesAndAMissingFileKeepingTheProfile() throws Exception {
        // a key before any header is ignored, "a=b=c" has value "b=c", and headers after TOP10
        // are renamed to it, so this Remote version lands in TOP10
        ZmfMdm.load(new StringReader("mmp.speaker.volume.max=5\n"
                + "[Mmp TOP10]\n"
                + "mmp.aec.mode=OS=1\n"
                + "[Mmp Remote]\n"
                + "mmp.version=4\n"
                + "mmp.audio.play.mode=VoIP\n"));
        // Remote's version landed in TOP10, so getVersion stays 0. The volume falls back to 100
        // because the only value was before any header, and the aec value "OS=1" gives 0.
        assertEquals(0, ZmfMdm.getVersion());
        assertEquals(100, ZmfMdm.getVolumeMaxLevel());
        assertEquals(0, ZmfMdm.getAecMode());
        assertEquals("STREAM_VOICE_CALL", ZmfMdm.getAudioInput());

        // The new folder has no mdm.ini, and the profile from the load above stays as it was.
        ZmfMdm.loadFile(folder.newFolder().getPath());
        assertEquals(0, ZmfMdm.getAecMode());
        assertEquals("STREAM_VOICE_CALL", ZmfMdm.getAudioInput());
    }
}
