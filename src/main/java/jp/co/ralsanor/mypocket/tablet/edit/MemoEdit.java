/*
 * Runs the screen for creating a new memo or editing an existing one: title, body, photo, URL,
 * date and location. onCreate reads the launching intent (memo_id, memo_date, or shared text and
 * subject), wires the inputs and binds MyPocketService. Once the service connects, the memo and
 * photo managers are taken from it, and for an existing memo GetMemoInfoTask loads the memo and
 * its thumbnail into the form. Photo, camera and location pickers report back through
 * onActivityResult, which updates mOutputUri or the coordinates. OK checks byte lengths, then
 * AddMemoInfoTask or ChangeMemoInfoTask saves and returns memo_id and memo_date to the caller. The
 * menu's delete runs DeleteTask.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog.ConfirmWindow;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ProgressWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MemoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MemoManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService.MyPocketBinder;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoManager;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;

/**
 * メモ新規作成・編集画面
 */
public class MemoEdit extends RootActivity {
	
	/** TAG */
	private static final String TAG = "MemoEdit";
	
	/** ギャラリー表示 */
	private static final int REQUEST_GAMERA_ROLL = 2;

	/** 写真撮影 */
	private static final int REQUEST_CAMERA_LAUNCH = 3;
			
	/** 位置情報 */
	private static final int REQUEST_LOCATION = 1;
	
	/** DatePickerの年の上限 */
	private static final int MAX_YEAR = 2037;
	
	/** DatePickerの年の下限 */
	private static final int MIN_YEAR = 1902;
	
	/** カレンダー(メモ日付用) */
	private Calendar mCalendar;

	/** メモID */
	private String mMemoId;

	/** MyPocketサーバ接続サービス */
	private MyPocketService mMyPocketService;

	/** サービスにバインド済みかどうか */
	private boolean mServiceBound = false;
	
	/** タイトル入力プレート */	
	private EditText mMemoTitle;
	
	/** 本文入力プレート */	
	private EditText mMemoBody;
	
	/** 写真 */
	private ImageView mPhoto;
	/**
	 * Becomes true once displayPhoto shows a picture picked on the device. While it is false,
	 * tapping the photo opens PhotoPreview for the server file. GetMemoInfoTask sets it back to
	 * false when it fetches a server thumbnail.
	 */
	private boolean mLocalPhoto = false;
	
	/** ロケーション文字列 */
	private String mLatitude;
	/**
	 * Both coordinates stay strings exactly as LocationEdit or the memo info supplied them. They
	 * are sent unchanged to addMemo or changeMemo, and LocationEdit receives them only when both
	 * are non-null.
	 */
	private String mLongitude;
	
	/** 写真文字列のWeb表示 */
	private TextView mPhotoLink;

	/** URL文字列のWeb表示 */
	private TextView mUrlLink;

	/** MEMO DATE文字列のWeb表示 */
	private TextView mDateLink;

	/** Location文字列のWeb表示 */
	private TextView mLocationLink;

	/** MemoManager */
	private MemoManager mMemoManager;
	
	/** PhotoManager */
	private PhotoManager mPhotoManager;
	
	/** メモ情報 */
	private MemoInfo mMemoInfo;
	
	/** ユーザ選択した写真 */
	private Uri mOutputUri;
	
	/** OKボタン */
	private Button mOkButton;
	
	/** Bitmap */
	private Bitmap mBitmap;
	
	/** AsyncTask  */
	private AsyncTask<Void, ?, ?> mTask;
	
	/** ロード画面 */
	private View mLoading;
	
	/** コンテンツ画面 */
	private View mContents;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard closed on entry so the whole form is visible until the user taps
		// a field.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.memo_edit, R.id.framelayout_header);
		
		// カレンダー(メモ日付用)
		mCalendar = Calendar.getInstance();
		
		// These defaults stay null unless the screen was opened with ACTION_SEND; in that case the
		// shared text prefills the URL and the subject prefills the title.
		String defaultUrlText = null;
		String defaultMemoTitle = null;
		
		Intent intent = getIntent();
		// A null memo id means a new memo. It decides whether the loading view is skipped, which
		// save task OK runs, whether the menu appears, and whether the service connection starts a
		// fetch.
		mMemoId = intent.getStringExtra("memo_id");
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_SEND)) {
			// The shared values are read from the literal keys "extra_text" and "extra_subject".
			defaultUrlText = getIntent().getStringExtra("extra_text");
			defaultMemoTitle = getIntent().getStringExtra("extra_subject");
		} else {
			// ロゴを非表示にする
			((ImageView) findViewById(R.id.uploadinfo_logo))
					.setVisibility(View.GONE);
		}
				
		// 「メモのタイトル」
		mMemoTitle = (EditText) findViewById(R.id.memoedit_edit_title);
		// The title gets MemoEditInputFilter followed by a LengthFilter. LengthFilter counts
		// characters, not bytes, so the OK handler checks the MS932 byte length again before
		// saving.
		CommonFilters.MemoEditInputFilter memoFilter = 
			new CommonFilters.MemoEditInputFilter();
		mMemoTitle.setFilters(new InputFilter[] {
				memoFilter,
				new InputFilter.LengthFilter(CommonConstants.MEMO_TITLE_MAX_BYTES_LENGTH)
		});
		// Only the title is watched, because the OK button depends on the title and the date, not
		// on the body.
		mMemoTitle.addTextChangedListener(mTextWatcher);
		
		// 「本文」
		mMemoBody = (EditText) findViewById(R.id.memoedit_edit_boby);
		mMemoBody.setFilters(new InputFilter[] {
				new CommonFilters.MemoEditInputFilter(),
				new InputFilter.LengthFilter(CommonConstants.MEMO_BODY_MAX_BYTES_LENGTH)
		});

		// 「写真」
		mPhoto = (ImageView) findViewById(R.id.memoedit_photo);
		// Starts with a full-width body because no photo has been shown yet.
		setMemoBodyWidth(false);
		
		// 「写真を選択」
		mPhotoLink = (TextView) findViewById(R.id.memoedit_text_photo);
		
		// 「URL」
		mUrlLink = (TextView) findViewById(R.id.memoedit_text_url);
		
		// 「日付」
		mDateLink = (TextView) findViewById(R.id.memoedit_text_date);
		
		// 「位置情報」
		mLocationLink = (TextView) findViewById(R.id.memoedit_text_location);
		
		// Photo, URL, location, OK and Cancel share mOnClick, which dispatches by view id.
		mPhotoLink.setOnClickListener(mOnClick);
		mUrlLink.setOnClickListener(mOnClick);
		// 「日付」文字列を決定すると
		// DatuPickerDialogを表示させる
		mDateLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// R.string.F101 is used as the date picker's title.
				String title = getString(R.string.F101);
				showDatePicker(title);
			}
		});
		
		// The date defaults to the current time. A memo_date extra that parses with the
		// R.string.F103 pattern replaces it; on ParseException the error is logged and mCalendar
		// keeps the current time.
		Date date = mCalendar.getTime();
		String memo_date = getIntent().getStringExtra("memo_date");
		if (memo_date != null) {
			SimpleDateFormat format = new SimpleDateFormat(
					getString(R.string.F103));
			try {
				date = format.parse(memo_date);
				mCalendar.setTime(date);
			} catch (ParseException e) {
				DebugUtil.LOG.e(TAG, "ParseException : %s", e);
			}
		}
		// The date field is set here on every launch, so its text is never empty afterwards unless
		// disable() clears it.
		String text = new SimpleDateFormat(getString(R.string.F103))
				.format(date);
		mDateLink.setText(CommonUtils.urlSpannedString(text, null));
		
		mLocationLink.setOnClickListener(mOnClick);
		
		// Shared text from ACTION_SEND is shown as a link in the URL field.
		if (defaultUrlText != null) {
			mUrlLink.setText(
					CommonUtils.urlSpannedString(defaultUrlText, null));
		}
		
		// OKボタン
		mOkButton = (Button) findViewById(R.id.memoedit_button_ok);
		mOkButton.setOnClickListener(mOnClick);
		
		// Title
		if (defaultMemoTitle != null) {
			mMemoTitle.setText(defaultMemoTitle);
		}
		
		// ロード画面・コンテンツ画面
		mLoading = findViewById(R.id.memoedit_progress);
		mContents = findViewById(R.id.memoedit_contents);
		// A new memo shows its contents at once. For an existing memo the layout stays as inflated
		// until GetMemoInfoTask switches to the loading view and back.
		if (mMemoId == null) {
			// 新規メモの場合
			mLoading.setVisibility(View.GONE);
			mContents.setVisibility(View.VISIBLE);
		}
		
		// Cancelボタン
		findViewById(R.id.memoedit_button_cancel)
				.setOnClickListener(mOnClick);
		
		// The intent variable is reused for the service. The bindService result is kept so
		// onDestroy unbinds only when binding succeeded.
		intent = new Intent(this, MyPocketService.class);
		mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Because the date text is already set, OK starts enabled only if a title was prefilled,
		// for example from a shared subject.
		updateOkButton();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// A rotation changes the display width, so the body width is recomputed, narrowed only
		// when a bitmap is being shown.
		super.onConfigurationChanged(newConfig);
		if (mBitmap != null) {
			// 画像レイアウトの幅を設定する
			setMemoBodyWidth(true);
		} else {
			// 本文レイアウトの幅を最大化する
			setMemoBodyWidth(false);
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		
		// Only GetMemoInfoTask is kept in mTask; the save, delete and geocoding tasks are not
		// stored here.
		if (mTask != null) {
			mTask.cancel(true);
		}
		
		// Unbinding is done whenever bindService succeeded, even before the connection callback
		// or after a disconnect.
		if (mServiceBound) {
			// The flag is cleared before unbinding so a second pass through this code does not
			// unbind again.
			mServiceBound = false;
			// サービス解除
			unbindService(mServiceConnection);
		}
		
		super.onDestroy();
	}
	
	/**
	 * ボタンクリックのコールバック
	 */
	private View.OnClickListener mOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(final View view) {
			switch (view.getId()) {
			case R.id.memoedit_photo:
				// mMemoInfo is set here because the photo's click listener is attached only in
				// updatePhotoField, after a successful load. A photo picked later on the device
				// sets mLocalPhoto and suppresses the preview.
				if (!mLocalPhoto) {
					// サーバ上の写真の場合はプレビューを表示する。
					// 端末から選択したファイルの時は表示しない。
					Intent photoPreview =
						new Intent(MemoEdit.this, PhotoPreview.class);
					photoPreview.putExtra("file_id",
							mMemoInfo.getFileId());
					photoPreview.putExtra("file_modified",
							mMemoInfo.getFileModified().getTime());
					startActivity(photoPreview);
				}
				break;
			case R.id.memoedit_text_photo:
				PhotoChoiceDialog photoChoiceDialog =
					new PhotoChoiceDialog(MemoEdit.this);
				// A true result means the user picked from the gallery; false means the user wants
				// to take a photo.
				photoChoiceDialog.setListener(new PhotoChoiceDialog.OnChoiceListener() {
					@Override
					public void onSelected(final boolean result) {
						Intent intent = new Intent();
						if (result) {
							// 画像を選択が選択された場合
							intent.setType("image/*");
							// Gallery results come back under REQUEST_GAMERA_ROLL.
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, REQUEST_GAMERA_ROLL);
						} else {
							// 写真を撮影が選択された場合
							String filename = System.currentTimeMillis() + ".jpg";
							ContentValues values = new ContentValues();
							values.put(Media.TITLE, filename);
							values.put(Media.MIME_TYPE, "image/jpeg");
							mOutputUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
							intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputUri);
							startActivityForResult(intent, REQUEST_CAMERA_LAUNCH);
							// Auto upload is paused while the camera runs, and onActivityResult
							// resumes it whatever the result. This needs the service to be
							// connected already.
							mMyPocketService.setAutoUploadPausing(true);
						}
					}
				});
				photoChoiceDialog.show();
				break;
			case R.id.memoedit_text_url:
				// The second argument tells EditUrlDialog whether a URL is already present.
				EditUrlDialog editUrlDialog = new EditUrlDialog(
						MemoEdit.this,
						mUrlLink.getText().length() != 0);
				editUrlDialog.setListener(new EditUrlDialog.OnChoiceListener() {
					@Override
					public void onSelected(final boolean result) {
						// true opens InputUrlDialog seeded with the current URL text; false opens
						// the current URL in a viewer.
						if (result) {
							String defaultUrl =
									mUrlLink.getText().toString();
							InputUrlDialog inputUrlDialog =
									new InputUrlDialog(
											MemoEdit.this, defaultUrl);
							inputUrlDialog.setListener(
									new InputUrlDialog.OnSetListener() {
								
								@Override
								public void onSetted(final boolean result,
										final String url) {
									// The field is replaced only when the input dialog is
									// confirmed.
									if (result) {
										mUrlLink.setText(
												CommonUtils.urlSpannedString(
														url, null));
									}
								}
							});
							inputUrlDialog.show();
						} else {
							// リンク表示をクリックしてた場合はリンク先を開く。
							String urlString = mUrlLink.getText().toString();

							// Intentを生成。
							Uri uri = Uri.parse(urlString);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							// Any launch failure, such as no app able to open the URI, is logged
							// and the screen stays as it is.
							try {
								startActivity(intent); 
							} catch (Exception e) {
								DebugUtil.printStackTrace(e);
							}
						}
					}
				});
				editUrlDialog.show();
				break;
			case R.id.memoedit_text_location:
				final Intent location =
					new Intent(MemoEdit.this, LocationEdit.class);
				// Existing coordinates are passed only when both are set; otherwise LocationEdit
				// starts without them.
				if (mLatitude != null && mLongitude != null) {
					location.putExtra("latitude", mLatitude);
					location.putExtra("longitude", mLongitude);
				}
				startActivityForResult(location, REQUEST_LOCATION);
				break;
			case R.id.memoedit_button_ok:
				String title = mMemoTitle.getText().toString();
				String body = mMemoBody.getText().toString();
				try {
					// Lengths are measured in MS932 bytes, where a full-width character takes two
					// bytes, so 60 full-width characters count as 120. An over-long title shows
					// hint H46 and nothing is saved.
					if (title.getBytes("MS932").length > CommonConstants.MEMO_TITLE_MAX_BYTES_LENGTH) {
						CommonUtils.hintPopup(MemoEdit.this,
								getString(R.string.H46));
						break;
					}
					if (body.getBytes("MS932").length > CommonConstants.MEMO_BODY_MAX_BYTES_LENGTH) {
						CommonUtils.hintPopup(MemoEdit.this,
								getString(R.string.H47));
						break;
					}
					// Saving starts only after both byte checks pass.
					finishWithResultOK();
				} catch (UnsupportedEncodingException e) {
					DebugUtil.LOG.e(TAG,
							"UnsupportedEncodingException : %s", e.getMessage());
				}
				break;
			case R.id.memoedit_button_cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				// ignore
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		// uri starts as null so the camera branch can fall back to the MediaStore row inserted
		// before launch.
		Uri uri = null;
		switch (requestCode) {
		case REQUEST_GAMERA_ROLL:
			// A cancelled gallery pick keeps any earlier selection.
			if (resultCode != RESULT_OK) {
				break;
			}
			uri = intent.getData();
			if (uri != null) {
				mOutputUri = uri;
				// サムネイル読み込み
				displayPhoto();
			}
			break;
		case REQUEST_CAMERA_LAUNCH:
			// Auto upload resumes before the result code is checked, so every camera return
			// unpauses it.
			mMyPocketService.setAutoUploadPausing(false);
			if (resultCode != RESULT_OK) {
				// On failure or cancel, the pre-inserted MediaStore row is removed.
				getContentResolver().delete(mOutputUri, null , null);
				break;
			}
			// If the camera returns a data URI it replaces the inserted one; otherwise the
			// inserted mOutputUri is used for the thumbnail.
			if (intent != null) {
				uri = intent.getData();
			}
			if (uri != null) {
				mOutputUri = uri;
			}
			if (mOutputUri != null) {
				displayPhoto();
			}
			break;
		case REQUEST_LOCATION:
			if (resultCode != RESULT_OK) {
				break;
			}
			// The returned strings are stored for saving and then shown; updateLocationField
			// ignores empty values.
			final String latitude = intent.getStringExtra("latitude");
			final String longitude = intent.getStringExtra("longitude");
			
			mLatitude = latitude;
			mLongitude = longitude;
			
			updateLocationField(latitude, longitude);
			
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}
	
	/**
	 * OKボタンで実行されるメソッド
	 */
	private void finishWithResultOK() {
		// mMemoId picks the task: null adds a new memo, non-null changes the existing one.
		if (mMemoId == null) {
			// 新規登録
			new AddMemoInfoTask().execute();
		} else {
			// 変更
			new ChangeMemoInfoTask().execute();
		}
	}
	
	/**
	 * DatePickerDialogを表示させる
	 * 
	 * @param title DatePickerDialogのタイトル
	 */
	private void showDatePicker(final String title) {
		// The picker opens on mCalendar's current year, month and day, using the Picker_Theme
		// style.
		DatePickerDialog datePickerDialog = new DatePickerDialog(
				this,
				R.style.Picker_Theme,
				mOnDateSet,
				mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setTitle(title);
		datePickerDialog.show();
	}
	
	/**
	 * onDateSetリスナ
	 */
	private DatePickerDialog.OnDateSetListener mOnDateSet = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(final DatePicker view,
				int year, final int monthOfYear, final int dayOfMonth) {
			// The year is clamped to MIN_YEAR..MAX_YEAR, so a picked year of 2050 is stored as
			// 2037. Month and day pass through unchanged.
			if (year > MAX_YEAR) {
				year = MAX_YEAR;
			} else if (year < MIN_YEAR) {
				year = MIN_YEAR;
			}
			// monthOfYear is zero-based, the same as Calendar.MONTH, so it is stored without
			// adjustment.
			mCalendar.set(year, monthOfYear, dayOfMonth);
			
			Date date = mCalendar.getTime();
			mDateLink.setText(CommonUtils.urlSpannedString(
					new SimpleDateFormat(getString(R.string.F103))
					.format(date), null));
			// Re-evaluates OK now that the date text has been rewritten.
			updateOkButton();
		}
	};
	
	/**
	 * 本文のレイアウトの幅を設定する
	 * 
	 * @param isSetPhoto 画像が設定されているかどうか
	 * <ul>
	 * <li>true:画像が設定されている。
	 * <li>false:画像が設定されていない。
	 * </ul>
	 */
	private void setMemoBodyWidth(final boolean isSetPhoto) {
		// Width is the display width minus the thumbnail size minus five paddings. For example, a
		// 1280-pixel display, a 200-pixel thumbnail and an 8-pixel padding give 1280 − 200 − 40 =
		// 1040 pixels.
		if (isSetPhoto) {
			Resources res = getResources();
			int parantwidth = getWindowManager().getDefaultDisplay().getWidth();
			int thumbnailWidth = res.getDimensionPixelSize(
						R.dimen.maximum_thumbnail_size);
			int paddingWidth = res.getDimensionPixelSize(
					R.dimen.table_padding);
			mMemoBody.setWidth(parantwidth - thumbnailWidth - paddingWidth * 5);
		} else {
			// With no photo, the body takes the full display width.
			mMemoBody.setWidth(
					getWindowManager().getDefaultDisplay().getWidth());
		}
	}
	
	/**
	 * サムネイル表示
	 */
	private void displayPhoto() {
		// Queries the chosen URI for its row id and the file-path column.
		String[] projection = new String[] {
				Media._ID,
				Media.DATA
		};
		String selectedId = null;
		String fileName = null;
		File bitmapFile = null;
		
		// 選択した写真からサムネイルを作成
		Cursor cursor = getContentResolver().query(
				mOutputUri, projection, null, null, null);
		
		if (cursor != null) {
			try {
				// An empty cursor makes getString throw. The catch logs the error and returns
				// without a hint, and finally closes the cursor on both paths.
				cursor.moveToFirst();
				selectedId = cursor.getString(0);
				String fname = cursor.getString(1);
				
				// The file name is the last path segment, so "/a/b/123.jpg" yields "123.jpg".
				String[] tmp = fname.split("/");
				fileName = tmp[tmp.length - 1];
				bitmapFile = new File(fname);
			} catch (Exception e) {
				DebugUtil.LOG.e(TAG, "Exception : %s", e.getMessage());
				return;
			} finally {
				cursor.close();
			}
		} else {
			// No cursor at all shows hint H54.
			CommonUtils.hintPopup(this,
					getString(R.string.H54));
			return;
		}
		
		// A thumbnail is made only when the id, name and file are all known and
		// MyPocketUtils.isPhotoFromLocal accepts the name; otherwise hint H54 is shown.
		if (selectedId != null && fileName != null && bitmapFile != null
				&& MyPocketUtils.isPhotoFromLocal(fileName)) {
			
			// This needs mPhotoManager, which exists only after the service has connected.
			PhotoInfo photoInfo =
				mPhotoManager.getThumbnail("file", selectedId, bitmapFile, null);
			// If no PhotoInfo or bitmap comes back, nothing changes on screen and no hint is
			// shown.
			if (photoInfo != null) {
				Bitmap bitmap = photoInfo.getBitmap();
				if (bitmap != null) {
					// mBitmap is replaced so onConfigurationChanged keeps the narrowed body width.
					mBitmap = bitmap;
					mPhoto.setImageBitmap(mBitmap);
					mPhoto.setVisibility(View.VISIBLE);

					// ローカルのファイルを選択した
					mLocalPhoto = true;
					// 画像レイアウトの幅を設定する
					setMemoBodyWidth(true);
					
					// リンクを表示させる
					mPhotoLink.setText(
							CommonUtils.urlSpannedString(fileName, null));
				}
			}
		} else {
			CommonUtils.hintPopup(this,
					getString(R.string.H54));
		}
	}
	
	/**
	 * 「OK」ボタンの有効無効を決定する
	 * このメソッド呼び出し後の経過処理に
	 * {@link MemoEdit#updateOkButton()}メソッドが必要であれば、
	 * 各処理の任意の場所に呼び出し処理を追記する。
	 */
	private void updateOkButton() {
		// 「タイトル」と「日付」の両方が
		// 指定された場合にのみ有効に設定する
		if (mMemoTitle.getText().length() != 0
				&& mDateLink.getText().length() != 0) {
			// The date text is empty only after disable(), so in practice the title alone decides
			// this until a load fails.
			mOkButton.setEnabled(true);
		} else {
			mOkButton.setEnabled(false);
		}
	}
	
	/**
	 * メモ情報を画面のGUIに反映させる。
	 */
	private void updateFields() {
		
		// setSelection puts the cursor at the end. getTitle and getContent must not return null
		// here, or length() fails.
		String title = mMemoInfo.getTitle();
		mMemoTitle.setText(title);
		mMemoTitle.setSelection(title.length());
		
		String content = mMemoInfo.getContent();
		mMemoBody.setText(content);
		mMemoBody.setSelection(content.length());
		
		String fileName = mMemoInfo.getFileName();
		mPhotoLink.setText(CommonUtils.urlSpannedString(fileName, null));
		
		String url = mMemoInfo.getURL();
		mUrlLink.setText(CommonUtils.urlSpannedString(url, null));
		
		int year = mMemoInfo.getYear();
		int month = mMemoInfo.getMonth();
		int day = mMemoInfo.getDay();
		
		// The memo's month is 1-based, so month 3 is set as Calendar index 2. A date with any zero
		// part leaves the date chosen in onCreate in place.
		if (year > 0 && month > 0 && day > 0) {
			mCalendar.set(year, month - 1, day);
			Date date = mCalendar.getTime();

			String text = new SimpleDateFormat(getString(R.string.F103))
					.format(date);
			mDateLink.setText(CommonUtils.urlSpannedString(text, null));
		}
		
		String latitude = mMemoInfo.getLatitude();
		String longitude = mMemoInfo.getLongitude();
		
		updateLocationField(latitude, longitude);
		
		// Swaps the loading view for the contents and shows the photo loading indicator;
		// updatePhotoField, called next, hides that indicator again.
		findViewById(R.id.memoedit_progress).setVisibility(View.GONE);
		findViewById(R.id.memoedit_contents).setVisibility(View.VISIBLE);
		findViewById(R.id.memoedit_photo_loading).setVisibility(View.VISIBLE);
		
		updateOkButton();
	}
	
	/**
	 * 写真表示領域を更新する。
	 */
	private void updatePhotoField() {
		// mBitmap comes from GetMemoInfoTask and may be null. The photo's click listener is
		// attached only here, so PhotoPreview is reachable only for a loaded memo.
		if (mBitmap != null) {
			// 写真を表示させる
			mPhoto.setImageBitmap(mBitmap);
			mPhoto.setVisibility(View.VISIBLE);
			mPhoto.setOnClickListener(mOnClick);
			
			// 本文レイアウトの幅を設定して
			// 写真領域を設定する
			setMemoBodyWidth(true);
		} else {
		
			// 写真が取得できない場合
			mPhoto.setVisibility(View.INVISIBLE);
			
			// 本文レイアウトの幅を最大化して
			// 写真領域をなくす
			setMemoBodyWidth(false);
		}
		// The loading indicator is hidden whether or not a photo was found.
		findViewById(R.id.memoedit_photo_loading)
				.setVisibility(View.GONE);
	}
	
	/**
	 * 位置情報表示領域を更新する。
	 * 
	 * @param strLatitude 緯度
	 * @param strLongitude 経度
	 */
	private void updateLocationField(final String strLatitude,
			final String strLongitude) {
		// Missing or empty coordinates leave the location field unchanged and skip geocoding.
		if (strLatitude == null || strLongitude == null
				|| strLatitude.length() == 0
				|| strLongitude.length() == 0) {
			return;
		}
		
		try {
			double latitude = Double.parseDouble(strLatitude);
			double longitude = Double.parseDouble(strLongitude);
			
			// Formatted coordinates are shown first; ReverseGeocodingTask may later replace them
			// with place text.
			String lat_long = CommonUtils.formatLatitude(this, latitude)
					+ ", " + CommonUtils.formatLongitude(this, longitude);
			mLocationLink.setText(
					CommonUtils.urlSpannedString(lat_long, null));

			new ReverseGeocodingTask(latitude, longitude).execute();
		} catch (NumberFormatException e) {
			DebugUtil.LOG.e(TAG, "NumberFormatException : %s", e.getMessage());
		}
	}
	
	/**
	 * 編集不可状態に設定する。
	 * ここでは、すべてのユーザイベントFieldを
	 * 無効化してユーザイベントを受け付けないようにする。
	 */
	private void disable() {
		// Runs after a failed load. The date text is cleared so that later title edits, through
		// updateOkButton, cannot re-enable OK. The photo's click listener is also removed.
		mMemoTitle.setEnabled(false);
		mMemoBody.setEnabled(false);
		
		mDateLink.setText(null);
		
		mPhotoLink.setEnabled(false);
		mPhotoLink.setHint(null);
		
		mUrlLink.setEnabled(false);
		mUrlLink.setHint(null);
		
		mDateLink.setEnabled(false);
		mDateLink.setHint(null);
		mDateLink.setText(null);
		
		mLocationLink.setEnabled(false);
		mLocationLink.setHint(null);
		
		mPhoto.setOnClickListener(null);
		
		mOkButton.setEnabled(false);
	}
	
	/** ユーザ入力に対する処理 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(final Editable editable) {
			// ignore
		}
		
		@Override
		public void beforeTextChanged(final CharSequence text, final int start,
				final int count, final int after) {
			// ignore
		}
		
		@Override
		public void onTextChanged(final CharSequence text, final int start,
				final int before, final int count) {
			// Each title change re-evaluates the OK button.
			updateOkButton();
		}
	};
	
	/**
	 * MyPocketサービスとの接続を確立する。
	 * これにより、MyPocketサービスが提供する各種Managerを
	 * Activityに実装できる。
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// The managers are dropped with the service; code that uses them after a disconnect
			// finds null.
			mMyPocketService = null;
			mMemoManager = null;
			mPhotoManager = null;
		}
		
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// Both managers are handed the service before use.
			mMyPocketService = ((MyPocketBinder) service).getService();
			mMemoManager = mMyPocketService.getMemoManager();
			mMemoManager.setService(mMyPocketService);
			mPhotoManager = mMyPocketService.getPhotoManager();
			mPhotoManager.setService(mMyPocketService);
			
			// Only an existing memo is fetched, and only after the connection arrives, since the
			// task needs mMemoManager. The task is kept in mTask so onDestroy can cancel it.
			if (mMemoId != null) {
				// New以外の場合
				// 非同期でサーバからメモ情報を取得して表示させる。
				mTask = new GetMemoInfoTask();
				mTask.execute();
			}
		}
	};
	
	/**
	 * MyPoketサーバに既に保存済みのメモ情報を取得して、GUIに表示させるAsyncTask。
	 */
	private class GetMemoInfoTask
			extends AsyncTask<Void, Void, Result> {
		/**
		 * Set when the memo loaded but its thumbnail did not. The returned result is then the
		 * thumbnail's, and the error is reported with retry disabled.
		 */
		boolean hasBitmapError = false;
		@Override
		protected void onPreExecute() {
			mLoading.setVisibility(View.VISIBLE);
			mContents.setVisibility(View.INVISIBLE);
		}

		@Override
		protected Result doInBackground(final Void... arg0) {
			
			// Status 1 counts as success. mMemoInfo, the coordinates and mBitmap are assigned on
			// the background thread and read later in onPostExecute.
			Result result = mMemoManager.getMemo(mMemoId);
			if (result != null && result.getStatus() == 1) {
				// 正常に動作した
				mMemoInfo = (MemoInfo) result;
				mLatitude = mMemoInfo.getLatitude();
				mLongitude = mMemoInfo.getLongitude();
				
				// サムネイルを取得する
				// ファイル名が存在する場合のみ
				// 写真サムネイルを取得する
				Bitmap bitmap = mMemoInfo.getBitmap();
				// A thumbnail is fetched only when the memo carries no bitmap and has a non-empty
				// file name.
				if (bitmap == null && mMemoInfo.getFileName().length() != 0) {
					String fileId = mMemoInfo.getFileId();
					Date modified = mMemoInfo.getFileModified();
					// サムネイルの取得
					result = mMemoManager.getThumbnail(fileId, modified);

					if (result != null
							&& result.getStatus() == 1) {
						mLocalPhoto = false;
						bitmap = ((MemoInfo) result).getBitmap();
					} else {
						hasBitmapError = true;
					}
				}
				// mBitmap may stay null, and updatePhotoField then hides the photo.
				mBitmap = bitmap;
			}
			
			// 最後に実行した取得処理の結果を返す。
			return result;
		}

		@Override
		protected void onPostExecute(final Result result) {
			
			mLoading.setVisibility(View.INVISIBLE);
			mContents.setVisibility(View.VISIBLE);
			
			// A null result hides the loading view and shows the contents without filling them.
			// This includes a null thumbnail result after a successful memo fetch.
			if (result == null) {
				// 正常処理ではない
			} else if (result.getStatus() == 1) {
				// 入力欄・画像の更新
				updateFields();
				updatePhotoField();
			} else {
				// 正常終了していない場合
				disable();
				// Example: the memo loads but the thumbnail returns a failing status.
				// hasBitmapError is true, the form is disabled, and errorHandle gets canRetry
				// false.
				boolean canRetry = !hasBitmapError;
				CommonUtils.errorHandle(MemoEdit.this, result, canRetry);
			}
		}
	}
	
	/**
	 * サーバ更新用の基盤のAsyncTaskクラス
	 */
	private class AddMemoInfoTask extends AsyncTask<Void, Void, MemoInfo> {
		/**
		 * The field initializers run when the task is constructed on the UI thread, so title,
		 * body, date and URL are a snapshot taken at OK. The coordinates and mOutputUri are read
		 * from the activity when doInBackground runs, and mOutputUri is null if no photo was
		 * chosen.
		 */
		ProgressWindow mProgressWindow;
		String mTitle = mMemoTitle.getText().toString();
		String mBody = mMemoBody.getText().toString();
		int mYear = mCalendar.get(Calendar.YEAR);
		
		/* Calendar.JANUARYが0であるから+1しておく */
		int mMonth = mCalendar.get(Calendar.MONTH) + 1;
		
		int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		String mUrl = mUrlLink.getText().toString();
		
		@Override
		protected void onPreExecute() {
			// ダイアログを表示する
			mProgressWindow = new ProgressWindow(MemoEdit.this);
			mProgressWindow.show();
		}

		@Override
		protected MemoInfo doInBackground(final Void... arg0) {
			// The month passed here is 1-based because of the +1 above.
			return mMemoManager.addMemo(mTitle, mBody, mYear, mMonth, mDay,
					mUrl, mLatitude, mLongitude, mOutputUri);
		}

		@Override
		protected void onPostExecute(final MemoInfo result) {
			// ダイアログを閉じる
			mProgressWindow.dismiss();
			// A null result only closes the progress dialog; the screen stays open with no
			// message.
			if (result != null) {
				// A non-1 status is reported with retry allowed, and the screen stays open.
				if (result.getStatus() != 1) {
					CommonUtils.errorHandle(MemoEdit.this, result, true);
					return;
				}
				
				mMemoInfo = result;
				mMemoId = mMemoInfo.getMemoId();
				mLatitude = mMemoInfo.getLatitude();
				mLongitude = mMemoInfo.getLongitude();
				
				// 呼び出し元に返すメモIDと
				// 作成日付の文字列を作成する
				Intent intent = new Intent();
				// Returns the new memo id and the date formatted with the F103 pattern; the
				// captured 1-based month is turned back into a Calendar month with −1.
				intent.putExtra("memo_id", mMemoId);
				Calendar cal = Calendar.getInstance();
				cal.set(mYear, mMonth - 1, mDay);
				intent.putExtra("memo_date",
						new SimpleDateFormat(getString(R.string.F103))
						.format(cal.getTime()));
				setResult(RESULT_OK, intent);
				finish();
			}
			// ひとまず何もしない
		}
	}
	
	/**
	 * memoIdが定義されていた場合
	 * MyPocketサーバのメモ情報を変更するための、
	 * AsyncTaskクラス
	 */
	private class ChangeMemoInfoTask extends AddMemoInfoTask {
		/**
		 * Reuses the parent's form snapshot and progress window; only the server call and the
		 * result handling differ.
		 */
		@Override
		protected void onPreExecute() {
			// ダイアログを表示する
			mProgressWindow = new ProgressWindow(MemoEdit.this);
			mProgressWindow.show();
		}

		@Override
		protected MemoInfo doInBackground(final Void... arg0) {
			// Sends the existing mMemoId along with the same snapshot.
			return mMemoManager.changeMemo(mMemoId, mTitle, mBody, mYear,
					mMonth, mDay, mUrl, mLatitude, mLongitude,
					mOutputUri);
		}

		@Override
		protected void onPostExecute(final MemoInfo result) {
			// ダイアログを閉じる
			mProgressWindow.dismiss();
			if (result != null) {
				if (result.getStatus() != 1) {
					CommonUtils.errorHandle(MemoEdit.this, result, true);
					return;
				}
				
				// Only the memo id is taken from the result before the activity finishes.
				mMemoInfo = result;
				
				mMemoId = mMemoInfo.getMemoId();
				
				// 呼び出し元に返すメモIDと
				// 作成日付の文字列を作成する
				Intent intent = new Intent();
				intent.putExtra("memo_id", mMemoId);
				Calendar cal = Calendar.getInstance();
				cal.set(mYear, mMonth - 1, mDay);
				intent.putExtra("memo_date",
						new SimpleDateFormat(getString(R.string.F103))
						.format(cal.getTime()));
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
	/**
	 * 逆ジオコーティング用のAsyncTaskクラス
	 */
	private class ReverseGeocodingTask extends AsyncTask<Void, Void, String> {
		
		/** 緯度 */
		private double mLatitude;
		
		/** 経度 */
		private double mLongitude;
		
		/**
		 * コンストラクタ
		 * 
		 * @param latitude 緯度
		 * @param longitude 経度
		 */
		ReverseGeocodingTask(final double latitude,
				final double longitude) {
			// These double fields hide the activity's string coordinates inside this task.
			mLatitude = latitude;
			mLongitude = longitude;
		}
		
		@Override
		protected String doInBackground(final Void... params) {
			// Runs off the main thread; a null return means no place text was found.
			return CommonUtils.reverseGeocoding(MemoEdit.this,
					mLatitude, mLongitude);
		}

		@Override
		protected void onPostExecute(final String location) {
			// A null result keeps the formatted coordinates on screen.
			if (location == null) {
				return;
			}
			
			// 逆ジオコーティングした場合、逆ジオコーティングした
			// 文字列を表示させる
			mLocationLink.setText(
					CommonUtils.urlSpannedString(location, null));
		}
	}
	
	/**
	 * オプションメニューを作成する。
	 * 
	 * @param menu Activityのメニュー
	 * @return 常にtrue。
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Only an existing memo gets the menu, so delete is never offered for a new memo; delete()
		// still checks mMemoId.
		if (mMemoId != null) {
			// 新規のメモでない場合はオプションを表示する
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.memo_edit_menu, menu);
		}
		return true;
	}
	
	/**
	 * メニューを選択した状態で呼び出される。
	 * 
	 * @param item 選択したメニューアイテム
	 * @return 選択したメニューアイテムを処理・判別した
	 * 結果の真偽値を返す。
	 * <ul>
	 * <li>true:選択したメニューの番号で処理を分岐した結果、
	 * 正常にメニューを処理した。</li>
	 * <li>false:選択したメニューの番号で処理を分岐した結果、
	 * 正常にメニューを処理できなかった。</li>
	 * </ul>
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean isSelect;
		switch (item.getItemId()) {
		// menu_delete is handled here and reports true; other items go to the superclass.
		case R.id.menu_delete:
			delete();
			isSelect = true;
			break;
		default:
			isSelect = super.onOptionsItemSelected(item);
			break;
		}
		return isSelect;
	}
	
	/**
	 * 選択したメモを削除する。
	 * ダイアログで確認してから実行する。
	 */
	private void delete() {
		// Shows a confirmation with R.string.D17; DeleteTask runs only when the user confirms.
		if (mMemoId != null) {
			// メモ削除
			ConfirmWindow confirm =
				new ConfirmWindow(MemoEdit.this, getString(R.string.D17));
			confirm.setOnConfirmListener(
					new ConfirmWindow.OnConfirmListener() {
				@Override
				public void confirm(final Boolean result) {
					if (result) {
						DeleteTask task = new DeleteTask();
						task.execute();
					}
				}
			});
			confirm.show();
		}
	}

	/**
	 * メモを削除するためのタスク。
	 * {@link AsyncTask}を継承。
	 */
	protected class DeleteTask extends AsyncTask<Void, Void, Result> {

		/** プログレス */
		private ProgressWindow mProgressWindow =
				new ProgressWindow(MemoEdit.this);

		@Override
		protected void onPreExecute() {
			// プログレス表示
			mProgressWindow.show();
		}

		@Override
		protected Result doInBackground(final Void... params) {
			// successTotal counts successful deletions; with the single call below it is at most
			// 1.
			int successTotal = 0;

			Result result = null;
			
			MemoInfo deleteResult =
					mMyPocketService.getMemoManager().deleteMemo(
							mMemoId);
			// Status 1 is success. Any other status is returned as the result, and feeds are
			// marked expired on both failure branches.
			if (deleteResult.getStatus() == 1) { 
				successTotal = successTotal + 1;
			} else {
				if (!BaseFileList.isIgnorableError(deleteResult)) {
					mMyPocketService.setAllFeedsExpired();
					return deleteResult;
				}
				result = deleteResult;
			}

			// Every delete that reaches here marks all feeds expired.
			mMyPocketService.setAllFeedsExpired();
			
			// A success turns the result into null, which onPostExecute reads as "deleted".
			if (successTotal >= 1) {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Result result) {
			// null shows hint H65, returns RESULT_OK and closes the screen. Any other result goes
			// to errorHandle with retry allowed.
			mProgressWindow.dismiss();
			if (result == null) {
				CommonUtils.hintPopup(MemoEdit.this,
						getString(R.string.H65));
				setResult(RESULT_OK);
				finish();
			} else {
				CommonUtils.errorHandle(MemoEdit.this, result, true);
			}
		}
	}
}
