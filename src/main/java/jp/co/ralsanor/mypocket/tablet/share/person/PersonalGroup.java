/*
 * Base activity for the screens that create or edit a person group or a person tag. It binds to
 * MyPocketService, wires up the shared layout, and runs each server call as an AsyncTask that
 * shows a progress window while it works. Subclasses fill in the empty hooks and call the start
 * methods. Each task reads shared fields such as mPersonId, mGroupId and mPersonIds, so these must
 * be set before the task starts. A result whose status is not 1 goes to CommonUtils.errorHandle
 * with dismissListener, which closes the screen. Successful writes set RESULT_OK with a "refresh"
 * extra before calling the hook.
 */
package jp.co.ralsanor.mypocket.tablet.share.person;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PersonInfo;
import jp.co.ralsanor.mypocket.tablet.lib.PersonList;

public class PersonalGroup extends RootActivity
{
    // MetaData
    protected static final int PERSON_LIST = 1;
    /**
     * Limit for group and tag names. The input filters below count it in characters; subclasses
     * also compare it with the MS932 byte length of a name.
     */
    protected static final int NAME_MAX_ENGTH = 256;

    // layout
    private Button mFunctionButton;

    private Button mCancelButton;

    /**
     * Made visible only through showFieldGroup.
     */
    private TableLayout mFieldGroupLayout;

    /**
     * Made visible only through showTagEdit.
     */
    private LinearLayout mTagEditLayout;

    private EditText mGroupNameEditText;

    private TextView mPersonListTextView;

    private EditText mPersonTagNameEditText;

    /**
     * GetPersonTask ticks this when the person's title matches an entry in the group list.
     */
    private CheckBox mCheckBox;

    // task
    private GetPersonTask mGetPerson;

    /**
     * Each task field holds the latest instance, so its start method can cancel a running one and
     * onDestroy can cancel it and dismiss its window.
     */
    private EditGroupTask mEditGroup;

    private EditPersonTask mEditPerson;

    private PostPersonInfoTask mPostInfo;

    private GetGroupTask mGetGroup;

    private DeleteGroupTask mDeleteTask;

    private DeletePersonTask mDeletePersonTask;

    // etc
    private MyPocketService mService;

    /**
     * Group name read from the "group_name" extra; null when the extra is absent.
     */
    protected String mName;

    protected String mCoords;

    protected String mFileId;

    /**
     * Read from the "is_personal_group" extra; true when the extra is absent.
     */
    protected boolean mIsGroup;

    /**
     * Person id read by GetPersonTask, EditPersonTask and DeletePersonTask; subclasses must set it
     * before starting them.
     */
    protected String mPersonId;

    /**
     * Group id read by GetGroupTask, DeleteGroupTask and EditGroupTask; GetPersonTask overwrites
     * it when it finds a matching group.
     */
    protected String mGroupId;

    /**
     * Check state found by GetPersonTask, kept apart from the checkbox, which the user can change
     * later.
     */
    protected Boolean mDefaultCheck;

    private TextView mTitleTextView;

    /**
     * Names from the "person_list" extra; null when the extra is absent, which subclasses must
     * allow for.
     */
    protected String[] mNameList;

    protected boolean mResumed;

    /**
     * Display text of the chosen persons; starts as an empty string.
     */
    protected String mPersonList;

    /**
     * Chosen person ids as one string, passed as-is to addGroup; starts as an empty string in
     * onCreate.
     */
    protected String mPersonIds;

    /**
     * Set first in onDestroy so that cancelled tasks no longer run onPostExecute against a
     * finished screen.
     */
    private boolean mDestroyed;

    /** Activityのライフサイクル（生成時） */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The returned flag decides below whether the title view is looked up in the action bar or
        // in the content layout.
        final boolean isActionBar = setContentView( R.layout.personal_group, R.id.framelayout_header );

        // The bind is asynchronous, so mService stays null until onServiceConnected runs; tasks
        // started before then return null.
        Intent service = new Intent(this, MyPocketService.class);
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);

        mFunctionButton = (Button) this.findViewById( R.id.button_personal_function );
        mCancelButton = (Button) this.findViewById( R.id.button_personal_cancel );

        mFieldGroupLayout = (TableLayout) this.findViewById( R.id.tablelayout_field_group );
        mTagEditLayout = (LinearLayout) this.findViewById( R.id.linearlayout_personal_tag_edit );
        mGroupNameEditText = (EditText) this.findViewById( R.id.edittext_personal_group_name );
        mPersonListTextView = (TextView) this.findViewById( R.id.textview_personal_list );
        mPersonTagNameEditText = (EditText) this.findViewById( R.id.edittext_personal_tag_name );
        mCheckBox = (CheckBox) this.findViewById( R.id.checkbox_person_listitem_check );
        // The checkbox and mDefaultCheck both start unticked, until GetPersonTask finds a match.
        mCheckBox.setChecked( false );
        mDefaultCheck = false;

        if( isActionBar ) {
            mTitleTextView = (TextView) getUiComponentFromActionBar( R.id.textview_personal_title );
        } else {
            mTitleTextView = (TextView) this.findViewById( R.id.textview_personal_title );
        }
        // ORs the underline flag into the existing paint flags, so the other flags are kept.
        mPersonListTextView.setPaintFlags( mPersonListTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

        // キャンセルボタンのリスナー
        mCancelButton.setOnClickListener( new View.OnClickListener() {

            public void onClick( View v ) {
                // キャンセルは変更を破棄して処理を終了
                finish();
            }
        } );

        // LengthFilter counts characters, not bytes, so a name can pass here and still fail a
        // subclass's MS932 byte check.
        InputFilter[] filterArray1 = new InputFilter[2];
        filterArray1[0] = new InputFilter.LengthFilter( NAME_MAX_ENGTH );
        filterArray1[1] = new CommonFilters.PersonalGroupNameEditInputFilter();
        mGroupNameEditText.setFilters( filterArray1 );

        InputFilter[] filterArray2 = new InputFilter[2];
        filterArray2[0] = new InputFilter.LengthFilter( NAME_MAX_ENGTH );
        filterArray2[1] = new CommonFilters.PersonalNameEditInputFilter();
        mPersonTagNameEditText.setFilters( filterArray2 );

        // テキストフィールド変更リスナーの設定
        mGroupNameEditText.addTextChangedListener( watcher );
        // Both fields share one watcher, so an edit to either one re-runs updateButton.
        mPersonTagNameEditText.addTextChangedListener( watcher );

        mIsGroup = getIntent().getBooleanExtra( "is_personal_group", true ); // 個人グループ作成なのか確認
        mName = getIntent().getStringExtra( "group_name" ); // グループ名取得
        mNameList = getIntent().getStringArrayExtra( "person_list" ); // リスト
        mPersonList = "";
        mPersonIds = "";
        // Shows the F130 placeholder until persons are chosen.
        setPersonListTextViewString( getString( R.string.F130 ) );
    }

    /** Activityのライフサイクル（破棄時） */
    @Override
    protected void onDestroy() {
        mDestroyed = true;
        // cancelTask returns true only for a task that exists and has not finished, so only such a
        // task's progress window is dismissed here.
        if( cancelTask( mGetPerson ) ) mGetPerson.mProgressWindow.dismiss();
        if( cancelTask( mEditGroup ) ) mEditGroup.mProgressWindow.dismiss();
        if( cancelTask( mEditPerson ) ) mEditPerson.mProgressWindow.dismiss();
        if( cancelTask( mPostInfo ) ) mPostInfo.mProgressWindow.dismiss();
        if( cancelTask( mGetGroup ) ) mGetGroup.mProgressWindow.dismiss();
        if( cancelTask( mDeleteTask ) ) mDeleteTask.mProgressWindow.dismiss();
        if( cancelTask( mDeletePersonTask ) ) mDeletePersonTask.mProgressWindow.dismiss();
        super.onDestroy();
        // Unbinds last, after every task has been cancelled and super.onDestroy has run.
        unbindService( mServiceConnection );
    }

    /**
     * Returns false for a null or finished task. A pending or running task is cancelled with
     * interruption, and the method returns true.
     */
    private boolean cancelTask( AsyncTask<?, ?, ?> task ) {
        if( task == null || task.getStatus() == AsyncTask.Status.FINISHED ) {
            return false;
        }
        task.cancel( true );
        return true;
    }

    protected void setFunctionButtonOnClickListener( View.OnClickListener clickListener ) {
        mFunctionButton.setOnClickListener( clickListener );
    }

    protected void setPersonListOnClickListener( View.OnClickListener clickListener ) {
        mPersonListTextView.setOnClickListener( clickListener );
    }

    protected void setCheckBoxListener( View.OnClickListener clickListener ) {
        mCheckBox.setOnClickListener( clickListener );
    }

    protected void setChecBoxChecked( boolean checked ) {
        mCheckBox.setChecked( checked );
    }

    protected Boolean getChecBoxChecked() {
        return mCheckBox.isChecked();
    }

    /**
     * A blank or whitespace-only string falls back to the F130 placeholder through one recursive
     * call. A null argument would throw at trim.
     */
    protected void setPersonListTextViewString( String string ) {
        if( string.trim().length() > 0 ) {
            mPersonListTextView.setText( string );
        } else {
            setPersonListTextViewString( getString( R.string.F130 ) );
        }
    }

    protected void setFunctionButtonDisplay( String text ) {
        mFunctionButton.setText( text );
    }

    protected void setFunctionButtonEnabled( Boolean bln ) {
        mFunctionButton.setEnabled( bln );
    }

    protected void setTitle( String string ) {
        mTitleTextView.setText( string );
    }

    protected void setName( String name ) {
        mGroupNameEditText.setText( name );
    }

    protected String getName() {
        return mGroupNameEditText.getText().toString();
    }

    protected void setTagName( String name ) {
        mPersonTagNameEditText.setText( name );
    }

    protected String getTagName() {
        return mPersonTagNameEditText.getText().toString();
    }

    protected void showFieldGroup() {
        mFieldGroupLayout.setVisibility( View.VISIBLE );
    }

    protected void showTagEdit() {
        mTagEditLayout.setVisibility( View.VISIBLE );
    }

    /** サービス接続時に呼ばれる */
    protected void onServiceConnect() {
    }

    /**
     * Hook run on the background thread by PostPersonInfoTask. The default null result takes that
     * task's success branch.
     */
    protected PersonInfo getPersonInfo() {
        return null;
    }

    /**
     * Called on the UI thread after a successful write task. It also gets null when the service is
     * missing or the task was cancelled.
     */
    protected void getPersonInfoResult( PersonInfo result ) {
    }

    /**
     * Called by GetGroupTask for a successful result or a null one, never for an error status.
     */
    protected void getGroupResult( PersonInfo result ) {
    }

    /**
     * Called by GetPersonTask for a successful result or a null one; an error status returns
     * before reaching it.
     */
    protected void getPersonResult( PersonInfo result ) {
    }

    /**
     * Called from the watcher after every text change; the default does nothing.
     */
    protected void updateButton() {

    }

    /**
     * A field initializer, so it already exists when onCreate registers it with both edit texts.
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void afterTextChanged( Editable s ) {
            updateButton();
        }

        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
        }

        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count ) {
        }
    };

    /**
     * Connection kept in a field because the same object must be passed to unbindService in
     * onDestroy.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        /** サービスとの接続が切れた場合呼ばれる */
        public void onServiceDisconnected( ComponentName name ) {
            mService = null;
        }

        /** サービスに接続された場合呼ばれる */
        public void onServiceConnected( ComponentName name, IBinder service ) {
            // The cast works only with the local binder that MyPocketService returns.
            mService = ((MyPocketService.MyPocketBinder) service).getService();
            // Runs after mService is assigned, so subclasses can start tasks from this hook.
            onServiceConnect();
        };
    };

    /**
     * Returns null before the connection is made and after a disconnect.
     */
    public MyPocketService getService() {
        return mService;
    }

    /**
     * A task instance can run only once, so a new one is built each time. A cancelled old task
     * still runs onPostExecute(null) through onCancelled, which dismisses its own window and
     * passes null to the hook.
     */
    protected void startGetPerson() {
        if( mGetPerson != null ) {
            mGetPerson.cancel( true );
            mGetPerson = null;
        }

        mGetPerson = new GetPersonTask();
        mGetPerson.execute();
    }

    protected void startEditGroup() {
        if( mEditGroup != null ) {
            mEditGroup.cancel( true );
            mEditGroup = null;
        }

        mEditGroup = new EditGroupTask();
        mEditGroup.execute();
    }

    protected void startEditPerson() {
        if( mEditPerson != null ) {
            mEditPerson.cancel( true );
            mEditPerson = null;
        }

        mEditPerson = new EditPersonTask();
        mEditPerson.execute();
    }

    protected void startPostInfo() {
        if( mPostInfo != null ) {
            mPostInfo.cancel( true );
            mPostInfo = null;
        }

        mPostInfo = new PostPersonInfoTask();
        mPostInfo.execute();
    }

    protected void startGetGroup() {
        if( mGetGroup != null ) {
            mGetGroup.cancel( true );
            mGetGroup = null;
        }

        mGetGroup = new GetGroupTask();
        mGetGroup.execute();
    }

    protected void startDeleteGroup() {
        if( mDeleteTask != null ) {
            mDeleteTask.cancel( true );
            mDeleteTask = null;
        }

        mDeleteTask = new DeleteGroupTask();
        mDeleteTask.execute();
    }

    protected void startDeletePerson() {
        if( mDeletePersonTask != null ) {
            mDeletePersonTask.cancel( true );
            mDeletePersonTask = null;
        }

        mDeletePersonTask = new DeletePersonTask();
        mDeletePersonTask.execute();
    }

    /** 情報取得 */
    private class GetPersonTask extends AsyncTask<Void, Void, PersonInfo> {
        /**
         * Each task owns its progress window, so windows of overlapping tasks are dismissed
         * independently.
         */
        private CommonDialog.ProgressWindow mProgressWindow;

        /**
         * Group list fetched with the person. It stays null when the service is missing, and the
         * result is then null too.
         */
        private PersonList list;

        /** 実行前 */
        @Override
        protected void onPreExecute() {
            mProgressWindow = new CommonDialog.ProgressWindow( PersonalGroup.this );
            mProgressWindow.show();
        }

        /** 情報取得 */
        @Override
        protected PersonInfo doInBackground( Void... arg0 ) {

            PersonInfo personInfo = null;
            if( getService() != null ) {
                // Both calls run on the background thread, one after the other.
                personInfo = getService().getPersonTagManager().getPerson( mPersonId );
                list = getService().getPersonTagManager().getPersonGroupList();
            }
            return personInfo;
        }

        /** キャンセル */
        @Override
        protected void onCancelled() {
            // Unless the activity is destroyed, a cancel goes through the normal null-result path,
            // dismissing the window and calling the hook.
            if( !mDestroyed ) onPostExecute( null );
        }

        /** 実行後 */
        @Override
        protected void onPostExecute( PersonInfo result ) {

            mProgressWindow.dismiss();

            if( result != null ) {
                // Status 1 means success in every task here.
                if( result.getStatus() != 1 ) {
                    // With no error code or message in the result, the overload with explicit
                    // arguments is used; otherwise the result carries its own error details.
                    if( (result.getErrorCode().length() == 0) && (result.getErrorMessage().length() == 0) ) {
                        CommonUtils.errorHandle( PersonalGroup.this, 2, result.getErrorCode(), result.getErrorMessage(), result.getHttpStatusCode(), 2, true, dismissListener, null, null );
                    } else {
                        CommonUtils.errorHandle( PersonalGroup.this, result, true, dismissListener );
                    }
                    return;
                } else {

                    // Finds the first group entry whose title equals the person's title. Example
                    // with titles A, B and person title B: A sets mDefaultCheck false, B stores
                    // its id in mGroupId, ticks the box, sets true and stops. An empty list leaves
                    // mDefaultCheck unchanged.
                    String title = result.getTitle();

                    for( PersonList.Person person : list.getPersonList() ) {
                        if( title.equals( person.getTitle() ) ) {
                            mGroupId = person.getId();
                            mCheckBox.setChecked( true );
                            mDefaultCheck = true;
                            break;
                        } else {
                            mDefaultCheck = false;
                        }
                    }
                }
            }
            // Reached for a success and for a null result.
            getPersonResult( result );
        }
    }

    /** 情報送信 */
    private class PostPersonInfoTask extends AsyncTask<Void, Void, PersonInfo> {
        private CommonDialog.ProgressWindow mProgressWindow;

        /** 実行前 */
        @Override
        protected void onPreExecute() {
            mProgressWindow = new CommonDialog.ProgressWindow( PersonalGroup.this );
            mProgressWindow.show();
        }

        /** 情報送信 */
        @Override
        protected PersonInfo doInBackground( Void... arg0 ) {
            // Delegates the request to the subclass hook, still on the background thread.
            return getPersonInfo();
        }

        /** キャンセル */
        @Override
        protected void onCancelled() {
            if( !mDestroyed ) onPostExecute( null );
        }

        /** 実行後 */
        @Override
        protected void onPostExecute( PersonInfo result ) {

            mProgressWindow.dismiss();

            // A null result, from a missing service or a cancel, takes the success branch:
            // RESULT_OK is set and the hook runs.
            if( result != null && result.getStatus() != 1 ) {
                CommonUtils.errorHandle( PersonalGroup.this, result, true, dismissListener );
            } else {
                Intent intent = new Intent();
                intent.putExtra( "refresh", true );
                setResult( RESULT_OK, intent );
                getPersonInfoResult( result );
            }
        }
    }

    /** グループ編集 */
    private class EditGroupTask extends AsyncTask<Void, Void, PersonInfo> {
        private CommonDialog.ProgressWindow mProgressWindow;

        /** 実行前 */
        @Override
        protected void onPreExecute() {
            mProgressWindow = new CommonDialog.ProgressWindow( PersonalGroup.this );
            mProgressWindow.show();
        }

        /** 編集 */
        @Override
        protected PersonInfo doInBackground( Void... arg0 ) {

            PersonInfo personInfo = null;
            if( getService() != null && getTagName() != null ) {
                // Edits by deleting the old group and, if that succeeds and ids are present,
                // re-adding it under the current name. With blank mPersonIds the group is only
                // deleted, and the delete result is returned.
                personInfo = getService().getPersonTagManager().deleteGroup( mGroupId ); // group取り消し
                if( personInfo.getStatus() == 1 ) {
                    if( mPersonIds != null && mPersonIds.trim().length() > 0 ) {
                        personInfo = getService().getPersonTagManager().addGroup( getName(), mPersonIds );
                    }
                }
            }
            return personInfo;
        }

        /** キャンセル */
        @Override
        protected void onCancelled() {
            if( !mDestroyed ) onPostExecute( null );
        }

        /** 実行後 */
        @Override
        protected void onPostExecute( PersonInfo result ) {

            mProgressWindow.dismiss();

            if( result != null && result.getStatus() != 1 ) {
                CommonUtils.errorHandle( PersonalGroup.this, result, true, dismissListener );
            } else {
                Intent intent = new Intent();
                intent.putExtra( "refresh", true );
                setResult( RESULT_OK, intent );
                getPersonInfoResult( result );
            }
        }
    }

    /** 個人編集 */
    private class EditPersonTask extends AsyncTask<Void, Void, PersonInfo> {
        private CommonDialog.ProgressWindow mProgressWindow;

        /** 実行前 */
        @Override
        protected void onPreExecute() {
            mProgressWindow = new CommonDialog.ProgressWindow( PersonalGroup.this );
            mProgressWindow.show();
        }

        /** 編集 */
        @Override
        protected PersonInfo doInBackground( Void... arg0 ) {
            PersonInfo personInfo = null;
            if( getService() != null && getTagName() != null ) {
                // Sends only the new tag name; the last two arguments are passed as null.
                personInfo = getService().getPersonTagManager().editPerson( mPersonId, getTagName(), null, null );
            }
            return personInfo;
        }

        /** キャンセル */
        @Override
        protected void onCancelled() {
            if( !mDestroyed ) onPostExecute( null );
        }

        /** 実行後 */
        @Override
        protected void onPostExecute( PersonInfo result ) {

            mProgressWindow.dismiss();

            if( result != null && result.getStatus() != 1 ) {
                CommonUtils.errorHandle( PersonalGroup.this, result, true, dismissListener );
            } else {
                Intent intent = new Intent();
                intent.putExtra( "refresh", true );
                setResult( RESULT_OK, intent );
                getPersonInfoResult( result );
            }
        }
    }

    /** グループ情報取得 */
    private class GetGroupTask extends AsyncTask<Void, Void, PersonInfo> {
        private CommonDialog.ProgressWindow mProgressWindow;

        /** 実行前 */
        @Override
        protected void onPreExecute() {
            mProgressWindow = new CommonDialog.ProgressWindow( PersonalGroup.this );
            mProgressWindow.show();
        }

        /** 情報取得 */
        @Override
        protected PersonInfo doInBackground( Void... arg0 ) {

            PersonInfo personInfo = null;
            if( getService() != null ) {
                // Looks up the group by mGroupId, which must be set before this task starts.
                personInfo = getService().getPersonTagManager().getGroup( mGroupId );
            }
            return personInfo;
        }

        /** キャンセル */
        @Override
        protected void onCancelled() {
            if( !mDestroyed ) onPostExecute( null );
        }

        /** 実行後 */
        @Override
        protected void onPostExecute( PersonInfo result ) {

            mProgressWindow.dismiss();

            // Error handling matches GetPersonTask. A null result still reaches getGroupResult.
            if( result != null && result.getStatus() != 1 ) {
                if( (result.getErrorCode().length() == 0) && (result.getErrorMessage().length() == 0) ) {
                    CommonUtils.errorHandle( PersonalGroup.this, 2, result.getErrorCode(), result.getErrorMessage(), result.getHttpStatusCode(), 2, true, dismissListener, null, null );
                } else {
                    CommonUtils.errorHandle( PersonalGroup.this, result, true, dismissListener );
                }
            } else {
                getGroupResult( result );
            }

        }
    }

    /** グループ削除 */
    private class DeleteGroupTask extends AsyncTask<Void, Void, PersonInfo> {
        private CommonDialog.ProgressWindow mProgressWindow;

        /** 実行前 */
        @Override
        protected void onPreExecute() {
            mProgressWindow = new CommonDialog.ProgressWindow( PersonalGroup.this );
            mProgressWindow.show();
        }

        /** 削除 */
        @Override
        protected PersonInfo doInBackground( Void... arg0 ) {

            PersonInfo personInfo = null;
            if( getService() != null ) {
                // Deletes the group identified by mGroupId.
                personInfo = getService().getPersonTagManager().deleteGroup( mGroupId );
            }
            return personInfo;
        }

        /** キャンセル */
        @Override
        protected void onCancelled() {
            if( !mDestroyed ) onPostExecute( null );
        }

        /** 実行後 */
        @Override
        protected void onPostExecute( PersonInfo result ) {

            mProgressWindow.dismiss();

            if( result != null && result.getStatus() != 1 ) {
                CommonUtils.errorHandle( PersonalGroup.this, result, true, dismissListener );
            } else {
                Intent intent = new Intent();
                intent.putExtra( "refresh", true );
                setResult( RESULT_OK, intent );
                getPersonInfoResult( result );
            }

        }
    }

    /** 個人削除 */
    private class DeletePersonTask extends AsyncTask<Void, Void, PersonInfo> {
        private CommonDialog.ProgressWindow mProgressWindow;

        /** 実行前 */
        @Override
        protected void onPreExecute() {
            mProgressWindow = new CommonDialog.ProgressWindow( PersonalGroup.this );
            mProgressWindow.show();
        }

        /** 削除 */
        @Override
        protected PersonInfo doInBackground( Void... arg0 ) {

            PersonInfo personInfo = null;
            if( getService() != null ) {
                // Deletes the person identified by mPersonId.
                personInfo = getService().getPersonTagManager().deletePerson( mPersonId );
            }
            return personInfo;
        }

        /** キャンセル */
        @Override
        protected void onCancelled() {
            if( !mDestroyed ) onPostExecute( null );
        }

        /** 実行後 */
        @Override
        protected void onPostExecute( PersonInfo result ) {

            mProgressWindow.dismiss();

            if( result != null && result.getStatus() != 1 ) {
                CommonUtils.errorHandle( PersonalGroup.this, result, true, dismissListener );
            } else {
                Intent intent = new Intent();
                intent.putExtra( "refresh", true );
                setResult( RESULT_OK, intent );
                getPersonInfoResult( result );
            }

        }
    }

    // エラーダイアログを閉じたら画面を終了するリスナー
    CommonDialog.ErrorWindow.OnDissmissListener dismissListener = new CommonDialog.ErrorWindow.OnDissmissListener() {

        // Every error dialog shown by these tasks closes the screen when it is dismissed.
        public void onDissmiss() {
            finish();
        }
    };

}
