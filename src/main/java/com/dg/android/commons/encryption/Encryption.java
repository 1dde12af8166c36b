package com.dg.android.commons.encryption;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based file encryption: a key from PBKDF2 over the password and a random salt, then
 * AES-GCM with a random IV. The file holds salt, IV and cipher text; GCM's tag makes a wrong
 * password or a broken file fail.
 */
public class Encryption {

    private static final String SUFFIX = ".enc";
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;

    /** Writes file encrypted beside it, named with ".enc" added, and returns that file. */
    public static File encrypt(String password, File file) throws EncryptionException {
        try {
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(Files.readAllBytes(file.toPath()));
            File encrypted = new File(file.getParentFile(), file.getName() + SUFFIX);
            Files.write(encrypted.toPath(), ByteBuffer.allocate(salt.length + iv.length + data.length)
                    .put(salt).put(iv).put(data).array());
            return encrypted;
        } catch (IOException | GeneralSecurityException e) {
            throw new EncryptionException("Encryption failed", e);
        }
    }

    /** Writes file decrypted beside it, named without ".enc", and returns that file. */
    public static File decrypt(String password, File file) throws EncryptionException {
        try {
            byte[] all = Files.readAllBytes(file.toPath());
            if (all.length < SALT_LENGTH + IV_LENGTH) {
                throw new EncryptionException("Not an encrypted file: " + file.getName());
            }
            ByteBuffer in = ByteBuffer.wrap(all);
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            in.get(salt).get(iv);
            byte[] data = cipher(Cipher.DECRYPT_MODE, password, salt, iv)
                    .doFinal(all, SALT_LENGTH + IV_LENGTH, all.length - SALT_LENGTH - IV_LENGTH);
            String name = file.getName();
            if (name.endsWith(SUFFIX)) {
                name = name.substring(0, name.length() - SUFFIX.length());
            }
            File decrypted = new File(file.getParentFile(), name);
            Files.write(decrypted.toPath(), data);
            return decrypted;
        } catch (IOException | GeneralSecurityException e) {
            throw new EncryptionException("Decryption failed: wrong password or damaged file", e);
        }
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
