/*
 * Simulates a recorder for tests: once started with 16 kHz PCM, a handler timer emits a silent
 * chunk every 100 ms through handleNewAudio until a stop request, then closes the source via
 * handleSourceClosed.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

/**
 * Fake recorder source using AudioChunk data
 * Helps with testing sourceClosed / _active system
 */
public class RecorderSourceImpersonator extends RecorderSource<AudioChunk> {

  private boolean _active;
  private boolean _stopping;

  public RecorderSourceImpersonator(AudioType audioType){
    super(audioType, new HandlerOem(), null);
  }

  @Override
  protected boolean startRecordingInternal( final AudioType audioType) {

    // Any other type returns false, which the base class answers with handleSourceClosed(false),
    // so the listener gets onError.
    if( ! audioType.equals(AudioType.PCM_16k))
      return false;

    _active = true;
    _stopping = false;

    final NMTHandler fakeAudioThreadHandler = new HandlerOem();
    fakeAudioThreadHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // 20 ms of silent 16 kHz audio
        AudioChunk audioChunk = new AudioChunk(AudioType.PCM_16k, new short[320]);
        handleNewAudio(audioChunk);
        // The chunk is delivered before the stop flag is checked, so one more chunk follows a stop
        // request, up to 100 ms later.
        if( ! _stopping ) {
          fakeAudioThreadHandler.postDelayed(this, 100);
        } else {
          Logger.debug(RecorderSourceImpersonator.this,"Source closed.");
          _stopping = false;
          _active = false;
          handleSourceClosed();
        }
      }
    }, 100);

    return true;
  }

  @Override
  protected void stopRecordingInternal() {
          // Only sets a flag; the timer loop sees it on its next tick and closes the source there.
          _stopping = true;
  }

  @Override
  public boolean isActive() {
    // Reports the flag kept by the timer loop rather than the base class closed state, so it turns
    // false just before handleSourceClosed posts its close handling.
    return _active;
  }

  @Override
  protected boolean isCodecSupported(AudioType audioType){
    // set to support this single audio type we know the AudioChunking can produce
    return ( audioType.equals(AudioType.PCM_16k) ? true : false );
  }
}
