/*
 * Multiple-selection form of the tag file list. It builds check-box FileItems from the same
 * file-list query and, in onClick, runs download, tag edit, delete, share or print tasks from the
 * toolbar buttons. The starting scroll position comes from the tag_pos extra set by
 * TagDetailList.startMultiple. onDataChanged applies it once, and scrolls to the last item instead
 * while the list is shorter. The delete, download and share tasks identify items through getId,
 * which prefers fileId and falls back to folderId.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.UriList;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileListMultiple;

/**
 * ファイル一覧選択モード画面.
 *
 */
public class TagDetailListMultiple extends BaseFileListMultiple implements View.OnClickListener{

    /**
     * Position requested by the caller through tag_pos; it defaults to 0 when the extra is absent.
     */
    private int mPos;
    /**
     * Set only after an in-range scroll, so later data changes leave the user's own scroll alone.
     */
    private boolean mPositionFlag = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initViews();
        mPos = getIntent().getIntExtra("tag_pos", 0);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // アイテムのレイアウトが変わるので、画面を再描画する
        initViews();
    }

    private void initViews() {
        final String title = getIntent().getStringExtra("title");
        if (title != null) {
            // タイトル再設定
            setInitTitleText(title);
        }


    }


    @Override
    protected EntryList getEntryList(final String folderId, final String searchKey,
            final int sortKey, final int order, final int limit, final String sortItem) {
        return getService().getFileManager()
                .getFileList(folderId, searchKey, sortKey, order, limit, sortItem);
    }

    @Override
    protected List<BaseItem> createItemList(final EntryList entryList) {
        final ArrayList<BaseItem> itemList = new ArrayList<BaseItem>();
        for(int i = 0; i < entryList.getEntryList().size(); i++){
            final EntryList.Entry entry = entryList.getEntryList().get(i);
            itemList.add(createFileItem(entry));
        }
        return itemList;
    }

    
    class FileItem extends BaseItem implements Comparable<FileItem> {
        String scheme;
        String fileName;
        File localPath;
        Date modified;

        @Override
        public int compareTo(FileItem another) {
            if (modified.before(another.modified)) {
                return 1;
            }

            if (modified.after(another.modified)) {
                return -1;
            }

            return 0;
        }
    }    
    
    @Override
    protected void onDataChanged() {
        super.onDataChanged();
        if (mPositionFlag) {
            return;
        }
        // For example, mPos 10 with 6 items scrolls to index 5 and leaves the flag false, so a
        // later load with more items can still reach index 10.
        if (mPos > mItems.size() - 1) {
            scrollList(mItems.size() - 1);
        } else {
            mPositionFlag = true;
            scrollList(mPos);
        }
    }

    @Override
    protected Object loadItemIcon(final BaseItem item) {
        FileItem fileItem = (FileItem) item;
        return getService().getFileManager().getThumbnail(
            fileItem.scheme, fileItem.fileId, fileItem.fileName, fileItem.kind,
            fileItem.localPath, fileItem.modified);
    }
    
    @Override
    public void checkItemSelected() {
        if(getCheckedItemCount() > 1){
            findViewById(R.id.button_print_menu).setEnabled(false);
            findViewById(R.id.button_online_print).setEnabled(false);
        }
    }    

    /**
     * Delete and file-info requests both use the id chosen by getId.
     */
    class DeleteTask extends BaseDeleteTask{

        @Override
        protected Result doDeleteItem(final BaseItem item) {
            return getService().getFileManager().deleteFile(getId((FileItem) item));
        }

        @Override
        protected Result doGetFileInfo(final BaseItem item) {
            return getService().getFileManager().getFileInfo(getId((FileItem) item));
        }

    }

    class DownloadTask extends BaseDownloadTask{

        /**
         * Builds the download list from the item's id, chosen by getId, and its kind.
         */
        @Override
        protected EntryList doCreateDownloadList(final BaseItem item) {
            FileItem fileItem = (FileItem) item;
            return getService().getFileManager().createDownloadList(getId(fileItem), fileItem.kind);
        }

    }

    class ShareTask extends BaseShareTask{

        @Override
        protected UriList doGetDownloadUri(final BaseItem[] items) {
            final String[] ids = new String[items.length];
            final int[] kinds = new int[ids.length];
            for(int i = 0; i < ids.length; i++){
                final FileItem item = (FileItem) items[i];
                ids[i] = getId(item);
                kinds[i] = item.kind;
            }
            return getService().getFileManager().getDownloadUrl(ids, kinds);
        }

    }    

    class TagEditTask extends BaseTagEditTask{

        @Override
        protected EntryList doCreateAllFileList(BaseItem item) {
            return null;
        }

    } 

    /**
     * Fills the same fields as TagDetailList.createFileItem and also shows the item's check box.
     */
    private FileItem createFileItem(final EntryList.Entry entry) {
        final FileItem item = new FileItem();
        item.fileId = entry.getFileId();
        item.folderId = entry.getFolderId();
        item.scheme = entry.getScheme();
        item.fileName = entry.getFileName();
        item.kind = entry.getKind();
        item.localPath = entry.getLocalPath();
        item.modified = entry.getModified();
        item.upperLeftText = item.fileName;
        if (item.modified != null) {
            final SimpleDateFormat f = new SimpleDateFormat(getString(R.string.F103));
            item.lowerLeftText = f.format(item.modified);
        }
        item.showCheckBox = true;
        return item;
    }
    
    /**
     * アイテムのフォルダー/ファイルIDを取得する.
     *
     * @param item アイテム
     * @return フォルダーIDまたはファイルID
     */
    private String getId(final FileItem item) {
        // A null or empty fileId falls back to folderId, so folder entries are handled too.
        return (item.fileId != null && item.fileId.length() != 0) ? item.fileId : item.folderId;
    }

    /**
     * Posts the selection to the list view, so it runs later on the UI thread; unlike
     * TagDetailList's version, there is no saved position to reset.
     */
    private void scrollList(final int pos) {
        mListView.post(new Runnable() {
            public void run() {
                    mListView.setSelection(pos);
                    mListView.setSelected(true);
            }
        });
    }
    

    /**
     * クリックリスナー.
     *
     * @param v ビュー
     */
    @Override
    public void onClick(final View v) {
        // Buttons not listed here go to the base class.
        switch (v.getId()) {
            case R.id.button_download:
                new DownloadTask().execute();
                break;
            case R.id.button_tag:
                new TagEditTask().execute();
                break;
            case R.id.button_delete:
                new DeleteTask().execute();
                break;
            case R.id.button_send:
                new ShareTask().execute();
                break;
            case R.id.button_online_print:
                new PrintServiceTask().execute();
                break;
            default:
                super.onClick(v);
                break;
        }
    }
    
    @Override
    public void onRefresh() {
        getService().getCache().setAllFeedsExpired();
        reloadItems(true);
        
        mSwipeRefreshList.setEnabled(false);
        mSwipeRefreshEmpty.setEnabled(false);
    }
    
    @Override
    public void onFinish() {
        mSwipeRefreshList.setEnabled(true);
        mSwipeRefreshEmpty.setEnabled(true);
        
        mSwipeRefreshList.setRefreshing(false);
        mSwipeRefreshEmpty.setRefreshing(false);
    }    
    
}
