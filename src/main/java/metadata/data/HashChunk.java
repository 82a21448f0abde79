/*
 * Holds one record of type, size, key and hash, built either from given values or by splitting a
 * delimited string, with equality based on all four fields.
 */
package metadata.data;

import config.Constants;

import java.util.Objects;

public class HashChunk {
    private Integer type;
    private Long size;
    private String key;
    private String hash;
    
    public HashChunk(Integer type, Long size, String key, String hash) {
        this.type = type;
        this.size = size;
        this.key = key;
        this.hash = hash;
    }
    
    /**
     * Rejects null or empty input; otherwise a non-numeric first or second field makes valueOf
     * throw NumberFormatException.
     */
    public HashChunk(String rawChunk) {
        if (rawChunk == null || rawChunk.isEmpty()) {
            throw new IllegalArgumentException("Error while creating new HashChunk from string: rawChunk can't be empty.");
        }

        String[] data = rawChunk.split(Constants.VALUE_DELIMITER);

        this.type = data.length >= 1 && data[0] != null && !data[0].isEmpty() ?
                Integer.valueOf(data[0]) : 0;
        // The int literal and the Long are promoted to long, so a missing size boxes to Long 0.
        this.size = data.length >= 2 && data[1] != null && !data[1].isEmpty() ?
                Long.valueOf(data[1]) : 0;
        // Unlike FolderContent, an absent key or hash stays null rather than empty, and
        // Objects.equals in equals treats two nulls as equal.
        this.key  = data.length >= 3 ?
                data[2] : null;
        this.hash = data.length >= 4 ?
                data[3] : null;
    }

    /**
     * Unboxes type, so a chunk made by the four-argument constructor with a null type throws
     * NullPointerException here.
     */
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }
    public void setSize(long size) {
        this.size = size;
    }

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HashChunk hashChunk = (HashChunk) o;
        return Objects.equals(type, hashChunk.type) && Objects.equals(size, hashChunk.size) && Objects.equals(key, hashChunk.key) && Objects.equals(hash, hashChunk.hash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, size, key, hash);
    }

    @Override
    public String toString() {
        return "HashChunk [type=" + type + ", size=" + size + ", key=" + key + ", hash=" + hash + "]";
    }
}
