/*
 * Provides the base edit screen for a photo-album member's name and mail address; subclasses
 * supply the actual update. onCreate reads the member data from intent extras and initView binds
 * the fields. A text watcher enables the setting button only while both fields are non-empty.
 * Clicking it checks the name's MS932 byte length, then runs MemberEditTask. The task calls
 * updateMember in the background and hands the result to ShareEdit's onEndTask, or to the error
 * handler when the status is not 1.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.share.ShareEdit;

/**
 * フォトアルバムメンバー編集画面
 *
 */
public abstract class SharePhotoMemberEdit  extends ShareEdit {

    /**
     * Limits characters through LengthFilter; the name is checked again as bytes when saving.
     */
    private static final int NAME_MAX_LENGTH = 60;
    private static final int MAIL_MAX_LENGTH = 100;
    protected String mMemberId;
    protected String  mMemberName;
    protected String mMailAddress;
    protected int   mIconId;
    protected String  mGroupId;

    private View    mEditButton;
    private EditText mNameView;
    private EditText mAddressView;

    /**
     * Re-evaluates the setting button after every edit of either field.
     */
    private TextWatcher mTextWatcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {manageSettingView();}
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_photo_member_info, R.id.framelayout_header);

        Intent intent   = getIntent();
        mGroupId        = intent.getStringExtra("group_id");
        mMemberId       = intent.getStringExtra("member_id");
        mMemberName     = intent.getStringExtra("member_name");
        mMailAddress    = intent.getStringExtra("member_address");
        // Falls back to the unshared-member icon when the extra is absent.
        mIconId         = intent.getIntExtra("status_icon", R.drawable.ic_member_unshare);
        initView();
    }

    private void initView(){
        ImageView icon  = (ImageView)findViewById(R.id.imageview_share_photo_member_status_icon);
        icon.setImageResource(mIconId);

        mNameView = (EditText)findViewById(R.id.edittext_share_photo_member_name_edit);
        mNameView.setText(mMemberName);
        InputFilter[] filters1 = new InputFilter[]{
                new InputFilter.LengthFilter(NAME_MAX_LENGTH),
                new CommonFilters.FolderNameInputFilter(),
        };
        mNameView.setFilters(filters1);
        mNameView.addTextChangedListener(mTextWatcher);

        mAddressView = (EditText)findViewById(R.id.edittext_share_photo_member_mail_edit);
        mAddressView.setText(mMailAddress);
        InputFilter[] filters2 = new InputFilter[]{
                new InputFilter.LengthFilter(MAIL_MAX_LENGTH),
                new CommonFilters.MailInputFilter(),
        };
        mAddressView.setFilters(filters2);
        mAddressView.addTextChangedListener(mTextWatcher);

        View cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {SharePhotoMemberEdit.this.finish();}
        });

        mEditButton = findViewById(R.id.button_setting);
        mEditButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                String name = mNameView.getText().toString();
                try {
                    // The byte check catches names the character filter lets through: 31
                    // full-width characters encode to 62 MS932 bytes, which exceeds 60, so a hint
                    // is shown and no update runs.
                    if (name.getBytes("MS932").length > NAME_MAX_LENGTH) {
                        String msg = String.format(getString(R.string.H308),
                                                    getString(R.string.F341));
                        CommonUtils.hintPopup(SharePhotoMemberEdit.this, msg);
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    // If the encoding is unavailable, the error is logged and the update is
                    // skipped.
                    DebugUtil.printStackTrace(e);
                    return;
                }

                SharePhotoMemberEdit.this.startUpdate();
            }
        });

        // The texts were set before the watcher was attached, so the button state has to be
        // computed once here.
        manageSettingView();
    }

    private void manageSettingView(){
        if (mNameView.getText().length() == 0 || mAddressView.getText().length() == 0) {
            mEditButton.setEnabled(false);
        }
        else{
            mEditButton.setEnabled(true);
        }
    }

    private void startUpdate(){
        String name    = mNameView.getText().toString();
        String address = mAddressView.getText().toString();
        MemberEditTask task = new MemberEditTask(name, address);
        task.execute();
    }

    protected class MemberEditTask extends UpdateTask {
        /**
         * These shadow the outer fields: the task holds the edited values, while the outer fields
         * keep the values received in the intent.
         */
        private String mMemberName;
        private String mMailAddress;
        CommonDialog.ProgressWindow mProgressWindow;

        public MemberEditTask(String memberName, String mailAddress){
            super();
            mProgressWindow = new CommonDialog.ProgressWindow(SharePhotoMemberEdit.this);
            mMemberName    = memberName;
            mMailAddress   = mailAddress;
        }

        @Override
        protected Result doInBackground(Void... params) {
            mHandler.post(new Runnable() {
                public void run() {
                    mProgressWindow.show();
                }
            });

            // The start hook is called on the background thread, after the progress show has been
            // posted.
            SharePhotoMemberEdit.this.onStartTask();
            // Uses the member id from the intent together with the newly edited name and address.
            Result updateResult = updateMember(mMemberId, mMemberName, mMailAddress);
            return updateResult;
        }

        @Override
        protected void onCancelled() {
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(Result result) {
            mHandler.post(new Runnable() {
                public void run() {
                    mProgressWindow.dismiss();
                }
            });

            // Only a non-null result with a status other than 1 goes to the error handler; null
            // results, including those from cancellation, go to onEndTask.
            if (result != null && result.getStatus() != 1) {
                CommonUtils.errorHandle(SharePhotoMemberEdit.this, result, true);
            }
            else {
                SharePhotoMemberEdit.this.onEndTask(result);
            }
        }
    }

    /**
     * Called on the background thread; a result with status 1 is treated as success by
     * MemberEditTask.
     */
    abstract protected Result updateMember(String memberId, String name, String mail);
}
