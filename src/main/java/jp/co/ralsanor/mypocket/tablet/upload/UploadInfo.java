/*
 * Starts a single-file upload once per activity instance and then closes itself. On the first
 * onResume it either passes an error from the intent to the shared error handler, uploads at once
 * when without_confirm is set, or opens UploadInfoConfirm for a result. mStarted is kept in the
 * saved state so a recreated instance does not start again. After starting, the activity finishes
 * when its window regains focus or when the confirm screen returns, passing that result to its
 * caller.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.Intent;
import android.os.Bundle;

import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class UploadInfo extends BaseUploadInfo {
    private static final int REQUEST_CONFIRM = 1;
    private static final String STATE_STARTED = "started";
    private boolean mStarted;

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Restoring the flag stops onResume from starting a second upload after recreation.
        mStarted = state.getBoolean(STATE_STARTED, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(STATE_STARTED, mStarted);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ( !mStarted ) {
            /*
             * without_confirm判定
             */
            boolean withoutConfirm = getIntent().getBooleanExtra("without_confirm", false);
            Intent intent = getIntent();
            // The intent must carry extras here, because getExtras() is read directly in this step
            // and in the error branch.
            boolean errorHandle = intent.getExtras().getBoolean("error_handle", false);
            
            if(errorHandle){
                // Rebuilds a Result from the extras for the shared error handler; no upload starts
                // on this path.
                Result result = new Result();
                result.setStatus(intent.getExtras().getInt("result_status"));
                result.setErrorCode(intent.getExtras().getString("error_code"));
                result.setErrorMessage(intent.getExtras().getString("error_message"));
                result.setNetworkStatus(intent.getExtras().getInt("network_status"));
                result.setHttpStatusCode(intent.getExtras().getInt("http_status_code"));
                mStarted = true;
                CommonUtils.errorHandle(this, result);
            }else{
                if (withoutConfirm) {
                    readIntentExtras();
                    startUpload(true);
                } else {
                    Intent intent1 = new Intent(this, UploadInfoConfirm.class);
                    // Forwards every extra and the action so the confirm screen sees the same
                    // request.
                    intent1.putExtras(getIntent());
                    intent1.setAction(getIntent().getAction());
                    startActivityForResult(intent1, REQUEST_CONFIRM);
                }
                mStarted = true;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // After the start step, any later gain of window focus finishes the activity.
        if (mStarted && hasFocus) {
            finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CONFIRM:
            // Passes the confirm screen's result code and data straight to this activity's caller.
            setResult(resultCode, data);
            finish();
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
}
