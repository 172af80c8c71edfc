/*
 * Exposes the app's file operations (tag, date, place and file listings, thumbnails, uploads,
 * downloads, edits, deletes and copies) as blocking calls that each hand the real work to a fresh
 * FileProcess. Every remote call follows the same order: check login through the MyPocketService,
 * validate or default the arguments, register the FileProcess with the service's ProcessManager,
 * run one FileProcess method, unregister it in a finally block, then pass the result to
 * handleCheckResultError. The listing methods wrap that sequence in a do/while that can repeat the
 * request once the first pass finishes. Missing or empty disk arguments usually fall back to
 * PRIVATE_DISK, and overloads without a disk parameter pass that value. The only state shared
 * between calls is the MyPocketService reference.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * FileManager.java: マイポケ公開APIファイル系処理
 */
public class FileManager implements IManager {
    
/**
 * Log tag passed to DebugUtil.LOG.d in getThumbnail and addFile.
 */
private static final String TAG = "FileManager";    
/**
 * Set only by setService; every method except deleteLocalFile and deleteLocalFiles dereferences
 * it, so setService must run before any of them.
 */
private MyPocketService mService = null;

    /** 縮小画像取得モード（縮小画像） */
    static int MODE_THUMB = 1;
    /** 縮小画像取得モード（オリジナルサイズ） */
    static int MODE_ORG   = 2;
    /** 縮小画像取得モード（プレビュー） */
    static int MODE_PREVIEW = 3;

    /** プライベートディスク */
    public static final String PRIVATE_DISK = "0";
    
    /** 出力画像ディレクトリ名 */
    static final String OUTPUT_IMAGE_FOLDER = ".photo/"; 

    /** テンポラリフォルダ名 */
    static final String TMP_FOLDER = ".tmp/"; 

    /**
     * Lifecycle hooks from IManager; they do nothing here, since the manager holds no resources
     * beyond the service reference.
     */
    public void onCreate() {
    }
    
    public void onDestroy() {
    }

    /* (非 Javadoc)
     * @see jp.co.ralsanor.mypocket.tablet.lib.IManager#setService()
     */
    public void setService(MyPocketService service) { mService = service; }

    /* (非 Javadoc)
     * @see jp.co.ralsanor.mypocket.tablet.lib.IManager#onReceive(android.content.Context, android.content.Intent)
     */
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * getTagList(): マイポケットのタグ一覧を取得する。
     * @return EntryList
     */
    public EntryList getTagList() {

        // Runs the request in the shared repeat loop and returns whatever the last pass produced,
        // which can be null if FileProcess threw on that pass.
        EntryList result = null;
        int flag = 0;
        boolean reTry = false;
        ProcessManager proc = mService.getProcessManager();
        
        // A logged-out user gets a new EntryList with status 4 straight away, before any
        // FileProcess is created or registered.
        if (mService.isLogIn() == false) {
            result = new EntryList();
            result.setStatus(4);
            return result;
        }

        // Each pass builds its own FileProcess, so cancel and network flags from an earlier pass
        // never carry into the next one.
        do {
            flag = 0;
            result = null;
            FileProcess fileProc = new FileProcess();
            try {
                // Registering lets the ProcessManager see the running request; the finally block
                // below unregisters it even when the call throws, so no finished process stays
                // listed.
                proc.registProcess(fileProc);
                // On a repeated pass the network state is switched off before the request, so
                // FileProcess runs the second attempt with that flag cleared.
                if (reTry) fileProc.setNetworkState(false);
                result = fileProc.getTagList();
            } catch (Throwable t) {
                // Any Throwable is only logged; result keeps the null set at the top of the pass
                // and is handed on as null.
                DebugUtil.printStackTrace(t);
            } finally {
                proc.unregistProcess(fileProc);
            }

            // The service inspects the result, including a null one, and returns a code; only code
            // 1 can trigger another pass.
            flag = mService.handleCheckResultError(result);

            // Repeats only when all four hold: a result exists, the process still reports network
            // state, it was not cancelled, and the code is 1. Because a repeated pass clears
            // network state before calling, a further repeat needs FileProcess itself to report
            // network state again.
            if (result != null &&
                fileProc.isNetworkState() &&
                fileProc.isCancel() == false &&
                flag == 1) {
                reTry = true;
            } else {
                reTry = false;
            }
        } while (reTry);

        return result;

    }

    /**
     * getDateList(): マイポケットの日付一覧を取得する。
     * @param date Date
     * @param listType int
     * @return EntryList
     */
    public EntryList getDateList(Date date, int listType) {

        // Same login check and repeat loop as getTagList, plus a start-date calculation before the
        // loop and tag-name mapping after it.
        EntryList result = null;
        int flag = 0;
        boolean reTry = false;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new EntryList();
            result.setStatus(4);
            return result;
        }

        // The null check comes after the login check, so a logged-out caller passing null still
        // gets status 4 rather than an exception.
        if (date == null)  throw new NullPointerException();

        int year;
        int month;
        int day;
        Calendar calendar = Calendar.getInstance();
        // Weekly lists start on the Sunday returned by Util.getSundayOfWeek for the given time,
        // and the year, month and day are read from that day.
        calendar.setTimeInMillis(Util.getSundayOfWeek(date.getTime()));
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; for example index 0 becomes 1.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // 月単位の一覧は月初日から取得する
        if (listType == 2) {
            // For listType 2 the Sunday is discarded and the original date's year and month are
            // used with day fixed to 1, so a date in the middle of a month asks for that month
            // from its first day.
            calendar.setTime(date);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = 1;
        }

        do {
            flag = 0;
            result = null;
            FileProcess fileProc = new FileProcess();
            try {
                proc.registProcess(fileProc);
                if (reTry) fileProc.setNetworkState(false);
                result = fileProc.getShotDateList(year, month, day, listType);
            } catch (Throwable t) {
                DebugUtil.printStackTrace(t);
            } finally {
                proc.unregistProcess(fileProc);
            }

            flag = mService.handleCheckResultError(result);

            if (result != null &&
                fileProc.isNetworkState() &&
                fileProc.isCancel() == false &&
                flag == 1) {
                reTry = true;
            } else {
                reTry = false;
            }
        } while (reTry);

        // Tag ids are turned into names only when the final status is 1; other statuses are
        // returned unchanged.
        if (result != null && result.getStatus() == 1) {
            TagManager.getInstance().setTagIdToName(result.getEntryList());
        }

        return result;

    }
    
    /** 
     * getShotPlaceList(): 撮影地一覧を取得する。リクエストされた領域を縦分割数(vertNum)×横分割数(horizontalNum)の範囲に分割して取得します。分割数は1～30に丸められます。
     * @param swPoint 南西端の座標
     * @param nePoint 北東端の座標
     * @param vertNum
     * @param horizontalNum
     * @return EntryList
     */
    public EntryList getShotPlaceList(LatLng swPoint, LatLng nePoint, int vertNum, int horizontalNum) {

        // Builds a grid request from two corners and the division counts, then runs the standard
        // login check and repeat loop.
        EntryList result = null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new EntryList();
            result.setStatus(4);
            return result;
        }

        // Both corners are required; the south-west point supplies the lower-left latitude and
        // longitude and the north-east point the upper-right.
        if (swPoint == null || nePoint == null) throw new NullPointerException();
        double latLeftBottom = swPoint.latitude;
        double lngLeftBottom = swPoint.longitude;
        double latRightTop = nePoint.latitude;
        double lngRightTop = nePoint.longitude;
        // Each division count is clamped to 1 through 30, so vertNum 0 becomes 1, 45 becomes 30,
        // and 12 stays 12.
        if (vertNum < 1)         vertNum = 1;
        else if (vertNum > 30)   vertNum = 30;
        if (horizontalNum < 1)   horizontalNum = 1;
        else if (horizontalNum > 30) horizontalNum = 30;

        boolean reTry = false;
        int flag=0;
        // Same repeat rule as getTagList, sending the clamped counts on every pass.
        do {
            flag = 0;
            result = null;
            FileProcess fileProc = new FileProcess();
            try {
                proc.registProcess(fileProc);
                if (reTry) fileProc.setNetworkState(false);
                result = fileProc.getShotPlaceList(latLeftBottom, lngLeftBottom,
                        latRightTop, lngRightTop, vertNum, horizontalNum);
            } catch (Throwable t) {
                DebugUtil.printStackTrace(t);
            } finally {
                proc.unregistProcess(fileProc);
            }

            flag = mService.handleCheckResultError(result);

            if (result != null &&
                fileProc.isNetworkState() &&
                fileProc.isCancel() == false &&
                flag == 1) {
                reTry = true;
            } else {
                reTry = false;
            }
        } while (reTry);
        
        return result;

    }
    
    /**
     * getRootFileList(): マイポケットのファイル一覧を取得する。
     * @param filterType int
     * @param pageNo int
     * @param showLimit int
     * @param keywords String
     * @return EntryList
     */
    public EntryList getRootFileList(int filterType, int pageNo, int showLimit, String keywords) {

        // Uses the private disk and, through the next overload, keeps repeats allowed.
        return getRootFileList(filterType, pageNo, showLimit, keywords, FileManager.PRIVATE_DISK);
    }

    /**
     * getRootFileList(): マイポケットのファイル一覧を取得する。
     * @param filterType
     * @param pageNo
     * @param showLimit
     * @param keywords
     * @param disk
     * @return
     */
    public EntryList getRootFileList(int filterType, int pageNo, int showLimit, String keywords, String disk) {

        // Passes cache true, which allows the repeat loop; callers that pass false always get a
        // single attempt.
        return getRootFileList(filterType, pageNo, showLimit, keywords, disk, true);
    }

    public EntryList getRootFileList(int filterType, int pageNo, int showLimit, String keywords, String disk, boolean cache) {

        // Normalises the filter, keywords and disk, then runs the repeat loop, which is allowed
        // only when there are no keywords and cache is true.
        EntryList result = null;
        int flag = 0;
        // キーワード検索時はキャッシュを使わない
        boolean cacheFlag = false;
        boolean reTry = false;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new EntryList();
            result.setStatus(4);
            return result;
        }

        // Only filter types 1, 2 and 3 are sent as given; any other value, such as 0 or 5, is
        // replaced by 1.
        if (filterType == 1 ||
            filterType == 2 ||
            filterType == 3)
            ;
        else filterType = 1;
        String wKeywords = null;
        // Keywords go through Util.getSplitString before sending; a null keywords argument stays
        // null.
        if (keywords != null) wKeywords = Util.getSplitString(keywords);
        // A null or empty disk becomes PRIVATE_DISK.
        if (disk == null || disk.length() == 0) disk = FileManager.PRIVATE_DISK;
        // cacheFlag is true when the processed keywords are non-empty, and in that case the loop
        // below never repeats.
        if (wKeywords != null && wKeywords.length() > 0)  cacheFlag = true;

        do {
            flag = 0;
            result = null;
            FileProcess fileProc = new FileProcess();
            try {
                proc.registProcess(fileProc);
                if (reTry) fileProc.setNetworkState(false);
                result = fileProc.getRootFileList(filterType, pageNo, showLimit, wKeywords, disk);
            } catch (Throwable t) {
                DebugUtil.printStackTrace(t);
            } finally {
                proc.unregistProcess(fileProc);
            }

            flag = mService.handleCheckResultError(result);

            // Adds two conditions to the usual repeat test: no keywords (cacheFlag false) and
            // cache true; a keyword search or cache false always means one pass.
            if (result != null &&
                fileProc.isNetworkState() &&
                fileProc.isCancel() == false &&
                flag == 1 && cacheFlag == false && cache) {
                reTry = true;
            } else {
                reTry = false;
            }
        } while (reTry);

        return result;

    }
    
    /**
     * getFileList(): ??フォルダのファイル一覧を取得する。
     * @param targetId String
     * @param thisId String
     * @param filterType int
     * @param pageNo int
     * @param showLimit int
     * @param keywords String
     * @return EntryList
     */
    public EntryList getFileList(String targetId, String thisId,
            int filterType, int pageNo, int showLimit, String keywords) {

        // Private-disk shortcut for folder listings; repeats stay allowed through the next
        // overload.
        return getFileList(targetId, thisId, filterType, pageNo, showLimit, keywords, FileManager.PRIVATE_DISK);
    }
    
    /**
     * getFileList(): ??フォルダのファイル一覧を取得する。
     * @param targetId
     * @param thisId
     * @param filterType
     * @param pageNo
     * @param showLimit
     * @param keywords
     * @param disk
     * @return
     */
    public EntryList getFileList(String targetId, String thisId,
            int filterType, int pageNo, int showLimit, String keywords, String disk) {

        // Passes cache true so the folder listing may use the repeat loop.
        return getFileList(targetId, thisId, filterType, pageNo, showLimit, keywords, disk, true);
    }
    
    public EntryList getFileList(String targetId, String thisId,
            int filterType, int pageNo, int showLimit, String keywords, String disk, boolean cache) {

        // Like getRootFileList, except the page and limit values are normalised and filterType is
        // sent without checking.
        EntryList result=null;
        int flag = 0;
        // キーワード検索時はキャッシュを使わない
        boolean cacheFlag = false;
        boolean reTry = false;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new EntryList();
            result.setStatus(4);
            return result;
        }

        // Page numbers start at 1; 0 or a negative value is raised to 1.
        if (pageNo < 1) pageNo = 1;
        // A limit outside 1 to 200 is replaced by 100, so 0 and 250 both become 100 while 200
        // stays 200.
        if (showLimit < 1 || showLimit > 200) showLimit = 100;

        String wKeywords = null;
        if (keywords != null) wKeywords = Util.getSplitString(keywords);
        if (disk == null || disk.length() == 0) disk = FileManager.PRIVATE_DISK;
        // Non-empty processed keywords set cacheFlag, which disables the repeat below just as in
        // getRootFileList.
        if (wKeywords != null && wKeywords.length() > 0)  cacheFlag = true;

        do {
            flag = 0;
            result = null;
            FileProcess fileProc = new FileProcess();
            try {
                proc.registProcess(fileProc);
                if (reTry) fileProc.setNetworkState(false);
                result = fileProc.getFileList(targetId, thisId, filterType, pageNo, showLimit, wKeywords, disk);
            } catch (Throwable t) {
                DebugUtil.printStackTrace(t);
            } finally {
                proc.unregistProcess(fileProc);
            }

            flag = mService.handleCheckResultError(result);

            // Repeats only with no keywords and cache true, in addition to the shared result,
            // network, cancel and code-1 conditions.
            if (result != null &&
                fileProc.isNetworkState() &&
                fileProc.isCancel() == false &&
                flag == 1 && cacheFlag == false && cache) {
                reTry = true;
            } else {
                reTry = false;
            }
        } while (reTry);

        return result;

    }


    /**
     * getFileTypeList(): マイポケットのファイル種別一覧を取得する。
     * @return EntryList
     */
    public EntryList getFileTypeList() {

        // Same login check and repeat loop as getTagList, with no arguments to check.
        EntryList result = null;
        int flag = 0;
        boolean reTry = false;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new EntryList();
            result.setStatus(4);
            return result;
        }

        do {
            flag = 0;
            result = null;
            FileProcess fileProc = new FileProcess();
            try {
                proc.registProcess(fileProc);
                if (reTry) fileProc.setNetworkState(false);
                result = fileProc.getFileTypeList();
            } catch (Throwable t) {
                DebugUtil.printStackTrace(t);
            } finally {
                proc.unregistProcess(fileProc);
            }

            flag = mService.handleCheckResultError(result);

            if (result != null &&
                fileProc.isNetworkState() &&
                fileProc.isCancel() == false &&
                flag == 1) {
                reTry = true;
            } else {
                reTry = false;
            }
        } while (reTry);

        return result;

    }

    /**
     * getFileInfo(): ファイル情報を取得する。
     * @param fileId String
     * @return FileInfo
     */
    public FileInfo getFileInfo(String fileId) {

        return getFileInfo(fileId, FileManager.PRIVATE_DISK);
    }
    
    /**
     * getFileInfo():ファイル情報を取得する。
     * @param fileId
     * @param disk
     * @return
     */
    public FileInfo getFileInfo(String fileId, String disk) {

        // One attempt only: unlike the listing methods there is no repeat loop.
        FileInfo result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new FileInfo();
            result.setStatus(4);
            return result;
        }

        // A null id throws after the login check; an empty id is still sent.
        if (fileId == null) throw new NullPointerException();
        if (disk == null || disk.length() == 0) disk = FileManager.PRIVATE_DISK;

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            result = fileProc.getFileInfo(fileId, disk);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        // The check code is not used here, so the result is returned as it is whatever the code
        // was.
        mService.handleCheckResultError(result);

        return result;

    }

    /**
     * getPreviewPhoto(): プレビュー画像を取得する。
     * @param targetId String
     * @param disk String
     * @param wDate Date
     * @return FileInfo
     */
    public FileInfo getPreviewPhoto(String targetId, String disk, Date wDate) {

        // Fetches a large (preview-mode) thumbnail named preview.jpg with size 0 and no save
        // directory, so it goes through the large placeholder choice in getThumbnail.
        return getLargeThumbnail("https", 
                targetId, "preview.jpg", 0,
                null,
                wDate, disk);
    }
    
    /**
     * getThumbnailPhoto(): 縮小画像(小)を取得する。
     * @param targetId  String
     * @param disk String
     * @param wDate Date
     * @return FileInfo
     */
    public FileInfo getThumbnailPhoto(String targetId, String disk, Date wDate) {

        // Same arguments as getPreviewPhoto but through the small-thumbnail path, so it uses
        // MODE_THUMB and the small placeholders.
        return getThumbnail("https", 
                targetId, "preview.jpg", 0,
                null,
                wDate, disk);
    }

    /**
     * getThumbnail(): 指定されたファイルの縮小画像を取得する。
     * @param protocol String スキーム
     * @param targetId String　(ファイルID)
     * @param keyword String ファイル名
     * @param thumbSize int
     * @param path File 保存ディレクトリへのパス
     * @param wDate Date 更新日時
     * @param large boolean
     * @param disk String
     * @return
     */
    private FileInfo getThumbnail(String protocol, String targetId, String keyword, int thumbSize, File path, Date wDate, boolean large, String disk) {
        // Logs the request, printing null in place of a missing save directory.
        DebugUtil.LOG.d(TAG, "getThumbnail: scheme=%s id=%s name=%s path=%s", 
                protocol, targetId, keyword, (path!=null)?path.getAbsolutePath():null);

        // Fetches one thumbnail, then fills in a bundled placeholder bitmap if none came back.
        FileInfo result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new FileInfo();
            result.setStatus(4);
            return result;
        }

        // targetId is required; keyword, path, date and disk go to FileProcess as given.
        if (targetId == null) throw new NullPointerException();

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            // large selects MODE_PREVIEW (3), otherwise MODE_THUMB (1); MODE_ORG is not used here.
            if (large) result = fileProc.getThumbnail(protocol, targetId, keyword, thumbSize, path, wDate, disk, MODE_PREVIEW);
            else       result = fileProc.getThumbnail(protocol, targetId, keyword, thumbSize, path, wDate, disk, MODE_THUMB);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        // Placeholders are set only when a result exists but carries no bitmap; a null result is
        // returned as null.
        if (result != null && result.getBitmap() == null) {
            Resources res = mService.getResources();
            // thumbResult 0 gets the "making thumbnail" image, 2 or higher the "can't play" image,
            // and 1 leaves the bitmap null.
            if (result.getThumbResult() == 0) {
                // 作成中画像をセットする
                Drawable dr;
                if (large) dr = res.getDrawable(R.drawable.making_thumbnail_large);
                else       dr = res.getDrawable(R.drawable.making_thumbnail);
                // The cast assumes the drawable resource is a bitmap; its Bitmap is stored in the
                // result.
                result.setBitmap(((BitmapDrawable)dr).getBitmap());
            } else if (result.getThumbResult() >= 2) {
                // 再生不可画像をセットする
                Drawable dr;
                // Same large/small choice as above, using the "can't play" images.
                if (large) dr = res.getDrawable(R.drawable.dont_play_large);
                else       dr = res.getDrawable(R.drawable.dont_play);
                result.setBitmap(((BitmapDrawable)dr).getBitmap());
            }
        }

        return result;

    }
    
    /**
     * Small thumbnail for the given disk.
     */
    public FileInfo getThumbnail(String protocol, String targetId, String keyword, int thumbSize, File path, Date wDate, String disk) {
        return getThumbnail(protocol, targetId, keyword, thumbSize, path, wDate, false, disk);
    }

    /**
     * Small thumbnail on the private disk.
     */
    public FileInfo getThumbnail(String protocol, String targetId, String keyword, int thumbSize, File path, Date wDate) {
        return getThumbnail(protocol, targetId, keyword, thumbSize, path, wDate, false, FileManager.PRIVATE_DISK);
    }

    /**
     * Large thumbnail for the given disk, using preview mode and the large placeholders.
     */
    public FileInfo getLargeThumbnail(String protocol, String targetId, String keyword, int thumbSize, File path, Date wDate, String disk) {
        return getThumbnail(protocol, targetId, keyword, thumbSize, path, wDate, true, disk);
    }

    /**
     * Large thumbnail on the private disk.
     */
    public FileInfo getLargeThumbnail(String protocol, String targetId, String keyword, int thumbSize, File path, Date wDate) {
        return getThumbnail(protocol, targetId, keyword, thumbSize, path, wDate, true, FileManager.PRIVATE_DISK);
    }

    /**
     * getLocalFileList(): ローカルのファイルリストを取得する。フォルダ未指定時は外部ストレージを対象とする。
     * @param folder File
     * @return EntryList
     */
    public EntryList getLocalFileList(File folder) {

        // Lists a local folder; there is no login check, so this works while logged out.
        EntryList result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (folder == null) {
            // With no folder given, the device's external storage root is listed.
            folder = Environment.getExternalStorageDirectory();
        }

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            result = fileProc.getLocalFileList(folder);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);
        
        // The folder's absolute path is recorded on the result, including when the external
        // storage default was used.
        if (result != null) result.setLocalPath(folder.getAbsolutePath());

        return result;

    }

    /**
     * getLocalFileInfoList(): 指定されたローカルファイルの情報リストを取得する。
     * @param fileList List<File>
     * @return EntryList
     */
    public EntryList getLocalFileInfoList(List<File> fileList) {

        // Reads information on the given local files in one pass with no login check.
        EntryList result=null;
        ProcessManager proc = mService.getProcessManager();
        
        // Only a null list throws; an empty list is passed on.
        if (fileList == null) throw new NullPointerException();

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            result = fileProc.getLocalFileInfoList(fileList);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }



    /**
     * createFolder(): フォルダ作成　
     * @param dest_id String
     * @param folderName String 
     * @param comment String  
     * @return FileInfo
     */
    public FileInfo createFolder(String dest_id, String folderName, String comment) {

        // Creates the folder on the private disk.
        return createFolder(dest_id, folderName, comment, FileManager.PRIVATE_DISK);
    }
    
    /**
     * createFolder(): フォルダ作成
     * @param dest_id
     * @param folderName
     * @param comment
     * @param disk
     * @return
     */
    public FileInfo createFolder(String dest_id, String folderName, String comment, String disk) {

        // One attempt to create a folder under dest_id.
        FileInfo result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new FileInfo();
            result.setStatus(4);
            return result;
        }

        // A null or empty name throws NullPointerException in both cases, after the login check.
        if (folderName == null) throw new NullPointerException();
        if (folderName.length() == 0) throw new NullPointerException();

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            // dest_id, comment and disk are forwarded without checks.
            result = fileProc.addFolder(dest_id, folderName, comment, disk);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }

    
    /**
     * createUploadList(): アップロードすべきファイルリストを作成、アップロードする
     * @param flag int アップロードフラグ
     * @param dest_id String アップロード先フォルダID
     * @param wUpLoadFile String ローカルファイルのフルパス
     * @param fileName String
     * @param wDate Date
     * @param lat String
     * @param lng String
     * @param comment String
     * @param tagIds List<String>
     * @return EntryList
     */
    public EntryList createUploadList(int flag, String dest_id, String wUpLoadFile, String fileName, Date wDate, String lat, String lng, String comment, List<String> tagIds) {
        // Private disk, with no upload path, share or privacy entry.
        return createUploadList(flag, dest_id, wUpLoadFile, fileName, wDate, lat, lng, comment, tagIds, FileManager.PRIVATE_DISK, null, null, null);
    }
    /**
     * createUploadList(): アップロードすべきファイルリストを作成、アップロードする
     * @param wFlag int
     * @param dest_id String
     * @param wUpLoadFile String
     * @param fileName String
     * @param wDate Date
     * @param lat String
     * @param lng String
     * @param comment String
     * @param tagIds List<String>
     * @param disk String
     * @param uploadPath String
     * @param share PhfrEntry
     * @param privacy PhfrEntry
     * @return EntryList
     */
    public EntryList createUploadList(int wFlag, String dest_id, String wUpLoadFile, String fileName, Date wDate, String lat, String lng, String comment, List<String> tagIds, String disk, String uploadPath, PhfrEntry share, PhfrEntry privacy) {

        // Builds and runs the upload list in one attempt after adjusting which metadata is sent.
        EntryList result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new EntryList();
            result.setStatus(4);
            return result;
        }

        if (wUpLoadFile == null) throw new NullPointerException();
        if (disk == null || disk.length() == 0) disk = FileManager.PRIVATE_DISK;
        // On any disk other than PRIVATE_DISK the share and privacy entries, shot date and
        // coordinates are cleared; comment and tags are still sent.
        if (!disk.equals(FileManager.PRIVATE_DISK)) {
            // ????ディスクの場合は付加情報は送らないようにする
            share = null;
            privacy = null;
            wDate = null;
            lat = null;
            lng = null;
        }

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            // The flag, destination, file path and name are forwarded unchanged.
            result = fileProc.createUploadList(wFlag, dest_id, wUpLoadFile, fileName, wDate, lat, lng, comment, tagIds, disk, uploadPath, share, privacy);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }

    /**
     * createDownloadList(): ダウンロードすべきファイルリストを作成、ダウンロード実行
     * @param wFilterType int
     * @param wDownFiles String
     * @return EntryList
     */
    public EntryList createDownloadList(String wDownFiles, int wFilterType) {

        // Calls with findFlag false and the private disk, so the share lookup below is skipped.
        return createDownloadList(wDownFiles, wFilterType, false, FileManager.PRIVATE_DISK);
    }
    
    /**
     * createDownloadList(): ダウンロードすべきファイルリストを作成、ダウンロード実行
     * @param wDownFiles
     * @param wFilterType
     * @param disk
     * @return
     */
    public EntryList createDownloadList(String wDownFiles, int wFilterType, String disk) {

        // findFlag false; if the given disk is null or empty the photo-share path below is taken.
        return createDownloadList(wDownFiles, wFilterType, false, disk);
    }

    /**
     * createDownloadList()
     * @param wDownFiles String
     * @param wFilterType int
     * @param findFlag boolean
     * @param disk String
     * @return EntryList
     */
    EntryList createDownloadList(String wDownFiles, int wFilterType, boolean findFlag, String disk) {

        // Builds and runs a download list, looking up a shared photo first when there is no disk
        // and findFlag is false.
        EntryList result=null;
        ProcessManager proc = mService.getProcessManager();
        PhfrEntry share = null;
        
        if (mService.isLogIn() == false) {
            result = new EntryList();
            result.setStatus(4);
            return result;
        }

        if (wDownFiles == null) throw new NullPointerException();

        // With findFlag false and no disk, disk stays null and the file ids are resolved through
        // the photo share manager instead.
        if (findFlag == false && (disk == null || disk.length() == 0)) {
            disk = null;
            share = mService.getPhotoShareManager().getSharePhoto(wDownFiles, null, 0, false);
            // If the share lookup status is not 1, its entry is returned inside a new EntryList
            // and no download starts.
            if (share.getStatus() != 1) {
                result = new EntryList();
                result.setResult(share);
                return result;
            }
        } else if (disk == null || disk.length() == 0) {
            // When findFlag is true, a missing disk becomes PRIVATE_DISK and share stays null.
            disk = FileManager.PRIVATE_DISK;
        }
        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            // share is non-null only on the photo-share path.
            result = fileProc.createDownloadList(wDownFiles, wFilterType, findFlag, disk, share);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }
    
    
    /**
     * createAllFilesList(): ??フォルダ配下のファイルリスト取得後ダウンロードリストを作成
     * @param dest_id String
     * @return EntryList
     */
    public EntryList createAllFilesList(String dest_id) {

        // Lists every file under dest_id for download in a single attempt.
        EntryList result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new EntryList();
            result.setStatus(4);
            return result;
        }

        if (dest_id == null) throw new NullPointerException();

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            // No disk argument exists here, so FileProcess gets only the folder id.
            result = fileProc.createAllFilesList(dest_id);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }
    
    
    /**
     * deleteFile(): ファイル・フォルダ削除
     * @param target_ids String
     * @return FileInfo
     */
    public FileInfo deleteFile(String target_ids) {

        // Deletes on the private disk.
        return deleteFile(target_ids, FileManager.PRIVATE_DISK);
    }
    
    /**
     * deleteFile(): ファイル・フォルダ削除
     * @param target_ids
     * @param disk
     * @return
     */
    public FileInfo deleteFile(String target_ids, String disk) {

        // One attempt to delete remote items.
        FileInfo result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new FileInfo();
            result.setStatus(4);
            return result;
        }

        // An empty id string throws like a null one; a missing disk becomes PRIVATE_DISK.
        if (target_ids == null) throw new NullPointerException();
        if (target_ids.length() == 0) throw new NullPointerException();
        if (disk == null || disk.length() == 0) disk = FileManager.PRIVATE_DISK;

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            result = fileProc.deleteFile(target_ids, disk);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }
    
    /**
     * copyFile(): ファイルコピー
     * @param source コピー元ディスク
     * @param target_ids
     * @param dest コピー先ディスク
     * @param folder コピー先フォルダ
     * @return
     */
    public FileInfo copyFile(String source, String target_ids, String dest, String folder) {

        // One attempt to copy items from the source disk to the dest disk and folder.
        FileInfo result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new FileInfo();
            result.setStatus(4);
            return result;
        }

        if (target_ids == null) throw new NullPointerException();
        if (target_ids.length() == 0) throw new NullPointerException();
        // Only source falls back to PRIVATE_DISK; dest and folder go to FileProcess as given.
        if (source == null || source.length() == 0) source = FileManager.PRIVATE_DISK;

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            result = fileProc.copyFile(source, target_ids, dest, folder);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }
    
    /**
     * deleteLocalFile(): ローカルのファイル・フォルダを削除
     * @param files File
     * @return FileInfo
     */
    public FileInfo deleteLocalFile(File files) {

        // Deletes a local file or folder tree on the device; no service or login is involved.
        FileInfo result=new FileInfo();

        // A null or non-existent path gives status 0 and nothing is deleted.
        if (files == null) result.setStatus(0);
        else if (files.exists() == false) result.setStatus(0);
        else {
            // Children are removed first through deleteLocalFiles, which calls back into this
            // method for each one, because File.delete only removes empty directories.
            if (files.isDirectory()) {
                File[] childList = files.listFiles();
                deleteLocalFiles(childList);
            }
            // Status 1 is set after delete runs; the boolean that delete returns is not checked.
            files.delete();
            result.setStatus(1);
        }

        return result;

    }
    
    /**
     * deleteLocalFiles(): ローカルのファイル・フォルダを削除
     * @param files File[]
     */
    public void deleteLocalFiles(File[] files) {

        // listFiles can return null, for example on an I/O error, so a null array is skipped.
        if (files != null) {
            for (File lFile: files) {
                deleteLocalFile(lFile);
            }
        }

    }
    

    /**
     * changeFileInfo(): ファイル情報更新
     * @param targetId String
     * @param fileName String
     * @param wDate Date
     * @param lat String
     * @param lng String
     * @param comment String
     * @param tagList List<String>
     * @param sceneIdList List<String>
     * @param faceIdList List<String>
     * @return FileInfo
     */
    public FileInfo changeFileInfo(String targetId,
            String fileName, Date wDate, String lat, String lng, String comment,
            List<String> tagList, List<String> sceneIdList,
            List<String> faceIdList) {

        // Passes PRIVATE_DISK in the disk slot of the full overload, which takes disk before the
        // scene and face lists.
        return changeFileInfo(targetId, fileName, wDate, lat, lng, comment,
                tagList, FileManager.PRIVATE_DISK, sceneIdList,
                faceIdList);
    }

    /**
     * changeFileInfo(): ファイル情報更新
     * @param targetId
     * @param fileName
     * @param wDate
     * @param lat
     * @param lng
     * @param comment
     * @param tagList
     * @param disk
     * @param sceneIdList
     * @param faceIds
     * @return
     */
    public FileInfo changeFileInfo(String targetId, String fileName, Date wDate,
            String lat, String lng, String comment, List<String> tagList, String disk,
            List<String> sceneIdList, List<String> faceIds) {

        // One attempt to update file metadata.
        FileInfo result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new FileInfo();
            result.setStatus(4);
            return result;
        }

        // Both targetId and fileName must be non-empty; disk is passed on without a default.
        if (targetId == null || targetId.length() == 0) throw new NullPointerException();
        if (fileName == null || fileName.length() == 0) throw new NullPointerException();

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            // The null sits between the tag list and disk in FileProcess.changeFileInfo's
            // parameters.
            result = fileProc.changeFileInfo(targetId, fileName, wDate, lat, lng, comment, tagList, null,
                    disk, sceneIdList, faceIds);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }

    


    /**
     * getDownloadUrl(): PC転送機能用 URLリスト取得
     * @param ids String[]
     * @param format int[]
     * @return UriList
     */
    public UriList getDownloadUrl(String[] ids, int[] format) {

        // Fetches download URLs for the given ids and formats in one attempt.
        UriList result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new UriList();
            result.setStatus(4);
            return result;
        }

        if (ids == null || format == null) throw new NullPointerException();
        // Empty arrays throw NullPointerException just like null ones; the two lengths are not
        // compared.
        if (ids.length == 0 || format.length == 0) throw new NullPointerException();

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            result = fileProc.getDownloadUrl(ids, format);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }
    











    /**
     * addFile():　ファイルアップロード
     * @param dest_id
     * @param path
     * @param fileName
     * @param date
     * @param lat
     * @param lng
     * @param comment
     * @param tagList
     * @return
     */
    FileInfo addFile(String dest_id, String path, String fileName, Date date, String lat, String lng, String comment, List<String> tagList) {

        // Uploads to the private disk.
        return addFile(dest_id, path, fileName, date, lat, lng, comment, tagList,
                FileManager.PRIVATE_DISK);
    }
    
    /**
     * addFile(): ファイルアップロード
     * @param dest_id
     * @param path
     * @param fileName
     * @param date
     * @param lat
     * @param lng
     * @param comment
     * @param tagList
     * @param disk
     * @return
     */
    public FileInfo addFile(String dest_id, String path, String fileName, Date date, String lat, String lng, String comment, List<String> tagList, String disk) {

        // Logs the destination, name and local path before the login check, so it is written even
        // when the call returns status 4.
        DebugUtil.LOG.d(TAG, "addFile(): folder=%s name=%s path=%s", dest_id, fileName, path);

        FileInfo result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new FileInfo();
            result.setStatus(4);
            return result;
        }

        // Only disk is defaulted; dest_id, path and name are sent unchecked.
        if (disk == null || disk.length() == 0) disk = FileManager.PRIVATE_DISK;

        // Built with the int-argument constructor, unlike the plain FileProcess() used by most
        // methods here.
        FileProcess fileProc = new FileProcess(43778);
        try {
            proc.registProcess(fileProc);
            // The service's progress listener receives upload progress; the null and false fill
            // FileProcess.addFile's remaining options.
            result = fileProc.addFile(dest_id, path, fileName, date, lat, lng, comment, tagList,
                    mService.getProgressListener(), null, false, disk);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }

    /**
     * overwriteFile(): ファイル置き換え
     * @param target_id
     * @param targetId
     * @param path
     * @param fileName
     * @param date
     * @param lat
     * @param lng
     * @param comment
     * @param tagList
     * @param updateDate
     * @return
     */
    public FileInfo overwriteFile(String target_id, String targetId, String path,
            String fileName, Date date, String lat, String lng, String comment,
            List<String> tagList, Date updateDate) {

        // Overwrites on the private disk.
        return overwriteFile(target_id, targetId, path, fileName, date, lat, lng,
                comment, tagList, updateDate, FileManager.PRIVATE_DISK);
    }

    /**
     * overwriteFile(): ファイル置き換え
     * @param target_id
     * @param targetId
     * @param path
     * @param fileName
     * @param date
     * @param lat
     * @param lng
     * @param comment
     * @param tagList
     * @param updateDate
     * @param disk
     * @return
     */
    public FileInfo overwriteFile(String target_id, String targetId, String path,
            String fileName, Date date, String lat, String lng, String comment,
            List<String> tagList, Date updateDate, String disk) {

        // One attempt to replace a stored file's content and metadata.
        FileInfo result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new FileInfo();
            result.setStatus(4);
            return result;
        }

        // target_id, targetId and fileName must all be non-empty; disk is not defaulted here.
        if (target_id == null || target_id.length() == 0) throw new NullPointerException();
        if (targetId == null || targetId.length() == 0) throw new NullPointerException();
        if (fileName == null || fileName.length() == 0) throw new NullPointerException();

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            // The null fills the FileProcess.overwriteFile parameter between the tag list and
            // updateDate.
            result = fileProc.overwriteFile(target_id, targetId, path, fileName, date,
                    lat, lng, comment, tagList, null, updateDate,
                    disk);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }

    /**
     * changeFolderInfo(): フォルダ情報更新
     * @param target_id
     * @param targetId
     * @param fileName
     * @param comment
     * @return
     */
    public FileInfo changeFolderInfo(String target_id, String targetId,
            String fileName, String comment) {

        // Renames or updates a folder on the private disk.
        return changeFolderInfo(target_id, targetId, fileName, comment, FileManager.PRIVATE_DISK);
    }

    /**
     * changeFolderInfo(): フォルダ情報更新
     * @param target_id
     * @param targetId
     * @param fileName
     * @param comment
     * @param disk
     * @return
     */
    public FileInfo changeFolderInfo(String target_id, String targetId, String fileName, String comment, String disk) {

        // One attempt to update folder details.
        FileInfo result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new FileInfo();
            result.setStatus(4);
            return result;
        }

        // Same three required non-empty arguments as overwriteFile; comment and disk go through
        // unchecked.
        if (target_id == null || target_id.length() == 0) throw new NullPointerException();
        if (targetId == null || targetId.length() == 0) throw new NullPointerException();
        if (fileName == null || fileName.length() == 0) throw new NullPointerException();

        FileProcess fileProc = new FileProcess();
        try {
            proc.registProcess(fileProc);
            result = fileProc.changeFolderInfo(target_id, targetId, fileName, comment, disk);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }

    /**
     * getTempPhotoEdit(): 編集用に一時フォルダへファイルを取得する
     * @param targetId
     * @param disk
     * @param tmpFileName
     * @return
     */
    public EntryList getTempPhotoEdit(String targetId, String disk, String tmpFileName) {

        // Downloads one item into a cleared temporary edit folder and returns it with a
        // DownloadInfo when the download succeeds.
        EntryList tempFile = new EntryList();

        // Both edit folders are cleared before the download, so the temporary file is written into
        // an emptied folder.
        File tmpFolder = MyPocketUtils.cleanTempEditFolder();
        mService.getUploadManager().cleanEditPhotoFolder();

        // The target file is named by the caller inside the cleaned temp folder.
        File tmpFile = new File(tmpFolder, tmpFileName);
        
        // ディスク指定がない場合は共有写真として取得する
        if (disk != null) {
            // A non-null disk downloads through getFile on this manager, which does the login
            // check.
            FileInfo get = getFile(targetId, tmpFile, disk);
            tempFile.setResult(get);
        } else {
            // A null disk fetches the item as a shared photo through the photo share manager
            // instead.
            PhfrEntry entry = mService.getPhotoShareManager().getFile(targetId, tmpFile);
            tempFile.setResult(entry);
        }
        // The DownloadInfo is added only for status 1; its group id is the disk, which is null on
        // the shared-photo path.
        if (tempFile.getStatus() == 1) {
            // Records the file id, group and local file so the caller can locate the downloaded
            // copy.
            DownloadManager.DownloadInfo di = new DownloadManager.DownloadInfo();
            di.setFileId(targetId);
            di.setGroupId(disk);
            di.setFile(tmpFile);
            tempFile.addDownloadInfo(di);
        }
        return tempFile;

    }

    /**
     * getFile(): ??ファイル取得
     * @param targetId
     * @param fromType
     * @param disk
     * @return
     */
    FileInfo getFile(String targetId, File fromType, String disk) {

        FileInfo result=null;
        ProcessManager proc = mService.getProcessManager();
        
        if (mService.isLogIn() == false) {
            result = new FileInfo();
            result.setStatus(4);
            return result;
        }

        // One attempt to download targetId into the given File, using the int-argument FileProcess
        // constructor.
        FileProcess fileProc = new FileProcess(43777);
        try {
            proc.registProcess(fileProc);
            result = fileProc.getFile(targetId, fromType, disk);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
        } finally {
            proc.unregistProcess(fileProc);
        }

        mService.handleCheckResultError(result);

        return result;

    }

    /**
     * getRangedlUrl(): プライベートファイル用ダウンロードURL取得
     * @param target_id
     * @param target_ids
     * @return
     */
    public UriList getRangedlUrl(String target_id, String target_ids) {

        // Unlike the other methods, an exception here is turned into a UriList with status 3, so a
        // failed call never returns null.
        UriList uri = null;
        ProcessManager proc = mService.getProcessManager();

        // Logged-out callers get status 4 through an if/else rather than an early return.
        if (mService.isLogIn() == false) {
            uri = new UriList();
            uri.setStatus(4);
        } else {
            FileProcess fileProc = new FileProcess();
            try {
                proc.registProcess(fileProc);
                uri = fileProc.getRangedlUrl(target_id, target_ids);
            } catch (Throwable t) {
                // Status 3 replaces any partial result when FileProcess throws.
                uri = new UriList();
                uri.setStatus(3);
                DebugUtil.printStackTrace(t);
            } finally {
                proc.unregistProcess(fileProc);
            }

            // The check runs only on the logged-in branch; a status 4 result is returned without
            // it.
            mService.handleCheckResultError(uri);

        }
        return uri;
    }

}
