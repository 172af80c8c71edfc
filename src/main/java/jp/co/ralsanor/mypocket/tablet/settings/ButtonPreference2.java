/*
 * Preference row with a button and a progress indicator from R.layout.button_preference2. Clicks
 * go to an OnCustomClickListener2, and isVisible records whether the indicator should show, so the
 * state set by visibleIndicator or invisibleIndicator survives the view being rebound. The label
 * is read the same way as in ButtonPreference.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import jp.co.ralsanor.mypocket.tablet.R;

public class ButtonPreference2 extends Preference {

	private CharSequence mText;
	private OnCustomClickListener2 mOnCustomClickListener;
	private boolean isVisible;
	private ProgressBar mProgressBar;


	public static interface OnCustomClickListener2 {
		void onClick();
	}

	public ButtonPreference2(Context context) {
		this(context, null);
	}

	public ButtonPreference2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ButtonPreference2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.button_preference2);

		// Reuses the ButtonPreference styleable, index 0, for the label.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ButtonPreference, defStyle, 0);
		mText = typedArray.getString(0);
		typedArray.recycle();
		// The indicator starts hidden.
		isVisible = false;

	}


	/**
	 * Viewをバインドする
	 */
	@Override
	public void onBindView(View view) {
		Button button = (Button)view.findViewById(R.id.inner_button_preference2);
		// The layout must contain midst_indicator, because the bar is dereferenced below on every
		// bind.
		mProgressBar = (ProgressBar) view.findViewById(R.id.midst_indicator);
		if (button != null && mText != null) {
			button.setText(mText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnCustomClickListener != null) {
						mOnCustomClickListener.onClick();
					}
				}
			});
		}
		if (isVisible) {
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setEnabled(true);
		} else {
			// INVISIBLE keeps the space the bar occupies, so the row keeps its size when the
			// indicator toggles.
			mProgressBar.setVisibility(View.INVISIBLE);
			mProgressBar.setEnabled(false);
		}
	}

	/**
	 * OnCustomClickListener2 セット
	 */
	public void setOnCustomClickListener(OnCustomClickListener2 l) {
		mOnCustomClickListener = l;
	}


	/**
	 * テキストセット
	 */
	public void setText(String text) {
		mText = text;

	}

	/**
	 * プログレス表示
	 */
	public boolean visibleIndicator() {
		// The flag is set even before binding; the result tells whether a bound bar changed now
		// (true) or the change waits for the next bind (false).
		isVisible = true;
		boolean result = false;
		if(mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setEnabled(true);
			result = true;
		}
		return result;
	}

	/**
	 * プログレス非表示
	 */
	public boolean invisibleIndicator() {
		// Mirror of visibleIndicator with the same return meaning.
		isVisible = false;
		boolean result = false;
		if(mProgressBar != null) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mProgressBar.setEnabled(false);
			result = true;
		}
		return result;
	}
}
