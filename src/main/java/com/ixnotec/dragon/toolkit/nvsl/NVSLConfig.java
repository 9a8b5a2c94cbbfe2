package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class <code>NVSLConfig</code> defines the configuration for the <code>NVSLIdentifier</code>. A <code>NVSLConfig</code> must be provided to {@link NVSLIdentifier#initialize(NVSLConfig, com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifier.InitializeListener)}
 * when initializing a {@link NVSLIdentifier}.
 * <p>
 * The initialization parameters in <code>NVSLConfig</code> are set when constructing the <code>NVSLConfig</code> object. They are not modifiable.
 * Audio threshold related parameters in <code>NVSLConfig</code> have default values and can be modified through their setters.
 * <p>
 * A <code>NVSLConfig</code> can be converted to a {@linkplain JSONObject} using {@link #toJSON()} and stored in persistent storage. It can be restored to the original
 * <code>NVSLConfig</code> using {@link #createFromJSON(JSONObject)}.
 * 
 */
public class NVSLConfig implements JSONCompliant
{
    /**
     * JSON keys written by toJSON and read back by createFromJSON; renaming one breaks restoring
     * configs saved earlier.
     */
    private final static String KEY_XMLCONFFILE = "xmlconffile";
    private final static String KEY_SPKIDFILE   = "spkidfile";
    private final static String KEY_LANGIDFILE  = "langidfile";
    private final static String KEY_FALSEMEAN   = "falsemean";
    private final static String KEY_FALSESTD    = "falsestd";
    
    /**
     * Fixed at construction; only the calibration and threshold fields below can change
     * afterwards.
     */
    final String xmlConfFile;
    final String speakerIdFile;
    final String languageIdFile;
    /**
     * Starts null, which means no calibration file; it is not written by toJSON, so a restored
     * config always has it null.
     */
    String calibrationFile;
    
    /**
     * Defaults 0 and 1 are the values used until setFalseMeanAndStd is called.
     */
    float falseMean = 0f;
    float falseStd = 1f;
    
    /**
     * Audio and speech lengths keep the units the setters document; 10*60 gives 600 as the default
     * maximum audio length.
     */
    float minAudioLength = 1.0f;
    float maxAudioLength = 10*60.0f;
    float minSpeechLength = 0.0f;
    float maxSpeechLength = 500.0f;
    /**
     * None of the thresholds are written by toJSON, so a restored config always comes back with
     * these defaults.
     */
    float audioNoisyThreshold = 10.0f;
    float audioSoftThreshold = 2.0f;
    /**
     * Default 10*60 gives 600, the loud threshold documented on the setter.
     */
    float audioLoudThreshold = 10*60.0f;
    
    
    /**
     * Creates an <code>NVSLConfig</code> for initializing {@link NVSLIdentifier} in speaker identification mode, using
     * "NVSLEngine.xml" as the configuration file for <code>NVSLEngine</code>.
     * <p>
     * <code>speakerIdFile</code> determines if <code>NVSLEngine</code> runs in TD mode or TI mode. The <code>speakerIdFile</code>
     * is also the name of the speaker model.
     * 
     * <ul>
     * <li> For TD mode, set <code>speakerIdFile</code> = "TD<name_of_the_model>", for example, "TDmodel";
     * <li> For TI mode, set <code>speakerIdFile</code> = "<name_of_the_model>", for example, "model";
     * </ul>
     * <p>
     * Example:
     * <ul>
     * <li> To create an <code>NVSLConfig</code> for TI mode for the "model" model, use:
     * 
     * <pre>
     * NVSLConfig cfg = new NVSLConfig(&quot;model&quot;);
     * </pre>
     * 
     * </ul>
     * 
     * @param speakerIdFile
     *            <p>
     *            (<code>String(nullable=false,empty=false)</code>, <b>required</b>) Governs which model files to be used, which is also the name of the
     *            model.
     *            </p>
     * @see #NVSLConfig(String , String, String)
     * @see #setFalseMeanAndStd(float, float)
     */
    public NVSLConfig(String speakerIdFile)
    {
        // Delegates with a null languageIdFile, so language identification is off for this config.
        this("NVSLEngine.xml", speakerIdFile, null);
    }
    
    
    /**
     * Creates an <code>NVSLConfig</code> for initializing {@link NVSLIdentifier} in speaker identification mode with language identification,
     * using "NVSLEngine.xml" as the configuration file for <code>NVSLEngine</code>.
     * <p>
     * If <code>languageIdFile</code> is <code>null</code>, it is the same as calling {@link #NVSLConfig(String)}.
     * <p>
     * <code>speakerIdFile</code> determines if <code>NVSLEngine</code> runs in TD mode or TI mode. The <code>speakerIdFile</code> is also the name of the
     * speaker model.
     * 
     * <ul>
     * <li> For TD mode, set <code>speakerIdFile</code> = "TD<name_of_the_model>", for example, "TDmodel";
     * <li> For TI mode, set <code>speakerIdFile</code> = "<name_of_the_model>", for example, "model";
     * </ul>
     * <p>
     * <code>languageIdFile</code> defines what language or languages to be identified by the language identification engine.
     * 
     * 
     * <p>
     * Examples:
     * <ul>
     * <li> To create an <code>NVSLConfig</code> for speaker identification in TI mode for the "model" model, and language identification for French, use the following:
     * 
     * <pre>
     * NVSLConfig cfg = new NVSLConfig(&quot;model&quot;, &quot;fr&quot;);
     * </pre>
     * 
     * <li> To create an <code>NVSLConfig</code> for speaker identification in TD mode for the model "default", and language identification for US English and Mandarin,
     * use the following:
     * 
     * <pre>
     * NVSLConfig cfg = new NVSLConfig(&quot;TDdefault&quot;, &quot;en,cn&quot;);
     * </pre>
     * 
     * </ul>
     * 
     * @param speakerIdFile
     *            <p>
     *            (<code>String(nullable=false,empty=false)</code>, <b>required</b>) Governs which model files to be used, which is also the name of the
     *            model.
     *            </p>
     * @param languageIdFile
     *            <p>
     *            (<code>String(nullable=true,empty=false)</code>, <b>required</b>) Specifies the language or languages to be used for language identification. <code>null</code> indicates skipping language detection.
     *            </p>
     * @see #NVSLConfig(String , String, String)
     * @see #setFalseMeanAndStd(float, float)
     * @see #isLangID()
     */
    public NVSLConfig(String speakerIdFile, String languageIdFile)
    {
        // Shares the default engine configuration file name with the one-argument constructor.
        this("NVSLEngine.xml", speakerIdFile, languageIdFile);
    }


    /**
     * Full constructor; all others and createFromJSON go through it, so every instance passes the
     * checks below.
     */
    public NVSLConfig(String xmlConfFile, String speakerIdFile, String languageIdFile)
    {
        // xmlConfFile and speakerIdFile must be non-null and non-empty; languageIdFile may be null
        // but not empty.
        Checker.checkStringArgForNullOrEmpty("xmlConfFile", xmlConfFile);
        Checker.checkStringArgForNullOrEmpty("speakerIdFile", speakerIdFile);
        // Null languageIdFile is allowed and turns language identification off, so only the empty
        // check applies.
        if (languageIdFile != null) {
            Checker.checkStringArgForEmpty("languageIdFile", languageIdFile);
        }
        
        this.xmlConfFile = xmlConfFile;
        this.speakerIdFile = speakerIdFile;
        this.languageIdFile = languageIdFile;
        this.calibrationFile = null;
    }
    
    
    /**
     * Checks if this <code>NVSLConfig</code> instance is created for speaker identification in TI mode or not.
     * 
     * @return <code>true</code> if <code>speakerIdFile</code> does not start with "TD".
     *         Otherwise <code>false</code>.
     */
    public boolean isTIMode()
    {
        // The prefix check is case-sensitive: "TDmodel" is TD mode, while "tdmodel" or "model" are
        // TI mode.
        return !this.speakerIdFile.startsWith("TD");
    }
    
    
    /**
     * Checks if this <code>NVSLConfig</code> instance is created for language identification.
     * 
     * @return <code>true</code> if it is created with a non-null <code>languageIdFile</code>.
     *         Otherwise <code>false</code>.
     */
    public boolean isLangID()
    {
        // Only null turns language identification off, since the constructor rejects an empty
        // string.
        return this.languageIdFile != null;
    }
    
    
    /**
     * Sets the mean value and standard deviation. The values should be calculated from a large scale of non-target test samples.
     * <p>
     * The default values are 0 (mean) and 1 (standard deviation).
     * 
     * @param mean
     *            (<code>float</code>, <b>required</b>) The mean value.
     * @param std
     *            (<code>float</code>, <b>required</b>) The standard deviation.
     * 
     * @see #setCalibrationFile(String)
     * @see NVSLResult#getConfidence(NVSLVoiceprint)
     */
    public void setFalseMeanAndStd(float mean, float std)
    {
        // Values are stored as given with no check, so a zero or negative std is kept too.
        this.falseMean = mean;
        this.falseStd = std;
    }
    
    
    /**
     * Gets the mean value of the NVSL configuration.
     * 
     * @return <code>float</code> The calibration mean value.
     * 
     * @see #setFalseMeanAndStd(float, float)
     * @see #setCalibrationFile(String)
     * @see NVSLResult#getConfidence(NVSLVoiceprint)
     */
    public float getFalseMean()
    {
        return this.falseMean;
    }
    
    
    /**
     * Gets the standard deviation value of the NVSL configuration.
     * 
     * @return <code>float</code> The calibration standard deviation value.
     * 
     * @see #setFalseMeanAndStd(float, float)
     * @see #setCalibrationFile(String)
     * @see NVSLResult#getConfidence(NVSLVoiceprint)
     */
    public float getFalseStdDeviation()
    {
        return this.falseStd;
    }
    
    
    /**
     * Sets the calibration file for confidence value calculation.
     * 
     * @param filename
     *            (<code>String</code>, <b>optional</b>) The name of the calibration file.
     *            <code>null</code> means to not use calibration.
     * 
     * @see #setFalseMeanAndStd(float, float)
     * @see NVSLResult#getConfidence(NVSLVoiceprint)
     */
    public void setCalibrationFile(String filename)
    {
        // Accepts null, which turns calibration off again.
        this.calibrationFile = filename;
    }


    /**
     * Gets the minimum length of audio allowed for enrollment.
     * @return the minimum length of audio allowed for enrollment.
     */
    public float getMinAudioLength ()
    {
        return this.minAudioLength;
    }

    
    /**
     * Sets the minimum length of audio allowed for enrollment. Input audio shorter than <code>minAudioLength</code> will cause <code>NVSLError.Reason.AUDIO_TOO_SHORT</code>.
     * The default value is 1.0.
     * 
     * @param minAudioLength (<code>float</code>, <b>required</b>) The minimum length of audio allowed for enrollment.
     */
    public void setMinAudioLength (float minAudioLength)
    {
        this.minAudioLength = minAudioLength;
    }
    /**
     * Gets the maximum length of audio allowed for enrollment.
     * 
     * @return the maximum length of audio allowed for enrollment.
     */
    public float getMaxAudioLength ()
    {
        return this.maxAudioLength;
    }

    
    /**
     * Sets the maximum length of audio allowed for enrollment. Input audio longer than <code>maxAudioLength</code> will cause <code>NVSLError.Reason.AUDIO_TOO_LONG</code>.
     * The default value is 600.0.
     * 
     * @param maxAudioLength (<code>float</code>, <b>required</b>) The maximum length of audio allowed for enrollment.
     */
    public void setMaxAudioLength (float maxAudioLength)
    {
        this.maxAudioLength = maxAudioLength;
    }

    
    /**
     * Gets the minimum length of speech allowed for enrollment.
     * @return the minimum length of speech allowed for enrollment.
     */
    public float getMinSpeechLength ()
    {
        return this.minSpeechLength;
    }

    
    /**
     * Sets the minimum length of speech allowed for enrollment. Input audio with speech shorter than <code>minSpeechLength</code> will cause <code>NVSLError.Reason.SPEECH_TOO_SHORT</code>.
     * The default value is 0.0.
     * 
     * @param minSpeechLength (<code>float</code>, <b>required</b>) The minimum length of speech allowed for enrollment.
     */
    public void setMinSpeechLength (float minSpeechLength)
    {
        this.minSpeechLength = minSpeechLength;
    }
    
    /**
     * Gets the maximum length of speech allowed for enrollment.
     * 
     * @return the maximum length of speech allowed for enrollment.
     */
    public float getMaxSpeechLength ()
    {
        return this.maxSpeechLength;
    }

    
    /**
     * Sets the maximum length of speech allowed for enrollment. Input audio with speech longer than <code>maxSpeechLength</code>
     * will cause <code>NVSLError.Reason.SPEECH_TOO_LONG</code>.
     * The default value is 500.0.
     * 
     * @param maxSpeechLength (<code>float</code>, <b>required</b>) The maximum length of speech allowed for enrollment.
     */
    public void setMaxSpeechLength (float maxSpeechLength)
    {
        this.maxSpeechLength = maxSpeechLength;
    }

    
    /**
     * Gets the SNR threshold in dB to determine if the input audio was in a very noisy environment.
     * 
     * @return The SNR threshold in dB to determine if the input audio was in a very noisy environment.
     */
    public float getAudioNoisyThreshold ()
    {
        return this.audioNoisyThreshold;
    }

    /**
     * Sets the SNR threshold to determine if an enrollment audio was in a very noisy environment in dB. If the signal-noise-ratio on a declared speech segment is lower than <code>audioNoisyThreshold</code>,
     * the input audio will be rejected with <code>NVSLError.Reason.AUDIO_TOO_NOISY</code>.
     * The default value is 10.0 dB.
     * 
     * @param audioNoisyThreshold (<code>float</code>, <b>required</b>) The SNR threshold to determine if an input audio was in a very noisy environment in dB.
     */
    public void setAudioNoisyThreshold (float audioNoisyThreshold)
    {
        this.audioNoisyThreshold = audioNoisyThreshold;
    }

    
    /**
     * Gets the threshold in dB to determine if the input audio was too soft.
     * 
     * @return The threshold in dB to determine if the input audio was too soft.
     */
    public float getAudioSoftThreshold ()
    {
        return this.audioSoftThreshold;
    }

    
    /**
     * Sets the lower threshold in dB to determine if an enrollment audio was too soft. Input audio below <code>audioSoftThreshold</code>
     * will be rejected with <code>NVSLError.Reason.AUDIO_TOO_SOFT</code>. The default value is 2.0 dB.
     * 
     * @param audioSoftThreshold (<code>float</code>, <b>required</b>) The threshold to determine if an input audio was too soft.
     */
    public void setAudioSoftThreshold (float audioSoftThreshold)
    {
        this.audioSoftThreshold = audioSoftThreshold;
    }
    
    /**
     * Gets the threshold in dB to determine if the input audio was too loud.
     * 
     * @return The threshold in dB to determine if the input audio was too loud.
     */
    public float getAudioLoudThreshold ()
    {
        return this.audioLoudThreshold;
    }

    /**
     * Sets the threshold in dB to determine if an enrollment audio was too loud. Input audio above <code>audioLoudThreshold</code>
     * will be rejected with <code>NVSLError.Reason.AUDIO_TOO_LOUD</code>. The default value is 600.0 dB.
     * 
     * @param audioLoudThreshold (<code>float</code>, <b>required</b>) The threshold to determine if an input audio was too loud.
     */
    public void setAudioLoudThreshold (float audioLoudThreshold)
    {
        this.audioLoudThreshold = audioLoudThreshold;
    }

    
    /**
     * Strips every ".nsrpkg" occurrence, for example "TDmodel.nsrpkg" gives "TDmodel"; the null
     * branch cannot be reached after the constructor's checks.
     */
    String getConfSetName()
    {
        return this.speakerIdFile != null ? this.speakerIdFile.replace(".nsrpkg", "") : null;
    }
    
    
    /**
     * Only the file names and the mean and std are written; the calibration file and the
     * thresholds are left out.
     */
    @Override
    public JSONObject toJSON()
    {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject result = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        result.tryPut(KEY_XMLCONFFILE, xmlConfFile);
        result.tryPut(KEY_SPKIDFILE, speakerIdFile);
        // languageIdFile may be null here; createFromJSON reads a missing key back as null through
        // optString.
        result.tryPut(KEY_LANGIDFILE, languageIdFile);
        result.tryPut(KEY_FALSEMEAN, falseMean);
        result.tryPut(KEY_FALSESTD, falseStd);
        
        return result;
    }
    
    
    /**
     * Constructs an <code>NVSLConfig</code> instance from a {@linkplain JSONObject} that was previously generated using
     * {@link #toJSON()}
     * 
     * @param json
     *            (<code>JSONObject</code>, <b>required</b>) The object to load the <code>NVSLConfig</code> from.
     * 
     * @return A new <code>NVSLConfig</code>.
     * @throws JSONException
     *             if the calibration values are missing or not numbers.
     * @see #toJSON()
     */
    public static NVSLConfig createFromJSON(JSONObject json) throws JSONException
    {
        // optString with a null default yields null for missing file names, so the constructor
        // rejects them with its own check instead of a JSONException.
        String xmlconfFile = json.optString(KEY_XMLCONFFILE, null);
        String speakeridFile = json.optString(KEY_SPKIDFILE, null);
        String languageidFile = json.optString(KEY_LANGIDFILE, null);
        // getDouble throws JSONException when the calibration values are missing or not numbers;
        // they are narrowed from double to float.
        float falsemean = (float)json.getDouble(KEY_FALSEMEAN);
        float falsestd  = (float)json.getDouble(KEY_FALSESTD);
        
        // The constructor checks run again here, so restoring the JSON of a valid config gives a
        // config equal in files, mean and std.
        NVSLConfig result = new NVSLConfig(xmlconfFile, speakeridFile, languageidFile);
        result.setFalseMeanAndStd(falsemean, falsestd);
        
        return result;
    }
}
