package exception;

/**
 * Failure of a file encryption or decryption. Checked, and deliberately not an IOException.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, as CryptoUtils.crypt does for whatever the native call threw.
     */
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
