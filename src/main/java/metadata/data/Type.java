/*
 * Maps each entry kind to its integer code and back; among the four regular codes the low bit
 * marks a file and adding two marks it shared.
 */
package metadata.data;

import java.util.HashMap;
import java.util.Map;

public enum Type {
    Folder(0), SharedFolder(2),
    File(1),   SharedFile(3),

    NotExist(-1),
    UnknownError(-2);

    int intVal;
    Type(int intVal) {
        this.intVal = intVal;
    }

    public int getInt() {
        return this.intVal;
    }

    private static final Map<Integer, Type> ENUMS = new HashMap<>();

    /**
     * Returns null for any code without a constant, such as 4.
     */
    public static Type fromInt(int intVal) {
        return ENUMS.get(intVal);
    }

    static {
        for (Type myEnum : Type.values()) {
            ENUMS.put(myEnum.getInt(), myEnum);
        }
    }
}
