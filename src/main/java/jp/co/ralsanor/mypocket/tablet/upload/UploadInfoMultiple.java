/*
 * Starts a multi-file upload once per activity instance, with the same flow as UploadInfo but
 * without the error branch. The first onResume either uploads at once when without_confirm is set
 * or opens UploadInfoMultipleConfirm with the same extras and action. mStarted is kept in the
 * saved state so a recreated instance does not start twice. After starting, the activity finishes
 * on regaining focus or when the confirm screen returns, forwarding its result.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.Intent;
import android.os.Bundle;

public class UploadInfoMultiple extends BaseUploadInfoMultiple {
    private static final int REQUEST_CONFIRM = 1;
    private static final String STATE_STARTED = "started";
    private boolean mStarted;

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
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
            if (withoutConfirm) {
                readIntentExtras();
                startUpload(true);
            } else {
                Intent intent = new Intent(this, UploadInfoMultipleConfirm.class);
                intent.putExtras(getIntent());
                intent.setAction(getIntent().getAction());
                startActivityForResult(intent, REQUEST_CONFIRM);
            }
            // Set after either branch, so the start step runs only once even though onResume
            // repeats.
            mStarted = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mStarted && hasFocus) {
            finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CONFIRM:
            // Passes the confirm screen's result code and data unchanged to this activity's
            // caller.
            setResult(resultCode, data);
            finish();
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
}
