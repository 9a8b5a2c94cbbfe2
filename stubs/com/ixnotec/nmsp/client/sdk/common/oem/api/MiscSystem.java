// Stand-in for the NMSP client library's common OEM MiscSystem API (signing and UUIDs).
package com.ixnotec.nmsp.client.sdk.common.oem.api;

/**
 * Platform services that the platform plug-in implements: HMAC-SHA1 signatures and new UUIDs.
 */
public abstract class MiscSystem {

    /**
     * The HMAC-SHA1 of data under key.
     */
    protected abstract byte[] HMAC_SHA1_impl(byte[] key, byte[] data);

    /**
     * The HMAC-SHA1 of data from offset to its end under key.
     */
    protected abstract byte[] HMAC_SHA1_impl(byte[] key, byte[] data, int offset);

    /**
     * A new random UUID in its text form.
     */
    protected abstract String newUUID_impl();
}
