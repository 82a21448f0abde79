/*
 * Parses one delimited record into a folder entry's type, size, sharing hash and key, and name,
 * and answers whether the entry is a folder, a file or shared. The replication count is not part
 * of the record; it starts at zero and is filled in later through setReplications.
 */
package metadata.data;

import config.Constants;

public class FolderContent {
    /**
     * Null when the parsed number matches no Type constant, because Type.fromInt then returns
     * null; getTypeInt would then throw NullPointerException.
     */
    private Type type;
    private long size;
    private String sharedHash;
    private String sharedKey;
    private String name;
    private long replications = 0;

    public FolderContent(String rawFolderContent) {
        // String.split drops trailing empty fields, so a record whose last fields are empty yields
        // a shorter array, and those fields take the defaults below.
        String[] data = rawFolderContent.split(Constants.VALUE_DELIMITER);
        this.type = Type.fromInt(data.length >= 1 && data[0] != null && !data[0].isEmpty() ?
                Integer.valueOf(data[0]) : 0);
        this.size = data.length >= 2 && data[1] != null && !data[1].isEmpty() ?
                Long.valueOf(data[1]) : 0;
        // A missing hash or key becomes an empty string, while a missing name stays null.
        this.sharedHash = data.length >= 3 && data[2] != null?
                data[2] : "";
        this.sharedKey = data.length >= 4 && data[3] != null?
                data[3] : "";
        this.name = data.length >= 5?
                data[4] : null;
    }

    public Type getType() {
        return type;
    }

    public int getTypeInt() {
        return type.getInt();
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setTypeFromInt(int type) {
        this.type = Type.fromInt(type);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getReplications() {
        return replications;
    }

    public void setReplications(long replications) {
        this.replications = replications;
    }

    public String getSharedHash() {
        return sharedHash;
    }

    public void setSharedHash(String sharedHash) {
        this.sharedHash = sharedHash;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    public boolean isFolder() {
        return this.type == Type.Folder ||
               this.type == Type.SharedFolder;
    }

    public boolean isFile() {
        // Any type that is not a folder type counts as a file, including NotExist, UnknownError
        // and a null type.
        return !this.isFolder();
    }

    public boolean isShared() {
        return this.type == Type.SharedFile ||
               this.type == Type.SharedFolder;
    }

    @Override
    public String toString() {
        return "FolderContent [type=" + type + ", size=" + size + ", sharedHash=" + sharedHash + ", sharedKey="
                + sharedKey + ", name=" + name + ", replications=" + replications + "]";
    }
}
