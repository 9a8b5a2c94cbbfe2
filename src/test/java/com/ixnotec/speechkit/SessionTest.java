/*
 * Runs Session under Robolectric through speech synthesis into the AudioPlayer, recovery of
 * playback after a stopped or missing Audio, recognition of PCM files read from URIs, earcon order
 * around a recording, and a service recognition returning interpretation and response JSON. Each
 * test connects its own session, collects listener callbacks into a list, polls with waitFor and
 * releases the session at the end. Audio files hold raw samples at 16 kHz and are wrapped with a
 * signed 16-bit mono PcmFormat; playback is measured by summing the bytes ShadowAudioTrack
 * reports.
 */
package com.ixnotec.speechkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.ixnotec.dragon.toolkit.speechkit.SpeechKitTest.tone;
import static com.ixnotec.dragon.toolkit.speechkit.SpeechKitTest.toBytes;
import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;

import android.app.Application;
import android.net.Uri;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The session talks to the NMSP stand-in: it hears a tone as its pitch in Hz and speaks each
 * character as 80 ms of audio.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Application _app = RuntimeEnvironment.getApplication();

    /**
     * Each test opens a fresh session with the same URI and key and releases it before it ends.
     */
    private Session connect() {
        return Session.Factory.session(_app, Uri.parse("nmsp://SpeechKitTest@localhost:4443"), "0a1b2c3d4e5f6789");
    }

    @Test
    public void speaksTextIntoAudioThatThePlayerPlays() {
        Session session = connect();
        final List<Object> events = new ArrayList<Object>();
        // The player listener is set before speakString, so the begin and finish of playback are
        // both recorded.
        session.getAudioPlayer().setListener(new AudioPlayer.Listener() {
            public void onBeginPlaying(AudioPlayer player, Audio audio) { events.add("begin"); }
            public void onFinishedPlaying(AudioPlayer player, Audio audio) { events.add(audio); }
        });
        final List<Audio> audios = new ArrayList<Audio>();
        session.speakString("Hello", new Transaction.Options(), new Transaction.Listener() {
            public void onAudio(Transaction t, Audio audio) { audios.add(audio); }
            public void onSuccess(Transaction t, String suggestion) { events.add("success"); }
            public void onError(Transaction t, String suggestion, TransactionException e) { events.add(e); }
        });
        // Three events: success, "begin" and the finished Audio. Only the last position is fixed,
        // hence the contains checks.
        waitFor(() -> events.size() == 3);

        assertTrue(events.contains("success"));
        assertTrue(events.contains("begin"));
        // The Audio delivered to onAudio is the very object the player finished, and it finishes
        // after success and begin.
        assertSame(audios.get(0), events.get(events.size() - 1));
        // Sums the shorts of every chunk from index 0 to get the total number of samples.
        int samples = 0;
        for (AudioChunk chunk : audios.get(0).getAllAudioChunksFromIndex(0)) {
            samples += chunk.audioShorts.length;
        }
        // 5 characters of 80 ms at 16 kHz
        assertEquals(5 * 1280, samples);
        session.release();
    }

    @Test
    public void stopEndsAnAudioStillLoadingAndTheNextAudioPlays() throws Exception {
        final int[] bytes = new int[1];
        // Adds every byte written to any AudioTrack, so the length of playback can be checked in
        // samples.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes[0] += data.length);
        Session session = connect();
        AudioPlayer player = session.getAudioPlayer();
        final List<Object> events = new ArrayList<Object>();
        player.setListener(new AudioPlayer.Listener() {
            public void onBeginPlaying(AudioPlayer p, Audio audio) { events.add("begin"); }
            public void onFinishedPlaying(AudioPlayer p, Audio audio) { }
        });
        // an Audio whose loading never completes, as when the speech server stalls
        player.playAudio(new Audio());
        // Waits until the stalled Audio has begun, so stop() acts on playback in progress.
        waitFor(() -> events.contains("begin"));
        player.stop();
        // If stop left the stalled Audio holding the player, this tone would never play and the
        // byte count below would never be reached.
        player.playAudio(toneFile(440));
        // 700 ms of 16 kHz PCM
        waitFor(() -> bytes[0] == 16000 * 700 / 1000 * 2);
        session.release();
    }

    @Test
    public void anAudioWhoseFileIsMissingEndsAndTheNextAudioPlays() throws Exception {
        final int[] bytes = new int[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes[0] += data.length);
        Session session = connect();
        AudioPlayer player = session.getAudioPlayer();
        // play() is called before enqueue; the missing file is queued first, so its failure must
        // not block the tone behind it.
        player.play();
        player.enqueue(missingFile());
        player.enqueue(toneFile(440));
        // 700 ms of 16 kHz PCM
        waitFor(() -> bytes[0] == 16000 * 700 / 1000 * 2);
        session.release();
    }

    @Test
    public void recognizesAudioLoadedFromAUri() throws Exception {
        Audio audio = toneFile(440);
        Session session = connect();
        Transaction.Options options = new Transaction.Options();
        options.setRecognitionType(RecognitionType.DICTATION);
        // Detection is switched off with DetectionType.None, as in every recognition in this
        // class.
        options.setDetection(DetectionType.None);
        final List<Object> events = new ArrayList<Object>();
        session.recognize(audio, options, new Transaction.Listener() {
            public void onRecognition(Transaction t, Recognition recognition) { events.add(recognition); }
            public void onSuccess(Transaction t, String suggestion) { events.add("success"); }
            public void onError(Transaction t, String suggestion, TransactionException e) { events.add(e); }
        });
        // Ends on success or on any TransactionException, so a failure stops the wait and the cast
        // below fails instead of the test hanging.
        waitFor(() -> events.contains("success") || events.stream().anyMatch(e -> e instanceof TransactionException));

        // the pitch the stand-in estimates after Speex coding is within 10 Hz of the tone's
        Recognition recognition = (Recognition) events.get(0);
        // The text is the pitch as a decimal number; with a delta of 10 any value from 430 to 450
        // passes.
        assertEquals(440, Integer.parseInt(recognition.getText()), 10);
        // The first entry of the first detail holds the same text as the recognition.
        assertEquals(recognition.getText(), recognition.getDetails().get(0).get(0).getText());
        session.release();
    }

    @Test
    public void theStartEarconPlayedAgainAtTheEndStartsNoRecording() throws Exception {
        // One 880 Hz tone serves as start and end earcon, so both earcon events come from the same
        // Audio.
        Audio earcon = toneFile(880);
        Session session = connect();
        Transaction.Options options = new Transaction.Options();
        options.setRecognitionType(RecognitionType.DICTATION);
        options.setDetection(DetectionType.None);
        options.setEarcons(earcon, earcon, null, null);
        final List<Object> events = new ArrayList<Object>();
        // The cast to RecogTransaction gives access to setAudioPlayerListener.
        RecogTransaction transaction = (RecogTransaction) session.recognize(toneFile(440), options, new Transaction.Listener() {
            public void onStartedRecording(Transaction t) { events.add("recording"); }
            public void onSuccess(Transaction t, String suggestion) { events.add("success"); }
            public void onError(Transaction t, String suggestion, TransactionException e) { events.add(e); }
        });
        // Finished earcons go into the same list as transaction events, so the assertion below
        // fixes their order relative to recording and success.
        transaction.setAudioPlayerListener(new AudioPlayer.Listener() {
            public void onBeginPlaying(AudioPlayer player, Audio audio) { }
            public void onFinishedPlaying(AudioPlayer player, Audio audio) { events.add("earcon"); }
        });
        // the earcon before and after the recording, and a while after that
        waitFor(() -> events.stream().filter(e -> e.equals("earcon")).count() == 2);
        // Waits one more second after the second earcon, so a recording started by that end earcon
        // would show up in events.
        final long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);

        // Exactly one recording: the end earcon, though it is the same Audio as the start earcon,
        // must not start another.
        assertEquals(Arrays.asList("earcon", "recording", "success", "earcon"), events);

        // the same earcon as error earcon of a recognition whose audio file is missing
        events.clear();
        // The third argument makes the same Audio the error earcon.
        options.setEarcons(earcon, earcon, earcon, null);
        // With the file missing, onError fires first and the error earcon finishes after it.
        transaction = (RecogTransaction) session.recognize(missingFile(), options, new Transaction.Listener() {
            public void onError(Transaction t, String suggestion, TransactionException e) { events.add("error"); }
        });
        transaction.setAudioPlayerListener(new AudioPlayer.Listener() {
            public void onBeginPlaying(AudioPlayer player, Audio audio) { }
            public void onFinishedPlaying(AudioPlayer player, Audio audio) { events.add("earcon"); }
        });
        waitFor(() -> events.contains("earcon"));
        assertEquals(Arrays.asList("error", "earcon"), events);
        session.release();
    }

    /** An Audio of a file that does not exist. */
    private Audio missingFile() {
        // Uses the same PcmFormat as toneFile, so only the missing file differs.
        return new Audio(_app, Uri.fromFile(new File("/nonexistent/tone.pcm")),
                new PcmFormat(PcmFormat.SampleFormat.SignedLinear16, 16000, 1));
    }

    /** 300 ms of a tone at 16 kHz, in a file. */
    private Audio toneFile(int hz) throws Exception {
        // A new temp file on each call keeps the audios apart.
        File file = File.createTempFile("tone", ".pcm");
        FileOutputStream out = new FileOutputStream(file);
        // Writes 16000 × 300 / 1000 = 4800 samples, which is 300 ms at 16 kHz.
        out.write(toBytes(tone(hz, 400), 16000 * 300 / 1000));
        out.close();
        return new Audio(_app, Uri.fromFile(file), new PcmFormat(PcmFormat.SampleFormat.SignedLinear16, 16000, 1));
    }

    @Test
    public void recognizeWithServiceInterpretsTheAudioAndGetsTheServiceResponse() throws Exception {
        Audio audio = toneFile(660);
        Session session = connect();
        Transaction.Options options = new Transaction.Options();
        options.setDetection(DetectionType.None);
        final List<Object> events = new ArrayList<Object>();
        // Sends the service name and the app server data as JSON along with the audio.
        session.recognizeWithService("weather", new JSONObject("{\"city\":\"Bern\"}"), audio, options, new Transaction.Listener() {
            public void onInterpretation(Transaction t, Interpretation interpretation) { events.add(interpretation.getResult()); }
            public void onServiceResponse(Transaction t, JSONObject response) { events.add(response); }
            public void onSuccess(Transaction t, String suggestion) { events.add("success"); }
            public void onError(Transaction t, String suggestion, TransactionException e) { events.add(e); }
        });
        // Same stop condition as above: success or any TransactionException.
        waitFor(() -> events.contains("success") || events.stream().anyMatch(e -> e instanceof TransactionException));

        // both as plain JSON: the words heard, and the app server data echoed
        JSONObject interpretation = (JSONObject) events.get(0);
        // "literal" holds the heard pitch, here within 10 Hz of 660.
        assertEquals(660, Integer.parseInt(interpretation.getString("literal")), 10);
        JSONObject response = (JSONObject) events.get(1);
        // The response echoes the service name and the appserver_data object sent with the
        // request.
        assertEquals("weather", response.getString("service"));
        assertEquals("Bern", response.getJSONObject("appserver_data").getString("city"));
        session.release();
    }
}
