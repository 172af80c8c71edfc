/*
 * Preference row that shows a single button from R.layout.button_preference and forwards its
 * clicks to an OnCustomClickListener. The label and enabled flag are kept in fields so that each
 * bind applies them to the newly bound button.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import jp.co.ralsanor.mypocket.tablet.R;

public class ButtonPreference extends Preference {

	private Button mButton;
	private CharSequence mText;
	private boolean mEnabled = true;
	private OnCustomClickListener mOnCustomClickListener;


	public static interface OnCustomClickListener {
		void onClick();
	}

	public ButtonPreference(Context context) {
		this(context, null);
	}

	public ButtonPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.button_preference);

		// Reads index 0 of the ButtonPreference styleable as the label; recycle returns the array
		// for reuse.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ButtonPreference, defStyle, 0);
		mText = typedArray.getString(0);
		typedArray.recycle();
	}


	/**
	 * Viewをバインドする
	 */
	@Override
	public void onBindView(View view) {
		mButton = (Button)view.findViewById(R.id.inner_button_preference);
		// With no label the button is left unwired, so its clicks are not forwarded.
		if (mButton != null && mText != null) {
			mButton.setText(mText);
			mButton.setEnabled(mEnabled);
			// The listener field is read at click time, so a listener set after binding still
			// takes effect.
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnCustomClickListener != null) {
						mOnCustomClickListener.onClick();
					}
				}
			});
		}
	}

	/**
	 * OnCustomClickListener セット
	 */
	public void setOnCustomClickListener(OnCustomClickListener l) {
		mOnCustomClickListener = l;
	}


	/**
	 * テキストセット
	 */
	public void setText(String text) {
		// The new text appears only at the next bind; an already bound button keeps its old label.
		mText = text;

	}


	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Remembered so a later bind applies the same state.
		mEnabled = enabled;
		if (mButton != null) {
			mButton.setEnabled(enabled);
		}
	}
}
