package com.ixnotec.speechkit;

/**
 * Whether a recognition delivers only its final result or partial results as well.
 */
public enum ResultDeliveryType {
    /**
     * FINAL delivers only the final result. PROGRESSIVE delivers partial results as well.
     */
    FINAL,
    PROGRESSIVE
}
