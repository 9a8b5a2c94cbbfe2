/*
 * Supplies platform helpers: an HMAC-SHA1 digest computed through javax.crypto and random UUID
 * strings.
 */
package com.ixnotec.nmsp.client.sdk.oem;

import com.ixnotec.nmsp.client.sdk.common.oem.api.MiscSystem;

import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MiscSystemOEM extends MiscSystem {
  protected byte[] HMAC_SHA1_impl(byte[] key, byte[] data) {
    return HMAC_SHA1_impl(key, data, 0);}

  protected byte[] HMAC_SHA1_impl(byte[] key, byte[] data, int messageoffset) {
    byte[] digest;
    
    // Null input, like any exception below, yields an empty array instead of an error.
    if (key==null || data == null)
      return new byte[0];
      
    try
    {
    SecretKeySpec secret = new SecretKeySpec(key, "HmacSHA1");
    Mac m = Mac.getInstance("HmacSHA1");
    m.init(secret);
    // Hashes from messageoffset to the end of data; with 10 bytes and an offset of 4, bytes 4 to 9
    // are used.
    m.update(data, messageoffset, data.length-messageoffset);
    digest = m.doFinal();
    }
    catch (Exception e)
    {
      digest = new byte[0];
    }
    return digest;
  }
  
  protected String newUUID_impl() {
     UUID uuid = UUID.randomUUID();
     return uuid.toString();
  }
}
