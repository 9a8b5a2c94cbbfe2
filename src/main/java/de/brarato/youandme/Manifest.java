package de.brarato.youandme;

/**
 * Permission name for receiving C2DM messages.
 */
public final class Manifest {
    /**
     * Nested naming mirrors the platform's Manifest.permission constants.
     */
    public final static class permission {
        public final static String C2D_MESSAGE = "de.brarato.youandme.permission.C2D_MESSAGE";
    }
}
