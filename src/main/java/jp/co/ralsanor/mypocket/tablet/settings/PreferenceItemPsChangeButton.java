/*
 * Settings row holding an integer count that plus and minus buttons change within a minimum and
 * maximum. The count is shown as the summary. On each bind, each button is enabled or greyed out
 * depending on whether the count sits at that end of the range.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import jp.co.ralsanor.mypocket.tablet.R;

public class PreferenceItemPsChangeButton extends Preference {
	private Button mIncrement;
	private Button mDecrement;
	private int count = 0;
	private int mMax = 100;
	private int mMin = 0;

	public PreferenceItemPsChangeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Both buttons share this listener, which dispatches on view id. A step is taken only while
	 * the count is strictly inside the bound in that direction: with the range -50..50, a count of
	 * 50 ignores further increments.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			Log.d("SF", "onClick");
			
			switch (v.getId()) {
			case R.id.button_increment:
				Log.d("SF", "button_increment");
				
				if(count < mMax) {
					count = count + 1;
					setSummary(Integer.toString(count));
				}

				break;
			case R.id.button_decrement:
				Log.d("SF", "button_increment");
	
				if(count > mMin) {
			        count = count - 1;
			        setSummary(Integer.toString(count));	
				}

				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		Log.d("SF", "onBindView");

		setLayoutResource(R.layout.preference_item_ps_change_button);

		mIncrement = (Button)view.findViewById(R.id.button_increment);
		mDecrement = (Button)view.findViewById(R.id.button_decrement);
		
		mIncrement.setOnClickListener(mOnClickListener);
		mDecrement.setOnClickListener(mOnClickListener);
	
		// A button is greyed out only when the count equals its bound exactly.
		if(count == mMax){
			mIncrement.setEnabled(false);
			mIncrement.setBackgroundResource(R.drawable.btn_plus_gray);
		}
		else{
			mIncrement.setEnabled(true);
			mIncrement.setBackgroundResource(R.drawable.button_plus);
		}
		if (count == mMin) {
			mDecrement.setEnabled(false);
			mDecrement.setBackgroundResource(R.drawable.btn_minus_gray);
		}
		else{
			mDecrement.setEnabled(true);
			mDecrement.setBackgroundResource(R.drawable.button_minus);
		}
	}
	
	public void setMinMax(int min,int max){
		mMin = min;
		mMax = max;
	}
	
	/**
	 * Stores the value as given without checking it against the range, then refreshes the summary.
	 */
	public void setCount(int c){
		count = c;
		setSummary(Integer.toString(count));	
	}
	
	public int getCount(){
		Log.d("SF", "getCount");
		return count;
    }

}
