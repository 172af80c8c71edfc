/*
 * Shows a contact row and the app's installed version inside a settings list. Tapping the contact
 * text opens a mail composer with a prefilled subject and a body that holds the current time, the
 * user id, and the device model and Android release.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;

public class InformationPreference extends Preference {
	
   private Context mContext;
	
   public InformationPreference(Context context, AttributeSet attrs) {
	   this(context, attrs, 0);
   }
   
   public InformationPreference(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);
       setLayoutResource(R.layout.information_preference);
       this.mContext = context;
   }
	
    /**
     * Builds the mail from string resources. F102 is the date pattern, and F52 is a format with
     * three slots, filled in order by the formatted time, the user id and the model followed by "
     * Android " and the release. If no app can take ACTION_SENDTO, startActivity throws and the
     * E1003 toast is shown instead.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.F102));
			Date nowDate = new Date();
			String terminal = new StringBuilder(String.valueOf(Build.MODEL))
	        .append(" Android ")
	        .append(Build.VERSION.RELEASE)
	        .toString();
			
			Uri mail = Uri.parse("mailto:info@support.example");
			Intent intent = new Intent(Intent.ACTION_SENDTO, mail);
			intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.F51));
			intent.putExtra(Intent.EXTRA_TEXT, String.format(mContext.getString(R.string.F52), sdf.format(nowDate),CommonUtils.getUserId(),terminal));			
			
			try {
				mContext.startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(mContext, mContext.getString(R.string.E1003), Toast.LENGTH_LONG).show();
			}   
		}
    };
    
    @Override
	public void onBindView(View view) {
		TextView textview_send_to = (TextView) view.findViewById(R.id.textview_sendto);
		TextView textview_version_name = (TextView) view.findViewById(R.id.textview_version_name);
		
		// Each view is looked up by id and may be absent from the layout, so each block runs only
		// when its view was found.
		if (textview_send_to != null) {
			textview_send_to.setText(CommonUtils.urlSpannedString("info@support.example", null));
			textview_send_to.setOnClickListener(mOnClickListener);
        }
		
		if (textview_version_name != null) {
			String pgName = this.mContext.getPackageName();
			
			try {
				// The version comes from the package manager for this app's own package name. If
				// the lookup fails, the text keeps whatever the layout gave it.
				PackageInfo pInfo = this.mContext.getPackageManager().getPackageInfo(pgName, PackageManager.GET_META_DATA);
				textview_version_name.setText("ver" + pInfo.versionName);
			} 
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        }
	}
}
