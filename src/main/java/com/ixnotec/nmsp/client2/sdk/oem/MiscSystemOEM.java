/*
 * Provides platform implementations of a keyed SHA-1 message authentication code, using the
 * standard javax.crypto Mac API, and of random UUID strings. The two-argument HMAC overload
 * delegates to the offset form with offset zero, so both share the same null and failure handling.
 */
package com.ixnotec.nmsp.client2.sdk.oem;

import com.ixnotec.nmsp.client2.sdk.common.oem.api.MiscSystem;

import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MiscSystemOEM extends MiscSystem {
    @Override
    protected byte[] HMAC_SHA1_impl(byte[] key, byte[] data) {
        return HMAC_SHA1_impl(key, data, 0);
    }

    @Override
    protected byte[] HMAC_SHA1_impl(byte[] secretBytes, byte[] message, int offset) {
        // A null key or message gives an empty array rather than an exception, which callers
        // cannot tell apart from the failure result below.
        if (secretBytes == null || message == null)
            return new byte[0];

        try {
            SecretKeySpec key = new SecretKeySpec(secretBytes,"HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(key);
            // only the part of the message starting at offset is signed
            mac.update(message, offset, message.length - offset);
            byte[] rawHmac = mac.doFinal();
            return rawHmac;
        } catch(Exception e) {
            // Any exception, such as an empty key rejected by SecretKeySpec or an offset outside
            // the message, also yields an empty array.
            return new byte[0];
        }
    }

    @Override
    protected String newUUID_impl() {
        // A random version 4 UUID in its 36-character hyphenated text form.
        return UUID.randomUUID().toString();
    }   
}
