// Stand-in for the NMSP client library's defines: the audio codecs the cloud streams in.
package com.ixnotec.nmsp.client.sdk.common.defines;

public class NMSPDefines {

    /**
     * An audio codec of the speech server: its kind and sample rate.
     */
    public enum Codec {
        PCM_16_8K(Kind.PCM, 8000),
        PCM_16_16K(Kind.PCM, 16000),
        SPEEX_8K(Kind.SPEEX, 8000),
        SPEEX_16K(Kind.SPEEX, 16000),
        OPUS_8K(Kind.OPUS, 8000),
        OPUS_16K(Kind.OPUS, 16000),
        ULAW(Kind.ULAW, 8000),
        MS_GSM_FR(Kind.GSM, 8000),
        AMR_00(Kind.AMR, 8000),
        AMR_01(Kind.AMR, 8000),
        AMR_02(Kind.AMR, 8000),
        AMR_03(Kind.AMR, 8000),
        AMR_04(Kind.AMR, 8000),
        AMR_05(Kind.AMR, 8000),
        AMR_06(Kind.AMR, 8000),
        AMR_07(Kind.AMR, 8000),
        MP3_8KBPS(Kind.MP3, 8000),
        MP3_16KBPS(Kind.MP3, 8000),
        MP3_24KBPS(Kind.MP3, 16000),
        MP3_32KBPS(Kind.MP3, 16000),
        MP3_40KBPS(Kind.MP3, 16000),
        MP3_48KBPS(Kind.MP3, 16000),
        MP3_56KBPS(Kind.MP3, 16000),
        MP3_64KBPS(Kind.MP3, 16000),
        MP3_80KBPS(Kind.MP3, 16000),
        MP3_96KBPS(Kind.MP3, 16000),
        MP3_112KBPS(Kind.MP3, 16000),
        MP3_128KBPS(Kind.MP3, 16000),
        MP3_144KBPS(Kind.MP3, 16000),
        MP3_160KBPS(Kind.MP3, 16000);

        public enum Kind { PCM, SPEEX, OPUS, ULAW, GSM, AMR, MP3 }

        public final Kind kind;
        public final int sampleRate;

        Codec(Kind kind, int sampleRate) {
            this.kind = kind;
            this.sampleRate = sampleRate;
        }
    }
}
