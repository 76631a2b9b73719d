/*
 * Builds a new cipher on each call, encrypts the input's UTF-8 bytes with the fixed key and IV,
 * and returns the result as one line of Base64 through Base64Util. Any cipher failure is thrown to
 * the caller.
 */
package com.zalbezo.gp.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the "payload" and "secret" fields of the server protocol: AES/CBC with PKCS5 padding
 * under the key the platform server shares with the SDK, Base64 encoded.
 */
public class Encryptor {
    private static final byte[] KEY = "zalbezo-sdk-2024".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "zalbezo-iv-00001".getBytes(StandardCharsets.UTF_8);

    public String encrypt(String input) throws Exception {
        // A fresh Cipher per call means concurrent callers never share one cipher's state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // PKCS5 padding rounds up to 16-byte blocks. For example, 20 input bytes give 32 encrypted
        // bytes, which encode to 44 Base64 characters.
        return Base64Util.encode(cipher.doFinal(input.getBytes(StandardCharsets.UTF_8)));
    }
}
