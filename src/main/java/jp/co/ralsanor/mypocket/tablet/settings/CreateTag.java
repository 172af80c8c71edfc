/*
 * Screen for creating a tag: the user types a name and the create button sends it to
 * MyPocketService, bound in onCreate, through a background task. The button stays disabled while
 * the field is empty. On success the activity finishes with RESULT_OK and the new name under
 * "tag_create"; on failure CommonUtils.errorHandle receives the result. If the service is not yet
 * connected, a tap only shows and dismisses the progress window.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.TagInfo;

public class CreateTag extends RootActivity {

    private Button mButtonCreate;
    private EditText mTagName;
    private MyPocketService mService;
    private boolean mBound;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A new task is created per tap because an AsyncTask instance can be executed only
            // once.
            new AddTagTask().execute();
        }
    };

    /**
     * Shows a progress window on the UI thread, calls addTag on a worker thread, then dismisses
     * the window and acts on the returned TagInfo.
     */
    private class AddTagTask extends AsyncTask<Void, Void, TagInfo> {
        CommonDialog.ProgressWindow mProgressWindow;
        @Override
        protected void onPreExecute() {
            mProgressWindow = new CommonDialog.ProgressWindow(CreateTag.this);
            mProgressWindow.show();
        }
        @Override
        protected TagInfo doInBackground(Void... params) {
            TagInfo tagResult  = null;

            // mService stays null until the binding connects, so a tap before that yields a null
            // result.
            if (mService != null){
                tagResult = mService.addTag(mTagName.getText().toString()
                				   			);
            }
            return tagResult;
        }
    	@Override
    	protected void onPostExecute(TagInfo result) {
            mProgressWindow.dismiss();
            // サービス未接続時は結果なし
            if (result == null) {
                return;
            }
            // Status 1 is the branch that finishes the screen; every other status is passed to
            // CommonUtils.errorHandle and the screen stays open.
            if (result.getStatus() == 1) {
                Intent intent = new Intent();
                // The caller receives the created name under tag_create.
                intent.putExtra("tag_create", mTagName.getText().toString() );
                setResult( Activity.RESULT_OK, intent );
                finish();
            } else {
                CommonUtils.errorHandle( CreateTag.this, result );
            }

    	}
    }

    private TextWatcher  mTextWatcher = new TextWatcher(){

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text disables the create button and any text enables it, so the button cannot
            // be tapped with an empty name.
            if (mTagName.getText().toString().length() == 0) {
                mButtonCreate.setEnabled(false);
            } else {
                mButtonCreate.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.create_tag, R.id.linearlayout_header);

        mTagName = (EditText)findViewById(R.id.edittext_tag_settings_create_tag_name);
        // Caps the name at 300 characters and applies the tag-name filter while typing.
        InputFilter[] tagNameFilter = new InputFilter[] {
             new InputFilter.LengthFilter(300),
             new CommonFilters.TagNameInputFilter()
        };
        mTagName.setFilters(tagNameFilter);
        mTagName.addTextChangedListener(mTextWatcher);

        mButtonCreate = (Button) findViewById(R.id.button_tag_settings_create_add);
        mButtonCreate.setOnClickListener(mOnClickListener);
        // Starts disabled because the field starts empty and onTextChanged has not run yet.
        mButtonCreate.setEnabled(false);

        Intent intent = new Intent(this, MyPocketService.class);
        // The binding connects asynchronously; mService is filled in later by mServiceConnection.
        mBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinding happens whenever the bind request succeeded.
        if (mBound) {
            mBound = false;
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    /**
     * Keeps mService in step with the binding; AddTagTask reads it on its worker thread.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((MyPocketService.MyPocketBinder) service).getService();
        }


    };
}
