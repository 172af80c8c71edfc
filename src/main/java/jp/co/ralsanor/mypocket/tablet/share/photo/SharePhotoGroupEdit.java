/*
 * Abstract form for a shared-photo group's name and comment setting; subclasses supply updateGroup
 * to save the values. onCreate reads the group id, name, member count, comment setting and group
 * division from the Intent, then initView wires the widgets, fills the comment spinner and
 * preselects the values. manageSettingView enables the create and setting buttons only when the
 * name is non-empty and a real comment option is chosen. Clicking either button checks the name's
 * MS932 byte length and starts a GroupUpdateTask, which calls updateGroup in the background and
 * passes a result to onEndTask or to error handling. Groups with division 1 or 2 are shown
 * read-only.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.share.ShareCustom;

public abstract class SharePhotoGroupEdit extends ShareCustom {

    /**
     * Applied twice: as a character limit by the input filter and as a byte limit on click. For
     * example, 60 double-byte characters pass the 100-character filter but make 120 MS932 bytes
     * and are rejected.
     */
    private static final int GROUP_NAME_MAX_LENGTH = 100;

    private TextView mTitleView;
    private EditText mGroupNameView;
    private Spinner mCommentView;
    private TextView mMemberCountView;
    private View mSettingView;
    private View mShareMemberGroupView;
    private View mMemberEditView;
    private View mCreateManageView;
    private View mCreateButton;

    protected int mMemberCount;
    protected int mCommentSetting;
    protected String mGroupName;
    protected String mGroupId;
    protected int mGroupDiv;

    private List<CommentSetting> mCommentList;
    private int mSelectedCommentNumber;
    private boolean mDefaultGroup;

    /**
     * Id of the placeholder spinner entry; it is also the default when the Intent has no "comment"
     * extra, so setCommentSetting then selects index 0.
     */
    private static final int COMMENT_SETTING_NO_SELECT_ID = -90836741;
    protected abstract Result updateGroup(String groupId, String groupName, int comment);

    private boolean mIsActionBar = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This setContentView variant reports whether the title is shown in the action bar, which
        // decides where initView looks up the title view.
        mIsActionBar = setContentView(
                R.layout.share_photo_group_edit, R.id.framelayout_header);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent intent = this.getIntent();
        mGroupId = intent.getStringExtra("group_id");
        mGroupName = intent.getStringExtra("group_name");
        // Member count defaults to -1 and division to 3 when the extras are missing.
        mMemberCount = intent.getIntExtra("member_count", -1);
        mCommentSetting = intent.getIntExtra("comment", COMMENT_SETTING_NO_SELECT_ID);
        mGroupDiv = intent.getIntExtra("group_div", 3);

        int defaultGroup1 = 1;
        int defaultGroup2 = 2;
        // Division 1 or 2 marks a default group, which initView locks and manageSettingView leaves
        // untouched.
        if(mGroupDiv== defaultGroup1 ||
            mGroupDiv == defaultGroup2) {
            mDefaultGroup = true;
        } else {
            mDefaultGroup = false;
        }

        initView();
    }

    @SuppressLint("NewApi")
	private void initView() {

        if (mIsActionBar) {
            mTitleView = (TextView) getUiComponentFromActionBar(R.id.textview_title);
        } else {
            mTitleView = (TextView) findViewById(R.id.textview_title);
        }

        mGroupNameView = (EditText) findViewById(R.id.edittext_share_photo_group_name);
        mCommentView = (Spinner) findViewById(R.id.spinner_share_photo_group_comment);
        mSettingView = findViewById(R.id.button_share_photo_group_setting);
        mShareMemberGroupView = findViewById(R.id.linearlayout_share_photo_group_member);
        mMemberCountView = (TextView) findViewById(R.id.textview_share_photo_groupedit_parameter_member);
        mMemberEditView = findViewById(R.id.imageview_share_photo_group_member_edit);
        mCreateManageView = findViewById(R.id.linearlayout_share_photo_edit_end);
        mCreateButton = findViewById(R.id.button_create);
        View cancelButton = findViewById(R.id.button_cancel);

        // Spinner positions map to this list by index: 0 is the placeholder, 1 has id 1 and 2 has
        // id 0. All three entries are non-null, so adapter positions equal list indexes, which
        // mSelectedCommentNumber relies on.
        mCommentList = new ArrayList<CommentSetting>();
        mCommentList.add(new CommentSetting(getString(R.string.addressbook_P04), COMMENT_SETTING_NO_SELECT_ID));
        mCommentList.add(new CommentSetting(getString(R.string.F336), 1));
        mCommentList.add(new CommentSetting(getString(R.string.F337), 0));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(CommentSetting commentSetting : mCommentList) {
        	if(commentSetting != null)
        		adapter.add(commentSetting.mName);
        }
        mCommentView.setAdapter(adapter);
        mCommentView.setSelection(0);
        mCommentView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
	        	// Keeps the chosen index for the click handler and rechecks whether saving is
	        	// allowed.
	        	mSelectedCommentNumber = position;
				manageSettingView();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePhotoGroupEdit.this.finish();
            }
        });
        // Both buttons share one listener, so either of them starts the same save.
        mCreateButton.setOnClickListener(mCreateButtonClickListener);
        mSettingView.setOnClickListener(mCreateButtonClickListener);

        InputFilter[] inputFilters = new InputFilter[] {
                new InputFilter.LengthFilter(GROUP_NAME_MAX_LENGTH),
                new CommonFilters.CommentEditInputFilter()
        };
        mGroupNameView.setFilters(inputFilters);

        mGroupNameView.addTextChangedListener(mTextWatcher);

        // Setting the name fires the text watcher, which re-evaluates the buttons before the
        // comment selection is restored.
        setGroupName(mGroupName);
        setCommentSetting(mCommentSetting);

        // Runs last so the read-only state overrides everything above; manageSettingView skips
        // default groups, so these buttons stay disabled.
        if(mDefaultGroup) {
            mGroupNameView.setEnabled(false);
            mGroupNameView.setFocusable(false);
            mSettingView.setEnabled(false);
            mSettingView.setFocusable(false);
            mCreateButton.setEnabled(false);
            mCreateButton.setFocusable(false);
        }
    }

    /**
     * mTitleView is assigned in initView, so subclasses must call this after super.onCreate; a
     * null title is ignored.
     */
    protected void setTitle(String title) {
        if (title != null) {
            mTitleView.setText(title);
        }
    }

    protected void setGroupName(String groupName) {
        if (groupName != null) {
            mGroupNameView.setText(groupName);
        }
    }

    protected void setMemberCount(int count) {
        mMemberCountView.setText(String.format(getString(R.string.F319), count));
    }

    /**
     * Linear search by id. For example, comment 0 selects index 2; an id found in no entry leaves
     * the current selection unchanged.
     */
    protected void setCommentSetting(int comment) {
    	for(int i=0; i<mCommentList.size(); i++) {
    		CommentSetting setting = mCommentList.get(i);
    		if(setting != null && setting.mId == comment) {
    	        mCommentView.setSelection(i);
    	        mSelectedCommentNumber = i;
    			break;
    		}
    	}
    }

    protected void setCommentEnabled(boolean value) {
        mCommentView.setEnabled(value);
    }

    protected void showShareMemberView(boolean isShare) {
        if (isShare) {
            mShareMemberGroupView.setVisibility(View.VISIBLE);
        } else {
            mShareMemberGroupView.setVisibility(View.GONE);
        }
    }

    protected void useManageView(boolean isUse) {
        if (isUse) {
            mCreateManageView.setVisibility(View.VISIBLE);
        } else {
            mCreateManageView.setVisibility(View.GONE);
        }
    }

    protected void useSettingButton(boolean isUse) {
        if (isUse) {
            mSettingView.setVisibility(View.VISIBLE);
        } else {
            mSettingView.setVisibility(View.GONE);
        }
    }

    protected void setMemberEditViewClickListener(View.OnClickListener listener) {
        if (listener != null) {
            mMemberEditView.setOnClickListener(listener);
        }
    }

    private void manageSettingView() {
    	if(!mDefaultGroup) {
            // For example, the name "Trip" with index 1 enables both buttons, while an empty name
            // or the placeholder at index 0 disables them.
            if (mGroupNameView.getText().length() == 0 || mSelectedCommentNumber == 0) {
                mCreateButton.setEnabled(false);
                mSettingView.setEnabled(false);
            }
            else {
                mCreateButton.setEnabled(true);
                mSettingView.setEnabled(true);
            }
    	}
    }

    private View.OnClickListener mCreateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String groupName = mGroupNameView.getText().toString();
            try {
                // the length limit is checked in MS932 bytes
                int len = groupName.getBytes("MS932").length;
                if (len > GROUP_NAME_MAX_LENGTH) {
                    CommonUtils.hintPopup(SharePhotoGroupEdit.this,
                            getString(R.string.H309));
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                DebugUtil.printStackTrace(e);
                return;
            }

            String groupId = mGroupId;
            CommentSetting commentSetting = mCommentList.get(mSelectedCommentNumber);

            // A task that is still running keeps mTask set, so repeated clicks start no second
            // save; onPostExecute clears it.
            if (mTask == null) {
                mTask = new GroupUpdateTask(groupId, groupName,  commentSetting.mId);
                mTask.execute();
            }
        }
    };

    /**
     * Saves through the subclass's updateGroup off the UI thread while a progress window is shown.
     */
    protected class GroupUpdateTask extends CustomTask {

    	private CommonDialog.ProgressWindow mProgressWindow
    										= new CommonDialog.ProgressWindow(SharePhotoGroupEdit.this);
        private String mGroupId;
        private String mGroupName;
        private int mCommentSetting;

        public GroupUpdateTask(String groupId, String groupName, int comment) {
            mGroupId = groupId;
            mGroupName = groupName;
            mCommentSetting = comment;
        }

        @Override
        protected Result doInBackground(Void... params) {
        	// The progress window is shown through mHandler because UI changes must be posted to
        	// the main thread from the background.
        	mHandler.post(new Runnable() {
	        	@Override
	        	public void run() {
	        		mProgressWindow.show();
	        	}
	        });
	        onStartTask();
            Result result = updateGroup(mGroupId, mGroupName, mCommentSetting);
            return result;
        }

        @Override
        protected void onCancelled() {
            // Cancellation goes through the normal completion path with a null result, so the
            // window is dismissed, mTask is cleared and onEndTask receives null.
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(final Result result) {
        	mHandler.post(new Runnable() {
	        	@Override
	        	public void run() {
	        		mProgressWindow.dismiss();
	        	}
	        });
        	mTask = null;
            // A non-null result whose status is not 1 goes to common error handling; a null result
            // or status 1 goes to onEndTask, so subclasses must accept null.
            if (result != null && result.getStatus() != 1) {
                CommonUtils.errorHandle(
                		SharePhotoGroupEdit.this, result, true);
            } else {
                onEndTask(result);
            }
        }
    }

    /**
     * Pairs a spinner label with the comment id passed to updateGroup.
     */
    private final class CommentSetting{
    	public String mName;
    	public int mId;

    	public CommentSetting(String name, int id){
    		mName = name;
    		mId = id;
    	}
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Only the final text matters, so the buttons are re-evaluated after each edit.
            manageSettingView();
        }
    };
}
