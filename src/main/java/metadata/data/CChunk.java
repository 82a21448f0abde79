package metadata.data;

import com.google.common.base.Strings;

import config.Constants;

import java.util.List;
import java.util.stream.Collectors;

/**
 * One content chunk of a file, parsed from a '|'-delimited record in the order id|size|hash.
 */
public class CChunk {
    private int id;
    private long size;
    private String hash;

    public CChunk(int id, long size, String hash) {
        this.id = id;
        this.size = size;
        this.hash = hash;
    }

    public CChunk(String rawChunk) {
        // Missing fields are tolerated as in HashChunk: the native side answers "-1" alone for a
        // missing file.
        String[] data = rawChunk.split(Constants.VALUE_DELIMITER);
        // An empty record splits into one empty field, so id and size stay 0. A field that is not
        // a number throws NumberFormatException.
        this.id = data.length >= 1 && !data[0].isEmpty() ? Integer.valueOf(data[0]) : 0;
        this.size = data.length >= 2 && !data[1].isEmpty() ? Long.valueOf(data[1]) : 0;
        // split drops empty trailing fields, so "0|0|" gives a null hash, not an empty one.
        // toString writes null back as empty.
        this.hash = data.length >= 3 ? data[2] : null;
    }

    /**
     * Joins the records with the element delimiter the native side splits on.
     */
    public static String serializeArray(List<CChunk> chunks) {
        // An empty list gives an empty string, with no comma at either end.
        return chunks.stream().map(CChunk::toString).collect(Collectors.joining(","));
    }

    public int getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public String toString() {
        return id + "|" + size + "|" + Strings.nullToEmpty(hash);
    }
}
