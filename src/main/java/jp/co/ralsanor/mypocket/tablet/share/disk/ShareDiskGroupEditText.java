/*
 * Base edit screen for a group's text fields. onCreate inflates the share text layout, finds the
 * title, input and OK button, keeps the soft keyboard hidden, and wires up the watcher and the
 * click listener. Subclasses set up the field through the protected setters after calling
 * super.onCreate, because those setters use views found here. Pressing OK checks the MS932 byte
 * length against mMaxLength. It then either shows the alert hint or passes the text to the
 * subclass's setInputData.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * 共有フォルダグループ編集画面
 */
abstract class ShareDiskGroupEditText extends ShareDiskGroupEdit {

    private TextView mTitleView;
    private EditText mInputView;
    private View mOkButton;

    /**
     * This is a byte limit, checked only when OK is pressed. It stays 500 unless setMaxLength
     * changes it.
     */
    private int mMaxLength = 500;

    /**
     * This hint is used whenever setAlertWordId is not called, as on the capacity screen.
     */
    private int mOverAlertId = R.string.H46;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title view comes from the action bar or from the inflated layout, depending on the
        // boolean that the two-argument setContentView returns.
        if (this.setContentView(R.layout.share_text_edit, R.id.linearlayout_header)) {
            this.mTitleView = (TextView) getUiComponentFromActionBar(R.id.textview_title);

        } else {
            this.mTitleView = (TextView) findViewById(R.id.textview_title);
        }
        // Keeps the soft keyboard from opening by itself when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.mInputView = (EditText) findViewById(R.id.edittext_comment);
        this.mOkButton = findViewById(R.id.button_comment_edit_setting);

        // Both listener fields are declared further down but are set at construction, before
        // onCreate runs, so they are non-null here.
        this.mInputView.addTextChangedListener(mTextWatcher);
        this.mOkButton.setOnClickListener(mOkButtonClickListener);

        mInputView.setHint("");
    }


    private View.OnClickListener mOkButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String value = mInputView.getText().toString();
            try {
                // 入力されたバイト文字の長さがサポートする文字列の長さより大きい場合
                if (value.getBytes("MS932").length > mMaxLength) {
                    CommonUtils.hintPopup(ShareDiskGroupEditText.this, getString(mOverAlertId));

                } else {
                    setInputData(value);
                }
            } catch (UnsupportedEncodingException e) {
                // If the encoding is unavailable, the stack trace is printed and nothing is
                // submitted.
                DebugUtil.printStackTrace(e);
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mInputView.getText().length() == 0) {
                // 空の場合入力ボタンを押さないようにする

                mOkButton.setEnabled(false);

            } else {
                // 空でない場合入力ボタンを押すことが出来るようにする

                mOkButton.setEnabled(true);
            }
        }
    };

    /**
     * 画面上部テキストにタイトルをセットします.
     *
     * @param title セットするテキスト
     */
    protected void setTitle(String title) {
        if (title != null) {
            this.mTitleView.setText(title);
        }
    }

    /**
     * 入力領域の行数を設定します.
     *
     * @param lines 設定する行数
     */
    protected void setLineNums(int lines) {
        if (lines > 0) {
            mInputView.setLines(lines);
            // A single line keeps the default gravity.
            if (lines > 1) {
                // 最初の行から表示
                mInputView.setGravity(Gravity.TOP);
            }
        }
    }

    /**
     * 入力領域の行数を1行に設定します.<br>
     * こちらは特殊な設定です、入力領域の行を設定するには{@code setLineNums(int i)}を<br>
     * 利用してください.
     */
    protected void setSingleLine() {
        this.mInputView.setSingleLine();
    }

    /**
     * 入力領域に値をセットします.
     *
     * @param textString セットされる値
     */
    protected void setText(String textString) {
        if (textString != null) {
            mInputView.setText(textString);
        }
    }

    /**
     * 入力可能な最大文字数値を設定します.
     *
     * @param maxLength 最大文字数値
     */
    protected void setMaxLength(int maxLength) {
        // A negative value is ignored and the previous limit is kept. Zero is accepted, and then
        // any non-empty text shows the hint.
        if (maxLength >= 0) {
            mMaxLength = maxLength;
        }
    }

    /**
     * 入力に対してなんらかのフィルターを設定します.
     *
     * @param filters フィルター群
     */
    protected void setInputFilter(InputFilter[] filters) {
        if (filters != null && filters.length != 0) {
            // Replaces any filters already on the field. A null or empty array leaves the existing
            // filters in place.
            this.mInputView.setFilters(filters);
        }
    }

    /**
     * 入力可能な最大文字数値を超えた場合に出力される文言を設定します<br>
     *
     * @param alertWordId 出力対象の文言ID
     */
    protected void setAlertWordId(int alertWordId) {
        this.mOverAlertId = alertWordId;
    }

    /**
     * 入力された値でのデータを設定します.
     *
     * @param value 入力された値
     */
    protected abstract void setInputData(String value);

}
