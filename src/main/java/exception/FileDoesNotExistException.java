package exception;

import java.io.IOException;

/**
 * A node of the virtual folder tree that is looked up does not exist.
 */
public class FileDoesNotExistException extends IOException {

    /**
     * The path is the whole message, so getMessage() gives it back unchanged.
     */
    public FileDoesNotExistException(String path) {
        super(path);
    }
}
