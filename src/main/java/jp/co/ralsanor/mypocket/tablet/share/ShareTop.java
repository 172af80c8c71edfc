/*
 * Top share menu with three rows, each of which starts a different share screen. initView binds
 * the rows to their click listeners and makes the global menu frames visible. The disk share and
 * file send rows add a from_sharetop flag so the next screen can tell it was opened from here, and
 * file send also passes search_flag. The photo share row starts its screen with no extras.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.list.FileList;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskGroupListSelect;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoTop;

public class ShareTop extends RootActivity{
	

	private View mDiskShareItem;
	private View mFileSendItem;
	private View mPhotoShareItem;
	/**
	 * Sent as the search_flag extra when the file list is opened from this menu.
	 */
	private final String SEARCH_FLAG = "1";
	  
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_top, R.id.framelayout_header);
		initView();
	}
	
	private void initView() {

		// ディスク共有
		mDiskShareItem = findViewById(R.id.linearlayout_disk_share);
		// ファイル送信
		mFileSendItem = findViewById(R.id.linearlayout_file_send);
		// フォト共有
		mPhotoShareItem = findViewById(R.id.linearlayout_photo_share);


		mDiskShareItem.setOnClickListener(mDiskShareItemClickListener);
		mFileSendItem.setOnClickListener(mFileSendItemClickListener);

		mPhotoShareItem.setOnClickListener(mPhotoShareItemClickListener);


		// Shows the global menu frame together with its dummy frame on this screen.
		findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);
	}
	
	private View.OnClickListener mDiskShareItemClickListener = new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  Intent intent = new Intent(ShareTop.this, ShareDiskGroupListSelect.class);
	    	  // Marks the launch as coming from this menu.
	    	  intent.putExtra("from_sharetop", true);
	    	  startActivity(intent);
	    	  
	      }
	    }; 
	    
	    private View.OnClickListener mFileSendItemClickListener = new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  Intent intent = new Intent(ShareTop.this, FileList.class);
		    	  intent.putExtra("from_sharetop", true);
		    	  intent.putExtra("search_flag", SEARCH_FLAG);
		    	  
		    	  startActivity(intent);
		     }
			 };
			 
			  private View.OnClickListener mPhotoShareItemClickListener = new View.OnClickListener() {
					 
			      @Override
			      public void onClick(View v) {
			    	  Intent intent = new Intent(ShareTop.this, SharePhotoTop.class);
			    	  startActivity(intent);  	  
			      }
			    }; 

		 }
