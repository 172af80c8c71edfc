/*
 * Edits the base part of a file name and returns the full name, with the original extension added
 * back, under "file_name". The incoming name is split at its last dot, and the extension's length
 * shrinks the allowed input so that name plus extension fits FILENAME_MAX_BYTES_LENGTH. A
 * character-count filter limits input while typing. The setting button checks the MS932 byte count
 * before returning RESULT_OK. A text watcher keeps the setting button disabled while the field is
 * empty.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * ファイル名編集画面
 * 
 */
public class FilenameEdit extends RootActivity {

    private Button mSetting;

    private EditText mFilename;
    private InputFilter[] filenameFilters;

    /**
     * Extension including its dot, or empty when the incoming name has no dot; it is appended
     * unchanged to the returned name.
     */
    private String mExtension;
    /**
     * Length reserved for the extension; it stays 1 when there is no dot, so the limit is then one
     * less than FILENAME_MAX_BYTES_LENGTH.
     */
    private int mExtensionPosition = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ソフトキーボードを常に非表示にする設定
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 画面の作成
        setContentView(R.layout.filename_edit, R.id.linearlayout_header);

        // インテント取得
        Intent intent = getIntent();

        // 設定ボタン
        mSetting = (Button) findViewById(R.id.button_filename_edit_setting);
        mSetting.setOnClickListener(mOnClickListener);

        // 編集フィールド
        mFilename = (EditText) findViewById(R.id.edittext_filename_edit_filename);

        // 拡張子のみを抜き出す
        String filename = intent.getStringExtra("file_name");

        mExtension = "";
        // The last dot decides the split, e.g. "a.b.jpg" gives ".jpg" and a reserve of 4; the
        // remaining name comes from CommonUtils.stripFileExt.
        if (filename.lastIndexOf(".") != -1) {
            int extensionPlace = filename.lastIndexOf(".");
            mExtension = filename.substring(extensionPlace);
            mExtensionPosition = mExtension.length();
            filename = CommonUtils.stripFileExt(filename);
        }

        // InputFilter.LengthFilter counts characters, not bytes, so multi-byte text can pass it;
        // the setting button's byte check catches it later.
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(CommonConstants.FILENAME_MAX_BYTES_LENGTH - mExtensionPosition);

        // インテントからファイル名編集モードを取得
        Boolean isRequired = intent.getBooleanExtra("filename_mode", false);

        // 許可文字列の設定
        if (isRequired) {
            // 入力文字の制限を行う
            filenameFilters =
                    new InputFilter[] {
                            lengthFilter,
                            new CommonFilters.FilenameCreateInputFilter() };

        } else {

            filenameFilters =
                    new InputFilter[] {
                            lengthFilter,
                            new CommonFilters.FilenameEditInputFilter() };
        }

        mFilename.setFilters(filenameFilters);

        // The watcher is attached before setText so that the initial text already sets the setting
        // button's enabled state, disabling it if the name is empty.
        mFilename.addTextChangedListener(mTextWatcher);

        // 編集フィールドにテキストを表示
        mFilename.setText(filename);

    }

    /**
     * クリックリスナー
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.button_filename_edit_setting:
                    String setFileName = mFilename.getText().toString();
                    // An over-limit name shows a hint with the allowed byte count and returns
                    // before any result is set, leaving the screen open for editing.
                    try {
                        // 設定時ファイル名が上限バイト数を超えていないかチェック
                        // NOTICE: このチェックの時点では拡張子は含んでいない
                        if (setFileName.getBytes("MS932").length > CommonConstants.FILENAME_MAX_BYTES_LENGTH
                                - mExtensionPosition) {
                            // 文字数制限ポップアップ
                            CommonUtils.hintPopup(FilenameEdit.this, String.format(FilenameEdit.this.getString(R.string.H28), CommonConstants.FILENAME_MAX_BYTES_LENGTH - mExtensionPosition));
                            return;
                        }
                        Intent data = new Intent();
                        // ファイル名をインテントに設定
                        data.putExtra("file_name", new StringBuilder(setFileName).append(mExtension)
                                .toString());

                        // 設定した値を呼び出し元に返却
                        setResult(Activity.RESULT_OK, data);

                        // 画面を終了
                        finish();
                    } catch (UnsupportedEncodingException e) {

                        // If MS932 is unavailable, the trace is logged and the screen stays open
                        // with no result set.
                        DebugUtil.printStackTrace(e);
                    }
                    break;
            }
        }
    };

    /**
     * FilenameEdit用リスナー
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // ファイル名が入力されているかをチェックし、設定ボタンを押せるかどうか決定
            if (mFilename.getText().toString().length() == 0) {
                mSetting.setEnabled(false);
            } else {
                mSetting.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
