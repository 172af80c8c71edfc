/*
 * Shows the files found by one tag search as a list, using the search key and flag from the
 * launching intent, and turns each fetched entry into a FileItem. Tapping an item opens a photo
 * preview, a movie preview or an edit task, depending on the file name. A picked date, and later
 * data changes, scroll the list through getPostion and scrollList. startMultiple saves the visible
 * position in mListPosition before opening TagDetailListMultiple; onDataChanged scrolls back to
 * that position, but only when a date has been picked. Swipe refresh expires all cached feeds and
 * reloads, and both swipe views stay disabled until onFinish.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;
import jp.co.ralsanor.mypocket.tablet.preview.MoviePreview;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;

/**
 * ファイル一覧画面.
 *
 */
public class TagDetailList extends BaseFileList implements View.OnClickListener {
    private String mSearchKey;
    private String mSearchFlag;
    /**
     * Day chosen in the date picker. It stays null until the user picks one; while null,
     * onDataChanged does no scrolling and the picker opens at today.
     */
    private Date mDate = null;
    /**
     * List position saved by startMultiple, with -1 meaning none. scrollList sets it back to -1
     * once its posted scroll has run, so a saved position is used only once.
     */
    private int mListPosition = -1;

    private static final int DIALOG_DATEPICKER = 1;
    /**
     * Stores the picked day with hour, minute and second set to zero in mDate. If items are
     * loaded, it then scrolls to the first item modified before the next day; picking 10 March
     * searches against 11 March 00:00:00. In a list ordered newest first, that item is the newest
     * one from the picked day or earlier.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                        int monthOfYear, int dayOfMonth) {
                    Calendar c = Calendar.getInstance();
                    c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                    // mDate is reused once set, and onCreateDialog reads it so the picker reopens
                    // at the last chosen day.
                    if (mDate == null) {
                        mDate = new Date();
                    }
                    mDate.setTime(c.getTimeInMillis());
                    if (mItems != null) {
                        c.add(Calendar.DAY_OF_YEAR, 1);
                        Date date = new Date();
                        date.setTime(c.getTimeInMillis());
                        scrollList(getPostion(date));
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMultipleClass(TagDetailListMultiple.class);
        final Intent intent = getIntent();
        // The key and flag come from the caller (TagGrid passes the tag id and the entry's flag)
        // and are forwarded again in startMultiple.
        mSearchKey = intent.getStringExtra("search_key");
        mSearchFlag = intent.getStringExtra("search_flag");
        
        initViews();
        
        // Info icon taps go to InfoClick, which opens DetailInfo for the tapped position.
        this.setInfoIconListener(new onItemInfoClickListener() {
            
            @Override
            public void onItemInfoClick(int position) {
                InfoClick(position);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // アイテムのレイアウトが変わるので、画面を再描画する
        initViews();
    }

    /**
     * Runs at creation and again after each configuration change. It reapplies the intent's title
     * only when one was given, and shows the multiple-selection button.
     */
    private void initViews() {
        final String title = getIntent().getStringExtra("title");
        if (title != null) {
            // タイトル再設定
            setInitTitleText(title);
        }
        
        findViewById(R.id.button_multiple).setVisibility(View.VISIBLE);
    }

    /**
     * Passes every argument straight to the service's file manager.
     */
    @Override
    protected EntryList getEntryList(String folderId, String searchKey, int sortKey,
            int order, int limit, String sortItem) {
        return getService().getFileManager().getFileList(folderId, searchKey,
                sortKey, order, limit, sortItem);
    }

    /**
     * Builds one FileItem per entry, in entry order; an empty entry list gives an empty item list.
     */
    @Override
    protected List<BaseItem> createItemList(EntryList entryList) {
        final ArrayList<BaseItem> fileItems = new ArrayList<BaseItem>();
        for (int i = 0; i < entryList.getEntryList().size(); i++) {
            final EntryList.Entry entry = entryList.getEntryList().get(i);
            fileItems.add(createFileItem(entry));
        }
        return fileItems;
    }

    @Override
    protected Object loadItemIcon(BaseFileList.BaseItem item) {
        FileItem fileItem = (FileItem) item;
        return getService().getFileManager().getThumbnail(
                fileItem.scheme, fileItem.fileId, fileItem.fileName, fileItem.kind,
                fileItem.localPath, fileItem.modified);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = (FileItem) getItem(position);
        startPreview(item, position);
    }

    // 1: 写真, 2: 動画, 3: その他のファイル
    private int getFileType(FileItem item) {
        String uri = item.fileName;
        int type = 3;
        // 画像かどうかはファイル名で判別
        if (MyPocketUtils.isPhotoFromMyPocket(uri)) {
            type = 1;
        } else if (MyPocketUtils.isMovie(uri)) {
            type = 2;
        }
        return type;
    }

    /**
     * フォルダのファイルのプレビュー画面を開く.
     *
     * @param position 選択されたアイテムの位置
     */
    void startPreview(FileItem item, int position) {
        final int fileType = getFileType(item);
        switch (fileType) {
            case 1:
                Intent intent = new Intent();
                intent.setClass(this, PhotoPreview.class);
                intent.putExtra("is_root", isRootFolder());
                intent.putExtra("file_index", getRealPosition(position));
                intent.putExtra("file_id", item.fileId);
                intent.putExtra("search_flag", getSearchFlag());
                intent.putExtra("search_key", getSearchKey());
                intent.putExtra("search_file_name", getSearchFileName());
                startActivity(intent);
                break;
            case 2:
                Intent intent_Prev = new Intent();
                intent_Prev.setClass(TagDetailList.this, MoviePreview.class);
                intent_Prev.putExtra("movie_file_id", item.fileId);
                intent_Prev.putExtra("movie_file_name", item.fileName);
                startActivity(intent_Prev);
                break;
            case 3:
                new EditTask(this, getService(), item.fileId, item.folderId, item.fileName).execute();
                break;
            default:
                break;
        }
    }

    /**
     * Infoアイコンをクリックした時の処理.
     *
     * @param position 選択されたアイテムの位置
     */
    void InfoClick(int position) {
        FileItem item = (FileItem) getItem(position);
        final Intent intent = new Intent(this, DetailInfo.class);
        intent.putExtra("is_root", isRootFolder());
        intent.putExtra("file_index", getRealPosition(position));
        intent.putExtra("file_id", item.fileId);
        intent.putExtra("search_flag", getSearchFlag());
        intent.putExtra("search_key", getSearchKey());
        intent.putExtra("search_file_name", getSearchFileName());
        startActivity(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DATEPICKER:
                Calendar c = Calendar.getInstance();
                if (mDate != null) {
                    c.setTime(mDate);
                }
                final int year = c.get(Calendar.YEAR);
                final int month = c.get(Calendar.MONTH);
                final int day = c.get(Calendar.DAY_OF_MONTH);
                dialog = new DatePickerDialog(this, dateSetListener, year, month, day);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void startMultiple() {
        final Intent intent = new Intent(this, TagDetailListMultiple.class);
        intent.putExtra("search_key", mSearchKey);
        intent.putExtra("search_flag", mSearchFlag);
        
        // The first visible row counts as shown only if at most a third of it is scrolled off. For
        // example, position 4 with top -50 and height 120 gives 50 > 40 (integer division), so 5
        // is sent. With no child view, top and height are 0 and the position is unchanged.
        int position = mListView.getFirstVisiblePosition();
        View view = mListView.getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        int h = view == null ? 0 : view.getHeight();
        if (Math.abs(top) > (h / 3)) {
            position++;
        }
        // Kept so that onDataChanged can restore this spot when data changes after returning,
        // provided a date was picked.
        mListPosition = position;
        
        intent.putExtra("tag_pos", position);
        
        intent.putExtra("tag_name", getIntent().getStringExtra("tag_name"));
        intent.putExtra("title", getIntent().getStringExtra("title"));
        startActivity(intent);
    }

    /**
     * The upper text is the file name. The lower text is set only when a modified date exists,
     * formatted with the pattern from string resource F103.
     */
    protected FileItem createFileItem(EntryList.Entry entry) {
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
        return item;
    }

    @Override
    protected void onDataChanged() {
        super.onDataChanged();

        if (mItems == null || mDate == null) {
            return;
        }
        
        if (mListPosition != -1) {
            scrollList(mListPosition);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mDate.getTime());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            Date d = new Date();
            d.setTime(calendar.getTimeInMillis());
            
            scrollList(getPostion(d));
        }
    }

    /**
     * Returns the index of the first item whose modified date is earlier than date. If no item
     * qualifies, it returns the last index, which is -1 for an empty list. It returns 0 when items
     * or date are null. Items without a modified date are skipped.
     */
    private int getPostion(Date date) {

        int ret = 0;

        if (mItems == null || date == null) {
            return ret;
        }

        boolean flag = false;
        for (int i = 0; i < mItems.size(); i++) {

            FileItem item = (FileItem) mItems.get(i);
            // The comparison is strict, so an item modified exactly at the bound is passed over.
            if (item.modified != null && item.modified.compareTo(date) < 0) {
                ret = i;
                flag = true;
                break;
            }
        }

        if (flag == false) {
            ret = mItems.size() - 1;
        }

        return ret;
    }
    
    /**
     * The selection is posted to the list view, so it runs later on the UI thread rather than
     * inside the current call. Clearing mListPosition there makes a saved position apply to one
     * scroll only.
     */
    private void scrollList(final int pos) {
        mListView.post(new Runnable() {
            public void run() {
                    mListView.setSelection(pos);
                    mListView.setSelected(true);
                    mListPosition = -1;
            }
        });
    }

    /**
     * Orders newer dates first: an earlier modified date returns 1. Both items need a non-null
     * modified date, or before/after throws NullPointerException.
     */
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
    
    /**
     * 検索ログの送信.
     */
    @Override
    protected void sendSearchLog(String actDate, String searchFlag, String searchKey, String searchFileName) {
        ActionLogData alData;
        ArrayList<String> tagNameCodeList;

        alData = new ActionLogData();
        alData.setActDate(actDate);

        if (searchFlag.equals("2") == true) {
            alData.setActId(10);
            alData.setSearchKind("tagname");

            tagNameCodeList = new ArrayList<String>(Arrays.asList(searchKey));
            alData.setSearchValue(ActionLogUtil.getFileTag(tagNameCodeList));
            //ロギングとこのタイミングでの送信
            ActionLogManager.getInstance().addActionLog(alData);
            ActionLogManager.getInstance().sendActionLog();

        } else if (searchFlag.equals("3") == true) {
            alData.setActId(10);
            alData.setSearchKind("tagname");
            alData.setSearchValue("ラベルなし");
            //ロギングとこのタイミングでの送信
            ActionLogManager.getInstance().addActionLog(alData);
            ActionLogManager.getInstance().sendActionLog();

        }

    }
    
    @Override
    public void onRefresh() {
        getService().getCache().setAllFeedsExpired();
        reloadItems();
        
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
