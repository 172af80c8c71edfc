/*
 * Turns the memo list into a selection screen for deleting memos. Every row shows a checkbox, and
 * the OK/cancel bar replaces the action area. OK asks for confirmation before running DeleteTask,
 * which closes the screen with RESULT_OK when any memo is deleted.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.view.Menu;
import android.view.View;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.R;

public class MemoListMultiple extends MemoList {

    CommonDialog.ConfirmWindow mDialog;

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.linearlayout_ok_cancel).setVisibility(View.VISIBLE);
        findViewById(R.id.linearlayout_action).setVisibility(View.GONE);
    }

    @Override
    protected void onOkButtonClick() {
        // The dialog is kept in mDialog so repeated taps reuse it while it is open. It is cleared
        // after an answer, so the next tap builds a fresh one.
        if (mDialog == null) {
            CommonDialog.ConfirmWindow dialog = new CommonDialog.ConfirmWindow(this, getString(R.string.D17));
            dialog.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
                public void confirm(Boolean result) {
                    if (result) {
                        DeleteTask task = new DeleteTask();
                        task.execute();
                    }

                    mDialog = null;
                }
            });

            mDialog = dialog;
        }

        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    @Override
    protected boolean isMultiple() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

}
