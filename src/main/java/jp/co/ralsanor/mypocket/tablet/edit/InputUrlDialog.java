package jp.co.ralsanor.mypocket.tablet.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;

/**
 * URL入力ダイアログ
 */
public class InputUrlDialog {

    /**
     * Prefix put into an empty starting value and in front of entered text that starts with
     * neither prefix.
     */
    private final static String PREPEND_HTTP = "http://";
    private final static String PREPEND_HTTPS = "https://";

    /**
     * リスナー
     * 
     */
    public interface OnSetListener {
        /**
         * mode is true for a set value and false for cancel or back, in which case url is null.
         */
        public void onSetted(boolean mode, String url);
    }

    private AlertDialog mDialog;
    // 編集中フィールド
    private EditText mInputUrl;
    // セットボタン
    private Button mSet;
    // キャンセルボタン
    private Button mCancel;
    // リスナー
    private OnSetListener mOnSetListener;
    // コンテキスト
    private Context mContext;

    /**
     * コンストラクタ
     * 
     * @param context
     * 
     * @param url
     */
    public InputUrlDialog(Context context, String url) {
        this.mContext = context;

        // ダイアログのレイアウトを設定
        LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.input_url, null);

        layout.setMinimumHeight(CommonUtils.getHeight(mContext) / 4);
        layout.setMinimumWidth(CommonUtils.getWidth(mContext));

        // 編集フィールド
        mInputUrl = (EditText) layout.findViewById(R.id.edit_url);
        mInputUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        mInputUrl.setFilters(new InputFilter[] {
                new CommonFilters.UrlInputFilter(),
                new InputFilter.LengthFilter(CommonConstants.URL_MAX_BYTES_LENGTH)
        });
        if (url != null) {
            if (url.length() == 0) {
                mInputUrl.setText(InputUrlDialog.PREPEND_HTTP);
            } else {
                mInputUrl.setText(url);
            }
        }

        // セットボタン
        mSet = (Button) layout.findViewById(R.id.button_set);
        // キャンセルボタン
        mCancel = (Button) layout.findViewById(R.id.button_cancel);

        // クリックリスナーを設定
        mSet.setOnClickListener(mOnClickListener);
        mCancel.setOnClickListener(mOnClickListener);

        // ダイアログを生成
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(layout);

        mDialog = builder.create();

        // Not cancelable, so outside touches are ignored and the back key goes through
        // mOnKeyListener, which also reports a cancel.
        mDialog.setCancelable(false);

        // 戻るボタンのみダイアログ閉じる
        mDialog.setOnKeyListener(mOnKeyListener);

    }

    /**
     * リスナーを設定
     * 
     * @param listener
     */
    public void setListener(OnSetListener listener) {
        this.mOnSetListener = listener;
    }

    /**
     * ダイアログを表示
     */
    public void show() {
        try {
            // Errors from show are swallowed, so a failure leaves no dialog and no callback.
            mDialog.show();
        } catch (Throwable e) {
        }
    }

    // クリックリスナー
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // ダイアログを閉じるかどうかのフラグ
            boolean canDismiss = true;

            // With no listener the switch is skipped and canDismiss stays true, so either button
            // just closes the dialog.
            if (null != mOnSetListener) {
                switch (v.getId()) {
                    case R.id.button_set:
                        String editedUrlString = mInputUrl.getText().toString();

                        // If the byte count is over the limit, the hint is shown and the method
                        // returns, so the dialog stays open with the text intact.
                        try {
                            // URLが2048バイトを超えていないかチェック
                            if (editedUrlString.getBytes("MS932").length > CommonConstants.URL_MAX_BYTES_LENGTH) {
                                // 文字数制限ポップアップ
                                CommonUtils.hintPopup(mContext,
                                        mContext.getString(R.string.H48));
                                // ダイアログを閉じない
                                canDismiss = false;
                                return;
                            }
                            // 空の場合はそのまま設定する
                            if (editedUrlString.length() == 0) {
                                // An empty field is passed on with mode true, so the listener
                                // receives an empty URL as a set value.
                                mOnSetListener.onSetted(true, editedUrlString);
                            } else {
                                // startsWith is case-sensitive, so text whose scheme is in upper
                                // case is not recognised and also gets the lower-case prefix.
                                if ((!editedUrlString.startsWith(PREPEND_HTTP))
                                        && (!editedUrlString.startsWith(PREPEND_HTTPS))) {
                                    String prePendUrl = new String(PREPEND_HTTP);
                                    editedUrlString = prePendUrl.concat(editedUrlString);
                                }
                                // 設定データを保持させる
                                mOnSetListener.onSetted(true, editedUrlString);
                            }
                        } catch (UnsupportedEncodingException e) {
                        }
                        // If MS932 is unsupported, no callback is made, yet the dialog still
                        // closes below.
                        break;
                    case R.id.button_cancel:
                        // 設定を無視
                        mOnSetListener.onSetted(false, null);
                        break;
                }
            }

            // ダイアログ閉じる
            if (canDismiss) {
                try {
                    mDialog.dismiss();
                } catch (Throwable e) {
                }
            }
        }
    };

    private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean pressBack = false;
            // Only the key-down of BACK reports a cancel, closes the dialog and is consumed; other
            // keys return false for default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        // 戻るボタンのみダイアログ閉じる
                        // 設定を無視
                        if (mOnSetListener != null) {
                            mOnSetListener.onSetted(false, null);
                        }
                        try {
                            mDialog.dismiss();
                        } catch (Throwable e) {
                        }
                        pressBack = true;
                        break;
                }
            }
            return pressBack;
        }
    };
}
