package com.jalriro.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request payload for the app's backend: the payload and its HMAC-SHA256, each in URL-safe
 * Base64, joined by a dot. The backend recomputes the HMAC with the same key.
 */
public final class SignatureUtil {

    private static final byte[] KEY = "tincat-request-signature".getBytes(StandardCharsets.UTF_8);

    public static String sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            byte[] data = payload.getBytes(StandardCharsets.UTF_8);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return Base64.encodeToString(data, flags) + "." + Base64.encodeToString(mac.doFinal(data), flags);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
