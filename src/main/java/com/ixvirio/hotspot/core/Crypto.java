package com.ixvirio.hotspot.core;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Public-key helpers for Hotspot.hotspotKeyStr.
 */
public class Crypto {

    private static final String PEM_BEGIN = "-----BEGIN";

    /**
     * Reads an X.509 (SubjectPublicKeyInfo) public key, DER or PEM, for the given algorithm, e.g.
     * "RSA". The stream is closed.
     */
    public static PublicKey readPublicKey(String algorithm, InputStream in) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }

        byte[] encoded = out.toByteArray();
        String text = new String(encoded, "US-ASCII");
        if (text.startsWith(PEM_BEGIN)) {
            // Drop the BEGIN/END lines and decode the Base64 body.
            String body = text.replaceAll("-----[A-Z ]+-----", "");
            encoded = Base64.decode(body, Base64.DEFAULT);
        }

        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * RSA with PKCS#1 v1.5 padding.
     */
    public static byte[] RSAEncrypt(byte[] data, PublicKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
