/*
 * Shows a list of persons or person groups and switches between them with mIsGroupList, which
 * comes from the launching intent, is flipped by the display button and is set after a group is
 * created. Items come from the person tag manager's list, with zero-photo entries dropped, and
 * always end with a fixed "all" item whose icon file ID GetListTask fetches in the background. The
 * titles kept in mNames and mGroupNames are in item order, so the create and edit screens get them
 * minus the tapped one. Tapping a row opens the photo list for its search flag and key, and
 * tapping its info area opens the edit screen.
 */
package jp.co.ralsanor.mypocket.tablet.share.person;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.PersonList;
import jp.co.ralsanor.mypocket.tablet.list.PhotoList;

public class PersonalTagList extends BasePersonList {
    /**
     * Request codes that let onActivityResult tell the edit screen's result apart from the group
     * creation result.
     */
    protected static final int REQUEST = 1;
    protected static final int CREATE_GROUP = 2;
    
    /**
     * True when groups are listed instead of persons; it picks which list getPersonList fetches,
     * which name list createItemList rebuilds, and the title and button texts.
     */
    protected boolean mIsGroupList;
    
    // パーソン/グループ名
    private ArrayList<String> mNames;
    /**
     * mNames and mGroupNames hold the titles of listed entries that have photos, in the same order
     * as the items, so a list position is also a name index.
     */
    private ArrayList<String> mGroupNames;
    
    // 「すべて」の表示用ファイルIDを取得
    private GetListTask mGetSubeteFileId;
    
    /**
     * Fetches a photo for the same search flag and key the "all" item uses, so that photo's file
     * ID can serve as that item's icon.
     */
    private class GetListTask extends AsyncTask<Void, Void, EntryList> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected EntryList doInBackground(Void... params) {
            // Only the first entry of the returned list is read, in onPostExecute.
            return getService().getPhotoManager().getPhotoList("7", "199", 1, 1);
        }

        @Override
        protected void onCancelled() {
            // Routes cancellation through onPostExecute with null, so the last item keeps the
            // placeholder icon and the adapter still refreshes.
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(EntryList result) {
            // createItemList appends the "all" item after the person items, so it is the last
            // element; an empty list leaves nothing to update.
            int size = mItems.size();
            if (size != 0) {
                PersonItem item = mItems.get(size - 1);
                // Starts from the placeholder icon and switches to the fetched file ID only when
                // the result holds a non-null first entry.
                item.emptyIcon = true;
                if (result != null) {
                    List<EntryList.Entry> list = result.getEntryList();
                    if (list != null && list.size() > 0) {
                        EntryList.Entry entry = list.get(0);
                        if (entry != null) {
                            item.fileId = entry.getFileId();
                            item.emptyIcon = false;
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Defaults to the person list when the caller passes no extra.
        mIsGroupList = this.getIntent().getBooleanExtra("is_personal_group", false);
        
        // 画面生成
        generateView();
        
        // アイコン、名前、枚数をタップ
        setInfoIconListener(new onItemInfoClickListener() {
            @Override
            public void onItemInfoClick(int position) {
                InfoClick(position);
            }
        });
        
        // Seeds the group names from mNameList when present, so the create screen has them before
        // a group-mode load replaces them in createItemList.
        if (mNameList != null) {
            // パーソングループ名を保持する
            mGroupNames = new ArrayList<String>(Arrays.asList(mNameList));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Reloads every time the screen comes back to the foreground, so changes made on the edit
        // or create screen show up.
        reloadItems();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result carries the refresh flag; any other result leaves mRefresh
        // unchanged.
        if (requestCode == REQUEST) {
            if (resultCode == RESULT_OK) {
                // パーソン/グループ編集画面へ遷移して、データを変更
                mRefresh = data.getBooleanExtra("refresh", false);
            }
        }
        else if (requestCode == CREATE_GROUP) {
            if (resultCode == RESULT_OK) {
                // パーソングループ作成画面へ遷移して、データを追加
                mRefresh = data.getBooleanExtra("refresh", false);
                // パーソングループ表示にする
                mIsGroupList = true;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Rebinds the button listeners and resets the title and button texts for the current mode
        // after a configuration change.
        generateView();
    }
    
    @Override
    protected void generateView() {
        mPersonListButtonLayout.setVisibility(View.VISIBLE);
        mOkCancelLayout.setVisibility(View.GONE);
        
        // 新規グループ作成ボタン
        mGroupCreateButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // パーソングループ作成画面へ遷移する
                Intent intent = new Intent(PersonalTagList.this, PersonalGroupCreate.class);
                // Passes the current mode and, when any exist, the existing group names.
                intent.putExtra("is_personal_group", mIsGroupList);
                if (mGroupNames != null && mGroupNames.size() > 0) {
                    intent.putExtra("person_list", mGroupNames.toArray(new String[] {}));
                }
                mResumeOnPause = true;
                startActivityForResult(intent, CREATE_GROUP);
            }
        });
        
        // パーソン一覧表示ボタン
        mDisplayButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // パーソン/グループ表示の切り替え
                mIsGroupList = !mIsGroupList;
                reloadItems();
            }
        });
        
        // Group mode shows the group title and allows group creation; person mode disables the
        // create button.
        if (mIsGroupList) {
            mTitleTextView.setText(R.string.T40);
            mDisplayButton.setText(getString(R.string.B49));
            mGroupCreateButton.setEnabled(true);
        }
        else {
            mTitleTextView.setText(R.string.T41);
            mDisplayButton.setText(getString(R.string.B50));
            mGroupCreateButton.setEnabled(false);
        }
    }
    
    /**
     * アイコン、名前、枚数をタップした時のクリックイベント
     * 
     * @param position
     */
    void InfoClick(int position) {
        // The item at the tapped position supplies the name and ID sent to the edit screen.
        PersonItem item = mItems.get(position);
        
        // パーソン/グループ編集画面へ遷移する
        Intent intent = new Intent(this, PersonalGroupEdit.class);
        intent.putExtra("is_personal_group", mIsGroupList);
        intent.putExtra("group_name", item.name);
        intent.putExtra("group_id", item.id);
        
        // Copies the name list for the current mode and removes the tapped position, e.g. names
        // [A, B, C] with position 1 give [A, C]; this relies on the names being in the same order
        // as the items.
        if (!mIsGroupList && mNames != null && mNames.size() > 0) {
            // タップしたエンティティ以外の名前
            ArrayList<String> names = new ArrayList<String>(mNames);
            names.remove(position);
            intent.putExtra("person_list", names.toArray(new String[] {}));
        }
        else if (mIsGroupList && mGroupNames != null && mGroupNames.size() > 0) {
            // タップしたエンティティ以外の名前
            ArrayList<String> names = new ArrayList<String>(mGroupNames);
            names.remove(position);
            intent.putExtra("person_list", names.toArray(new String[] {}));
        }
        startActivityForResult(intent, REQUEST);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PhotoList.class);
        PersonItem item = mItems.get(position);
        intent.putExtra("search_flag", item.searchFlag);
        intent.putExtra("search_key", item.searchKey);
        intent.putExtra("title", item.name);
        intent.putExtra("personal_tag_id", item.id);
        intent.putExtra("is_personal_group", mIsGroupList);
        // Only items with a non-blank ID set needs_one to false; createDefaultTagItem never sets
        // an ID, so the "all" item does not send this extra.
        if (item.id != null && item.id.trim().length() > 0) {
            intent.putExtra("needs_one", false);
        }
        startActivity(intent);
    }

    @Override
    protected PersonList getPersonList() {
        PersonList personlist = null;
        // The list that comes back depends on the mode at load time.
        if (mIsGroupList) {
            // パーソングループ一覧取得
            personlist = getService().getPersonTagManager().getPersonGroupList();
        } else {
            // パーソン一覧取得
            personlist = getService().getPersonTagManager().getPersonList();
        }
        return personlist;
    }

    @Override
    protected List<PersonItem> createItemList(PersonList list) {
        // Only the name list for the current mode is reset; the other mode's list keeps its last
        // contents.
        ArrayList<PersonItem> result = new ArrayList<PersonItem>();
        // すべて以外の名前のリスト
        if (mIsGroupList) {
            mGroupNames = new ArrayList<String>();
        }
        else {
            mNames = new ArrayList<String>();
        }
        for (int i = 0; i < list.getPersonList().size(); i++) {
            PersonList.Person person = list.getPersonList().get(i);
            // 写真が0枚のエンティティを除外
            if (person.getPhotoCount() != 0) {
                result.add(createTagItem(person));
                if (mIsGroupList) {
                    mGroupNames.add(person.getTitle());
                }
                else {
                    mNames.add(person.getTitle());
                }
            }
        }
        // The "all" item always goes last, and creating it also starts its icon fetch.
        result.add(createDefaultTagItem());
        return result;
    }

    @Override
    protected Object loadItemIcon(PersonItem personItem) {
        // アイコン
        Object obj;
        // 空アイコン
        if (!personItem.emptyIcon) {
            // アイコンのサムネイルを取得
            obj = getService().getPhotoManager().getThumbnail(
                    personItem.scheme, personItem.fileId, null, null);
        } else {
            obj = CommonUtils.setNoCache(getResources().getDrawable(R.drawable.person_menu));
        }
        return obj;
    }
    
    /**
     * Item作成(すべて以外)
     *
     * @param person
     */
    private PersonItem createTagItem(PersonList.Person person) {
        
        PersonItem item = new PersonItem();
        item.id = person.getId();
        item.fileId = person.getFileId();
        item.name = person.getTitle();
        item.isInfo = true;
        item.scheme = person.getScheme();
        item.kind = person.getKind();
        item.searchFlag = person.getSearchFlag();
        item.searchKey = person.getSearchKey();
        // Shows the photo count in parentheses, e.g. 12 gives "(12)".
        item.count = "(" + person.getPhotoCount() + ")";
        return item;
    }
    
    /**
     * Item作成(すべて)
     */
    private PersonItem createDefaultTagItem() {
        
        PersonItem item = new PersonItem();
            item.name = getString(R.string.F124);
            item.hasIcon = false;
            item.isShowCheckBox = false;
            item.isInfo = false;
            // サービス情報
            item.scheme = "https";
            item.kind = -1;
            item.searchFlag = "7";
            item.searchKey = "199";
            item.hasIcon = true;
            item.emptyIcon = true;
            // アイコン表示用のファイルIDを取得
            if (mGetSubeteFileId != null) {
                mGetSubeteFileId.cancel(true);
                mGetSubeteFileId = null;
            }
            mGetSubeteFileId = new GetListTask();
            mGetSubeteFileId.execute();
        return item;
    }

    @Override
    public void onRefresh() {
        //キャッシュクリア
        getService().getCache().setAllFeedsExpired();
        
        reloadItems();
        
        mSwipeRefreshList.setEnabled(false);
        mSwipeRefreshEmpty.setEnabled(false);
    }
    
    @Override
    public void onFinish() {
        // Enables both swipe areas again and stops their spinners once a load ends.
        mSwipeRefreshList.setEnabled(true);
        mSwipeRefreshEmpty.setEnabled(true);
        mSwipeRefreshList.setRefreshing(false);
        mSwipeRefreshEmpty.setRefreshing(false);
    }
}
