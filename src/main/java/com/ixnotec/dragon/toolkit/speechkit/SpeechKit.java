package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerConfig;

/**
 * Represents your SpeechKit instance.
 * <p>
 * It is the root object that can create or be the parent of other objects.
 * 
 * @see CloudConfig
 * @see VocalizerConfig
 */
public final class SpeechKit
{
    private final CloudConfig            _config;
    private final Vocalizer              _vocalizer;
    private final CloudServices          _cloud;
    private boolean                      _released;

    /**
     * Creates a SpeechKit instance from a CloudConfig object and/or a VocalizerConfig object.
     * 
     * @param cloudConfig Configuration for CloudServices, or {@code null} to create no cloud services.
     * @param vocalizerConfig Configuration for Vocalizer, or {@code null} to create no local vocalizer.
     * @param context Application context.
     */
    
    public SpeechKit(CloudConfig cloudConfig, VocalizerConfig vocalizerConfig, NMTContext context)
    {
        Checker.checkArgForNull("context", context);
        // At least one of the two configs must be non-null; either alone is accepted.
        Checker.checkArgsForNull("cloudConfig and vocalizerConfig", cloudConfig, vocalizerConfig);
        // Services are built on the application context so they do not hold on to the caller's own
        // context.
        final NMTContext appContext = context.getAppContext();
        // The cloud config is kept only with cloud services; the cloud vocalizer reads its player
        // codec.
        if (cloudConfig != null) {
            this._config = cloudConfig;
            this._cloud = CloudServices.createCloudServices(appContext, cloudConfig);
        }
        else {
            this._config = null;
            this._cloud = null;
        }
        if (vocalizerConfig != null) {
            this._vocalizer =
                    Vocalizer.createVocalizer(Vocalizer.Engine.VOCALIZER_EXPRESSIVE, Factory.createFileManager(
                            appContext, ".jpg", "vexpressive", "vexpressive"));
            // Loads with the given config; the vocalizer must be ready before SKVocalizer or
            // prompts use it.
            this._vocalizer.load(vocalizerConfig);
        }
        else {
            this._vocalizer = null;
        }
    }    

    /**
     * Creates a {@code SKCloudRecognizer} object.
     * 
     * @param recogSpec The recognition specification.
     * @param endPointerType The end-pointer type, one of {@link SKCloudRecognizer.EndPointerTypes}.
     * @param listener Set of callbacks.
     * @return A {@link SKCloudRecognizer}.
     */
    public SKCloudRecognizer createCloudRecognizer(RecogSpec recogSpec,    
            int endPointerType, SKCloudRecognizer.Listener listener)
    {
        Checker.checkState(this, !_released);
        // Cloud objects can only be created when a cloud config was supplied at construction.
        Checker.checkState(this, this._cloud != null);
        Checker.checkArgForNull("recogSpec", recogSpec);
        Checker.checkArgForNull("listener", listener);
        // A null file name and false saveAudio mean the recorded audio is not saved.
        return new SKCloudRecognizer(_cloud, recogSpec, endPointerType, null, false, listener);
    }

    /**
     * Creates a {@code SKCloudRecognizer} object and optionally saves the recorded audio to a file.
     * 
     * @param recogSpec The recognition specification.
     * @param endPointerType The end-pointer type, one of {@link SKCloudRecognizer.EndPointerTypes}.
     * @param listener Set of callbacks.
     * @param fileName Path where the recorded audio is saved.
     * @param saveAudio {@code true} to save the audio to the specified file; {@code false} to avoid saving the audio.
     * @return A {@link SKCloudRecognizer}.
     */
    public SKCloudRecognizer createCloudRecognizer(RecogSpec recogSpec, 
            int endPointerType, String fileName, boolean saveAudio, SKCloudRecognizer.Listener listener)
    {
        Checker.checkState(this, !_released);
        Checker.checkState(this, this._cloud != null);
        Checker.checkArgForNull("recogSpec", recogSpec);
        Checker.checkArgForNull("fileName", fileName);
        Checker.checkArgForNull("listener", listener);
        return new SKCloudRecognizer(_cloud, recogSpec, endPointerType, fileName, saveAudio, listener);
    }

    /**
     * Creates a {@code SKCloudVocalizer} object.
     * 
     * @param listener Set of callbacks for the SKCloudVocalizer.
     * @return The TTS service.
     */
    public SKCloudVocalizer createCloudVocalizer(SKCloudVocalizer.Listener listener)
    {
        Checker.checkState(this, !_released);
        Checker.checkState(this, this._cloud != null);
        // Unlike the other factories, a null listener is allowed; callbacks are then skipped.
        return new SKCloudVocalizer(_cloud, _config, listener);
    }

    /**
     * Creates a {@code Vocalizer} object.
     * 
     * @param listener Set of callbacks.
     * @return {@link SKVocalizer}.
     */
    public SKVocalizer createVocalizer(SKVocalizer.Listener listener)
    {
        Checker.checkState(this, !_released);
        // Local TTS needs a vocalizer config at construction; otherwise this fails the state
        // check.
        Checker.checkState(this, this._vocalizer != null);
        return new SKVocalizer(_vocalizer, listener);
    }

    /**
     * Generates a prompt for a specific text phrase.
     * 
     * @param text Prompt phrase to be converted into audio.
     * @return An instance of {@link SKPrompt}.
     */
    public SKPrompt createVocalizerPrompt(String text)
    {
        Checker.checkState(this, !_released);
        Checker.checkState(this, this._vocalizer != null);
        Checker.checkArgForNull("text", text);

        return new SKPrompt.VocalizerAudio(_vocalizer, text);
    }

    /**
     * Returns the session identification.
     * 
     * @return The cloud session identification or {@code null} if {@link CloudConfig} is not set for {@code
     *         SpeechKit}.
     */
    public String getSessionID()
    {
        // Works even after release, passing through whatever the released services return.
        return this._cloud != null ? this._cloud.getSessionID() : null;
    }

    /**
     * Releases the cloud services and the vocalizer.
     */
    public void release()
    {
        // Release may run only once; a second call fails the state check.
        Checker.checkState(this, !this._released);
        if (_cloud != null) {
            this._cloud.release();
        }
        if (_vocalizer != null) {
            this._vocalizer.release();
        }
        // Set last, so if a release call throws, the instance is not marked released.
        this._released = true;
    }
    
    
}
