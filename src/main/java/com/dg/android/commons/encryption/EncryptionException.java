package com.dg.android.commons.encryption;

/** A missing or wrong password, or a file that can't be encrypted or decrypted. */
public class EncryptionException extends Exception {

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
