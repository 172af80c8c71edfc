/*
 * Adds bounded whole-number entry to the text edit screen. Subclasses call setRange to fix mMin
 * and mMax. setText and setNumber clamp values written by code, while the TextWatcher clamps typed
 * input, strips leading zeros and shows the min/max hint popups. setCurrentStatus fills the usage
 * text and progress bar. super.onCreate must run first so the layout exists before these views are
 * looked up.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;

/**
 * 共有フォルダで数値入力機能を提供します.
 */
abstract class ShareDiskGroupEditNumber extends ShareDiskGroupEditText {

    private View mRangeSupportView;
    private TextView mRangeTextView;
    private TextView mCurrentStatusView;
    private ProgressBar mCurrentStatusProgressBar;
    private EditText mInputView;
    private View mOkButton;

    /**
     * Until setRange succeeds, the bounds span the whole long range, so clamping has no effect.
     */
    private long mMax = Long.MAX_VALUE;
    private long mMin = Long.MIN_VALUE;

    private String mMaxOverHint;
    private String mMinOverHint;

    /**
     * Rewriting the text inside onTextChanged fires this watcher again with the new text, so each
     * correction is checked once more.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final String numberString = s.toString();
            long setNum;
            try {
                // 入力された値が設定出来る値かをチェック
                setNum = Long.parseLong(numberString);
                // For example, typing "05" parses to 5 and the field becomes "5". The re-fired
                // watcher then range-checks 5. A lone "0" is left as typed.
                if (numberString.length() >= 2 && numberString.charAt(0) == '0') {
                    // 先頭が0である場合は先頭の0を取り除く

                    mInputView.setText(setNum + "");

                } else if (setNum < mMin) {
                    mInputView.setText(mMin + "");
                    if (null != mMinOverHint) {
                        CommonUtils.helpPopup(ShareDiskGroupEditNumber.this, mMinOverHint);
                    }

                } else if (setNum > mMax) {
                    mInputView.setText(mMax + "");
                    if (null != mMaxOverHint) {
                        CommonUtils.helpPopup(ShareDiskGroupEditNumber.this, mMaxOverHint);
                    }
                }

            } catch (Exception e) {

                // Any text that does not parse is replaced with mMin, for example "1" on the
                // capacity screen. This includes an empty field and a number beyond the long
                // range.
                mInputView.setText(mMin + "");
            }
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRangeSupportView = findViewById(R.id.linearlayout_comment_progress);
        mRangeTextView = (TextView) findViewById(R.id.textview_comment_number_range);
        mCurrentStatusView = (TextView) findViewById(R.id.textview_comment_number_status);
        mCurrentStatusProgressBar
                = (ProgressBar) findViewById(R.id.progressbar_comment_number_state);
        // These ids name the same views the superclass finds. Its fields are private, so the views
        // are looked up again here.
        mInputView = (EditText) findViewById(R.id.edittext_comment);
        mOkButton = findViewById(R.id.button_comment_edit_setting);

        // The superclass has already added its own watcher, so both run on every edit and both
        // toggle the OK button.
        mInputView.addTextChangedListener(mTextWatcher);

        // 数値のみ入力出来るようにする
        mInputView.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        final View textViewUnit = findViewById(R.id.textview_comment_unit);
        textViewUnit.setVisibility(View.VISIBLE);
    }


    /**
     * 入力可能な最大値を超えた場合に出力される文言を設定します<br>
     *
     * @param hint 出力対象の文言
     */
    protected void setMaxOverHint(String hint) {
        mMaxOverHint = hint;
    }

    /**
     * 入力可能な最小値に満たなかった場合に出力される文言を設定します<br>
     *
     * @param hint 出力対象の文言
     */
    protected void setMinOverHint(String hint) {
        mMinOverHint = hint;
    }

    /**
     * 範囲サポートの出力領域を表示します.
     *
     * @param isSupport 使用されません
     */
    protected void showRangeSupport(boolean isSupport) {
        mRangeSupportView.setVisibility(View.VISIBLE);
    }

    /**
     * 入力対称の文言が指定した範囲内であるかをサポート<br>
     * する数値を設定します.
     *
     * @param min 最小
     * @param max 最大
     */
    protected void setRange(long min, long max) {
        // When min exceeds max, the call is ignored and the previous bounds and range text stay.
        // Text already in the field is not re-clamped; only later edits are checked.
        if (min <= max) {
            mMin = min;
            mMax = max;
            mRangeTextView.setText(
                    String.format(getString(R.string.F313), min, max));
        }
    }

    /**
     * どれだけ使用しているかの進行状況を設定します.<br>
     * あるもの　<=　総量 でないとき、入力は無視されます.
     *
     * @param use    現在使用状態
     * @param sumVal 総量
     */
    protected void setCurrentStatus(long use, long sumVal) {
        if (use <= sumVal && sumVal > 0) {
            // Integer division truncates: 600 of 1000 gives 60, and 2 of 3 gives 66.
            int percent = (int) (use * 100 / sumVal);
            mCurrentStatusView.setText(
                    String.format(getString(R.string.F314), changeMB(use), changeMB(sumVal)));
            mCurrentStatusProgressBar.setProgress(percent);
        }
    }





    @Override
    protected void setText(String numberString) {
        try {
            // Text that does not parse as a long leaves the field unchanged.
            long num = Long.parseLong(numberString);
            this.setNumber(num);
        } catch (Exception e) {
            // 何もしない
        }
    }





    /**
     * 数値を範囲内に収めて設定します.
     * @param num 設定する数値
     */
    protected void setNumber(long num) {
        if (num < mMin) {
            num = mMin;
        } else if (num > mMax) {
            num = mMax;
        }
        // Writing through super.setText also fires the watcher on the clamped digits.
        super.setText(num + "");
    }

}
