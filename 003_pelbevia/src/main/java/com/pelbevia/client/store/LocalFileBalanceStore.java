/*
 * Maps a file key, made of a file name's hash code and a file hash, to the broker id chosen for
 * resuming that file, and mirrors each entry as an empty marker file named
 * nameHashCode@fileHash@brokerId. The constructor rebuilds the map from those names. persist
 * writes both the marker and the entry, and remove deletes both. load and getFileHash read only
 * the in-memory map.
 */
package com.pelbevia.client.store;

import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Resumable download client local cache of file correspondence results
 */
public class LocalFileBalanceStore implements Store {

    /**
     * The marker directory is the HTPCLIFILESDIR system property if set, otherwise user.home, with
     * file_balance appended.
     */
    public static final String LOCAL_FILE_BALANCE_STORE_DIR = System.getProperty("HTPCLIFILESDIR", System.getProperty("user.home")) + File.separator + "file_balance";
    public static final String SEQ = "@";
    private static Logger log = LoggerFactory.getLogger(LocalFileBalanceStore.class);
    /**
     * In-memory copy of the markers found on disk or written since start-up.
     */
    private ConcurrentMap<FileEntity, String> fileBalanceTable = new ConcurrentHashMap<FileEntity, String>();

    public LocalFileBalanceStore() {
        init();
    }


    private void init() {

        File file = new File(LOCAL_FILE_BALANCE_STORE_DIR);

        // A newly created directory holds no markers, so there is nothing to load.
        if (!file.exists()) {
            file.mkdirs();
            log.info("init Dir: LOCAL_FILE_BALANCE_STORE_DIR【{}】", LOCAL_FILE_BALANCE_STORE_DIR);
            return;
        }

        File[] files = file.listFiles();
        for (File f : files) {
            String fileName = f.getName();
            if (!Validators.isEmpty(fileName)) {
                String[] s = fileName.split(SEQ);
                // Only names with exactly three parts become entries: 12345@abc@1003 gives key
                // (12345, abc) and broker 1003, while 12345@abc@ splits into two parts and is
                // skipped.
                if (s != null && s.length == 3) {
                    String fileNameHashCode = s[0];
                    String fileHash = s[1];
                    String brokerId = s[2];
                    fileBalanceTable.put(FileEntity.getFileEntity(fileNameHashCode, fileHash), brokerId);
                    log.info("Load files that require breakpoint continuation[{}],the corresponding broker is [{}]", fileName, brokerId);
                }
            }
        }

    }

    @Override
    public String load(String name, String fileHash) {

        FileEntity fileEntity = FileEntity.getFileEntity(String.valueOf(name.hashCode()), fileHash);
        // Returns null when this name and hash were neither persisted nor loaded.
        return fileBalanceTable.containsKey(fileEntity) ? fileBalanceTable.get(fileEntity) : null;
    }

    /**
     * Get file hash by file name
     *
     * @param name the file name
     * @return the file hash, or an empty string if none is cached
     * @throws IOException
     */
    @Override
    public String getFileHash(String name) throws IOException {
        String fileHash = "";
        Iterator<Map.Entry<FileEntity, String>> iterator = fileBalanceTable.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<FileEntity, String> fileEntityEntry = iterator.next();
            FileEntity fileEntity = fileEntityEntry.getKey();
            // The key stores the name's hash code, not the name, so that is what is compared; with
            // several hashes for one name, whichever entry the map yields first wins.
            String currentName = String.valueOf(name.hashCode());
            if (fileEntity != null && !Validators.isEmpty(currentName) && currentName.equals(fileEntity.getFileName())) {
                fileHash = fileEntity.getFileHash();
                break;
            }
        }
        return fileHash;
    }

    @Override
    public void persist(String name, String fileHash, String brokerId) throws IOException {

        // This must match the layout that init splits and remove rebuilds, or a marker will not
        // round-trip.
        String name$fileHash = name.hashCode() + SEQ + fileHash;

        String storePath = LOCAL_FILE_BALANCE_STORE_DIR + File.separator + name$fileHash + SEQ + brokerId;

        File file = new File(storePath);
        File fileParent = file.getParentFile();
        // If the directory does not exist, create a new one
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }

        if (!file.exists()) {
            // The marker stays empty; its name alone holds the record.
            file.createNewFile();
        }
        FileEntity fileEntity = FileEntity.getFileEntity(String.valueOf(name.hashCode()), fileHash);

        // A second persist with the same name and hash replaces the broker id in memory.
        fileBalanceTable.put(fileEntity, brokerId);

        log.info("Save the resumable file[{},{}],the corresponding broker is[{}]", name, fileHash, brokerId);
    }

    @Override
    public void remove(String name, String fileHash, String brokerId) throws IOException {

        String name$fileHash = name.hashCode() + SEQ + fileHash;

        String storePath = LOCAL_FILE_BALANCE_STORE_DIR + File.separator + name$fileHash + SEQ + brokerId;

        File file = new File(storePath);
        // The entry leaves the map only when a marker with this exact broker id exists; otherwise
        // nothing changes.
        if (file.exists()) {
            file.delete();
            FileEntity fileEntity = FileEntity.getFileEntity(String.valueOf(name.hashCode()), fileHash);
            fileBalanceTable.remove(fileEntity);
            log.info("Delete the resumable file[{},{}],the corresponding broker is[{}]", name, fileHash, brokerId);

        }
    }

    /**
     * Creates and then deletes one marker for a sample name, an empty hash and broker 1003.
     */
    public static void main(String[] args) throws IOException {
        LocalFileBalanceStore localFileBalanceStore = new LocalFileBalanceStore();
        localFileBalanceStore.persist("msdfj.mp4", "", "1003");
        localFileBalanceStore.remove("msdfj.mp4", "", "1003");
    }


}
