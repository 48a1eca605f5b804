/*
 * Keeps one JSON object encrypted with AES-GCM, using a key held in the Android Keystore, inside a
 * private SharedPreferences entry. save encrypts the whole object and writes "iv:ciphertext" in
 * Base64. load splits that text, decrypts it and parses it back, or returns an empty object if
 * nothing was ever saved. Both methods are synchronized, so on one instance a load and a save
 * never interleave. Each save replaces the entire stored object.
 */
package ru.belrorex.vpn;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Vault {
    private final Context context;

    Vault(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The key is created on first use under a fixed alias. Every later call returns that same key,
     * so anything saved earlier can still be decrypted.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("belrorex_credentials")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            );
            generator.init(
                new KeyGenParameterSpec.Builder(
                    "belrorex_credentials",
                    KeyProperties.PURPOSE_ENCRYPT
                        | KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_NONE
                    )
                    .build()
            );
            generator.generateKey();
        }
        return (SecretKey) store.getKey("belrorex_credentials", null);
    }

    synchronized JSONObject load() throws Exception {
        String stored = context
            .getSharedPreferences("secure", Context.MODE_PRIVATE)
            .getString("vault", null);
        if (stored == null) return new JSONObject();
        String[] parts = stored.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
        );
        return new JSONObject(
            new String(
                cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8
            )
        );
    }

    synchronized void save(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed in, so the provider generates a fresh one for each save. getIV reads it
        // back so load can rebuild the GCMParameterSpec.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String stored =
            Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
            + ":"
            + Base64.encodeToString(
                cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP
            );
        // commit writes synchronously and reports failure. A false result becomes an exception, so
        // a caller never believes unsaved credentials were stored.
        if (!context
            .getSharedPreferences("secure", Context.MODE_PRIVATE)
            .edit()
            .putString("vault", stored)
            .commit())
            throw new Exception("Storage failed");
    }
}
