/*
 * A preference row with two links, a web site and a license page, each of which opens the system
 * browser when tapped. The constructor sets a custom layout; onBindView fills both TextViews, when
 * present, with linked text from string resources and attaches a shared listener that picks the
 * address by view ID.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;

public class ServicePreference extends Preference {

    /**
     * Read once when the class loads; it switches the license link between its two addresses.
     */
    private static boolean DEBUG = CommonUtils.isDebugServer();
    private Context mContext;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Uri uri = null;
            switch (v.getId()) {
                case R.id.textview_web:
                    uri = Uri.parse("https://service.example/sp/");
                    break;
                case R.id.textview_license:
                    if (DEBUG) {
                        uri = Uri.parse("https://stg.service.example/sp/system/keiyaku_a.html");
                    } else {
                        uri = Uri.parse("https://service.example/sp/system/keiyaku_a.html");
                    }
                    break;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets startActivity work even when the stored context is not an Activity,
            // and together with MULTIPLE_TASK each tap opens a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            mContext.startActivity(intent);
        }
    };

    public ServicePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ServicePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.service_preference);
        // Kept so the click listener can start the browser and the binding can read strings.
        mContext = context;
    }

    @Override
    public void onBindView(View view) {
        // web site
        TextView textViewWeb = (TextView) view.findViewById(R.id.textview_web);

        // The null checks let the layout leave out either link without failing.
        if (textViewWeb != null) {
            textViewWeb.setText(CommonUtils.urlSpannedString(mContext.getString(R.string.F30), null));
            textViewWeb.setOnClickListener(mOnClickListener);
        }

        // license
        TextView textViewLicense = (TextView) view.findViewById(R.id.textview_license);

        if (textViewLicense != null) {
            textViewLicense.setText(CommonUtils.urlSpannedString(mContext.getString(R.string.F32), null));
            textViewLicense.setOnClickListener(mOnClickListener);
        }
    }
}
