package com.ixnotec.nmsp.client.sdk.oem;

import java.util.Vector;

/**
 * Interface to be used by the NMSPClient to call into the native
 * endpointer.
 * 
 */

public interface EndPointer
{
/**
 * Constant for OEM endpointing feature. Used internally by SDK, do not change
 * or remove. Base class: EndPointer (com.ixnotec.nmsp.client.sdk.oem)
 */
  public static final String VST_OEM_AUDIO_VAD_STOP_ON_END_OF_SPEECH = "ep.enable";
  /**
   * Parameter keys; each pairs with the *_DEFAULT constant of the same name below.
   */
  public static final String VST_OEM_AUDIO_VAD_BEGIN_LEN             = "ep.VadBeginLength";
  public static final String VST_OEM_AUDIO_VAD_END_LEN               = "ep.VadEndLength";
  public static final String VST_OEM_AUDIO_VAD_BEGIN_THRESHOLD       = "ep.VadBeginThreshold";
  public static final String VST_OEM_AUDIO_VAD_END_THRESHOLD         = "ep.VadEndThreshold";
  public static final String VST_OEM_AUDIO_VAD_HISTORY_LEN           = "ep.VadHistoryLength";
  public static final String VST_OEM_AUDIO_VAD_BEGIN_DELAY           = "ep.VadBeginDelay";
  public static final String VST_OEM_AUDIO_VAD_LONG_UTTERANCE        = "ep.VadLongUtterance";
  public static final String VST_OEM_AUDIO_VAD_INTERSPEECH_LEN       = "ep.VadInterSpeechLength";

  public static final int VST_OEM_AUDIO_VAD_STOP_ON_END_OF_SPEECH_DEFAULT = 0;
  public static final int VST_OEM_AUDIO_VAD_BEGIN_LEN_DEFAULT             = 15;
  public static final int VST_OEM_AUDIO_VAD_END_LEN_DEFAULT               = 50;
  public static final int VST_OEM_AUDIO_VAD_BEGIN_THRESHOLD_DEFAULT       = 7;
  public static final int VST_OEM_AUDIO_VAD_END_THRESHOLD_DEFAULT         = 5;
  public static final int VST_OEM_AUDIO_VAD_HISTORY_LEN_DEFAULT           = 50;
  public static final int VST_OEM_AUDIO_VAD_BEGIN_DELAY_DEFAULT           = 0;
  public static final int VST_OEM_AUDIO_VAD_LONG_UTTERANCE_DEFAULT        = 0;
  public static final int VST_OEM_AUDIO_VAD_INTERSPEECH_LEN_DEFAULT       = 35;
  
  
  /**
   * Endpointing result type. Used internally by SDK.
   * Base class: EndPointer
   */
  public class EpType
  {
    /**
     * Instances compare by identity; the int codes 1 to 5 exist only for getEpType and toString.
     */
    public static final EpType DETECT_NOTHING = new EpType(1);

    public static final EpType SPEECH_END     = new EpType(2);

    public static final EpType SPEECH_START   = new EpType(3);

    public static final EpType DETECT_ERROR   = new EpType(4);

    public static final EpType SPEECH_ONGOING	 = new EpType(5);

    /**
     * Always overwritten by the constructor; the initial 1 matches DETECT_NOTHING's code.
     */
    private int                value          = 1;

    /**
     * Private, so the five constants above are the only instances and == comparison holds.
     */
    private EpType(int value)
    {
      this.value = value;
    }

    /**
     * Only 2 and 3 map to their own constants; every other code, including 4 and 5, yields
     * DETECT_NOTHING and never null.
     */
    public static EpType getEpType(int value)
    {
      if (SPEECH_END.value == value)
        return SPEECH_END;
      else if (SPEECH_START.value == value)
        return SPEECH_START;
      else
        return DETECT_NOTHING;
    }

    /**
     * Prints the numeric code, e.g. "2" for SPEECH_END.
     */
    public String toString()
    {
      return String.valueOf(value);
    }
  }

  /**
   * Initialize the EndPointer instance, passing it the set of parameters that will
   * be used to configure it. Used internally by SDK, do not change or remove.
   */
  public void initialize(Vector params);

  /**
   * Detect whether the audio samples recorded at the time the method is called
   * constitute the beginning of speech, the end of speech, or neither (if
   * neither the beginning or end of speech is detected) Used internally by SDK,
   * do not change or remove.
   */
  public EpType detectEndPointing(short[] audio);

  /**
   * Reset the Endpointing EndPointer instance. Used internally by SDK, do not change or
   * remove.
   */
  public void resetEndpointingDetection();

  /**
   * Whether endpointing is currently active.
   */
  public boolean isEndPointingActive();

}
