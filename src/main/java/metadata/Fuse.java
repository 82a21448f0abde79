/*
 * Exposes file-system style operations (mkdir, rename, list, copy, delete, read, write and update)
 * over a metadata store reached through MetaManagementWrap, and converts file content to and from
 * encrypted chunks kept in the configured cache directory. Operations that change metadata return
 * the HashChunk list produced by the last metadata call they make. Writes split a local file into
 * chunks, encrypt each chunk, rename it to a hash, then register the chunk list with the store.
 * Reads do the reverse: they decrypt the given chunk files and merge them into one new cache file.
 * Existence checks before changes are done by listing the parent folder.
 */
package metadata;

import com.google.common.base.Strings;

import config.Config;
import config.Constants;

import exception.CryptoException;
import exception.FileAlreadyExistsException;
import exception.FileDoesNotExistException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import metadata.data.CChunk;
import metadata.data.FolderContent;
import metadata.data.HashChunk;
import metadata.data.Record;
import metadata.data.Type;
import metadata.jna.MetaManagementWrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CryptoUtils;
import utils.FileIOUtils;
import utils.PathUtils;

public class Fuse {
  private static final Logger LOG = LoggerFactory.getLogger(Fuse.class.getSimpleName().toUpperCase());

  /**
   * Supplies the cache path, username, default replication count and related settings used when
   * chunks and new files are created.
   */
  private Config config;
  /**
   * Every metadata change and lookup goes through this wrapper, and it is shared by all operations
   * of this instance.
   */
  private MetaManagementWrap metaManagement;


  public Fuse(Config config, MetaManagementWrap metaManagement) {
    this.config = config;
    this.metaManagement = metaManagement;
  }

  /**
   * The path is split into the new folder's name and its parent path, and both are passed to the
   * store. No existence check is made here, unlike copy and write.
   */
  public List<HashChunk> fs_mkdir(String metaFolderFullPath) throws IOException {
    LOG.info("Making new directory: {}", metaFolderFullPath);

    String dirName = PathUtils.getNodeName(metaFolderFullPath);
    String parentPath = PathUtils.getParentPath(metaFolderFullPath);

    List<HashChunk> hashArray = metaManagement.meta_createNewFolder(dirName, parentPath);

    LOG.info("Directory '{}' was created.", metaFolderFullPath);
    LOG.debug("Returning hash chunks: {}", hashArray);

    return hashArray;
  }

  /**
   * Changes replications and/or the name of a node in its current parent. Returns the hash chunks
   * of the last change made, or null when the name and the replication count both match the
   * current values.
   */
  public List<HashChunk> fs_rename(String metaFromNodeFullPath, String newNodeName,
                                   Integer numberOfReplications)
          throws FileDoesNotExistException, FileAlreadyExistsException {

    LOG.info("Renaming file from: {} to: {}.", metaFromNodeFullPath, newNodeName);

    String fromParentPath = PathUtils.getParentPath(metaFromNodeFullPath);

    String fromFileName = PathUtils.getNodeName(metaFromNodeFullPath);
    FolderContent fromContent = checkIfExists(fromFileName, fromParentPath, null);

    boolean namesAreEqual = fromFileName.equals(newNodeName);
    // The replication count is compared only to decide whether the store must be updated. For
    // folders it is ignored by the next check.
    boolean replicationsAreEqual = fromContent.getReplications() == numberOfReplications;

    List<HashChunk> hashArray = null;

    // Replication is set before the rename because both calls address the node by its old full
    // path, which would no longer resolve once the name changes.
    if (!replicationsAreEqual && fromContent.isFile()) {
      LOG.info("Setting number of replications for file: {} to value: {}", metaFromNodeFullPath, numberOfReplications);
      hashArray = metaManagement.meta_setFileReplication(numberOfReplications,
              metaFromNodeFullPath);
    }

    if (!namesAreEqual) {
      // The new name must be free in the same parent. A null type means a node of either type with
      // that name blocks the rename.
      checkIfNotExists(newNodeName, fromParentPath, null);

      if (fromContent.isFile()) {
        hashArray = metaManagement.meta_setFileName(metaFromNodeFullPath, newNodeName);
        LOG.info("File with name {} was renamed to {}", metaFromNodeFullPath, newNodeName);
      } else {
        hashArray = metaManagement.meta_setFolderName(metaFromNodeFullPath, newNodeName);
        LOG.info("Folder with name {} was renamed to {}", metaFromNodeFullPath, newNodeName);
      }
    }

    LOG.debug("Returning hash chunks: {}", hashArray);
    return hashArray;
  }

  public List<FolderContent> fs_readdir(String metaFolderFullPath) throws FileDoesNotExistException {
    LOG.info("Reading directory: {}", metaFolderFullPath);

    List<FolderContent> folderContentArray = metaManagement.meta_getFolderContent(metaFolderFullPath);

    LOG.info("Directory '{}' was read", metaFolderFullPath);
    LOG.debug("Returning folder content: {}", folderContentArray);

    return folderContentArray;
  }

  /**
   * Copies a file or a whole folder tree, and moves it when deleteSource is true. The destination
   * is rejected only if a node of the same type already has its name, so a file may be copied
   * beside a folder of the same name.
   */
  public List<HashChunk> fs_copy(String metaNodeFullPathFrom, String metaNodeFullPathTo,
                                 boolean deleteSource) throws IOException {
    LOG.info("Copying file from: {} to: {}", metaNodeFullPathFrom, metaNodeFullPathTo);

    String fromFileName = PathUtils.getNodeName(metaNodeFullPathFrom);
    String fromParentPath = PathUtils.getParentPath(metaNodeFullPathFrom);

    String toFileName = PathUtils.getNodeName(metaNodeFullPathTo);
    String toParentPath = PathUtils.getParentPath(metaNodeFullPathTo);

    FolderContent fromNodeContent = checkIfExists(fromFileName, fromParentPath, null);
    checkIfNotExists(toFileName, toParentPath, fromNodeContent.getType());

    List<HashChunk> hashArray;

    // Folders are copied by creating the target folder and then recursing into each child. The
    // returned list is therefore the one from the last recursive call, or from the source folder's
    // deletion when moving.
    if (fromNodeContent.isFolder()) {
      hashArray = metaManagement.meta_createNewFolder(toFileName, toParentPath);

      List<FolderContent> folderContent = fs_readdir(metaNodeFullPathFrom);

      for (FolderContent c : folderContent) {
        hashArray = fs_copy(PathUtils.resolveFilePath(metaNodeFullPathFrom, c.getName()),
                PathUtils.resolveFilePath(metaNodeFullPathTo, c.getName()), deleteSource);
      }

      // When moving, the children were already deleted by the recursive calls, so the emptied
      // source folder is removed last.
      if (deleteSource) hashArray = metaManagement.meta_deleteFolder(metaNodeFullPathFrom);
    } else {
      // File copies reuse the source's chunk list and size, so no chunk data is duplicated and
      // only new metadata is created. The replication count comes from config rather than from the
      // source file.
      List<CChunk> fileChunks = metaManagement.meta_getFileChunks(metaNodeFullPathFrom);

      hashArray = metaManagement.meta_createNewFile(toFileName, fromNodeContent.getSize(),
              config.getNumberOfReplication(), CChunk.serializeArray(fileChunks),
              toParentPath.substring(0, toParentPath.length() - 1));
      if (deleteSource) hashArray = metaManagement.meta_deleteFile(metaNodeFullPathFrom);
    }

    return hashArray;
  }

  /**
   * Finds the node by listing its parent and matching the name, then deletes it with the folder or
   * file call that matches its type. Only the first name match is deleted.
   */
  public List<HashChunk> fs_rm(String metaNodeFullPath) throws FileDoesNotExistException {
    LOG.info("Deleting node: {}", metaNodeFullPath);

    String nodeName = PathUtils.getNodeName(metaNodeFullPath);
    String nodeParentPath = PathUtils.getParentPath(metaNodeFullPath);

    List<FolderContent> folderContentArray = metaManagement.meta_getFolderContent(nodeParentPath);

    for (FolderContent fc : folderContentArray) {
      if (!fc.getName().equals(nodeName)) continue;

      final List<HashChunk> hashArray;
      if (fc.isFolder()) {
        hashArray = metaManagement.meta_deleteFolder(metaNodeFullPath);
        LOG.info("Folder with name ({}) was successfully deleted", metaNodeFullPath);
      } else {
        hashArray = metaManagement.meta_deleteFile(metaNodeFullPath);
        LOG.info("File with name ({}) was successfully deleted", metaNodeFullPath);

      }

      LOG.debug("Returning hash array: {}", hashArray);
      return hashArray;
    }

    // Reached when no entry in the parent has the name, including when the parent is empty.
    LOG.info("File with name {} doesn't exist in directory: {}", nodeName, nodeParentPath);
    throw new FileDoesNotExistException(metaNodeFullPath);
  }

  /**
   * Decrypts the given chunk files in list order and merges them into one new file named by a
   * random UUID in the cache directory. The list order must therefore be the chunk order of the
   * file.
   */
  public File fs_read(List<File> fileChunks, String cipherKey) throws CryptoException, IOException {
    LOG.info("Reading file with chunks: {}", fileChunks);

    int partCounter = 0;
    File destinationFile = new File(PathUtils.resolveFilePath(config.getCachePath(),
            UUID.randomUUID().toString()));

    LOG.debug("Starting to decrypt chunks: {}", fileChunks);
    List<File> decryptedChunkFiles = new ArrayList<>();
    for (File currentChunkFile : fileChunks) {
      // Temp names carry a 1-based, three-digit part number, so the first chunk becomes
      // TEMP_DECRYPTED_CHUNK_NAME + ".001". The names are fixed per position, so concurrent reads
      // into the same cache path would use the same temp files.
      String tempDecryptedChunkFileName = String.format("%s.%03d", Constants.TEMP_DECRYPTED_CHUNK_NAME, ++partCounter);
      File tempDecryptedChunkFile = new File(PathUtils.resolveFilePath(config.getCachePath(),
              tempDecryptedChunkFileName));

      try {
        LOG.debug("Current decrypting chunk: {}", currentChunkFile);
        CryptoUtils.decrypt(cipherKey, currentChunkFile, tempDecryptedChunkFile);
        decryptedChunkFiles.add(tempDecryptedChunkFile);

        LOG.debug("Deleting encrypted original chunk for current chunk: {}", currentChunkFile);
        // Each encrypted input is deleted only after it has been decrypted, so a decryption
        // failure leaves that chunk and all later chunks on disk.
        boolean deleted = currentChunkFile.delete();
        if (deleted) LOG.debug("Encrypted original chunk '{}' was successfully deleted", currentChunkFile);
        else LOG.warn("Encrypted original chunk '{}' was not deleted for unknown reason", currentChunkFile);
      } catch (CryptoException e) {
        LOG.error("Error while decrypting chunk: {}", currentChunkFile, e);
        throw e;
      }
    }

    try {
      FileIOUtils.mergeFiles(decryptedChunkFiles, destinationFile, true);
    } catch (IOException ioe) {
      LOG.error("Error while merging decrypted chunks.", ioe);
      throw ioe;
    }

    LOG.info("File was read successfully read. Output file path: {}", destinationFile.getPath());
    LOG.debug("Returning merged output file: {}", destinationFile.getPath());
    return destinationFile;
  }

  /**
   * The shared flag only selects the create mode. Sharing makes the chunks encrypted with the
   * store's shared key instead of the caller's key.
   */
  public Record fs_write(String metaFullFilePath, String fullFilePath, String encryptionKey,
                         boolean shared) throws IOException, CryptoException {
    LOG.info("Writing file with name: {} and real path: {}", metaFullFilePath, fullFilePath);

    Mode mode = shared ? Mode.CREATE_SHARED : Mode.CREATE;
    Record record = createOrUpdateFile(mode, metaFullFilePath, fullFilePath, encryptionKey);

    LOG.info("File '{}' was successfully written", metaFullFilePath);
    LOG.debug("Returning Record: {}", record);
    return record;
  }

  /**
   * If the existing file has a shared key, that key replaces the given one, so all chunks of a
   * shared file stay under one key.
   */
  public Record fs_update(String metaFullFilePath, String fullFilePath,
                          String encryptionKey) throws IOException, CryptoException {
    LOG.info("Updating file with name: {} and real path: {}", metaFullFilePath, fullFilePath);

    Record record = createOrUpdateFile(Mode.UPDATE, metaFullFilePath, fullFilePath, encryptionKey);

    LOG.info("File '{}' was successfully updated", metaFullFilePath);
    LOG.debug("Returning Record: {}", record);
    return record;
  }

  /**
   * The mode decides the checks made first and which key is used. All modes then split, encrypt
   * and register the chunks with one meta_updateFile call, so a created file first exists as an
   * empty entry and is then filled.
   */
  private Record createOrUpdateFile(Mode mode, String metaFullFilePath, String fullFilePath,
                                    String encryptionKey) throws IOException, CryptoException {
    String metaFileName = PathUtils.getNodeName(metaFullFilePath);
    String metaParentPath = PathUtils.getParentPath(metaFullFilePath);

    switch (mode) {
      case UPDATE:
        FolderContent file = checkIfExists(metaFileName, metaParentPath, null);

        if (!Strings.isNullOrEmpty(file.getSharedKey())) encryptionKey = file.getSharedKey();
        break;

      case CREATE:
        checkIfNotExists(metaFileName, metaParentPath, Type.File);
        // An empty entry must exist before meta_updateFile can address the file by its full path.
        createEmptyMetaFile(metaFileName, metaParentPath);
        break;

      case CREATE_SHARED:
        checkIfNotExists(metaFileName, metaParentPath, Type.File);

        List<HashChunk> createMeta = createEmptyMetaFile(metaFileName, metaParentPath);
        // The file must already exist in the metadata before it can be marked shared, which is why
        // the empty entry is created first.
        List<HashChunk> hashChunks = metaManagement.meta_setFileShared(metaFullFilePath);

        // the shared key chunk has type 3 and is not one of the chunks from creating the file
        Optional<HashChunk> sharedChunkOpt =
                hashChunks.stream()
                        .filter(e -> e.getType() == 3
                                && !Strings.isNullOrEmpty(e.getKey())
                                && !createMeta.contains(e))
                        .findFirst();

        HashChunk sharedChunk = sharedChunkOpt.orElseThrow(
                () -> new RuntimeException(String.format("Couldn't retrieve shared encryption" +
                        " key of shared file: %s", metaFullFilePath)));

        encryptionKey = sharedChunk.getKey();
        break;

      default:
        break;
    }

    // The size is taken from the plaintext local file, before splitting and encryption.
    long fileSize = FileIOUtils.calculateSize(fullFilePath);

    List<File> tempChunks = splitFileAndGetChunks(new File(fullFilePath),
            config.getCachePath(), Constants.MAX_CHUNK_SIZE);
    List<CChunk> newFileChunks = encryptAndRenameChunks(tempChunks, encryptionKey);

    List<HashChunk> hashArray =
            metaManagement.meta_updateFile(fileSize, CChunk.serializeArray(newFileChunks),
            metaFullFilePath);

    return new Record(hashArray, newFileChunks);
  }

  /**
   * Wraps the split so that failures are logged before they are rethrown.
   */
  private List<File> splitFileAndGetChunks(File file, String cachePath,
                                           int maxChunkSize) throws IOException {
    LOG.debug("Splitting file '{}' into temp chunks", file.getPath());

    try {
      return FileIOUtils.splitFile(file, cachePath, maxChunkSize);
    } catch (IOException ioe) {
      LOG.error("Error while splitting file.", ioe);
      throw ioe;
    }
  }

  /**
   * Encrypts each plaintext chunk, renames the result to a hash of the plaintext chunk, and builds
   * a CChunk with its index, size and hash. Each plaintext chunk file is deleted after its
   * encrypted copy is in place.
   */
  private List<CChunk> encryptAndRenameChunks(List<File> fileChunks,
                                              String encryptionKey) throws CryptoException,
          IOException {
    List<CChunk> newFileChunks = new ArrayList<>();

    int partCounter = 0;

    LOG.debug("Calculating Calculating hash of every chunk and renaming it");
    for (int i = 0; i < fileChunks.size(); i++) {
      File currentChunk = fileChunks.get(i);

      // calculating SHA-256 hashes for every part and renaming part file to its hash
      String newFileHash = CryptoUtils.genHashSha256_withTimestamp(currentChunk,
              config.getUsername());

      LOG.debug("Hash for chunk '{}' was calculated: {}", currentChunk.getPath(), newFileHash);

      // One temp name is used per part number. Each temp file is renamed before the next
      // iteration, so the names do not collide within one call.
      String tempEncryptedChunkFileName =
              String.format("%s.%03d", Constants.TEMP_ENCRYPTED_CHUNK_NAME, ++partCounter);

      File tempEncryptedChunk = new File(PathUtils.resolveFilePath(config.getCachePath(),
              tempEncryptedChunkFileName));

      LOG.debug("Current chunk path: {}", tempEncryptedChunk.getPath());

      System.out.println(config.getCachePath());

      try {
        CryptoUtils.encrypt(encryptionKey, currentChunk, tempEncryptedChunk);
      } catch (CryptoException ce) {
        LOG.error("Error while encrypting chunk.", ce);
        throw ce;
      }

      try {
        // The encrypted chunk ends up in the plaintext chunk's directory, named by the hash, which
        // is then the identifier stored in the CChunk.
        FileIOUtils.renameFile(tempEncryptedChunk.getPath(),
                PathUtils.resolveFilePath(currentChunk.getParent(), newFileHash));
      } catch (IOException ioe) {
        LOG.error("Error while renaming temp chunk.", ioe);
        throw ioe;
      }

      long size;
      try {
        // Every chunk except the last is recorded with the constant MAX_CHUNK_SIZE. Only the last
        // chunk is measured, and it is measured on its encrypted file. For example, with three
        // chunks, indexes 0 and 1 get MAX_CHUNK_SIZE and index 2 gets its size on disk.
        size = (i != fileChunks.size() - 1) ? Constants.MAX_CHUNK_SIZE : FileIOUtils.calculateSize(
                PathUtils.resolveFilePath(currentChunk.getParent(), newFileHash));
      } catch (IOException ioe) {
        LOG.error("Couldn't calculate file size.", ioe);
        throw ioe;
      }

      CChunk chunk = new CChunk(i, size, newFileHash);
      newFileChunks.add(chunk);

      LOG.debug("Chunk was added to chunk array: {}", chunk);

      LOG.debug("Deleting original split chunk: {}", currentChunk);
      boolean deleted = currentChunk.delete();
      if (deleted) LOG.debug("Original split chunk '{}' was successfully deleted", currentChunk);
      else LOG.warn("Original split chunk '{}' was not deleted for unknown reason", currentChunk);
    }

    return newFileChunks;
  }

  /**
   * Registers a zero-size file whose chunk list is a single CChunk with index 0, size 0 and an
   * empty hash. The parent path is trimmed by one character as in fs_copy.
   */
  private List<HashChunk> createEmptyMetaFile(String fileName,
                                              String metaParentPath) {
    LOG.debug("Creating new empty file in metadata");

    List<HashChunk> hashChunks =
            metaManagement.meta_createNewFile(fileName, 0L, config.getNumberOfReplication(),
                    new CChunk(0, 0L, "").toString(),
                    metaParentPath.substring(0, metaParentPath.length() - 1));

    LOG.debug("New empty meta file was successfully created");
    return hashChunks;
  }

  /**
   * Returns the matching entry or throws with just the node name. A null type accepts either type.
   */
  private FolderContent checkIfExists(String nodeName, String directory,
                                      Type type) throws FileDoesNotExistException {
    return fileExists(nodeName, directory, type)
            .orElseThrow(() -> new FileDoesNotExistException(nodeName));
  }

  /**
   * Throws when a matching entry exists. The listing itself can throw FileDoesNotExistException,
   * for example when the directory is missing.
   */
  private void checkIfNotExists(String nodeName, String directory,
                                Type type) throws FileAlreadyExistsException, FileDoesNotExistException {
    if (fileExists(nodeName, directory, type).isPresent()) throw new FileAlreadyExistsException(nodeName);
  }

  /**
   * Lists the directory through the store and returns the first entry with exactly this name, and
   * also this type when a type is given.
   */
  private Optional<FolderContent> fileExists(String nodeName, String directory,
                                             Type type) throws FileDoesNotExistException {
    final boolean skipTypeCheck = type == null;
    return metaManagement.meta_getFolderContent(directory).stream()
            .filter(e -> e.getName().equals(nodeName) && ((skipTypeCheck)
                    || e.getType() == type))
            .findFirst();
  }

  /**
   * CREATE and CREATE_SHARED both require the name to be free. UPDATE requires the file to exist.
   */
  private enum Mode {CREATE, UPDATE, CREATE_SHARED}
}
