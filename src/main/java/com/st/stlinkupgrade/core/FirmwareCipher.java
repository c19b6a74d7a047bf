package com.st.stlinkupgrade.core;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in ECB over the whole 16-byte blocks of the data; bytes past the last whole block are
 * copied as they are.
 */
final class FirmwareCipher {

  /**
   * The phrase's characters, low 8 bits each, cut or zero-padded to 16 bytes.
   */
  static void makeKey(final String phrase, final byte[] key) {
    Arrays.fill(key, (byte) 0);
    for (int i = 0; i < Math.min(phrase.length(), key.length); i++) {
      key[i] = (byte) phrase.charAt(i);
    }
  }

  static void encryptFirmware(final byte[] in, final byte[] out, final byte[] key, final int length) {
    encrypt(in, out, key, length);
  }

  static void encryptHeader(final byte[] in, final byte[] out, final byte[] key, final int length) {
    encrypt(in, out, key, length);
  }

  private static void encrypt(final byte[] in, final byte[] out, final byte[] key, final int length) {
    // NoPadding takes whole blocks only. Length 1000 gives 992 encrypted bytes and 8 copied plain;
    // a length under 16 encrypts nothing.
    final int whole = length / 16 * 16;
    try {
      final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      // A key that is not 16, 24 or 32 bytes long fails here and comes out as
      // IllegalStateException.
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
      cipher.doFinal(in, 0, whole, out, 0);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    System.arraycopy(in, whole, out, whole, length - whole);
  }
}
