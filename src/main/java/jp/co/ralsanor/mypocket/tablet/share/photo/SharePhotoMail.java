/*
 * Forwards a mail-share link into the app and handles the photo-share or disk-share-group flow
 * that follows it. On creation the activity binds to MyPocketService. Once connected, it
 * relaunches Main as a launcher-style intent that carries the incoming data string, then finishes
 * itself. SharedTask takes such a URI, parses its query parameters on the UI thread and resolves
 * the member id in the background. It then opens the site settings screen, the shared photo list,
 * or a group-info lookup that leads to FileList. The caller's progress window is shared:
 * SharedTask dismisses it unless the site-settings or disk branch takes over.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.home.Main;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareEntry;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.list.FileList;

/**
 * メール共有フォトアルバムからループバックしたときの処理を定義するクラス
 */
public class SharePhotoMail extends Activity {

    /** サイト設定画面の起動要求コード */
    public static final int REQUEST_SITE_SETTING = 100;
    /**
     * Passed unchanged as the "search_flag" extra when FileList is opened for a share group.
     */
    private static final String SEARCH_FLAG = "1";
    protected MyPocketService mService = null;
    /**
     * Holds the return value of bindService, so onDestroy unbinds only when the bind request was
     * accepted.
     */
    private boolean mIsBound = false;
    /**
     * Forwarding is driven from onServiceConnected, so onInit runs only after mService is set; if
     * bindService fails this callback never fires and nothing is forwarded.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService   = ((MyPocketService.MyPocketBinder) service).getService();
            onInit();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MyPocketService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        mIsBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void onDestroy() {
        super.onDestroy();
        // unbindService runs whenever bindService succeeded, even if the service never connected
        // or has disconnected.
        if (mIsBound) {
            unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    private void onInit() {
        DebugUtil.LOG.d("SHARE", "DATA="+getIntent().getDataString());
        Intent intent = getIntent();
        // Despite its name, this is the full data URI string of the launching intent, or null if
        // there is none; it is passed on unparsed.
        String type   = intent.getDataString();

        startMain(type);
    }

    private void startMain(String uri){
        Intent intent;

        intent = new Intent(this, Main.class);
        // NEW_TASK with CLEAR_TOP brings an existing Main to the front and clears activities
        // stacked above it instead of adding a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        intent.putExtra("share_photo_mail_flag", true);
        // The URI travels as a plain string extra together with a boolean marker extra.
        intent.putExtra("share_photo_mail_uri", uri);

        startActivity(intent);
        // Finishing right away keeps this activity out of the back stack; its onDestroy then
        // releases the service binding.
        finish();
    }

    // 各ページへの遷移
    public static void startSharePhotoList(Activity activity, String sharedMId){
        // Opens the list in "shared with me" mode: my_share is false, mode 2, and the sender's
        // member id is used as the group-or-member id.
        Intent intent = new Intent(activity, SharePhotoList.class);
        intent.putExtra("my_share", false);
        intent.putExtra("group_or_member_id", sharedMId);
        intent.putExtra("title", activity.getString(R.string.T321));
        intent.putExtra("share_photo_mode", 2);
        activity.startActivity(intent);
    }

    /**
     * The URI and service passed in must be non-null: onPreExecute reads the URI and
     * doInBackground calls the service without checks.
     */
    public static class SharedTask extends AsyncTask<Void, Void, PhfrEntry>{
        MyPocketService mService;
        Activity        mActivity;
        Uri    mUri;
        String mShareMId;
        String mSharedMId;
        String mInviteMId;
        String mGroupId;
        String mGroupName;
        boolean mIsGroupIdExist;
        boolean mIsDiskReadOnly;
        CommonDialog.ProgressWindow mProgress;

        public SharedTask(Activity activity, MyPocketService service, Uri uri, CommonDialog.ProgressWindow progress) {
            super();
            mUri           = uri;
            mService       = service;
            mActivity      = activity;
            mProgress      = progress;
        }

        @Override
        protected void onPreExecute() {
            // A missing SHARE_M_ID becomes an empty string before the background call, while the
            // other three parameters may stay null.
            mShareMId  = mUri.getQueryParameter("SHARE_M_ID");
            mSharedMId = mUri.getQueryParameter("SHARED_M_ID");
            mInviteMId = mUri.getQueryParameter("INVITE_M_ID");
            mGroupId   = mUri.getQueryParameter("GROUP_ID");

            if (mShareMId == null) {
                mShareMId = "";
            }

            DebugUtil.LOG.d("SHARE", "query shareMId="+mShareMId);
            DebugUtil.LOG.d("SHARE", "query sharedMId="+mSharedMId);
            DebugUtil.LOG.d("SHARE", "query inviteMId="+mInviteMId);
            DebugUtil.LOG.d("SHARE", "query groupId="+mGroupId);
            // A group id counts as present only when it is non-null and non-empty, so "GROUP_ID="
            // in the query gives false.
            mIsGroupIdExist = mGroupId != null && mGroupId.length() > 0;
        }

        @Override
        protected PhfrEntry doInBackground(Void... params) {
            // Runs off the UI thread; the returned entry decides the screen transition in
            // onPostExecute.
            PhfrEntry result = mService.getPhotoShareManager().getMemberId(mShareMId, mInviteMId);
            return result;
        }

        @Override
        protected void onPostExecute(PhfrEntry result) {
            boolean startSharePhotoList = false;
            boolean startDiskShareGroup = false;

            // Only status 1 is treated as success; any other status goes to the common error
            // handler.
            if (result.getStatus() == 1) {
                DebugUtil.LOG.d("SHARE", "getShareMId="+result.getShareMId());
                DebugUtil.LOG.d("SHARE", "getShareMCheck="+result.getShareMCheck());

                // Decision table: a non-empty share id with a null or zero check value opens the
                // list (no group) or the disk group (group). A non-empty id with any other check
                // value opens nothing. An empty id with a null check opens site settings; an empty
                // id with a non-null check opens nothing.
                if (result.getShareMId().length() > 0) {
                    if (result.getShareMCheck() == null || result.getShareMCheck().intValue() == 0) {
                        if (mIsGroupIdExist == false) {
                            startSharePhotoList = true;
                        }
                        else  {
                            startDiskShareGroup = true;
                        }
                    }
                }
                else if (result.getShareMCheck() == null) {
                    Intent intent = new Intent(mActivity, ShareSiteSetting.class);
                    intent.putExtra("share_photo_mail_invite_m_id", mInviteMId);
                    // Returns before the final dismiss, so the progress window stays up while the
                    // settings screen is started for its result.
                    mActivity.startActivityForResult(intent, SharePhotoMail.REQUEST_SITE_SETTING);
                    return;
                }

                // The group test is repeated so each start flag is acted on only in the branch
                // that could have set it.
                if (mIsGroupIdExist == false) {
                    if (startSharePhotoList) {
                        // Preferences are scoped to the current user id, and the share site is
                        // marked registered before the list opens.
                        SharedPreferences sharePrefs = CommonUtils.getSharedPreferences(mActivity, CommonUtils.getUserId());
                        CommonUtils.setRegisterShareSite(sharePrefs, true);
                        SharePhotoMail.startSharePhotoList(mActivity, mSharedMId);
                    }
                } else {
                    if (startDiskShareGroup) {
                        startDiskProcess();
                        // mProgress#dismiss().startDiskProcess()へ移行
                        return;
                    }
                }
            }
            else{
                CommonUtils.errorHandle(mActivity, result);
            }
            mProgress.dismiss();
        }

        public String getSharedMId(){
            return mSharedMId;
        }

        public boolean getIsGroupIdExist(){
            return mIsGroupIdExist;
        }

        /**
         * Re-shows the shared progress window, which GetGroupInfoTask later dismisses; it reads
         * mGroupId, so it must run after onPreExecute has parsed the URI.
         */
        public void startDiskProcess() {
            mProgress.show();
            new GetGroupInfoTask().execute();
        }

        private void notifyGetInfoResult(String groupId, Result result) {
            DiskShareEntry entry;
            if (result != null) {
                entry = (DiskShareEntry) result;
                // Template id 2 is treated as read-only, and that flag is passed to FileList as
                // "read_only_sharegroup".
                mIsDiskReadOnly = (entry.getTemplateId() == 2);
                mGroupName = entry.getTitle();
                startFileGroupMail(mActivity, groupId, mGroupName, mIsDiskReadOnly);
            }
        }

        private void startFileGroupMail(Activity activity, String groupId, String groupName, boolean readOnly) {
            Intent intent = new Intent(activity, FileList.class);

            intent.putExtra("search_flag", SEARCH_FLAG);
            intent.putExtra("sharegroup_id", groupId);
            intent.putExtra("my_sharegroup", false);
            intent.putExtra("read_only_sharegroup", readOnly);
            intent.putExtra("group_name", groupName);

            activity.startActivity(intent);
        }

        private class GetGroupInfoTask extends AsyncTask<Void, Void, Result> {
            /**
             * コンストラクタ
             */
            public GetGroupInfoTask(){
                super();
            }

            /**
             * 実行処理本体
             */
            @Override
            protected Result doInBackground(Void... params) {
                // An unbound service yields a null result, which onPostExecute turns into a plain
                // dismiss.
                return mService == null ? null : mService.getDiskShareManager().getGroupInfo(mGroupId);
            }

            /**
             * タスクキャンセル時処理
             */
            @Override
            protected void onCancelled() {
                // On cancellation, onPostExecute(null) is called directly so the progress window
                // still closes and nothing else happens.
                onPostExecute(null);
            }

            /**
             * UI変更含めた処理
             */
            @Override
            protected void onPostExecute(Result result) {
                // The dismiss comes before any branching, so success, error and null results all
                // close the window.
                mProgress.dismiss();
                if (result != null) {
                    if (result.getStatus() == 1) {
                        notifyGetInfoResult(mGroupId, result);
                    }
                    else {
                        CommonUtils.errorHandle(mActivity, result, true);
                    }
                }
            }
        }
    }
}
