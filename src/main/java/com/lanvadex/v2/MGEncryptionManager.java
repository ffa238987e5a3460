package com.lanvadex.v2;

import com.google.common.base.Strings;
import com.lanvadex.v2.object.MGProfile;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGEncryptionManager {
    private static final String TAG = "MGEncryptionManager";

    /**
     * Encrypts given plain credential
     * @param plainData The plain credential to encrypt
     * @return The encrypted credential, the input unchanged if no encryptor is available,
     *         null if the input is empty or an error occurred
     */
    @Nullable
    public static byte[] encrypt(@Nullable byte[] plainData) {
        Cipher encryptor = getEncryptor();
        if (encryptor != null) {
            if (plainData == null || plainData.length == 0) {
                plainData = null;
            }
            else {
                try {
                    plainData = encryptor.doFinal(plainData);
                } catch (Exception e) {
                    printStackTrace(e);
                    plainData = null; // Returns null if an exception occurs ...
                }
            }
        }
        return plainData;
    }

    /**
     * Decrypts given encrypted credential
     * @param encryptedData The encrypted credential to decrypt
     * @return The decrypted credential, the input unchanged if no decryptor is available,
     *         null if the input is empty or an error occurred
     */
    @Nullable
    public static byte[] decrypt(@Nullable byte[] encryptedData) {
        if (encryptedData == null || encryptedData.length == 0) {
            encryptedData = null;
        }
        else {
            Cipher decryptor = getDecryptor();
            if (decryptor != null) {
                try {
                    encryptedData = decryptor.doFinal(encryptedData);
                } catch (Exception e) {
                    printStackTrace(e);
                    encryptedData = null; // Returns null if an exception occurs ...
                }
            }
        }
        return encryptedData;
    }

    /**
     * Encrypts given plain credential
     * @param plainCredential The plain credential to encrypt
     * @return The encrypted credential, empty if there is no encryptor or input, null if an error occurred
     */
    @Nullable
    public static String encrypt(@Nullable String plainCredential) {
        String encryptedCredential = null;
        Cipher encryptor = getEncryptor();
        if (encryptor == null) {
            encryptedCredential = "";
        }
        else if (plainCredential == null || plainCredential.length() == 0) {
            encryptedCredential = "";
        }
        else {
            try {
                encryptedCredential = new String(Base64.encode(encryptor.doFinal(plainCredential.getBytes("UTF8"))));
            } catch (Exception e) {
                printStackTrace(e);
                encryptedCredential = null; // Returns null if an exception occurs ...
            }
        }
        return encryptedCredential;
    }

    /**
     * Decrypts given encrypted credential
     * @param encryptedCredential The encrypted credential to decrypt
     * @return The decrypted credential, empty if there is no decryptor or input, null if an error occurred
     */
    @Nullable
    public static String decrypt(@Nullable String encryptedCredential) {
        String decryptedCredential = null;
        if (Strings.isNullOrEmpty(encryptedCredential)) {
            decryptedCredential = "";
        }
        else {
            Cipher decryptor = getDecryptor();
            if (decryptor == null) {
                decryptedCredential = "";
            }
            else {
                try {
                    decryptedCredential = new String(decryptor.doFinal(Base64.decode(encryptedCredential)), "UTF8");
                } catch (Exception e) {
                    printStackTrace(e);
                    decryptedCredential = null; // Returns null if an exception occurs ...
                }
            }
        }
        return decryptedCredential;
    }

    /**
     * @return a decryptor, null if there is an error
     */
    @Nullable
    private static Cipher getDecryptor() {
        Cipher decryptor = null;
        try {
            decryptor = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
        } catch (Exception e) {
            printStackTrace(e);
            // Returns null if an exception occurs ...
        }
        if (decryptor == null) {
            decryptor = null;
        }
        else if (!MGDataManager.isLoggedIn()) {
            decryptor = null;
        }
        else {
            MGProfile profile = MGDataManager.getProfile().get();
            SecretKeySpec key = getEncryptionKey(profile);
            if (key == null) {
                decryptor = null;
            }
            else {
                IvParameterSpec ips = getEncryptionIps(profile);
                if (ips == null) {
                    decryptor = null;
                }
                else {
                    try {
                        decryptor.init(Cipher.DECRYPT_MODE, key, ips);
                    } catch (Exception e) {
                        printStackTrace(e);
                    }
                }
            }
        }
        return decryptor;
    }

    /**
     * @return an encryptor, null if there is an error
     */
    @Nullable
    private static Cipher getEncryptor() {
        Cipher encryptor = null;
        try {
            encryptor = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
        } catch (Exception e) {
            printStackTrace(e);
            // Returns null if an exception occurs ...
        }
        if (encryptor == null) {
            encryptor = null;
        }
        else if (!MGDataManager.isLoggedIn()) {
            encryptor = null;
        }
        else {
            MGProfile profile = MGDataManager.getProfile().get();
            SecretKeySpec key = getEncryptionKey(profile);
            if (key == null) {
                encryptor = null;
            }
            else {
                IvParameterSpec ips = getEncryptionIps(profile);
                if (ips == null) {
                    encryptor = null;
                }
                else {
                    try {
                        encryptor.init(Cipher.ENCRYPT_MODE, key, ips);
                    } catch (Exception e) {
                        printStackTrace(e);
                    }
                }
            }
        }
        return encryptor;
    }

    /**
     * Note: This method must not be invoked when MGDataManager is not logged in
     * @return the encryption ips, null if there is an error
     */
    @Nullable
    private static synchronized IvParameterSpec getEncryptionIps(@NotNull MGProfile profile) {
        IvParameterSpec ips = null;
        byte[] iv = profile.getIv();
        if (iv == null || iv.length == 0) {
            iv = generateIv();
            if (iv == null || iv.length == 0) {
                iv = null;
            }
            else {
                profile.setIv(iv);
                MGDataManager.updateProfile(profile);
            }
        }
        if (iv != null) {
            try {
                ips = new IvParameterSpec(iv);
            } catch (Exception e) {
                printStackTrace(e);
                // Returns null if an exception occurs ...
            }
        }
        return ips;
    }

    /**
     * Note: This method must not be invoked when MGDataManager is not logged in
     * @return an iv, null if there is an error
     */
    @Nullable
    private static byte[] generateIv() {
        byte[] iv = null;
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG"); // Attempts to use SHA1 pseudorandom number generation
            /* Generates 16 random bytes */
            iv = random.generateSeed(16);
        }
        catch (NoSuchAlgorithmException e) {
            printStackTrace(e);
            // Returns null if an exception occurs ...
        }
        return iv;
    }

    /**
     * Note: This method must not be invoked when MGDataManager is not logged in
     * @return the encryption key, null if there is an error
     */
    @Nullable
    private static synchronized SecretKeySpec getEncryptionKey(@NotNull MGProfile profile) {
        SecretKeySpec key = null;
        byte[] rawKey = profile.getKey();
        if (rawKey == null || rawKey.length == 0) {
            rawKey = generateRawKey();
            if (rawKey == null || rawKey.length == 0) {
                rawKey = null;
            }
            else {
                profile.setKey(rawKey);
                MGDataManager.updateProfile(profile);
            }
        }
        if (rawKey != null) {
            key = new SecretKeySpec(rawKey, "AES");
        }
        return key;
    }

    /**
     * Note: This method must not be invoked when MGDataManager is not logged in
     * @return a raw key, null if there is an error
     */
    @Nullable
    private static byte[] generateRawKey() {
        KeyGenerator keygen = null;
        try {
            keygen = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            printStackTrace(e);
            // Returns null if an exception occurs ...
        }
        byte[] rawKey = null;
        if (keygen == null) {
            rawKey = null;
        }
        else {
            keygen.init(256); // 256-bit AES key
            rawKey = keygen.generateKey().getEncoded();
        }
        return rawKey;
    }

    private static void printStackTrace(Exception e) {
        MGLanvadex.printStackTrace(e, TAG);
    }
}
