package com.ixnotec.dragon.toolkit.audio.pipes;

/**
 * Which SSE processing steps to switch on.
 * @deprecated use {@link SseInitParam}
 */
@Deprecated
public enum SseTuningType {
    /**
     * Each value maps to echo, noise and beam flags; PIC stays off.
     */
    NONE,
    ECHO_CANCEL,
    NOISE_SUPPRESS,
    BEAM_FORMING,
    ECHO_AND_NOISE,
    ECHO_AND_BEAM,
    NOISE_AND_BEAM,
    ECHO_NOISE_BEAM
}
