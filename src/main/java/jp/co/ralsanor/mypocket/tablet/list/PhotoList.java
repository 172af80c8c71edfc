/*
 * Shows a paged list of photos, fetched through the service's photo manager, and opens a photo
 * preview when one is tapped. Each page's entries are filtered, turned into FileItem rows, and
 * given an absolute index across pages, which is passed to the preview. The count field is written
 * by getEntryList only when a fetch succeeds and is read by onItemClick, so a tap sends the total
 * from the last successful fetch. Searches are written to the action log, and swipe-to-refresh
 * expires the cache and reloads.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;

/**
 * 写真一覧画面
 *
 */
public class PhotoList extends BasePhotoList {
    /** 1リクエストあたりの最大表示件数 */
    private static final int ITEM_LIMIT = 100;

    /**
     * Request code that startPreview passes to startActivityForResult, so the preview's result can
     * be told apart from other requests.
     */
    private final int REQUEST_PHOTOPREVIEW = 8;
    // カウント数を保持
    int count = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // initViews looks up a view by id, so it must follow super.onCreate; before a layout is
        // set, findViewById returns null and setVisibility would throw.
        super.onCreate(savedInstanceState);

        initViews();

        // 複数選択
        setMultipleClass(PhotoListMultiple.class);

        setInitTitleText(R.string.T111);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // initViews runs again after the base class has handled the change, so the multiple-select
        // button stays visible.
        super.onConfigurationChanged(newConfig);

        initViews();
    }

    /**
     * 初期化
     *
     */
    private void initViews() {
        findViewById(R.id.button_multiple).setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // file_index is the absolute position set in createItemList, not the adapter position, so
        // the preview can page across requests of ITEM_LIMIT items.
        final FileItem item = (FileItem) getItem(position);

        final Intent intent = new Intent(this, PhotoPreview.class);
        // カウント数
        intent.putExtra("count", count);
        // 最大表示件数
        intent.putExtra("limit", ITEM_LIMIT);
        // ページング
        intent.putExtra("preview_multiple", true);
        // 固有位置
        intent.putExtra("file_index", item.position);
        intent.putExtra("search_flag", getSearchFlag());
        intent.putExtra("search_key", getSearchKey());
        intent.putExtra("is_photo_album", true);
        try {
            final String fidStr = item.fileId;
            // With no file id the preview is not opened at all, and the tap does nothing.
            if (fidStr == null) {
                return;
            }
            intent.putExtra("file_id", fidStr);
        } catch (final Exception e) {
            DebugUtil.printStackTrace(e);
            return;
        }
        // フラグ
        DebugUtil.LOG.d("DD", "getSearchFlag()=" + getSearchFlag());
        // Started without a request code, unlike startPreview, so no result comes back from this
        // path.
        startActivity(intent);
    }

    /**
     * Unlike onItemClick, this maps a paged index through getRealPosition, adds the file-name
     * search, omits count and limit, and waits for a result.
     */
    void startPreview(final FileItem item, final int pagedIndex) {
        final Intent intent = new Intent();
        intent.setClass(this, PhotoPreview.class);
        intent.putExtra("file_index", getRealPosition(pagedIndex));
        intent.putExtra("file_id", item.fileId);
        intent.putExtra("search_flag", getSearchFlag());
        intent.putExtra("search_key", getSearchKey());
        intent.putExtra("search_file_name", getSearchFileName());
        startActivityForResult(intent, REQUEST_PHOTOPREVIEW);
    }

    @Override
    protected EntryList getEntryList(final String searchFlag,
            final String searchKey, final int searchTarget,
            final int pageNo, final int limit, final String searchFileName) {
        // searchTarget and searchFileName are not passed on. When the status is anything but 1,
        // count keeps its old value, which is still 0 if no fetch has succeeded yet.
        final EntryList list = getService().getPhotoManager()
                .getPhotoList(searchFlag, searchKey, pageNo, limit);
        // ステータス1は取得成功
        if (list.getStatus() == 1) {
            count = list.getCount();
        }
        return list;
    }

    @Override
    protected List<BaseItem> createItemList(final EntryList list) {
        final List<BaseItem> result = new ArrayList<BaseItem>();
        // The index i also counts entries that the filter skips, so a row's position is its place
        // in the server page. Skipped entries leave gaps in the numbering.
        for (int i = 0; i < list.getEntryList().size(); i++) {
            final EntryList.Entry entry = list.getEntryList().get(i);
            // フィルタリング
            if (!MyPocketUtils.isPhotoFromMyPocket(entry.getFileName())) {
                continue;
            }

            final FileItem item = createFileItem(entry);

            // For example, page 3 with i = 7 gives (3 - 1) * 100 + 7 = 207. The multiplier is
            // ITEM_LIMIT, not the limit that was passed in, so this only holds while pages have
            // 100 items.
            item.position = (list.getPageNo() - 1) * ITEM_LIMIT + i;
            result.add(item);
        }
        return result;
    }

    private FileItem createFileItem(final EntryList.Entry entry) {
        // アイテムオブジェクト生成
        final FileItem result = new FileItem();

        result.fileId = entry.getFileId();
        result.folderId = entry.getFolderId();
        result.scheme = entry.getScheme();
        result.kind = entry.getKind();
        result.localPath = entry.getLocalPath();
        result.modified = entry.getModified();
        result.upperLeftText = entry.getFileName();
        // Without a modified date the lower-left text stays unset; the date pattern comes from
        // resource F103.
        if (result.modified != null) {
            result.lowerLeftText = new SimpleDateFormat(
                    getString(R.string.F103)).format(result.modified);
        }

        return result;
    }

    /**
     * The extra fields ride along with BaseItem's id and text fields: position feeds the preview
     * intent, and modified feeds the thumbnail request.
     */
    static class FileItem extends BaseItem {
        int position;
        String scheme;
        File localPath;
        Date modified;
    }

    @Override
    protected Object loadItemIcon(final BaseItem item) {
        final FileItem fileItem = (FileItem) item;

        // The thumbnail is looked up by file id, the fixed "0" argument and the modified date.
        return getService().getFileManager().getThumbnailPhoto(
                fileItem.fileId, "0",
                fileItem.modified);
    }

    @Override
    protected void sendSearchLog(final String actDate, final String searchFlag,
            final String searchKey, final String title) {
        final ActionLogData act = new ActionLogData();
        act.setActDate(actDate);

        // searchFlag must be non-null, or equals throws. "90006" logs action 12; the other known
        // flags log action 10 with a search kind and value. An unknown flag sends no log. Each
        // branch adds its log entry and then sends right away.
        if (searchFlag.equals("90006")) {
            act.setActId(12);
            act.setFileName("すべてのフォト");
            ActionLogManager.getInstance().addActionLog(act);      // ログ追加
            ActionLogManager.getInstance().sendActionLog();        // ログ送信
        } else if (searchFlag.equals("3")) {
            //タグログ送信
            act.setActId(10);
            act.setSearchKind("tagname");
            // The single search key is wrapped in a one-element list for the ActionLogUtil lookup.
            act.setSearchValue(ActionLogUtil.getFileTag(new ArrayList<String>(Arrays.asList(searchKey))));
            ActionLogManager.getInstance().addActionLog(act);      // ログ追加
            ActionLogManager.getInstance().sendActionLog();        // ログ送信
        } else if (searchFlag.equals("4")) {
            //タグなしログ送信
            act.setActId(10);
            act.setSearchKind("tagname");
            act.setSearchValue("ラベルなし");
            ActionLogManager.getInstance().addActionLog(act);      // ログ追加
            ActionLogManager.getInstance().sendActionLog();        // ログ送信
        } else if (searchFlag.equals("5")) {
            //日時ログ送信
            act.setActId(10);
            act.setSearchKind("date");
            act.setSearchValue(searchKey);
            ActionLogManager.getInstance().addActionLog(act);      // ログ追加
            ActionLogManager.getInstance().sendActionLog();        // ログ送信
        } else if (searchFlag.equals("6")) {
            //地名表示ログ
            act.setActId(10);
            act.setSearchKind("location");
            act.setSearchValue(ActionLogUtil.getLocation(searchKey));
            ActionLogManager.getInstance().addActionLog(act);      // ログ追加
            ActionLogManager.getInstance().sendActionLog();        // ログ送信
        } else if (searchFlag.equals("7")) {
            //人ログ送信（すべての人）
            act.setActId(10);

            // The same flag "7" is logged as person_group or person, depending on the intent extra
            // the activity was started with.
            if (getIntent().getBooleanExtra("is_personal_group", false)) {
                //個人グループ一覧
                act.setSearchKind("person_group");
            } else {
                //人一覧
                act.setSearchKind("person");
            }
            act.setSearchValue("すべての人");
            ActionLogManager.getInstance().addActionLog(act);      // ログ追加
            ActionLogManager.getInstance().sendActionLog();        // ログ送信
        } else if (searchFlag.equals("8")) {
            //個人グループログ送信
            act.setActId(10);
            act.setSearchKind("person_group");
            act.setSearchValue(ActionLogUtil.getFilePersonGroup(new ArrayList<String>(Arrays.asList(searchKey))));
            ActionLogManager.getInstance().addActionLog(act);      // ログ追加
            ActionLogManager.getInstance().sendActionLog();        // ログ送信
        } else if (searchFlag.equals("9")) {
            //タグ付け済み
            act.setActId(10);
            act.setSearchKind("person");
            act.setSearchValue(ActionLogUtil.getFilePersonTag(new ArrayList<String>(Arrays.asList(searchKey))));
            ActionLogManager.getInstance().addActionLog(act);      // ログ追加
            ActionLogManager.getInstance().sendActionLog();        // ログ送信
        }
    }

    @Override
    public void onRefresh() {
        // Cached feeds are expired before the reload so that new data is fetched. Both swipe
        // layouts stay disabled until onFinish turns them back on.
        getService().getCache().setAllFeedsExpired();
        reloadItems();
        mSwipeRefreshList.setEnabled(false);
        mSwipeRefreshEmpty.setEnabled(false);
    }

    @Override
    public void onFinish() {
        // Turns both swipe layouts back on and stops their spinners, undoing what onRefresh set.
        mSwipeRefreshList.setEnabled(true);
        mSwipeRefreshEmpty.setEnabled(true);
        mSwipeRefreshList.setRefreshing(false);
        mSwipeRefreshEmpty.setRefreshing(false);
    }
}
