/*
 * Pairs a user hash with a cipher key as mutable strings, with no checks on either value; toString
 * prints both in full.
 */
package metadata.data;

public class InitData {

    private String userHash;
    private String cipherKey;

    public InitData(String userHash, String cipherKey) {
        this.userHash = userHash;
        this.cipherKey = cipherKey;
    }


    public String getUserHash() {
        return userHash;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public String getCipherKey() {
        return cipherKey;
    }

    public void setCipherKey(String cipherKey) {
        this.cipherKey = cipherKey;
    }


    @Override
    public String toString() {
        return "InitData{" +
                "userHash='" + userHash + '\'' +
                ", cipherKey='" + cipherKey + '\'' +
                '}';
    }
}
