/*
 * Every public errorHandle overload passes into one private method, with handleFlg set to true
 * unless the caller gives it. The Intent overload first rebuilds a Result from extras. The private
 * method picks the message to show, opens an ErrorWindow and, when the window closes, checks the
 * session again before either going back to Main or calling the caller's listener.
 */
package jp.co.ralsanor.mypocket.addressbook.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.home.Main;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;

/**
 * アドレス帳画面の共通エラーハンドル: status 1 does nothing; 4 (logged out) returns to Main;
 * otherwise, when handleFlg is set, an error window shows the server's code and message, or the
 * network / server message for status 2 and for status 3 other than HTTP 400. Closing the window
 * after the session ended returns to Main.
 */
public class CommonUiUtils {

    public static void errorHandle(Context context, Result result) {
        // Shows the dialog, with no extra action after it closes.
        errorHandle(context, result, true, null);
    }

    public static void errorHandle(Context context, Result result, boolean handleFlg) {
        // Passing false for handleFlg suppresses the dialog, but status 4 still goes back to Main.
        errorHandle(context, result, handleFlg, null);
    }

    public static void errorHandle(Context context, Result result, CommonDialog.ErrorWindow.OnDissmissListener listener) {
        errorHandle(context, result, true, listener);
    }

    /**
     * The Intent form reads the key_result_* extras that backup CommonUtils.createResultIntent
     * writes.
     */
    public static void errorHandle(Context context, Intent data, CommonDialog.ErrorWindow.OnDissmissListener listener) {
        // Missing extras turn into -1 for the numbers and "" for the texts. A status of -1 is none
        // of 1, 2, 3 or 4, so it shows the dialog with whatever message the extras gave.
        Result result = new Result();
        result.setStatus(data.getIntExtra("key_result_status", -1));
        result.setNetworkStatus(data.getIntExtra("key_result_nw_status", -1));
        String code = data.getStringExtra("key_result_error_code");
        String msg = data.getStringExtra("key_result_error_msg");
        result.setErrorCode(code != null ? code : "");
        result.setErrorMessage(msg != null ? msg : "");
        result.setHttpStatusCode(data.getIntExtra("key_result_http_code", -1));
        errorHandle(context, result, true, listener);
    }

    private static void errorHandle(final Context context, Result result, boolean handleFlg, final CommonDialog.ErrorWindow.OnDissmissListener listener) {
        int status = result.getStatus();
        String errorMessage = result.getErrorMessage();
        if (status == 1) {
            return;
        } else if (status == 4) {
            backToMain(context);
        } else if (handleFlg) {
            // For status 2, a network status of 2 selects E02 and any other value selects E01.
            // Status 3 keeps the server's own message only for HTTP 400. Any other status, for
            // example 10, shows the server's message unchanged.
            if (status == 2) {
                errorMessage = context.getString(result.getNetworkStatus() == 2 ? R.string.addressbook_E02 : R.string.addressbook_E01);
            } else if (status == 3 && result.getHttpStatusCode() != 400) {
                errorMessage = context.getString(R.string.addressbook_E01);
            }
            // The error code shown is always the server's code, even when the message text was
            // replaced above.
            CommonDialog.ErrorWindow dialog = new CommonDialog.ErrorWindow(context, result.getErrorCode(), errorMessage);
            dialog.setOnDissmissListener(new CommonDialog.ErrorWindow.OnDissmissListener() {
                @Override
                public void onDissmiss() {
                    // The login state is read when the window closes, not when it opens, so a
                    // session that ends while the window is open still leads back to Main. In that
                    // case the caller's listener is not called.
                    if (!SessionManager.getInstance().isLogIn()) {
                        backToMain(context);
                    } else if (listener != null) {
                        listener.onDissmiss();
                    }
                }
            });
            dialog.show();
        }
    }

    private static void backToMain(Context context) {
        Intent intent = new Intent(context, Main.class);
        // CLEAR_TOP removes the activities above an existing Main in the task instead of stacking
        // a new Main on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("param_result_del_flg", true);
        context.startActivity(intent);
        // Only an Activity can be finished; for other contexts only the new Main is started.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
