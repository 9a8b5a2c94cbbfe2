package com.ixnotec.dragon.toolkit.nvsl;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaker enrollment and identification through the native stand-in, which compares the
 * frequency content of the voices.
 */
@RunWith(RobolectricTestRunner.class)
public class NVSLIdentifierTest {
    private FileManager _fileManager;
    private NVSLIdentifier _identifier;
    private final List<Object> _events = new ArrayList<Object>();

    @Before
    public void setUp() {
        _fileManager = Factory.createFileManager(Factory.createNMTContext(RuntimeEnvironment.getApplication()), ".dat",
                null, "nvsl");
        _identifier = NVSLIdentifier.createNVSLIdentifier(_fileManager);
    }

    @After
    public void tearDown() {
        _identifier.release();
    }

    @Test
    public void identifiesTheEnrolledSpeakerOfAGroup() {
        initialize(new NVSLConfig("model"));
        _identifier.createGroup("family", new NVSLIdentifier.GroupListener() {
            public void onDone(NVSLGroup group, boolean succeeded) { _events.add(group); }
        });
        waitFor(() -> _events.size() == 2);
        NVSLGroup family = (NVSLGroup) _events.get(1);

        enroll(family.createSpeaker("ann").createVoiceprint("home"), 250);
        enroll(family.createSpeaker("bob").createVoiceprint("home"), 2000);

        _identifier.startIdentification(voice(260, 1500), family, null, new NVSLIdentifier.ResultListener() {
            public void onResult(NVSLResult result) { _events.add(result); }
            public void onError(NVSLError error) { _events.add(error); }
        });
        // A partial result comes after each second of audio, then the final one.
        waitFor(() -> _events.get(_events.size() - 1) instanceof NVSLResult
                && ((NVSLResult) _events.get(_events.size() - 1)).isFinal());
        assertEquals(6, _events.size());
        NVSLResult result = (NVSLResult) _events.get(5);
        List<NVSLResult.IdentEntry> entries = result.getSpeakers().get(0).getIdentEntries();
        assertEquals(2, entries.size());
        assertEquals("ann_home", entries.get(0).voiceId);
        assertTrue(entries.get(0).rawScore > entries.get(1).rawScore);
    }

    @Test
    public void detectsTheLanguageOfTheConfiguredListThatFitsTheVoice() {
        initialize(new NVSLConfig("model", "en,fr,de"));
        // 1000 Hz gives 0.125 zero crossings per sample, the middle of the three languages.
        _identifier.startLanguageDetection(voice(1000, 1000), null, new NVSLIdentifier.ResultListener() {
            public void onResult(NVSLResult result) { _events.add(result); }
            public void onError(NVSLError error) { _events.add(error); }
        });
        waitFor(() -> _events.size() == 2);
        List<NVSLResult.Language> languages = ((NVSLResult) _events.get(1)).getLanguages();
        assertEquals(3, languages.size());
        assertEquals("fr", languages.get(0).langCode);
    }

    private void initialize(NVSLConfig config) {
        _identifier.initialize(config, new NVSLIdentifier.InitializeListener() {
            public void onLoaded(NVSLIdentifier identifier, boolean succeeded) { _events.add(succeeded); }
        });
        waitFor(() -> _events.size() == 1);
        assertEquals(Boolean.TRUE, _events.get(0));
    }

    private void enroll(NVSLVoiceprint voiceprint, int hz) {
        final int before = _events.size();
        _identifier.startEnrollment(voice(hz, 1500), voiceprint, new NVSLIdentifier.SignalListener() {
            public void onUpdate(NVSLAudioInfo info) { }
        }, new NVSLIdentifier.EnrollmentListener() {
            public void onComplete() { _events.add("enrolled"); }
            public void onError(NVSLError error) { _events.add(error); }
        });
        waitFor(() -> _events.size() == before + 1);
        assertEquals("enrolled", _events.get(before));
        assertTrue(_fileManager.exists(voiceprint.getVpFileName()));
    }

    /** A started source of a tone at the given frequency, 16 kHz. */
    private static BurstFileRecorderSource voice(int hz, int ms) {
        byte[] b = new byte[16 * ms * 2];
        for (int i = 0; i < b.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 16000.0));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        BurstFileRecorderSource source = new BurstFileRecorderSource(AudioType.PCM_16k, new ByteArrayInputStream(b));
        source.startRecording();
        return source;
    }

}
