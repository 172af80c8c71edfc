/*
 * Draws one horizontal bar per printer ink inside a settings row, with each bar sized by that
 * ink's remaining level. On every bind it clears the container and asks the print engine for the
 * ink codes and remaining percentages. For each ink it builds a row of three views: a grey name
 * cell, a thin white separator and a bar in the ink's colour. The view arrays are recreated on
 * each bind and hold only the rows built by the latest one.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.print.Print;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;

public class PreferenceItemPsInkInfo extends Preference {
	
    private LinearLayout mLinearLayout;
    private LinearLayout LinearLayoutColors[];
    private TextView tvColorNames[];
    private TextView tvRemainings[];
    private TextView tvBorderLineV[];
    Context ctx = null;

    public PreferenceItemPsInkInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		Log.d("SF", "onBindView");

		setLayoutResource(R.layout.preference_item_ps_ink_info);
		
		// create view
		mLinearLayout = (LinearLayout)view.findViewById(R.id.liner_layout_colors);
		mLinearLayout.removeAllViews();

		// The engine fills these arrays and returns how many entries it wrote. They hold 20 slots,
		// so the count is expected not to exceed that.
		int clrs[] = new int[20];
		int remainings[] = new int[20];
		
		int count = Print.getInstance().GetInkInfo(clrs, remainings);

		// error occurred
        if (count < 0) {
	        Log.e("SF", "Get ink info failed with error " + count);
        }
        else  {
	        Log.i("SF", "Get ink info - Number of inks: " + count);
	        int cntr = 0;
			LinearLayoutColors = new LinearLayout[count];
			tvColorNames = new TextView[count];
			tvRemainings = new TextView[count];
			tvBorderLineV = new TextView[count];

		while(cntr < count) {
				int num_color = clrs[cntr];
				String str;
				int color;
				// Maps each ink code to a display label and fill colour. Codes 20 and 21 give a
				// dash on white, and any code not listed falls back to the default label on black.
				switch(num_color) {
					case 0: str = "ブラック"; color = Color.BLACK; break;
					case 1: str = "シアン"; color = Color.CYAN; break;
					case 2: str = "マゼンタ"; color = Color.MAGENTA; break;
					case 3: str = "イエロー"; color = Color.YELLOW; break;
					case 4: str = "ライトシアン"; color = 0xff7fffff; break;
					case 5: str = "ライトマゼンタ"; color = 0xffff7fff; break;
					case 6: str = "ライトイエロー"; color = 0xffffff99; break;
					case 7: str = "ダークイエロー"; color = 0xffCFCF00; break;
					case 8: str = "グレー"; color = 0xffD0D0D0; break;
					case 9: str = "レッド"; color = 0xffff0000; break;
					case 10: str = "ブルー"; color = 0xff0000ff; break;
					case 11: str = "マットブラック"; color = Color.BLACK; break;
					case 12: str = "ライトグレー"; color = 0xffF0F0F0; break;
					case 13: str = "フォトブラック"; color = 0xff7F7F7F; break;
					case 14: str = "グロスオプティマイザ"; color = 0xffF0F0F0; break;
					case 15: str = "グレー"; color = 0xff888888; break;
					case 16: str = "不明"; color = Color.BLACK; break;
					case 17: str = "ブラック2"; color = Color.BLACK; break;
					case 18: str = "オレンジ"; color = 0xffff9600; break;
					case 19: str = "グリーン"; color = 0xff008000; break;
					case 20: str = "-"; color = Color.WHITE; break;
					case 21: str = "-"; color = Color.WHITE; break;
					default: str = "不明"; color = Color.BLACK; break;
				}
				
				// Sizes are converted from dp to pixels with the screen density, truncating. At
				// density 2.0, px20DP is 40 and px2DP is 4.
				final float scale = getContext().getResources().getDisplayMetrics().density;
				final int px20DP  = (int)(20 * scale);
				final int px2DP  = (int)(2 * scale);
				
				str = str + " ";
							
				WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
				Display disp = wm.getDefaultDisplay();	
				// Half the display width, less five 2dp gaps, is both the width of the name cell
				// and the full length of a bar. At density 2.0 on a 1280-pixel-wide display: (1280
				// - 20) / 2 = 630.
				int width = (disp.getWidth()-5*px2DP)/2;
				// color name cell
				LinearLayout.LayoutParams paramLinearLayout = new LinearLayout.LayoutParams(width,px20DP);
				
				// The name cell gets a 4dp left margin and 2dp above and below, matching the
				// vertical margins of the separator and bar so the row lines up.
				paramLinearLayout.setMargins(px2DP*2, px2DP, 0, px2DP);  
		        
				LinearLayout.LayoutParams paramLayoutV1 = new LinearLayout.LayoutParams(px2DP,px20DP);
				paramLayoutV1.setMargins(0, px2DP, 0, px2DP);  

				// The bar length scales the cell width by the remaining percentage. With a width
				// of 630 and 40 remaining, 630 * 40 / 100 = 252 pixels; a value of 100 fills the
				// whole width.
				int len = (int)((float)width * remainings[cntr] / 100.0F);
				LinearLayout.LayoutParams paramLayout = new LinearLayout.LayoutParams(len,px20DP);
				paramLayout.setMargins(0, px2DP, px2DP*2, px2DP);  
				
				LinearLayoutColors[cntr] = new LinearLayout(getContext());
				LinearLayoutColors[cntr].setOrientation(LinearLayout.HORIZONTAL);
				
				LinearLayoutColors[cntr].setBackgroundColor(CommonConstants.COMMON_BACKGROUND_COLOR);
				
		      	tvColorNames[cntr] = new TextView(getContext());
		      	tvColorNames[cntr].setText(str);
		      	tvColorNames[cntr].setGravity(Gravity.RIGHT);
		        tvColorNames[cntr].setLayoutParams(paramLinearLayout);
		        tvColorNames[cntr].setTextColor(Color.BLACK);
		        tvColorNames[cntr].setBackgroundColor( Color.GRAY );
	
		      	tvBorderLineV[cntr] = new TextView(getContext());
			    tvBorderLineV[cntr].setLayoutParams(paramLayoutV1);
		        tvBorderLineV[cntr].setBackgroundColor( Color.WHITE );
		        
		      	tvRemainings[cntr] = new TextView(getContext());
		      	tvRemainings[cntr].setLayoutParams(paramLayout);
		      	tvRemainings[cntr].setBackgroundColor(color);
		
				LinearLayoutColors[cntr].addView(tvColorNames[cntr]);
				LinearLayoutColors[cntr].addView(tvBorderLineV[cntr]);
				LinearLayoutColors[cntr].addView(tvRemainings[cntr]);
		
				// Each finished row is appended to the container, so rows appear in the order the
				// engine returned the inks.
				mLinearLayout.addView(LinearLayoutColors[cntr]);
		    
				cntr++;
			}
        }
	}
	
}
