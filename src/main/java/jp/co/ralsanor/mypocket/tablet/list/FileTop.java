/*
 * Builds a search menu screen in which each tappable row starts a different activity. The name row
 * opens FileList with a search flag, and the tag, date and place rows open TagList,
 * FileMonthlyList and LocationSearch. The home button and the kind row get listeners but are then
 * hidden, so neither can be tapped while they stay GONE.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.search.FileKindSelect;
import jp.co.ralsanor.mypocket.tablet.search.LocationSearch;
import jp.co.ralsanor.mypocket.tablet.search.TagList;

public class FileTop extends RootActivity {
	/**
	 * Value sent as the search_flag extra when the name row opens FileList.
	 */
	private final String SEARCH_FLAG = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button home = null;

        // When setContentView returns true, the home button is looked up through the action bar;
        // otherwise it is looked up in the content layout.
        if (this.setContentView(R.layout.file_top, R.id.framelayout_header)) {
			home = (Button)this.getUiComponentFromActionBar(R.id.button_home);
        } else {
			home = (Button)findViewById(R.id.button_home);
        }

		// The click listener below is still attached, but it cannot fire while the button is GONE.
		home.setVisibility(View.GONE);

		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CommonUtils.goHome(FileTop.this);
			}
		});

		LinearLayout name = (LinearLayout)findViewById(R.id.linearlayout_searchtop_name);
		name.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FileTop.this, FileList.class);
				intent.putExtra("search_flag", SEARCH_FLAG);
				FileTop.this.startActivity(intent);
			}
		});

		LinearLayout tag = (LinearLayout)findViewById(R.id.linearlayout_searchtop_tag);
		tag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FileTop.this, TagList.class);
				FileTop.this.startActivity(intent);
			}
		});

		LinearLayout date = (LinearLayout)findViewById(R.id.linearlayout_searchtop_date);
		date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FileTop.this, FileMonthlyList.class);
				FileTop.this.startActivity(intent);
			}
		});

		LinearLayout place = (LinearLayout)findViewById(R.id.linearlayout_searchtop_place);
		place.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FileTop.this, LocationSearch.class);
				FileTop.this.startActivity(intent);
			}
		});

		LinearLayout kind = (LinearLayout)findViewById(R.id.linearlayout_searchtop_kind);
		// The kind row is hidden, so its listener has no effect unless the row is made visible
		// again.
		kind.setVisibility(View.GONE);
		kind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FileTop.this, FileKindSelect.class);
				FileTop.this.startActivity(intent);
			}
		});
	}
}
