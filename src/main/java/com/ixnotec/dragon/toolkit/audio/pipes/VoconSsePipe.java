/*
 * Specializes SsePipe so that SSE initialization always asks for Vocon ASR mode, while each
 * constructor only forwards to the parent. The initialize override acts only when the SSE is
 * internal. It copies any caller parameters into a new init parameter with Vocon ASR set, picks
 * the config file name for the audio type, and keeps the Vocon configuration when initialization
 * succeeds.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.Hashtable;

public class VoconSsePipe extends SsePipe
{

    public VoconSsePipe(final Context context, final SseInitParam param, final FileManager configDataFileManager,
            final Hashtable<AudioType, String> configDataFileNames)
    {
        super(context, param, configDataFileManager, configDataFileNames);
    }

    public VoconSsePipe(final Context context, final FileManager configDataFileManager,
            final Hashtable<AudioType, String> configDataFileNames)
    {
        super(context, configDataFileManager, configDataFileNames);
    }

    @Deprecated
    public VoconSsePipe(final Context context, final FileManager configDataFileManager,
            final Hashtable<AudioType, String> configDataFileNames, final SseTuningType tuningType)
    {
        super(context, configDataFileManager, configDataFileNames, tuningType);
    }

    public VoconSsePipe(final Context context)
    {
        super(context);
    }

    public VoconSsePipe(final SseProxy sse)
    {
        super(sse);
    }

    @Override
    protected void initialize(final AudioType audioType)
    {
        // _initialized is set even when SSE initialization fails, so a failed attempt is not
        // retried on later calls.
        if (_initialized)
        {
            return;
        }

        if (_internalSse)
        {
            final SseInitParam vSseInitParam;

            // Without caller parameters, the builder's defaults are used for everything but Vocon
            // ASR.
            if (_initParam != null)
            {
                vSseInitParam = new SseInitParam.Builder() //
                        .setMicrophoneNumber(_initParam.getMicNum()) //
                        .setEchoCancelOnOff(_initParam.isEchoCancelOn()) //
                        .setNrOnOff(_initParam.isNrOn()) //
                        .setBeamFormingOnOff(_initParam.isBeamFormingOn()) //
                        .setPicOnOff(_initParam.isPicOn()) //
                        .setVoconASR(true) //
                        .build();
            } else
            {
                vSseInitParam = new SseInitParam.Builder() //
                        .setVoconASR(true) //
                        .build();
            }

            // A null file name is passed when no name table was given or the table has no entry
            // for this audio type.
            if (_sse.initialize(audioType, vSseInitParam, _configDataFileManager, //
                    (_configDataFileNames != null ? _configDataFileNames.get(audioType) : null)))
            {
                // On failure this field is left as it was, and only an error is logged.
                _voconConfiguration = _sse.getVoconConfiguration();
            } else
            {
                Logger.error(this, "Failure initializing SSE");
            }
        }

        _initialized = true;
    }

}
