/*
 * Shows the address books passed in by the caller as a list, lets the user rename or delete one
 * through a long-press menu, and reports back whether the caller must refresh its connected
 * address book. onCreate builds ItemBean rows from three parallel intent arrays and binds
 * MyPocketService; once connected, the service's connected book id is checked against the list.
 * Rename runs AddressNameEdit for a result, and delete runs on the service in an AsyncTask; both
 * then reload the list from the service and rebuild the adapter. Paths that change or lose the
 * connected book call setSettingResult, which decides what result the caller receives.
 */
package jp.co.ralsanor.mypocket.addressbook.ui.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.addressbook.common.CommonUiUtils;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBook;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBookListResult;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * AddressBook Setting(Address List)
 */
public class AddressList extends RootActivity {

    private static final String TAG = "AddressList";

    // Menu ID
    private static final int CONTEXT_ITEM_RENAME = 1000;
    private static final int CONTEXT_ITEM_DELETE = 1001;

    // Request Code
    private static final int REQUEST_RENAME = 240;

    /**
     * 表示用ItemBean
     */
    public class ItemBean {
        /**
         * Setters ignore null, so getters never return null: an unset row shows an empty name and
         * a count of 0.
         */
        private String mId = "";
        private String mName = "";
        private int mNum = 0;

        public int getNum() {
            return mNum;
        }
        public void setNum(int num) {
            mNum = num;
        }
        public void setName(String name) {
            if (name != null) {
                mName = name;
            }
        }
        public String getName() {
            return mName;
        }
        public void setId(String id) {
            if (id != null) {
                mId = id;
            }
        }
        public String getId() {
            return mId;
        }
    }

    /**
     * アドレス帳リスト用Adapter
     *
     */
    class ListAdapter extends ArrayAdapter<ItemBean> {

        private LayoutInflater mInflater;

        private TextView mAddrName;
        private TextView mAddrNum;

        /**
         * Resource id 0 is passed because getView inflates its own row layout instead of relying
         * on ArrayAdapter's default view.
         */
        public ListAdapter(Context context, List<ItemBean> objects) {
            super(context, 0, objects);

            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is; both text views are overwritten below, so no stale
            // values remain as long as the item is not null.
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.addressbook_address_row, null);
            }
            ItemBean item = this.getItem(position);
            if (item != null) {
                mAddrName = (TextView) v.findViewById(R.id.addressbook_textView_name);
                mAddrName.setText(item.getName());

                mAddrNum = (TextView) v.findViewById(R.id.addressbook_textView_num);
                // mFormat belongs to the enclosing activity and must be loaded in onCreate before
                // the adapter is first set; it takes the book's address count as its only
                // argument.
                mAddrNum.setText(String.format(mFormat, item.getNum()));
            }
            return v;
        }
    }

    /**
     * Created on the main thread, so posted runnables run on the UI thread after the current
     * callback returns.
     */
    private Handler mHandler = new Handler();

    // 操作対象のアイテム情報
    private ItemBean mSelectedItem = null;

    // MyPocket Service
    private MyPocketService mService = null;
    /**
     * True only when bindService succeeded, so onDestroy unbinds exactly when a binding exists.
     */
    private boolean mBound = false;

    /**
     * Position of the row whose context menu was opened; -1 means none has been chosen yet, and
     * onContextItemSelected then ignores the menu.
     */
    private int mSelectedPosition = -1;

    // 表示Format
    private String mFormat;

    // 表示List
    private List<ItemBean> mList = null;
    /**
     * Kept together with mList so updateAdapter can build a fresh adapter whenever mList is
     * replaced.
     */
    private ListView mListView = null;

    // Result設定済み判定用
    private boolean mSetResult = false;
    // 現在選択中のアドレス帳名
    private String mCurAddrBookName = null;

    // 現在選択中のアドレス帳が削除されたかチェック
    private boolean mConnDelete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ソフトキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 共通レイアウトを設定
        setContentView(R.layout.addressbook_address_list, R.id.addressbook_FrameLayout01);

        // The three arrays are parallel: entry i of each describes the same book, so names and
        // nums must hold at least ids.length entries.
        Intent intent = getIntent();
        String[] ids = intent.getStringArrayExtra("addr_ids");
        String[] names = intent.getStringArrayExtra("addr_names");
        int[] nums = intent.getIntArrayExtra("addr_nums");
        String curAddrName = intent.getStringExtra("cur_addr_name"); // 現在選択中のアドレス帳名

        // Without the arrays there is nothing to show; finishing is posted so it runs after
        // onCreate returns, and the caller still gets the refresh result.
        if (ids == null || names == null || nums == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSettingResult();
                    finish();
                }
            });
            return;
        }

        mFormat = getString(R.string.addressbook_R05);

        // 現在選択中のアドレス帳名保存
        mCurAddrBookName = curAddrName;
        // With no current name known there is nothing to compare later, so the caller is told to
        // refresh right away.
        if (mCurAddrBookName == null) {
            setSettingResult();
        }

        // アドレス帳リスト設定
        ListView listView = (ListView)findViewById(R.id.addressbook_listView_addrBook);
        listView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);

        List<ItemBean> list = new ArrayList<ItemBean>();
        for (int i = 0; i < ids.length; i++) {
            ItemBean item = new ItemBean();
            item.setId(ids[i]);
            item.setName(names[i]);
            item.setNum(nums[i]);
            list.add(item);
        }
        mList = list;
        mListView = listView;

        // ContextMenuを設定
        registerForContextMenu(listView);

        // アダプタの設定
        updateAdapter();

        // Service bind
        Intent serviceIntent = new Intent(this, MyPocketService.class);
        // Binding happens only after mList is filled, so onServiceConnected can always iterate it.
        mBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // HelpPopup
        CommonUtils.helpPopup(this, getString(R.string.addressbook_HE07));
    }

    /**
     * Replaces the whole adapter rather than notifying the old one, so the list always reflects
     * the current mList object.
     */
    private void updateAdapter() {
        if (mList != null && mListView != null) {
            ListAdapter adapter = new ListAdapter(this, mList);
            mListView.setAdapter(adapter);
        }
    }

    @Override
    protected void onDestroy() {
        // Service unbind
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);

        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;

        // Position and item are saved here because onContextItemSelected and the rename or delete
        // steps that follow read them instead of the menu info.
        mSelectedPosition = acmi.position;
        mSelectedItem = (ItemBean)mListView.getItemAtPosition(mSelectedPosition);

        // ContextMenuの生成
        menu.add(0, CONTEXT_ITEM_RENAME, 0, getString(R.string.addressbook_CM01));
        menu.add(0, CONTEXT_ITEM_DELETE, 1, getString(R.string.addressbook_CM02));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results that carry data are handled; a rename screen closed without a result intent
        // is ignored.
        if (requestCode == REQUEST_RENAME && data != null) {
            if (resultCode == RESULT_OK) { // rename

                if (mList == null || mListView == null) {
                    return;
                }

                // 名前変更後に再度アドレス帳一覧を取得
                reloadAddressBookList();

                // 選択中のアドレス帳名が変更された場合、メイン画面でのアドレス帳名を変更する必要がある
                String id = data.getStringExtra("rename_addr_book_ide");
                // Renaming the connected book changes the name the caller shows, so only then is
                // the refresh result set.
                String connAddr = mService.getBackupManager().getConnectedAddressBook();
                if (id != null && id.equals(connAddr)) {
                    setSettingResult();
                }

            } else if (resultCode == RESULT_CANCELED) { // エラー発生時
                // エラーのハンドリング
                CommonUiUtils.errorHandle(this, data, mErrListener);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // A menu item chosen before any row was recorded does nothing but still reports the event
        // as consumed.
        if (mSelectedItem == null || mSelectedPosition == -1) {
            return true;
        }

        int selection = menuItem.getItemId();
        if (selection == CONTEXT_ITEM_RENAME) {
            resuestRenameAddressBook();
        } else if (selection == CONTEXT_ITEM_DELETE) {
            resuestDeleteAddressBook();
        }

        return true;
    }

    /**
     * The selected id and name go to AddressNameEdit; its RESULT_OK reply returns the id under the
     * same key, which onActivityResult reads.
     */
    private void resuestRenameAddressBook() {
        Intent intent = new Intent(this, AddressNameEdit.class);
        intent.putExtra("rename_addr_book_ide", mSelectedItem.getId()); // アドレス帳ID
        intent.putExtra("rename_addr_book_name", mSelectedItem.getName()); // アドレス帳名
        startActivityForResult(intent, REQUEST_RENAME);
    }

    /**
     * Deletion starts only after the user confirms; it is posted so it runs after the dialog
     * callback returns.
     */
    private void resuestDeleteAddressBook() {
        // 確認ダイアログの表示
        CommonDialog.ConfirmWindow cw = new CommonDialog.ConfirmWindow(this, getString(R.string.addressbook_M11));
        cw.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
            @Override
            public void confirm(Boolean result) {
                if (result) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            executeDeleteAddressBook();
                        }
                    });
                }
            }
        });
        cw.show();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's connected book id is compared with each row id; example: if the caller
            // passed "Home" but the row with the connected id is now named "Family", the caller is
            // told to refresh and mCurAddrBookName becomes "Family".
            mService = ((MyPocketService.MyPocketBinder)service).getService();
            // 現在選択中のアドレス帳が削除されたかチェック
            String connAddrId = mService.getBackupManager().getConnectedAddressBook();
            // mListから選択中のアドレス帳名を探す
            Iterator<ItemBean> itr = mList.iterator();
            boolean exist = false;
            while (itr.hasNext()) {
                ItemBean book = itr.next();
                if (connAddrId.equals(book.getId())) { // 選択中のアドレス帳と一致するものを探す
                    if (mCurAddrBookName != null && !mCurAddrBookName.equals(book.getName())) {
                        setSettingResult();
                    }
                    DebugUtil.LOG.d(TAG, "onServiceConnected: [%s]=[%s]", mCurAddrBookName, book.getName());
                    mCurAddrBookName = book.getName(); // 差し替え(アドレス帳リストから取得する名前の方が正しいはず)
                    exist = true;
                    break;
                }
            }

            // No row has the connected id, so the connected book no longer exists and the caller
            // must choose another.
            if (exist == false) { // 選択中のアドレス帳が削除されたので、アドレス帳を再選択させる
                setSettingResult();
            }

        }
    };

    /**
     * After an error dialog closes, the list is reloaded so the screen matches the service's
     * current state.
     */
    private CommonDialog.ErrorWindow.OnDissmissListener mErrListener = new CommonDialog.ErrorWindow.OnDissmissListener() {
        @Override
        public void onDissmiss() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    reloadAddressBookList(); // 再度アドレス帳一覧を取得
                }
            });
        }
    };


    /**
     * Does nothing while the service is not connected. The list is fetched off the UI thread;
     * onPostExecute calls publishProgress so onProgressUpdate dismisses the progress dialog before
     * the result is handled.
     */
    private void reloadAddressBookList() {
        if (mService != null) {
            final CommonDialog.ProgressWindow progress = new CommonDialog.ProgressWindow(this);
            progress.show();
            new AsyncTask<Void, Void, Result>() {
                @Override
                protected Result doInBackground(Void... params) {
                    // アドレス帳リストの取得
                    return mService.getBackupManager().getAddressBookList();
                }
                @Override
                protected void onPostExecute(Result result) {
                    publishProgress();
                    // Status 1 takes the list path; any other status goes to the common error
                    // handling.
                    if (result.getStatus() == 1) {
                        List<AddressBook> list = null;
                        if (result instanceof AddressBookListResult) {
                            list = ((AddressBookListResult)result).getAddressBookList();
                        }
                        // With no address books left there is nothing to manage, so the caller is
                        // told to refresh and the screen closes.
                        if (list == null || list.isEmpty()) {
                            // ヒントを表示し、メインに戻る
                            CommonUtils.hintPopup(AddressList.this, getString(R.string.addressbook_HI11));
                            setSettingResult();
                            finish();
                            return;
                        }
                        // 現在選択中のアドレス帳が削除されたかチェック
                        String connAddrId = mService.getBackupManager().getConnectedAddressBook();
                        // listから選択中のアドレス帳名を探す
                        Iterator<AddressBook> itr = list.iterator();

                        // A new list is filled, so the current adapter keeps its own list
                        // unchanged until the new adapter over mList is set.
                        List<ItemBean> itemList = new ArrayList<ItemBean>();
                        mList = itemList;

                        boolean existAddrBook = false;
                        // A local copy is compared so that the connected row is checked against
                        // the name known before this reload.
                        String curAddrBookName = mCurAddrBookName;

                        while (itr.hasNext()) {
                            AddressBook book = itr.next();
                            ItemBean item = new ItemBean();
                            item.setId(book.getId());
                            item.setName(book.getName());
                            item.setNum(book.getAddressNum());
                            itemList.add(item);

                            if (connAddrId.equals(book.getId())) { // 選択中のアドレス帳と一致するものを探す
                                existAddrBook = true;
                                DebugUtil.LOG.d(TAG, "reloadAddressBookList: [%s]=[%s]", curAddrBookName, book.getName());
                                // The connected book counts as unchanged only if its name matches
                                // the stored one; example: stored "Home" and service name "Home"
                                // keeps existAddrBook true, while "Family" sets it false and
                                // triggers the refresh result.
                                if (curAddrBookName != null && !curAddrBookName.equals(book.getName())) {
                                    existAddrBook = false;
                                }
                                curAddrBookName = book.getName();
                                mCurAddrBookName = curAddrBookName; // 差し替え(アドレス帳リストから取得する名前の方が正しいはず)
                            }
                        }
                        if (existAddrBook == false) {
                            setSettingResult();
                        }

                        // The adapter is rebuilt on a later pass of the main loop, after this
                        // callback finishes.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateAdapter();
                            }
                        });
                    } else {
                        CommonUiUtils.errorHandle(AddressList.this, result);
                    }
                }
                @Override
                protected void onProgressUpdate(Void... values) {
                    progress.dismiss();
                }
            }.execute();
        }
    }

    /**
     * Only the first call sets the result, unless the connected book has been deleted since: then
     * the result is set again so that it reports the deletion.
     */
    private synchronized void setSettingResult() {
        // Each call puts the same two true flags plus the current mConnDelete value; the last
        // setResult before finishing is what the caller receives.
        if (!mSetResult || mConnDelete) {
            Intent intent = new Intent();
            intent.putExtra("key_update_addrbook_name", true);
            intent.putExtra("key_address_list_result", true);
            intent.putExtra("key_address_list_conn_del", mConnDelete);
            setResult(RESULT_OK, intent);
            mSetResult = true;
            DebugUtil.LOG.d(TAG, "setSettingResult: RESULT_OK");
        }
    }

    /**
     * アドレス帳削除実行
     */
    private void executeDeleteAddressBook() {
        // Runs only while the service is connected; the id is read from mSelectedItem in the
        // background, so the selection recorded by the context menu must not change until the task
        // ends.
        if (mService != null) {
            final CommonDialog.ProgressWindow progress = new CommonDialog.ProgressWindow(this);
            progress.show();
            new AsyncTask<Void, Void, Result>() {
                @Override
                protected Result doInBackground(Void... params) {
                    String id = mSelectedItem.getId(); // アドレス帳ID取得

                    return mService.getBackupManager().deleteAddressBook(id);
                }
                @Override
                protected void onPostExecute(Result result) {
                    publishProgress();
                    if (result.getStatus() == 1) {
                        int size = mList.size();
                        // The recorded position must still be inside the current list; otherwise
                        // the success is reported without a reload or a hint.
                        if (mSelectedPosition >= 0 && mSelectedPosition < size) { // 今操作しているindexが有効かどうかのチェックを行う
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 再度アドレス帳一覧を取得
                                    reloadAddressBookList();
                                    // 選択中のアドレス帳が削除された場合、メイン画面のアドレス帳名変更を行う必要がある
                                    String connAddr = mService.getBackupManager().getConnectedAddressBook();
                                    // The connected id is read right after the reload task starts,
                                    // before it finishes, and compared with the deleted id; a
                                    // match sets mConnDelete so setSettingResult sets the result
                                    // again, now reporting the deletion.
                                    String id = mSelectedItem.getId();
                                    if (id.equals(connAddr)) {
                                        mConnDelete = true;
                                        setSettingResult();
                                    }
                                    CommonUtils.hintPopup(AddressList.this, getString(R.string.addressbook_HI08));
                                }
                            });
                        }
                    } else {
                        // エラーのハンドリング
                        CommonUiUtils.errorHandle(AddressList.this, result, mErrListener);
                    }
                }
                @Override
                protected void onProgressUpdate(Void... values) {
                    progress.dismiss();
                }
            }.execute();
        }
    }
}
