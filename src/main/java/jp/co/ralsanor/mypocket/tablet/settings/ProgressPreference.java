/*
 * A preference row that shows used and total storage as text, plus a progress bar filled by the
 * used share. Callers store the shared-server usage, the group-server usage and the total through
 * the setters. Nothing is drawn until onBindView has found the views and setProgress has computed
 * the sum and the fill. Displayed values are divided by 1,048,576 and formatted with one decimal
 * place.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

import jp.co.ralsanor.mypocket.tablet.R;

/**
 * プログレスバー付きのPreference.
 */
public class ProgressPreference extends Preference {

    private ProgressBar mProgressBar;   /** プログレスバー */
    private TextView mTextViewUsed;     /** 使用容量 */
    private TextView mTextViewTotal;    /** 全容量 */
    private Double mUsed;               /** 共有サーバー使用容量 */
    private Double mGroup;              /** グループサーバー使用容量 */
    /**
     * Sum of mUsed and mGroup, recomputed whenever both are set.
     */
    private Double mTotalUsed;          /** 利用済み容量の合計 */
    /**
     * mTotal minus the used sum. It stays null until setProgress runs with bound views and all
     * three values set, and the bar is not changed before then.
     */
    private Double mAvailable;          /** 空き容量 */
    private Double mTotal;              /** 全容量 */

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     */
    public ProgressPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ProgressPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Rows use the progress_preference layout, which must contain the ids looked up in
        // onBindView.
        setLayoutResource(R.layout.progress_preference);
    }

    @Override
    public void onBindView(final View view) {
        mTextViewUsed = (TextView) view.findViewById(R.id.textview_used);
        mTextViewTotal = (TextView) view.findViewById(R.id.textview_total);

        // 容量の初期表示
        if (mTextViewUsed != null && mTextViewTotal != null) {
            // The placeholder is shown first and is overwritten below only when mTotal is set.
            mTextViewUsed.setText(" - ");
            mTextViewTotal.setText(" - ");
        }
        mProgressBar = (ProgressBar) view.findViewById(R.id.preference_progress);

        if (mProgressBar != null) {
            if (mTotal != null) {
                // The pattern groups thousands and keeps one decimal: a total of 5,242,880 shows
                // as 5.0, and 1,572,864,000 shows as 1,500.0.
                DecimalFormat decFormat = new DecimalFormat("###,###,##0.0");
                mTextViewTotal.
                    setText(decFormat.format(new Double(mTotal / 1.048576E06)));
                // The used text needs both parts; if either is null, the placeholder stays.
                if (mUsed != null && mGroup != null) {
                    mTotalUsed = mUsed + mGroup;
                    mTextViewUsed.setText(decFormat.format(new Double(mTotalUsed / 1.048576E06)));
                }
            }
            // setProgress writes the text again and also sets the bar.
            setProgress();
        }
    }

    /**
     * 使用量を更新
     * @param used 共有サーバーの利用容量
     */
    public void setUsed(final Double used) {
        // The setters only store values; the row changes on the next setProgress call or rebind.
        mUsed = used;
    }

    /**
     * 使用量を更新
     * @param group グループサーバーの利用容量
     */
    public void setGroup(final Double group) {
        mGroup = group;
    }

    /**
     * 全容量をセットする。
     * @param total 全容量
     */
    public void setTotal(final Double total) {
        mTotal = total;
    }

    /**
     * プログレスバーを進める
     */
    public void setProgress() {
        // The views are null until onBindView runs. A call made before that skips the text, and
        // because mAvailable is then not computed, it skips the bar as well.
        if (mTextViewTotal != null && mTotal != null && mTextViewUsed != null) {
            DecimalFormat decFormat = new DecimalFormat("###,###,##0.0");
            mTextViewTotal.
                setText(decFormat.format(new Double(mTotal / 1.048576E06)));
            if (mUsed != null && mGroup != null) {
                mTotalUsed = mUsed + mGroup;
                mAvailable = mTotal - (mUsed + mGroup);
                mTextViewUsed.setText(decFormat.format(new Double(mTotalUsed / 1.048576E06)));
            }
        }

        if (mTotal != null && mAvailable != null && mProgressBar != null) {
            // The fill is the used share of the total, truncated: total 100, used 30 and group 20
            // give available 50, and (1 − 50/100) × 100 = 50.
            int percentege = (int) ((1 - (mAvailable / mTotal)) * 100.0);
            mProgressBar.setProgress(percentege);
            mProgressBar.refreshDrawableState();
        }
    }

}
