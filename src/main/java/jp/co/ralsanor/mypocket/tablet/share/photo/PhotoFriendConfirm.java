/*
 * Confirmation screen that shows a text from the app's assets and, when OK is pressed, asks the
 * bound MyPocketService to create a site account. On status 1 it finishes with RESULT_OK and
 * returns the new account's id and password as extras; otherwise the error goes to
 * CommonUtils.errorHandle and the screen stays open. The back key finishes with RESULT_CANCELED,
 * so the caller always gets an explicit result.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;

/** Photo フレンド申請確認 Activity */
public class PhotoFriendConfirm extends RootActivity implements ServiceConnection {

    private MyPocketService mService;

    private boolean mBound;

    private Button mButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_friend_confirm, R.id.linearlayout_header);

		TextView textView = (TextView)findViewById(R.id.text);
		// Shows an empty text when the asset cannot be read, since getText clears its buffer on
		// failure.
		textView.setText(getText("photo_friend_confirm.txt"));

		mButton = (Button)findViewById(R.id.button_ok);
		mButton.setOnClickListener(mOnClickListener);
		
        Intent intent = new Intent(this, MyPocketService.class);
        // The OK button is enabled in onServiceConnected, because the account task calls mService.
        mBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {

		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			switch (e.getKeyCode()) {
			// Back is handled on key down and returns RESULT_CANCELED before the default handling
			// can run.
			case KeyEvent.KEYCODE_BACK:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			default:
				break;
			}
		}

		return super.dispatchKeyEvent(e);
	}

    /** テキストファイルの中身を読み込む */
    private String getText(String fname) {
        InputStream in = null;
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();

        try {
            in = getAssets().open(fname);
            // Reads the asset in the platform default charset, using the stream's available byte
            // count as the reader buffer size.
            br = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()), in.available());
            String s = null;
            // Every line, including the last, ends with a newline, so a two-line file gives text
            // ending in a newline.
            while ((s = br.readLine()) != null) {
                sb.append(s);
                sb.append("\n");
            }
        } catch (IOException e) {
            DebugUtil.LOG.e(this.getClass().getName(), "Read failed", e);
            // Discards any partly read text so a failed read yields an empty string.
            sb.setLength(0);
        } finally {
            try {
                if (br != null) br.close();
                if (in != null) in.close();
            } catch (IOException e) {
            	DebugUtil.LOG.w(this.getClass().getName(), "File close error", e);
            }
        }
        return sb.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

		// サービスをunbindする
		if (mBound) {
			mBound = false;
			unbindService(this);
		}
    }

    //==========================================================================
    // アカウント作成処理
    //==========================================================================
    private class CreateSiteAccountTask extends AsyncTask<Void, Void, PhfrEntry> {

		private CommonDialog.ProgressWindow mProgress;

		@Override
		protected void onPreExecute() {
			mProgress = new CommonDialog.ProgressWindow(PhotoFriendConfirm.this);
			mProgress.show();
		}

		@Override
		protected PhfrEntry doInBackground(Void... params) {

			// アカウント作成
			PhfrEntry entry = mService.getPhotoPrivacyManager().createSiteAccount();

			return entry;
		}

		@Override
		protected void onPostExecute(PhfrEntry result) {
			mProgress.dismiss();
			mProgress = null;
			// Status 1 means the account was created; its id and password are handed back to the
			// caller, which must read these two extra keys.
			if (result.getStatus() == 1) {
				Intent intent = new Intent();
				intent.putExtra("public_setting_m_id", result.getMId());
				intent.putExtra("public_setting_m_password", result.getMPassword());
				setResult(RESULT_OK, intent);
				finish();
			}
			else {
				CommonUtils.errorHandle(PhotoFriendConfirm.this, result);
			}
		}
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
        mService = ((MyPocketService.MyPocketBinder) binder).getService();
        // The button is enabled only here, once the service reference needed by the task exists.
        mButton.setEnabled(true);
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.button_ok:
				// アカウント作成
				new CreateSiteAccountTask().execute();
				break;
			}
		}
	};
}
