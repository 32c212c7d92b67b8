package com.melnezo.repeaterservice;

import com.example.uartdemo.Tools;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the serial link to meters and bridges: hex text in and out (upper case), whole 16-byte
 * blocks, ECB, no padding, no IV.
 */
class AESUtils {
    static String Encrypt(String hexData, String hexKey) {
        return run(Cipher.ENCRYPT_MODE, hexData, hexKey);
    }

    static String Decrypt(String hexData, String hexKey) {
        return run(Cipher.DECRYPT_MODE, hexData, hexKey);
    }

    private static String run(int mode, String hexData, String hexKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Tools.HexString2Bytes(hexKey), "AES"));
            byte[] out = cipher.doFinal(Tools.HexString2Bytes(hexData));
            return Tools.Bytes2HexString(out, out.length);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
