package metadata.jna.struct;

import com.sun.jna.ptr.ByReference;

/**
 * Zeroed buffer that the native side writes a C string into.
 */
public class StringByReference extends ByReference {

    /**
     * A 64-character hash and its terminator.
     */
    private static final int SIZE = 65;

    public StringByReference() {
        super(SIZE);
        // Zeroing keeps a terminator inside the buffer even when the native side writes nothing.
        getPointer().clear(SIZE);
    }

    public String getValue() {
        return getPointer().getString(0);
    }
}
