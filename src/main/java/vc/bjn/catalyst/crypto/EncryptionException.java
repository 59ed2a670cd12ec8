package vc.bjn.catalyst.crypto;

/**
 * A value could not be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
