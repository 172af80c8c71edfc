/*
 * Activity screen that edits an existing group or person tag, built on the fields and helpers of
 * PersonalGroup. onCreate picks group or tag mode from mIsGroup, asks for the current record and
 * wires the save button, member picker and checkbox listeners. getGroupResult and getPersonResult
 * fill the fields and keep the loaded values, so saving with nothing changed just finishes with
 * refresh set to false. Otherwise the save listener checks the trimmed name for duplicates and a
 * 256-byte MS932 limit before starting the edit. The options menu asks for confirmation and then
 * starts the delete.
 */
package jp.co.ralsanor.mypocket.tablet.share.person;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.PersonInfo;

public class PersonalGroupEdit extends PersonalGroup {

	/**
	 * Name as loaded from the record; null until a result arrives, so until then the
	 * unchanged-save shortcut never fires.
	 */
	private String mInitialName;
	/**
	 * Member names as loaded in group mode; compared with mPersonList to spot membership edits.
	 */
	private String mInitialNameList;

	private View.OnClickListener mFunctionListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {

			String name;
			if(mIsGroup){
				name = getName();
				
				// Counts as unchanged only when both the name and the member list equal the loaded
				// values, e.g. "Family" with the same members; the caller gets RESULT_OK with
				// refresh false and nothing is saved.
				if(mInitialName != null && mInitialName.equals(name) && mInitialNameList.equals(mPersonList)){
					
			        Intent data = new Intent();
			        data.putExtra("refresh", false);
			        setResult(RESULT_OK, data);
			        
			        finish();

			        return;
				}
			}else{
				name = getTagName();
				// Tag mode has no member list, so only the name is compared.
				if(mInitialName != null && mInitialName.equals(name)){
					
			        Intent data = new Intent();
			        data.putExtra("refresh", false);
			        setResult(RESULT_OK, data);
			        
			        finish();

			        return;
				}
			}
			// A blank name is ignored without a message; updateButton normally keeps the button
			// disabled in that case.
			if (name == null || name.trim().length() == 0) {
				
				return;
			}
			
			name = name.trim();

			// Exact match on the trimmed name, so " Work " becomes "Work" and collides with an
			// existing "Work". When mNameList is null the duplicate check is skipped and only the
			// length rule applies.
			if(mNameList != null){
				Boolean exists = false;
				for(String temp : mNameList){
					if(temp.compareTo(name) == 0){
						exists = true;
						break;
					}
				}
	
				if(exists){
					CommonDialog.ErrorWindow ew;
					if(mIsGroup){
						ew = new CommonDialog.ErrorWindow(PersonalGroupEdit.this, null, getString(R.string.D40));
					}else{
						ew = new CommonDialog.ErrorWindow(PersonalGroupEdit.this, null, getString(R.string.D39));
					}
					ew.show();
					return;	
				}
				
				try {
					// The limit counts MS932 bytes, not characters: 128 double-byte characters
					// make 256 bytes and pass, while 129 make 258 and are rejected. H71 is filled
					// with the group or tag label.
					if(name.getBytes("MS932").length > 256){
						
						String target;
						if(mIsGroup){
							target = getString(R.string.F125);
						}else{
							target = getString(R.string.F126);
						}
						
						String message = String.format(getString(R.string.H71), target);
						CommonUtils.hintPopup(PersonalGroupEdit.this, message);
						return;
					}
				} catch (UnsupportedEncodingException e) {
					DebugUtil.printStackTrace(e);
					return;
				}
	
				if(mIsGroup){
					startEditGroup();
				}else{
					startEditPerson();
				}
			}else{
				
				try {
					if(name.getBytes("MS932").length > 256){
						
						String target;
						if(mIsGroup){
							target = getString(R.string.F125);
						}else{
							target = getString(R.string.F126);
						}
						
						String message = String.format(getString(R.string.H71), target);
						CommonUtils.hintPopup(PersonalGroupEdit.this, message);
						return;
					}
				} catch (UnsupportedEncodingException e) {
					DebugUtil.printStackTrace(e);
					return;
				}
	
				if(mIsGroup){
					startEditGroup();
				}else{
					startEditPerson();
				}
			}
		}
	};

	private View.OnClickListener mPersonListListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			
			// Request code 1 is matched in onActivityResult. Current ids are passed for
			// preselection only when some are set.
			Intent intent = new Intent(PersonalGroupEdit.this, PersonalGroupList.class);
			intent.putExtra("can_create", false);
			if (mPersonIds.length() > 0){
				intent.putExtra("selected_ids", mPersonIds);
			}
			startActivityForResult(intent, 1);
		}
	};
	
	private View.OnClickListener mCheckBoxListener = new View.OnClickListener(){

		public void onClick(View v) {
			
			Boolean isChecked = ((CheckBox)v).isChecked();
			
			// Unchecking while mDefaultCheck is set shows a warning; if the dialog reports false
			// on dismissal, the box is checked again.
			if(!isChecked && mDefaultCheck){
				
				final CommonDialog.ErrorWindow ew = new CommonDialog.ErrorWindow(PersonalGroupEdit.this, null, getString(R.string.D43));
				ew.setButtonString(getString(R.string.B56));
				ew.setOnDissmissStatusListener(new CommonDialog.ErrorWindow.OnDissmissStatusListener(){

					public void onDismissStatus(Boolean checked) {
						if(!checked){
							setChecBoxChecked(true);
						}
					}
					
				});
				ew.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both modes read the record id from the "group_id" extra.
		if (mIsGroup) {
			setTitle(getString(R.string.T45));
			
			showFieldGroup();
			
			startGetGroup();
			
			mGroupId = getIntent().getStringExtra("group_id");
			
		} else {
			setTitle(getString(R.string.T44));
			
			showTagEdit();
			
			startGetPerson();
			
			mPersonId = getIntent().getStringExtra("group_id");
		}
		
		setFunctionButtonDisplay(getString(R.string.B306));
		
		setFunctionButtonOnClickListener(mFunctionListener);
		setPersonListOnClickListener(mPersonListListener);
		setCheckBoxListener(mCheckBoxListener);
		// Starts disabled; updateButton turns it on if a name field already holds text.
		setFunctionButtonEnabled(false);
		updateButton();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK for request 1 updates the selection; any other result leaves it as it
		// was.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 1:
				mPersonList = data.getStringExtra("person_list");
				mPersonIds = data.getStringExtra("selected_ids");
				
				setPersonListTextViewString(mPersonList);

				updateButton();
				
				break;
			default:
				break;
			}
		break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.personal_menu, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		String message;
		
		if(mIsGroup){
			message = getString(R.string.D41);
			
		}else{
			message = getString(R.string.D42);
		}
		
		// Any menu item leads to this confirmation, and deletion starts only on a true result.
		CommonDialog.ConfirmWindow dialog = new CommonDialog.ConfirmWindow(PersonalGroupEdit.this, message);
		dialog.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener(){
			
			@Override
			public void confirm(Boolean result) {
				if (result) {
					if(mIsGroup){
						startDeleteGroup();
					}else{
						startDeletePerson();
					}
				}
			}
		});
		dialog.show();
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onServiceConnect() {
		// Reloads the record once the service connects.
		if(mIsGroup){
			startGetGroup();
		}else{
			startGetPerson();
		}
	}
	
	@Override
	protected PersonInfo getPersonInfo() {

		PersonInfo pinfo = null;
		
		// Returns null without a service or with a blank name. Otherwise it adds a group using the
		// untrimmed name and the "group_id" extra.
		if (getService() != null) {
	
			String name = getName();
			if(name == null || name.trim().length() == 0){
			
				return pinfo;
			}
	
			pinfo = getService().getPersonTagManager().addGroup(name, getIntent().getStringExtra("group_id"));
		}
		
		return pinfo;
	}

	@Override
	protected void getPersonInfoResult(PersonInfo pinfo) {
		finish();
	}

	@Override
	protected void getGroupResult(PersonInfo pinfo) {

		// A null result in tag mode unchecks the checkbox.
		if(pinfo != null){
			mPersonIds = pinfo.getFaceId();
	        mInitialNameList = pinfo.getFaceName();
	        mPersonList = mInitialNameList;
			setPersonListTextViewString(mInitialNameList);

			mInitialName = pinfo.getTitle();
			setName(mInitialName);
		}else{
			if(!mIsGroup){
				
				setChecBoxChecked(false);
			}
		}
	}

	@Override
	protected void getPersonResult(PersonInfo pinfo) {
		
		if(pinfo != null){
			mInitialName = pinfo.getTitle();
			setTagName(mInitialName);
			
			mPersonIds = pinfo.getFaceId();
			
			mCoords = pinfo.getCoord();
			mFileId = pinfo.getFileId();
		}
	}

	@Override
	protected void updateButton() {
		
		// Enabled when either name field has text other than whitespace.
		if ((getName() != null && getName().trim().length() > 0) || (getTagName() != null && getTagName().trim().length() > 0)) {
			setFunctionButtonEnabled(true);
			
		} else {
			setFunctionButtonEnabled(false);
			
		}
	}
}
