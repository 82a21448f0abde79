package application;

import com.google.common.base.Strings;

import communication.ASCommunicator;
import communication.data.Flag;
import communication.data.client.ClientSendMessage;
import communication.data.server.ServerMessage;

import config.Config;
import config.Constants;

import exception.CryptoException;
import exception.FileDoesNotExistException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import metadata.Fuse;
import metadata.data.CChunk;
import metadata.data.FolderContent;
import metadata.data.HashChunk;
import metadata.data.InitData;
import metadata.data.Record;
import metadata.jna.MetaManagementWrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CryptoUtils;
import utils.FileIOUtils;
import utils.MeasureTimeUtils;
import utils.PathUtils;

public class JavaLib {

    private final static Logger LOG = LoggerFactory.getLogger(JavaLib.class.getSimpleName().toUpperCase());

    private Config config;
    private InitData initData;

    public MetaManagementWrap metaManagement;
    private ASCommunicator communicator;
    private Fuse fuse;

    public JavaLib(Config config, MetaManagementWrap metaManagement, ASCommunicator communicator, Fuse fuse) {
        this.config = config;
        this.metaManagement = metaManagement;
        this.communicator = communicator;
        this.fuse = fuse;
    }

    public static class Builder {
        private Config config;

        public Builder(Config config) {
            this.config = config;
        }

        public Builder setConfig(Config config) {
            this.config = config;
            return this;
        }

        /**
         * Each build creates a new communicator and Fuse but reuses the MetaManagementWrap
         * singleton, and Fuse is bound to that singleton. Nothing connects or loads metadata until
         * init is called.
         */
        public JavaLib build() throws IllegalArgumentException, IOException {
            if (config == null) {
                throw new IllegalArgumentException("Config can't be null");
            }

            //init and configure JNA library for metadata management
            MetaManagementWrap metaManagement = MetaManagementWrap.getInstance();

            //init and configure communicator
            ASCommunicator communicator = new ASCommunicator(config);

            //init FUSE
            Fuse fuse = new Fuse(config, metaManagement);

            return new JavaLib(config, metaManagement, communicator, fuse);
        }
    }


    public void execute(Callable<Record> metaExecution) throws IOException, CryptoException {
        Record lastRecord;
        try {
            // Other failures are rethrown as IOException, and nothing is sent in that case.
            // Metadata chunks are always sent before file chunks.
            lastRecord = metaExecution.call();
        } catch (IOException | CryptoException e) {
            throw e;
        } catch(Exception e){
            throw new IOException(e);
        }
        // lastRecord is never null here only if the callable returns a Record; a null return fails
        // on this line.
        sendMetaToServer(lastRecord.getHashChunkArray());
        sendChunksToServer(lastRecord.getCChunkArray());
    }


    /**
     * Initialize the application library.
     */
    public void init() throws IOException {
        LOG.info("Main initialization started");

        long start = System.nanoTime();

        //validate required config values
        LOG.debug("Validating config values");
        validateConfigValues(config);

        //init metadata
        LOG.debug("Initializing metadata");
        initializeInitData(new File(config.getPrivateKeyPath()));

        //receive or send user metadata,
        //send M_u to server, load local M_u to Meta Management library
        LOG.debug("Asking if server already has out user data");
        communicator.sendRECVMessage(initData.getUserHash());
        ServerMessage userHashChunkAnswer = communicator.receiveMessage();
        // With communication disabled the RECV request above is skipped and no answer is read.
        // Then, or when the server reports no file size, fresh user metadata is created instead.
        if (!config.isDisableCommunication() && userHashChunkAnswer.getFileSize() != null) {
            //if servers returns saved hash chunk then download
            LOG.debug("Downloading user meta data from server");
            communicator.receiveFile(initData.getUserHash(), userHashChunkAnswer.getFileSize());
            communicator.sendOKMessage();

            LOG.debug("Loading downloaded user meta chunk to the library");
            metaManagement.meta_user_loadChunk(initData.getUserHash());

            //asking for actual RMS
            String rootHash = metaManagement.meta_user_getRootMetaChunkHash();
            LOG.debug("Asking server for actual root metadata");
            // The root hash only exists after the downloaded user chunk is loaded, so this request
            // must follow meta_user_loadChunk.
            communicator.sendRECVMessage(rootHash);


            ServerMessage answer = communicator.receiveMessage();
            LOG.debug("Downloading actual root metadata");
            // The file is stored under the hash the server answers with, but the root chunk is
            // then loaded by the locally read rootHash, so the two are expected to match.
            communicator.receiveFile(answer.getHash(), answer.getFileSize());
            communicator.sendOKMessage();

            LOG.debug("Loading root metadata to library");
            metaManagement.meta_loadRootChunk(rootHash);
        } else {
            //first meta_init
            LOG.debug("Creating new user meta data");
            List<HashChunk> hashChunkArray = metaManagement.meta_firstLaunch(
                    config.getUsername(),
                    config.getStorageSize(),
                    CryptoUtils.getCurrentTimeTimestamp()
            );

            //send newly created user metadata to the Access Server
            LOG.debug("Sending new created user metadata to server");
            sendMetaToServer(hashChunkArray);
        }
        long end = System.nanoTime();
        LOG.info("Main initialization finished {}", MeasureTimeUtils.getSpentMilliseconds(start, end));
    }

    /**
     * Create new folder in virtual hierarchy.
     *
     * @param path path to the folder to create
     * @return Record contains hash key chunks and encrypted file chunks
     * @throws IOException when an I/O error occurs.
     */
    public Record mkdir(String path) throws IOException {
        // Directory operations produce only metadata chunks, so the file chunk list is null.
        return new Record(fuse.fs_mkdir(path), null);
    }

    /**
     * Rename folder in virtual hierarchy.
     *
     * @param fromFullPath path to the folder (starting from root) to rename
     * @param toNodeName   node name (without path) to set
     * @return Record contains hash key chunks and encrypted file chunks
     * @throws IOException when an I/O error occurs.
     */
    public Record rename(String fromFullPath, String toNodeName, Integer replications) throws IOException {
        return new Record(fuse.fs_rename(fromFullPath, toNodeName, replications), null);
    }

    /**
     * Remove node from virtual hierarchy.
     *
     * @param metaNodeFullPath virtual full path to folder to remove
     * @return Record contains hash key chunks and encrypted file chunks
     * @throws IOException when an I/O error occurs.
     */
    public Record remove(String metaNodeFullPath) throws IOException {
        return new Record(fuse.fs_rm(metaNodeFullPath), null);
    }

    /**
     * List files and directories of provided node.
     *
     * @param path Full path to the folder
     * @return list of FolderContent object representing each of content
     * @throws IOException when an I/O error occurs.
     */
    public List<FolderContent> readdir(String path) throws IOException {
        return fuse.fs_readdir(path);
    }

    /**
     * Read and return decrypted file represented as a FUSE file
     *
     * @param metaFileFullPath full meta path to the file in encrypted disk, in other words, that one who URL points at
     * @return file representation
     * @throws IOException when an I/O error occurs.
     */
    public File read(String metaFileFullPath) throws IOException, CryptoException {
        String cipher;
        String fileName = PathUtils.getNodeName(metaFileFullPath);
        String parentPath = PathUtils.getParentPath(metaFileFullPath);

        Optional<FolderContent> contentOpt = metaManagement
                .meta_getFolderContent(parentPath)
                .stream()
                .filter(e -> e.getName().equals(fileName) && e.isFile())
                .findFirst();

        FolderContent content = contentOpt.orElseThrow(() -> new FileDoesNotExistException(metaFileFullPath));
        if (content.isShared()) {
            cipher = content.getSharedKey();

            List<CChunk> cChunks = metaManagement.meta_getFileChunks(metaFileFullPath);
            // A shared file whose only chunk is the shared hash itself has not been materialized
            // yet. The shared chunk is fetched, and the placeholder entry is replaced by the entry
            // now at the root under this file's name. The read below then uses the chunks found
            // after that swap.
            if (cChunks.size() == 1 && content.getSharedHash().equals(cChunks.get(0).getHash())) {
                // Any failure inside, such as an empty match list, ends the read.
                execute(() -> {
                    Record record = readShared(content.getSharedHash(), content.getSharedKey());
                    HashChunk sharedHashChunk = record.getHashChunkArray()
                            .stream()
                            .filter(h -> h.getType() == 3 && !Strings.isNullOrEmpty(h.getKey()) && content.getSharedKey().equals(h.getKey()))
                            .collect(Collectors.toList())
                            .get(0);

                    FolderContent sharedContent = metaManagement
                            .meta_getFolderContent(Constants.ROOT_META_PATH)
                            .stream()
                            .filter(c -> sharedHashChunk.getHash().equals(c.getSharedHash()))
                            .collect(Collectors.toList())
                            .get(0);

                    // The removal happens before the rename, so the old name is free for the new
                    // node.
                    this.remove(metaFileFullPath);
                    return this.rename(
                            PathUtils.resolveFilePath(Constants.ROOT_META_PATH, sharedContent.getName()),
                            fileName,
                            (int) content.getReplications()
                    );

                });
            }
        } else {
            cipher = initData.getCipherKey();
        }

        // The chunks are fetched again, because the shared branch may have replaced the node at
        // this path.
        List<CChunk> cChunkArray = metaManagement.meta_getFileChunks(metaFileFullPath);
        List<File> receivedFiles = receiveChunksFromServer(cChunkArray);
        return fuse.fs_read(receivedFiles, cipher);
    }

    public Record readShared(String sharedHash, String sharedKey) throws IOException {
        communicator.sendRECVMessage(sharedHash);
        ServerMessage serverMessage = communicator.receiveMessage();
        // A missing size in the reply means the server does not hold this hash.
        if (serverMessage.getFileSize() == null){
            throw  new IOException(String.format("File with given hash: %s does not exists on server", sharedHash));
        }
        communicator.receiveFile(sharedHash, serverMessage.getFileSize());
        communicator.sendOKMessage();
        // The shared chunk is loaded with the given key; the hash chunks it yields come back
        // without file chunks.
        List<HashChunk> hashChunks = metaManagement.meta_loadSharedChunk(sharedHash, sharedKey, 1);
        return new Record(hashChunks, null);
    }


    /**
     * Write given file to the encrypted disk with given file name
     *
     * @param metaFullFilePath file name in encrypted disk
     * @param fullFilePath     file name in local file system
     * @return Record contains hash key chunks and encrypted file chunks
     * @throws IOException     when an I/O error occurs.
     * @throws CryptoException Crypto library exceptions
     */
    public Record write(String metaFullFilePath, String fullFilePath, boolean shared) throws IOException, CryptoException {
        // New files are always encrypted with the user's own cipher key, even when shared is true.
        return fuse.fs_write(metaFullFilePath, fullFilePath, initData.getCipherKey(), shared);
    }

    /**
     * Update given file to the encrypted disk with given file name
     *
     * @param metaFullFilePath file name in encrypted disk
     * @param fullFilePath     file name in local file system
     * @return Record contains hash key chunks and encrypted file chunks
     * @throws IOException     when an I/O error occurs.
     * @throws CryptoException Crypto library exceptions
     */
    public Record update(String metaFullFilePath, String fullFilePath) throws IOException, CryptoException {
        return fuse.fs_update(metaFullFilePath, fullFilePath, initData.getCipherKey());
    }

    /**
     * Move file from source full path to destination full path.
     *
     * @param metaFullFilePathFrom source (starting from root)
     * @param metaFullFilePathTo   destination (starting from root)
     * @return Record contains hash key chunks and encrypted file chunks
     * @throws IOException when an I/O error occurs.
     */
    public Record move(String metaFullFilePathFrom, String metaFullFilePathTo) throws IOException {
        LOG.info("Moving node from: {} to: {}", metaFullFilePathFrom, metaFullFilePathTo);
        // A move is a copy with the removal flag set to true; copy below passes false.
        List<HashChunk> result = fuse.fs_copy(metaFullFilePathFrom, metaFullFilePathTo, true);
        LOG.info("Moving node from: {} to: {}", metaFullFilePathFrom, metaFullFilePathTo);
        return new Record(result, null);
    }

    /**
     * Copy file from source full path to destination full path.
     *
     * @param metaFullFilePathFrom source (starting from root)
     * @param metaFullFilePathTo   destination (starting from root)
     * @return Record contains hash key chunks and encrypted file chunks
     * @throws IOException when an I/O error occurs.
     */
    public Record copy(String metaFullFilePathFrom, String metaFullFilePathTo) throws IOException {
        LOG.info("Copying file from: {} to: {}", metaFullFilePathFrom, metaFullFilePathTo);
        List<HashChunk> hashChunks = fuse.fs_copy(metaFullFilePathFrom, metaFullFilePathTo, false);
        LOG.info("Copying file from: {} to: {} has been successfully finished,", metaFullFilePathFrom, metaFullFilePathTo);
        return new Record(hashChunks, null);
    }

    /**
     * Exit application, dealloc all metadata and additional files if given.
     *
     * @param clearCacheDirectory clear all files in cache directory ignoring other directories
     */
    public void exit(boolean clearCacheDirectory) {
        LOG.info("Exiting JAVA LIB");

        if (clearCacheDirectory) {
            try {
                deleteAllFilesFromDirectory();
            } catch (IOException e) {
                LOG.warn("Error occurred during clearing cache directory: {}", config.getCachePath());
            }
        }

        LOG.info("Metadata deinitialization");
        // Metadata is released even when clearing the cache fails, since that failure is only
        // logged.
        metaManagement.meta_Exit();
        LOG.info("GOODBYE! :)");
    }

    /**
     * Each hash chunk is read from the cache directory under its hash as the file name. The type 1
     * chunk is sent with USCH and the others with SEND. Each send waits for one reply before the
     * next begins, so the exchange stays in lock step.
     */
    private void sendMetaToServer(List<HashChunk> hashChunkArray) throws IOException {
        if (config.isDisableCommunication()) return;
        if (hashChunkArray == null || hashChunkArray.isEmpty()) return;

        for (HashChunk hashChunk : hashChunkArray) {
            // The file must already exist in the cache path, because its size is measured before
            // sending.
            Path filePath = Paths.get(PathUtils.resolveFilePath(config.getCachePath(), hashChunk.getHash()));
            long fileSize = FileIOUtils.calculateSize(filePath);
            // type 1 is the user meta chunk
            Flag flag = hashChunk.getType() == 1 ? Flag.USCH : Flag.SEND;

            ClientSendMessage cm = new ClientSendMessage(
                    flag,
                    hashChunk.getHash(),
                    fileSize,
                    config.getNumberOfReplication()
            );
            communicator.sendMessage(cm);
            communicator.sendFile(hashChunk.getHash(), fileSize);
            communicator.receiveMessage(); //receive OK message
        }
    }

    private void sendChunksToServer(List<CChunk> cChunkArray) throws IOException {
        if (config.isDisableCommunication()) return;
        if (cChunkArray == null || cChunkArray.isEmpty()) return;

        for (CChunk cChunk : cChunkArray) {
            long fileSize = FileIOUtils.calculateSize(PathUtils.resolveFilePath(config.getCachePath(), cChunk.getHash()));
            // Chunks smaller than 512 bytes are announced and sent as 512 bytes, so a 100-byte
            // chunk is declared as 512. The declared size is passed to both the message and
            // sendFile, so they always agree.
            if(fileSize < Constants.CHUNK_SIZE) fileSize = Constants.CHUNK_SIZE;

            ClientSendMessage cm = new ClientSendMessage(
                    Flag.SEND,
                    cChunk.getHash(),
                    fileSize,
                    config.getNumberOfReplication()
            );
            communicator.sendMessage(cm);
            communicator.sendFile(cChunk.getHash(), fileSize);
            communicator.receiveMessage(); //receive OK message
        }
    }

    private List<File> receiveChunksFromServer(List<CChunk> cChunkArray) throws IOException {
        // This returns null rather than an empty list when communication is disabled, and that
        // null is handed on to fs_read.
        if (config.isDisableCommunication()) return null;
        List<File> receivedFiles = new ArrayList<>();
        for (CChunk cChunk : cChunkArray) {
            String chunkHash = cChunk.getHash();
            long fileSize = cChunk.getSize();
            communicator.sendRECVMessage(chunkHash);
            ServerMessage m = communicator.receiveMessage();
            // The size comes from the server reply, not from the chunk's own recorded size.
            if (m.getFileSize() == null) {
                throw new IOException(String.format("File with given hash: %s does not exists on server", chunkHash));
            }
            receivedFiles.add(communicator.receiveFile(chunkHash, m.getFileSize()));
            communicator.sendOKMessage();
        }
        return receivedFiles;
    }

    /**
     * Init data must be built before init queries the server, because the user hash is the first
     * thing requested. A user hash set in the config takes precedence over one derived from the
     * private key.
     */
    private void initializeInitData(File privateKeyFile) throws IOException {
        LOG.info("Initializing InitData");
        try (BufferedReader bf = new BufferedReader(new FileReader(privateKeyFile))) {
            // The first line of the key file is read and discarded; the key derivation below reads
            // the file by itself.
            bf.readLine();
            String cipherKey = CryptoUtils.genPrivateKeyCipherKey(privateKeyFile);
            LOG.debug("Generated cipher key for user {}", config.getUsername());
            String userHash;
            if (config.getUserHash() != null) {
                userHash = config.getUserHash();
            } else {
                userHash = CryptoUtils.genPrivateKeyUserHash(privateKeyFile);
            }
            initData = new InitData(userHash, cipherKey);
            validateInitData(initData);
            // The user hash is passed as both the first and third argument.
            metaManagement.meta_Init(userHash, config.getCachePath(), userHash);
            LOG.info("Initializing InitData completed: {}", initData.toString());
        }
    }

    /**
     * The log call dereferences initData before the null check, so a null argument fails there
     * with a NullPointerException.
     */
    private void validateInitData(InitData initData) {
        LOG.info("Validating InitData: {}", initData.toString());

        if (initData == null) {
            throw new IllegalArgumentException("InitData can't be null");
        }

        if (isNullOrInvalid(initData.getUserHash())) {
            throw new IllegalArgumentException(String.format("User cache can't be null or empty (%s)", initData.getUserHash()));
        }

        if (isNullOrInvalid(initData.getCipherKey())) {
            throw new IllegalArgumentException(String.format("Cipher key can't be null or empty (%s)", initData.getCipherKey()));
        }
        LOG.info("InitData validation passed");
    }

    /**
     * This must run before initializeInitData, which opens the private key path and uses the cache
     * path.
     */
    private void validateConfigValues(Config config) throws IllegalArgumentException {
        LOG.info("Validating config: {}", config.toString());
        if (isNullOrInvalid(config.getUsername()))
            throw new IllegalArgumentException(String.format("Username can't be null or empty (%s)", config.getUsername()));

        if (isNullOrInvalid(config.getPrivateKeyPath()))
            throw new IllegalArgumentException(String.format("Private key path can't be null or empty (%s)", config.getPrivateKeyPath()));

        if (isNullOrInvalid(config.getCachePath()))
            throw new IllegalArgumentException(String.format("Cache path can't be null or empty (%s)", config.getCachePath()));

        if (isNullOrInvalid(config.getNumberOfReplication()))
            throw new IllegalArgumentException(String.format("Number of replication can't be null or less than 0 (%d)", config.getNumberOfReplication()));

        if (isNullOrInvalid(config.getAccessServerIp()))
            throw new IllegalArgumentException(String.format("Access server ip can't be null or empty (%s)", config.getAccessServerIp()));

        if (isNullOrInvalid(config.getAccessServerPort()))
            throw new IllegalArgumentException(String.format("Access server port can't be can't be null or less than 0 (%d)", config.getAccessServerPort()));

        if (isNullOrInvalid(config.getStorageSize()))
            throw new IllegalArgumentException(String.format("Storage size can't be null or less than 0 (%d)", config.getStorageSize()));

        LOG.info("Config validation passed");
    }

    private boolean isNullOrInvalid(Object obj) {
        // True only for a non-empty String or an Integer of zero or more, so Integer 0 passes but
        // a Long, a negative Integer or null is reported invalid. A getter returning another
        // numeric type would always fail here.
        return !(obj instanceof String && !((String) obj).isEmpty())
                && !(obj instanceof Integer && (int) obj >= 0);
    }

    /**
     * This walks recursively, so regular files in subdirectories are deleted too, while the
     * directories themselves remain. The count covers only files whose deletion succeeded; failed
     * deletions are skipped silently.
     */
    private void deleteAllFilesFromDirectory() throws IOException {
        LOG.debug("Clearing cache directory: {}", config.getCachePath());
        long filesDeleted;
        try (Stream<Path> paths = Files.walk(Paths.get(config.getCachePath()))) {
            filesDeleted = paths
                    .filter(Files::isRegularFile)
                    .filter(f -> {
                        LOG.debug("Deleting file {}:", f.toUri());
                        return f.toFile().delete();
                    })
                    .count();
        }
        LOG.debug("Cache directory was cleared. Deleted files: {}", filesDeleted);
    }

    /**
     * Each file is renamed in place to a new hash derived from its old name. Chunk ids are
     * numbered from 0 in list order, and each size is measured after the rename.
     */
    private List<CChunk> recalculateHashAndRenameFiles(List<File> files) throws IOException {
        LOG.debug("Recalculating hash for {} files", files.size());
        int id = 0;
        List<CChunk> result = new ArrayList<>();
        for (File f : files) {

            String newHash = CryptoUtils.recalculateHashSha256_withTimestamp(f.getName());
            LOG.debug("New calculated hash for file {} is {}", f, newHash);
            File newFile = new File(PathUtils.resolveFilePath(PathUtils.getParentPath(f.getPath()), newHash));
            FileIOUtils.renameFile(f, newFile);
            long size = FileIOUtils.calculateSize(newFile);

            CChunk chunk = new CChunk(id++, size, newHash);
            LOG.debug("Filed '{}' was renamed. New chunk: {}.", f, chunk);
            result.add(chunk);
        }
        LOG.debug("Finished recalculating hash for {} files. Returning chunk array: {}", files.size(), result);
        return result;
    }

}
