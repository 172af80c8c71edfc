/*
 * Shows and edits photo-sharing settings as a ListView of BaseItem rows: the target groups, plus
 * check options for camera info, shot date, GPS and download. onCreate reads the intent, builds
 * the rows and binds MyPocketService. Once connected, GetMemberIdTask checks share-site
 * registration, opening ShareSiteSetting if needed. GetShareOptionTask then loads the current
 * options and groups, unless the intent already supplied them. With file IDs, OK runs
 * ShareActionTask and the cancel row runs ShareCancelTask; without them, OK just returns the
 * chosen settings as the result. Rows stay disabled until loading ends, and setButtonEnabled
 * recomputes OK and cancel after each change.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

public class ShareSetting extends RootActivity implements
        ServiceConnection {

    /**
     * Extra keys used both to read preset settings from the starting intent and to return settings
     * in the result intent. The four option extras are ints: camera, shot date and GPS use 0 for a
     * checked box, while download uses 1 for checked.
     */
    public static final String KEY_CAMERA = "share_setting_camera";
    public static final String KEY_SHOTDATE = "share_setting_shot_date";
    public static final String KEY_GPS = "share_setting_gps";
    public static final String KEY_DOWNLOAD = "share_setting_download";
    public static final String KEY_GROUP_IDS = "share_setting_group_ids";
    public static final String KEY_GROUP_NAMES = "share_setting_group_names";

    /**
     * Request codes told apart in onActivityResult: one for share-site registration, one for group
     * selection.
     */
    private static final int REQUEST_SHARE_SITE_CODE = 100;
    private static final int REQUEST_SHARE_GROUP_CODE = 101;

    /**
     * Rows in display order; the adapter holds this same list, so field changes show up after
     * notifyDataSetChanged.
     */
    private List<BaseItem> mItemList;
    private ItemListAdapter mAdapter;
    private GroupItem mGroups;
    private ButtonItem mButtonCancel;
    private CheckItem mCamera;
    private CheckItem mShotDate;
    private CheckItem mGps;
    private CheckItem mDownload;
    private Button mButtonOk;
    private SharedPreferences mPrefs;
    private String[] mFileIds;
    private String[] mFileNames;
    private MyPocketService mService;
    /**
     * Result of bindService, consulted in onDestroy to decide whether to unbind.
     */
    private boolean mBound = false;
    /**
     * Whether the user is registered with the share site; read from per-user preferences at
     * startup, and OK stays disabled while it is false.
     */
    private boolean mRegisterShareSite = false;
    private LayoutInflater mInflater;
    /**
     * True when group and option values came from the intent, so startGetShareOptionTask skips the
     * server fetch.
     */
    private boolean mIntentRead = false;
    /**
     * Set once the group picker reports removing a group that was present at load time;
     * onBackPressed then returns the pruned starting groups.
     */
    private boolean mStartedGroupRemove = false;
    /**
     * Whether the cancel-sharing row may be enabled: true at once for several files, or for a
     * single file after the server lists a group with privacy value 1.
     */
    private boolean mShareCancel = false;
    /**
     * True when no file IDs were passed, so the screen only edits settings for the caller; OK then
     * gets the B22 label and is enabled once the share site is registered.
     */
    private boolean mUploadInfoFlag = false;
    /**
     * Groups as they were when the screen loaded, from the intent or from GetShareOptionTask, used
     * as the baseline returned on back press.
     */
    private String[] mStartedGroupId;
    private String[] mStartedGroupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_setting,R.id.linearlayout_header);
        // Preferences are per user, so the registration flag read later belongs to the signed-in
        // user.
        mPrefs = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());

        // Must run before initView, because the adapter is built from the mItemList created here.
        getIntentExtra();
        mInflater = getLayoutInflater();
        initView();
        // Loading starts only in onServiceConnected, because every task calls through mService.
        mBound = bindService(new Intent(ShareSetting.this, MyPocketService.class),
                ShareSetting.this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mService is set only in onServiceConnected, so unbinding follows the result of
        // bindService instead, even if the connection never came up.
        if (mBound) {
            unbindService(this);
        }
    }

    private void getIntentExtra() {

        Intent intent = getIntent();

        if (intent != null) {
            mFileIds = intent.getStringArrayExtra(
                    "share_setting_file_id");
            mFileNames = intent.getStringArrayExtra(
                    "share_setting_file_name");
        }

        // Rows start with empty groups and unchecked boxes, all disabled because BaseItem.enabled
        // defaults to false, until options are loaded.
        mGroups = new GroupItem(KEY_GROUP_IDS, KEY_GROUP_NAMES, new String[0],
                new String[0]);
        mCamera = new CheckItem(getString(R.string.F327), KEY_CAMERA,
                false);
        mShotDate = new CheckItem(getString(R.string.F328), KEY_SHOTDATE,
                false);
        mGps = new CheckItem(getString(R.string.F329), KEY_GPS, false);
        mDownload = new CheckItem(getString(R.string.F330), KEY_DOWNLOAD,
                false);
        mButtonCancel = new ButtonItem(R.string.B318, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareCancelTask().execute();
            }
        });

        mItemList = new ArrayList<BaseItem>();
        mItemList.add(new CategoryItem(getString(R.string.F325)));
        mItemList.add(mGroups);

        //shareボタン制御
        if (mFileIds != null && mFileIds.length > 0) {
            // The cancel row appears only when files were passed. With one file it stays disabled
            // until GetShareOptionTask finds the file already shared; with two or more it is
            // allowed at once.
            mItemList.add(mButtonCancel);
            if (mFileIds.length > 1) {
                mShareCancel = true;
            }
        }

        mItemList.add(new CategoryItem(getString(R.string.F326)));
        mItemList.add(mCamera);
        mItemList.add(mShotDate);
        mItemList.add(mGps);
        mItemList.add(mDownload);

        mRegisterShareSite = CommonUtils
                .getRegisterShareSite(mPrefs,false);
        // No file IDs means the caller wants settings only, so try to prefill from the intent.
        if (mFileIds == null) {
            mIntentRead = true;
            mUploadInfoFlag = true;
        }
        if (mIntentRead == true) {
            if (intent != null) {

                String ids[] = intent.getStringArrayExtra(KEY_GROUP_IDS);
                mStartedGroupId = ids;
                String names[] = intent
                        .getStringArrayExtra(KEY_GROUP_NAMES);
                mStartedGroupName = names;

                int camera = intent.getIntExtra(KEY_CAMERA, 0);
                int shotdate = intent.getIntExtra(KEY_SHOTDATE, 0);
                int gps = intent.getIntExtra(KEY_GPS, 0);
                int download = intent.getIntExtra(KEY_DOWNLOAD, 0);

                // Prefill only when at least one group ID came in; otherwise fall back to a server
                // fetch. The boxes invert the extras: camera 0 means checked, camera 1 unchecked,
                // and download 2 counts as checked since any positive value does.
                if (ids != null && ids.length > 0) {
                    mGroups.groupIds = ids;
                    mGroups.groupNames = names;

                    mCamera.checked = camera == 0;
                    mShotDate.checked = shotdate == 0;
                    mGps.checked = gps == 0;
                    mDownload.checked = download > 0 ? true : false;
                } else {
                    mIntentRead = false;
                }

            }
        }
    }

    /**
     * Joins with commas and no spaces: {"A","B"} gives "A,B"; a null or empty array gives an empty
     * string.
     */
    private String arrayToString(String array[]) {
        String str = "";
        if (array != null && array.length != 0) {
            for (String s : array) {
                if (str.length() > 0) {
                    str += ",";
                }
                str += s;
            }
        }
        return str;
    }

    /**
     * Back normally leaves without a result. Only when a group present at load was removed does it
     * return RESULT_OK with the starting groups minus the removed ones, without option extras
     * since getSettingIntent gets false.
     */
    @Override
    public void onBackPressed() {
        //グループで変更があった場合のみ
        if (mStartedGroupRemove == true) {
            mGroups.groupIds = mStartedGroupId;
            mGroups.groupNames = mStartedGroupName;
            setResult(RESULT_OK, getSettingIntent(false));
        }
        finish();

    }

    /**
     * Drops each removed ID, and the name at the same index, from the starting group arrays; does
     * nothing when either the starting IDs or the removal list is null or empty. Expects the
     * starting names to be index-aligned with the IDs. Example: start {g1,g2,g3}, removed {g2}
     * gives {g1,g3}.
     */
    private void checkRemoveGroup(String removeIdList[]) {
        if (mStartedGroupId == null || mStartedGroupId.length == 0) {

        } else {
            if (removeIdList == null || removeIdList.length == 0) {

            } else {
                ArrayList<String> groupList = new ArrayList<String>();
                ArrayList<String> groupNameList = new ArrayList<String>();
                for (String s : mStartedGroupId) {
                    groupList.add(s);
                }

                for (String n : mStartedGroupName) {
                    groupNameList.add(n);
                }

                // 削除したグループリストがnullでない場合は、削除処理
                boolean change = false;
                for (String removeId : removeIdList) {
                    for (int i = 0; i < groupList.size(); i++) {
                        if (groupList.get(i).equals(removeId)) {
                            groupList.remove(i);
                            groupNameList.remove(i);
                            mStartedGroupRemove = true;
                            change = true;
                        }
                    }
                }

                // The arrays are replaced only on a change, so a removal list naming none of the
                // starting groups leaves them untouched.
                if (change) {
                    mStartedGroupId = groupList.toArray(new String[0]);
                    mStartedGroupName = groupNameList.toArray(new String[0]);
                }

            }
        }
    }

    private void initView() {
        ListView listView = (ListView) findViewById(R.id.listview_item);
        mAdapter = new ItemListAdapter(mItemList);
        listView.setAdapter(mAdapter);
        listView.setBackgroundColor(CommonConstants.COMMON_BACKGROUND_COLOR);
        listView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);
        // Clicks on disabled rows are ignored, so the group picker and check toggles work only
        // after loading.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                BaseItem item = mItemList.get(position);
                if (item.enabled) {
                    item.onItemClick();
                }
            }
        });
        mButtonOk = (Button) findViewById(R.id.button_ok);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonOk();
            }
        });

        // Settings-only mode relabels OK, because it returns settings instead of sharing files.
        if (mUploadInfoFlag) {
            mButtonOk.setText(getString(R.string.B22));
        }

        // OK starts disabled until registration and options are known.
        setButtonEnabled(false);
    }

    /**
     * Rules for OK, in order: disabled while unregistered; otherwise enabled when at least one
     * group is chosen, always enabled in settings-only mode, and forced off when error is true.
     * The cancel row follows mShareCancel and whether the first row is enabled, which tells
     * whether loading has finished.
     */
    private void setButtonEnabled(boolean error) {
        if (mRegisterShareSite == false) {
            mButtonOk.setEnabled(false);
        } else {
            if (mGroups.groupIds == null || mGroups.groupIds.length == 0) {
                mButtonOk.setEnabled(false);
            } else {
                mButtonOk.setEnabled(true);
            }

            if (mUploadInfoFlag) {
                mButtonOk.setEnabled(true);
            }

            if (error) {
                mButtonOk.setEnabled(false);
            }

        }

        if (mButtonCancel != null && mButtonCancel.button != null) { // リスト表示前はボタンが未生成
            if (mShareCancel && mItemList.get(0).enabled) {
                mButtonCancel.enabled = true;
            } else {
                mButtonCancel.enabled = false;
            }
        }

        // Redraw so each row's getView reapplies its enabled state.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * With files, OK shares them on the server and finishes only on success; without files it just
     * returns the settings.
     */
    private void onButtonOk() {
        if (mFileIds != null && mFileIds.length > 0) {
            new ShareActionTask().execute();
        } else {
            setResult(RESULT_OK, getSettingIntent(true));
            finish();
        }
    }

    private void setItemEnabled(boolean value) {
        for (BaseItem item : mItemList) {
            item.enabled = value;
        }
    }

    /**
     * With flag false, only groups are returned; with true, the four option ints are added,
     * inverted for camera, shot date and GPS.
     */
    private Intent getSettingIntent(boolean flag) {
        Intent intent = new Intent();
        intent.putExtra(KEY_GROUP_IDS, mGroups.groupIds);
        intent.putExtra(KEY_GROUP_NAMES, mGroups.groupNames);
        if (flag) {
            intent.putExtra(KEY_CAMERA, mCamera.checked ? 0 : 1);
            intent.putExtra(KEY_SHOTDATE, mShotDate.checked ? 0 : 1);
            intent.putExtra(KEY_GPS, mGps.checked ? 0 : 1);
            intent.putExtra(KEY_DOWNLOAD, mDownload.checked ? 1 : 0);
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Leaving site registration without RESULT_OK closes this screen, since sharing needs
        // registration.
        if (requestCode == REQUEST_SHARE_SITE_CODE) {
            if (resultCode == RESULT_OK) {
                mRegisterShareSite = true;
                startGetShareOptionTask();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_SHARE_GROUP_CODE) {
            if (resultCode == RESULT_OK) {
                // A picker result missing the intent or either array is ignored, so the current
                // groups stay.
                if (data == null) {
                    return;
                }
                String[] groupId = data
                        .getStringArrayExtra("group_id");
                String groupName[] = data
                        .getStringArrayExtra("group_name");

                if (groupId == null || groupName == null) {
                    return;
                }

                //groupNamesに表示するグループ名を配列にしてセットする。
                mGroups.groupIds = groupId;
                mGroups.groupNames = groupName;
                setButtonEnabled(false);
                //削除したグループID
                String removeIdList[] = data
                        .getStringArrayExtra("group_removed_list");
                // Runs after the new groups are set; it only adjusts the starting arrays used by
                // back press.
                checkRemoveGroup(removeIdList);

            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refetch only when values did not come from the intent; preset values just need the rows and
     * buttons enabled.
     */
    private void startGetShareOptionTask() {
        //値を更新しない場合はここでボタン制御
        if (mIntentRead == false) {
            new GetShareOptionTask().execute();
        } else {
            setItemEnabled(true);
            setButtonEnabled(false);
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // A registration flag already saved in preferences skips the member ID check.
        mService = ((MyPocketService.MyPocketBinder) service).getService();
        if (mRegisterShareSite != true) {
            new GetMemberIdTask().execute();
        } else {
            startGetShareOptionTask();
        }
    }

    public void onServiceDisconnected(ComponentName className) {
    }

    /**
     * One list row. getItemView reuses convertView only when its tag is the same row class, so a
     * recycled view of another row type is inflated again. It stores the result in the view field,
     * which subclasses' getView read and return.
     */
    protected abstract class BaseItem {
        final String key;
        /**
         * Defaults to false, so every row starts disabled until setItemEnabled runs.
         */
        boolean enabled = false;
        View view;
        ViewGroup parent;
        String title;
        int positon;
        String summary;

        BaseItem(String t, String s, String k) {
            title = t;
            summary = s;
            key = k;
        }

        protected View getItemView(int position, View convertView,
                ViewGroup parent) {
            positon = position;
            view = convertView;
            this.parent = parent;
            view = getCreateView(convertView);
            view.setTag(this);
            return getView(view);
        }

        abstract View getView(View convertView);

        protected View getCreateView(View base) {
            if (base == null || base.getTag().getClass() != getClass()) {
                return inflate(mInflater);
            } else {
                return base;
            }
        }

        abstract View inflate(LayoutInflater inflater);

        protected void onItemClick() {
        };
    }

    /**
     * Row holding a single button with the given label and click listener. Its button field is
     * kept so setButtonEnabled can tell whether the row has been drawn yet.
     */
    private class ButtonItem extends BaseItem {
        private Button button;
        private int resId;
        private View.OnClickListener listener;

        ButtonItem(int id, View.OnClickListener l) {
            super(null, null, null);
            resId = id;
            listener = l;
        }

        @Override
        View inflate(LayoutInflater inflater) {
            return inflater.inflate(R.layout.preference_item_button,
                    null);
        }

        @Override
        View getView(View convertView) {
            button = (Button) convertView.findViewById(R.id.button);
            button.setEnabled(enabled);
            button.setText(resId);
            button.setOnClickListener(listener);
            return view;
        }
    }

    /**
     * Section header row showing only its title; the widget frame and summary are hidden.
     */
    private class CategoryItem extends BaseItem {

        CategoryItem(String t) {
            super(t, null, null);
        }

        @Override
        View inflate(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.category_preference, null);
            view.findViewById(android.R.id.widget_frame).setVisibility(
                    View.GONE);
            view.findViewById(android.R.id.summary).setVisibility(View.GONE);
            return view;
        }

        @Override
        View getView(View convertView) {
            ((TextView) view.findViewById(android.R.id.title)).setText(title);
            return view;
        }
    }

    /**
     * Row with a CheckBox added into the widget frame. checked is the model value read by the
     * tasks and getSettingIntent, and each redraw pushes it into the box.
     */
    private class CheckItem extends BaseItem {
        boolean checked = false;

        CheckItem(String t, String k, boolean c) {
            super(t, null, k);
            checked = c;
        }

        @Override
        View inflate(LayoutInflater inflater) {
            View v = inflater.inflate(R.layout.preference_item, null);
            ViewGroup frame = (ViewGroup) v
                    .findViewById(android.R.id.widget_frame);
            CheckBox cb = new CheckBox(ShareSetting.this);
            // Not focusable, so the row itself still receives list item clicks.
            cb.setFocusable(false);
            frame.addView(cb);
            v.findViewById(android.R.id.summary).setVisibility(View.GONE);

            return v;
        }

        @Override
        View getView(View convertView) {
            setChecked(checked);
            ((TextView) view.findViewById(android.R.id.title)).setText(title);
            // Direct taps on the box copy its new state back to the model.
            getCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checked = ((CheckBox) v).isChecked();
                }
            });
            getCheckBox().setEnabled(enabled);
            return view;
        }

        CheckBox getCheckBox() {
            return (CheckBox) ((ViewGroup) view
                    .findViewById(android.R.id.widget_frame)).getChildAt(0);
        }

        void setChecked(boolean c) {
            getCheckBox().setChecked(c);
        }

        /**
         * A click on the row outside the box flips the model and the box together.
         */
        @Override
        protected void onItemClick() {
            checked = !checked;
            setChecked(checked);
        }
    }

    /**
     * Checks whether the user has a share member ID, where status 1 means success. A non-empty ID
     * saves registration in preferences and goes on to load options. An empty one opens
     * ShareSiteSetting, whose result returns through REQUEST_SHARE_SITE_CODE.
     */
    private class GetMemberIdTask extends
            AsyncTask<Void, Void, PhfrEntry> {
        private CommonDialog.ProgressWindow mProgress;

        @Override
        protected void onPreExecute() {
            mProgress = new CommonDialog.ProgressWindow(ShareSetting.this);
            mProgress.show();
        }

        @Override
        protected PhfrEntry doInBackground(Void... args) {

            PhfrEntry result = mService.getPhotoShareManager().getMemberId(
                    null, null);
            return result;
        }

        @Override
        protected void onPostExecute(PhfrEntry result) {
            mProgress.dismiss();
            if (result.getStatus() == 1) {
                if (result.getShareMId().length() > 0) {
                    CommonUtils.setRegisterShareSite(mPrefs, true);
                    mRegisterShareSite = true;
                    startGetShareOptionTask();

                } else {
                    Intent intent = new Intent(ShareSetting.this,
                            ShareSiteSetting.class);
                    startActivityForResult(intent, REQUEST_SHARE_SITE_CODE);
                }
            } else {
                CommonUtils.errorHandle(ShareSetting.this, result);
            }
        }
    }

    /**
     * Loads the current share options, and for a single file its groups, into the rows. Cancelling
     * the progress window cancels the task and closes the screen.
     */
    private class GetShareOptionTask extends
            AsyncTask<Void, Void, PhfrEntry> {
        private CommonDialog.ProgressWindow mProgress;

        List<String> mGroupIdList = new ArrayList<String>();
        List<String> mGroupNameList = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            mProgress = new CommonDialog.ProgressWindow(ShareSetting.this);
            mProgress.setCancelable(true);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    GetShareOptionTask.this.cancel(true);
                    ShareSetting.this.finish();
                }
            });
            mProgress.show();
        }

        @Override
        protected PhfrEntry doInBackground(Void... args) {
            PhfrEntry result = null;
            String mySharedPhotoId = null;

            //対象が1ファイルの場合のみファイルIDを指定
            if (mFileIds != null) {
                if (mFileIds.length == 1) {
                    mySharedPhotoId = mFileIds[0];
                }
            }
            result = mService.getPhotoShareManager().getOption(mySharedPhotoId);

            // Groups are fetched only for a single file, so with several files or none the group
            // list stays empty. A failed group call replaces the result so that its error is the
            // one reported.
            if (result.getStatus() == 1 && mySharedPhotoId != null) {

                PhfrEntry group = mService.getPhotoShareManager().getGroupList(
                        mySharedPhotoId);
                if (group.getStatus() != 1) {
                    result = group;
                } else {
                    // The null result on cancel is never read, because onPostExecute checks
                    // isCancelled first.
                    if (isCancelled()) {
                        result = null;
                    } else {
                        List<PhfrEntry> entrys = group.getEntrys();
                        for (PhfrEntry e : entrys) {
                            // Only entries with privacy value 1 become selected groups, and any
                            // such entry allows the cancel row.
                            if (e.getSharePrivacy() == 1) {
                                appendGroup(e.getGroupId(), e.getGroupName());
                                mShareCancel = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        private void appendGroup(String groupId, String groupName) {
            mGroupIdList.add(groupId);
            mGroupNameList.add(groupName);
        }

        @Override
        protected void onPostExecute(PhfrEntry result) {
            mProgress.dismiss();
            if (!isCancelled()) {
                boolean error = false;
                if (result.getStatus() == 1) {
                    // Starting groups get separate arrays from toArray, so the group picker later
                    // replacing mGroups does not change the back-press baseline.
                    mGroups.groupIds = mGroupIdList.toArray(new String[0]);
                    mGroups.groupNames = mGroupNameList.toArray(new String[0]);
                    mStartedGroupId = mGroupIdList.toArray(new String[0]);
                    mStartedGroupName = mGroupNameList.toArray(new String[0]);
                    mCamera.checked = result.getHideexif() == 0;
                    mShotDate.checked = result.getHidetaken() == 0;
                    mGps.checked = result.getHidegps() == 0;
                    mDownload.checked = result.getAllowdownload() > 0 ? true
                            : false;
                    setItemEnabled(true);
                } else {
                    CommonUtils.errorHandle(ShareSetting.this, result, true);
                    error = true;
                }
                // On error the rows stay disabled and OK is forced off.
                setButtonEnabled(error);
            }
        }
    }

    /**
     * Row showing the selected group names joined by commas. A click opens
     * SharePhotoGroupSelectList with the current IDs, and the answer arrives in onActivityResult.
     */
    private class GroupItem extends BaseItem {
        String[] groupIds;
        String[] groupNames;

        GroupItem(String key1, String key2, String[] ids, String[] names) {
            super(null, "", null);
            groupIds = ids;
            groupNames = names;
        }

        @Override
        View inflate(LayoutInflater inflater) {
            return inflater.inflate(R.layout.item_arrow, null);
        }

        @Override
        View getView(View convertView) {
            ((TextView) view.findViewById(android.R.id.summary))
                    .setText(arrayToString(groupNames));
            return view;
        }

        @Override
        protected void onItemClick() {
            Intent intent = new Intent(ShareSetting.this,
                    SharePhotoGroupSelectList.class);
            intent.putExtra("group_id", mGroups.groupIds);
            startActivityForResult(intent, REQUEST_SHARE_GROUP_CODE);
        }
    }

    /**
     * Adapter over the activity's row list; each row draws itself, and item IDs are positions.
     */
    protected class ItemListAdapter extends BaseAdapter {
        List<BaseItem> mItemList;

        ItemListAdapter(List<BaseItem> list) {
            mItemList = list;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public BaseItem getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            return mItemList.get(position).getItemView(position, view, parent);
        }
    }

    /**
     * Shares the files with the chosen groups and options. The action date is taken on the UI
     * thread before the call. On success, one action log with ID 9 is added per file name, then
     * the logs are sent.
     */
    private class ShareActionTask extends
            AsyncTask<Void, Void, PhfrEntry> {
        private CommonDialog.ProgressWindow mProgress;
        private String mActDate;

        @Override
        protected void onPreExecute() {
            mActDate = ActionLogUtil.getActDate();
            mProgress = new CommonDialog.ProgressWindow(ShareSetting.this);
            mProgress.show();
        }

        @Override
        protected PhfrEntry doInBackground(Void... args) {
            int camera = mCamera.checked ? 0 : 1;
            int shotDate = mShotDate.checked ? 0 : 1;
            int gps = mGps.checked ? 0 : 1;
            int download = mDownload.checked ? 1 : 0;
            PhfrEntry result;
            String[] groupId = mGroups.groupIds;

            result = mService.getPhotoShareManager().action(mFileIds, groupId,
                    camera, shotDate, gps, download);

            // ジャーナル処理
            if (result.getStatus() == 1) {
                ActionLogData log;
                // Loops over mFileNames, so the names array must come in the intent alongside the
                // IDs.
                for (int i = 0; i < mFileNames.length; i++) {
                    log = new ActionLogData();
                    log.setActDate(mActDate);
                    log.setActId(9);
                    log.setFileName(mFileNames[i]);
                    log.setFileKind(ActionLogUtil.getFileKind(mFileNames[i]));
                    ActionLogManager.getInstance().addActionLog(log);
                }
                ActionLogManager.getInstance().sendActionLog();
            }
            return result;
        }

        @Override
        protected void onPostExecute(PhfrEntry result) {
            mProgress.dismiss();
            if (result.getStatus() == 1) {
                // The result carries the option ints, so the caller sees what was applied.
                setResult(RESULT_OK, getSettingIntent(true));
                finish();
            } else {
                CommonUtils.errorHandle(ShareSetting.this, result);
            }
        }
    }

    /**
     * Cancels sharing for all passed files. On success it closes with RESULT_OK and no extras; on
     * failure it shows the error and recomputes the buttons.
     */
    private class ShareCancelTask extends
            AsyncTask<Void, Void, PhfrEntry> {
        private CommonDialog.ProgressWindow mProgress;

        @Override
        protected void onPreExecute() {
            mProgress = new CommonDialog.ProgressWindow(ShareSetting.this);
            mProgress.show();
        }

        @Override
        protected PhfrEntry doInBackground(Void... args) {
            PhfrEntry result;
            result = mService.getPhotoShareManager().cancel(mFileIds);
            return result;
        }

        @Override
        protected void onPostExecute(PhfrEntry result) {
            mProgress.dismiss();
            if (result.getStatus() == 1) {
                setResult(RESULT_OK);
                finish();
            } else {
                CommonUtils.errorHandle(ShareSetting.this, result, true);
            }
            setButtonEnabled(false);
        }
    }
}
