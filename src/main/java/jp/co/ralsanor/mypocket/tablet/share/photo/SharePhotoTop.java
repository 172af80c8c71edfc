/*
 * Shows a photo-sharing menu with four entries that each open another screen, and keeps the three
 * sharing entries hidden until the user is known to be registered with the share site. The
 * registration flag is read from per-user preferences in onCreate. If the flag is absent, the
 * activity binds to MyPocketService and, once connected, runs ShareStateTask to query the member
 * ID in the background. A non-empty ID while logged in stores the flag, and the entries are then
 * revealed on the UI thread. onDestroy cancels the task and unbinds.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.list.PhotoTop;

/**
 * シェア写真トップ <br>
 */
public class SharePhotoTop extends RootActivity implements ServiceConnection {

	// タスク
	private ShareStateTask mTask;

	// サービス
	private MyPocketService mService;

	// 登録済みフラグ
	private boolean mSiteReg;

	// サービス接続済みフラグ
	private boolean mBound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// レイアウト設定
		setContentView(R.layout.share_photo_top, R.id.framelayout_header);

		// グローバルメニュー
		findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);

		// 写真を共有する
		LinearLayout phototop = (LinearLayout) findViewById(R.id.linearlayout_photo_share);
		phototop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 写真トップ画面へ遷移する
				Intent intent = new Intent(SharePhotoTop.this, PhotoTop.class);
				startActivity(intent);
			}
		});

		// 共有キューリスト
		LinearLayout toshare = (LinearLayout) findViewById(R.id.linearlayout_toshare_list);
		toshare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 共有キュー一覧画面へ遷移する
				Intent intent = new Intent(SharePhotoTop.this, SharePhotoGroupList.class);
				startActivity(intent);
			}
		});

		// 共有済みリスト
		LinearLayout shared = (LinearLayout) findViewById(R.id.linearlayout_shared_list);
		shared.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 共有済みメンバー一覧画面へ遷移する
				Intent intent = new Intent(SharePhotoTop.this, SharePhotoMemberList.class);
				startActivity(intent);
			}
		});

		// 共有済みグループリスト
		LinearLayout sharegroup = (LinearLayout) findViewById(R.id.linearlayout_shared_group_list);
		sharegroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 共有グループ選択画面へ遷移する
				Intent intent = new Intent(SharePhotoTop.this, SharePhotoGroupSelectList.class);
				// The extra tells the group selection screen that it was opened from this menu.
				intent.putExtra("from_phototop", true);
				startActivity(intent);
			}
		});


		// 共有サイト登録済みか否か取得する
		SharedPreferences pref = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
		// The stored flag defaults to false when nothing has been saved for the current user.
		mSiteReg = CommonUtils.getRegisterShareSite(pref, false);

		// 未登録の場合は共有系のメニュー項目を非表示にして登録状態を確認する
		if (!mSiteReg) {

			// 未登録
			// 共有系のリストは非表示とする
			toshare.setVisibility(View.GONE);
			shared.setVisibility(View.GONE);
			sharegroup.setVisibility(View.GONE);

			// サービス接続
			mBound = bindService(new Intent(this, MyPocketService.class), this, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		// A reconnection after the task has already marked the site registered does not start
		// another query.
		if (!mSiteReg) {

			mService = ((MyPocketService.MyPocketBinder) service).getService();

			// 共有会員ID取得処理へ
			mTask = new ShareStateTask();
			mTask.execute();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// タスクキャンセル
		if (mTask != null) {

			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the views of a
			// destroyed activity are not touched.
			mTask.cancel(true);
		}

		// サービス切断
		if (mBound) {

			// The flag is cleared first so that a second call cannot unbind twice.
			mBound = false;
			unbindService(this);
		}
	}

	/**
	 * 共有会員ID取得タスク
	 */
	private class ShareStateTask extends AsyncTask<Void, Void, Result> {

		@Override
		protected Result doInBackground(Void... params) {

			// 共有ID取得
			PhfrEntry e = mService.getPhotoShareManager().getMemberId(null, null);
			int status = e.getStatus();

			// 正常終了
			if (status == 1) {

				// 共有会員IDがある場合はサイト登録済みと見なす
				if (e.getShareMId().length() > 0 && mService.isLogIn()) {
					SharedPreferences pref = CommonUtils.getSharedPreferences(SharePhotoTop.this, CommonUtils.getUserId());
					CommonUtils.setRegisterShareSite(pref, true);
					// This is written on the background thread and read in onPostExecute on the UI
					// thread.
					mSiteReg = true;
				}
				e = null;
			}

			return e;
		}

		@Override
		protected void onPostExecute(Result result) {

			if (result != null) {

				// エラー処理
				CommonUtils.errorHandle(SharePhotoTop.this, result, false);

			} else {

				// 登録済みの場合共有系のメニュー項目全て表示
				if (mSiteReg) {
					findViewById(R.id.linearlayout_toshare_list).setVisibility(View.VISIBLE);
					findViewById(R.id.linearlayout_shared_list).setVisibility(View.VISIBLE);
					findViewById(R.id.linearlayout_shared_group_list).setVisibility(View.VISIBLE);
				}

			}
		}
	}
}
