/*
 * Shows a non-cancelable dialog offering two choices for a URL, edit or open in a browser. It
 * reports the choice through OnChoiceListener, as true for edit and false for browser. The browser
 * button is wired only when the constructor gets isWebLink true; otherwise it is disabled. Any
 * click closes the dialog whether or not a listener is set, and the back key closes it without
 * calling the listener.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;

/**
 * URL編集ダイアログ
 */
public class EditUrlDialog {

    /**
     * リスナー
     * 
     */
    public interface OnChoiceListener {
        public void onSelected(boolean isEdit);
    }

    /**
     * Optional; when null, button clicks only close the dialog.
     */
    private OnChoiceListener mOnChoiceListener;

    private AlertDialog mDialog;
    private Button mEdit;// URL編集ボタン
    private Button mBrowser;// ブラウザで開くボタン

    /**
     * コンストラクタ
     * 
     * @param context
     * @param isWebLink
     */
    public EditUrlDialog(Context context, boolean isWebLink) {
        // ダイアログのレイアウトを設定
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.edit_url, null);

        // The layout is stretched to at least a quarter of the height and the full width reported
        // by CommonUtils.
        layout.setMinimumHeight(CommonUtils.getHeight(context) / 4);
        layout.setMinimumWidth(CommonUtils.getWidth(context));

        mEdit = (Button) layout.findViewById(R.id.button_url_edit);
        mBrowser = (Button) layout.findViewById(R.id.button_url_browser);

        // クリックリスナーを設定
        mEdit.setOnClickListener(mOnClickListener);

        if (isWebLink) {
            mBrowser.setOnClickListener(mOnClickListener);
        } else {
            mBrowser.setEnabled(false);
        }

        // ダイアログを生成
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);

        mDialog = builder.create();
        // Because the dialog is not cancelable, outside touches do not close it, and the back key
        // is handled by mOnKeyListener instead.
        mDialog.setCancelable(false);
        mDialog.setOnKeyListener(mOnKeyListener);
    }

    /**
     * リスナーを設定
     * 
     * @param listener
     */
    public void setListener(OnChoiceListener listener) {
        mOnChoiceListener = listener;
    }

    /**
     * ダイアログを表示
     */
    public void show() {
        // Errors from show are swallowed, so a failure leaves no dialog and no callback.
        try {
            mDialog.show();
        } catch (Throwable e) {
        }
    }

    // クリックリスナー
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (null != mOnChoiceListener) {
                // An id other than the two buttons notifies nothing but still dismisses.
                switch (v.getId()) {
                    case R.id.button_url_edit:
                        // 編集
                        mOnChoiceListener.onSelected(true);
                        break;
                    case R.id.button_url_browser:
                        // ブラウザ表示
                        mOnChoiceListener.onSelected(false);
                        break;
                }
            }

            // ダイアログ閉じる
            try {
                mDialog.dismiss();
            } catch (Throwable e) {
            }
        }
    };

    private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only the key-down of BACK is consumed; other keys return false and keep their
            // default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        // 戻るボタンのみダイアログ閉じる
                        try {
                            mDialog.dismiss();
                        } catch (Throwable e) {
                        }
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }
    };
}
