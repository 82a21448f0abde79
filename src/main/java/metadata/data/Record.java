/*
 * Groups the list of hash chunks and the list of CChunk values that make up one record.
 */
package metadata.data;

import java.util.Collections;
import java.util.List;

public class Record {

    private List<HashChunk> hashChunkArray;
    private List<CChunk> cChunkArray;

    public Record(List<HashChunk> hashChunkArray, List<CChunk> cChunkArray) {

        // A null list becomes Collections.emptyList(), which is immutable, so adding to it throws
        // UnsupportedOperationException; the setters store whatever they get, null included.
        this.hashChunkArray  = hashChunkArray == null ? Collections.emptyList() : hashChunkArray;
        this.cChunkArray = cChunkArray == null ? Collections.emptyList() : cChunkArray;

    }


    public List<HashChunk> getHashChunkArray() {
        return hashChunkArray;
    }

    public void setHashChunkArray(List<HashChunk> hashChunkArray) {
        this.hashChunkArray = hashChunkArray;
    }

    public List<CChunk> getCChunkArray() {
        return cChunkArray;
    }

    public void setcChunkArray(List<CChunk> cChunkArray) {
        this.cChunkArray = cChunkArray;
    }

    @Override
    public String toString() {
        return "Record{" +
                "hashChunkArray=" + hashChunkArray +
                ", cChunkArray=" + cChunkArray +
                '}';
    }

}
