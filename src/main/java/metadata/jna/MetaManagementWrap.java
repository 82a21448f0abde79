package metadata.jna;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import config.Constants;

import exception.FileAlreadyExistsException;
import exception.FileDoesNotExistException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import metadata.data.CChunk;
import metadata.data.FolderContent;
import metadata.data.HashChunk;
import metadata.data.Type;
import metadata.jna.function.MetaManagement;
import metadata.jna.struct.StringByReference;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.PathUtils;

/**
 * Java facade over the JNA MetaManagement binding. It parses the comma- and '|'-delimited strings
 * the native side returns and turns its negative return codes into exceptions.
 */
public class MetaManagementWrap {

    private static final Logger LOG = LoggerFactory.getLogger(MetaManagementWrap.class.getSimpleName().toUpperCase());

    private MetaManagement metaManagement;

    public static MetaManagementWrap getInstance() {
        // The search path is the classpath root, so the native library must sit in a classpath
        // directory and not inside a jar. Outside a directory, getSystemResource("") can return
        // null.
        LOG.debug("Trying to access Native library with name: {} in directory: {}", Constants.META_LIB_NAME_SEARCH_NAME1, ClassLoader.getSystemResource("").getPath());

        System.setProperty("jna.library.path", ClassLoader.getSystemResource("").getPath());
        NativeLibrary.addSearchPath(Constants.META_LIB_NAME_SEARCH_NAME1, ClassLoader.getSystemResource("").getPath());
        NativeLibrary.addSearchPath(Constants.META_LIB_NAME_SEARCH_NAME2, ClassLoader.getSystemResource("").getPath());
        NativeLibrary.addSearchPath(Constants.META_LIB_NAME_SEARCH_NAME3, ClassLoader.getSystemResource("").getPath());
        NativeLibrary.addSearchPath(Constants.META_LIB_NAME_SEARCH_NAME4, ClassLoader.getSystemResource("").getPath());
        // Each call creates a new wrapper.

        MetaManagement metaManagement = Native.load(Constants.META_LIB_NAME_SEARCH_NAME2, MetaManagement.class);

        LOG.debug("Native library was successfully loaded");

        return new MetaManagementWrap(metaManagement);
    }

    /**
     * Load the root meta-file from disk.
     * @param rootFileName  File to read
     * @throws IOException  if the native call reports an error
     */
    public void meta_loadRootChunk(String rootFileName) throws IOException {
        if (rootFileName == null || rootFileName.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(
                            "Argument fileName cant be null or empty (%s).",
                            rootFileName
                    )
            );
        }
        int code = metaManagement.meta_loadRootChunk(rootFileName);
        // Zero and any positive code are treated as success.
        switch (code) {
            case -3 -> throw new IOException("Can't set up cipher key.");
            case -2 -> throw new IOException("Can't create decrypted file.");
            case -1 -> throw new IOException("Can't open decrypted file.");
        }
    }

    public MetaManagementWrap(MetaManagement metaManagement) {
        this.metaManagement = metaManagement;
    }

    /**
     * Initialise FS for the first time.
     */
    public List<HashChunk> meta_firstLaunch(String username, int storageSize, String lastConnect) {
        // The result goes through parseHashChunkArray, which splits on ',' without checking for
        // null, so a null native result throws NullPointerException.
        return parseHashChunkArray(metaManagement.meta_firstLaunch(username, storageSize, lastConnect));
    }

    public void meta_Init(String cipherKey, String localChunkStoragePath, String userHash) {
        metaManagement.meta_Init(cipherKey, localChunkStoragePath, userHash);
    }

    /**
     * Generate a private key hash for the provided {@code filePath} value.
     * @param filePath Value to hash
     */
    public String genPrivateKeyHash(String filePath) {
        StringByReference output =
                new StringByReference();
        metaManagement.genPrivateKeyHash(output, filePath);
        return output.getValue();
    }

    /**
     * Creates folder in '/path'
     * @param name New directory name
     * @param path Path to the parent directory
     * @return List of meta-record hashes
     */
    public List<HashChunk> meta_createNewFolder(String name, String path) throws IOException {
        List<HashChunk> hashChunks = parseHashChunkArray(metaManagement.meta_createNewFolder(name, path));
        // A single returned chunk with a negative type is a status marker and not a record. Other
        // types pass through unchanged.
        if (hashChunks != null && hashChunks.size() == 1) {
            int type = hashChunks.get(0).getType();
            switch (type) {
                case -1 -> throw new FileAlreadyExistsException(PathUtils.resolveFilePath(path, name));
                case -2 -> throw new IOException(String.format("Could not create folder %s on path %s. Wrong path format?", name, path));
            }
        }
        return hashChunks;
    }

    /**
     * Get all files in a directory and return them along with types
     * @param path Full directory path (including name)
     * @return List of files and their types
     */
    public List<FolderContent> meta_getFolderContent(String path) throws FileDoesNotExistException {
        List<FolderContent> contentArray = parseFolderContentArray(metaManagement.meta_getFolderContent(path));
        // A single NotExist entry means the path is missing. An empty listing arrives as one entry
        // of type Folder, since the type field is empty.
        if (contentArray.size() == 1 && contentArray.get(0).getType() == Type.NotExist) {
            throw new FileDoesNotExistException(path);
        }
        for (FolderContent c : contentArray) {
            // Each file entry costs one extra native call. The replication count is read from the
            // size field of the first returned chunk, and an empty result would throw
            // IndexOutOfBoundsException.
            if (c.isFile()) {
                List<HashChunk> result = meta_getFileReplication(PathUtils.resolveFilePath(path, c.getName()));
                c.setReplications(result.get(0).getSize());
            }
        }
        LOG.debug("Returning folder content for '{}': {}", path, contentArray);
        return contentArray;
    }

    /**
     * Modify the file in {@code path} and return meta-records
     * @param _size Size of the file in bytes
     * @param chunkArray Raw chunk array delimited by comma (",")
     * @param _path Exact path to file (<b>including name</b>)
     * @return List of meta-records
     */
    public List<HashChunk> meta_updateFile(long _size, String chunkArray, String _path) {
        return parseHashChunkArray(metaManagement.meta_updateFile(_size, chunkArray, _path));
    }

    /**
     * Rename file in {@code path} to {@code newName}
     * @param path Exact path to file (<b>including name</b>)
     * @param newName New file name
     * @return List of update meta-records
     */
    public List<HashChunk> meta_setFileName(String path, String newName) {
        return parseHashChunkArray(metaManagement.meta_setFileName(path, newName));
    }

    /**
     * Rename folder in {@code path} to {@code newName}
     * @param path Exact path to folder (<b>including name</b>)
     * @param newName New folder name
     * @return List of update meta-records
     */
    public List<HashChunk> meta_setFolderName(String path, String newName) {
        return parseHashChunkArray(metaManagement.meta_setFolderName(path, newName));
    }

    /**
     * Get all chunks of file in {@code path}
     * @param path Exact path to file (<b>including name</b>)
     * @return Array of chunks
     * @throws FileDoesNotExistException if the file does not exist
     */
    public List<CChunk> meta_getFileChunks(String path) throws FileDoesNotExistException {
        List<CChunk> chunks = parseCChunkArray(metaManagement.meta_getFileChunks(path));
        // An id of -1 on a lone chunk signals a missing file.
        if (chunks != null && chunks.size() == 1 && chunks.get(0).getId() == -1) {
            throw new FileDoesNotExistException(path);
        }
        return chunks;
    }

    /**
     * Create new file in {@code directoryPath}
     * @param fileName File name
     * @param fileSize File size in bytes
     * @param replicationNumber Number of file replications
     * @param rawChunkArray Raw chunk array delimited by comma (",")
     * @param directoryPath Folder in which a new file will be created
     * @return List of modified meta-chunks
     */
    public List<HashChunk> meta_createNewFile(String fileName, long fileSize, int replicationNumber, String rawChunkArray, String directoryPath) {
        return parseHashChunkArray(metaManagement.meta_createNewFile(fileName, fileSize, replicationNumber, rawChunkArray, directoryPath));
    }

    /**
     * Get hash of root meta-record
     * @return Hash
     */
    public String meta_user_getRootMetaChunkHash() { return metaManagement.meta_user_getRootMetaChunkHash(); }

    /**
     * Load user meta-chunk from {@code fileName}
     * @param fileName File name
     * @throws IOException if the native call reports an error
     */
    public void meta_user_loadChunk(String fileName) throws IOException {
        int code = metaManagement.meta_user_loadChunk(fileName);
        switch (code) {
            case -3 -> {
                LOG.error("Can't set up cipher key");
                throw new IOException("Can't set up cipher key");
            }
            case -2 -> {
                LOG.error("Can't create decrypted file");
                throw new IOException("Can't create decrypted file");
            }
            case -1 -> {
                LOG.error("Can't open decrypted file");
                throw new IOException("Can't open decrypted file");
            }
        }
    }

    /**
     * Remove directory and it's content and update file structure
     * @param path Exact path to directory (<b>including name</b>)
     * @return List of updated hash records
     */
    public List<HashChunk> meta_deleteFolder(String path) {
        return parseHashChunkArray(metaManagement.meta_deleteFolder(path));
    }

    /**
     * Remove file and update file structure
     * @param path Exact path to file (<b>including name</b>)
     * @return List of new meta-records
     */
    public List<HashChunk> meta_deleteFile(String path) {
        return parseHashChunkArray(metaManagement.meta_deleteFile(path));
    }

    private List<HashChunk> parseHashChunkArray(String raw) {
        List<HashChunk> hashArray = new ArrayList<>();
        LOG.debug("Method: 'parseHashChunkArray' : string received: {}", raw);
        // An empty string still yields one element, so the HashChunk constructor throws on an
        // empty native result.
        String[] chunksString = raw.split(Constants.ELEMENT_DELIMITER);
        for (String chunkString: chunksString) {
            hashArray.add(new HashChunk(chunkString));
        }
        return hashArray;
    }

    private @NonNull List<FolderContent> parseFolderContentArray(String raw) {
        List<FolderContent> folderContentArray = new ArrayList<>();
        LOG.debug("Method: 'parseFolderContentArray' : string received: {}", raw);
        // Only this parser tolerates null and returns an empty list, so callers see no entries
        // instead of an exception.
        if (raw == null) {
            return folderContentArray;
        }
        String[] chunksString = raw.split(Constants.ELEMENT_DELIMITER);
        for (String chunkString: chunksString) {
            folderContentArray.add(new FolderContent(chunkString));
        }
        return folderContentArray;
    }

    private List<CChunk> parseCChunkArray(String raw) {
        List<CChunk> cChunkArray = new ArrayList<>();
        String[] cChunksString = raw.split(Constants.ELEMENT_DELIMITER);
        for (String chunkString: cChunksString) {
            cChunkArray.add(new CChunk(chunkString));
        }
        System.out.println(cChunkArray);
        return cChunkArray;
    }

    public void meta_Exit() { metaManagement.meta_Exit(); }

    /**
     * Generate a new file name hash from the file path, user name and timestamp.
     */
    public String genHashSha256_64ext(String filePath, String userName, String timestamp) throws IOException {
        StringByReference newFileNameReference = new StringByReference();
        // The hash is read from the output reference only after all three error codes have been
        // checked.
        int resultCode = metaManagement.genHashSha256_64ext(newFileNameReference, filePath, userName, timestamp);
        switch (resultCode) {
            case -1 -> {
                LOG.error("Couldn't write result value to output string variable");
                throw new IOException("Couldn't write result value to output string variable");
            }
            case -2 -> {
                LOG.error("Username is null or empty");
                throw new IOException("Username is null or empty");
            }
            case -3 -> {
                LOG.error("Timestamp is null or empty");
                throw new IOException("Timestamp is null or empty");
            }
        }
        return newFileNameReference.getValue();
    }

    public String generateAES128Key() {
        StringByReference out = new StringByReference();
        metaManagement.generateAES128Key(out);
        return out.getValue();
    }

    public String getCurrentTime() {
        StringByReference time = new StringByReference();
        metaManagement.getCurrentTime(time);
        return time.getValue();
    }

    public File encryptFileAES128CTR(String readFilePath, String writeFilePath, String key) throws IOException {
        int code = metaManagement.encryptFileAES128CTR(readFilePath, writeFilePath, key);
        // A code not listed here returns null instead of throwing, so callers must check the
        // result for null.
        switch (code) {
            case -1 -> throw new IllegalArgumentException(String.format("readFilePath argument can not be null (%s)", readFilePath));
            case -2 -> throw new IllegalArgumentException(String.format("writeFilePath argument can not be null (%s)", writeFilePath));
            case -3 -> throw new IOException("Error in function RAND_bytes in sfunc lib");
            case -4 -> throw new IOException("Could not set AES encrypt key (function AES_set_encrypt_key of sfunc lib)");
            case 0  -> { return new File(writeFilePath); }
        }
        return null;
    }

    public File decryptFileAES128CTR(String readFilePath, String writeFileName, String key) throws IOException {
        int code = metaManagement.decryptFileAES128CTR(readFilePath, writeFileName, key);
        switch (code) {
            case -1 -> throw new IllegalArgumentException(String.format("readFilePath argument can not be null (%s)", readFilePath));
            case -2 -> throw new IllegalArgumentException(String.format("writeFileName argument can not be null (%s)", writeFileName));
            // Decryption has no RAND_bytes step, so -3 here means a key setup failure, unlike in
            // the encrypt call.
            case -3 -> throw new IOException("Could not set AES encrypt key (function AES_set_encrypt_key of sfunc lib)");
            case 0  -> { return new File(writeFileName); }
        }
        return null;
    }

    public List<HashChunk> meta_setFileShared(String path) {
        return parseHashChunkArray(metaManagement.meta_setFileShared(path));
    }

    public List<HashChunk> meta_setFileReplication(int replication, String path) {
        return parseHashChunkArray(metaManagement.meta_setFileReplication(replication, path));
    }

    public List<HashChunk> meta_getFileReplication(String path) {
        return parseHashChunkArray(metaManagement.meta_getFileReplication(path));
    }

    /**
     * Converts the native string with the same parser as the other meta calls.
     */
    public List<HashChunk> meta_loadSharedChunk(String _fileName, String _key, int _fileOrFolder) {
        return parseHashChunkArray(metaManagement.meta_loadSharedChunk(_fileName, _key, _fileOrFolder));
    }
}
