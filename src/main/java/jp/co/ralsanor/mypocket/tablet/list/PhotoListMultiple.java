/*
 * Shows a page of photo entries as a multi-select list and runs actions on the checked items.
 * Entries come from the photo manager page by page, are filtered by a file-name check, and become
 * FileItem rows with a share/public badge and a formatted date. Each action button in onClick
 * starts a fresh AsyncTask. Each task captures checked positions on the UI thread in onPreExecute
 * and gathers IDs and names in doInBackground. In onPostExecute it opens an editor, queues
 * downloads, sends an image to an external chat app, or logs a print request. checkItemSelected
 * disables buttons whose selection rules the current checked set breaks and shows a warning toast
 * once each time a rule is first broken.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.edit.SceneEdit;
import jp.co.ralsanor.mypocket.tablet.edit.TagEdit;
import jp.co.ralsanor.mypocket.tablet.home.PrintService;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.UriList;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;
import jp.co.ralsanor.mypocket.tablet.share.photo.PublicSetting;
import jp.co.ralsanor.mypocket.tablet.share.photo.ShareSetting;

/**
 * Action buttons in the action menu are routed through onClick; anything it does not handle falls
 * through to the base list's handler.
 */
public class PhotoListMultiple extends BasePhotoList implements View.OnClickListener{

	// 共有設定・公開設定の最大選択数
	private static final int SHARE_PUBLIC_MAX_SELECT = 100;
	
	/**
	 * Set to false in onResume and not read elsewhere in this class.
	 */
	private boolean mShowStartupHint = true;
	/**
	 * One-shot flag for the over-limit toast: cleared when the toast shows and set again once the
	 * checked count is back within the limit, so the toast appears once per crossing.
	 */
	private boolean mShowOverSelectHint = true;
	/**
	 * One-shot flag for the non-image toast, cleared when shown and re-armed when the checked
	 * items contain no non-image file.
	 */
	private boolean mShowPngSelectHint = true;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate so the layout views it looks up already exist.
		initViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initViews();
		// initViews re-enables the share and public buttons unconditionally, so the selection
		// rules must be applied again afterwards or a too-large or non-image selection would leave
		// them enabled.
		checkItemSelected();
	}

	private void initViews() {
		// タイトル
		String title = getIntent().getStringExtra("title");
		// The title is only replaced when the launching intent carries a "title" extra.
		if(title != null ) {
			setInitTitleText(title);
		}

		//メニューバー関係
		//グローバルメニューバーを非表示
		findViewById(R.id.framelayout_global_menu).setVisibility(View.GONE);

		//グローバルメニューバー(ダミー）を非表示
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.GONE);

		//アクションバーを表示
		findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.VISIBLE);
		
		// Enabled here without checking the selection; checkItemSelected is what disables them, so
		// it has to run after this.
		findViewById(R.id.button_photo_share).setEnabled(true);// 共有設定
		findViewById(R.id.button_photo_public).setEnabled(true);// 公開設定
		
	}

	protected void onResume() {
		super.onResume();

		if (mShowStartupHint) {
			mShowStartupHint = false;
		}
	}


	@Override
	protected EntryList getEntryList(String searchFlag,
			String searchKey,
			int searchTarget,
			int pageNo,
			int showLimit,
			String searchFileName) {
		// searchTarget and searchFileName are accepted but not passed on; only the flag, key, page
		// number and page size reach the photo manager.
		EntryList entryList = getService().getPhotoManager().
				getPhotoList(
						searchFlag,
						searchKey,
						pageNo,
						showLimit
						);
		return entryList;
	}

	@Override
	protected List<BaseItem> createItemList(EntryList list) {
		ArrayList<BaseItem> result = new ArrayList<BaseItem>();
		// Entries whose file name fails isPhotoFromMyPocket are dropped, so the returned list can
		// be shorter than the page that was fetched.
		for (int i = 0; i < list.getEntryList().size(); i++) {
			EntryList.Entry entry = list.getEntryList().get(i);
			if (MyPocketUtils.isPhotoFromMyPocket(entry.getFileName())) {
				FileItem item = createFileItem(entry);
				result.add(item);
			}
		}
		return result;
	}

	private void finishWithResultOK() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	protected void setupItemView(int position, BaseItem item, BaseItemView view) {
		// チェックボックス表示
		super.setupItemView(position, item, view);

		FileItem fileItem = (FileItem)item;
		
		// 左下に共有or公開アイコン表示
		int resId = 0;
		// Badge choice: sharePrivacy 1 alone gives ic_share, privacy 1 alone gives ic_public, and
		// both equal to 1 first pick ic_share and then replace it with ic_share_public.
		if (fileItem.sharePrivacy == 1) {
			resId = R.drawable.ic_share;
		}
		if (fileItem.privacy == 1) {
			if (resId == 0) {
				resId = R.drawable.ic_public;
			} else {
				resId = R.drawable.ic_share_public;
			}
		}
		if (resId == 0) {
			// With no badge the icon is hidden explicitly rather than left in whatever state the
			// view had before.
			view.iconSharePublic.setVisibility(View.GONE);
		} else {
			view.iconSharePublic.setImageResource(resId);
			view.iconSharePublic.setVisibility(View.VISIBLE);
		}
		
	}

	private FileItem createFileItem(EntryList.Entry entry) {
		FileItem item = new FileItem();
		item.fileId = entry.getFileId();
		item.folderId = entry.getFolderId();
		item.scheme = entry.getScheme();
		item.kind = entry.getKind();
		item.localPath = entry.getLocalPath();
		item.modified = entry.getModified();
		item.upperLeftText = entry.getFileName();
        
		// 文字部分
		item.sharePrivacy = entry.getSharePrivacy();
		item.privacy = entry.getPrivacy();
		// lowerLeftText is only set when a modified date exists; the date pattern comes from
		// string resource F103.
		if (item.modified != null ) {
			item.lowerLeftText =
					new SimpleDateFormat(
							getString(R.string.F103)
							)
							.format(item.modified);
			}

		// チェックボックス表示
		item.showCheckBox = true;
		// チェック不可の場合はDisableとする
		if (! item.showCheckBox) {
			item.disabled = true;
		}
		return item;
	}

	private String getId(FileItem item) {
		// A null or empty fileId falls back to folderId; e.g. fileId "" with folderId "f1" returns
		// "f1".
		if (item.fileId != null && item.fileId.length() != 0) {
			return item.fileId;
		}
		return item.folderId;
	}

	protected Object loadItemIcon(BaseItem baseItem) {
		FileItem item = (FileItem)baseItem;
		// Thumbnail is requested by file ID with a fixed "0" argument and the modified date.
		return getService().getFileManager().
				getThumbnailPhoto(
						item.fileId,
						"0",
						item.modified
						);
	}

	public void checkItemSelected() {
		// 選択条件でコントロールする
		// 1)設定可能なボタン全てに対して条件を適用する
		// 2)違反時はトーストを表示
		
		// 選択件数
		if (getCheckedItemCount()  > SHARE_PUBLIC_MAX_SELECT) {
			// 公開設定・共有設定は100枚を超えると不可
			findViewById(R.id.button_photo_share).setEnabled(false);// 共有設定
			findViewById(R.id.button_photo_public).setEnabled(false);// 公開設定
			
			if (mShowOverSelectHint) {
				mShowOverSelectHint = false;
				Toast.makeText(this, getString(R.string.TO1003), Toast.LENGTH_LONG).show();
			}
		}else{
			// Re-arming here lets the toast show again the next time the count goes over the
			// limit.
			mShowOverSelectHint =true;
		}
		
		boolean containPngFlg = false;
		// 削除できない種類を含むか
		for (BaseItem baseItem : getCheckedItems(false)) {
			if (! isDeletableKind(baseItem.kind)) {
				// 不可
				findViewById(R.id.button_delete).setEnabled(false);
				break;
			}
		}
		// 画像以外を含むか
		for (BaseItem baseItem : getCheckedItems(false)) {
			FileItem item = (FileItem)baseItem;
			// The image check is made on the file name held in upperLeftText, not on the file
			// contents.
			if (! MyPocketUtils.isPhotoImage(item.upperLeftText)) {
				// 不可
				findViewById(R.id.button_photo_share).setEnabled(false);// 共有設定
				findViewById(R.id.button_photo_public).setEnabled(false);// 公開設定
				containPngFlg =true;
				break;
			}
		}
		
		
		// 複数選択時はLINE送信ボタンを無効にする。
		if (getCheckedItemCount()  > 1) {
			// Only disables; with zero or one item checked the button state is left as it is.
			findViewById(R.id.button_line).setEnabled(false);
		}
		
		// pngを含む
		if (containPngFlg) {
			//トースト表示
			if (mShowPngSelectHint) {
				Toast.makeText(this, getString(R.string.TO1002), Toast.LENGTH_LONG).show();
				mShowPngSelectHint = false;
			}
		}else{
			mShowPngSelectHint = true;
		}
	}
	
	/**
	 * Lineの送信ダウンロード確認
	 */
	private void downloadSendImageFile() {
		// External storage must be writable before the temporary image is fetched; otherwise a
		// hint popup is shown and nothing is downloaded.
		if (! CommonUtils.isWritableStorage()) {
			//外部共有ファイルのメモリ不足アラート表示
			CommonUtils.hintPopup(this, getString(R.string.H67));
		}else{
			// ダウンロード確認＆実行
			PhotoSendDownloadTask task = new PhotoSendDownloadTask();
			task.execute();
		}
	}

	/**
	 * Takes the temporary file from the send-download result and hands it to an external chat app;
	 * every missing piece (null result, list, info or file) makes it return without any message.
	 */
	private void startLineApplication(Result result) {
		if (result == null) {
			return;
		}
		// ダウンロード結果よりダウンロードファイルを取得
		EntryList list = (EntryList)result;
		List<DownloadManager.DownloadInfo> infoList  = list.getDownloadInfoList();
		if (infoList == null) {
			return;
		}
		// Only the first download entry is sent.
		DownloadManager.DownloadInfo info = infoList.get(0);
		if (info == null) {
			return;
		}
		File downloadFile = info.getSaveFile();
		if (downloadFile == null) {
			return;
		}
		// Lineアプリ起動
		Intent intent = new Intent();
		// Targets a fixed package and activity; if that app is missing, startActivity throws and
		// the catch below shows E1004 instead of crashing.
		intent.setComponent(new ComponentName("jp.naver.line.android","jp.naver.line.android.activity.selectchat.SelectChatActivity"));
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(downloadFile));
		try {
			startActivity(intent);
		}catch(Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.E1004),Toast.LENGTH_LONG).show();
		}
	}

	public void onClick(View view) {
		// Each click builds a new task object because an AsyncTask instance can only be executed
		// once.
		switch (view.getId()) {
		case R.id.button_download:
			// ダウンロード
			DownloadTask task = new DownloadTask();
			task.execute();
			break;
		case R.id.button_tag:
			// タグ
			TagEditTask tagEditTask = new TagEditTask();
			tagEditTask.execute();
			break;
		case R.id.button_delete:
			// 削除
			DeleteTask deleteTask = new DeleteTask();
			deleteTask.execute();
			break;
		case R.id.button_send:
			// 共有
			ShareTask shareTask = new ShareTask();
			shareTask.execute();
			break;
	    case R.id.button_photo_public:
            // 公開設定
	    	PhotoPublicEditTask photoPublicEditTask = new PhotoPublicEditTask();
	    	photoPublicEditTask.execute();
            break;
	    case R.id.button_photo_share:
            // 共有設定
	    	PhotoShareEditTask photoShareEditTask = new PhotoShareEditTask();
	    	photoShareEditTask.execute();
            break;
		case R.id.button_line:
			downloadSendImageFile();
			break;
		case R.id.button_online_print:
			// オンラインプリント
			PrintServiceTask printServiceTask = new PrintServiceTask();
			printServiceTask.execute();
			break;
		default:
			// Buttons not handled here are passed to the base list's handler.
			super.onClick(view);
			break;
		}
	}



	/**
	 * Supplies the delete call and the photo-info lookup that the base delete task runs for each
	 * item.
	 */
	class DeleteTask extends BaseDeleteTask {
		@Override
		protected Result doDeleteItem(BaseItem baseItem) {
			return getService().getFileManager().deleteFile(baseItem.fileId);
		}
		@Override
		protected Result doGetFileInfo(BaseItem baseItem) {
			return getService().getPhotoManager().getPhotoInfo(baseItem.fileId);
		}
	}
	
	class ShareTask extends BaseShareTask {
	
		@Override
		protected UriList doGetDownloadUri(BaseItem[] items) {
	
			// Builds parallel arrays, so ids[i] and kinds[i] describe the same item; IDs come from
			// getId and can therefore be folder IDs.
			int n = items.length;
			String[] ids = new String[n];
			int[] kinds = new int[n];
			for (int i = 0; i < n; i++) {
				FileItem item = (FileItem)items[i];
				ids[i] = getId(item);
				kinds[i] = item.kind;
			}
			return getService().getPhotoManager().getDownloadUrl(ids, kinds);
	
		}
	
	}
	
	/**
	 * doInBackground always returns null, so onPostExecute always opens the tag editor; the error
	 * branch is only reached if that changes.
	 */
	class TagEditTask extends AsyncTask<Void, Void, Result> {
	
		String[] mFileIds;
	
		int[] mCheckedIndices;
	
		@Override protected void onPreExecute() {
			mCheckedIndices = getCheckedItemPositions();
		}
	
		@Override protected Result doInBackground(Void... param) {
	
			int numSuccess = 0;
			ArrayList<String> fileIds = new ArrayList<String>();
			for (BaseItem item : getCheckedItems()) {
				fileIds.add(item.fileId);
				numSuccess++;
			}
			// With nothing checked mFileIds stays null and the editor receives a null "file_id"
			// extra.
			if (numSuccess >= 1) {
				mFileIds = fileIds.toArray(new String[fileIds.size()]);
			}
	
			return null;
		}
	
		@Override protected void onPostExecute(Result result) {
	
			if (result == null) {
	
				Intent intent = new Intent(PhotoListMultiple.this, TagEdit.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("file_id", mFileIds);
				// A tag name from the launching intent is forwarded as a one-element array
				// together with a flag asking the editor to warn on deselection.
				String tagName = getIntent().getStringExtra("tag_name");				
				if (tagName != null) {
					intent.putExtra("tag_name", new String[] {tagName});
					intent.putExtra("warn_deselect", true);
				}
				// Request code 7 identifies the tag editor's result.
				startActivityForResult(intent, 7);
			}
			else {
				CommonUtils.errorHandle(PhotoListMultiple.this, result, true);
			}
		}
	}
	
	class SceneTask extends AsyncTask<Void, Void, Void> {
	
		private String[] mFileIds;
	
		private String[] mSceneIds;
	
		@Override protected Void doInBackground(Void... param) {
	
			int numSuccess = 0;
			ArrayList<String> fileIds = new ArrayList<String>();
			for (BaseItem item : getCheckedItems()) {
				fileIds.add(item.fileId);
				numSuccess++;
			}
			if (numSuccess >= 1) {
				mFileIds = fileIds.toArray(new String[fileIds.size()]);
			}
			String sceneId = getSearchKey();
			if (sceneId != null) {
				// Underscores and commas both act as separators; e.g. key "a_b,c" becomes ["a",
				// "b", "c"].
				mSceneIds = sceneId.replaceAll("_", ",").split(",");
			}
	
			return null;
		}
	
		@Override protected void onPostExecute(Void result) {
			Intent intent = new Intent(PhotoListMultiple.this, SceneEdit.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("file_id", mFileIds);
			// Scene IDs are only forwarded when this screen was launched with search_flag "7".
			if (getIntent().getStringExtra("search_flag").equals("7")) {
				// シーン編集から起動した場合
				intent.putExtra("scene_id", mSceneIds);
				intent.putExtra("sceneedit_warn_deselect", true);
			}
			startActivityForResult(intent, 7);
		}
	}



	private class DownloadTask extends AsyncTask<Void, Void, Result> {
	
		CommonDialog.ProgressWindow mProgress;
	
		int[] mCheckedIndices;
	
		MyPocketService mService;
	
		/**
		 * Service and checked positions are captured on the UI thread before the background work
		 * starts.
		 */
		@Override protected void onPreExecute() {
			mProgress = new CommonDialog.ProgressWindow(PhotoListMultiple.this);
			mProgress.show();
			mService = getService();
			mCheckedIndices = getCheckedItemPositions();
		}
	
		@Override protected Result doInBackground(Void... params) {
	
			// No checked items returns null, which onPostExecute treats as success and closes the
			// screen.
			if (mCheckedIndices == null || mCheckedIndices.length == 0) {
				return null;
			}
	
			ArrayList<DownloadManager.DownloadInfo> infoList = new ArrayList<DownloadManager.DownloadInfo>();
			for (BaseItem item : getCheckedItems(false)) {
				String id = item.fileId;
				int kind = item.kind;
				EntryList list = mService.getFileManager().createDownloadList(id, kind);
				// Status 1 is treated as success; the first item with any other status stops the
				// loop and its list is returned as the error.
				if (list.getStatus() != 1) {
					return list;
				}
				infoList.addAll(list.getDownloadInfoList());
			}
			// Downloads are queued in one call only after every item's list was built, so a
			// failure part-way queues nothing.
			mService.getDownloadManager().addDownloadFiles(infoList);
	
			return null;
		}
	
		@Override protected void onPostExecute(Result result) {
	
			mProgress.dismiss();
			if (result == null) {
				// Success closes this screen with RESULT_OK and an empty intent.
				finishWithResultOK();
			}
			else {
				CommonUtils.errorHandle(PhotoListMultiple.this, result, true);
			}
	
		}
	
	}

	
	
	// 公開設定
	class PhotoPublicEditTask extends AsyncTask<Void, Void, Result> {

		/**
		 * Stays 0 unless exactly one file is checked, in which case it carries that file's privacy
		 * value to the editor.
		 */
		int mState = 0;
		
		CommonDialog.ProgressWindow mProgress;

		String[] mFileIds;
		
		String[] mFileNames;

		int[] mCheckedIndices;

		@Override protected void onPreExecute() {
			mProgress = new CommonDialog.ProgressWindow(PhotoListMultiple.this);
			mProgress.show();
			mCheckedIndices = getCheckedItemPositions();
		}

		@Override protected Result doInBackground(Void... param) {

			int numSuccess = 0;
			ArrayList<String> fileIds = new ArrayList<String>();
			ArrayList<String> fileNames = new ArrayList<String>();
			int st=0;
			for (BaseItem item : getCheckedItems()) {
				fileIds.add(item.fileId);
				fileNames.add(item.upperLeftText);
				FileItem i = (FileItem)item;
				// Overwritten on each pass, so it ends as the last item's privacy; it is only used
				// when a single item is checked.
				st = i.privacy;
				numSuccess++;
			}
			if (numSuccess >= 1) {
				mFileIds = fileIds.toArray(new String[fileIds.size()]);
				mFileNames = fileNames.toArray(new String[fileNames.size()]);
			}
			// 選択ファイルが1つの場合は状態を変更する(引数にstateを追加する)
			if (mFileIds != null && mFileIds.length == 1) {
				mState =st;
			}
			return null;
		}

		@Override protected void onPostExecute(Result result) {

			mProgress.dismiss();
			if (result == null) {
				// 公開設定を開く
				Intent intent = new Intent(PhotoListMultiple.this, PublicSetting.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("public_setting_file_id", mFileIds);
				intent.putExtra("public_setting_file_name", mFileNames);
				intent.putExtra("public_setting_state", mState);
				// Request code 11 identifies the public-setting editor's result.
				startActivityForResult(intent, 11);
			}
			else {
				CommonUtils.errorHandle(PhotoListMultiple.this, result, true);
			}
		}
	}
	
	// 共有設定
	class PhotoShareEditTask extends AsyncTask<Void, Void, Result> {

		String[] mFileIds;
		
		String[] mFileNames;

		int[] mCheckedIndices;

		@Override protected void onPreExecute() {
			mCheckedIndices = getCheckedItemPositions();
		}

		@Override protected Result doInBackground(Void... param) {

			int numSuccess = 0;
			ArrayList<String> fileIds = new ArrayList<String>();
			ArrayList<String> fileNames = new ArrayList<String>();
			for (BaseItem item : getCheckedItems()) {
				fileIds.add(item.fileId);
				fileNames.add(item.upperLeftText);
				numSuccess++;
			}
			// With nothing checked both arrays stay null and are passed to the editor as null
			// extras.
			if (numSuccess >= 1) {
				mFileIds = fileIds.toArray(new String[fileIds.size()]);
				mFileNames = fileNames.toArray(new String[fileNames.size()]);
			}

			return null;
		}

		@Override protected void onPostExecute(Result result) {

			if (result == null) {
				Intent intent = new Intent(PhotoListMultiple.this, ShareSetting.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("share_setting_file_id", mFileIds);
				intent.putExtra("share_setting_file_name", mFileNames);
				// Request code 12 identifies the share-setting editor's result.
				startActivityForResult(intent, 12);
			}
			else {
				CommonUtils.errorHandle(PhotoListMultiple.this, result, true);
			}
		}
	}
	
	// 送信ダウンロードタスク
	class PhotoSendDownloadTask extends AsyncTask<Void, Void, Result>{

		/**
		 * Created when the task is constructed, which happens in onClick on the UI thread.
		 */
		CommonDialog.ProgressWindow mProgressWindow = new CommonDialog.ProgressWindow(PhotoListMultiple.this);

		// コンストラクタ
		public PhotoSendDownloadTask() {
		}


		protected Result doInBackground(Void... param) {

			// 進捗ダイアログを表示する
			mHandler.post(new Runnable(){
				public void run() {
					mProgressWindow.show();
				}});
			
			// Only the first checked item is sent.
			BaseItem item = getCheckedItems()[0];
			if (item == null) {
				return null;
			}
			// Fetches a temporary copy of the photo under its file name for sending, with a fixed
			// "0" argument.
			return getService().getFileManager().
					getTempPhotoEdit(
							item.fileId,
							"0",
							item.upperLeftText
							);
		}

		protected void onPostExecute(Result result) {

			mHandler.post(new Runnable(){
				public void run() {
					mProgressWindow.dismiss();
				}});
			
			// Only a non-null result with a status other than 1 is an error; a null result also
			// goes to startLineApplication, which returns at once on null.
			if ((result != null) && (result.getStatus() != 1)){
				CommonUtils.errorHandle(PhotoListMultiple.this, result, true);
			} else {
				// LINEアプリ起動
				startLineApplication(result);
			}
		}
	}
	
	
	/**
	 * Row model for one photo entry: the share and public privacy values drive the badge, and
	 * modified drives both the date text and the thumbnail request.
	 */
	class FileItem extends BaseItem {
		File localPath;
		Date modified;
		int sharePrivacy;
		int privacy;
		String scheme;
	}



    private class PrintServiceTask extends AsyncTask<Void, Void, Result> {

        String[] mFileIds;
        String[] mFileNames;
        /**
         * Captured in onPreExecute so every log entry from one print request carries the same
         * date.
         */
        private String mActDate;

        int[] mCheckedIndices;

        CommonDialog.ProgressWindow mProgress;

        @Override
        protected void onPreExecute() {
            // アクションログ：日付取得
            mActDate = ActionLogUtil.getActDate();

            mProgress = new CommonDialog.ProgressWindow(PhotoListMultiple.this);
            mProgress.show();
            mCheckedIndices = getCheckedItemPositions();
        }

        @Override protected Result doInBackground(Void... param) {
            ArrayList<String> fileIds = new ArrayList<String>();
            ArrayList<String> fileNames = new ArrayList<String>();

            // Items are read by the positions captured on the UI thread rather than through
            // getCheckedItems.
            for (int i: mCheckedIndices) {
                BaseItem item = getItem(i);
                fileIds.add(item.fileId);
                fileNames.add(item.upperLeftText);
            }
            mFileIds = fileIds.toArray(new String[fileIds.size()]);
            mFileNames = fileNames.toArray(new String[fileIds.size()]);
            return null;
        }

        @Override protected void onPostExecute(Result result) {

            mProgress.dismiss();

            if (result == null) {
                // オンラインプリント画面を開く
                Intent intent = new Intent(PhotoListMultiple.this, PrintService.class);
                intent.putExtra("file_id", mFileIds);
                // Request code 10 identifies the print screen's result; only file IDs are passed,
                // the names are used for logging.
                startActivityForResult(intent, 10);

                // アクションログ：オンラインプリント印刷
                for(int i = 0; i < mFileNames.length; i++) {
                    // One action-log entry per file, with action ID 24, a file kind derived from
                    // the name, and print kind "online_print".
                    ActionLogData logData = new ActionLogData();
                    logData.setActDate(mActDate);
                    logData.setActId(24);
                    logData.setFileName(mFileNames[i]);
                    logData.setFileKind(ActionLogUtil.getFileKind(mFileNames[i]));
                    logData.setPrintKind("online_print");
                    ActionLogManager.getInstance().addActionLog(logData);
                }
                //印刷毎にアクションログ送信
                ActionLogManager.getInstance().sendActionLog();
            }
            else {
                CommonUtils.errorHandle(PhotoListMultiple.this, result, true);
            }
        }
    }

	// スワイプで再読み込み
	public void onRefresh() {

		// Marks every cached feed as expired so the reload fetches fresh data instead of cached
		// pages.
		getService().getCache().setAllFeedsExpired();
		reloadItems(true);
		// Swipe refresh stays disabled on both the list and empty views until onFinish re-enables
		// it.
		mSwipeRefreshList.setEnabled(false);
		mSwipeRefreshEmpty.setEnabled(false);
	}

    public void onFinish() {
        mSwipeRefreshList.setEnabled(true);
        mSwipeRefreshEmpty.setEnabled(true);
        // The refreshing indicator is cleared on both views because either one may have started
        // the refresh.
        mSwipeRefreshList.setRefreshing(false);
        mSwipeRefreshEmpty.setRefreshing(false);
    }
}
