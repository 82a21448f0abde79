package exception;

import java.io.IOException;

/**
 * A node of the virtual folder tree already holds the name that is to be created.
 */
public class FileAlreadyExistsException extends IOException {

    /**
     * The path is the whole message. The simple name matches java.nio.file's exception, so the
     * import decides what a catch matches.
     */
    public FileAlreadyExistsException(String path) {
        super(path);
    }
}
