/*
 * Wraps a native endpointing engine, held as a long handle, from the nmsp_elvis library. The
 * constructor creates the handle for a sampling rate. A caller then starts endpointing, feeds
 * audio buffers to get a status code for each buffer, stops endpointing and finally destroys the
 * handle. A handle value of 0 means no engine exists, and each public method checks for it first,
 * logging and returning a failure value instead of calling native code.
 */
package com.ixnotec.nmsp.client.sdk.oem;

import com.ixnotec.nmsp.client.sdk.common.oem.api.LogFactory;

/**
 * This class implements the Elvis endpointing engine by calling the native Elvis library.
 */
public class NativeElvisImpl
{
  private static final LogFactory.Log log     = LogFactory.getLog(NativeElvisImpl.class);

  /**
   * Status values for processEndpointingAudio, which passes the native call's result back
   * unchanged.
   */
  static final int  SILENCE   = 0;
  static final int  SPEECH    = 1;
  static final int  SPEECH_ENDED = 2;
  static final int  SPEECH_ERROR = 3;
  
  private static final int ELVIS_OK = 0;
  private static final int ELVIS_NOSPEECH = 0;
  private static final int ELVIS_SPEECH = 1;
  private static final int ELVIS_DONE = 2;
  private static final int ELVIS_SPEECH_ERROR = 3;

  private static final int ELVIS_OOM = 1;
  private static final int ELVIS_INVALID_LANGUAGE = 2;
  private static final int ELVIS_FILE_ERROR = 3;
  private static final int ELVIS_ARGUMENT_ERROR = 4;
  private static final int ELVIS_UNSUPPORTED_OPERATION = 5;
  private static final int ELVIS_NO_PRONUNCIATION = 6;
  private static final int ELVIS_VOCABULARY_FULL = 7;
  private static final int ELVIS_OTHER_ERROR = 8;
  
  /**
   * Native handle; it is 0 when creation failed or after destroyElvis.
   */
  private long _elvis;
  private int  _samplingRate;
  /**
   * Set to false by the static initializer when the native library cannot be loaded.
   */
  static boolean LOAD_LIBRARY_SUCCESS = true;

  // Load the native code library when the class is initialized
  static
  {
    try
    {
      System.loadLibrary("nmsp_elvis");
      System.out.println("Elvis loaded successfully"); 
    }catch(UnsatisfiedLinkError linkError)
    {
      log.error(NativeElvisImpl.class.getName()+" Failed to load native library. + "+linkError.getMessage());
      LOAD_LIBRARY_SUCCESS = false;
    }
   
  }
  
  public NativeElvisImpl(int samplingRate)
  {
    // The boolean result is not kept, so a failed creation shows only as _elvis staying 0.
    createElvis(samplingRate);
  }

  private boolean createElvis(int samplingRate)
  {
    this._elvis = elvisCreate(samplingRate);
    if (this._elvis == 0)
    {
      log.error("Unable to create native Elvis");
      return false;
    }
    log.debug("Created native Elvis");
    this._samplingRate = samplingRate;
    return true;
  }

  public void destroyElvis()
  {
    if (_elvis == 0)
    {
      log.error("destroyElvis: native Elvis does not exist!");
      return;
    }

    elvisDestroy(_elvis);
    // Reset to 0 so that a second destroy only logs, and later calls never pass the old handle to
    // native code.
    _elvis = 0;
    log.debug("Destroyed native Elvis");
  }

  public boolean endpointingMode(int clev)
  {
    if (this._elvis == 0)
    {
      log.error("Error starting endpointing mode: native Elvis does not exist.");
      return false;
    }
    log.debug("Starting Endpointing Mode.");

    // True only when the native start call returns ELVIS_OK, which is 0.
    boolean ok = elvisStartEndpointing(this._elvis, clev) == ELVIS_OK;

    return ok;
  }

  public int processEndpointingAudio(short[] audioData)
  {
    if (_elvis == 0)
    {
      log.error("processEndpointingAudio: native Elvis does not exist.");
      return SPEECH_ERROR;
    }

    if (audioData != null)
    {
      // The whole buffer length is passed as the frame count.
      return elvisProcessEndpointingAudio(_elvis, audioData, audioData.length);
    }
    // A null buffer is reported as SILENCE without calling native code.
    return SILENCE;
  }

  public boolean finishEndpointing()
  {
    if (_elvis != 0)
    {
      boolean ok = elvisStopEndpointing(this._elvis) == ELVIS_OK;

      return ok;
    }
    else
      return false;
  }

  private native long elvisCreate(int sr);
  private native void elvisDestroy(long elvis);

  private native int elvisProcessEndpointingAudio(long elvis, short[] audioData, int min_frames);

  private native int elvisStartEndpointing(long elvis, int clev);
  private native int elvisStopEndpointing(long elvis);

}
