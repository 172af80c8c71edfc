/*
 * Top screen of file search: it sets its layout, shows a hint, then wires five panels that open
 * the search screens by file name, tag, month, place and file kind. Each listener only builds an
 * intent and starts its screen without finishing this one, so Back returns here. Only the tag
 * panel adds an extra, "file_search" set to true.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.list.FileMonthlyList;

/**
 * ファイル検索用のトップ画面（アクティビティ）
 */
public class FileSearchTop extends RootActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would find no
        // panels.
        setContentView(R.layout.file_search_top, R.id.framelayout_header);
        
        // ヒント表示
        CommonUtils.helpPopup(this, getString(R.string.H58));
        
        LinearLayout linearName = (LinearLayout)findViewById(R.id.linearlayout_searchtop_name);
        linearName.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(final View v) {
        		Intent intent = new Intent(FileSearchTop.this, FilenameSearch.class);
        		startActivity(intent);
        	}
        });
        
        LinearLayout linearTag = (LinearLayout)findViewById(R.id.linearlayout_searchtop_tag);
        linearTag.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(final View v) {
        		Intent intent = new Intent(FileSearchTop.this, TagList.class);
        		// Unlike the other panels, this one adds an extra, "file_search" set to true, to
        		// its intent.
        		intent.putExtra("file_search", true);
        		startActivity(intent);
        	}
        });
        
        LinearLayout linearDate = (LinearLayout)findViewById(R.id.linearlayout_searchtop_date);
        linearDate.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(final View v) {
        		Intent intent = new Intent(FileSearchTop.this, FileMonthlyList.class);
        		startActivity(intent);
        	}
        });
        
        LinearLayout linearPlace = (LinearLayout)findViewById(R.id.linearlayout_searchtop_place);
        linearPlace.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(final View v) {
        		Intent intent = new Intent(FileSearchTop.this, LocationSearch.class);
        		startActivity(intent);
        	}
        });
        
        LinearLayout linearKind = (LinearLayout)findViewById(R.id.linearlayout_searchtop_kind);
        linearKind.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(final View v) {
        		// Opens the category grid, which in turn opens the per-category file list.
        		Intent intent = new Intent(FileSearchTop.this, FileKindSelect.class);
        		startActivity(intent);
        	}
        });
    }
}
