/*
 * Shows stored files full screen: either one file named by the intent, or a list fetched page by
 * page from the bound service and flipped through with three rotating image views. Binding the
 * service in onCreate leads to the first getPhoto, which queues a PhotoLoad on the async loader.
 * The loader's fetch step resolves an entry through getEntry and downloads the preview, and its
 * result step sets the index, title, arrows and action buttons. The page and favorite caches,
 * mImageIndex and mImageCount are shared by the loader and the delete, favorite, share, download,
 * edit and publish tasks. A small state machine switches the menus, and handler timers hide the
 * controls.
 */
package jp.co.ralsanor.mypocket.tablet.preview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalravik.app.deco.actionlog.DecoLogData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.FaceImageViewScalable;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.home.PrintService;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.FileManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoManager;
import jp.co.ralsanor.mypocket.tablet.lib.TagInfo;
import jp.co.ralsanor.mypocket.tablet.lib.UriList;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;
import jp.co.ralsanor.mypocket.tablet.search.DetailInfo;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalGroupList;
import jp.co.ralsanor.mypocket.tablet.share.photo.PublicSetting;
import jp.co.ralsanor.mypocket.tablet.share.photo.ShareSetting;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfoConfirm;

/**
 * Besides its own UI, the activity receives clicks from every action menu button and is told when
 * a face estimation task started from the centre view finishes or is cancelled.
 */
public class PhotoPreview extends RootActivity implements View.OnClickListener,
        FaceImageViewScalable.GetEstimateFaceTaskListener {

    private static final String TAG = "PhotoPreview";
    /**
     * Milliseconds the controls stay visible after the last interaction before
     * RunnableControlsFadeOut runs; every controlFadeIn call restarts this countdown.
     */
    private static final int CONTROLS_VIEW_TIME = 5000;
    /**
     * Fully opaque alpha for the header background. With an action bar, the layout header gets
     * alpha 0 instead, so only the action bar's own background shows.
     */
    private static final int HEADER_ALPHA = 255;
    /**
     * Which panel of the action area is shown. onBackPressed steps from SHARE, PRINT or FACE back
     * to MAIN and from MAIN to CONTROL, and only from CONTROL does back leave the activity.
     */
    private static final int SHOW_MENU_STATE_CONTROL = 0;
    private static final int SHOW_MENU_STATE_MAIN = 1;
    private static final int SHOW_MENU_STATE_SHARE = 2;
    private static final int SHOW_MENU_STATE_PRINT = 3;
    private static final int SHOW_MENU_STATE_FACE = 4;
    /**
     * Extra keys the photo editor is launched with in getPhotoEditIntent; both carry Uri values
     * rather than strings.
     */
    public static final String EXTERNAL_INTENT_EXTRA_INPUT_IMAGE_PATH = "InputImagePath";
    public static final String EXTERNAL_INTENT_EXTRA_OUTPUT_IMAGE_PATH = "OutputImagePath";
    public static final int EXTERNAL_IMAGE_EDIT_UI_REQUEST_CODE = 10;
    /**
     * Result codes the photo editor may return. getResultMessage maps each to a dialog message,
     * and CANCEL maps to no message, so no dialog appears.
     */
    public static final int PHOTO_EDIT_CANCEL = -2147483647;
    public static final int PHOTO_EDIT_INPUT_ERROR = -2147483646;
    public static final int PHOTO_EDIT_READ_ERROR = -2147483644;
    public static final int PHOTO_EDIT_SIZE_ERROR = -2147483640;
    public static final int PHOTO_EDIT_FORMAT_ERROR = -2147483632;
    public static final int PHOTO_EDIT_OUTPUT_ERROR = -2147483616;
    public static final int PHOTO_EDIT_SAVE_ERROR = -2147483584;
    public static final int PHOTO_EDIT_RESOURCE_ERROR = -2147483520;
    public static final int PHOTO_EDIT_MEMORY_ERROR = -2147483392;
    public static final int PHOTO_EDIT_ERROR = -2147483136;

    /**
     * Custom drawable state set on the shared no-image icon when a load yields no drawable.
     */
    private static final int STATE_NO_IMAGE = 99999;
    /**
     * Indices into mImageView that are deliberately not constants: goNextImage and goPrevImage
     * rotate them so VIEW_POS always names the view the flipper currently shows. Starting from
     * VIEW 0, NEXT 1, PREV 2, one step forward gives VIEW 1, NEXT 2, PREV 0.
     */
    private int VIEW_POS = 0;
    private int NEXT_POS = 1;
    private int PREV_POS = 2;

    /**
     * Entry picked for deletion. onClick sets it, and it is cleared when DeleteTask finishes or
     * the confirm dialog is declined.
     */
    private EntryList.Entry mTaskPhoto;
    /**
     * Request code for PublicSetting; a RESULT_OK answer opens the detail screen through
     * startInfo.
     */
    private static final int REQUEST_PUBLIC = 10001;
    /**
     * Request codes for the mail composer and the online print screen; onActivityResult has no
     * branch for them and passes them on to the superclass.
     */
    private final int REQUEST_SHARE = 6;
    private final int REQUEST_PRINT = 7;
    /**
     * File ID and modified date used in single mode, where the loader fetches only this file.
     * mModified stays null when the intent has no nonzero modified time, and then the single-mode
     * fetch returns nothing.
     */
    private String mSingleFileId;
    private Date mModified;
    /**
     * Total number of entries. It is seeded from the intent and replaced by the list count each
     * time getEntry fetches a page successfully.
     */
    private int mImageCount;
    /**
     * Page size for paging: with a limit of 100, index 250 lives on page 3 at offset 50.
     */
    private int mLimit;
    /**
     * Absolute index of the shown entry across all pages. Navigation, deletion, the loader's
     * result step and downloadImage all update it.
     */
    private int mImageIndex;
    private RunnableControlsFadeOut mFadeout;
    private RunnableControlsInvisible mInvisible;
    /**
     * True from getPhoto until the loader delivers the centre image; while it is set,
     * checkItemSelected disables every action button except direct print.
     */
    private boolean mLoadingPhoto = false;
    /**
     * True while the centre view shows the no-photo placeholder after running past the first or
     * last entry or after a failed page fetch. Navigation then reloads mImageIndex instead of
     * stepping from it.
     */
    private boolean mLastPhoto = false;
    /**
     * Output URI handed to the editor, kept so onActivityResult can delete its file when the
     * editor reports a failure.
     */
    private Uri mOutputUri;
    private FileManager mFileManager;
    private Button mPrevButton;
    private Button mNextButton;
    private ProgressBar mProgressbar;
    private ViewFlipper mFlipper;
    private TextView mTextViewNoPhoto;
    private TextView mTextViewTitle;
    /**
     * False until the first onResume; every later resume clears the face boxes cached on the
     * centre view.
     */
    private Boolean mFromBack;
    private PhotoManager mPhotoManager;
    /**
     * Multiple mode pages through a list with the flipper and arrows. Single mode, forced when the
     * intent has no file_index, shows only mSingleFileId.
     */
    private boolean mPreviewMultipleMode;
    /**
     * Set for photo albums unless the search flag is the one excluded in getIntent. In photo mode
     * the index steps directly and neighbours are preloaded; otherwise the loader walks past
     * entries getEntry rejects.
     */
    private boolean mPhotoMode = false;
    private boolean mIsRootFolder = false;
    private boolean mIsPhotoFolder = false;
    /**
     * True while mImageCount is only a guess taken from the intent. getPhoto hides both arrows
     * while it is set, and getEntry clears it on the first successful page fetch.
     */
    private boolean mUnknownCount = false;
    private int mFileKind;
    private int mShowMenuState;
    /**
     * Fetched pages keyed by 1-based page number. Access is guarded by its own lock because the
     * loader and the AsyncTasks read, fill and clear it.
     */
    private HashMap<Integer, EntryList> mEntryLists = new HashMap<Integer, EntryList>();
    /**
     * Favorite flag per file ID as last known. It is cleared when the favorite tag ID changes and
     * after a delete.
     */
    private HashMap<String, Boolean> mFavorite = new HashMap<String, Boolean>();
    /**
     * Three image views for previous, current and next, indexed through the rotating position
     * fields; only the current slot is filled in single mode.
     */
    private ImageViewTouch[] mImageView;
    /**
     * Tag ID of the favorite tag, resolved lazily by getEntry or AddFavoriteTask. AddFavoriteTask
     * does nothing while it is null.
     */
    private String mTagId;

    /**
     * True when a printer name or address is saved in the user's preferences; checkItemSelected
     * enables direct print only then.
     */
    private boolean isPrinter;

    private RelativeLayout mControls;
    private RelativeLayout mContent;
    private RelativeLayout mHeader;

    /**
     * Runs the controls timers and posts UI updates such as error dialogs and star icons from
     * background work.
     */
    private Handler mHandler = new Handler();

    private String mGroupId;
    /**
     * Group name shown before the breadcrumbs in the delete dialog. getIntent stores it with a
     * trailing slash, or as an empty string when absent.
     */
    private String mPankzGroup;
    /**
     * Set in landscape, where the controls are hidden and controlFadeIn does nothing.
     */
    private boolean mIsLandscape = false;

    /**
     * Click handler for the arrow buttons, which onCreate attaches only in multiple mode.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.button_prev:
                goPrevImage();
                break;
            case R.id.button_next:
                goNextImage();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before the content view is set; requesting it
        // afterwards is not allowed by the window.
        if (isActionBarSet()) {
            this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState);
        // The return value tells whether the header sits in the action bar, and that decides below
        // where the header and title views are looked up.
        boolean isActionBar = setContentView(R.layout.photo_preview,
                R.id.framelayout_header);

        // Extras are read first because mPreviewMultipleMode, mImageIndex and mGroupId steer the
        // rest of setup. getIntent(Intent) also hides the favorites button, so it has to run after
        // setContentView.
        Intent intent = getIntent();
        if (intent != null) {
            getIntent(intent);
        }

        mControls = (RelativeLayout) findViewById(R.id.controls);
        mContent = (RelativeLayout) findViewById(R.id.content);
        mProgressbar = (ProgressBar) findViewById(R.id.progressbar_sync);
        mFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mTextViewNoPhoto = (TextView) findViewById(R.id.textview_nophoto);
        mTextViewNoPhoto.setVisibility(View.GONE);
        // Lets the first onResume after creation only flip this flag, so face boxes are not
        // cleared on the initial resume.
        mFromBack = false;

        // Tapping the star keeps the controls up and toggles the favorite tag in the background.
        findViewById(R.id.add_favorites_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        controlFadeIn();
                        new AddFavoriteTask().execute();
                    }
                });
        Drawable backgroundDrawable = getResources().getDrawable(
                R.drawable.bg_header);
        // With an action bar, the bar gets the opaque header background and the layout header
        // drawable is made fully transparent; without one, the layout header is drawn opaque.
        if (isActionBar) {
            mHeader = (RelativeLayout) getUiComponentFromActionBar(R.id.framelayout_header);
            mTextViewTitle = (TextView) mHeader
                    .findViewById(R.id.textview_title);
            mPrevButton = (Button) findViewById(R.id.button_prev);
            mNextButton = (Button) findViewById(R.id.button_next);

            Drawable actionbarBackground = getResources().getDrawable(
                    R.drawable.bg_header);
            actionbarBackground.setAlpha(HEADER_ALPHA);
            setActionBarBackground(actionbarBackground);

            backgroundDrawable.setAlpha(0);
        } else {
            mHeader = (RelativeLayout) findViewById(R.id.framelayout_header);
            mTextViewTitle = (TextView) findViewById(R.id.textview_title);
            mPrevButton = (Button) findViewById(R.id.button_prev);
            mNextButton = (Button) findViewById(R.id.button_next);
            backgroundDrawable.setAlpha(HEADER_ALPHA);
        }
        mHeader.setBackgroundDrawable(backgroundDrawable);
        // Slots for all three positions are allocated even in single mode, where only the current
        // one is filled. goNextImage and goPrevImage test the PREV slot for null so they stay
        // inert there.
        mImageView = new ImageViewTouch[3];
        mImageView[VIEW_POS] = (ImageViewTouch) findViewById(R.id.imageview_picture);
        mImageView[VIEW_POS]
                .setOnClickListener(new ImageViewTouch.OnClickListener() {
                    public void onClick(View v) {
                        controlFadeIn();
                    }
                });
        // Face box taps and face list dismissal open the person grouping screen. downloadImage
        // attaches the same listeners to other views when those become current.
        mImageView[VIEW_POS]
                .setFaceBoxClickListener(mfbcListener);
        mImageView[VIEW_POS]
                .setOnDismissListener(odListener);

        mFadeout = new RunnableControlsFadeOut();
        mInvisible = new RunnableControlsInvisible();

        // Fadeoutをセット
        mHandler.removeCallbacks(mFadeout);
        // Starts the first auto-hide countdown; removing callbacks first keeps at most one pending
        // fade.
        mHandler.postDelayed(mFadeout, CONTROLS_VIEW_TIME);

        // Single mode shows no title or arrows, so the header or action bar is hidden entirely.
        if (!mPreviewMultipleMode) {
            if (isActionBarSet()) {
                hideActionBar();
            } else {
                mHeader.setVisibility(View.GONE);
            }
        } else {
            // Shows the index from the intent until the loader reports the real one.
            setTitle(mImageIndex, false);
        }
        if (mPreviewMultipleMode) {
            // Arrows start hidden; getPhoto and the loader's result step reveal them once the
            // index and count are known.
            mPrevButton.setVisibility(View.INVISIBLE);
            mNextButton.setVisibility(View.INVISIBLE);
            mPrevButton.setOnClickListener(mOnClickListener);
            mNextButton.setOnClickListener(mOnClickListener);
            // Touches on the content area are fed to a gesture detector through this listener.
            MyTouchListener onTouch = new MyTouchListener();

            mContent.setOnTouchListener(onTouch);
            mContent.setOnClickListener(new RelativeLayout.OnClickListener() {
                public void onClick(View v) {
                    controlFadeIn();
                }
            });

            // Neighbour views are looked up only in multiple mode, leaving those slots null in
            // single mode.
            mImageView[PREV_POS] = (ImageViewTouch) findViewById(R.id.imageview_prev);
            mImageView[NEXT_POS] = (ImageViewTouch) findViewById(R.id.imageview_next);
        } else {
            mPrevButton.setVisibility(View.GONE);
            mNextButton.setVisibility(View.GONE);
        }
        // Printer settings live in preferences named after the user ID. The printer counts as set
        // when either the name or the address is non-empty.
        SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(),
                MODE_PRIVATE);

        String printername = sp.getString("PRINT_NAME", "");
        String sprinteradress = sp.getString("PRINT_ADDRESS", "");

        if (printername.equals("") && sprinteradress.equals("")) {
            isPrinter = false;
        } else {
            isPrinter = true;
        }
        mNoImageIcon = getResources().getDrawable(R.drawable.thumbnail_noimage);
        // Nothing is loaded until the service connects: onMyPocketServiceConnected sets the
        // managers and calls getPhoto for mImageIndex.
        mServiceConnection = new MyServiceConnection();
        bindService(new Intent(this, MyPocketService.class),
                mServiceConnection, BIND_AUTO_CREATE);

        if (isActionBarSet()) {
            setActionBarOnClickListener(R.id.button_menu, this);
        } else {
            findViewById(R.id.button_menu).setOnClickListener(this);
        }
        // Builds the action menu and shows the control panel. In multiple mode the action buttons
        // start disabled, because getEntry cannot fetch an entry before the service is bound.
        initActionButton();
    }
    
    /**
     * The menu layout must be inflated before showControl, which toggles panels inside it.
     */
    private void initActionButton(){
        setActionButton();
        showControl();
    }
    /**
     * Replaces whatever sits in the action button container with the preview menu layout and
     * routes every menu button to this activity's onClick.
     */
    private void setActionButton(){
        
        // アクションボタンをSubmenuの物に
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativelayout_action_button);
        
        LinearLayout action_button = (LinearLayout)getLayoutInflater().inflate(R.layout.preview_action_menu, null);
        layout.invalidate();
        layout.removeAllViews();
        layout.addView(action_button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        
        findViewById(R.id.button_share_menu).setOnClickListener(this);
        findViewById(R.id.button_send).setOnClickListener(this);
        findViewById(R.id.button_delete).setOnClickListener(this);
        findViewById(R.id.button_detail).setOnClickListener(this);
        findViewById(R.id.button_download).setOnClickListener(this);
        findViewById(R.id.button_photo_share).setOnClickListener(this);
        findViewById(R.id.button_photo_public).setOnClickListener(this);
        findViewById(R.id.button_edit).setOnClickListener(this);
        findViewById(R.id.button_print_menu).setOnClickListener(this);
        findViewById(R.id.button_print).setOnClickListener(this);
        findViewById(R.id.button_online_print).setOnClickListener(this);
        findViewById(R.id.button_face_menu).setOnClickListener(this);
        findViewById(R.id.button_face_detect).setOnClickListener(this);
        findViewById(R.id.button_smiling).setOnClickListener(this);
        findViewById(R.id.button_babyface).setOnClickListener(this);
        findViewById(R.id.button_line).setOnClickListener(this);
    }
    private void updateActionButton(){
        checkItemSelected();
    }    

    /**
     * 表示中の画像に応じてアクションボタンの有効/無効を切り替える
     */
    public void checkItemSelected() {
        EntryList.Entry entry = null;
        if (mPreviewMultipleMode == true) {
            if (!mLoadingPhoto && getEntry() != null && mLastPhoto == false) {
                entry = getEntry();
                findViewById(R.id.button_detail).setEnabled(true);
                findViewById(R.id.button_send).setEnabled(true);
                findViewById(R.id.button_delete).setEnabled(true);
                findViewById(R.id.button_download).setEnabled(true);
                findViewById(R.id.button_photo_share).setEnabled(true);
                findViewById(R.id.button_photo_public).setEnabled(true);
                findViewById(R.id.button_share_menu).setEnabled(true);
                findViewById(R.id.button_edit).setEnabled(true);
                findViewById(R.id.button_print_menu).setEnabled(true);
                findViewById(R.id.button_print).setEnabled(true);
                findViewById(R.id.button_online_print).setEnabled(true);
                findViewById(R.id.button_face_menu).setEnabled(true);
                findViewById(R.id.button_face_detect).setEnabled(true);
                findViewById(R.id.button_smiling).setEnabled(true);
                findViewById(R.id.button_babyface).setEnabled(true);
                findViewById(R.id.button_line).setEnabled(true);

            } else {
                findViewById(R.id.button_detail).setEnabled(false);
                findViewById(R.id.button_send).setEnabled(false);
                findViewById(R.id.button_delete).setEnabled(false);
                findViewById(R.id.button_download).setEnabled(false);
                findViewById(R.id.button_photo_share).setEnabled(false);
                findViewById(R.id.button_photo_public).setEnabled(false);
                findViewById(R.id.button_share_menu).setEnabled(false);
                findViewById(R.id.button_edit).setEnabled(false);
                findViewById(R.id.button_print_menu).setEnabled(false);
                findViewById(R.id.button_print).setEnabled(false);
                findViewById(R.id.button_online_print).setEnabled(false);
                findViewById(R.id.button_face_menu).setEnabled(false);
                findViewById(R.id.button_face_detect).setEnabled(false);
                findViewById(R.id.button_smiling).setEnabled(false);
                findViewById(R.id.button_babyface).setEnabled(false);
                findViewById(R.id.button_line).setEnabled(false);
            }
            // Applied after the blanket enable or disable, so direct print follows isPrinter
            // regardless of the loading state above.
            if (isPrinter) {
                findViewById(R.id.button_print).setEnabled(true);
            } else {
                findViewById(R.id.button_print).setEnabled(false);
            }
            // A group ID other than "0" means a shared group. There, send, share, publish, online
            // print and all face actions are disabled whatever the flags say; delete is disabled
            // only for a read-only group the user does not own.
            if (!mGroupId.equals("0")) {
                boolean mysharegroup = this.getIntent().getBooleanExtra("my_sharegroup", false);
                boolean readonly = this.getIntent().getBooleanExtra("read_only_sharegroup", false);
                if (!mysharegroup && readonly) {
                    findViewById(R.id.button_delete).setEnabled(false);
                }
                    findViewById(R.id.button_send).setEnabled(false);
                    findViewById(R.id.button_photo_share).setEnabled(false);
                    findViewById(R.id.button_photo_public).setEnabled(false);
                    findViewById(R.id.button_share_menu).setEnabled(false);
                    findViewById(R.id.button_online_print).setEnabled(false);
                    findViewById(R.id.button_face_menu).setEnabled(false);
                    findViewById(R.id.button_face_detect).setEnabled(false);
                    findViewById(R.id.button_smiling).setEnabled(false);
                    findViewById(R.id.button_babyface).setEnabled(false);
                    findViewById(R.id.button_line).setEnabled(false);
            }

            // A non-photo file loses the photo-only actions, while send, delete, download and edit
            // keep the state set above.
            if (entry != null && !MyPocketUtils.isPhotoImage(entry.getFileName())) {
                findViewById(R.id.button_photo_share).setEnabled(false);
                findViewById(R.id.button_photo_public).setEnabled(false);
                findViewById(R.id.button_print).setEnabled(false);
                findViewById(R.id.button_face_menu).setEnabled(false);
                findViewById(R.id.button_face_detect).setEnabled(false);
                findViewById(R.id.button_smiling).setEnabled(false);
                findViewById(R.id.button_babyface).setEnabled(false);
            }
        }
    }

    /**
     * Each show method hides the other panels, records the state for onBackPressed, refreshes the
     * buttons and restarts the fade timer.
     */
    protected void showControl() {
        findViewById(R.id.button_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.relativelayout_preview_control).setVisibility(View.VISIBLE);
        findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_share).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_print).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_face).setVisibility(View.GONE);
        mShowMenuState = SHOW_MENU_STATE_CONTROL;
        updateActionButton();
        controlFadeIn();
    }
    
    protected void showMainMenu() {
        findViewById(R.id.button_menu).setVisibility(View.GONE);
        findViewById(R.id.relativelayout_preview_control).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.VISIBLE);
        findViewById(R.id.linearlayout_action_menu_share).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_print).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_face).setVisibility(View.GONE);
        mShowMenuState = SHOW_MENU_STATE_MAIN;
        updateActionButton();
        controlFadeIn();
    }
    
    protected void showShareMenu() {
        findViewById(R.id.button_menu).setVisibility(View.GONE);
        findViewById(R.id.relativelayout_preview_control).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_share).setVisibility(View.VISIBLE);
        findViewById(R.id.linearlayout_action_menu_print).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_face).setVisibility(View.GONE);
        mShowMenuState = SHOW_MENU_STATE_SHARE;
        updateActionButton();
        controlFadeIn();
    }

    protected void showPrintMenu() {
        findViewById(R.id.button_menu).setVisibility(View.GONE);
        findViewById(R.id.relativelayout_preview_control).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_share).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_print).setVisibility(View.VISIBLE);
        findViewById(R.id.linearlayout_action_menu_face).setVisibility(View.GONE);
        mShowMenuState = SHOW_MENU_STATE_PRINT;
        updateActionButton();
        controlFadeIn();
    }

    protected void showFaceMenu() {
        findViewById(R.id.button_menu).setVisibility(View.GONE);
        findViewById(R.id.relativelayout_preview_control).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_share).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_print).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_face).setVisibility(View.VISIBLE);
        mShowMenuState = SHOW_MENU_STATE_FACE;
        updateActionButton();
        controlFadeIn();
    }
	@Override
    public void onBackPressed() {
        switch(mShowMenuState){
        case SHOW_MENU_STATE_MAIN:
            showControl();
            break;
        case SHOW_MENU_STATE_SHARE:
            showMainMenu();
            break;
        case SHOW_MENU_STATE_PRINT:
            showMainMenu();
            break;
        case SHOW_MENU_STATE_FACE:
            showMainMenu();
            break;
        default:
            super.onBackPressed();
            break;
        }
    }

    /**
     * Copies launch extras into fields. A missing file_index (-1) forces single mode. Outside
     * photo mode the real count is unknown, so it is guessed as index plus one, and index 7 gives
     * a count of 8; mUnknownCount then hides the arrows until getEntry reads a page count. An
     * absent group ID becomes "0", which checkItemSelected treats as not shared.
     */
    private void getIntent(Intent intent) {
        mImageCount = intent.getIntExtra("count", 0);
        mLimit = intent.getIntExtra("limit", 100);
        mImageIndex = intent.getIntExtra("file_index", -1);
        mPreviewMultipleMode = intent.getBooleanExtra("preview_multiple", true);
        if(mImageIndex == -1){
            mPreviewMultipleMode = false;
        }
        // 一つ前の画面の検索条件
        mSearchFlag = intent.getStringExtra("search_flag");
        mSearchKey = intent.getStringExtra("search_key");
        mSingleFileId = intent.getStringExtra("file_id");
        mFileKind = intent.getIntExtra("file_kind", 0);
        mIsRootFolder = intent.getBooleanExtra("is_root", false);
        mIsPhotoFolder = intent.getBooleanExtra("is_photo_album", false);
        mSearchFileName = intent.getStringExtra("search_file_name");

        // Photo mode needs a photo album outside the excluded search flag; every other case starts
        // with a guessed count.
        if (mIsPhotoFolder && !mSearchFlag.equals("90006")) {
            mPhotoMode = true;
        } else {
            mUnknownCount = true;
            mImageCount = mImageIndex + 1;
        }
        // A zero modified time counts as absent and leaves mModified null.
        long modified = intent.getLongExtra("file_modified", 0);
        if (modified != 0) {
            mModified = new Date(modified);
        }

        // 共有グループID
        mGroupId = intent.getStringExtra("sharegroup_id");
        if (mGroupId == null) {
            mGroupId = "0";
        }
        mPankzGroup = intent.getStringExtra("group_name");
        if (mPankzGroup  == null) {
            mPankzGroup  = "";
        } else {
            mPankzGroup  = mPankzGroup  + "/";
        }
        // The launching screen can hide the star button with show_favorite.
        if (intent.getBooleanExtra("show_favorite", false)) {
            findViewById(R.id.add_favorites_button).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {

        if (mGetEstimateFaceTask != null) {
            mGetEstimateFaceTask.cancel(true);
            mGetEstimateFaceTask = null;
        }

        mImageLoader.cancelLoadImage();
        mImageLoader.clearImageCache();

        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Face boxes found before leaving the screen would still be drawn, so they are reset on
        // each return.
        if(mFromBack){
            mImageView[VIEW_POS].setFaceList(null, null); // 画面間を戻った時に顔情報がキャッシュされているのでリセットする
        } else {
            mFromBack = true;
        }
    }

    /**
     * Opens the detail screen for the current entry and then finishes this preview. The original
     * extras are overlaid with the current index, count and search state, so the detail screen can
     * page the same list. getEntry must return an entry here.
     */
    private void startInfo() {
        Intent intent = new Intent(this, DetailInfo.class);
        intent.putExtras(getIntent());
        intent.putExtra("count", mImageCount);
        intent.putExtra("limit", mLimit);
        intent.putExtra("file_index", mImageIndex);
        intent.putExtra("search_flag", mSearchFlag);
        intent.putExtra("search_key", mSearchKey);
        intent.putExtra("file_kind", mFileKind);
        intent.putExtra("file_id", getEntry().getFileId());
        intent.putExtra("show_favorite", getIntent().getBooleanExtra("show_favorite", false));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Deletes the current entry on the server, logs it, drops all caches and moves the index, so
     * the reload in onPostExecute lands on a valid entry.
     */
    private class DeleteTask extends AsyncTask<EntryList.Entry, Void, FileInfo> {
        private String mActDate;

        protected void onPreExecute() {
            // The action time is taken when the task starts, before the network call.
            mActDate = ActionLogUtil.getActDate();
        }

        protected FileInfo doInBackground(EntryList.Entry... params) {
            String fileName = "";
            // Deletes the file of getEntry() at the moment the task runs, not the entry passed to
            // execute.
            FileInfo fileInfo = mFileManager.deleteFile(getEntry()
                    .getFileId(), mGroupId);
            if (fileInfo != null && fileInfo.getStatus() == 1) {
                // This is read before the caches are cleared below, so the name comes from the
                // cached page that still holds the deleted entry.
                EntryList.Entry entry = getEntry(mImageIndex, 0, new jp.co.ralsanor.mypocket.tablet.lib.Result());
                if (entry == null) {
                    fileName = "";
                } else {
                    fileName = entry.getFileName();
                }

                ActionLogData actionLogData = new ActionLogData();
                actionLogData.setActDate(mActDate);
                actionLogData.setActId(5);
                actionLogData.setFileName(fileName);
                actionLogData.setFileKind(ActionLogUtil.getFileKind(fileName));
                ActionLogManager.getInstance().addActionLog(actionLogData);
                ActionLogManager.getInstance().sendActionLog();
            }
            // Every status except 2 clears the loader cache, the pages and the favorite flags, so
            // the next getEntry refetches from the server.
            if (fileInfo != null && fileInfo.getStatus() != 2) {
                mImageLoader.cancelLoadImage();
                mImageLoader.clearImageCache();
                synchronized (mEntryLists) {
                    mEntryLists.clear();
                }
                synchronized (mFavorite) {
                    mFavorite.clear();
                }
            }
            // On success the count shrinks, and if the deleted entry was the last one the index
            // steps back, clamped at 0. Count 5 with index 4 becomes count 4 with index 3. The
            // getEntry call then refills the page cache inside the task.
            if (fileInfo != null && fileInfo.getStatus() == 1) {
                mImageCount--;
                if (mImageIndex == mImageCount) {
                    mImageIndex--;
                    if (mImageIndex < 0) {
                        mImageIndex = 0;
                    }
                }
                getEntry(mImageIndex, -1, null);
            } else if (fileInfo != null) {
                // Status 3 marks every feed expired in the service and refetches the current page.
                if (fileInfo.getStatus() == 3 && mMyPocketService != null) {
                    mMyPocketService.setAllFeedsExpired();
                    getEntry(mImageIndex, -1, null);
                }
            }
            return fileInfo;
        }

        protected void onPostExecute(FileInfo photoInfo) {
            mTaskPhoto = null;
            hideProgress();
            // The caller is told something changed whatever the outcome.
            setResult(RESULT_OK);
            if (photoInfo == null) {
                return;
            }
            if (photoInfo.getStatus() == 1) {
                // All three views are cleared so no stale neighbour image shows before the reload.
                mImageView[VIEW_POS].setImageDrawable(null);
                mImageView[NEXT_POS].setImageDrawable(null);
                mImageView[PREV_POS].setImageDrawable(null);

                // Outside photo mode the reload walks forward past entries getEntry rejects.
                if (mPhotoMode) {
                    getPhoto(mImageIndex, Direction.none);
                } else {
                    getPhoto(mImageIndex, Direction.next);
                }
                CommonUtils.hintPopup(PhotoPreview.this,
                        getString(R.string.H18));
            } else {
                CommonUtils.errorHandle(PhotoPreview.this, photoInfo);
            }
            // For status 3, after errorHandle, the centre view is reloaded if the service reports
            // a login.
            if (photoInfo.getStatus() == 3 && mMyPocketService != null
                    && mMyPocketService.isLogIn()) {
                if (mPhotoMode) {
                    getPhoto(mImageIndex, Direction.none);
                } else {
                    getPhoto(mImageIndex, Direction.next);
                }
            }
        }
    }

    /**
     * Fetches the current entry's file info so the confirm dialog can show its folder breadcrumbs.
     * Confirming starts DeleteTask with the entry passed to execute.
     */
    private class DeleteConfirmTask extends AsyncTask<EntryList.Entry, Void, FileInfo> {

        EntryList.Entry mEntry;
        CommonDialog.ProgressWindow mProgress;

        protected void onPreExecute() {
            mProgress = new CommonDialog.ProgressWindow(PhotoPreview.this);
            mProgress.show();
        }

        @Override
        protected FileInfo doInBackground(EntryList.Entry... params) {
            FileInfo pankzFileInfo = null;
            // Any throwable leaves the result null, and the confirm dialog is still shown without
            // breadcrumbs.
            try {
                mEntry = params[0];
                pankzFileInfo = mFileManager.getFileInfo(getEntry().getFileId(),
                        mGroupId);
            } catch (Throwable th) {
            }
            return pankzFileInfo;
        }

        protected void onPostExecute(FileInfo pankzFileInfo) {
            mProgress.dismiss();
            String breadcrumbs = null;
            if (pankzFileInfo != null) {
                // A failed lookup stops here only when isErrorHandleB says so; otherwise the
                // dialog opens anyway.
                if (pankzFileInfo.getStatus() != 1) {
                    if (CommonUtils.isErrorHandleB(pankzFileInfo)) {
                        CommonUtils.errorHandle(PhotoPreview.this,
                                pankzFileInfo, false);
                        return;
                    }
                }
                breadcrumbs = pankzFileInfo.getBreadcrumbs();
            }

            // 選択した画像の現在のフォルダのパンくずリストを表示
            CommonDialog.DeleteConfirmWindow deleteConfirmWindow = new CommonDialog.DeleteConfirmWindow(
                    PhotoPreview.this, getString(R.string.D04),
                    mPankzGroup + breadcrumbs);
            deleteConfirmWindow
                    .setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
                        // A confirm shows the progress bar and starts DeleteTask; a decline just
                        // forgets the pending entry.
                        public void confirm(Boolean select) {
                            if (select) {
                                showProgress();
                                DeleteTask task = new DeleteTask();
                                task.execute(mEntry);
                            } else {
                                mTaskPhoto = null;
                            }
                        }
                    });
            deleteConfirmWindow.show();
        }
    }

    /**
     * Receives every touch on the content area and passes it to a GestureDetector.
     */
    private class MyTouchListener implements View.OnTouchListener, GestureDetector.OnGestureListener {
        GestureDetector mGestureDetector;

        public MyTouchListener() {
            mGestureDetector = new GestureDetector(this);
        }

        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        public void onLongPress(MotionEvent e) {

        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public void onShowPress(MotionEvent e) {

        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * Returning true claims the whole touch sequence for the content area.
         */
        public boolean onTouch(View v, MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
            controlFadeIn();
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            getIntent(intent);
        }
        getPhoto(mImageIndex, Direction.none);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent result) {
        if (requestCode == REQUEST_PUBLIC && resultCode == RESULT_OK) {
            startInfo();
        } else if (requestCode == EXTERNAL_IMAGE_EDIT_UI_REQUEST_CODE) {
            cleanEditTemporaryFolder();
            switch (resultCode) {
            case 0:
                uploadEditImage(result);
                break;
            default:
                if (mOutputUri != null) {
                    String temproraryPath = new File(mOutputUri.getPath()).getAbsolutePath();
                    UploadInfoConfirm.deleteOriginalFile(true, temproraryPath);
                }
                
                String message = getResultMessage(PhotoPreview.this, resultCode);
                if (message != null) {
                    CommonDialog.ErrorWindow error = new CommonDialog.ErrorWindow(PhotoPreview.this,
                            Integer.toHexString(resultCode), message);
                    error.show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    /**
     * Several codes share messages: input and read errors map to D404, output and save errors to
     * D407, and resource, memory, generic and unknown codes to D403. Only CANCEL gives null.
     */
    public static String getResultMessage(Context context, int result) {
        String message = null;
        switch (result) {
        case PHOTO_EDIT_CANCEL:
            message = null;
            break;
        case PHOTO_EDIT_INPUT_ERROR:
            message = context.getString(R.string.D404);
            break;
        case PHOTO_EDIT_READ_ERROR:
            message = context.getString(R.string.D404);
            break;
        case PHOTO_EDIT_SIZE_ERROR:
            message = context.getString(R.string.D405);
            break;
        case PHOTO_EDIT_FORMAT_ERROR:
            message = context.getString(R.string.D406);
            break;
        case PHOTO_EDIT_OUTPUT_ERROR:
            message = context.getString(R.string.D407);
            break;
        case PHOTO_EDIT_SAVE_ERROR:
            message = context.getString(R.string.D407);
            break;
        case PHOTO_EDIT_RESOURCE_ERROR:
            message = context.getString(R.string.D403);
            break;
        case PHOTO_EDIT_MEMORY_ERROR:
            message = context.getString(R.string.D403);
            break;
        case PHOTO_EDIT_ERROR:
            message = context.getString(R.string.D403);
            break;
        default:
            message = context.getString(R.string.D403);
        }
        return message;
    }

    private void cleanEditTemporaryFolder() {
        MyPocketUtils.cleanTempEditFolder();
    }

    /**
     * Builds the upload confirmation intent for the edited image at the result's data path.
     * Location and taken date come from the image metadata, and a taken date of 0 falls back to
     * the current time. The caller's own extras are copied first, so the fixed keys put after them
     * win. A deco log parcel from the editor is passed along when present.
     */
    public static Intent getUploadConfirmIntent(Activity context, Intent result, int fileKind) {
        Uri output = result.getData();
        String outputPath = output.getPath();
        DebugUtil.LOG.d(TAG, "photo edit output path=" + outputPath);

        File outputFile = new File(outputPath);
        String filePath = outputFile.getAbsolutePath();
        String fileName = outputFile.getName();
        MyPocketUtils.ImageData imageData = MyPocketUtils.getImageDataFromPath(context, outputFile);
        String latitude = imageData.latitude;
        String longitude = imageData.longitude;
        long shotDate = imageData.datetaken;
        if (shotDate == 0) {
            shotDate = System.currentTimeMillis();
        }

        Intent intent = new Intent(context, UploadInfoConfirm.class);
        intent.putExtras(context.getIntent()); // 自分の持っているIntentを詰めこむ
        intent.putExtra("without_confirm", false);
        intent.putExtra("filepath", filePath);
        intent.putExtra("filename", fileName);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("datetime", shotDate);
        intent.putExtra("filekind", 0);
        intent.putExtra("filescheme", "file");
        intent.putExtra("fileid", "");
        intent.putExtra("filetype", 1);

        // デコログ連携の情報がある場合は引き継ぐ
        DecoLogData decoLogData = (DecoLogData)result.getParcelableExtra("deco_log");
        if (decoLogData != null) {
            intent.putExtra("deco_log", decoLogData);
        }
        // UploadInfo終了後、編集前原本ファイルを削除するためのフラグ
        intent.putExtra("delete_original_file", true);
        
       return intent;
    }

    private void uploadEditImage(Intent result) {
        // Upload confirmation starts as a normal activity; its result does not come back here.
        Intent intent = getUploadConfirmIntent(PhotoPreview.this, result, mFileKind);
        startActivity(intent);
    }

    /**
     * Toggles the favorite tag on the current file. The fetch step resolves the favorite tag ID,
     * reads the file's tags, flips membership according to mFavorite and writes the tags back. It
     * returns true when the file became a favorite, false when the tag was removed, and null when
     * nothing happened or a step failed, with errorResult holding the failure.
     */
    private class AddFavoriteTask extends AsyncTask<Void, Void, Boolean> {

        private CommonDialog.ProgressWindow mProgressWindow;
        private String mActDate;
        jp.co.ralsanor.mypocket.tablet.lib.Result errorResult = null;

        @Override
        protected void onPreExecute() {
            mActDate = ActionLogUtil.getActDate();
            // プログレス画面を表示
            mProgressWindow = new CommonDialog.ProgressWindow(getApplicationContext());
            mProgressWindow.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean ret = null;

            String favorites = null;
            // 1.タグ一覧を取得
            EntryList entryList = mMyPocketService.getTagInfoList();
            // 2.お気に入りのtag_idを取得
            // mTagIdが未取得の場合は何もしない
            if (mTagId == null) {

            } else {
                // Status 1 means the tag list arrived; the favorite tag is found by comparing
                // titles with the F128 string.
                if (entryList.getStatus() == 1) {
                    List<EntryList.Entry> list = entryList.getEntryList();
                    for (EntryList.Entry entry : list) {
                        if (entry.getTitle().equals(getString(R.string.F128))) {

                            // お気に入りタグが存在する
                            favorites = entry.getTagId();
                            // A different ID means the stored favorite tag is stale, so the
                            // per-file flags are dropped and the new ID is saved to preferences.
                            if (!mTagId.equals(favorites)) {
                                synchronized (mFavorite) {
                                    mFavorite.clear();
                                }
                                SharedPreferences preferences = CommonUtils.getSharedPreferences(
                                        PhotoPreview.this, CommonUtils.getUserId());
                                CommonUtils.setPreferenceFavoriteTagId(preferences,
                                        favorites);
                            }
                            break;
                        }
                    }
                    // お気に入りタグが存在しない場合は作成
                    if (favorites == null) {
                        synchronized (mFavorite) {
                            mFavorite.clear();
                        }
                        TagInfo tagInfo = mMyPocketService
                                .addTag(getString(R.string.F128));
                        if (tagInfo.getStatus() == 1) {
                            favorites = tagInfo.getTagId();
                        } else {
                            errorResult = tagInfo;
                        }
                        SharedPreferences preferences = CommonUtils.getSharedPreferences(
                                PhotoPreview.this, CommonUtils.getUserId());
                        CommonUtils.setPreferenceFavoriteTagId(preferences, favorites);
                    }

                } else {
                    errorResult = entryList;
                }
                // 保存済みのお気に入りタグIDを使う
                if (favorites == null) {
                    SharedPreferences preferences = CommonUtils.getSharedPreferences(
                            PhotoPreview.this, CommonUtils.getUserId());
                    String tagId = CommonUtils.getPreferenceFavoriteTagId(preferences);
                    if (!tagId.equals("") && tagId.trim().length() > 0) {
                        favorites = tagId;
                    }
                }
            }

            if (favorites != null) {
                // お気に入りのtag_idをセット
                mTagId = favorites;
                ret = false;
                String fileId = PhotoPreview.this.getEntry().getFileId();
                // 3.ファイル詳細を取得
                FileInfo result = mMyPocketService.getFileManager().getFileInfo(fileId);

                if (result.getStatus() == 1) {
                    // 4.お気に入りタグが付与されているかどうかを確認
                    List<String> tagIds = result.getTagIdList();
                    synchronized (mFavorite) {
                        // Adding drops the empty placeholder tag, and removing adds one back when
                        // no tags remain, so a file without tags is sent as a list holding one
                        // empty string.
                        if (!mFavorite.get(fileId)) {
                            if (!tagIds.contains(mTagId)) {
                                tagIds.remove("");
                                tagIds.add(mTagId);
                            }
                            mFavorite.put(fileId, true);
                            ret = true;
                        } else {

                            tagIds.remove(mTagId);
                            if (tagIds.isEmpty()) {
                                tagIds.add("");
                            }
                            mFavorite.put(fileId, false);
                        }
                    }
                    // 5.ファイル詳細をFileManagerから変更
                    FileInfo fileInfo = mMyPocketService.getFileManager().changeFileInfo(
                                    result.getFileId(), result.getFileName(),
                                    result.getShotDate(), result.getLatitude(),
                                    result.getLongitude(), result.getSummary(),
                                    tagIds, result.getSceneIdList(),
                                    result.getFaceIdList());
                    if (fileInfo.getStatus() != 1) {
                        // エラーを通知
                        errorResult = fileInfo;
                        ret = null;
                    } else {
                        // ログの保存
                        ActionLogData actionLogData = new ActionLogData();
                        actionLogData.setActDate(mActDate);
                        actionLogData.setActId(7);
                        actionLogData.setFileName(result.getFileName());
                        actionLogData.setFileKind(ActionLogUtil.getFileKind(result.getFileName()));
                        actionLogData.setFileComment(result.getSummary());
                        actionLogData.setFileTag(ActionLogUtil.getFileTag(result.getTagIdList()));
                        ActionLogManager.getInstance().addActionLog(actionLogData);
                        ActionLogManager.getInstance().sendActionLog();
                    }
                } else {
                    // エラーを通知
                    errorResult = result;
                    ret = null;
                }

            }

            return ret;

        }

        @Override
        protected void onCancelled() {
            // Cancelling is shown as not favorite: the progress closes and the star turns off.
            onPostExecute(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // プログレス画面を閉じる
            mProgressWindow.dismiss();
            // Only an error ends the activity, once its dialog is dismissed. A null result with no
            // recorded error leaves the star as it was.
            if (result == null && errorResult != null) {
                // result == nullでエラー時はエラーメッセージ表示
                CommonUtils.errorHandle(PhotoPreview.this, errorResult, true,
                        new CommonDialog.ErrorWindow.OnDissmissListener() {
                            public void onDissmiss() {
                                finish();
                            }
                        });
            } else if (result != null) {
                if (result) {
                    ((ImageButton) findViewById(R.id.add_favorites_button))
                            .setImageResource(R.drawable.star_on);
                    ((ImageButton) findViewById(R.id.add_favorites_button)).invalidate();
                } else {
                    ((ImageButton) findViewById(R.id.add_favorites_button))
                            .setImageResource(R.drawable.star_off);
                    ((ImageButton) findViewById(R.id.add_favorites_button)).invalidate();
                }
            }
        }

    }

    /**
     * Current entry by mImageIndex. The view position -1 never matches VIEW_POS, so a failed page
     * fetch here shows no error dialog, and the null status means no fetch result is reported.
     */
    EntryList.Entry getEntry() {
        return getEntry(mImageIndex, -1, null);
    }

    private void showProgress() {
        mProgressbar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mProgressbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
            mIsLandscape = true;
            controlFadeOut();
        } else {
            mIsLandscape = false;
            controlFadeIn();
        }
    }

    /**
     * Shows a 1-based position, so index 4 of 20 reads "5/20". When isError is set, a fixed string
     * is shown instead.
     */
    private void setTitle(int index, boolean isError) {
        if (!isError) {
            mTextViewTitle.setText((index + 1) + "/" + mImageCount);
        } else {
            mTextViewTitle.setText(R.string.filepreview_01);
        }
    }

    /**
     * Restarts the auto-hide countdown on every call, and fades the controls in only when they are
     * hidden. The controls' enabled flag serves as their shown state. In landscape it does
     * nothing.
     */
    protected void controlFadeIn() {
        if (!mIsLandscape) {
            mHandler.removeCallbacks(mInvisible);
            mHandler.removeCallbacks(mFadeout);
            mHandler.postDelayed(mFadeout, CONTROLS_VIEW_TIME);
            if (!mControls.isEnabled()) {
                Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.control_fade_in);
                mControls.setEnabled(true);
                mControls.startAnimation(fadeIn);
                mControls.setVisibility(View.VISIBLE);
                if (isActionBarSet()) {
                    if (mPreviewMultipleMode) {
                        showActionBar();
                    }
                }
            }
        }
    }

    /**
     * Hides the controls at once without animation and cancels both timers, so no pending fade can
     * act on them afterwards.
     */
    protected void controlFadeOut() {
        if (mControls.isEnabled()) {
            mControls.setEnabled(false);
            mHandler.removeCallbacks(mInvisible);
            mHandler.removeCallbacks(mFadeout);
            mControls.setVisibility(View.INVISIBLE);
            if (isActionBarSet()) {
                if (mPreviewMultipleMode) {
                    hideActionBar();
                }
            }
        }
    }

    /**
     * Starts the fade-out animation and schedules RunnableControlsInvisible for the animation's
     * duration. The controls are marked disabled right away, so a tap during the fade makes
     * controlFadeIn bring them back.
     */
    private class RunnableControlsFadeOut implements Runnable {

        RunnableControlsFadeOut() {

        }

        public void run() {
            Animation fadeOut = AnimationUtils.loadAnimation(PhotoPreview.this,
                    R.anim.control_fade_out);
            mControls.setEnabled(false);
            mControls.startAnimation(fadeOut);
            mHandler.removeCallbacks(mInvisible);
            mHandler.removeCallbacks(mFadeout);
            mHandler.postDelayed(mInvisible, fadeOut.getDuration());
        }

    }

    /**
     * Finishes the fade by hiding the controls, and in multiple mode the action bar as well.
     */
    private class RunnableControlsInvisible implements Runnable {

        RunnableControlsInvisible() {

        }

        public void run() {
            mControls.setVisibility(View.INVISIBLE);
            if (isActionBarSet()) {
                if (mPreviewMultipleMode) {
                    hideActionBar();
                }
            }
        }

    }

    /**
     * Resolves the entry for a load and downloads its preview bitmap, recording in the load how it
     * ended. Starting at the requested index it steps in the load's direction past positions where
     * getEntry gives null. Going next from 5 with 5 and 6 rejected, it tries 7. Running off the
     * end gives Last, off the start First, and a failed page fetch Error, each with no drawable.
     */
    private Drawable downloadImage(PhotoLoad photo) {
        Drawable drawable = null;
        int index = photo.getIndex();
        int viewPosition = photo.getViewPosition();
        Direction direction = photo.mDirection;
        // Out-of-range indices return no drawable and leave the load state unchanged; -1, the
        // previous neighbour of the first entry, is one such case.
        if (index < 0 || index > mImageCount - 1) {
            return drawable;
        }
        // 表示できるエントリが見つかるまで指定方向に進める
        EntryList.Entry entry;
        while (true) {
            jp.co.ralsanor.mypocket.tablet.lib.Result result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
            entry = getEntry(index, viewPosition, result);
            if (result.getStatus() != 1) {
                photo.mLoadState = LoadState.Error;
                return drawable;
            }
            if (entry != null) {
                photo.mLoadState = LoadState.Loaded;
                photo.mIndex = index;
                // The found index becomes mImageIndex only for the centre view outside photo mode,
                // where skipping can move it away from the requested index.
                if (viewPosition == VIEW_POS && !mPhotoMode) {
                    mImageIndex = index;
                }
                break;
            }
            if (direction == Direction.next) {
                index++;
                if (index > mImageCount - 1) {
                    photo.mLoadState = LoadState.Last;
                    return drawable;
                }
            } else if (direction == Direction.prev) {
                index--;
                if (index < 0) {
                    photo.mLoadState = LoadState.First;
                    return drawable;
                }
            } else {
                // Direction.none stops at the first miss, and that load ends with no drawable.
                break;
            }
        }
        if (entry != null) {
            // The preview is requested by file ID, group and the entry's modified time.
            final FileInfo fileInfo = mFileManager.getPreviewPhoto(entry.getFileId(), mGroupId,
                    entry.getModified());
            if (fileInfo != null) {
                // Only the centre view reports a failed preview, and the error dialog is posted
                // through the handler.
                if (viewPosition == VIEW_POS && fileInfo.getStatus() != 1) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            DebugUtil.LOG.d(TAG, "error photo");
                            CommonUtils.errorHandle(PhotoPreview.this, fileInfo, false);
                        }
                    });
                }
                // A view that becomes current after rotation may lack the face listeners set in
                // onCreate, so they are attached on first use.
                if (!mImageView[viewPosition].hasFaceBoxClickListener()) {
                    mImageView[viewPosition].setFaceBoxClickListener(mfbcListener);
                    mImageView[viewPosition].setOnDismissListener(odListener);
                }
                Bitmap bitmap = fileInfo.getBitmap();
                if (bitmap != null) {
                    drawable = new BitmapDrawable(bitmap);
                }
            }
        }
        return drawable;
    }

    /**
     * Single-mode fetch of one preview. It returns null when either argument is null or the fetch
     * fails, and reports a failed status through the handler.
     */
    public Drawable downloadImage(String fileId, Date modified) {
        Drawable drawable = null;
        if (fileId != null && modified != null) {
            final FileInfo fileInfo = mFileManager.getPreviewPhoto(fileId, mGroupId, modified);
            if (fileInfo != null) {
                if (fileInfo.getStatus() != 1) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            DebugUtil.LOG.d(TAG, "error photo");
                            CommonUtils.errorHandle(PhotoPreview.this, fileInfo, false);
                        }
                    });
                } else {
                    Bitmap bitmap = fileInfo.getBitmap();
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(bitmap);
                    }
                }
            }
        }
        return drawable;
    }

    /**
     * 写真を取得して表示
     * 
     * @param index
     *            表示するindex
     * @param direction
     *            読み込む方向
     */
    private void getPhoto(int index, Direction direction) {
        // Marks loading so the action buttons disable; the loader's result step clears the flag.
        mLoadingPhoto = true;
        showProgress();
        // In multiple mode, a count of 0 finishes the activity. An index past the end is retried
        // at the last index, so count 10 with index 12 loads 9.
        if (mImageCount == 0 && mPreviewMultipleMode) {
            finish();
        } else if (index > (mImageCount - 1) && mPreviewMultipleMode) {
            getPhoto(mImageCount - 1, direction);
        } else {
            // Outside photo mode the title starts as the fixed text, because skipping may still
            // move the index; the loader writes the real position.
            setTitle(index, mPhotoMode ? false : true);
            // Earlier pending loads are cancelled before the new centre load is queued.
            mImageLoader.cancelLoadImage();
            Direction dir = direction;
            if (mPhotoMode) {
                dir = Direction.none;
            }
            PhotoLoad photoload = new PhotoLoad(index, VIEW_POS, dir);
            // The state starts as Loaded; downloadImage overwrites it when it runs off an end or a
            // fetch fails.
            photoload.mLoadState = LoadState.Loaded;
            mImageLoader.asyncLoadImage(mImageView[VIEW_POS], photoload);

            if (mPreviewMultipleMode) {
                // Arrows stay hidden while the count is only a guess.
                if (isFirstImage() || mUnknownCount) {
                    mPrevButton.setVisibility(View.INVISIBLE);
                } else {
                    mPrevButton.setVisibility(View.VISIBLE);
                }
                if (isLastImage() || mUnknownCount) {
                    mNextButton.setVisibility(View.INVISIBLE);
                } else {
                    mNextButton.setVisibility(View.VISIBLE);
                }

                // In photo mode both neighbours are preloaded from mImageIndex rather than index,
                // with Direction.none so neither skips.
                if (mPhotoMode) {
                    PhotoLoad nextPhoto = new PhotoLoad(mImageIndex + 1,
                            NEXT_POS, Direction.none);
                    PhotoLoad prevPhoto = new PhotoLoad(mImageIndex - 1,
                            PREV_POS, Direction.none);
                    mImageLoader.asyncLoadImage(mImageView[NEXT_POS],
                            nextPhoto);
                    mImageLoader.asyncLoadImage(mImageView[PREV_POS],
                            prevPhoto);
                }
                if (mImageCount == 0) {
                    finish();
                }
            }
        }
    }

    /**
     * 画像番号が最終画像であるか
     * 
     * @return 最終画像の場合はtrue
     */
    private boolean isLastImage() {
        // Index 9 with a count of 10 is the last image, and so is any index beyond it.
        return mImageIndex >= mImageCount - 1;
    }

    /**
     * 次へ
     */
    void goNextImage() {
        controlFadeIn();
        // Does nothing in single mode, where the neighbour slots are null, or while the next arrow
        // is hidden.
        if (mImageView == null || mImageView[PREV_POS] == null || mNextButton.getVisibility() != View.VISIBLE) {
            return;
        }
        mImageLoader.cancelLoadImage();
        // The incoming view is reset to fit before it slides in.
        mImageView[NEXT_POS].fitScale();

        // アニメーション
        Animation animationPrevToRight = AnimationUtils.loadAnimation(this,
                R.anim.preview_to_left);
        Animation animationPrevFromLeft = AnimationUtils.loadAnimation(this,
                R.anim.preview_from_right);

        mFlipper.setInAnimation(animationPrevFromLeft);
        mFlipper.setOutAnimation(animationPrevToRight);
        mFlipper.showNext();
        // Rotates the position indices so they follow the flipper: VIEW 0, NEXT 1, PREV 2 becomes
        // VIEW 1, NEXT 2, PREV 0. The new NEXT view held the old previous image and is cleared.
        int pos = PREV_POS;
        PREV_POS = VIEW_POS;
        VIEW_POS = NEXT_POS;
        NEXT_POS = pos;
        mImageView[NEXT_POS].setImageDrawable(null); // 無用キャッシュの防止

        // From the placeholder the same index is reloaded, since mImageIndex still names the entry
        // shown before it. In photo mode the index advances here; otherwise the loader sets it
        // once an entry is found.
        int index = mImageIndex + 1;
        if (mLastPhoto) {
            index = mImageIndex;
        }
        if (mPhotoMode) {
            mImageIndex++;
            index = mImageIndex;
        }
        getPhoto(index, Direction.next);
        updateActionButton();
    }

    /**
     * 画像番号が先頭画像であるか
     * 
     * @return 先頭画像の場合はtrue
     */
    boolean isFirstImage() {
        return mImageIndex == 0;
    }

    /**
     * 前へ
     */
    void goPrevImage() {
        controlFadeIn();
        if (mImageView == null || mImageView[PREV_POS] == null || mPrevButton.getVisibility() != View.VISIBLE) {
            return;
        }
        mImageLoader.cancelLoadImage();
        mImageView[PREV_POS].fitScale();

        // アニメーション
        Animation animationPrevToRight = AnimationUtils.loadAnimation(this,
                R.anim.preview_to_right);
        Animation animationPrevFromLeft = AnimationUtils.loadAnimation(this,
                R.anim.preview_from_left);

        mFlipper.setInAnimation(animationPrevFromLeft);
        mFlipper.setOutAnimation(animationPrevToRight);
        mFlipper.showPrevious();
        // Rotates the other way: VIEW 0, NEXT 1, PREV 2 becomes VIEW 2, NEXT 0, PREV 1.
        int pos = NEXT_POS;
        NEXT_POS = VIEW_POS;
        VIEW_POS = PREV_POS;
        PREV_POS = pos;
        mImageView[PREV_POS].setImageDrawable(null); // 無用キャッシュの防止

        int index = mImageIndex - 1;
        if (mLastPhoto) {
            index = mImageIndex;
        }
        // Clamped so a step back from index 0 reloads 0.
        if (index < 0) {
            index = 0;
        }
        if (mPhotoMode) {
            mImageIndex--;
            index = mImageIndex;
        }

        getPhoto(index, Direction.prev);
        updateActionButton();
    }

    /**
     * Which way downloadImage walks past rejected entries.
     */
    enum Direction {
        next, prev, none,
    }

    /**
     * One request for the async loader: the target index and view position, the walk direction,
     * and the outcome state downloadImage writes.
     */
    private static class PhotoLoad {
        int mIndex;
        int mViewPosition;
        Direction mDirection;
        LoadState mLoadState;

        PhotoLoad(int index, int viewPosition, Direction direction) {
            mIndex = index;
            mViewPosition = viewPosition;
            mDirection = direction;
        }

        int getIndex() {
            return mIndex;
        }

        int getViewPosition() {
            return mViewPosition;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mIndex;
            result = prime * result + mViewPosition;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            PhotoLoad other = (PhotoLoad) obj;
            if (mIndex != other.mIndex) {
                return false;
            }
            return true;
        }
    }

    /**
     * Outcome of downloadImage. Loaded found an entry, First and Last ran past an end, and Error
     * means a page fetch failed.
     */
    enum LoadState {
        Loaded, First, Last, Error
    }

    /**
     * Loader for the image views. Its fetch step picks the paging or single-file download, and its
     * result step applies the image and the state derived from it.
     */
    private AsyncImageLoader<PhotoLoad> mImageLoader = new AsyncImageLoader<PhotoLoad>() {

        @Override
        protected Drawable getImageInBackground(PhotoLoad param) {
            if (mPreviewMultipleMode) {
                return downloadImage(param);
            } else {
                return downloadImage(mSingleFileId, mModified);
            }
        }

        @Override
        protected void setImageDrawable(ImageView imageview, Drawable drawable, PhotoLoad param) {
            imageview.setImageDrawable(drawable);

            // In photo mode, neighbour results only set their image. The centre result, and every
            // result outside photo mode, also updates the index, title, arrows and placeholder
            // state.
            if (param.getViewPosition() == VIEW_POS || !mPhotoMode) {
                if (param.mLoadState == LoadState.Loaded) {
                    mImageIndex = param.getIndex();
                }
                setTitle(mImageIndex, false);
                // Arrows follow the loaded index: index 0 hides previous, and count minus 1 or
                // beyond hides next.
                if (param.getIndex() == 0) {
                    mPrevButton.setVisibility(View.INVISIBLE);
                } else {
                    mPrevButton.setVisibility(View.VISIBLE);
                }
                if (param.getIndex() >= mImageCount - 1) {
                    mNextButton.setVisibility(View.INVISIBLE);
                } else {
                    mNextButton.setVisibility(View.VISIBLE);
                }

                // Running past an end shows the no-photo text, blanks the title and sets
                // mLastPhoto, so the next navigation reloads the last real entry.
                if (param.mLoadState == LoadState.First) {
                    mLastPhoto = true;
                    mPrevButton.setVisibility(View.INVISIBLE);
                    mTextViewNoPhoto.setVisibility(View.VISIBLE);
                    mTextViewTitle.setText("");
                } else if (param.mLoadState == LoadState.Last) {
                    mLastPhoto = true;
                    mNextButton.setVisibility(View.INVISIBLE);
                    mTextViewNoPhoto.setVisibility(View.VISIBLE);
                    mTextViewTitle.setText("");
                } else if (param.mLoadState == LoadState.Error) {
                    // After a failed fetch, only the arrow in the walking direction is hidden.
                    if (param.mDirection == Direction.next) {
                        mNextButton.setVisibility(View.INVISIBLE);
                    } else if (param.mDirection == Direction.prev) {
                        mPrevButton.setVisibility(View.INVISIBLE);
                    }
                    mTextViewNoPhoto.setVisibility(View.VISIBLE);
                    mTextViewTitle.setText("");
                    mLastPhoto = true;
                } else {
                    mLastPhoto = false;
                    mTextViewNoPhoto.setVisibility(View.GONE);
                }
                // Logged as action 3 with the file name, or with an empty name when no entry is
                // found.
                EntryList.Entry entry = getEntry(mImageIndex, param.getViewPosition(), new jp.co.ralsanor.mypocket.tablet.lib.Result());
                String fileName;
                if (entry == null) {
                    fileName = "";
                } else {
                    fileName = entry.getFileName();
                }
                ActionLogData actionLogData = new ActionLogData();
                actionLogData.setActDate(ActionLogUtil.getActDate());
                actionLogData.setActId(3);
                actionLogData.setFileName(fileName);
                actionLogData.setFileKind(ActionLogUtil.getFileKind(fileName));
                actionLogData.setFileComment("");
                actionLogData.setFileTag("");
                ActionLogManager.getInstance().addActionLog(actionLogData);
                ActionLogManager.getInstance().sendActionLog();

                hideProgress();
                mLoadingPhoto = false;
                // A missing image shows the shared no-image icon in the custom state, but in the
                // placeholder case the view is cleared right after.
                if (drawable == null) {
                    Drawable d = mNoImageIcon;
                    d.setState(new int[] { STATE_NO_IMAGE });
                    imageview.setImageDrawable(d);
                }
                if (mLastPhoto) {
                    imageview.setImageDrawable(null);
                }
                // Buttons are refreshed again a second later, in addition to invalidating the
                // action bar menu now.
                mHandler.postDelayed(new Runnable() {

                    public void run() {
                        updateActionButton();
                    }

                }, 1000);
                invalidateActionBarMenu();

            }
        }
    };

    /**
     * One drawable instance shared by every view that shows no image.
     */
    private Drawable mNoImageIcon;

    /**
     * Downloads a temporary copy of the current file and opens the editor on it. The progress
     * window is shown and dismissed through the handler.
     */
    class PhotoEditDownloadTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {

        CommonDialog.ProgressWindow mProgressWindow = new CommonDialog.ProgressWindow(PhotoPreview.this);

        public PhotoEditDownloadTask() {

        }

        protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... params) {

            // プログレス画面を表示
            mHandler.post(new Runnable() {

                public void run() {
                    mProgressWindow.show();
                }

            });
            FileManager fileManager = mMyPocketService.getFileManager();
            EntryList.Entry entry = getEntry();
            // With no entry the task returns null; onPostExecute treats null like success, and
            // startEditApplication then does nothing.
            if (entry == null) {
                return null;
            }
            return fileManager.getTempPhotoEdit(entry.getFileId(), mGroupId,
                    entry.getFileName());
        }

        protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            // プログレス画面を閉じる
            mHandler.post(new Runnable() {

                public void run() {
                    mProgressWindow.dismiss();
                }

            });

            if (result == null || result.getStatus() == 1) {
                startEditApplication(result);
            } else {
                CommonUtils.errorHandle(PhotoPreview.this, result, true);
            }
        }
    }

    /**
     * Uses only the first download info's saved file as input. The output path is kept in
     * mOutputUri so onActivityResult can delete it if editing fails. Any null along the way skips
     * the launch without a message.
     */
    private void startEditApplication(jp.co.ralsanor.mypocket.tablet.lib.Result result) {

        if (null != result) {
            EntryList entryList = (EntryList) result;

            List<DownloadManager.DownloadInfo> infoList = entryList.getDownloadInfoList();
            if (null != infoList) {
                DownloadManager.DownloadInfo info = infoList.get(0);
                if (null != info) {
                    File file = info.getSaveFile();
                    if (null != file) {
                        Uri inputPath = Uri.parse(file.getPath());
                        Uri outputPath = getEditOutputImagePath(MyPocketUtils.suffixPngToJpg(file.getName()));
                        mOutputUri = outputPath;
                        Intent editIntent = getPhotoEditIntent(inputPath, outputPath);
                        startActivityForResult(editIntent,
                                EXTERNAL_IMAGE_EDIT_UI_REQUEST_CODE);
                    }
                }
            }
        }
    }

    /**
     * Same download as PhotoEditDownloadTask, but the copy is handed to the external chat app
     * instead of the editor.
     */
    class PhotoSendDownloadTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {

        CommonDialog.ProgressWindow mProgressWindow = new CommonDialog.ProgressWindow(PhotoPreview.this);

        public PhotoSendDownloadTask() {

        }

        protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... params) {

            // プログレス画面を表示
            mHandler.post(new Runnable() {

                public void run() {
                    mProgressWindow.show();
                }

            });
            FileManager fileManager = mMyPocketService.getFileManager();
            EntryList.Entry entry = getEntry();
            if (entry == null) {
                return null;
            }
            return fileManager.getTempPhotoEdit(entry.getFileId(), mGroupId,
                    entry.getFileName());
        }

        protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            // プログレス画面を閉じる
            mHandler.post(new Runnable() {

                public void run() {
                    mProgressWindow.dismiss();
                }

            });

            if (result == null || result.getStatus() == 1) {
                startLineApplication(result);
            } else {
                CommonUtils.errorHandle(PhotoPreview.this, result, true);
            }
        }
    }

    /**
     * Both downloads need writable storage; otherwise a hint is shown and no task starts.
     */
    private void downloadEditImageFile() {
        if (!CommonUtils.isWritableStorage()) {
            CommonUtils.hintPopup(this, getString(R.string.H67));
        } else {
            PhotoEditDownloadTask task = new PhotoEditDownloadTask();
            task.execute();
        }
    }

    private void downloadSendImageFile() {
        if (!CommonUtils.isWritableStorage()) {
            CommonUtils.hintPopup(this, getString(R.string.H67));
        } else {
            PhotoSendDownloadTask task = new PhotoSendDownloadTask();
            task.execute();
        }
    }

    private void startLineApplication(jp.co.ralsanor.mypocket.tablet.lib.Result result) {

        if (null != result) {
            EntryList entryList = (EntryList) result;

            List<DownloadManager.DownloadInfo> infoList = entryList.getDownloadInfoList();
            if (null != infoList) {
                DownloadManager.DownloadInfo info = infoList.get(0);
                if (null != info) {
                    File file = info.getSaveFile();
                    if (null != file) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("jp.naver.line.android","jp.naver.line.android.activity.selectchat.SelectChatActivity"));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.E1004),Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the output in a new subfolder named by the current time in milliseconds under the
     * output image folder, giving <folder>/<millis>/<name>.
     */
    public static Uri getEditOutputImagePath(String fileName) {

        File outputImageFolder = MyPocketUtils.getOutputImageFolder();
        String outputImageUrl = outputImageFolder.getPath() + "/" + System.currentTimeMillis() + "/" + fileName;
        return Uri.parse(outputImageUrl);
    }

    /**
     * Targets the editor activity by explicit class name within this app's package, passing the
     * input and output URIs under the extra keys above.
     */
    public static Intent getPhotoEditIntent(Uri input, Uri output) {

        Intent intent = new Intent();
        intent.setClassName("jp.co.ralsanor.mypocket.tablet", "com.jalravik.app.deco.EditActivity");
        intent.putExtra(EXTERNAL_INTENT_EXTRA_INPUT_IMAGE_PATH, input);
        intent.putExtra(EXTERNAL_INTENT_EXTRA_OUTPUT_IMAGE_PATH, output);
        return intent;
    }

    /**
     * Queues the current file in the service's download manager. It returns null on success and
     * the failed list otherwise, which onPostExecute shows as an error.
     */
    private class DownloadTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {

        CommonDialog.ProgressWindow mProgress;

        @Override
        protected void onPreExecute() {
            // プログレス画面を表示
            mProgress = new CommonDialog.ProgressWindow(PhotoPreview.this);
            mProgress.show();
        }

        @Override
        protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... params) {
            ArrayList<DownloadManager.DownloadInfo> infoList = new ArrayList<DownloadManager.DownloadInfo>();
            EntryList list = mMyPocketService.getFileManager().createDownloadList(
                    getEntry().getFileId(), mFileKind, mGroupId);
            if (list.getStatus() == 1) {
                infoList.addAll(list.getDownloadInfoList());
                mMyPocketService.getDownloadManager().addDownloadFiles(infoList);
                list = null;
            }
            return list;
        }

        @Override
        protected void onCancelled() {
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            // プログレス画面を閉じる
            mProgress.dismiss();
            if (result != null) {
                CommonUtils.errorHandle(PhotoPreview.this, result, true);
            }
        }
    }

    /**
     * Reads the current file's privacy state, then opens PublicSetting for this one file; a
     * RESULT_OK answer leads to startInfo.
     */
    class PhotoPublicSettingTask extends
            AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {

        CommonDialog.ProgressWindow mProgress;
        String[] mFileIds;
        String[] mFileNames;
        int mState = 0;

        @Override
        protected void onPreExecute() {
            // プログレス画面を表示
            mProgress = new CommonDialog.ProgressWindow(PhotoPreview.this);
            mProgress.show();
        }

        @Override
        protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... param) {
            jp.co.ralsanor.mypocket.tablet.lib.Result result = null;
            PhfrEntry phfrEntry = mMyPocketService.getPhotoShareManager().getState(
                    getEntry().getFileId());
            // The screen expects arrays, so the single file is wrapped in one-element arrays.
            if (phfrEntry.getStatus() == 1) {
                mFileIds = new String[1];
                mFileIds[0] = getEntry().getFileId();
                mFileNames = new String[1];
                mFileNames[0] = getEntry().getFileName();
                mState = phfrEntry.getPrivacy();
            } else {
                result = phfrEntry;
            }
            return result;
        }

        @Override
        protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            // プログレス画面を閉じる
            mProgress.dismiss();
            if (result == null) {
                Intent intent = new Intent(PhotoPreview.this, PublicSetting.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("public_setting_file_id", mFileIds);
                intent.putExtra("public_setting_file_name", mFileNames);
                intent.putExtra("public_setting_state", mState);
                startActivityForResult(intent, REQUEST_PUBLIC);
            } else {
                CommonUtils.errorHandle(PhotoPreview.this, result, true);
            }
        }
    }

    /**
     * Gets a download URL for the current file and opens a mail draft with it. If the service
     * returns no URL, nothing opens, although the action is still logged and no error shows.
     */
    private class ShareTask extends
            AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {

        CommonDialog.ProgressWindow mProgressWindow;
        private String mActDate;
        String mUris;

        @Override
        protected void onPreExecute() {
            // プログレス画面を表示
            mActDate = ActionLogUtil.getActDate();

            mProgressWindow = new CommonDialog.ProgressWindow(PhotoPreview.this);
            mProgressWindow.show();
        }

        @Override
        protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... param) {
            jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

            String[] fileIds = {
                getEntry().getFileId()
            };
            // One file kind per file ID, left at 0.
            int[] fileKinds = new int[1];
            if (fileIds.length >= 1) {
                FileManager fileManager = mMyPocketService.getFileManager();
                UriList uriList = fileManager.getDownloadUrl(fileIds, fileKinds);
                if (uriList.getStatus() != 1) {
                    result = uriList;
                } else {
                    Uri uri = uriList.getUri("downloadurl");
                    if (uri != null) {
                        // The mail body is the URL preceded by two newlines.
                        mUris = "\n\n" + uri.toString();
                    }

                    EntryList.Entry entry = getEntry(mImageIndex, 0, new jp.co.ralsanor.mypocket.tablet.lib.Result());
                    String fileName;
                    if (entry == null) {
                        fileName = "";
                    } else {
                        fileName = entry.getFileName();
                    }

                    // Logged as action 8 once the URL request succeeds.
                    ActionLogData actionLogData = new ActionLogData();
                    actionLogData.setActDate(mActDate);
                    actionLogData.setActId(8);
                    actionLogData.setFileName(fileName);
                    actionLogData.setFileKind(ActionLogUtil.getFileKind(fileName));
                    ActionLogManager.getInstance().addActionLog(actionLogData);
                    ActionLogManager.getInstance().sendActionLog();

                }

            }

            return result;
        }

        @Override
        protected void onCancelled() {
            if (mProgressWindow.isShowing()) {
                mProgressWindow.dismiss();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            // プログレス画面を閉じる
            mProgressWindow.dismiss();
            if (result != null) {
                CommonUtils.errorHandle(PhotoPreview.this, result, true);
            } else {
                if (mUris != null) {
                    Uri uri = Uri.parse("mailto:");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.common_share_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, mUris);
                    try {
                        // Without an app to handle the mail draft, starting it throws and a toast
                        // with E1003 is shown.
                        startActivityForResult(intent, REQUEST_SHARE);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.E1003),Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Hands the bound service to onMyPocketServiceConnected and reports disconnection.
     */
    private class MyServiceConnection implements ServiceConnection {

        public MyServiceConnection() {

        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            onMyPocketServiceConnected(((MyPocketService.MyPocketBinder) service).getService());
        }

        public void onServiceDisconnected(ComponentName name) {
            onMyPocketServiceDisconnected();
        }

    }

    /**
     * Caches the managers and triggers the first load; every load path depends on mFileManager
     * being set here.
     */
    private void onMyPocketServiceConnected(MyPocketService service) {
        mMyPocketService = service;
        mFileManager = service.getFileManager();
        mPhotoManager = service.getPhotoManager();
        getPhoto(mImageIndex, Direction.none);
    }

    /**
     * mMyPocketService itself is kept. getEntry returns null for uncached pages while mFileManager
     * is null.
     */
    private void onMyPocketServiceDisconnected() {
        mFileManager = null;
        mPhotoManager = null;
    }

    MyPocketService mMyPocketService;
    private ServiceConnection mServiceConnection;

    private FaceImageViewScalable.GetEstimateFaceTask mGetEstimateFaceTask;
    private String mSearchFileName;
    private String mSearchKey;
    private String mSearchFlag;
 
    /**
     * Clears the field only if it still holds this task, so a newer task started by a face button
     * is not forgotten.
     */
    @Override
    public void onCancel(FaceImageViewScalable.GetEstimateFaceTask task) {
        task.cancel(true);
        if (mGetEstimateFaceTask == task) {
            mGetEstimateFaceTask = null;
        }
    }

    @Override
    public void onFinished(FaceImageViewScalable.GetEstimateFaceTask task) {
        if (mGetEstimateFaceTask == task) {
            mGetEstimateFaceTask = null;
        }
    }

    /**
     * Dispatches the action menu buttons. Most actions act on getEntry() and expect it to be
     * non-null.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.button_share_menu:
            showShareMenu();
            break;
        case R.id.button_download:
            new DownloadTask().execute();
            break;
        case R.id.button_print_menu:
            showPrintMenu();
            break;
        case R.id.button_delete:
            // The entry is captured now and handed to the confirm task.
            mTaskPhoto = getEntry();
            if (mTaskPhoto != null) {
                new DeleteConfirmTask().execute(mTaskPhoto);
            }
            break;
        case R.id.button_send:
            new ShareTask().execute();
            break;
        case R.id.button_photo_public:
            new PhotoPublicSettingTask().execute();
            break;
        case R.id.button_photo_share: {
            String[] fileIds = { getEntry().getFileId() };
            String[] fileNames = { getEntry().getFileName() };
            intent = new Intent(this, ShareSetting.class);
            intent.putExtra("share_setting_file_id", fileIds);
            intent.putExtra("share_setting_file_name", fileNames);
            startActivity(intent);
            break;
        }
        case R.id.button_line:
            downloadSendImageFile();
            break;
        case R.id.button_print: {
            EntryList.Entry entry = getEntry();
            // Print uses the image currently shown in the centre view, which must be a
            // BitmapDrawable.
            BitmapDrawable bd = (BitmapDrawable) mImageView[VIEW_POS].getDrawable();
            CommonUtils.goPrint(this, mMyPocketService.getPhotoManager(), entry, bd);
            break;
        }
        case R.id.button_online_print: {
            String[] fileIds = { getEntry().getFileId() };
            intent.setClass(this, PrintService.class);
            intent.putExtra("file_id", fileIds);
            // Online print opens the print screen for this one file and logs it right away,
            // without waiting for its result.
            startActivityForResult(intent, REQUEST_PRINT);
            sendPrintLog();
            break;
        }
        case R.id.button_menu:
            showMainMenu();
            break;
        case R.id.button_edit:
            downloadEditImageFile();
            break;
        case R.id.button_detail:
            startInfo();
            break;
        case R.id.button_face_menu:
            showFaceMenu();
            break;
        case R.id.button_face_detect:
            // A running estimation is cancelled before a new one of the chosen face type starts on
            // the centre view.
            if (mGetEstimateFaceTask != null) {
                mGetEstimateFaceTask.cancel(true);
                mGetEstimateFaceTask = null;
            }
            mGetEstimateFaceTask = mImageView[VIEW_POS].startGetEstimateFaceTask(this,
                    mMyPocketService.getFacialRecognitionManager(), FaceImageViewScalable.FaceType.NORMAL,
                    getEntry().getFileId(), this, getEntry().getFileName());
            break;
        case R.id.button_smiling:
            if (mGetEstimateFaceTask != null) {
                mGetEstimateFaceTask.cancel(true);
                mGetEstimateFaceTask = null;
            }
            mGetEstimateFaceTask = mImageView[VIEW_POS].startGetEstimateFaceTask(this,
                    mMyPocketService.getFacialRecognitionManager(), FaceImageViewScalable.FaceType.SMILING,
                    getEntry().getFileId(), this, getEntry().getFileName());
            break;
        case R.id.button_babyface:
            if (mGetEstimateFaceTask != null) {
                mGetEstimateFaceTask.cancel(true);
                mGetEstimateFaceTask = null;
            }
            mGetEstimateFaceTask = mImageView[VIEW_POS].startGetEstimateFaceTask(this,
                    mMyPocketService.getFacialRecognitionManager(), FaceImageViewScalable.FaceType.BABYFACE,
                    getEntry().getFileId(), this, getEntry().getFileName());
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    /**
     * Logs action 24 with print kind online_print for the current file, or with an empty name when
     * there is no entry.
     */
    private void sendPrintLog() {
        EntryList.Entry entry = getEntry();
        String fileName;
        if (entry == null) {
            fileName = "";
        } else {
            fileName = entry.getFileName();
        }
        ActionLogData actionLogData = new ActionLogData();
        actionLogData.setActDate(ActionLogUtil.getActDate());
        actionLogData.setActId(24);
        actionLogData.setFileName(fileName);
        actionLogData.setFileKind(ActionLogUtil.getFileKind(fileName));
        actionLogData.setPrintKind("online_print");
        ActionLogManager.getInstance().addActionLog(actionLogData);
        ActionLogManager.getInstance().sendActionLog();
    }

    /**
     * Tapping a face box opens the person grouping screen with that box's coordinates and allows a
     * new person to be created.
     */
    FaceImageViewScalable.FaceBoxClickListener mfbcListener = new FaceImageViewScalable.FaceBoxClickListener() {
        
        @Override
        public void onFaceBoxClick(int[] coord) {
            Intent intent = new Intent(PhotoPreview.this,PersonalGroupList.class);
            intent.putExtra("coordinates", coord);
            intent.putExtra("file_id", getEntry().getFileId());
            intent.putExtra("file_name", getEntry().getFileName());
            intent.putExtra("can_create", true);
            intent.putExtra("needs_one", true);
            intent.putExtra("overwrite", false);
            intent.putExtra("update_person", true);
            startActivity(intent);
        }
    };
    
    /**
     * When the face list is dismissed, opens the person grouping screen for the whole file,
     * without creating persons.
     */
    FaceImageViewScalable.OnDismissListener odListener = new FaceImageViewScalable.OnDismissListener() {
        
        @Override
        public void onDismisStatus() {
            Intent intent = new Intent(PhotoPreview.this,PersonalGroupList.class);
            intent.putExtra("file_id", getEntry().getFileId());
            intent.putExtra("file_name", getEntry().getFileName());
            intent.putExtra("can_create", false);
            intent.putExtra("from_files", true);
            intent.putExtra("needs_one", true);
            intent.putExtra("overwrite", false);
            startActivity(intent);
        }
    };

    /**
     * Returns the entry at an absolute index, fetching and caching its page when needed. It
     * returns null when search flag and key are both empty strings, when the page is uncached and
     * the service unbound, when the offset is past the page, and for entries isPhotoFromMyPocket
     * rejects; downloadImage relies on that null to skip them. status receives the fetch result,
     * or status 1 on a cache hit. As side effects it refreshes mImageCount and the favorite state.
     */
    public EntryList.Entry getEntry(int index, int viewPosition, jp.co.ralsanor.mypocket.tablet.lib.Result status) {
        EntryList.Entry entry = null;
        if (!"".equals(mSearchFlag) || !"".equals(mSearchKey)) {
            // Pages are 1-based. With a limit of 100, index 250 is page 3 at offset 50, and index
            // 99 is page 1 at offset 99.
            int page = index / mLimit + 1;
            int listIndex = index % mLimit;
            EntryList entryList = null;
            synchronized (mEntryLists) {
                entryList = mEntryLists.get(page);
                if (entryList == null) {
                    if (mFileManager == null) {
                        return null;
                    }
                    // The list source depends on how the screen was launched: the photo album
                    // list, the root folder list or a search list.
                    if (mIsPhotoFolder) {
                        entryList = mPhotoManager.getPhotoList(mSearchFlag,
                                mSearchKey, page, mLimit);
                    } else if (mIsRootFolder) {
                        entryList = mFileManager
                                .getRootFileList(2, page,
                                        mLimit, mSearchFileName,mGroupId); 
                    } else {
                        
                        entryList = mFileManager
                                .getFileList(mSearchFlag, mSearchKey,
                                        2, page, mLimit, mSearchFileName,mGroupId);
                    }
                    if (status != null) {
                        status.setResult(entryList);
                    }
                    // Only successful pages are cached, so a failed page is fetched again next
                    // time. Its error is shown only for the centre view.
                    if (entryList.getStatus() == 1) {
                        mImageCount = entryList.getCount();
                        mUnknownCount = false;
                        mEntryLists.put(page, entryList);
                    } else if (viewPosition == VIEW_POS
                            && entryList.getStatus() != 1) {
                        final EntryList errEntryList = entryList;
                        mHandler.post(new Runnable() {
                            public void run() {
                                CommonUtils.errorHandle(PhotoPreview.this,
                                        errEntryList, false);
                            }
                        });
                    }
                } else {
                    
                    // A cache hit reports success without any call.
                    if (status != null) {
                        status.setStatus(1);
                    }
                }
                List<EntryList.Entry> list = entryList.getEntryList();
                if (listIndex < list.size()) {
                    entry = list.get(listIndex);
                    // MyPocketの写真のみお気に入り表示
                        if (entry != null && MyPocketUtils.isPhotoFromMyPocket(entry.getFileName())) {
                        // The favorite tag ID is resolved once: by title in the tag list, created
                        // when missing, or read from preferences when the list fails.
                        if (mTagId == null || mTagId.trim().length() == 0) {
                            EntryList taglist = mMyPocketService.getTagInfoList();
                            if (taglist.getStatus() == 1) {
                                for (EntryList.Entry listEntry : taglist.getEntryList()) {
                                    if (listEntry.getTitle().equals(getString(R.string.F128))) {
                                        mTagId = listEntry.getTagId();
                                        break;
                                    }
                                }
                                // お気に入りタグ追加
                                if (mTagId == null) {
                                    TagInfo tag = mMyPocketService.addTag(getString(R.string.F128));
                                    if (tag.getStatus() == 1) {
                                        mTagId = tag.getTagId();
                                    }
                                }
                            } else {
                                SharedPreferences sp = CommonUtils.getSharedPreferences(this,
                                        CommonUtils.getUserId());
                                String tagId = CommonUtils.getPreferenceFavoriteTagId(sp);
                                if (!tagId.equals("") && tagId.trim().length() > 0) {
                                    mTagId = tagId;
                                }
                            }
                        }
                        synchronized (mFavorite) {
                            Boolean favoirte = mFavorite.get(entry.getFileId());
                            // A known flag for the entry at the shown page offset just sets the
                            // star. The match compares offsets within a page, not absolute
                            // indices.
                            if (((mImageIndex % mLimit) == listIndex) && favoirte != null) {
                                final boolean result = (favoirte == null || favoirte == false ? false: true);
                                if (result) {
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                ((ImageButton) findViewById(R.id.add_favorites_button))
                                                        .setImageResource(R.drawable.star_on);
                                                ((ImageButton) findViewById(R.id.add_favorites_button)).invalidate();
                                            }
                                        });
                                    } else {
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                ((ImageButton) findViewById(R.id.add_favorites_button))
                                                        .setImageResource(R.drawable.star_off);
                                                ((ImageButton) findViewById(R.id.add_favorites_button)).invalidate();
                                            }
                                        });
                                    }
                            } else {
                                    // 未チェックの場合でもお気に入りのつけ外しを可能に表示
                                if (mTagId != null && mTagId.trim().length() > 0) {
                                    // Otherwise the file's tags are read to record its flag, and
                                    // the star is set when this entry is at the shown offset. This
                                    // also runs when a flag is already known but another offset is
                                    // shown.
                                    FileInfo fileInfo = mMyPocketService.
                                            getFileManager().getFileInfo(entry.getFileId());
                                    if (fileInfo.getStatus() == 1) {
                                        List<String> tagIds = fileInfo.getTagIdList();
                                        // お気に入りが含まれているかを調べる
                                        if (tagIds.contains(mTagId)) {
                                            mFavorite.put(entry.getFileId(), true);
                                            if ((mImageIndex % mLimit) == listIndex) {
                                                mHandler.post(new Runnable() {
                                                    public void run() {
                                                        ((ImageButton) findViewById(
                                                                R.id.add_favorites_button))
                                                                .setImageResource(
                                                                        R.drawable.star_on);
                                                        ((ImageButton) findViewById(
                                                                R.id.add_favorites_button))
                                                                .invalidate();
                                                    }
                                                });
                                            }
                                        } else {
                                            mFavorite.put(entry.getFileId(), false);
                                            if ((mImageIndex % mLimit) == listIndex) {
                                                mHandler.post(new Runnable() {
                                                    public void run() {
                                                        ((ImageButton) findViewById(
                                                                R.id.add_favorites_button))
                                                                .setImageResource(
                                                                        R.drawable.star_off);
                                                        ((ImageButton) findViewById(
                                                                R.id.add_favorites_button))
                                                                .invalidate();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Entries outside the accepted photo set come back as null, which makes
                        // the loader step past them.
                        entry = null;
                    }
                }
            }
        }
        return entry;
    }
}
