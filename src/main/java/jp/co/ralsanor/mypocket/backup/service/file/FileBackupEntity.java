package jp.co.ralsanor.mypocket.backup.service.file;

import java.io.File;
import java.util.List;

/**
 * Files to back up under one root directory.
 */
public class FileBackupEntity {

    private final List<String> mFileList;
    private final File mRootDir;

    public FileBackupEntity(List<String> fileList, File rootDir) {
        mFileList = fileList;
        mRootDir = rootDir;
    }

    /** The list itself, so callers can add to it. */
    public List<String> getFileList() {
        return mFileList;
    }

    public File getRootDir() {
        return mRootDir;
    }
}
