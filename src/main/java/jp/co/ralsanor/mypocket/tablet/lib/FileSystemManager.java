/*
 * Builds and maintains the app's folder tree on external storage and an app-private rotate folder,
 * and moves, copies, reads, writes and deletes files there, including writing EXIF-rotated copies
 * of images. One shared instance reads the external storage root in its constructor, and every
 * path template is a String.format pattern whose first argument is that root; templates for a user
 * also take the id second. Each folder step follows the same rule: a plain file standing where a
 * folder belongs is deleted and replaced by a directory, and an existing directory is left alone.
 * Most path getters call createApplicationFolder before returning, so the folder exists by the
 * time the caller uses it. Downloads are written to temp paths from getDownloadTemporaryFilePath,
 * and moveDownloadFile later moves files from the shared download folder into the logged-in user's
 * own download folder.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class FileSystemManager {
    /**
     * Mode values for getDownloadTemporaryFilePath and deleteDownloadTemporaryFiles.
     * MODE_EDIT_DOWNLOAD selects the shared edit .tmp folder, and any other value, MODE_DOWNLOAD
     * included, selects the per-user .download folder.
     */
    static final int MODE_DOWNLOAD = 0;
    static final int MODE_EDIT_DOWNLOAD = 1;
    private static final String TAG = "FileSystemManager";
    /**
     * Fixed once at class load from MyPocketUtils.getMode(). Mode 2 appends the parenthesised
     * suffix to the app folder name and any other mode leaves it bare, so every path below follows
     * the mode as it was at load time.
     */
    private static final String FOLDER = (MyPocketUtils.getMode() == 2) ? "(タブレット)":"";
    /**
     * Formatted with a folder path that already ends in a slash, which gives the .nomedia file
     * inside that folder. For example ".../.thumbs/" becomes ".../.thumbs/.nomedia", a marker that
     * Android media scanning skips.
     */
    private static final String FILE_NOMEDIA = "%s.nomedia";
    /**
     * App-private base for the rotate temp folder. Unlike the templates below it has no %s and
     * does not sit under external storage.
     */
    private static final String FOLDER_LOCAL_MYPOCKET = "/data/data/jp.co.ralsanor.mypocket.tablet/";
    private static final String FOLDER_LOCAL_ROTATE = FOLDER_LOCAL_MYPOCKET +"tmp_rotate/";
    private static final int    BUF_SIZE = 1024;
    /**
     * Created eagerly at class load, so the external storage path is read once and reused for the
     * life of the process.
     */
    private static FileSystemManager mInstance = new FileSystemManager();
    private String mSDCardPath;

    private FileSystemManager() {
        final File path = Environment.getExternalStorageDirectory();
        mSDCardPath = path.toString();
    }

    public static FileSystemManager getInstance() {
        return mInstance;
    }

    // マイポケット用フォルダパス
    private static final String FOLDER_MYPOCKETAPPLI = "%s/mypocketZ/マイポケット" + FOLDER + "/";
    /**
     * Each sub-folder template builds on the app folder template, so it still takes the storage
     * root as its only argument, giving "<app folder>/.tmp/" and so on.
     */
    private static final String FOLDER_TEMP_PRINT = FOLDER_MYPOCKETAPPLI + ".tmp/";
    private static final String FOLDER_TEMP_SCAN = FOLDER_MYPOCKETAPPLI + ".tmp_scan/";
    private static final String FOLDER_SCAN = FOLDER_MYPOCKETAPPLI + "scan/";
    /**
     * Dot-prefixed id folder name. createIdFolder formats it on its own to recognise the current
     * id's folder while pruning siblings.
     */
    private static final String FOLDER_USERID2 = ".%s";
    /**
     * Takes two arguments, storage root then id; id "abc" gives "<app folder>/.abc/". FOLDER_FEED,
     * FOLDER_THUMBS, FOLDER_VIEW and FOLDER_UPLOAD append to it and take the same two arguments.
     */
    private static final String FOLDER_USERID = FOLDER_MYPOCKETAPPLI + FOLDER_USERID2 + "/";
    private static final String FOLDER_FEED = FOLDER_USERID + ".feed/";
    private static final String FOLDER_THUMBS = FOLDER_USERID + ".thumbs/";
    private static final String FOLDER_VIEW = FOLDER_USERID + ".view/";
    private static final String FOLDER_UPLOAD = FOLDER_USERID + ".upload/";
    private static final String FOLDER_DOWNLOAD = FOLDER_MYPOCKETAPPLI + "download/";
    /**
     * Takes storage root then user id, giving "<app folder>/download/<id>/download/".
     * moveDownloadFile moves files from the shared download folder into it.
     */
    private static final String FOLDER_USERID_DOWNLOAD = FOLDER_DOWNLOAD + "%s/download/";
    private static final String FOLDER_EDIT = FOLDER_MYPOCKETAPPLI + "edit/";
    /**
     * Takes three arguments: root, id and file name. Passing "" as the name leaves just the folder
     * path, which deleteDownloadTemporaryFiles and createIdFolder rely on.
     */
    private static final String FILE_DOWNLOAD_TEMP = FOLDER_USERID + ".download/" + "%s";
    /**
     * Takes two arguments, root and file name, so edit temp files are not kept per user.
     */
    private static final String FILE_EDIT_DOWNLOAD_TEMP = FOLDER_EDIT + ".tmp/" + "%s";

    /**
     * The two names that createIdFolder keeps, along with the current id folder, when it prunes
     * directories directly under the app folder.
     */
    private static final String FOLDER_DOWNLOAD_NAME = "download";
    private static final String FOLDER_EDIT_NAME = "edit";

    /**
     * Filled by fileMove with one entry per moved file at matching indexes: removedPath holds the
     * old location and addedPath the new one.
     */
    public static class MoveResults {
        public ArrayList<String> addedPath;
        public ArrayList<String> removedPath;
        public MoveResults() {
            addedPath = new ArrayList<String>();
            removedPath = new ArrayList<String>();
        }
    }

    /**
     * Returns a File for a new temp download named by the current time in hex, for example 255 ms
     * gives "ff"; the file itself is not created. The edit branch creates no folders.
     */
    File getDownloadTemporaryFilePath(String fileid, int mode) {
        final String filename = Long.toHexString(System.currentTimeMillis());
        String path;

        if (mode == MODE_EDIT_DOWNLOAD) {
            path = String.format(FILE_EDIT_DOWNLOAD_TEMP, mSDCardPath, filename);

        } else {
            // Makes sure the id folder tree, including ".download", exists before a path inside it
            // is returned. As a side effect it also prunes other directories under the app folder.
            createIdFolder(fileid);
            path = String.format(FILE_DOWNLOAD_TEMP, mSDCardPath, fileid, filename);
        }
        final File file = new File(path);
        DebugUtil.LOG.d(TAG, "getDownloadTemporaryFilePath(): tmpfile=[%s]", file.getAbsolutePath());
        return file;
    }

    /**
     * Empties the temp download folder for the mode but keeps the folder itself. Every child,
     * whether a file or a directory, goes through deleteFolders.
     */
    void deleteDownloadTemporaryFiles(final String userId, int mode) {
        String path;
        if (mode == MODE_EDIT_DOWNLOAD) {
            // An empty file name leaves only the folder path, ending in a slash.
            path = String.format(FILE_EDIT_DOWNLOAD_TEMP, mSDCardPath, "");
        } else {
            path = String.format(FILE_DOWNLOAD_TEMP, mSDCardPath, userId, "");
        }
        final File topfolder = new File(path);
        if(topfolder.exists()) {
            if(topfolder.isFile()) {
                createIdFolder(userId);
            } else {
                final File[] children = topfolder.listFiles();
                if(children != null) {
                    for(int i = 0; i < children.length; i++) {
                        deleteFolders(children[i]);
                    }
                }
            }
        }
    }

    /**
     * Replace semantics: an existing destination, either a file or a whole directory tree, is
     * removed first. The boolean from renameTo is not checked, so callers get no signal whether
     * the move happened.
     */
    void moveFile(File moveFrom, File moveTo) {
        if (moveFrom.exists()) {
            if (moveTo.exists()) {
                deleteFolders(moveTo);
            }
            DebugUtil.LOG.d(TAG, "moveFile(): file=[%s]=>[%s]", moveFrom.getAbsolutePath(),
                    moveTo.getAbsolutePath());
            moveFrom.renameTo(moveTo);
        }
    }

    /**
     * Copies in one FileChannel.transferTo call covering the source size. A missing source does
     * nothing, and exceptions are printed and swallowed, so callers get no result.
     */
    void copyFile(File copyFrom, File copyTo) {
        if (copyFrom.exists()) {
            if (copyTo.exists()) {
                deleteFolders(copyTo);
            }
            try {
                FileInputStream  inputStream = new FileInputStream(copyFrom);
                FileChannel srcChannel = inputStream.getChannel();

                FileOutputStream outStream = new FileOutputStream(copyTo);
                FileChannel dstChannel = outStream.getChannel();

                srcChannel.transferTo( 0, srcChannel.size(), dstChannel );

                // Closing each channel also closes the stream it was taken from.
                srcChannel.close();
                dstChannel.close();

                DebugUtil.LOG.d(TAG, "copyFile(): file=[%s]=>[%s]", copyFrom.getAbsolutePath(),
                        copyTo.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    //ファイルの移動
    MoveResults fileMove(File src, File dst){
        // Moves only plain files, never subdirectories, from src directly into dst, replacing
        // files of the same name. For example, src holding a.jpg and sub/ records one pair and
        // leaves sub/ in place. The result is null on failure and an empty result when there is
        // nothing to move.
        try{
            MoveResults result = new MoveResults();

            File[] src_file = src.listFiles(); //移動元ファイル一覧
            // listFiles gives null when src is not a readable directory, so a missing source and a
            // missing destination both return null.
            if((src_file == null) || (false == dst.exists())) return null;

            for(File file:src_file){
                if(!file.isDirectory()){
                    File dst_file = new File(dst.getPath() + "/" + file.getName());
                    if (dst_file.exists()) {
                        dst_file.delete();
                    }
                    // The path pair is recorded whether or not renameTo succeeded.
                    file.renameTo(dst_file);
                    result.removedPath.add(file.getPath());
                    result.addedPath.add(dst_file.getPath());
                }
            }
            return (result);
        }catch (Exception e){
            return (null);
        }
    }

    /**フォルダパス用フォルダ　作成*/
    void createApplicationFolder() {
        // Builds the tree top-down because mkdir creates only the last path element: mypocketZ,
        // the app folder, download, then edit, .tmp_scan, .tmp and scan. The results of mkdir and
        // delete are ignored.
        String path = String.format("%s/mypocketZ/",mSDCardPath);
        File folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }

        path = String.format(FOLDER_MYPOCKETAPPLI,mSDCardPath);
        folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }

        path = String.format(FOLDER_DOWNLOAD,mSDCardPath);
        folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }
        // Must come after the download folder step, because createDownloadFolder does nothing
        // unless that folder exists.
        createDownloadFolder();
        path = String.format(FOLDER_EDIT,mSDCardPath);;
        folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }

        path = String.format(FOLDER_TEMP_SCAN,mSDCardPath);
        folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }

        path = String.format(FOLDER_TEMP_PRINT,mSDCardPath);
        folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }

        path = String.format(FOLDER_SCAN,mSDCardPath);
        folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }
    }

    /**ローカル フォルダパス用フォルダ　作成*/
    void createApplicationLocalFolder() {
        // Uses the same replace-a-file-with-a-folder rule. The parent must already exist because
        // mkdir makes only one level.
        String path = FOLDER_LOCAL_ROTATE;
        File folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }
    }

    /**ダウンロードフォルダ作成*/
    private void createDownloadFolder() {
        // Adds "<download>/<userId>" and the nested "download" folder inside it for the logged-in
        // user. Nothing happens when the shared download folder is missing or no user is logged
        // in.
        String path = String.format(FOLDER_DOWNLOAD,mSDCardPath);
        File folder = new File(path);
        if(folder.exists()) {
            SessionManager sessionManager = SessionManager.getInstance();
            if(sessionManager.isLogIn()) {
                File folder2 = new File(path + String.format("%s", sessionManager.getUserId()));
                if(folder2.exists()) {
                    if(!folder2.isDirectory()) {
                        folder2.delete();
                        folder2.mkdir();
                    }
                } else {
                    folder2.mkdir();
                }
                path = String.format(FOLDER_USERID_DOWNLOAD, mSDCardPath, sessionManager.getUserId());
                folder2 = new File(path);
                if(folder2.exists()) {
                    if(!folder2.isDirectory()) {
                        folder2.delete();
                        folder2.mkdir();
                    }
                } else {
                    folder2.mkdir();
                }
            }
        }
    }

    /**ユーザフォルダ作成*/
    synchronized void createIdFolder(String fileId) {
        boolean	isNoMediaCreated = true;
        String path = String.format(FOLDER_MYPOCKETAPPLI,mSDCardPath);
        int i = 0;
        File folder = new File(path);
        if(folder.exists()) {
            if(folder.isDirectory()) {
            } else {
                folder.delete();
                folder.mkdir();
            }
            File[] children = folder.listFiles();
            if (children != null) {
                // Every directory other than "download", "edit" and ".<fileId>" is deleted with
                // its contents, which includes .tmp, .tmp_scan, scan and other ids' folders. Plain
                // files are kept.
                String	idDirName = String.format(FOLDER_USERID2, fileId);
                for (i = 0; i < children.length; i++) {
                    if (children[i].isDirectory()) {
                        String	name = children[i].getName();
                        if (!name.equals(FOLDER_DOWNLOAD_NAME) && !name.equals(idDirName) && !name.equals(FOLDER_EDIT_NAME)) {
                            deleteFolders(children[i]);
                        }
                    }
                }
            }
        } else {
            // When the app folder is missing, createApplicationFolder builds it with its standard
            // sub-folders, and no pruning is done.
            createApplicationFolder();
        }

        path = String.format(FOLDER_DOWNLOAD,mSDCardPath);
        folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }
        createDownloadFolder();
        path = String.format(FOLDER_EDIT,mSDCardPath);;
        folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }

        // The id folder must exist before its .download, .feed, .thumbs, .view and .upload
        // children, since mkdir creates only one level.
        path = String.format(FOLDER_USERID, mSDCardPath, fileId);
        folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }

        // マイポケットダウンロード一時保存フォルダ
        path = String.format(FILE_DOWNLOAD_TEMP, mSDCardPath, fileId, "");
        folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }

        path = String.format(FOLDER_FEED, mSDCardPath, fileId);
        folder = new File(path);
        if(folder.exists()) {
            if(!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }

        path = String.format(FOLDER_THUMBS, mSDCardPath, fileId);
        // A failed .nomedia creation only clears isNoMediaCreated, and the remaining folders are
        // still made.
        String	nomedia = String.format(FILE_NOMEDIA, path);
        folder = new File(path);
        File    nomediaFile = new File(nomedia);
        if (folder.exists()) {
            if (!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                DebugUtil.printStackTrace(e);
                isNoMediaCreated = false;
            }
        }

        path = String.format(FOLDER_VIEW, mSDCardPath, fileId);
        nomedia = String.format(FILE_NOMEDIA, path);
        folder = new File(path);
        nomediaFile = new File(nomedia);
        if (folder.exists()) {
            if (!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                DebugUtil.printStackTrace(e);
                isNoMediaCreated = false;
            }
        }

        path = String.format(FOLDER_UPLOAD, mSDCardPath, fileId);
        nomedia = String.format(FILE_NOMEDIA, path);
        folder = new File(path);
        nomediaFile = new File(nomedia);
        if (folder.exists()) {
            if (!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
            }
        } else {
            folder.mkdir();
        }
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                DebugUtil.printStackTrace(e);
                isNoMediaCreated = false;
            }
        }

        // If any .nomedia file could not be created, every subdirectory of the id folder is
        // deleted with its contents, so only plain files remain there.
        if (!isNoMediaCreated) {
            path = String.format(FOLDER_USERID, mSDCardPath, fileId);
            folder = new File(path);
            File[] folders = folder.listFiles();
            if (folders != null) {
                for(i = 0; i < folders.length; i++) {
                    if(folders[i].isDirectory()) {
                        deleteFolders(folders[i]);
                    }
                }
            }
        }
    }

    /**
     * Formats the path, then calls createApplicationFolder so the folder exists. The path is
     * returned whether or not mkdir succeeded; getTempScanFolderPath and getScanFolderPath work
     * the same way.
     */
    public String getTempPrintFolderPath(){
        String path = String.format(FOLDER_TEMP_PRINT, mSDCardPath);
        createApplicationFolder();
        return path;
    }

    public String getTempScanFolderPath(){
        String path = String.format(FOLDER_TEMP_SCAN, mSDCardPath);
        createApplicationFolder();
        return path;
    }

    public String getScanFolderPath(){
        String path = String.format(FOLDER_SCAN, mSDCardPath);
        createApplicationFolder();
        return path;
    }

    /**ログイン ユーザIDより アップロードフォルダパス取得*/
    String getUploadFolderPath(){
        // Returns "" when no user is logged in. It creates no folders, so the folder exists only
        // if createIdFolder has already run for this user.
        SessionManager sessionManager = SessionManager.getInstance();
        if (!sessionManager.isLogIn()) {
            return "";
        }

        String path = String.format(FOLDER_UPLOAD, mSDCardPath, sessionManager.getUserId());

        return path;
    }
    String getDownloadFolderPath(){
        SessionManager sessionManager = SessionManager.getInstance();
        if (!sessionManager.isLogIn()) {
            return "";
        }

        // Because the user is logged in, the following createApplicationFolder call also builds
        // this per-user folder through createDownloadFolder.
        String path = String.format(FOLDER_USERID_DOWNLOAD, mSDCardPath, sessionManager.getUserId());
        createApplicationFolder();

        return path;
    }
    String getEditFolderPath(){
        String path = String.format(FOLDER_EDIT, mSDCardPath);
        createApplicationFolder();

        return path;
    }
    String getUserIdFolderPath(){
        SessionManager sessionManager = SessionManager.getInstance();
        // Returns "" when no user is logged in, and creates nothing.
        if (!sessionManager.isLogIn()) {
            return "";
        }

        String path = String.format(FOLDER_USERID, mSDCardPath, sessionManager.getUserId());

        return path;
    }
    /**フォルダパス用のフォルダパス取得*/
    String getApplicationFolderPath(){

        // The returned path ends in a slash, and the tree under it is ensured before returning.
        String path = String.format(FOLDER_MYPOCKETAPPLI, mSDCardPath);

        createApplicationFolder();
        return path;
    }
    /**ファイルよりバイトデータ取得*/
    byte[] getByteDataFromFile( String filePath ) {
        // Returns null if the file cannot be opened or read. available() only sizes the initial
        // buffer.
        FileInputStream is = null;
        ByteArrayOutputStream os = null;
        byte[]	byteData = null;
        byte[]	buf = new byte[BUF_SIZE];
        try {
            int size = 0;
            is = new FileInputStream(filePath);
            os = new ByteArrayOutputStream(is.available());

            while ((size = is.read(buf)) > 0) {
                os.write(buf, 0, size);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            // Clearing the buffer on a read error makes the method return null rather than partial
            // data.
            os = null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
            try {
                if (os != null) os.close();
            } catch (IOException e) {
            }
        }

        if (os != null) {
            byteData = os.toByteArray();
        }
        return byteData;
    }

    /**バイトデータを ファイルに書き込み*/
    void setByteDataToFile( String filePath ,byte[] byteData){
        // Writes byteData to filePath, replacing any existing content. A missing folder or a write
        // error is swallowed, so the caller cannot tell whether the write happened.
        FileOutputStream os = null;
        ByteArrayInputStream is = null;
        byte[]	buf = new byte[BUF_SIZE];
        try {
            int size = 0;
            os = new FileOutputStream(filePath);
            is = new ByteArrayInputStream(byteData);

            while ((size = is.read(buf)) > 0) {
                os.write(buf, 0, size);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
            try {
                if (os != null) os.close();
            } catch (IOException e) {
            }
        }
    }

    /** 指定ファイル配下　全削除*/
    public void deleteFolders( File topfolder ) {
        // Deletes a file or a whole tree without recursion. A directory is expanded once by
        // pushing its children and is deleted when it comes back to the top of the stack. For
        // example, A holding file f and directory B with g: A is expanded and f and B are pushed;
        // B is expanded and g is pushed; then g, B, f and A are deleted in that order.
        Stack<File>	stack = new Stack<File>();
        Set<File>	expanded = new HashSet<File>();

        stack.push(topfolder);
        while (!stack.empty()) {
            File targetFolder = stack.peek();
            if (targetFolder.isDirectory()) {
                File [] children = targetFolder.listFiles();
                // expanded.add returns false on the second visit, so children are never pushed
                // twice and the loop ends even if a delete fails. An empty directory is deleted at
                // once.
                if (children.length > 0 && expanded.add(targetFolder)) {
                    for (File child : children) {
                        stack.push(child);
                    }
                }
                else {
                    DebugUtil.LOG.d(TAG, "deleteFolders(): delfolder=[%s]", targetFolder.getAbsolutePath());
                    targetFolder.delete();
                    stack.pop();
                }
            }
            else {
                DebugUtil.LOG.d(TAG, "deleteFolders(): delfile=[%s]", targetFolder.getAbsolutePath());
                targetFolder.delete();
                stack.pop();
            }
        }
    }

    /**ファイルの向き自動補正*/
    public File rotateFile(File baseFile) {
        // When the EXIF helper gives no matrix, null is returned without decoding the image.
        final Matrix matrix = Util.getExifOrientationData(baseFile.getPath());

        if (matrix == null) {
            return null;
        }
        Bitmap baseBitmap = null;
        FileOutputStream fos = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            baseBitmap = BitmapFactory.decodeStream(new FileInputStream(baseFile), null, options);
            // Applies the EXIF matrix with filtering to produce an upright copy, and the decoded
            // reference is replaced by the rotated bitmap.
            baseBitmap = Bitmap.createBitmap(baseBitmap, 0, 0, baseBitmap.getWidth(),
                    baseBitmap.getHeight(), matrix, true);

            File local_folder = new File(FOLDER_LOCAL_ROTATE);
            // The rotate folder is created only when missing.
            if(!local_folder.exists()) {
                createApplicationLocalFolder();
            }

            // Named by the current time in milliseconds and saved as JPEG at quality 100 in
            // app-private storage. The file is the only output.
            File rotateFile = new File(FOLDER_LOCAL_ROTATE + System.currentTimeMillis());
            fos = new FileOutputStream(rotateFile);
            baseBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();

            return rotateFile;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Frees the pixel memory once the file is written; the bitmap is never handed to
            // callers.
            if (baseBitmap != null) {
                baseBitmap.recycle();
            }
        }
        return null;
    }

    MoveResults moveDownloadFile() {
        // Returns null when no user is logged in. Otherwise createApplicationFolder first ensures
        // both the shared and per-user download folders, then fileMove moves the shared folder's
        // plain files into the user's folder, leaving subfolders such as "<userId>" in place.
        SessionManager sessionManager = SessionManager.getInstance();
        if (!sessionManager.isLogIn()) {
            return null;
        }

        createApplicationFolder();

        String path = String.format(FOLDER_DOWNLOAD, mSDCardPath);
        File folder = new File(path);

        String	moveToPath = String.format(FOLDER_USERID_DOWNLOAD, mSDCardPath, sessionManager.getUserId());
        File    moveToFolder = new File(moveToPath);

        return fileMove(folder, moveToFolder);
    }
}
