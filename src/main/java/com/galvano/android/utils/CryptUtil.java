package com.galvano.android.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Market keys travel XOR-ed byte by byte with the client secret, then Base64-encoded.
 */
public class CryptUtil {

    public static String deCrypt(String text, String key) {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        byte[] secret = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= secret[i % secret.length];
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
