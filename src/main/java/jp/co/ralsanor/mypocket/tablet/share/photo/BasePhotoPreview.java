/*
 * Base activity for paging through shared photos one at a time, with three ImageViews in a
 * ViewFlipper holding the shown, next and previous photo. onCreate binds MyPocketService, and once
 * it connects a PhotoLoader is created whose callbacks in mProcess fetch details and images
 * through the service's photo share manager. Each move through goNext or goPrev rotates the three
 * position indexes, clears the view that will take new content, shifts the loader cache and calls
 * getPhoto, which rebuilds three LoadParams from the known neighbour ids and starts the loader.
 * The Next and Prev buttons also act as state: they are visible only while a neighbour id is
 * known, and navigation is ignored otherwise.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.share.photo.PhotoLoader.LoadParam;
import jp.co.ralsanor.mypocket.tablet.share.photo.PhotoLoader.Process;
import jp.co.ralsanor.mypocket.tablet.share.photo.PhotoLoader.ShowPos;

abstract public class BasePhotoPreview extends RootActivity {
    /** プレビューモード */
    static int THUMBNAIL = 2;
    /**
     * Passed as mMode to getSharePhoto, so it picks which image size the service returns.
     */
    static int PREVIEW = 3;

    static final int IMAGE_SHOW_INDEX = 0; // イメージの表示位置
    static final int IMAGE_NEXT_INDEX = 1; // イメージの次の位置
    static final int IMAGE_PREV_INDEX = 2; // イメージの前の位置

    int mShowLimit = 100; // 一度に表示するイメージの数（100固定）
    int mMode = PREVIEW; // 現在のモード（サムネイル or プレビュー）
    Handler mHandler = new Handler(); // UIスレッド用のハンドル

    protected MyPocketService mService; // 連携サービス
    private boolean mBound; // バインド状態
    /**
     * Indexed through mPosShow, mPosNext and mPosPrev, which rotate on every move, so a view's
     * role changes while its array slot does not.
     */
    protected ImageView[] mImageView = new ImageView[3]; // 表示イメージ（0=表示, 1=次, 2=前）
    protected ProgressBar mProgressbar; // イメージ読み込み中プログレスバー

    ViewFlipper mFlipper; // フリッパービュー
    TextView mTextView; // タイトル用テキストビュー

    /**
     * The three positions always form a permutation of 0, 1 and 2.
     */
    int mPosShow = 0; // 現在表示している位置
    int mPosNext = 1; // 表示する次の位置
    int mPosPrev = 2; // 表示する前の位置

    private String mFileId; // グループ ＝ CSでのID または マイシェア＝ファイルID

    /** レイアウトＩＤ */
    int mLayoutId;

    /** 共有設定からみた自分の共有がみれるモード */
    boolean mMyShare = false;

    String mGroupId;

    /** 管理クラス */
    PhotoLoader mLoader;

    /** 現在のファイル詳細 */
    PhfrEntry mDetail;

    /** ファイルの進む方向 */
    enum Direction { Prev, Next, None };

    Button mButtonNext;
    Button mButtonPrev;

    /**
     * Set by goNext or goPrev before loading starts, so subclasses can tell which way the user
     * moved.
     */
    Direction mDirection = Direction.None;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        // mLayoutId must already be set through setLayoutId before this runs, since it is only
        // read here.
        setContentView(mLayoutId, R.id.relativelayout_header);

        // Must run before the service binds, because onServiceConnected loads the photo for
        // mFileId.
        getIntentExtra();

        attachBaseView();

        mButtonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goNext();
			}
		});
        // Both buttons start hidden, so goNext and goPrev do nothing until setHeader or getPhoto
        // finds a neighbour id.
        mButtonNext.setVisibility(View.INVISIBLE);

        mButtonPrev.setVisibility(View.INVISIBLE);
        mButtonPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goPrev();
			}
		});

        Intent intent = new Intent(this, MyPocketService.class);
        // mBound records whether binding succeeded so onDestroy only unbinds a connection that
        // exists.
        mBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    String getFileId() {
    	return mFileId;
    }

    /** Viewの取得 */
    void attachBaseView() {

        mProgressbar = (ProgressBar) findViewById(R.id.progressbar_sync);

        // The navigation buttons and title come from the action bar when one is set, otherwise
        // from the content layout.
        if( isActionBarSet() ) {
	        mButtonNext = (Button) getUiComponentFromActionBar(R.id.button_next);
	        mButtonPrev = (Button) getUiComponentFromActionBar(R.id.button_prev);
	        mTextView = (TextView) getUiComponentFromActionBar(R.id.textview_title);
        }
        else {
	        mButtonNext = (Button) findViewById(R.id.button_next);
	        mButtonPrev = (Button) findViewById(R.id.button_prev);
	        mTextView = (TextView) findViewById(R.id.textview_title);
        	
        }
        
        mFlipper = (ViewFlipper) findViewById(R.id.flipper);
        // Uses the starting positions 0, 1 and 2, so the array order matches the initial mPosShow,
        // mPosNext and mPosPrev.
        mImageView[mPosShow] = (ImageView) findViewById(R.id.imageview_show);
        mImageView[mPosNext] = (ImageView) findViewById(R.id.imageview_next);
        mImageView[mPosPrev] = (ImageView) findViewById(R.id.imageview_prev);
    }

    /** Intentの情報を取得 */
    void getIntentExtra() {
        mFileId = getIntent().getStringExtra("group_or_member_id");
        mMyShare = getIntent().getBooleanExtra("my_share", false);
    }

    protected void setLayoutId(int layoutId) {
    	mLayoutId = layoutId;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // サービスをunbindする
        if (mBound) {
            // Cleared before unbinding so a second onDestroy path cannot unbind twice.
            mBound = false;
            unbindService(mServiceConnection);
        }
    }

    protected void showProgress() {
        if (mProgressbar != null) {
            mProgressbar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (mProgressbar != null) {
            mProgressbar.setVisibility(View.INVISIBLE);
        }
    }

    /** イメージクリック時コールバック */
    protected void onImageClick(View view) {
    }

    /** 次ページへの移動 */
    protected void goNext() {
        // Button visibility is the guard, so a fling from the image view with no next id is
        // ignored.
        if (mButtonNext.getVisibility() == View.VISIBLE) {
            mDirection = Direction.Next;
            Animation toLeft = AnimationUtils.loadAnimation(this, R.anim.preview_to_left);
            Animation fromRight = AnimationUtils.loadAnimation(this, R.anim.preview_from_right);
            mFlipper.setInAnimation(fromRight);
            mFlipper.setOutAnimation(toLeft);

            // フリッパーを次へ進める
            mFlipper.showNext();

            // ポジション情報を入れ替え
            int tmp = mPosPrev;
            // Example: from show=0, next=1, prev=2 this gives show=1, next=2, prev=0, so view 2,
            // the old previous, is cleared to receive the new next photo.
            mPosPrev = mPosShow;
            mPosShow = mPosNext;
            mPosNext = tmp;

            // アクティブイメージを削除(0=表示, 1=次, 2=前)
            mImageView[mPosNext].setImageDrawable(null);

            // 現在の状況を取得、次の画像をキャッシュする
            mLoader.cashNext();

            // 画像を取得
            getPhoto(mFileId);
        }
    }

    /** 前ページへの移動 */
    protected void goPrev() {
        if (mButtonPrev.getVisibility() == View.VISIBLE) {
            mDirection = Direction.Prev;
            Animation toRight = AnimationUtils.loadAnimation(this, R.anim.preview_to_right);
            Animation fromLeft = AnimationUtils.loadAnimation(this, R.anim.preview_from_left);
            mFlipper.setInAnimation(fromLeft);
            mFlipper.setOutAnimation(toRight);

            // フリッパーを前へ戻す
            mFlipper.showPrevious();

            // ポジション情報を入れ替え
            int tmp = mPosShow;
            // Example: from show=0, next=1, prev=2 this gives show=2, prev=1, next=0, so view 1,
            // the old next, is cleared to receive the new previous photo.
            mPosShow = mPosPrev;
            mPosPrev = mPosNext;
            mPosNext = tmp;

            // アクティブイメージを削除(0=表示, 1=次, 2=前)
            mImageView[mPosPrev].setImageDrawable(null);
            
            // 現在の状況を取得、前の画像をキャッシュする
            mLoader.cashPrev();

            // 画像を取得
            getPhoto(mFileId);
        }
    }

    /** イメージタッチ時コールバック */
    void onImageTouch(final View v, final MotionEvent event) {
    }

    /** サービスクラスと接続するとコールバック */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The loader is created only here, so getPhoto and getDetail have nothing to work on
            // before the service connects.
            mService = ((MyPocketService.MyPocketBinder) binder).getService();
            mLoader = new PhotoLoader(mProcess);
            // First load of the photo named by the intent extra.
            getPhoto(mFileId); // 画像の取得
        }
    };

	PhfrEntry getDetail() {
		// Returns the cached entry for the shown position; requires the service to be connected.
		return mLoader.getCash(ShowPos.SHOW);
	}

    /** 画像の取得 */
    void getPhoto(String fileId) {
        // Without a loader, from before the service connects, the call does nothing.
        if (mLoader != null) {
            showProgress();

            // Any load still running is cancelled so results for the old position cannot land in
            // the rotated views.
            mLoader.cancel();
            LoadParam[] params = new LoadParam[3];

            String nextId = null;
            String prevId = null;

            // A cached shown entry supplies its own id and both neighbour ids directly.
            mDetail = mLoader.getCash(ShowPos.SHOW);
            if (mDetail != null) {
                // 次のIDを取得
            	fileId = mDetail.getCurrentFileId();
                nextId = mDetail.getNextId();
                prevId = mDetail.getPrevId();
                setHeader(mDetail);
            }
            else {
                // キャッシュがある場合は次のIDを取得
            	PhfrEntry detail = mLoader.getCash(ShowPos.PREV);
            	// Without a shown entry the current id is derived from the neighbours: the
            	// previous entry's next id or the next entry's previous id; when both caches exist
            	// the next entry's value wins because it is assigned last.
            	if (detail != null) {
            		prevId = detail.getCurrentFileId();
            		fileId = detail.getNextId();
            	}
            	detail = mLoader.getCash(ShowPos.NEXT);
            	if (detail != null) {
            		nextId = detail.getCurrentFileId();
            		fileId = detail.getPrevId();
            	}

                // An empty id counts as no neighbour, so the button is hidden.
                if (nextId != null && nextId.length() > 0) {
                    mButtonNext.setVisibility(View.VISIBLE);
                }
                else {
                    mButtonNext.setVisibility(View.INVISIBLE);
                }

                if (prevId != null && prevId.length() > 0) {
                    mButtonPrev.setVisibility(View.VISIBLE);
                }
                else {
                    mButtonPrev.setVisibility(View.INVISIBLE);
                }
            }

            // mFileId follows the shown photo so downloads and the detail, preview and info
            // screens open it.
            mFileId = fileId;
            // Each param is tied to the view at its current rotated position; a null neighbour id
            // is still passed to the loader.
            LoadParam show = new LoadParam(fileId, ShowPos.SHOW, mImageView[mPosShow]);
            LoadParam next = new LoadParam(nextId, ShowPos.NEXT, mImageView[mPosNext]);
            LoadParam prev = new LoadParam(prevId, ShowPos.PREV, mImageView[mPosPrev]);

            // flipperIndex lets the loader callbacks know which of the three views a param belongs
            // to.
            show.flipperIndex = mPosShow;
            next.flipperIndex = mPosNext;
            prev.flipperIndex = mPosPrev;

            params[0] = show;
            params[1] = next;
            params[2] = prev;

            // アクションバーの更新
            invalidateActionBarMenu();

            // Subclass hook that sees the params before they are started.
            preExecute(mDetail, params);

            mLoader.execute(params);
        }
    }
    
    abstract void preExecute(PhfrEntry detail, LoadParam... params);

    /** フォトのステータスに合わせて、共通ヘッダを変更する */
    void setHeader(PhfrEntry detail) {

        String prevFileId = null;
        String nextFileId = null;

        // Neighbour ids come from the entry itself only when its status is 1; otherwise they are
        // read from the cached neighbour entries' own ids.
        if (detail == null || detail.getStatus() != 1) {
        	PhfrEntry prev = mLoader.getCash(ShowPos.PREV);
        	if (prev != null) {
        		prevFileId = prev.getCurrentFileId();
        	}
        	PhfrEntry next = mLoader.getCash(ShowPos.NEXT);
        	if (next != null) {
        		nextFileId = next.getCurrentFileId();
        	}
        	
        }
    	else {
            nextFileId = detail.getNextId();
            prevFileId = detail.getPrevId();
        }
        // A null or empty id hides the button, which also blocks goNext and goPrev.
        if (nextFileId == null || nextFileId.length() == 0) {
        	mButtonNext.setVisibility(View.INVISIBLE);
        }
        else {
        	mButtonNext.setVisibility(View.VISIBLE);
        }

        if (prevFileId == null || prevFileId.length() == 0) {
        	mButtonPrev.setVisibility(View.INVISIBLE);
        }
        else {
        	mButtonPrev.setVisibility(View.VISIBLE);
        }
    }

    void startDetail() {
        Intent intent = new Intent(this, SharePhotoDetail.class);
        // Copies every extra of this screen's intent, then overrides the id so the target opens
        // the photo now shown; REORDER_TO_FRONT brings an existing instance forward instead of
        // stacking a new one.
        intent.putExtras(getIntent());
        intent.putExtra("group_or_member_id", mFileId);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    void startPreview() {
        Intent intent = new Intent(this, SharePhotoPreview.class);
        intent.putExtras(getIntent());
        intent.putExtra("group_or_member_id", mFileId);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    void startInfo() {
        Intent intent = new Intent(this, SharePhotoInfo.class);
        intent.putExtras(getIntent());
        intent.putExtra("group_or_member_id", mFileId);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    Process mProcess = new Process() {

    	/** フォト詳細情報を取得するメソッド */
    	@Override
        public PhfrEntry getDetail(LoadParam param) {

    		// Detail lookup passes no modified value, mode 0 and false, unlike the image request
    		// below.
    		PhfrEntry detail = mService.getPhotoShareManager().getSharePhoto(param.fileId, null, 0, false);

    		return detail;
    	}

    	/** モードによって、プレビューorサムネイルの画像を取得 */
    	@Override
        public PhfrEntry getPhoto(LoadParam param, PhfrEntry detail) {

    		// Uses the detail's modified value with the current mode and share flag to fetch the
    		// image itself.
    		PhfrEntry phfr = mService.getPhotoShareManager().getSharePhoto(param.fileId, detail.getModified(), mMode, mMyShare);

    		return phfr;
    	}

    	/** 非同期処理進捗を表示するメソッド */
    	@Override
        public void onProgressUpdate(LoadParam param) {

    		// 表示のみ
    		if (param.showPos == ShowPos.SHOW) {
    			// Only a detail with status 1 replaces mDetail; the header and subclass are still
    			// updated with whatever arrived.
    			if (param.detail.getStatus() == 1) {
    				mDetail = param.detail;
    			}
    			setHeader(param.detail);
    			onUpdate(param.detail, param);
    			invalidateActionBarMenu();
	        }
    	}

    	/** イメージをセットする */
    	@Override
    	public void setImageDrawable(ImageView view, Drawable image, LoadParam param) {
    		// With no image but a known detail a placeholder is shown; with neither, the view
    		// keeps whatever it had.
    		if (image != null) {
    			view.setImageDrawable(image);
    		} else if (param.detail != null) {
    			Drawable noimage = getResources().getDrawable(R.drawable.thumbnail_noimage);
    			view.setImageDrawable(noimage);
    		}

    		// 表示のみ
    		if (param.showPos == ShowPos.SHOW && param.detail != null) {
    			// The spinner is hidden only once the shown photo's detail is known, not for
    			// neighbour images.
    			hideProgress();
    		}
    	}

		@Override
		public void onErrorHandle(LoadParam param, jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            if (param.showPos == ShowPos.SHOW) {
            	// Only errors for the shown photo with a status other than 1 are reported;
            	// neighbour failures stay silent.
            	if (result != null && result.getStatus() != 1) {
            		CommonUtils.errorHandle(BasePhotoPreview.this, result, false);
            	}
            }
		}    	
    };

    /** Progress表示時のコールバックメソッド、各子クラスで実装する */
    abstract void onUpdate(PhfrEntry detail, LoadParam param);

    protected void goDownload() {
        new DownloadTask().execute();
    }

    private class DownloadTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {

		CommonDialog.ProgressWindow mProgress;

		@Override
		protected void onPreExecute() {
			mProgress = new CommonDialog.ProgressWindow(BasePhotoPreview.this);
			mProgress.show();
		}

		@Override
		protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... params) {

			ArrayList<DownloadManager.DownloadInfo> infoList = new ArrayList<DownloadManager.DownloadInfo>();

			DebugUtil.LOG.d("DD", "download mFileId=" + mFileId);
			EntryList list = mService.getFileManager().createDownloadList(mFileId, 0, null);
			// Status 1 queues every entry with the download manager and returns null; any other
			// status returns the list itself as the error result.
			if (list.getStatus() == 1) {
				infoList.addAll(list.getDownloadInfoList());
				mService.getDownloadManager().addDownloadFiles(infoList);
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
			// A null result means success, so only a returned error list is passed to errorHandle.
			mProgress.dismiss();

			if (result != null) {
				CommonUtils.errorHandle(BasePhotoPreview.this, result, true);
			}
		}
    }

}
