/*
 * Shows a registration form for one file that is about to be uploaded and lets the user edit its
 * name, date, place, tags, comment, destination folder and sharing and public options before the
 * upload starts. Each field opens its own editor screen through startActivityForResult, and
 * onActivityResult stores the result in inherited fields and calls updateFields to redraw every
 * field. The service binding made in onCreate drives the loading work: onServiceConnected starts
 * the thumbnail and tag-list tasks and, for a camera video, a location lookup. Each task writes
 * back into this activity's fields and views. The original file is deleted in onDestroy unless an
 * upload was started.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.jalravik.app.deco.actionlog.DecoLogData;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.edit.CommentEdit;
import jp.co.ralsanor.mypocket.tablet.edit.DateEdit;
import jp.co.ralsanor.mypocket.tablet.edit.DirectorySelected;
import jp.co.ralsanor.mypocket.tablet.edit.FilenameEdit;
import jp.co.ralsanor.mypocket.tablet.edit.LocationEdit;
import jp.co.ralsanor.mypocket.tablet.edit.TagEdit;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.FileManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;
import jp.co.ralsanor.mypocket.tablet.search.DetailInfo;
import jp.co.ralsanor.mypocket.tablet.share.photo.PublicSetting;
import jp.co.ralsanor.mypocket.tablet.share.photo.ShareSetting;

/**
 * 登録設定画面
 * 
 */
public class UploadInfoConfirm extends BaseUploadInfo implements View.OnClickListener, ServiceConnection {

    // タグ
    private static final String TAG = "UploadInfoConfirm";

    // リクエストコード
    private static final int REQUEST_FILENAME = 1;
    /**
     * Each code links one editor screen started in onClick to its branch in onActivityResult, so
     * the values must stay distinct from each other.
     */
    private static final int REQUEST_TAG = 2;
    private static final int REQUEST_SUMMARY = 3;
    private static final int REQUEST_LOCATION = 4;
    private static final int REQUEST_DATE = 5;
    private static final int REQUEST_DIRECTORY = 6;
    private static final int REQUEST_SHARE = 7;
    private static final int REQUEST_PUBLIC = 8;
    
    // 状態保存のキー
    private static final String STATE_STARTED = "started";
    
    // サムネイルのサイズ
    private static final int THUMBNAIL_SIZE = 100;

    // Activity開始フラグ
    private boolean mStarted;
    
    // ライブラリ
    private MyPocketService mMyPocketService;
    /**
     * Taken from the service in onServiceConnected and cleared on disconnect; only ThumbnailTask
     * reads it.
     */
    private FileManager mFileManager;

    // アップロードされずに終了した場合はオリジナルファイルを削除する
    private boolean mCancelUpload = true; 

    // 各項目
    private TextView mTextViewFilename;
    private TextView mTextViewFileSize;
    private TextView mTextViewDate;
    private TextView mTextViewDirectory;
    private TextView mTextViewDirectoryNotice;
    private TextView mTextViewShare;
    private TextView mTextViewPublic;
    private TextView mTextViewPlace;
    private TextView mTextViewTag;
    private TextView mTextViewSummary;
    /**
     * Assigned in onCreate and later filled by ThumbnailTask with either the fetched bitmap or the
     * no-image placeholder.
     */
    ImageView mImageView;

    // 登録公開のアイコン
    private LinearLayout mPublicSetting;

    // タグ情報のリスト
    private EntryList mTagList;

    // 位置の文字列
    private String mPlaceText;

    // 位置情報設定ダイアログ
    private CommonDialog.LocationWindow mLocationWindow;
    
    // 逆ジオ処理
    private AsyncTask<Void, ?, ?> mReverseGeocodingTask;
    
    // タグ情報取得
    private GetTagInfoListTask mGetTagInfoListTask;

    // 共有設定・公開設定画面の結果
    private Intent mShareIntent;
    /**
     * Holds the extras of the last public-setting result. It is passed back to PublicSetting when
     * that screen is reopened, and updateFields reads it to draw the SNS icons. It is null when no
     * SNS was chosen.
     */
    private Intent mPublicIntent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntentExtras must run before the views are set up, because the file type, folder
        // names and other inherited fields it fills decide labels, visibility and the first
        // updateFields pass.
        super.onCreate(savedInstanceState);
        
        // ヘッダーの設定
        setContentView(R.layout.upload_info, R.id.framelayout_header);

        // ボタンにリスナを設定
        findViewById(R.id.uploadinfo_button_upload).setOnClickListener(this);
        findViewById(R.id.uploadinfo_button_cancel).setOnClickListener(this);
        
        // Intent extra読込
        readIntentExtras();

        // 項目にリスナを設定
        mTextViewFilename = (TextView) findViewById(R.id.uploadinfo_text_filename);
        mTextViewFileSize = (TextView) findViewById(R.id.uploadinfo_text_filesize);
        mTextViewDate = (TextView) findViewById(R.id.uploadinfo_text_date);
        mTextViewPlace = (TextView) findViewById(R.id.uploadinfo_text_place);
        mTextViewTag = (TextView) findViewById(R.id.uploadinfo_text_tag);
        mTextViewDirectory = (TextView) findViewById(R.id.uploadinfo_text_directory);
        mTextViewDirectoryNotice = (TextView) findViewById(R.id.uploadinfo_directory_notice);
        mTextViewSummary = (TextView) findViewById(R.id.uploadinfo_text_summary);
        mTextViewShare = (TextView) findViewById(R.id.uploadinfo_text_share);
        mTextViewPublic = (TextView) findViewById(R.id.uploadinfo_text_public);
        mPublicSetting = (LinearLayout) findViewById(R.id.public_setting);

        // The public field gets no listener here; updateFields attaches or removes it depending on
        // whether the destination is a ShareDisk.
        mTextViewFilename.setOnClickListener(this);
        mTextViewPlace.setOnClickListener(this);
        mTextViewTag.setOnClickListener(this);
        mTextViewSummary.setOnClickListener(this);
        mTextViewDirectory.setOnClickListener(this);
        mTextViewDirectoryNotice.setOnClickListener(this);
        mTextViewShare.setOnClickListener(this);

        // 各項目の初期表示
        mTextViewDirectory.setHint(mFolderName);
        ((TextView) findViewById(R.id.editColumnWidth)).setText(mDefaultFolder);
        // 画像(1)または動画(2)
        if (mFileType == 1 
                || mFileType == 2) {
            ((TextView) findViewById(R.id.uploadinfo_date_label)).setText(R.string.F10);
            ((TextView) findViewById(R.id.uploadinfo_place_label)).setText(R.string.F11);
            // Only images and videos get a tappable date. For other types the date view keeps no
            // listener, and updateFields repeats the same rule.
            mTextViewDate.setFocusable(true);
            mTextViewDate.setOnClickListener(this);
        }
        
        // 画像以外の場合はシェア公開設定を非表示にする
        if (mFileType != 1) {
            // Sharing and public options are offered only for images, so the whole block is hidden
            // for every other file type.
            findViewById(R.id.layout_share_public_option).setVisibility(View.GONE);
        }

        // グループIDの初期値
        if (mGroupId == null) mGroupId = "0";

        // ビューを反映
        updateFields();

        // ファイルサイズ設定
        mTextViewFileSize.setText(getFileSizeStr());

        // サムネイル設定
        mImageView = (ImageView) findViewById(R.id.uploadinfo_image);

        // サービスに接続
        Intent intent = new Intent(this, MyPocketService.class);
        // Nothing is loaded here. The thumbnail, the tag list and the camera location are all
        // started from onServiceConnected once the binding completes.
        bindService(intent, this, BIND_AUTO_CREATE);

        // ロゴ表示を制御
        if (! Intent.ACTION_SEND.equals(getIntent().getAction())) {
            ImageView logo;
            // The logo lives in the action bar when one is set and in the content layout
            // otherwise, so it must be looked up in the matching place before it is hidden.
            if (isActionBarSet()) {
                logo = (ImageView) getUiComponentFromActionBar(R.id.uploadinfo_logo);
            } else {
                logo = (ImageView) findViewById(R.id.uploadinfo_logo);
            }
            logo.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The flag defaults to false when the bundle has no saved value.
        mStarted = savedInstanceState.getBoolean(STATE_STARTED, false);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is saved so that it survives the activity being recreated.
        outState.putBoolean(STATE_STARTED, mStarted);
    }

    /**
     * ファイルサイズの文字列を取得
     * @return String ファイルサイズ
     */
    private String getFileSizeStr() {

        BigDecimal blockByte;
        BigDecimal fileSize = new BigDecimal(0);
        BigDecimal scale = new BigDecimal(0);
        BigDecimal divisor = new BigDecimal(1024);

        // Sizes are shown in units of 1024 bytes, rounded up.
        blockByte = divisor;
        // With no path the size stays 0. For example, 1500 bytes divided by 1024 with ROUND_UP
        // gives 2, and an empty file gives 0.
        if (mPath != null) {
            File file = new File(mPath);

            fileSize = new BigDecimal(file.length());

            scale = fileSize.divide(blockByte, 0,BigDecimal.ROUND_UP);
        }

        return String.format(getString(R.string.upload_list_file_size), scale.intValue());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The location dialog is dropped when the screen pauses. It is only created again in
        // onServiceConnected, not on resume.
        if (mLocationWindow != null) {
            mLocationWindow.cancel();
            mLocationWindow = null;
        }
    }

    @Override
    protected void onDestroy() {
        // mCancelUpload is cleared only when an upload is started. In every other case the
        // original file is removed here when mDeleteOriginalFile is set.
        if (mCancelUpload) {
            // オリジナルファイルがあれば削除
            deleteOriginalFile(mDeleteOriginalFile, mPath);
        }
        // Both tasks are cancelled so that their results are not applied to a destroyed screen; a
        // cancelled AsyncTask skips onPostExecute.
        if (mReverseGeocodingTask != null) {
            mReverseGeocodingTask.cancel(true);
            mReverseGeocodingTask = null;
        }
        if (mGetTagInfoListTask != null) {
            mGetTagInfoListTask.cancel(true);
            mGetTagInfoListTask = null;
        }
        // The binding made in onCreate is released here whether or not the service is connected.
        unbindService(this);
        super.onDestroy();
    }
    
    /**
     * オリジナルファイルを削除
     * @param deleteFlg オリジナルファイルを削除するかしないか
     * @param filePath　ファイルパス
     */
    public static void deleteOriginalFile(final boolean deleteFlg, final String filePath) {
        // When the flag is false nothing is touched, whatever the path is.
        if (deleteFlg) {
            final File file = new File(filePath);
            // The parent can be null for a bare file name, and the check below then skips the
            // folder step. File.delete on a directory succeeds only when it is empty, so a folder
            // that still holds other files is kept.
            final File folder = file.getParentFile();
            if (file.exists()) file.delete();
            // 同じフォルダの中のファイルが存在しなければフォルダごと削除。
            if (folder != null && folder.isDirectory()) folder.delete();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Editor screens receive the current values as extras and report back through
        // onActivityResult under the matching request code. Ids not handled here go to the base
        // class.
        switch (view.getId()) {

            // ファイル名設定画面を呼び出す
            case R.id.uploadinfo_text_filename:
                intent = new Intent(this, FilenameEdit.class);
                intent.putExtra("file_name", mFileName);
                intent.putExtra("filename_mode", true);
                startActivityForResult(intent, REQUEST_FILENAME);
                break;

            // 撮影日時設定画面を呼び出す
            case R.id.uploadinfo_text_date:
                intent = new Intent(this, DateEdit.class);
                // With no date set, DateEdit is started without a shot_date extra.
                if (mDate != null) {
                    intent.putExtra("shot_date", mDate.getTime());                    
                }
                startActivityForResult(intent, REQUEST_DATE);
                break;

            // 位置設定画面を呼び出す
            case R.id.uploadinfo_text_place:
                intent = new Intent(this, LocationEdit.class);
                intent.putExtra("latitude", mLatitude);
                intent.putExtra("longitude", mLongitude);
                startActivityForResult(intent, REQUEST_LOCATION);
                break;

            // タグ設定画面を呼び出す
            case R.id.uploadinfo_text_tag:
                // The tag editor opens only after the tag list has been loaded with status 1.
                // Before that, or after a failed load, tapping the field does nothing.
                if (mTagList != null && mTagList.getStatus() == 1) {
                    intent = new Intent(this, TagEdit.class);
                    String[] val = mTagIDs.toArray(new String[0]);
                    intent.putExtra("tag_id", val);
                    // 追加タグ
                    intent.putExtra("additional_tag_id", mAdditionalTagId);
                    startActivityForResult(intent, REQUEST_TAG);
                }
                break;

            // コメント設定画面を呼び出す
            case R.id.uploadinfo_text_summary:
                intent = new Intent(this, CommentEdit.class);
                intent.putExtra("comment", mSummary);
                intent.putExtra("comment_mode", true);
                startActivityForResult(intent, REQUEST_SUMMARY);
                break;

            // ディレクトリ選択画面を呼び出す
            case R.id.uploadinfo_text_directory:
            case R.id.uploadinfo_directory_notice:
                // Both the folder text and its notice open the same folder picker, filtered by the
                // current file type.
                intent = DirectorySelected.createIntent(this, mFileType, true);
                startActivityForResult(intent, REQUEST_DIRECTORY);
                break;

            // 共有設定画面を呼び出す
            case R.id.uploadinfo_text_share:
                intent = new Intent(this, ShareSetting.class);
                // The previous result's extras are passed back so that the setting screen opens
                // with the earlier choices.
                if (mShareIntent != null) {
                    intent.putExtras(mShareIntent);
                }
                startActivityForResult(intent, REQUEST_SHARE);
                break;

            // 公開設定画面を呼び出す
            case R.id.uploadinfo_text_public:
                intent = new Intent(this, PublicSetting.class);
                if (mPublicIntent != null) {
                    intent.putExtras(mPublicIntent);
                }
                startActivityForResult(intent, REQUEST_PUBLIC);
                break;

            // アップロード(登録)
            case R.id.uploadinfo_button_upload:
                {
                    // Uploads started from the camera skip the confirm dialog. Every other upload
                    // asks first.
                    final boolean isFromCamera = 
                        getIntent().getBooleanExtra("from_camera", false);
                    if (isFromCamera) {
                        final boolean isWifi = 
                            CommonUtils.getPreferenceUploadWifi(
                                    CommonUtils.getSharedPreferences(this, CommonUtils.getUserId()));
                        if (isWifi) {
                            // Camera uploads skip the confirm dialog and pick the mode from the
                            // Wi-Fi upload preference.
                            mUploadMode = 3;
                        } else {
                            mUploadMode = 4;
                        }
                        // mCancelUpload is cleared before startUpload so that onDestroy keeps the
                        // original file once an upload is under way.
                        mCancelUpload = false;
                        startUpload(isFromCamera);
                    } else {
                    // The dialog's listener starts the upload for both of its outcomes. The
                    // outcome only picks mUploadMode.
                    CommonDialog.ConfirmWindow dialog = new CommonDialog.ConfirmWindow(this, 
                            getString(R.string.D31));
                    dialog.setNoButtonLabel(getString(R.string.B100));
                    dialog.setBackCancelMode(true);
                    dialog.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
                        @Override
                        public void confirm(Boolean canceled) {
                            // Both outcomes start an upload, so the original file must survive
                            // onDestroy in either case.
                            mCancelUpload = false;
                            if (canceled) {
                                mUploadMode = 3;
                            } else {
                                mUploadMode = 4;
                            }
                            // デコカメ対応。Extraからdeco_log取得
                            Bundle extras = getIntent().getExtras();
                            // The deco_log extra is optional. When present, its action log is
                            // queued and sent before the upload starts.
                            DecoLogData decoLogData = extras.getParcelable("deco_log");
                            if (decoLogData != null) {                
                                // アクションログ送信を呼ぶ。
                                sendDecoLog(decoLogData);
                            }
                            startUpload(isFromCamera);
                        }
                        });
                        dialog.show();
                    }
                }
                    break;

            // キャンセル
            case R.id.uploadinfo_button_cancel:
                // mCancelUpload is still true at this point, so onDestroy deletes the original
                // file when mDeleteOriginalFile is set.
                setResult(RESULT_CANCELED);
                finish();
                break;

            default:
                super.onClick(view);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch acts only on RESULT_OK, stores the returned values in the inherited fields
        // and redraws through updateFields. A cancelled editor leaves everything unchanged.
        switch (requestCode) {
            case REQUEST_FILENAME:
                if (resultCode == RESULT_OK) {
                    mFileName = data.getStringExtra("file_name");
                    updateFields();
                }
                break;
            case REQUEST_TAG:
                if (resultCode == RESULT_OK) {
                    // A null array keeps the current selection, but the tag list is still fetched
                    // again below.
                    String[] tag = data.getStringArrayExtra("tag_id");
                    if (tag != null) {
                        mTagIDs.clear();
                        mTagIDs.addAll(Arrays.asList(tag));
                        updateFields();
                    }
                    // タグ情報を再取得して反映する
                    if (mGetTagInfoListTask != null) {
                        // Any fetch in flight is replaced. When the service is not connected the
                        // field stays null, and the next onServiceConnected starts the fetch
                        // instead.
                        mGetTagInfoListTask.cancel(true);
                        mGetTagInfoListTask = null;
                    }
                    if (mGetTagInfoListTask == null && mMyPocketService != null) {
                        mGetTagInfoListTask = new GetTagInfoListTask();
                        mGetTagInfoListTask.execute();
                    }
                }
                break;
            case REQUEST_SUMMARY:
                if (resultCode == RESULT_OK) {
                    mSummary = data.getStringExtra("comment");
                    updateFields();
                }
                break;
            case REQUEST_LOCATION:
                if (resultCode == RESULT_OK) {
                    mLatitude = data.getStringExtra("latitude");
                    mLongitude = data.getStringExtra("longitude");
                    updateFields();
                }
                break;
            case REQUEST_DATE:
                if (resultCode == RESULT_OK) {
                    // A missing extra yields 0, which becomes the epoch date.
                    mDate = new Date(data.getLongExtra("shot_date", 0));
                    updateFields();
                }
                break;
            case REQUEST_DIRECTORY:
                if (resultCode == RESULT_OK) {
                    // The group id comes back with the folder and decides through isShareDisk
                    // whether the destination is a ShareDisk, and so which fields stay editable.
                    mFolderName = data.getStringExtra("foldername");
                    mFolderId = data.getStringExtra("folderid");
                    // mGroupIdも更新
                    mGroupId = data.getStringExtra("group_id");
                    updateFields();
                }
                break;
    
            case REQUEST_SHARE:
                //共有設定
                if (resultCode == RESULT_OK) {
                    if (mShareIntent == null) mShareIntent = new Intent();
                    // putExtras merges into the stored intent, so keys from earlier results remain
                    // unless the new result overwrites them.
                    mShareIntent.putExtras(data);
                    
                    String[] share_names = mShareIntent.getStringArrayExtra("share_setting_group_ids");
                    int hideexif = mShareIntent.getIntExtra("share_setting_camera", 0);
                    int hidetaken = mShareIntent.getIntExtra("share_setting_shot_date", 0);
                    int hidegps = mShareIntent.getIntExtra("share_setting_gps", 0);
                    int allowdownload = mShareIntent.getIntExtra("share_setting_download", 0);
    
                    DebugUtil.LOG.d(TAG, "hideexif=" + hideexif);
                    DebugUtil.LOG.d(TAG, "hidetaken=" + hidetaken);
                    DebugUtil.LOG.d(TAG, "hidegps=" + hidegps);
                    DebugUtil.LOG.d(TAG, "allowdownload=" + allowdownload);

                    // With at least one group, the ids are joined with commas into the share
                    // option. With none, both the option and the stored intent are cleared, so the
                    // field shows blank and the next ShareSetting opens without earlier choices.
                    if (share_names != null && share_names.length > 0) {
                        mShareOption = new PhfrEntry();
                        mShareOption.setShareOption(arrayToString(share_names), hideexif, hidetaken, hidegps, allowdownload);
                    } else {
                        mShareOption = null;
                        mShareIntent = null;
                    }
                    updateFields();
                }
                break;
    
            case REQUEST_PUBLIC:
                // 公開設定
                if (resultCode == RESULT_OK) {
                    // A fresh entry is created first, and setPublicOption either fills it or sets
                    // it back to null. The stored intent follows that outcome.
                    mPublicOption = new PhfrEntry();
                    setPublicOption(data);
                    if (mPublicOption != null) {
                        mPublicIntent = new Intent();
                        mPublicIntent.putExtras(data);
                    } else {
                        mPublicIntent = null;    
                    }
                    // 画面表示に反映させる
                    updateFields();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    

    /**
     * Joins the names with commas and no spaces. For example, {"A","B"} gives "A,B", and a null or
     * empty array gives an empty string.
     */
    private String arrayToString(String[] shareNames) {
        String str = "";
        if (shareNames == null || shareNames.length == 0) return str;
        for (String name : shareNames) {
            if (str.length() > 0) str += ",";
            str += name;
        }
        return str;
    }
    
    /**
     * 公開設定の設定
     * @param data
     */
    private void setPublicOption(Intent data) {
        // Every missing int extra defaults to 0.
        int sns = data.getIntExtra("public_setting_sns", 0);
        String comment = data.getStringExtra("public_setting_comment");
        int hideexif = data.getIntExtra("public_setting_camera", 0);
        int hidetaken = data.getIntExtra("public_setting_shot_date", 0);
        int hidegps = data.getIntExtra("public_setting_gps", 0);
        int allowdownload = data.getIntExtra("public_setting_allow_download", 0);
        int allowcomment = data.getIntExtra("public_setting_allow_comment", 0);
        // An sns value of 0 means no public option, so mPublicOption is set to null and the caller
        // drops mPublicIntent.
        if (sns != 0) {
            mPublicOption.setPublicOption(sns, comment, hideexif, hidetaken, hidegps, allowdownload, allowcomment);
        } else {
            mPublicOption = null;
        }
    }

    /**
     * サービス接続
     * サムネイル取得、タグリスト取得、位置情報取得を行う
     * @param service サービス 
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        /** サービス接続 */
        mMyPocketService = ((MyPocketService.MyPocketBinder) service).getService();
        // The file manager is cached here for ThumbnailTask, and the login user id is copied into
        // CommonUtils when the service reports a login.
        mFileManager = mMyPocketService.getFileManager();
        if (mMyPocketService != null && mMyPocketService.isLogIn()) {
            CommonUtils.setUserId(mMyPocketService.getLoginUserId());
        }

        // A new thumbnail task runs on every connection.
        ThumbnailTask thumbnailTask = new ThumbnailTask();
        thumbnailTask.execute();
        
        //再接続時にタグのデータがなければ
        if (mGetTagInfoListTask == null) {
            // The tag list is fetched only when no fetch is held. A fetch started earlier from
            // onActivityResult is not duplicated.
            mGetTagInfoListTask = new GetTagInfoListTask();
            mGetTagInfoListTask.execute();
        }

        // When the filetype extra is missing the value defaults to 3, so the location lookup below
        // does not run.
        boolean isFromCamera = 
            getIntent().getBooleanExtra("from_camera", false);
        int fileType = getIntent().getIntExtra(
                "filetype", 3);

        CommonDialog.LocationWindow.OnLocationCallback callback = 
            new CommonDialog.LocationWindow.OnLocationCallback() {

            @Override
            public void onFinish(Location location, GeoPoint point) {
                // A null location leaves the coordinates unchanged. A non-null fix fills them and
                // redraws, which also starts reverse geocoding.
                if (location != null) {
                    mLatitude = String.valueOf(location.getLatitude());
                    mLongitude = String.valueOf(location.getLongitude());
                    updateFields();
                }
            }
        };

        // カメラからの動画(2)の場合は現在地を取得する
        if ( isFromCamera && fileType == 2) {
            mLocationWindow = new CommonDialog.LocationWindow(this, callback);
            if (mLocationWindow.isEnable() && 
                    (mLatitude == null || mLatitude.length() == 0
                            || mLongitude == null || mLongitude.length() == 0)) {
                // The lookup runs only when location is available and either coordinate is missing
                // or empty. Otherwise the window is dropped, so onPause has nothing to cancel.
                mLocationWindow.run(true); 
            } else {
                mLocationWindow = null;
            }
        }
    }

    /**
     * サービス切断
     * @param name サービス名
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the service makes onActivityResult skip refetching tags until the service
        // connects again.
        mMyPocketService = null;
        mFileManager = null;
    }

    /**
     * ビューを更新する処理
     * アイテムに値を設定する
     */
    private void updateFields() {

        // ファイル名を設定
        mTextViewFilename.setText(CommonUtils.urlSpannedString(mFileName, null));
        
        // 日時を設定
        if (mFileType == 1 
                || mFileType == 2) {
            // 初期化
            mTextViewDate.setText("");        
	        // With a date, it is formatted with the pattern in F102. Without one, the text is
	        // emptied and the F49 hint shows instead.
	        if (mDate != null) {
	            DateFormat format = new SimpleDateFormat(getString(R.string.F102));
	            String date = format.format(mDate);
	            mTextViewDate.setText(CommonUtils.urlSpannedString(date, null));
	        } else {
	            mTextViewDate.setHint(getString(R.string.F49));
	        }
		}

        // 地点を設定
        if (mPlaceText != null) {
            // This shows the cached place text. Valid coordinates below replace it with freshly
            // formatted ones.
            mTextViewPlace.setText(CommonUtils.urlSpannedString(mPlaceText, null));
        } else {
            mTextViewPlace.setText("");
        }

        // タグを設定
        if (mTagList == null) {
            // Before the tag list loads, the field is blank with no hint. A list loaded with a
            // status other than 1 shows "-".
            mTextViewTag.setText("");
            mTextViewTag.setHint(null);
        } else if (mTagList.getStatus() == 1) {
        	
        	String additionalTagName = null;
        	
        	List<String> tagNames = new ArrayList<String>();
        	// Titles are gathered only for entries whose id is in mTagIDs. The additional tag's
        	// title is found separately, because it is used only to reorder the list.
        	for (EntryList.Entry entry : mTagList.getEntryList()) {
        		String id = entry.getTagId();
        		
        		if (id != null) {
        			if (mTagIDs.contains(id)) {
        				tagNames.add(entry.getTitle());
        			}
        			// 追加タグ
        	        if (mAdditionalTagId != null && mAdditionalTagId.equals(id)) {
        	        	additionalTagName = entry.getTitle();
        	        }        	          
        		}
        	}
        	// Names are sorted by plain String order before the additional tag is moved to the
        	// front.
        	Collections.sort(tagNames);
        	
        	StringBuilder sb = new StringBuilder(); 
        	
          	// 追加タグを先頭に表示する
          	int addtionalTagIndex = tagNames.indexOf(additionalTagName);
          	// Index 0 needs no move, and -1 means the additional tag is not selected. For example,
          	// selected titles b, a, c with additional tag c sort to [a, b, c]; c is found at index
          	// 2 and moved, giving "c,a,b".
          	if (addtionalTagIndex > 0) {
          		tagNames.remove(addtionalTagIndex); 
          		sb.append(additionalTagName).append(',');        		
          	}        		
        	
          	for(String tagName : tagNames) {
    			sb.append(tagName).append(',');
    		}
    		
    		if (sb.length() > 0) {
    			// Every name is followed by a comma, so the last comma is cut off.
    			sb.setLength(sb.length() - 1);
    		}

            mTextViewTag.setText(CommonUtils.urlSpannedString(sb, null));
            mTextViewTag.setHint(R.string.F49);
        } else {
            mTextViewTag.setText("-");   
            mTextViewTag.setHint(null);
        }

        // コメントを設定
        mTextViewSummary.setText(CommonUtils.urlSpannedString(mSummary, null));
        // 登録先を設定
        mTextViewDirectory.setText(
                CommonUtils.urlSpannedString(
                        MyPocketUtils.decodeBackslashPath(mFolderName), null));
        // Place is derived only when both coordinates are set. Any updateFields call, even one
        // caused by a filename change, formats them again and restarts reverse geocoding.
        if (mLongitude != null && mLatitude != null) {
            // ShareDiskには位置情報はない
            if (! isShareDisk()) {
                try {
                    double latitude = Double.parseDouble(mLatitude);
                    double longitude = Double.parseDouble(mLongitude);
                    mPlaceText = CommonUtils.formatLatitude(this, latitude)
                        + ", " + CommonUtils.formatLongitude(this, longitude);
                    mTextViewPlace.setText(
                            CommonUtils.urlSpannedString(mPlaceText, null));

                    // 逆ジオ処理を実行
                    if (mReverseGeocodingTask != null) {
                        // The older lookup is cancelled so that its result cannot overwrite the
                        // place for newer coordinates.
                        mReverseGeocodingTask.cancel(true);
                    }
                    try {
                        mReverseGeocodingTask = new ReverseGeocodingTask(latitude, longitude);
                        mReverseGeocodingTask.execute();
                    } catch (Throwable t) {
                        ;
                    }
                } catch (NumberFormatException e) {
                    // Coordinates that do not parse leave the place text as it was set above.
                    ;
                }
            }
        }
        
    	// This runs after every field has been filled, so for a ShareDisk it overrides the tag,
    	// share, public, place and date values with "-" and disables those fields.
    	if(isShareDisk()){
            mTextViewTag.setText("-");
            mTextViewShare.setText("-");
            mTextViewPublic.setText("-");
            mTextViewPlace.setText("-");
            mTextViewDate.setText("-");
            mTextViewTag.setOnClickListener(null);
            mTextViewShare.setOnClickListener(null);
            mTextViewPublic.setOnClickListener(null);
            mTextViewPlace.setOnClickListener(null);
            mTextViewDate.setOnClickListener(null);
            mPublicSetting.setVisibility(View.INVISIBLE);
        } else {
	        mTextViewShare.setText("");
	        mTextViewPublic.setText("");
	        mTextViewTag.setOnClickListener(this);
	        mTextViewShare.setOnClickListener(this);
	        mTextViewPublic.setOnClickListener(this);
	        mTextViewPlace.setOnClickListener(this);
	        // Outside a ShareDisk the date stays editable only for images and videos, as in
	        // onCreate.
	        if (mFileType == 1 
	                || mFileType == 2) {
	            mTextViewDate.setOnClickListener(this);
	        } else {
	            mTextViewDate.setOnClickListener(null);
	        }
             
	        mPublicSetting.setVisibility(View.VISIBLE);
	        
	        if (mShareIntent != null) {
	            // The display uses the group names from the result, while mShareOption keeps the
	            // group ids.
	            String[] names = mShareIntent.getStringArrayExtra("share_setting_group_names");
	            mTextViewShare.setText(CommonUtils.urlSpannedString(arrayToString(names), null));
	        }
	        
	        if (mPublicIntent != null) {
	            // The SNS value from the last public result picks the icons placed into
	            // mPublicSetting.
	            int sns = mPublicIntent.getIntExtra("public_setting_sns", 0);
	            DetailInfo.setSnsImage(sns, mPublicSetting);
	        } else {
	            // Without a public result, the icon row is emptied.
	            mPublicSetting.removeAllViews();
	        }
        }
    }
    
    /**
     * ShareDiskの判定
     * @return ShareDiskの場合はtrue
     */
    private boolean isShareDisk() {
        // Only group "0" counts as non-ShareDisk. mGroupId must not be null here, which is why
        // onCreate gives it the value "0" before the first updateFields.
        if (mGroupId.equals("0")) {
            return false;
        } else {
        	return true;
        }
    }

    /**
     * タグリストを取得するタスク
     * 取得後はUI更新を行う
     */
    private class GetTagInfoListTask extends AsyncTask<Void, Void, EntryList> {

        @Override
        protected EntryList doInBackground(Void... params) {
            // Runs on a worker thread against the service. Both places that start this task do so
            // only after mMyPocketService has been set.
            return mMyPocketService.getTagInfoList();
        }

        @Override
        protected void onPostExecute(EntryList result) {
            // The result is applied even when its status is an error, so updateFields can show
            // "-", and the error handling below runs on top of it.
            if (! isCancelled()) {
                mTagList = result;

                updateFields();
                if (result.getStatus() != 1) {
                    boolean isFromCamera = 
                        getIntent().getBooleanExtra(
                                "from_camera", false);
                    Intent restartIntent = null;
                    if (isFromCamera) {
                        // For camera uploads, the error handler gets this activity's own intent
                        // with its action replaced, so that it can start the flow again.
                        restartIntent = getIntent();
                        restartIntent.setAction("jp.co.ralsanor.mypocket.tablet.upload.CAMERA");
                    }
                    CommonUtils.errorHandle(UploadInfoConfirm.this, result, false, restartIntent);
                }
            }
        }
    };



    /**
     * 逆ジオ実行処理
     * 取得後はUI更新を行う
     */
    private class ReverseGeocodingTask extends AsyncTask<Void, Void, String> {

        private double mLatitude;
        private double mLongitude;

        ReverseGeocodingTask(final double latitude, final double longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread with the coordinates copied at construction, so later changes
            // to the activity's fields do not affect this lookup.
            return CommonUtils.reverseGeocoding(UploadInfoConfirm.this, mLatitude, mLongitude);
        }
        
        @Override
        protected void onPostExecute(String placeText) {
            // A null result keeps the formatted coordinates that updateFields already showed.
            if (placeText != null) {
                mPlaceText = placeText;
                 if (mPlaceText != null) {
                     mTextViewPlace.setText(CommonUtils.urlSpannedString(mPlaceText, null));
                 }
            }
        }
    };

    /**
     * サムネイルを取得するタスク
     * 取得完了後はUI更新を行う
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, FileInfo> {

        @Override
        protected FileInfo doInBackground(Void... params) {
            try {
                // The thumbnail is requested with the file's scheme, id, name, kind, local file
                // and date. Any exception is logged and treated as no thumbnail.
                FileInfo fileInfo = mFileManager
                        .getThumbnail(mFileScheme, mFileId, mFileName, mFileKind, 
                                new File(mPath), mDate);

                // A FileInfo with any status other than 1 is discarded, so the placeholder is
                // shown.
                if (fileInfo.getStatus() == 1) {
                    return fileInfo;
                }
            } catch (Exception e) {
                DebugUtil.LOG.w(e, TAG);
            }

            return null;
        }

        @Override
        protected void onPostExecute(FileInfo fileInfo) {
            Bitmap bitmap = null;
            if (fileInfo != null) {
                bitmap = fileInfo.getBitmap();
            }
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            } else {
                // The placeholder also fixes the view at THUMBNAIL_SIZE by THUMBNAIL_SIZE, while a
                // real bitmap keeps the layout's own size.
                mImageView.setImageResource(R.drawable.thumbnail_noimage);
                mImageView.setLayoutParams(
                        new LinearLayout.LayoutParams(THUMBNAIL_SIZE, THUMBNAIL_SIZE));
            }
        }

    }

    /**
     * アクションログを送信
     * 登録ボタン押下時に送信
     * @param decoLogData
     */
    private void sendDecoLog(DecoLogData decoLogData) {
        // ファイル名を取得
        Bundle extras = getIntent().getExtras();
        // The logged file name comes from the "filename" extra, and the file kind is derived from
        // that name.
        String fileName = extras.getString("filename");
        
        // ActLogData生成
        ActionLogData actionLogData = new ActionLogData();
        actionLogData.setActDate(ActionLogUtil.getActDate());
        // Every deco field below is copied one to one from the DecoLogData.
        actionLogData.setActId(6);
        actionLogData.setFileName(fileName);
        actionLogData.setFileKind(ActionLogUtil.getFileKind(fileName));
        actionLogData.setDecoEffect(decoLogData.getDecoEffect());
        actionLogData.setDecoFrame(decoLogData.getDecoFrame());
        actionLogData.setDecoStamp(decoLogData.getDecoStamp());
        actionLogData.setDecoKey(decoLogData.getDecoKey());
        actionLogData.setDecoPen(decoLogData.getDecoPen());
        actionLogData.setDecoRotate(decoLogData.getDecoRotate());
        actionLogData.setDecoFaceMiniface(decoLogData.getDecoFaceMiniface());
        actionLogData.setDecoFaceBigeye(decoLogData.getDecoFaceBigeye());
        actionLogData.setDecoFaceWhite(decoLogData.getDecoFaceWhite());
        actionLogData.setDecoFaceBignose(decoLogData.getDecoFaceBignose());
        actionLogData.setDecoFaceEyelash(decoLogData.getDecoFaceEyelash());
        actionLogData.setDecoTrim(decoLogData.getDecoTrim());
        
        // The entry is queued first and then sent right away, before the upload starts.
        ActionLogManager.getInstance().addActionLog(actionLogData);
        ActionLogManager.getInstance().sendActionLog();
    }
}
