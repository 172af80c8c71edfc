/*
 * Lets the user browse local folders and pick one, returning that folder's absolute path to the
 * caller. A tap on a folder row stores its path in mLocationPath and hands it to setSearchKey.
 * getEntryList then loads a folder and keeps only kind 1 entries, and createItemList turns them
 * into rows, adds a parent-folder row and sets the title. The first folder ever listed becomes
 * mRootPath; isRootPath compares the search key with it, and onDataChanged uses that to disable OK
 * at the root. OK sends mLocationPath back under the extra "key_backup_select_folder".
 */
package jp.co.ralsanor.mypocket.addressbook.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;

/**
 * ローカルファイルリスト画面.<br>
 *
 */
public class LocalFileList extends BaseFileList {

    /**
     * Absolute path of the folder being shown; refreshed by every createItemList, replaced on a
     * folder tap, set to null when a tap leads back to the root, and returned by the OK button.
     */
    private String mLocationPath = null;

    /**
     * Path of the first folder ever listed; assigned once in createItemList, then used by
     * isRootPath to recognise the top of the browsable tree.
     */
    private String mRootPath = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the OK/Cancel bar and relabels OK; onConfigurationChanged repeats this after a
        // configuration change.
        initViews();

        setEmptyText(getString(R.string.F66));
        setTitleText("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        initViews();
    }

    /**
     * 画面項目を初期化する.<br>
     */
    private void initViews() {
        findViewById(R.id.linearlayout_ok_cancel).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.button_ok)).setText(R.string.B07);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = (FileItem) getItem(position);
        // Only kind 1 rows navigate; taps on rows of any other kind are ignored.
        if (item.kind == 1) {
            mLocationPath = item.localPath.getAbsolutePath();
            if (item.goParentFolder) {
                // isRootPath still sees the search key of the folder being left, because
                // setSearchKey only runs below; when it reports the root, the stored location
                // becomes null.
                if (isRootPath()) {
                    mLocationPath = null;
                }
            }

            addHistory();
            setSearchKey(mLocationPath);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EntryList getEntryList(String searchFlag, String searchKey,
            int searchTarget, int pageNo, int showLimit, String searchFileName) {
        EntryList result;
        // At the root the file manager is queried with a null folder, otherwise with the folder
        // named by searchKey.
        if (isRootPath()) {
            result = getService().getFileManager().getLocalFileList(null);
        } else {
            result = getService().getFileManager().getLocalFileList(new File(searchKey));
        }

        List<EntryList.Entry> entries = result.getEntryList();
        Iterator<EntryList.Entry> it = entries.iterator();
        while (it.hasNext()) {
            EntryList.Entry entry = it.next();
            // Removal goes through the iterator so the list can shrink in place; the returned
            // EntryList keeps only kind 1 entries, the same kind onItemClick navigates into.
            if (entry.getKind() != 1) {
                it.remove();
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<BaseItem> createItemList(EntryList list) {
        ArrayList<BaseItem> result = new ArrayList<BaseItem>();

        mLocationPath = list.getLocalPath().getAbsolutePath();

        // Only the first listing sets the root, so listing deeper folders later never moves it.
        if (mRootPath == null) {
            mRootPath = mLocationPath;
            setRootFolder(mLocationPath);
        }

        if (!isRootPath()) {
            String parentFolderPath = list.getLocalPath().getParent();
            String title = "";
            // A parent row is added only when the folder has a non-empty parent path; without one
            // the title stays empty and falls through to the path-based fallback.
            if (parentFolderPath != null && parentFolderPath.length() > 0) {
                result.add(createParentDirectoryItem(parentFolderPath));
                title = list.getTitle();
            }
            if ("".equals(title)) {
                // Example: "/storage/emulated/0/Download" splits into segments ending in
                // "Download", which becomes the title; "/" splits into an empty array, hence the
                // length check.
                String[] path = mLocationPath.split("/");
                if (path.length > 0) {
                    title = path[path.length - 1];
                }
            }
            setTitleText(title);
        } else {
            File f = new File(mLocationPath);
            // At the root the title is the last name in the folder's path.
            setTitleText(f.getName());
        }

        // エントリがあればボタンを有効にする.
        findViewById(R.id.button_multiple).setEnabled(
                (list.getCount() != 0) ? true : false);

        // Entry rows follow the parent row, in the order the file manager returned them.
        for (EntryList.Entry entry : list.getEntryList()) {
            result.add(createFileItem(entry));
        }

        return result;
    }

    /**
     * 親階層アイテムを生成する.<br>
     *
     * @param parentFolderPath 親フォルダパス
     * @return 親階層アイテム
     */
    private FileItem createParentDirectoryItem(String parentFolderPath) {
        FileItem item = new FileItem();
        item.scheme = "file";
        item.fileId = "";
        // Tapping this row makes onItemClick move to the parent path with goParentFolder set.
        item.localPath = new File(parentFolderPath);
        item.kind = 1;
        item.goParentFolder = true;
        item.centerLeftText = getString(R.string.F110);

        return item;
    }

    /**
     * 各階層のアイテムを生成する.<br>
     *
     * @param entry Entry
     * @return 各階層アイテム
     */
    private FileItem createFileItem(EntryList.Entry entry) {
        FileItem item = new FileItem();

        item.localPath = entry.getLocalPath();
        item.upperLeftText = entry.getFileName();
        item.latitude = entry.getLatitude();
        item.longitude = entry.getLongitude();
        item.modified = entry.getModified();
        item.shotDate = entry.getShotDate();
        item.kind = entry.getKind();

        // Rows without a modification date get no lower-left text; the date pattern comes from the
        // R.string.F103 resource.
        if (item.modified != null) {
            item.lowerLeftText = new SimpleDateFormat(getString(R.string.F103))
                    .format(item.modified);
        }

        // Any non-zero kind shows the directory mark.
        if (item.kind != 0) {
            item.showDirectoryMark = true;
        }

        item.scheme = entry.getScheme();
        item.fileId = entry.getFileId();
        item.type = entry.getFileType();

        return item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object loadItemIcon(BaseItem item) {
        FileItem fileItem = (FileItem) item;
        // The thumbnail lookup gets the row's scheme, file id, name, kind, path and date; the
        // parent row has an empty fileId and is given no upperLeftText here.
        FileInfo fileInfo = getService().getFileManager().getThumbnail(fileItem.scheme, fileItem.fileId, fileItem.upperLeftText, fileItem.kind, fileItem.localPath, fileItem.modified);
        return fileInfo;
    }

    private boolean isRootPath() {
        // True when the base class reports the root folder, or once mRootPath is known and the
        // current search key equals it.
        return isRootFolder() || (mRootPath != null && getSearchKey().equals(mRootPath));
    }

    @Override
    protected void onOkButtonClick(){
        Intent intent = new Intent();
        // Null after navigating back to the root, otherwise the absolute path of the listed
        // folder.
        intent.putExtra("key_backup_select_folder", mLocationPath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setButtonEnabled(boolean enabled) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onItemCheckedChange() {
    }

    @Override
    protected void onDataChanged() {
        // OK is disabled at the root, so only a folder below it can be chosen.
        if(isRootPath()){
            findViewById(R.id.button_ok).setEnabled(false);
        }else{
            findViewById(R.id.button_ok).setEnabled(true);
        }
    }

    /**
     * リストに内容を表示するアイテム情報を保持する.<br>
     *
     */
    class FileItem extends BaseItem {

        /** データを取得する場所のスキーム. */
        String scheme;

        /** ファイル種別. */
        int type;

        /** ローカルパス. */
        File localPath;
        /** 親フォルダのローカルパス. */
        File parentPath;

        /** 緯度. */
        String latitude;
        /** 経度. */
        String longitude;
        /** 更新日時. */
        Date modified;
        /** 撮影日時. */
        Date shotDate;

        /**
         * Marks the extra row that leads to the parent folder; only createParentDirectoryItem sets
         * it to true.
         */
        boolean goParentFolder = false;

    }
}
