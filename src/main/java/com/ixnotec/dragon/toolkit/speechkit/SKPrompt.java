/*
 * Plays finite prompts (speaker audio from a source or the vocalizer, a timed vibration, or a
 * sequence of other prompts) and reports completion once per start. Package code calls start with
 * a listener, which stores it and runs the subclass's onStart; the subclass later calls done,
 * which hands the stored listener the finished prompt. Cancel drops the listener before running
 * onCancel, so any completion that still arrives afterwards is silent. Composite chains its
 * children by starting each one with its own listener and starting the next one from that
 * callback.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Vibrator;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

import junit.framework.Assert;

/**
 * A finite prompt or sound.
 * <p>
 * Do not use prompts that loop indefinitely.
 */
public abstract class SKPrompt
{
    /**
     * Non-null only between start and the first done or cancel; it marks a prompt as running.
     */
    private Listener _listener;

    SKPrompt()
    {}

    /**
     * Listens for completing the playback.
     */
    interface Listener
    {
        /**
         * Notifies that the playback has finished.
         * 
         * @param source The {@code SKPrompt} that finished playing.
         */
        void onFinished(SKPrompt source);
    }

    final void start(Listener listener)
    {
        // Starting a prompt that is still running fails this assertion, so each start must be
        // balanced by a done or cancel first.
        Assert.assertNull(this._listener);
        this._listener = listener;
        onStart();
    }

    final void cancel()
    {
        // Cleared before onCancel so that a done call triggered by stopping the playback reports
        // nothing.
        this._listener = null;
        onCancel();
    }

    protected final void done()
    {
        if (this._listener != null) {
            // The field is cleared before notifying so the listener may start this same prompt
            // again without tripping the assertion in start, and so a second done call is ignored.
            Listener listener = this._listener;
            this._listener = null;
            listener.onFinished(this);
        }
    }

    protected abstract void onStart();

    protected abstract void onCancel();

    /**
     * Plays an audio file.
     */
    public static class MediaAudio extends SKPrompt
    {
        /**
         * Constructor.
         * 
         * @param audioFile Audio file description to play.
         */
        public MediaAudio(AssetFileDescriptor audioFile)
        {}

        @Override
        protected void onStart()
        {
            Logger.error(this, "Audio prompts not implemented");
            done();
        }

        @Override
        protected void onCancel()
        {}
    }

    /**
     * A finite audio source.
     */
    public static class SourceAudio extends SKPrompt
    {
        private final AudioSource<AudioChunk> _source;
        private PlayerSink                    _player;

        public SourceAudio(AudioSource<AudioChunk> source)
        {
            this._source = source;
        }

        @Override
        protected void onStart()
        {
            // A new player is built per start, matching the source's audio type so no conversion
            // is needed.
            this._player = new SpeakerPlayerSink(this._source.getAudioType());
            this._player.connectAudioSource(this._source);
            this._player.startPlaying(new PlayerSink.Listener()
            {
                @Override
                public void onStarted(PlayerSink sink)
                {}

                @Override
                public void onStopped(PlayerSink sink)
                {
                    // Playback stopping, for whatever reason, counts as completion; after a cancel
                    // this done call is a no-op because the listener is already gone.
                    SourceAudio.this._player = null;
                    done();
                }
            });
        }

        @Override
        protected void onCancel()
        {
            // The null check makes cancel harmless before start or after playback has already
            // stopped.
            if (this._player != null) {
                this._player.disconnectAudioSource();
                this._player = null;
            }
        }

    }

    /**
     * A prompt that speaks a text phrase through the vocalizer.
     * 
     * @see SpeechKit#createVocalizerPrompt(String)
     */
    static class VocalizerAudio extends SKPrompt
    {
        private final Vocalizer _vocalizer;
        private final String _text;
        private PlayerSink _player;

        VocalizerAudio(Vocalizer vocalizer, String text)
        {
            this._vocalizer = vocalizer;
            this._text = text;
        }

        @Override
        protected void onStart()
        {
            // Neither a vocalizer listener nor a context is passed, so completion is judged only
            // from the player stopping.
            AudioSource<AudioChunk> source = this._vocalizer.generateTts(this._text, null, null);
            this._player = new SpeakerPlayerSink(source.getAudioType());
            this._player.connectAudioSource(source);
            this._player.startPlaying(new PlayerSink.Listener()
            {
                @Override
                public void onStarted(PlayerSink sink)
                {}

                @Override
                public void onStopped(PlayerSink sink)
                {
                    VocalizerAudio.this._player = null;
                    done();
                }
            });
        }

        @Override
        protected void onCancel()
        {
            if (this._player != null) {
                this._player.disconnectAudioSource();
                this._player = null;
            }
        }
    }

    /**
     * Queue of sound prompts, played one after the other.
     */
    public static class Composite extends SKPrompt
    {
        /**
         * Children are removed as they start, so once played or cancelled the queue is empty and a
         * later start finishes immediately with the warning.
         */
        private final LinkedList<SKPrompt> _prompts;
        private SKPrompt                   _current;

        public Composite()
        {
            this._prompts = new LinkedList<SKPrompt>();
        }

        /**
         * Appends a sound prompt to the end of the queued sound prompts.
         * 
         * @param prompt Sound prompt to be appended.
         */
        public void addPrompt(SKPrompt prompt)
        {
            this._prompts.add(prompt);
        }

        @Override
        protected void onStart()
        {
            // Checked here because startNext calls remove, which throws on an empty list.
            if (this._prompts.isEmpty()) {
                Logger.warn(this, "Composite prompt is empty");
                done();
            }
            else {
                startNext();
            }
        }

        @Override
        protected void onCancel()
        {
            // Clearing first stops the child callback from starting another prompt if the
            // cancelled child still reports.
            this._prompts.clear();
            if (this._current != null) {
                this._current.cancel();
                this._current = null;
            }
        }

        private void startNext()
        {
            // Each child is removed before being started, so the list holds only prompts not yet
            // begun.
            this._current = this._prompts.remove();
            this._current.start(new SKPrompt.Listener() {
                @Override
                public void onFinished(SKPrompt source)
                {
                    // Only after every child has finished does the composite itself call done,
                    // giving one completion for the whole sequence.
                    Composite.this._current = null;
                    if (Composite.this._prompts.isEmpty()) {
                        done();
                    }
                    else {
                        startNext();
                    }
                }
            });
        }
    }

    /**
     * A vibration prompt.
     */
    public static class Vibrate extends SKPrompt
    {
        private final int _duration;
        private Vibrator _vibrateService;
        private Handler _doneHandler;
        private Runnable _doneRunnable;

        /**
         * Constructor.
         * 
         * @param context The application context.
         * @param duration The duration of the vibration prompt, in milliseconds.
         */
        public Vibrate(Context context, int duration)
        {
            _vibrateService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            _duration = duration;
        }

        @Override
        protected void onStart()
        {
            // getSystemService may return null; the prompt then completes at once instead of
            // waiting.
            if (_vibrateService == null) {
                Logger.error(this, "Unable to get vibrator service");
                done();
                return;
            }
            _vibrateService.vibrate(_duration);
            // A Handler created with no arguments posts to the calling thread's Looper, so start
            // must run on a thread that has one.
            _doneHandler = new Handler();
            _doneRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    _doneHandler = null;
                    _doneRunnable = null;
                    done();
                }
            };
            // Completion is timed rather than reported by the vibrator: with a duration of 500,
            // done runs about 500 milliseconds after vibrating begins.
            _doneHandler.postDelayed(_doneRunnable, _duration);
        }

        @Override
        protected void onCancel()
        {
            if (_vibrateService != null) {
                _vibrateService.cancel();
                // Nulling the service means a later start of this object takes the missing-service
                // branch and finishes immediately.
                _vibrateService = null;
            }
            if (_doneHandler != null) {
                // Removing the pending runnable keeps the timed done from firing after cancel.
                _doneHandler.removeCallbacks(_doneRunnable);
                _doneHandler = null;
                _doneRunnable = null;
            }
        }
    }
}
