package com.ixnotec.nmsp.client.sdk.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The NMSP end-pointer through its native stand-in, fed 20 ms blocks of silence, a tone and
 * silence again.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeElvisImplTest {

    @Test
    public void reportsSilenceSpeechAndEndOfSpeech() {
        NativeElvisImpl elvis = new NativeElvisImpl(16000);
        // Later feeds only give meaningful statuses if this setup succeeds.
        assertTrue(elvis.endpointingMode(0));

        assertEquals(NativeElvisImpl.SILENCE, feed(elvis, 0, 300));
        // 60 ms of tone is too short to count as speech.
        assertEquals(NativeElvisImpl.SILENCE, feed(elvis, 8000, 60));
        assertEquals(NativeElvisImpl.SPEECH, feed(elvis, 8000, 400));
        // 300 ms of trailing silence does not yet end the speech. A further 300 ms does.
        assertEquals(NativeElvisImpl.SPEECH, feed(elvis, 0, 300));
        assertEquals(NativeElvisImpl.SPEECH_ENDED, feed(elvis, 0, 300));

        assertTrue(elvis.finishEndpointing());
        elvis.destroyElvis();
    }

    /** Feeds ms milliseconds of a 440 Hz tone of the given amplitude in 20 ms blocks; returns the last status. */
    private static int feed(NativeElvisImpl elvis, int amplitude, int ms) {
        int status = -1;
        for (int block = 0; block < ms / 20; block++) {
            short[] audio = new short[320];
            for (int i = 0; i < audio.length; i++) {
                audio[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * (block * 320 + i) / 16000.0));
            }
            status = elvis.processEndpointingAudio(audio);
        }
        return status;
    }
}
