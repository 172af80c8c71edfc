/*
 * Full-screen viewer for shared photos that steps through a chain in which each entry names its
 * previous and next file ids. It binds to MyPocketService, and once connected it creates a
 * PhotoLoader driven by the mProcess callbacks, then loads the current photo and its two
 * neighbours into three rotating image slots of a ViewFlipper. Loader callbacks fill in the title,
 * the prev/next buttons and the images, and the cached detail gates which actions are enabled. An
 * overlay of controls fades out after a few seconds, and a small menu state machine decides what
 * Back does. Actions cover download, editing in an external app with re-upload of the result,
 * local and online printing, and face estimation tasks.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.FaceImageViewScalable;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.home.PrintService;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalGroupList;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfoConfirm;

/**
 * The activity also listens for face-estimation task callbacks, so it can drop its reference to a
 * task once that task ends or is cancelled.
 */
public class SharePhotoPreview extends RootActivity implements View.OnClickListener ,FaceImageViewScalable.GetEstimateFaceTaskListener {

	/**
	 * Delay in milliseconds before the overlay controls start fading out: 3 * 1000 gives 3000 ms,
	 * counted from the latest controlFadeIn.
	 */
	private static final int CONTROLS_VIEW_TIME = 3 * 1000;
	enum Direction {Prev,Next,None};
	/**
	 * Three slots form a ring for shown, next and previous images. The mPos* indices below name
	 * which slot plays each role, and goNext/goPrev rotate them instead of moving images between
	 * views.
	 */
	protected FaceImageViewTouch [] mImageView = new FaceImageViewTouch[3];
	/**
	 * These start as 0, 1, 2 to match the slots filled by attachBaseView. After any rotation they
	 * stay a permutation of 0..2.
	 */
	int mPosShow = 0, mPosNext = 1, mPosPrev = 2;
	/**
	 * Comes from the my_share intent extra. When true, download, edit and print are allowed
	 * whatever the entry's allowdownload value, and the face menu can be enabled.
	 */
	boolean mMyShare = false;
	Direction mDirection = Direction.None;
	private static final int SHOW_MENU_STATE_CONTROL = 0;
	private static final int SHOW_MENU_STATE_MAIN = 1;
	private static final int SHOW_MENU_STATE_SHARE = 2;
	private static final int SHOW_MENU_STATE_PRINT = 3;
	private static final int SHOW_MENU_STATE_FACE = 4;
	/**
	 * Holds one of the SHOW_MENU_STATE_* values. Each show* method sets it, and onBackPressed
	 * reads it to choose where Back goes.
	 */
	private int mShowMenuState;
	private final int REQUEST_PRINT = 7;
	/**
	 * Set in onCreate: true when either stored printer name or address is non-empty.
	 * checkItemSelected uses it to gate the local print button.
	 */
	private boolean isPrinter;
	private String mFileName;
	private Uri mOutputUri;
	private Drawable mNoImageIcon;
	/**
	 * While true, controlFadeIn does nothing, so the controls stay hidden in landscape until the
	 * orientation goes back to portrait.
	 */
	private boolean mIsLandscape = false;
	private RelativeLayout mControls;
	private RelativeLayout mHeader;
	/**
	 * These two runnables are the only callbacks posted to mHandler for the overlay. Both are
	 * removed before reposting, so at most one of each is pending.
	 */
	private RunnableControlsFadeOut mFadeout;
	private RunnableControlsInvisible mInvisible;
	
	// コンストラクタ
	public SharePhotoPreview() {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		if(isActionBarSet()){
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}
		// The layout id is stored before super.onCreate so that mLayoutId is already set when
		// setContentView is called with it.
		setLayoutId(R.layout.share_photo_preview);
		super.onCreate(savedInstanceState);
		
		setContentView(mLayoutId,R.id.relativelayout_header);
		
		// Intent extras are read before binding because onServiceConnected loads mFileId. The
		// views must be attached next, or the button fields used just below would still be null.
		getIntentExtra();
		attachBaseView();
		mButtonNext.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				goNext();
			}});
		// Both arrows start hidden. They only appear once setHeader or getPhoto finds non-empty
		// neighbour ids.
		mButtonNext.setVisibility(View.INVISIBLE);
		mButtonPrev.setVisibility(View.INVISIBLE);
		
		mButtonPrev.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				goPrev();
			}});
		mNoImageIcon = getResources().getDrawable(R.drawable.thumbnail_noimage);
	
		Intent intent = new Intent(this, MyPocketService.class);
		// Binding is asynchronous, so mLoader stays null until onServiceConnected. Until then
		// getPhoto does nothing and getDetail returns null. The bind result is kept so onDestroy
		// unbinds only a successful bind.
		mIsBound = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
		
		mControls = (RelativeLayout) 
			findViewById(R.id.controls);
		Drawable backgroundDrawable = getResources().getDrawable(R.drawable.bg_header);
		if(isActionBarSet()) {
			mHeader = (RelativeLayout) getUiComponentFromActionBar(R.id.relativelayout_header);
		} else {
			mHeader = (RelativeLayout) findViewById(R.id.relativelayout_header);
		}
		mHeader.setBackgroundDrawable(backgroundDrawable);
		
		// Face-box and dismiss listeners go on the currently shown slot. setImageDrawable in
		// mProcess re-attaches them when a rotation brings a slot without them into view.
		mImageView[mPosShow].setFaceBoxClickListener(mfbcListener);
		mImageView[mPosShow].setOnDismissListener(odListener);
		mFadeout = new RunnableControlsFadeOut();
		mInvisible = new RunnableControlsInvisible();
		// Clearing any pending fade before posting starts the 3000 ms countdown fresh.
		mHandler.removeCallbacks(mFadeout);
		mHandler.postDelayed(mFadeout, CONTROLS_VIEW_TIME);
		// プリンタ設定をSharedPreferenceから取得
		SharedPreferences pref = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
		String strPrinterName = pref.getString("PRINT_NAME", "");
		String strPrinterAddress = pref.getString("PRINT_ADDRESS", "");
		// A printer counts as configured when at least one of the two stored values is non-empty.
		// For example, a name with an empty address still sets isPrinter to true.
		if (strPrinterName.equals("") && strPrinterAddress.equals("")) {
			isPrinter = false;
		} else {
			isPrinter = true;
		}
		if (isActionBarSet()) {
			setActionBarOnClickListener(R.id.button_menu,this);
		} else {
			findViewById(R.id.button_menu).setOnClickListener(this);
		}
		initActionButton();
	}
	
	/**
	 * Builds the action buttons first, then shows the control panel. showControl calls
	 * checkItemSelected, which looks up those buttons by id, so this order matters.
	 */
	private void initActionButton() {
		setActionButton();
		showControl();
	}
	
	private void setActionButton() {
		RelativeLayout mRelative = (RelativeLayout) findViewById(R.id.relativelayout_action_button);
		LinearLayout action_button = (LinearLayout)getLayoutInflater().inflate(R.layout.preview_action_menu, null);
		mRelative.invalidate();
		// The inflated action menu replaces whatever the container held, and each button is then
		// wired to this activity's onClick.
		mRelative.removeAllViews();
		mRelative.addView(action_button,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		findViewById(R.id.button_share_menu).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_send).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_delete).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_detail).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_download).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_photo_share).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_photo_public).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_edit).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_print_menu).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_print).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_online_print).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_face_menu).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_smiling).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_babyface).setOnClickListener(SharePhotoPreview.this);
		findViewById(R.id.button_line).setOnClickListener(SharePhotoPreview.this);
	}
	
	private void updateActionButton() {
		checkItemSelected();
	}
	
	// ボタン有効/無効処理
	public void checkItemSelected(){
		// Defaults are applied first. The branches below then override them from the cached
		// detail, ownership, the shown image and printer state. Send, delete, share, public and
		// line are left disabled on every path.
		findViewById(R.id.button_detail).setEnabled(true);
		findViewById(R.id.button_send).setEnabled(false);
		findViewById(R.id.button_delete).setEnabled(false);
		findViewById(R.id.button_download).setEnabled(true);
		findViewById(R.id.button_photo_share).setEnabled(false);
		findViewById(R.id.button_photo_public).setEnabled(false);
		findViewById(R.id.button_share_menu).setEnabled(false);
		findViewById(R.id.button_edit).setEnabled(true);
		findViewById(R.id.button_print_menu).setEnabled(true);
		findViewById(R.id.button_print).setEnabled(true);
		findViewById(R.id.button_online_print).setEnabled(true);
		findViewById(R.id.button_face_menu).setEnabled(true);
		findViewById(R.id.button_face_detect).setEnabled(false);
		findViewById(R.id.button_smiling).setEnabled(true);
		findViewById(R.id.button_babyface).setEnabled(true);
		findViewById(R.id.button_line).setEnabled(false);
		
		// 詳細情報が取得出来ていたら
		if(this.getDetail() != null){
			// ダウンロード禁止の時は、ダウンロード不可
			if(mMyShare || mDetail.getAllowdownload() != 0){
				findViewById(R.id.button_download).setEnabled(true);
				findViewById(R.id.button_edit).setEnabled(true);
				findViewById(R.id.button_print_menu).setEnabled(true);
				findViewById(R.id.button_print).setEnabled(true);
				findViewById(R.id.button_online_print).setEnabled(true);
			} else {// 0
				findViewById(R.id.button_download).setEnabled(false);
				findViewById(R.id.button_edit).setEnabled(false);
				findViewById(R.id.button_print_menu).setEnabled(false);
				findViewById(R.id.button_print).setEnabled(false);
				findViewById(R.id.button_online_print).setEnabled(false);
			}
			// 顔関連
			if(mMyShare) {
				// Face actions need a real picture. A null drawable, or the shared no-image icon
				// (compared by identity, since the same instance is reused), disables them.
				if ((mImageView[mPosShow].getDrawable() != null) && (mImageView[mPosShow].getDrawable() != mNoImageIcon)) {
					findViewById(R.id.button_face_menu).setEnabled(true);
					findViewById(R.id.button_smiling).setEnabled(true);
					findViewById(R.id.button_babyface).setEnabled(true);
				} else {
					findViewById(R.id.button_face_menu).setEnabled(false);
					findViewById(R.id.button_smiling).setEnabled(false);
					findViewById(R.id.button_babyface).setEnabled(false);
				}
			} else {
				findViewById(R.id.button_face_menu).setEnabled(false);
				findViewById(R.id.button_smiling).setEnabled(false);
				findViewById(R.id.button_babyface).setEnabled(false);
			}
			if (isPrinter) {
				// Local print needs both a configured printer and the same permission as download:
				// an own share, or allowdownload not 0.
				findViewById(R.id.button_print).setEnabled(mMyShare || mDetail.getAllowdownload() != 0);
			} else {
				findViewById(R.id.button_print).setEnabled(false);
			}
		} else {
			// With no detail cached yet (loader not created or no SHOW entry), every
			// detail-dependent action is disabled, including the detail button itself.
			findViewById(R.id.button_detail).setEnabled(false);
			findViewById(R.id.button_download).setEnabled(false);
			findViewById(R.id.button_edit).setEnabled(false);
			findViewById(R.id.button_print_menu).setEnabled(false);
			findViewById(R.id.button_print).setEnabled(false);
			findViewById(R.id.button_online_print).setEnabled(false);
			findViewById(R.id.button_face_menu).setEnabled(false);
			findViewById(R.id.button_smiling).setEnabled(false);
			findViewById(R.id.button_babyface).setEnabled(false);
		}
	}
	
	/**
	 * Each show* method makes exactly one panel visible, records the matching state, refreshes
	 * button enablement and restarts the fade timer. Back steps from a sub-menu to main, from main
	 * to control, and from control out of the activity.
	 */
	protected void showControl(){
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
	protected void showMainMenu(){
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
	protected void showShareMenu(){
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
	protected void showPrintMenu(){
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
	protected void showFaceMenu(){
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
	
	// 顔情報画面で顔のBoxがクリックされた時の処理
	FaceImageViewScalable.FaceBoxClickListener mfbcListener
	= new FaceImageViewScalable.FaceBoxClickListener() {
		@Override
		public void onFaceBoxClick(int [] coord) {
			// Opens the person/group chooser for the tapped face box, passing its coordinates
			// together with the current file id and title.
			Intent intent = new Intent(SharePhotoPreview.this, PersonalGroupList.class);
			intent.putExtra("coordinates", coord);
			intent.putExtra("file_id", mFileId);
			intent.putExtra("file_name",mFileName);
			intent.putExtra("can_create", true);
			intent.putExtra("needs_one", true);
			intent.putExtra("overwrite", false);
			intent.putExtra("update_person", true);
			startActivity(intent);
		}
	};
	// 顔分析状態画面で顔分析フレームでない部分をクリックされた場合の処理
	FaceImageViewScalable.OnDismissListener odListener = new FaceImageViewScalable.OnDismissListener() {
		
		@Override
		public void onDismisStatus() {
			// When the tap lands outside any face frame, this opens the same chooser in a mode
			// without coordinates and without creation (can_create false).
			Intent intent = new Intent(SharePhotoPreview.this, PersonalGroupList.class);
			intent.putExtra("file_id", mFileId);
			intent.putExtra("file_name",mFileName);
			intent.putExtra("can_create", false);
			intent.putExtra("from_files", true);
			intent.putExtra("needs_one", true);
			intent.putExtra("overwrite", false);
			startActivity(intent);
		}
	};
	
	@Override
	protected void onNewIntent(Intent intent) {

		// Instead of reloading in place, a fresh instance is started with the new extras and this
		// one finishes. The new instance binds and loads from scratch.
		Intent i = new Intent(this, SharePhotoPreview.class);
		i.putExtras(intent);
		startActivity(i);
		finish();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 is the one startEditApplication uses to launch the photo editor. Every
		// other request code, REQUEST_PRINT included, goes to the superclass.
		if (requestCode == 10) {
			// The edit temp folder is cleaned before the result is inspected, whatever the
			// outcome.
			cleanEditTemporaryFolder();
			switch(resultCode) {
			case 0:
				uploadEditImage(data);
				break;
			default:
				// On any code other than 0, the output file prepared for the editor, if one was
				// recorded, is deleted.
				if (mOutputUri != null) {
					UploadInfoConfirm.deleteOriginalFile(true, new File(mOutputUri.getPath()).getAbsolutePath());
				}
				String errorMesage = PhotoPreview.getResultMessage(this, resultCode);
				if (errorMesage == null) {
					break;
				}
				// The result code appears in hexadecimal in the error window, for example 255
				// shows as "ff". When PhotoPreview returns no message for the code, no window is
				// shown.
				CommonDialog.ErrorWindow mWindow = new CommonDialog.ErrorWindow(this,Integer.toHexString(resultCode),errorMesage);
				mWindow.show();
				break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	void onImageTouch(View v,MotionEvent event){
		controlFadeIn();
	}
	
	/**
	 * Called just before the loader runs. It shows the cached title, or clears the title when
	 * nothing is cached, and keeps mFileName in step for face, print and log use.
	 */
	void preExecute(PhfrEntry detail, PhotoLoader.LoadParam... param){
		if(detail != null){
			mTextView.setText(detail.getTitle());
			mFileName = detail.getTitle();
		}
		else{
			mTextView.setText("");
			mFileName = "";
		}
	}
	/**
	 * Called from onProgressUpdate for the shown slot, so the title tracks the entry that has just
	 * loaded.
	 */
	void onUpdate(PhfrEntry detail, PhotoLoader.LoadParam param){
		if(detail == null){
			mTextView.setText("");
			mFileName = "";
		}
		else{
			mTextView.setText(detail.getTitle());
			mFileName = detail.getTitle();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
			mIsLandscape = true;
			// Landscape hides the controls at once, without animation. Portrait brings them back
			// with a new countdown.
			controlFadeOut();
		} else {
			mIsLandscape = false;
			controlFadeIn();
		}
	}
	
	/**
	 * The enabled flag of mControls marks whether the overlay counts as shown. An already enabled
	 * overlay only gets its 3000 ms timer restarted. A disabled one is animated back in and
	 * enabled.
	 */
	protected void controlFadeIn() {
		if (!mIsLandscape) {
			mHandler.removeCallbacks(mInvisible);
			mHandler.removeCallbacks(mFadeout);
			mHandler.postDelayed(mFadeout, CONTROLS_VIEW_TIME);
			if (!mControls.isEnabled()) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.control_fade_in);
				mControls.setEnabled(true);
				mControls.startAnimation(animation);
				mControls.setVisibility(View.VISIBLE);
				if (isActionBarSet()) {
					showActionBar();
				}	
			}
		}
	}
	
	protected void controlFadeOut(){
		// Only acts when the overlay is enabled. Both pending runnables are removed, so a queued
		// fade cannot reappear after the hide.
		if (mControls.isEnabled()) {
			mControls.setEnabled(false);

			mHandler.removeCallbacks(mInvisible);
			mHandler.removeCallbacks(mFadeout);
			//ビューを見えなくする
			mControls.setVisibility(View.INVISIBLE);
			if (isActionBarSet()) {
				hideActionBar();
			}
		}
	}
	
	String getFileId(){ return mFileId;}
	
	/**
	 * The title view lives in the action bar when one is set, otherwise in the layout. The three
	 * image views fill slots 0, 1 and 2 through the starting mPos* values.
	 */
	void attachBaseView(){
		mProgressbar = (ProgressBar) findViewById(R.id.progressbar_sync);
		if(isActionBarSet()) {
			mTextView = (TextView) getUiComponentFromActionBar(R.id.textview_title);
		} else {
			mTextView = (TextView) findViewById(R.id.textview_title);
		}
		mButtonNext = (Button) findViewById(R.id.button_next);
		mButtonPrev = (Button) findViewById(R.id.button_prev);
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mImageView[mPosShow] = (FaceImageViewTouch) findViewById(R.id.imageview_show);
		mImageView[mPosNext] = (FaceImageViewTouch) findViewById(R.id.imageview_next);
		mImageView[mPosPrev] = (FaceImageViewTouch) findViewById(R.id.imageview_prev);
	}
	
	void getIntentExtra(){
		// The file id to open arrives under the group_or_member_id key. getPhoto later overwrites
		// mFileId with whichever file is actually shown.
		mFileId = getIntent().getStringExtra("group_or_member_id");
		mMyShare = getIntent().getBooleanExtra("my_share", false);
	}
	
	protected void setLayoutId(int id){ mLayoutId = id; }
	
	private ServiceConnection mServiceConnection = new ServiceConnection(){

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mService on disconnect leaves mLoader in place. Its callbacks call
			// mService, so loads after a disconnect depend on the service coming back.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MyPocketService.MyPocketBinder)service).getService();
			// The loader exists only from here on. The first getPhoto call loads the file from the
			// intent along with whatever neighbours it can find.
			mLoader = new PhotoLoader(mProcess);
			
			getPhoto(mFileId);
		}};
	
	PhotoLoader.Process mProcess = new PhotoLoader.Process(){
		@Override
		public PhfrEntry getDetail(PhotoLoader.LoadParam param) {
			// The detail request passes no modified value, mode 0 and false. The image request
			// below passes the entry's modified value, mMode and mMyShare.
			PhfrEntry entry = mService.getPhotoShareManager().getSharePhoto(param.fileId, null, 0, false);
			return entry;
		}
		@Override
		public PhfrEntry getPhoto(PhotoLoader.LoadParam param,PhfrEntry entry) {
			PhfrEntry phfr = mService.getPhotoShareManager().getSharePhoto(param.fileId, entry.getModified(),mMode, mMyShare);
			return phfr;
		}
		@Override
		public void onProgressUpdate(PhotoLoader.LoadParam param) {
			// Only the shown slot updates the header and title. Neighbour loads only fill the
			// cache. An entry is kept as mDetail only when its status is 1.
			if(param.showPos == PhotoLoader.ShowPos.SHOW){
				if(param.detail.getStatus() == 1){
					mDetail = param.detail;
				}
				setHeader(param.detail);
				onUpdate(param.detail,param);
				invalidateActionBarMenu();
			}
		}
		@Override
		public void setImageDrawable(ImageView view,Drawable image, PhotoLoader.LoadParam param) {
			// The shown slot rotates on each step, so the view now in the SHOW role may lack the
			// face listeners. They are attached here the first time that happens.
			if (mImageView[mPosShow].hasFaceBoxClickListener() == false) {
				mImageView[mPosShow].setFaceBoxClickListener(mfbcListener);
				mImageView[mPosShow].setOnDismissListener(odListener);
			}
			// A missing image with a loaded detail shows the no-image icon. With both missing, the
			// view keeps whatever it had, which is null for a slot cleared by goNext or goPrev.
			if(image != null){
				view.setImageDrawable(image);
			}
			else if (param.detail != null) {
				Drawable noImage = mNoImageIcon;
				view.setImageDrawable(noImage);
			}
			// The spinner started in getPhoto is hidden only once the shown entry's detail has
			// arrived. Neighbour loads never hide it.
			if(param.showPos == PhotoLoader.ShowPos.SHOW) {
				if (param.detail != null) {
					hideProgress();
				}
			}
			invalidateActionBarMenu();
		}
		@Override
		public void onErrorHandle(PhotoLoader.LoadParam param,Result result) {
			if(param.showPos == PhotoLoader.ShowPos.SHOW) {
				// Errors are reported only for the shown slot and only for a non-null result whose
				// status is not 1.
				if (result != null && result.getStatus() != 1) {
					CommonUtils.errorHandle(SharePhotoPreview.this, result, false);
				}
			}

		}

		
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A face task still running is cancelled so that it no longer runs against this activity
		// after destruction.
		if (mGetEstimateFaceTask != null) {
			mGetEstimateFaceTask.cancel(true);
			mGetEstimateFaceTask = null;
		}
		// Unbind whenever the bind in onCreate succeeded, whether or not the service is connected.
		if(mIsBound){
			unbindService(mServiceConnection);
			mIsBound = false;
		}
	}
	
	protected void showProgress(){
		if(mProgressbar  != null){
			mProgressbar.setVisibility(View.VISIBLE);
		}
	}
	protected void hideProgress(){
		if(mProgressbar != null){
			mProgressbar.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void onImageClick(View view) { }
	
	/**
	 * The fade timer is restarted even when the step is refused. Stepping only happens while the
	 * next arrow is visible, meaning a next id is known.
	 */
	protected void goNext(){
		controlFadeIn();
		if(mButtonNext.getVisibility() == View.VISIBLE){
			mDirection = Direction.Next;

			int showPos, nextPos, prevPos;
			
				Animation anime1 = AnimationUtils.loadAnimation(this,R.anim.preview_to_left);
				Animation anime2 = AnimationUtils.loadAnimation(this,R.anim.preview_from_right);
				mFlipper.setInAnimation(anime2);
				mFlipper.setOutAnimation(anime1);
				mFlipper.showNext();
				// 表示位置を一つ進め、旧Prevの枠を新しいNextに使う
				showPos = mPosShow;	nextPos = mPosNext;	prevPos = mPosPrev;
				// Ring rotation forward, for example (show, next, prev) = (0, 1, 2) becomes (1, 2,
				// 0). The preloaded next slot becomes the shown one, and the old shown slot
				// becomes prev.
				mPosPrev = showPos;
				mPosShow = nextPos;
				mPosNext = prevPos;
				// The slot being reused as the new next is blanked, so it shows nothing until its
				// image loads.
				mImageView[mPosNext].setImageDrawable(null);
			// The loader's cache is shifted to match the rotation before getPhoto reads the SHOW,
			// PREV and NEXT entries again.
			mLoader.cashNext();
			getPhoto(mFileId);
			updateActionButton();
		}
	}
	protected void goPrev(){
		controlFadeIn();
		if(mButtonPrev.getVisibility() == View.VISIBLE){
			mDirection = Direction.Prev;
			
			int showPos, nextPos, prevPos;
				Animation anime1 = AnimationUtils.loadAnimation(this,R.anim.preview_to_right);
				Animation anime2 = AnimationUtils.loadAnimation(this,R.anim.preview_from_left);
				mFlipper.setInAnimation(anime2);
				mFlipper.setOutAnimation(anime1);
				mFlipper.showPrevious();
				// 表示位置を一つ戻し、旧Nextの枠を新しいPrevに使う
				showPos = mPosShow;	nextPos = mPosNext;	prevPos = mPosPrev;
				// Ring rotation backward, for example (0, 1, 2) becomes (2, 0, 1) in the order
				// (show, next, prev). The old next slot becomes the new prev and is blanked.
				mPosNext = showPos;
				mPosShow = prevPos;
				mPosPrev = nextPos;
				mImageView[mPosPrev].setImageDrawable(null);
			mLoader.cashPrev();
			getPhoto(mFileId);
			updateActionButton();
		}
	}
	
	/**
	 * The detail comes from the loader's SHOW cache, not from mDetail. It is null before the
	 * service connects or before the shown entry is cached.
	 */
	PhfrEntry getDetail(){
		return (mLoader != null) ? mLoader.getCash(PhotoLoader.ShowPos.SHOW) : null;
	}
	
	/**
	 * Works out which file to show, plus its neighbours, from the loader's caches, then asks the
	 * loader to fill the three slots. It does nothing until the service has connected.
	 */
	void getPhoto(String fileId){

		if(mLoader != null){
			showProgress();
			mLoader.cancel();
			String aimFile;
			String prev = null,next = null;
			
			// 詳細情報を取得
			mDetail = mLoader.getCash(PhotoLoader.ShowPos.SHOW);
			// A cached detail for the shown slot is authoritative: its own id and neighbour ids
			// are used directly, and setHeader sets the arrows from it.
			if(mDetail != null){
				// 詳細情報から自分、Next、Prevを取得
				aimFile = mDetail.getCurrentFileId();
				next = mDetail.getNextId();
				prev = mDetail.getPrevId();
				setHeader(mDetail);
				mDetail.getTitle();
			}else{
				// 詳細情報が無い場合Prev/Nextのキャッシュから取得
				PhfrEntry prevEntry = mLoader.getCash(PhotoLoader.ShowPos.PREV);
				// Without a shown detail, the current file is inferred from its neighbours. The
				// previous entry's next id is the file to show, and if nothing is cached, fileId
				// is used.
				if(prevEntry != null){
					prev = prevEntry.getCurrentFileId();
					aimFile = prevEntry.getNextId();
					prevEntry.getTitle();
				}else{
					aimFile = fileId;
				}
				PhfrEntry nextEntry = mLoader.getCash(PhotoLoader.ShowPos.NEXT);
				if(nextEntry != null){
					next = nextEntry.getCurrentFileId();
					// When a next entry is cached, its prev id decides the file, even if the
					// previous entry already gave one. For example, prev entry (id a, next b) and
					// next entry (id c, prev b) both point to b.
					aimFile = nextEntry.getPrevId();
					nextEntry.getTitle();
				}
				
				// Head画面の表示設定を行う
				if(next != null && next.length() > 0){
					mButtonNext.setVisibility(View.VISIBLE);
				}else{
					mButtonNext.setVisibility(View.INVISIBLE);
				}
				if(prev != null && prev.length() > 0){
					mButtonPrev.setVisibility(View.VISIBLE);
				}else{
					mButtonPrev.setVisibility(View.INVISIBLE);
				}
			}
			// mFileId follows the file being shown, so download, print, edit, detail and face
			// actions all act on it.
			mFileId = aimFile;
			// ロードパラメータを作成
			PhotoLoader.LoadParam showParam = new PhotoLoader.LoadParam(aimFile,PhotoLoader.ShowPos.SHOW,mImageView[mPosShow]);
			PhotoLoader.LoadParam nextParam = new PhotoLoader.LoadParam(next,PhotoLoader.ShowPos.NEXT,mImageView[mPosNext]);
			PhotoLoader.LoadParam prevParam = new PhotoLoader.LoadParam(prev,PhotoLoader.ShowPos.PREV,mImageView[mPosPrev]);
			// flipperIndex records which slot index each role uses after the latest rotation.
			showParam.flipperIndex = mPosShow;
			nextParam.flipperIndex = mPosNext;
			prevParam.flipperIndex = mPosPrev;
			PhotoLoader.LoadParam [] param = { showParam,nextParam,prevParam };
			
			invalidateActionBarMenu();
			preExecute(mDetail,param);
			mLoader.execute(param);
		}
	}
	

	/**
	 * Headerの画像送り/戻りの処理を設定する
	 * @param detail
	 */
	void setHeader(PhfrEntry detail){
		String next = null, prev = null;
		// A detail counts only with status 1. Otherwise the neighbour ids come from the cached
		// prev and next entries' own ids. This branch reads mLoader, and both callers run only
		// once the loader exists.
		if (detail != null && detail.getStatus() == 1) {
			// 詳細情報からNext、Prevを取得
			next = detail.getNextId();
			prev = detail.getPrevId();
		}
		else{// 詳細情報が取得出来ていない場合
			// Prevをキャッシュから取得
			PhfrEntry prevEntry = mLoader.getCash(PhotoLoader.ShowPos.PREV);
			if(prevEntry != null){	prev = prevEntry.getCurrentFileId(); }
			// Nextをキャッシュから取得
			PhfrEntry nextEntry = mLoader.getCash(PhotoLoader.ShowPos.NEXT);
			if(nextEntry != null){	next = nextEntry.getCurrentFileId(); }
		}

		// Next/Prevボタンを表示/非表示にする
		if(next != null && next.length() != 0){
			mButtonNext.setVisibility(View.VISIBLE);
		}else{
			mButtonNext.setVisibility(View.INVISIBLE);
		}
		if(prev != null && prev.length() != 0){
			mButtonPrev.setVisibility(View.VISIBLE);
		}else{
			mButtonPrev.setVisibility(View.INVISIBLE);
		}
	}
	
	// 詳細画面を表示する
	void startDetail(){
		// The detail screen gets the original extras, with group_or_member_id replaced by the file
		// shown now. An existing detail screen is brought forward rather than stacked.
		Intent intent = new Intent(this,SharePhotoDetail.class);
		intent.putExtras(getIntent());
		intent.putExtra("group_or_member_id", mFileId);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	/**
	 * These are mode values for image requests. mMode defaults to PREVIEW and is passed to
	 * getSharePhoto.
	 */
	static int THUMBNAIL = 2,PREVIEW = 3;
	final static int IMAGE_SHOW_INDEX = 0;
	final static int IMAGE_NEXT_INDEX = 1;
	final static int IMAGE_PREV_INDEX = 2;
	
	/**
	 * Queues the current file for background download. It returns null on success and the failing
	 * list result otherwise, so onPostExecute reports only failures.
	 */
	private class DownloadTask extends AsyncTask<Void,Void,Result>{
		CommonDialog.ProgressWindow mProgress;
		@Override
		protected void onPreExecute() {
			
			mProgress = new CommonDialog.ProgressWindow(SharePhotoPreview.this);
			mProgress.show();
		}

		@Override
		protected Result doInBackground(Void... params) {
			List<DownloadManager.DownloadInfo> addList;
			addList = new ArrayList<DownloadManager.DownloadInfo>();
			DebugUtil.LOG.d("DD","download mFileId=" + mFileId);
			EntryList contentsList = mService.getFileManager().createDownloadList(mFileId, 0, null);
			Result result = contentsList;
			// Status 1 means the list was built. Its entries are handed to the download manager,
			// and the result is cleared to signal success.
			if(contentsList.getStatus() == 1){
				addList.addAll(contentsList.getDownloadInfoList());
				mService.getDownloadManager().addDownloadFiles(addList);
				result = null;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			if(mProgress.isShowing()){ mProgress.dismiss(); }
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Result result) {
			mProgress.dismiss();
			if(result != null){
				CommonUtils.errorHandle(SharePhotoPreview.this,result, true);
			}
		}
	}
	
	PhotoLoader mLoader;
	PhfrEntry mDetail;
	ViewFlipper mFlipper;
	private String mFileId;
	String mGroupId;
	int mLayoutId,mShowLimit = 100;
	int mMode = PREVIEW;
	Handler mHandler = new Handler();
	Button mButtonNext,mButtonPrev;
	TextView mTextView;
	protected MyPocketService mService;
	private boolean mIsBound;
	private FaceImageViewScalable.GetEstimateFaceTask mGetEstimateFaceTask;
	
	protected ProgressBar mProgressbar;
	
	protected void goDownload(){
		DownloadTask downloadTask = new DownloadTask();
		downloadTask.execute();
	}
	
	class PhotoEditDownloadTask extends AsyncTask<Void, Void, Result> {
		CommonDialog.ProgressWindow mProgressWindow;

		public PhotoEditDownloadTask() {
			// The progress window is created when the task object is built, on the caller's
			// thread, before execute.
			mProgressWindow = new CommonDialog.ProgressWindow(SharePhotoPreview.this);
		}
		
		@Override
		protected Result doInBackground(Void... param) {
			// doInBackground does not run on the UI thread, so showing the window is posted to
			// mHandler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressWindow.show();
				}		
			});

			// Without a cached detail, null is returned. onPostExecute treats null like success,
			// and startEditApplication then does nothing.
			PhfrEntry photoDetail = getDetail();
			if (photoDetail == null) {
				return null;
			}
			Result result = 
					mService.getFileManager().getTempPhotoEdit(mFileId, mGroupId, photoDetail.getTitle());
			return result;
		}
		
		@Override
		protected void onPostExecute(Result result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressWindow.dismiss();
				}
			});
			
			// A null result, or a result with status 1, continues to the editor. Any other status
			// is reported as an error.
			if (result == null || result.getStatus() == 1) {
				startEditApplication(result);
			} else {
				CommonUtils.errorHandle(SharePhotoPreview.this, result, true);
			}
		}
	}
	
	private void downloadImageFile() {
		
		// Editing needs writable storage for the temp copy. Without it a hint is shown and no task
		// starts.
		if (!CommonUtils.isWritableStorage()) {
			CommonUtils.hintPopup(this, getString(R.string.H67));
			return;
		}
		PhotoEditDownloadTask task = new PhotoEditDownloadTask();
		task.execute();
	}
	
	private void uploadEditImage(Intent data) {
		Intent intent 
			= PhotoPreview.getUploadConfirmIntent(this, data, 0);
		startActivity(intent);
	}

	private void cleanEditTemporaryFolder() {
		MyPocketUtils.cleanTempEditFolder();
	}

	/**
	 * Uses the first download entry's saved file as the editor input. The output path is derived
	 * from the file name with a png suffix changed to jpg. That output URI is kept so
	 * onActivityResult can delete it when editing fails.
	 */
	private void startEditApplication(Result result) {
		if (result != null) {
			EntryList entryList = (EntryList)result;
			List<DownloadManager.DownloadInfo> fileList = entryList.getDownloadInfoList();
			if (fileList != null) {
				DownloadManager.DownloadInfo info = fileList.get(0);
				if (info != null) {
					File saveFile = info.getSaveFile();
					if (saveFile != null) { 
						Uri uriInputImagePath = Uri.parse(saveFile.getPath());
						// 出力先画像パスの設定
						Uri uriOutuputImagePath 
								= PhotoPreview.getEditOutputImagePath(MyPocketUtils.suffixPngToJpg(saveFile.getName()));
						// 写真加工アプリ起動用のインテントを作成
						mOutputUri = uriOutuputImagePath;
						Intent photoEditIntent 
									= PhotoPreview.getPhotoEditIntent(uriInputImagePath, uriOutuputImagePath);
						// 写真加工アプリへ遷移
						startActivityForResult(photoEditIntent, 10);
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		int id = v.getId();
		switch(id){
		case R.id.button_share_menu:
			showShareMenu();
			break;
		case R.id.button_download:
			goDownload();
			break;
		case R.id.button_print_menu:
			showPrintMenu();
			break;
		case R.id.button_print:
			BitmapDrawable bd;
			// Local print sends the bitmap currently drawn in the shown slot together with the
			// file id.
			bd = (BitmapDrawable)mImageView[mPosShow].getDrawable();
			CommonUtils.goPrint(this, mService.getPhotoManager(), mFileId, bd);
			break;
		case R.id.button_online_print:
			// Online print takes an array of file ids, here holding just the current one. The
			// request is logged right after the print screen is launched.
			String[] param = {mFileId};
			intent.setClass(this, PrintService.class);
			intent.putExtra("file_id", param);
			startActivityForResult(intent, REQUEST_PRINT);
			sendPrintLog();
			break;
		case R.id.button_menu:
			showMainMenu();
			break;
		case R.id.button_edit:
			downloadImageFile();
			break;
		case R.id.button_detail:
			startDetail();
			break;
		case R.id.button_face_menu:
			showFaceMenu();
			break;
		case R.id.button_face_detect:
			// Any running face task is cancelled before a new one starts, so mGetEstimateFaceTask
			// always refers to the latest request.
			if (mGetEstimateFaceTask != null) {
				mGetEstimateFaceTask.cancel(true);
				mGetEstimateFaceTask = null;
			}
			mGetEstimateFaceTask = mImageView[mPosShow].startGetEstimateFaceTask(SharePhotoPreview.this,
					mService.getFacialRecognitionManager(),
					FaceImageViewScalable.FaceType.NORMAL,
					mFileId,
					this,
					mFileName);
			break;
		case R.id.button_smiling:
			if (mGetEstimateFaceTask != null) {
				mGetEstimateFaceTask.cancel(true);
				mGetEstimateFaceTask = null;
			}
			mGetEstimateFaceTask = mImageView[mPosShow].startGetEstimateFaceTask(SharePhotoPreview.this,
					mService.getFacialRecognitionManager(),
					FaceImageViewScalable.FaceType.SMILING,
					mFileId,
					this,
					mFileName);
			break;
		case R.id.button_babyface:
			if (mGetEstimateFaceTask != null) {
				mGetEstimateFaceTask.cancel(true);
				mGetEstimateFaceTask = null;
			}
			mGetEstimateFaceTask = mImageView[mPosShow].startGetEstimateFaceTask(SharePhotoPreview.this,
					mService.getFacialRecognitionManager(),
					FaceImageViewScalable.FaceType.BABYFACE,
					mFileId,
					this,
					mFileName);
			break;
		}
	}
	@Override
	public void onBackPressed() {
		// Back walks the menu levels: share, face and print return to main, main returns to
		// control, and control (or an unknown state) leaves the activity.
		switch (mShowMenuState) {
		case SHOW_MENU_STATE_SHARE:
			showMainMenu();
			break;
		case SHOW_MENU_STATE_FACE:
			showMainMenu();
			break;
		case SHOW_MENU_STATE_PRINT:
			showMainMenu();
			break;
		case SHOW_MENU_STATE_MAIN:
			showControl();
			break;
		case SHOW_MENU_STATE_CONTROL:
			super.onBackPressed();
			break;
			default:
			super.onBackPressed();
			break;
		}
	}

	@Override
	public void onCancel(FaceImageViewScalable.GetEstimateFaceTask task) {
		task.cancel(true);
		// The field is cleared only when it still holds this task, so a newer task started in the
		// meantime stays tracked.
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
	
	private void sendPrintLog() {
		ActionLogData logData = new ActionLogData();
		logData.setActDate(ActionLogUtil.getActDate());
		// Each call records an online-print action with id 24 for the current file name, then asks
		// the log manager to send the queued actions.
		logData.setActId(24);
		logData.setFileName(mFileName);
		logData.setFileKind(ActionLogUtil.getFileKind((mFileName)));
		logData.setPrintKind("online_print");
		ActionLogManager.getInstance().addActionLog(logData);
		ActionLogManager.getInstance().sendActionLog();
	}
	
	/**
	 * Disabling the overlay as the animation starts lets a later controlFadeIn see it as hidden
	 * and play the fade-in again.
	 */
	private class RunnableControlsFadeOut implements Runnable {
		@Override
		public void run() {
			Animation animation = AnimationUtils.loadAnimation(SharePhotoPreview.this, R.anim.control_fade_out);
			mControls.setEnabled(false);
			mControls.startAnimation(animation);

			mHandler.removeCallbacks(mInvisible);
			mHandler.removeCallbacks(mFadeout);

			// Hiding is scheduled for when the fade-out animation ends, so the controls leave the
			// layout only after they have faded.
			mHandler.postDelayed(mInvisible, animation.getDuration());
		}
	}
	
	/**
	 * This is the second stage of the timed fade. It makes the overlay invisible and hides the
	 * action bar when one is in use.
	 */
	private class RunnableControlsInvisible implements Runnable {
		@Override
		public void run() {
			mControls.setVisibility(View.INVISIBLE);
			if (isActionBarSet()) {
				hideActionBar();
			}
		}
	}
}
