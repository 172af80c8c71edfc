/*
 * Photo top screen with four tappable rows, each starting a different photo screen. The name row
 * opens PhotoList with a fixed search flag and a title. The tag, date and place rows start their
 * screens with no extras.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.search.PhotoLocationSearch;
import jp.co.ralsanor.mypocket.tablet.search.PhotoTagList;

public class PhotoTop extends RootActivity {
	private final String SEARCH_FLAG = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.photo_top, R.id.framelayout_header );

		LinearLayout name = (LinearLayout)findViewById(R.id.linearlayout_phototop_name);
		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is passed through as it stands to PhotoList, which filters by it.
				Intent name = new Intent( PhotoTop.this, PhotoList.class );
				name.putExtra("search_flag", "90006");
				name.putExtra("title", getString(R.string.T111));
				startActivity(name);
			}
		});

		LinearLayout tag = (LinearLayout)findViewById(R.id.linearlayout_phototop_tag);
		tag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tag = new Intent( PhotoTop.this, PhotoTagList.class );
				startActivity(tag);
			}
		});

		LinearLayout date = (LinearLayout)findViewById(R.id.linearlayout_phototop_date);
		date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No title extra is sent here, unlike the date intent built by PhotoTabMenu.
				Intent date = new Intent( PhotoTop.this, PhotoMonthlyList.class );
				startActivity(date);
			}
		});

		LinearLayout place = (LinearLayout)findViewById(R.id.linearlayout_phototop_place);
		place.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent place = new Intent( PhotoTop.this, PhotoLocationSearch.class );
				startActivity(place);
			}
		});
	}
}
