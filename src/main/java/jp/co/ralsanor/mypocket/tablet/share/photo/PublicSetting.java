/*
 * Lets the user choose how selected photos are published: to photo friends and to linked SNS
 * accounts, which shooting details are shown, and whether downloads and comments are allowed.
 * onCreate reads the intent extras, builds the rows of a ListView and picks either the edit layout
 * (one already-published photo) or the full layout, then binds MyPocketService. Once the service
 * connects, a chain of AsyncTasks runs in order: member ID, then publish options, then SNS state;
 * only the last step enables the rows. OK either returns the settings in an Intent (preferences
 * launch) or runs a publish or change task. The tasks share mProgress and the item fields.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 写真への公開設定を変更するActivity
 */
public class PublicSetting extends RootActivity implements ServiceConnection {
    /**
     * Log tag passed to every DebugUtil.LOG call in the Activity and its inner tasks and filters.
     */
    private static final String TAG = "PublicSetting";

    /** 写真ともだち確認画面のリクエストコード */
    private static final int REQUEST_PUBLIC_SITE_CODE = 100;
    /** 公開範囲とSNS連携アプリの画面を再表示する */
    private static final int REQUEST_PUBLIC_REOPEN = 102;

    /** 選択したファイルのIDリスト */
    private String[] mFileId;
    /** 選択したファイルの名前リスト */
    private String[] mFileName;

    /** 公開範囲設定の動作状態 */
    private int mState;

    /** 写真ともだちのメンバーID */
    private String mMemberId = "";
    /** 写真ともだちのメンバートークン */
    private String mMemberPassword = "";

    /** 写真ともだちON/OFFを格納するチェックボックス(在写真に公開) */
    private PhotoFriendItem mPhotoFriend;
    /** Twitterの認証済みかを示すアカウント名とチェックボックス */
    private SnsItem mTwitter;
    /** Fasebookの認証済みかを示す名前とチェックボックス */
    private SnsItem mFacebook;
    /** mixiの認証済みかを示す名前とチェックボックス */
    private SnsItem mMixi;
    /** カメラと撮影者を公開するかのチェックボックス */
    private CheckItem mCamera;
    /** 撮影日を公開するかのチェックボックス */
    private CheckItem mShotDate;
    /** 位置情報を公開するかのチェックボックス */
    private CheckItem mGps;
    /** 写真のダウンロードを許可するかのチェックボックス */
    private CheckItem mAllowDownload;
    /** コメントの追加を許可するかのチェックボックス */
    private CheckItem mAllowComment;
    /** コメント */
    private CommentItem mComment;
    /** キャンセルボタン */
    private ButtonItem mCancelButton;

    /** コメント許可最大文字数 */
    private static final int MAX_LENGTH = 4000;

    /** OKボタン */
    private Button mButtonOk;

    /** 設定画面から呼び出されたか */
    private boolean mPrefSetting = false;

    /** コンテンツのアイテム */
    private List<BaseItem> mItemList;
    /** リストのアダプタ */
    private ItemListAdapter mAdapter;
    /** inflater */
    private LayoutInflater mInflater;
    /** プログレス */
    private CommonDialog.ProgressWindow mProgress;
    /** サービス */
    private MyPocketService mService;
    /** サービスにバインドしたか */
    private boolean mBound;

    /** 公開状態設定画面のLayoutInflate */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* intentのデータを取得 */
        getIntentExtra();
        // Edit mode is a nonzero state with fewer than two file IDs; the same test recurs in
        // getIntentExtra, the item classes and onButtonOk, so layout, rows and OK behaviour agree.
        // Example: state 1 with one ID gives the edit layout, and state 1 with three IDs gives the
        // full one. When mState is 0 the length is never read, so a null mFileId from the
        // preferences screen passes this test.
        if (mState != 0 &&
                2 > mFileId.length) {
            /* 編集モード */
            setContentView(R.layout.public_setting_edit, R.id.linearlayout_header);
        } else {
            // The full layout holds the comment field, the photo-friend and SNS targets, and the
            // option checkboxes.
            setContentView(R.layout.public_setting, R.id.linearlayout_header);
        }

        // Stored for BaseItem.getCreateView, which inflates every row with this inflater when the
        // adapter asks for a view.
        mInflater = getLayoutInflater();

        /* 初期設定 */
        initView();

        // The rows stay disabled until the service connects, because every task reads mService in
        // doInBackground and mService is only set in onServiceConnected.
        Intent intent = new Intent(this, MyPocketService.class);
        // Records whether bindService accepted the request; onDestroy unbinds only when this is
        // true.
        mBound = bindService(intent, this, BIND_AUTO_CREATE);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // A Back key-down ends the screen with RESULT_CANCELED and consumes the event, so the
        // caller gets no settings; other keys and key-up fall through to the default handling.
        switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                break;
            }
            break;
        default:
            break;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mService is set only in onServiceConnected, so unbinding follows the result of
        // bindService instead, even if the connection never came up.
        if (mBound) {
            // Cleared before unbinding so the flag matches the real binding state afterwards.
            mBound = false;
            unbindService(this);
        }
    }

    /** Intentから必要なデータを取得する */
    private void getIntentExtra() {
        // Every item field and mItemList is created inside this null check, and later code such as
        // initView and setButtonOk uses them without checks.
        Intent intent = getIntent();

        if (null != intent) {
            mFileId = intent.getStringArrayExtra("public_setting_file_id");
            mFileName = intent.getStringArrayExtra("public_setting_file_name");
            // A missing state extra defaults to 0, which selects the full new-publish layout and
            // flow.
            mState = intent.getIntExtra("public_setting_state", 0);

            // Items are kept in fields as well as in the list so that code can reach them
            // directly, even when they are not in the list; GetSnsStateTask inserts SNS rows later
            // in edit mode.
            mComment = new CommentItem();
            mPhotoFriend = new PhotoFriendItem(false);
            // SNS items start with a null title; SnsItem.getView shows the connect button while
            // the title is null, and GetSnsStateTask sets the title to the account name once that
            // SNS is authorised.
            mTwitter = new SnsItem(PhfrEntry.SNS_ID_TWITTER, null, false);
            mFacebook = new SnsItem(PhfrEntry.SNS_ID_FACEBOOK, null, false);
            mMixi = new SnsItem(PhfrEntry.SNS_ID_MIXI, null, false);
            mCamera = new CheckItem(getString(R.string.F371), false);
            mShotDate = new CheckItem(getString(R.string.F372), false);
            mGps = new CheckItem(getString(R.string.F373), false);
            mAllowDownload = new CheckItem(getString(R.string.F374), false);
            mAllowComment = new CheckItem(getString(R.string.F375), false);

            // Row order in this list is the order on screen, because ItemListAdapter reads
            // positions straight from it.
            mItemList = new ArrayList<BaseItem>();

            // In edit mode the list starts with a header at index 0 and the photo-friend row at
            // index 1, followed by the cancel and reopen buttons; GetSnsStateTask later inserts
            // checked SNS rows at index 2, right after the photo-friend row.
            if (mState != 0 && (2 > mFileId.length)) {
                mItemList.add(new CategoryItem(getString(R.string.F365)));
                mItemList.add(mPhotoFriend);
                // The cancel button asks for confirmation first, and only a yes answer starts
                // CancelTask, which withdraws publication of mFileId.
                mCancelButton = new ButtonItem(R.string.B312, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CommonDialog.ConfirmWindow dialog = new CommonDialog.ConfirmWindow(PublicSetting.this,
                                getString(R.string.D305));
                        dialog.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
                            @Override
                            public void confirm(Boolean yes) {
                                if (yes) {
                                    /* 公開状態を解除 */
                                    new CancelTask().execute();
                                }
                            }
                        });
                        dialog.show();
                    }
                });
                // Stays disabled until GetSnsStateTask finishes; that task then enables it only
                // when the SNS state response has at least one entry.
                mCancelButton.setEnabled(false);
                mItemList.add(mCancelButton);

                // Restarts this Activity for the same files with state 0, which gives the full
                // layout so the targets can be changed; onActivityResult passes a RESULT_OK from
                // it straight back to this Activity's caller.
                mItemList.add(new ButtonItem(R.string.B315, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PublicSetting.this, PublicSetting.class);
                        intent.putExtra("public_setting_file_id", mFileId);
                        intent.putExtra("public_setting_file_name", mFileName);
                        intent.putExtra("public_setting_state", 0);
                        startActivityForResult(intent, REQUEST_PUBLIC_REOPEN);
                    }
                }));
            } else {
                // Full list: comment header and field, then the target header with the
                // photo-friend row and the three SNS rows.
                mItemList.add(new CategoryItem(getString(R.string.F13)));
                mItemList.add(mComment);
                mItemList.add(new CategoryItem(getString(R.string.F365)));
                mItemList.add(mPhotoFriend);
                mItemList.add(mTwitter);
                mItemList.add(mFacebook);
                mItemList.add(mMixi);
            }

            // The option checkboxes come after the mode-specific rows in both modes.
            mItemList.add(new CategoryItem(getString(R.string.F370)));
            mItemList.add(mCamera);
            mItemList.add(mShotDate);
            mItemList.add(mGps);
            mItemList.add(mAllowDownload);
            mItemList.add(mAllowComment);
            
            // A null file ID array marks a launch from the preferences screen: starting values
            // come from the extras, and OK only returns the chosen values.
            if (null == mFileId) {
                // 設定画面から
                mPrefSetting = true;
                String comment = intent.getStringExtra("public_setting_comment");
                if (null != comment) {
                    mComment.setComment(comment);
                }

                // The SNS extra is a bit mask built from the PhfrEntry SNS ID constants, the same
                // form getSnsIds produces.
                int snsIds = intent.getIntExtra("public_setting_sns", 0);
                setSnsCheckBox(snsIds);

                // Camera, shot date and GPS arrive as hide flags, so 0 checks the box; download
                // and comment arrive as allow flags, so nonzero checks it. Example: camera=0,
                // gps=1, allow_download=1 checks camera and download and leaves GPS unchecked.
                int hideexif = intent.getIntExtra("public_setting_camera", 0);
                int hidetaken = intent.getIntExtra("public_setting_shot_date", 0);
                int hidegps = intent.getIntExtra("public_setting_gps", 0);
                int allowDownload = intent.getIntExtra("public_setting_allow_download", 0);
                int allowComment = intent.getIntExtra("public_setting_allow_comment", 0);

                mCamera.setChecked(hideexif == 0);
                mShotDate.setChecked(hidetaken == 0);
                mGps.setChecked(hidegps == 0);
                mAllowDownload.setChecked((allowDownload != 0));
                mAllowComment.setChecked((allowComment != 0));
            }
        }
    }

    /** View全体の初期設定を行う関数 */
    private void initView() {
        /* ListView */
        ListView listView = (ListView) findViewById(R.id.listview_item);
        // The adapter keeps this same list object, so rows inserted later by GetSnsStateTask
        // appear after notifyDataSetChanged.
        mAdapter = new ItemListAdapter(mItemList);
        listView.setAdapter(mAdapter);
        listView.setBackgroundColor(CommonConstants.COMMON_BACKGROUND_COLOR);
        listView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);
        // Clicks on a disabled row are ignored. Every item starts disabled and is enabled only by
        // setEnabled(true) after GetSnsStateTask succeeds, so no row reacts before the server
        // state has loaded.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                BaseItem item = mItemList.get(position);
                if (item.enabled) {
                    item.onItemClick();
                }
            }
        });

        /* OKボタンの初期設定とOnClickListenerの設定 */
        mButtonOk = (Button) findViewById(R.id.button_ok);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonOk();
            }
        });
        // From preferences the OK button gets a different label, because it only returns the
        // values.
        if (mPrefSetting) {
            mButtonOk.setText(getString(R.string.B22));
        }
    }

    /**
     * 操作可能かを設定
     * @param enable 操作可能か否か
     */
    private void setEnabled(boolean enable) {
        // Sets every row's flag, then lets setButtonOk apply its own selection rule to the OK
        // button.
        for (BaseItem item : mItemList) {
            item.setEnabled(enable);
        }
        setButtonOk(enable);
    }

    /**
     * OKボタンの操作可能かを設定
     * @param enable 操作可能か否か
     */
    private void setButtonOk(boolean enable) {
        // When enabling, OK is enabled only if at least one target (photo friend or any SNS) is
        // checked, or the screen came from preferences, where no target is needed. Example: enable
        // is true, all four targets are unchecked and this is not a preferences launch, so OK
        // stays disabled.
        if (enable) {
            /* チェックボックスにチェックがついているか確認 */
            if (mPhotoFriend.checked ||
                    mTwitter.checked ||
                    mFacebook.checked ||
                    mMixi.checked ||
                    mPrefSetting) {
                mButtonOk.setEnabled(true);
            } else {
                mButtonOk.setEnabled(false);
            }
        } else {
            mButtonOk.setEnabled(false);
        }
    }

    /** OKボタンを押下した時 */
    private void onButtonOk() {		
        // The comment is checked only when the comment field is shown, that is outside edit mode.
        if (mState == 0 ||
                (2 <= mFileId.length)) {
            String comment = mComment.getText();
            try {
                // Length is counted in MS932 bytes against MAX_LENGTH, while the field's filter
                // counts characters. Example: 2500 double-byte characters pass the filter but take
                // 5000 bytes, so a hint is shown and nothing is sent.
                if (comment.getBytes("MS932").length > MAX_LENGTH) {
                    CommonUtils.hintPopup(PublicSetting.this, getString(R.string.H313));
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                // If the MS932 charset is not available, the press ends after logging and no
                // message is shown.
                DebugUtil.printStackTrace(e);
                return;
            }
        }

        if (mPrefSetting) {
            /* 環境設定から呼び出したののため、これで終了します */
            setResult(RESULT_OK, getSettingIntent());
            finish();
        } else {
            /* 公開設定を行う */
            if (mState == 0 ||
                    (2 <= mFileId.length)) {
                /* 公開状態を設定 */
                new ActionTask().execute();
            } else {
                /* 公開状態の設定を変更する */
                new ChangeOptionTask().execute();
            }
        }
    }

    /** Intent を取得します */
    private Intent getSettingIntent() {
        // Builds the result for every successful finish, using the keys and encodings that
        // getIntentExtra reads, so the preferences screen can pass the values back in later. Hide
        // flags are inverted (checked gives 0) and allow flags are direct (checked gives 1).
        Intent intent = new Intent();
        if (mState == 0 ||
                (2 <= mFileId.length)) {
            /* コメント入力欄がある場合はコメントを入れる */
            intent.putExtra("public_setting_comment", mComment.getText());
        }
        // All publish targets travel as one bit mask; for example, photo friend plus one SNS
        // checked gives the OR of those two constants.
        intent.putExtra("public_setting_sns", getSnsIds());
        intent.putExtra("public_setting_camera", mCamera.checked ? 0 : 1);
        intent.putExtra("public_setting_shot_date", mShotDate.checked ? 0 : 1);
        intent.putExtra("public_setting_gps", mGps.checked ? 0 : 1);
        intent.putExtra("public_setting_allow_download", mAllowDownload.checked ? 1 : 0);
        intent.putExtra("public_setting_allow_comment", mAllowComment.checked ? 1 : 0);

        return intent;
    }

    /** SNS連携アプリと写真ともだちのチェックボックスのbitを切り替える
     * @return SNS連携アプリと写真ともだちのID */
    private int getSnsIds() {
        // Starts from 0 and ORs in the constant of each checked target, so nothing checked gives
        // 0; setSnsCheckBox does the reverse mapping.
        int snsId = 0;
        if (mTwitter.checked) {
            snsId |= PhfrEntry.SNS_ID_TWITTER;
        }
        if (mFacebook.checked) {
            snsId |= PhfrEntry.SNS_ID_FACEBOOK;
        }
        if (mMixi.checked) {
            snsId |= PhfrEntry.SNS_ID_MIXI;
        }
        if (mPhotoFriend.checked) {
            snsId |= PhfrEntry.SNS_ID_PHOTOFRIEND;
        }
        DebugUtil.LOG.d(TAG, "get sndId = %d", snsId);
        return snsId;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // This request code returns from PhotoFriendConfirm, which GetMemberIdTask opens when no
        // member ID exists. Loading continues only on RESULT_OK with the member ID extra; any
        // other outcome ends this screen as cancelled, because the later steps need these
        // credentials.
        if (requestCode == REQUEST_PUBLIC_SITE_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("public_setting_m_id")) {
                    // These credentials are later filled into the SNS request and revoke URLs.
                    mMemberId = data.getStringExtra("public_setting_m_id");
                    mMemberPassword = data.getStringExtra("public_setting_m_password");

                    // A single file in state 1 asks for that file's own options; otherwise no
                    // argument is passed and GetPublicOptionTask asks with a null file ID.
                    if (mState == 1 && mFileId.length == 1) {
                        /* 公開状態を取得 */
                        new GetPublicOptionTask().execute(mFileId[0]);
                    } else {
                        /* 公開状態を取得 */
                        new GetPublicOptionTask().execute();
                    }
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == PhfrEntry.SNS_ID_TWITTER) {
            if (resultCode == RESULT_OK) {
                mTwitter.setChecked(true);
            }
            // In every case the rows are disabled and the SNS state is reloaded so the row can
            // show the account name; GetSnsStateTask enables the rows again on success.
            setEnabled(false);
            /* SNS連携アプリの一覧を取得 */
            new GetSnsStateTask().execute();
        } else if (requestCode == PhfrEntry.SNS_ID_FACEBOOK) {
            if (resultCode == RESULT_OK) {
                mFacebook.setChecked(true);
            }
            setEnabled(false);
            /* SNS連携アプリの一覧を取得 */
            new GetSnsStateTask().execute();
        } else if (requestCode == PhfrEntry.SNS_ID_MIXI) {
            if (resultCode == RESULT_OK) {
                mMixi.setChecked(true);
            }
            setEnabled(false);
            /* SNS連携アプリの一覧を取得 */
            new GetSnsStateTask().execute();
        } else if (requestCode == REQUEST_PUBLIC_REOPEN) {
            // Only a successful reopened screen closes this one, passing its result Intent on
            // unchanged; a cancel there leaves this edit screen open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // mService can be used from here on, so the loading chain starts now: GetMemberIdTask,
        // then GetPublicOptionTask, then GetSnsStateTask.
        mService = ((MyPocketService.MyPocketBinder) service).getService();

        new GetMemberIdTask().execute();
    }

    /**
     * Nothing is cleared here, so mService keeps its last reference after a disconnect.
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
    }

    /**
     * SNSのチェックボックスを選択状態にするメソッド。
     * @param snsId - 選択されているSNSのID
     */
    private void setSnsCheckBox(final int snsId) {
        // All four targets are cleared first so that bits missing from the mask end unchecked,
        // then each set bit checks its item. Example: a mask with only the photo-friend bit leaves
        // the three SNS rows unchecked, even if they were checked before.
        DebugUtil.LOG.d(TAG, "set sndId = %d", snsId);
        mTwitter.setChecked(false);
        mFacebook.setChecked(false);
        mMixi.setChecked(false);
        mPhotoFriend.setChecked(false);
        if ((snsId & PhfrEntry.SNS_ID_PHOTOFRIEND) != 0) {
            mPhotoFriend.setChecked(true);
        }
        if ((snsId & PhfrEntry.SNS_ID_TWITTER) != 0) {
            mTwitter.setChecked(true);
        }
        if ((snsId & PhfrEntry.SNS_ID_FACEBOOK) != 0) {
            mFacebook.setChecked(true);
        }
        if ((snsId & PhfrEntry.SNS_ID_MIXI) != 0) {
            mMixi.setChecked(true);
        }
    }

    /** リストのアイテムを表す基底クラス */
    protected abstract class BaseItem {
        String title;
        String summary;

        /**
         * Every item starts disabled: the list ignores its clicks and its widgets render disabled
         * until setEnabled(true) runs after loading.
         */
        boolean enabled = false;
        /**
         * Row view from the latest getItemView call; each subclass's getView returns it.
         */
        View view;
        ViewGroup parent;
        TextView titleView;

        BaseItem(String title, String summary) {
            this.title = title;
            this.summary = summary;
        }

        /**
         * inflate builds a fresh row and wires its widgets into the item's fields; getView then
         * refreshes that row from the item's current state.
         */
        abstract View inflate(LayoutInflater inflater);
        abstract View getView(View convertView);

        protected void onItemClick() {
        }

        /**
         * A recycled view is reused only if its tag is this very item; any other view, even one
         * from another item of the same class, is replaced by a fresh inflate. This keeps the
         * widget fields set in inflate pointing at this item's own row.
         */
        protected View getCreateView(View convertView) {
            if (convertView == null ||
                    convertView.getTag() != this) {
                convertView = inflate(mInflater);
                titleView = (TextView) convertView.findViewById(android.R.id.title);
            }
            return convertView;
        }

        /**
         * Tags the row with this item so that getCreateView can recognise it on reuse, sets the
         * title, then lets the subclass refresh its widgets; position is not used.
         */
        protected View getItemView(int position, View convertView, ViewGroup vp) {
            view = convertView;
            parent = vp;

            view = getCreateView(convertView);
            view.setTag(this);
            titleView.setText(title);
            return getView(view);
        }

        /**
         * Updates the visible title at once if the row exists, otherwise only the stored value,
         * which getItemView applies when the row is built.
         */
        void setTitle(String title) {
            this.title = title;
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        /**
         * Only stores the flag; the widgets pick it up the next time the adapter calls getView for
         * this row.
         */
        void setEnabled(boolean b) {
            enabled = b;
        }
    }

    /** カテゴリーのアイテムを表すクラス */
    private class CategoryItem extends BaseItem {
        CategoryItem(String title) {
            super(title, null);
        }

        @Override
        View inflate(LayoutInflater inflater) {
            // Reuses the category layout with the widget frame and summary hidden, so only the
            // title shows.
            View convertView = inflater.inflate(R.layout.category_preference, null);
            View hedder = convertView.findViewById(android.R.id.widget_frame);
            hedder.setVisibility(View.GONE);
            hedder = convertView.findViewById(android.R.id.summary);
            hedder.setVisibility(View.GONE);
            return convertView;
        }

        /**
         * Nothing to refresh here beyond the title that getItemView already set.
         */
        @Override
        View getView(View convertView) {
            return view;
        }
    }

    /** コメントのアイテムを表すクラス */
    private class CommentItem extends BaseItem {
        private EditText editText;
        /**
         * Mirrors the text as it is typed, so a newly inflated row can restore it; getText reads
         * the EditText instead.
         */
        private String comment = "";

        CommentItem() {
            super(null, null);
        }

        @Override
        View inflate(LayoutInflater inflater) {
            View convertView = inflater.inflate(R.layout.preference_item_comment, null);
            editText = (EditText) convertView.findViewById(R.id.comment);
            editText.setText(comment);

            // Filters run in array order: the LengthFilter caps the text at MAX_LENGTH characters,
            // the common comment filter comes next, and the last one only records the resulting
            // text into comment and returns source unchanged.
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(MAX_LENGTH);
            @SuppressWarnings("synthetic-access")
            InputFilter commentFilter = new InputFilter() {
                @SuppressWarnings("synthetic-access")
                @Override
                public CharSequence filter(final CharSequence source, final int start, final int end,
                                           final Spanned dest, final int dstart, final int dend) {
                    // Rebuilds the whole text as it will be after the edit: text before the
                    // change, the inserted slice, then text after the replaced range. Example:
                    // dest "abc" with range 1..2 replaced by "X" gives "aXc".
                    comment = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                            + dest.subSequence(dend, dest.length());
                    DebugUtil.LOG.d(TAG, "comment = %s", comment);
                    return source;
                }
            };
            InputFilter[] commentFilters = new InputFilter[3];
            commentFilters[0] = lengthFilter;
            commentFilters[1] = new CommonFilters.CommentEditInputFilter();
            commentFilters[2] = commentFilter;
            editText.setFilters(commentFilters);
            return convertView;
        }

        @Override
        View getView(View contentView) {
            editText.setText(comment);
            editText.setEnabled(enabled);
            return view;
        }

        /**
         * Reads the live EditText, so the row must have been inflated at least once before this is
         * called.
         */
        String getText() {
            return editText.getText().toString();
        }

        /**
         * Keeps the value for later inflation and shows it at once if the field already exists;
         * getIntentExtra calls this before any row is built.
         */
        void setComment(String comment) {
            this.comment = comment;
            if (editText != null) {
                editText.setText(comment);
            }
        }
    }

    /** チェックボックスのアイテムを表すクラス */
    private class CheckItem extends BaseItem {
        private CheckBox checkBox;
        /** チェックボックスのチェック状態 */
        private boolean checked = false;

        CheckItem(String title, boolean checked) {
            super(title, null);
            this.checked = checked;
        }

        @Override
        View inflate(LayoutInflater inflater) {
            // The CheckBox is created in code and added to the widget frame; it is made
            // non-focusable so a tap on the row still reaches the list's item click listener.
            View convertView = inflater.inflate(R.layout.preference_item, null);
            ViewGroup frame = (ViewGroup) convertView.findViewById(android.R.id.widget_frame);
            checkBox = new CheckBox(PublicSetting.this);
            checkBox.setFocusable(false);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View v) {
                    // A tap on the box and a tap on the row both invert checked and then sync the
                    // box, so the field and the widget stay equal whichever was tapped.
                    checked = !checked;
                    checkBox.setChecked(checked);
                }
            });
            frame.addView(checkBox);
            View summary = convertView.findViewById(android.R.id.summary);
            summary.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        View getView(View contentView) {
            checkBox.setChecked(checked);
            checkBox.setEnabled(enabled);
            titleView.setText(title);
            return view;
        }

        /**
         * Option rows toggle in every mode and never touch the OK button, because options play no
         * part in whether OK is allowed.
         */
        @Override
        protected void onItemClick() {
            checked = !checked;
            checkBox.setChecked(checked);
        }

        /**
         * Can be called before inflation; the box then picks up the value in getView.
         */
        void setChecked(boolean checked) {
            this.checked = checked;
            if (checkBox != null) {
                checkBox.setChecked(checked);
            }
        }
    }

    /** SNSのアイテムを表すクラス */
    private class SnsItem extends BaseItem {
        /** SNSのID */
        int snsId;
        /** チェックボックスのチェック状態 */
        private boolean checked = false;
        /**
         * Widgets are set in inflate and read by getView, so getView relies on inflate having run
         * for this item first.
         */
        private CheckBox checkBox;
        private Button button;
        private ImageView icon;
        private TextView text;
        /**
         * Path templates with two %s slots, set per SNS in inflate and appended to the service's
         * URL_PHOTOFRIEND.
         */
        private String requestUri;
        private String revokeUri;

        SnsItem(int snsId, String title, boolean checked) {
            super(title, null);
            this.checked = checked;
            this.snsId = snsId;
        }

        @Override
        View inflate(LayoutInflater inflater) {
            View convertView = inflater.inflate(R.layout.preference_item_sns, null);
            checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View v) {
                    checked = !checked;
                    checkBox.setChecked(checked);
                    // SNS rows are publish targets, so every toggle re-checks whether OK may be
                    // enabled.
                    setButtonOk(enabled);
                }
            });
            button = (Button) convertView.findViewById(R.id.button);
            icon = (ImageView) convertView.findViewById(R.id.icon);
            text = (TextView) convertView.findViewById(R.id.text);
            button.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View v) {
                    // The connect button opens PublicSettingSnsPerm with the filled-in request URL
                    // and uses the SNS ID as request code, so onActivityResult knows which row to
                    // check.
                    if (requestUri != null) {
                        Intent intent = new Intent(PublicSetting.this, PublicSettingSnsPerm.class);
                        // String.format fills the two %s slots in order with mMemberId and
                        // mMemberPassword.
                        intent.setData(Uri.parse(String.format(mService.getConst().URL_PHOTOFRIEND + requestUri, mMemberId, mMemberPassword)));
                        startActivityForResult(intent, snsId);
                    }
                }
            });
            titleView = (TextView) convertView.findViewById(android.R.id.title);
            // Tapping the title (the account name once authorised) asks for confirmation, with the
            // title in the dialog text, before revoking that SNS authorisation.
            titleView.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View v) {
                    final CommonDialog.ConfirmWindow dialog = new CommonDialog.ConfirmWindow(PublicSetting.this,
                            String.format(getString(R.string.D304), title));
                    dialog.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
                        @SuppressWarnings("synthetic-access")
                        @Override
                        public void confirm(Boolean yes) {
                            if (yes) {
                                if (revokeUri != null) {
                                    // The box is unchecked at once while RevokeSnsTask runs; on
                                    // success that task reloads the SNS state, which resets the
                                    // title and brings back the connect button.
                                    new RevokeSnsTask().execute(String.format(mService.getConst().URL_PHOTOFRIEND + revokeUri, mMemberId, mMemberPassword));
                                    setChecked(false);
                                }
                            }
                        }
                    });
                    dialog.show();
                }
            });
            // Sets the icon and URL templates per SNS ID; any other ID throws an Error, so SnsItem
            // may only be built with the three handled constants.
            switch(snsId) {
            case PhfrEntry.SNS_ID_TWITTER:
                icon.setImageResource(R.drawable.ic_twitter);
                requestUri = "/account-sns/mp-request-tw-perm?m_id=%s&m_token=%s&callback_url=";
                revokeUri = "/account-sns/mp-revoke-tw-access?m_id=%s&m_token=%s&callback_url=";
                break;
            case PhfrEntry.SNS_ID_FACEBOOK:
                icon.setImageResource(R.drawable.ic_facebook);
                requestUri = "/account-sns/mp-request-fb-perm?m_id=%s&m_token=%s&callback_url=";
                revokeUri = "/account-sns/mp-revoke-fb-access?m_id=%s&m_token=%s&callback_url=";
                break;
            case PhfrEntry.SNS_ID_MIXI:
                icon.setImageResource(R.drawable.ic_mixi);
                requestUri = "/account-sns/mp-request-mixi-perm?m_id=%s&m_token=%s&callback_url=";
                revokeUri = "/account-sns/mp-revoke-mixi-access?m_id=%s&m_token=%s&callback_url=";
                break;
            default:
                throw new Error();
            }
            return convertView;
        }

        @Override
        View getView(View contentView) {
            checkBox.setChecked(checked);
            checkBox.setEnabled(enabled);
            button.setEnabled(enabled);
            // In edit mode the row shows only its icon and text view, and the title, checkbox and
            // button are hidden. Otherwise a non-null title means the SNS is authorised, so the
            // checkbox shows; a null title shows the connect button instead.
            if (mState != 0 &&
                    (2 > mFileId.length)) {
                titleView.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                if (title != null) {
                    checkBox.setVisibility(View.VISIBLE);
                    button.setVisibility(View.GONE);
                } else {
                    checkBox.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                }
                text.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Row taps toggle only outside edit mode; in edit mode SNS rows are for display only.
         */
        @Override
        protected void onItemClick() {
            if (mState == 0 ||
                    (2 <= mFileId.length)) {
                checked = !checked;
                checkBox.setChecked(checked);
                setButtonOk(enabled);
            }
        }

        void setChecked(boolean checked) {
            this.checked = checked;
            if (checkBox != null) {
                checkBox.setChecked(checked);
            }
        }
    }

    /** ボタンのアイテムを表すクラス */
    private class ButtonItem extends BaseItem {
        private Button button;
        private int resId;
        private View.OnClickListener listener;

        /**
         * The label resource and listener are kept and applied in inflate.
         */
        ButtonItem(int resId, View.OnClickListener listener) {
            super(null, null);
            this.resId = resId;
            this.listener = listener;
        }

        @Override
        View inflate(LayoutInflater inflater) {
            View convertView = inflater.inflate(R.layout.preference_item_button, null);
            button = (Button) convertView.findViewById(R.id.button);
            button.setText(resId);
            button.setOnClickListener(listener);
            return convertView;
        }

        /**
         * Only the enabled state changes after inflation, as GetSnsStateTask does for the cancel
         * button.
         */
        @Override
        View getView(View contentView) {
            button.setEnabled(enabled);
            return view;
        }
    }

    /** 写真ともだちのアイテムを表すクラス */
    private class PhotoFriendItem extends BaseItem{
        /** チェックボックスのチェック状態 */
        boolean checked = false;
        CheckBox checkBox;
        ImageView imageView;

        /**
         * The title comes from a string resource here, unlike SnsItem, whose title holds the
         * account name.
         */
        PhotoFriendItem(boolean checked) {
            super(getString(R.string.F366), null);
            this.checked = checked;
        }

        @Override
        View inflate(LayoutInflater inflater) {
            View convertView = inflater.inflate(R.layout.preference_item_photo_friend, null);
            checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View v) {
                    checked = !checked;
                    checkBox.setChecked(checked);
                    setButtonOk(enabled);
                }
            });
            imageView = (ImageView)convertView.findViewById(R.id.icon);
            // Edit mode shows the open or closed icon instead of the checkbox; the full layout
            // shows the checkbox and hides the icon.
            if (mState != 0 &&
                    (2 > mFileId.length)) {
                checkBox.setVisibility(View.GONE);
            }
            else {
                imageView.setVisibility(View.GONE);
            }
            View summary = convertView.findViewById(android.R.id.summary);
            summary.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        View getView(View contentView) {
            checkBox.setChecked(checked);
            checkBox.setEnabled(enabled);
            // The icon follows checked, so in edit mode it shows whether the photo is published to
            // photo friends.
            if( checked ) {
                imageView.setImageResource(R.drawable.ic_photofriend_open);
            } else {
                imageView.setImageResource(R.drawable.ic_photofriend_close);
            }
            return view;
        }

        @Override
        protected void onItemClick() {
            // Same rule as SnsItem: a row tap toggles only outside edit mode, then re-checks the
            // OK button.
            if (mState == 0 ||
                    (2 <= mFileId.length)) {
                checked = !checked;
                checkBox.setChecked(checked);
                setButtonOk(enabled);
            }
        }

        void setChecked(boolean checked) {
            this.checked = checked;
            if (checkBox != null) {
                checkBox.setChecked(checked);
            }
        }
    }

    /** リストのアダプタ */
    protected class ItemListAdapter extends BaseAdapter{
        List<BaseItem> mItemList;

        /**
         * Keeps the list reference it is given, so getCount follows rows later inserted into
         * mItemList.
         */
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
            // The position serves as the row ID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Leaves view creation to the item at that position, which decides whether convertView
            // can be reused.
            return mItemList.get(position).getItemView(position, convertView, parent);
        }
    }

    /** 公開状態を解除するタスク */
    private class CancelTask extends AsyncTask<Void, Void, PhfrEntry> {
        @Override
        protected void onPreExecute() {
            DebugUtil.LOG.d(TAG, "start %s", getClass().getName());
            // Every task shares mProgress: onPreExecute creates a window only if none is open, so
            // a chain of tasks shows one window, and whichever step ends or fails the chain
            // dismisses it.
            if (null == mProgress) {
                mProgress = new CommonDialog.ProgressWindow(PublicSetting.this);
                mProgress.show();
            }
        }

        @Override
        protected PhfrEntry doInBackground(final Void... params) {
            // Withdraws publication of all selected file IDs through the service's privacy
            // manager.
            PhfrEntry result = mService.getPhotoPrivacyManager().cancel(mFileId);
            return result;
        }

        @Override
        protected void onPostExecute(final PhfrEntry result) {
            if (null != mProgress) {
                mProgress.dismiss();
                mProgress = null;
            }

            // Status 1 counts as success in all these tasks. Every target is unchecked first, so
            // the returned Intent reports an SNS mask of 0 before the screen closes.
            if (1 == result.getStatus()) {
                mPhotoFriend.setChecked(false);
                mTwitter.setChecked(false);
                mFacebook.setChecked(false);
                mMixi.setChecked(false);
                setResult(RESULT_OK, getSettingIntent());
                finish();
            } else {
                // Any other status goes to the common error handler and the screen stays open.
                CommonUtils.errorHandle(PublicSetting.this, result);
            }
        }
    }

    /** ユーザーの写真ともだち用メンバーIDとPasswordを取得 */
    private class GetMemberIdTask extends AsyncTask<Void, Void, PhfrEntry> {
        @Override
        protected void onPreExecute() {
            DebugUtil.LOG.d(TAG, "start %s", getClass().getName());
            if (null == mProgress) {
                mProgress = new CommonDialog.ProgressWindow(PublicSetting.this);
                mProgress.show();
            }
        }

        @Override
        protected PhfrEntry doInBackground(final Void... params) {
            // Asks for the stored photo-friend member; a success with an empty member ID means the
            // user has none yet.
            PhfrEntry result = mService.getPhotoShareManager().getMemberId(null, null);
            return result;
        }

        @Override
        protected void onPostExecute(final PhfrEntry result) {
            if (1 == result.getStatus()) {
                mMemberId = result.getMId();
                mMemberPassword = result.getMPassword();
                // A non-empty ID moves the chain on with the window still open; an empty ID closes
                // the window and opens PhotoFriendConfirm, whose result picks up again in
                // onActivityResult.
                if (0 < mMemberId.length()) {
                    if (mState == 1 && mFileId.length == 1) {
                        /* 公開状態を取得 */
                        new GetPublicOptionTask().execute(mFileId[0]);
                    } else {
                        /* 公開状態を取得 */
                        new GetPublicOptionTask().execute();
                    }
                } else {
                    if (null != mProgress) {
                        mProgress.dismiss();
                        mProgress = null;
                    }

                    Intent intent = new Intent(PublicSetting.this, PhotoFriendConfirm.class);
                    startActivityForResult(intent, REQUEST_PUBLIC_SITE_CODE);
                }
            } else {
                if (null != mProgress) {
                    mProgress.dismiss();
                    mProgress = null;
                }
                CommonUtils.errorHandle(PublicSetting.this, result);
            }
        }
    }

    /** 公開状態を取得 */
    private class GetPublicOptionTask extends AsyncTask<String, Void, PhfrEntry> {
        @Override
        protected void onPreExecute() {
            DebugUtil.LOG.d(TAG, "start %s", getClass().getName());
            if (null == mProgress) {
                mProgress = new CommonDialog.ProgressWindow(PublicSetting.this);
                mProgress.show();
            }
        }

        @Override
        protected PhfrEntry doInBackground(final String... params) {
            String fileId = null;
            // With no argument fileId stays null, which is how options are asked for when several
            // files are selected or in the preferences case.
            if (0 != params.length) {
                fileId = params[0];
            }
            PhfrEntry result = mService.getPhotoPrivacyManager().getOption(fileId);
            return result;
        }

        @Override
        protected void onPostExecute(final PhfrEntry result) {
            if (1 == result.getStatus()) {
                // Same inverse encoding for hide flags as getIntentExtra. The progress stays open
                // for GetSnsStateTask. Options the caller passed in stay as given.
                if (!mPrefSetting || !getIntent().hasExtra("public_setting_camera")) {
                mCamera.setChecked((result.getHideexif() == 0));
                mShotDate.setChecked((result.getHidetaken() == 0));
                mGps.setChecked((result.getHidegps() == 0));
                mAllowDownload.setChecked((result.getAllowdownload() != 0));
                mAllowComment.setChecked((result.getAllowcomment() != 0));
                }
                DebugUtil.LOG.d(TAG, "option hideexif=%d hidetaken=%d hidegps=%d allowDownload=%d allowComment=%d",
                        result.getHideexif(), result.getHidetaken(), result.getHidegps(),
                        result.getAllowdownload(), result.getAllowcomment());

                // Starting the next step while mProgress is still set lets GetSnsStateTask reuse
                // the open window.
                new GetSnsStateTask().execute();
            } else {
                if (null != mProgress) {
                    mProgress.dismiss();
                    mProgress = null;
                }
                CommonUtils.errorHandle(PublicSetting.this, result);
            }
        }
    }

    /** SNS連携アプリの状態を取得するタスク */
    private class GetSnsStateTask extends AsyncTask<Void, Void, PhfrEntry> {
        /**
         * Per-file SNS info, fetched only for a single file in state 1 outside preferences;
         * otherwise it stays null and the SNS checkboxes are not changed.
         */
        private PhfrEntry option;

        @Override
        protected void onPreExecute() {
            DebugUtil.LOG.d(TAG, "start %s", getClass().getName());
            if (null == mProgress) {
                mProgress = new CommonDialog.ProgressWindow(PublicSetting.this);
                mProgress.show();
            }
        }

        @Override
        protected PhfrEntry doInBackground(final Void... params) {
            PhfrEntry result = mService.getPhotoPrivacyManager().getSnsState();
            // A failed per-file lookup replaces the result, so the error path reports that failure
            // rather than the general SNS state.
            if (!mPrefSetting && mState == 1 && mFileId.length == 1) {
                option = mService.getPhotoPrivacyManager().getSnsInfo(mFileId[0]);
                if (option.getStatus() != 1) {
                    result = option;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final PhfrEntry result) {
            // The window is closed here in every case, because this task ends every loading chain.
            if (null != mProgress) {
                mProgress.dismiss();
                mProgress = null;
            }
            if (1 == result.getStatus()) {
                // Titles are reset first, so an SNS missing from the response or without
                // permission 1 goes back to the connect button; each authorised entry then sets
                // its account name as the title.
                mTwitter.setTitle(null);
                mFacebook.setTitle(null);
                mMixi.setTitle(null);
                for (PhfrEntry e : result.getEntrys()) {
                    switch (e.getSnsId()) {
                    case PhfrEntry.SNS_ID_TWITTER:
                        if (e.getSnsPerm() == 1) {
                            mTwitter.setTitle(e.getSnsAccountName());
                        }
                        break;
                    case PhfrEntry.SNS_ID_FACEBOOK:
                        if (e.getSnsPerm() == 1) {
                            mFacebook.setTitle(e.getSnsAccountName());
                        }
                        break;
                    case PhfrEntry.SNS_ID_MIXI:
                        if (e.getSnsPerm() == 1) {
                            mMixi.setTitle(e.getSnsAccountName());
                        }
                        break;
                    default:
                        break;
                    }
                }
                // Applies the file's published mask, checking the targets this photo is published
                // to.
                if (option != null) {
                    int snsId = option.getSnsId();
                    setSnsCheckBox(snsId);
                }

                // In edit mode the SNS rows are not in the list, so each checked one is inserted
                // at index 2, right after the photo-friend row. Inserting mixi, then Facebook,
                // then Twitter at the same index leaves them in the order Twitter, Facebook, mixi.
                if (mState == 1 && mFileId.length == 1) {
                    if (mMixi.checked) {
                        mItemList.add(2, mMixi);
                    }
                    if (mFacebook.checked) {
                        mItemList.add(2, mFacebook);
                    }
                    if (mTwitter.checked) {
                        mItemList.add(2, mTwitter);
                    }
                }

                // Enables every row and re-checks OK; from here on the user can interact with the
                // screen.
                setEnabled(true);

                if (mState == 1 && mFileId.length == 1) {
                    // Then the cancel button is narrowed: it stays enabled only when the SNS state
                    // response lists at least one entry.
                    mCancelButton.setEnabled((result.getEntrys().size() == 0) ? false : true);
                }
                // Redraws the rows so titles, visibility, enabled flags and any inserted rows
                // appear.
                mAdapter.notifyDataSetChanged();
            } else {
                CommonUtils.errorHandle(PublicSetting.this, result);
            }
        }
    }

    /** SNS認証の削除 */
    private class RevokeSnsTask extends AsyncTask<String, Void, Result> {
        @Override
        protected void onPreExecute() {
            DebugUtil.LOG.d(TAG, "start %s", getClass().getName());
            if (null == mProgress) {
                mProgress = new CommonDialog.ProgressWindow(PublicSetting.this);
                mProgress.show();
            }
        }

        @Override
        protected Result doInBackground(final String... params) {
            // params[0] is the complete revoke URL that SnsItem builds.
            String uri = params[0];
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpUriRequest httpget = new HttpGet(uri);
            Result result = new Result();
            try {
                DebugUtil.LOG.d(TAG, "RevokeSnsTask: request");
                HttpResponse response = httpClient.execute(httpget);

                // Integer division keeps only the status class. Example: 302 / 100 = 3, times 100
                // gives 300, which counts as success like any 2xx; 404 becomes 400 and is reported
                // as status 3 with the exact code 404 stored.
                int responseCode = (response.getStatusLine().getStatusCode() / 100) * 100;
                DebugUtil.LOG.d(TAG, "RevokeSnsTask: responseCode = %d", responseCode);

                if ((responseCode == 200) ||
                    (responseCode == 300)) {
                    result.setStatus(1);
                } else {
                    result.setStatus(3);
                    result.setHttpStatusCode(response.getStatusLine().getStatusCode());
                }
            } catch (ClientProtocolException e) {
                // ClientProtocolException is a subclass of IOException, so it has to be caught
                // first; protocol errors give status 0 and other I/O errors give status 2.
                DebugUtil.printStackTrace(e);
                result.setStatus(0);
            } catch (IOException e) {
                DebugUtil.printStackTrace(e);
                result.setStatus(2);
            } finally {
                // Run in finally so each run releases its client whether the request succeeded or
                // threw.
                httpClient.getConnectionManager().shutdown();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Result result) {
            if (1 == result.getStatus()) {

                // A successful revoke reloads the SNS state with the window still open, so the
                // removed authorisation shows as the connect button.
                new GetSnsStateTask().execute();
            } else {
                if (null != mProgress) {
                    mProgress.dismiss();
                    mProgress = null;
                }
                CommonUtils.errorHandle(PublicSetting.this, result);
            }
        }
    }

    /** 公開設定のオプションを変更するタスク */
    private class ChangeOptionTask extends AsyncTask<Void, Void, PhfrEntry> {
        @Override
        protected void onPreExecute() {
            DebugUtil.LOG.d(TAG, "start %s", getClass().getName());
            if (null == mProgress) {
                mProgress = new CommonDialog.ProgressWindow(PublicSetting.this);
                mProgress.show();
            }
        }

        @Override
        protected PhfrEntry doInBackground(final Void... params) {
            // Same encoding as getSettingIntent: hide flags are 1 when unchecked, allow flags are
            // 1 when checked.
            int hideexif = mCamera.checked ? 0 : 1;
            int hidetaken = mShotDate.checked ? 0 : 1;
            int hidegps = mGps.checked ? 0 : 1;
            int allowDownload = mAllowDownload.checked ? 1 : 0;
            int allowComment = mAllowComment.checked ? 1 : 0;
            DebugUtil.LOG.d(TAG, "changeOption hideexif=%d hidetaken=%d hidegps=%d allowDownload=%d allowComment=%d",
                    hideexif, hidetaken, hidegps, allowDownload, allowComment);
            // Only mFileId[0] is sent; onButtonOk starts this task only from its edit-mode branch.
            PhfrEntry result = mService.getPhotoPrivacyManager().changeOption(mFileId[0],
                    hideexif, hidetaken, hidegps, allowDownload, allowComment);

            return result;
        }

        @Override
        protected void onPostExecute(final PhfrEntry result) {
            if (null != mProgress) {
                mProgress.dismiss();
                mProgress = null;
            }
            if (1 == result.getStatus()) {
                setResult(RESULT_OK, getSettingIntent());
                finish();
            } else {
                CommonUtils.errorHandle(PublicSetting.this, result);
            }
        }
    }

    /** 公開設定を行うタスク */
    private class ActionTask extends AsyncTask<Void, Void, PhfrEntry> {
        String mActDate;
        @Override
        protected void onPreExecute() {
            // The action date is taken on the UI thread when the task starts, so every log entry
            // from this run shares one value.
            mActDate = ActionLogUtil.getActDate();
            DebugUtil.LOG.d(TAG, "start %s", getClass().getName());
            if (null == mProgress) {
                mProgress = new CommonDialog.ProgressWindow(PublicSetting.this);
                mProgress.show();
            }
        }

        @Override
        protected PhfrEntry doInBackground(final Void... params) {
            // Item state is read here on the background thread, after the comment length was
            // checked in onButtonOk.
            int snsIds = getSnsIds();
            String summary = mComment.getText();
            int hideexif = mCamera.checked ? 0 : 1;
            int hidetaken = mShotDate.checked ? 0 : 1;
            int hidegps = mGps.checked ? 0 : 1;
            int allowDownload = mAllowDownload.checked ? 1 : 0;
            int allowComment = mAllowComment.checked ? 1 : 0;
            DebugUtil.LOG.d(TAG,
                    "action snsIds=%d summary=%s hideexif=%d hidetaken=%d hidegps=%d allowDownload=%d allowComment=%d",
                    snsIds, summary, hideexif, hidetaken, hidegps, allowDownload, allowComment);
            // Publishes all selected files in one call with the target mask, comment and option
            // flags.
            PhfrEntry result = mService.getPhotoPrivacyManager().action(mFileId, snsIds,
                    summary, hideexif, hidetaken, hidegps, allowDownload, allowComment);
            // Only after a successful publish is one action log entry queued per file name, with
            // action ID 20 and a file kind derived from the name; the queue is then sent.
            if (result.getStatus() == 1) {
            	for(int i=0; i<mFileName.length; i++) {
            	    ActionLogData actionLog = new ActionLogData();
            	    actionLog.setActDate(mActDate);
            	    actionLog.setActId(20);
            	    actionLog.setFileName(mFileName[i]);
                    actionLog.setFileKind(ActionLogUtil.getFileKind(mFileName[i]));
                    ActionLogManager.getInstance().addActionLog(actionLog);
                }
                ActionLogManager.getInstance().sendActionLog();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final PhfrEntry result) {
            if (null != mProgress) {
                mProgress.dismiss();
                mProgress = null;
            }
            // On success the chosen settings go back to the caller and the screen closes; on
            // failure the error handler runs and the screen stays open for another try.
            if (1 == result.getStatus()) {
                setResult(RESULT_OK, getSettingIntent());
                finish();
            } else {
                CommonUtils.errorHandle(PublicSetting.this, result);
            }
        }
    }
}
