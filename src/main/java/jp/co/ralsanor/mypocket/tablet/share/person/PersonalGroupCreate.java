/*
 * Screen that creates a new person group. It shows the group-name field, lets the user choose
 * persons through PersonalGroupList, and enables the create button only when both the name and the
 * chosen list are non-blank. On create it rejects duplicate names and names over the MS932 byte
 * limit, then runs startPostInfo. That task calls getPersonInfo here to add the group, and
 * getPersonInfoResult closes the screen after success.
 */
package jp.co.ralsanor.mypocket.tablet.share.person;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.PersonInfo;

public class PersonalGroupCreate extends PersonalGroup
{

    /** Activityのライフサイクル（生成時） */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setTitle( getString( R.string.T42 ) );
        setFunctionButtonDisplay( getString( R.string.B51 ) );
        showFieldGroup();
        setName( mName );

        setFunctionButtonOnClickListener( mFunctionListener );
        setPersonListOnClickListener( mPersonListListener );

        // Starts disabled. updateButton then keeps it disabled, because mPersonList is still empty
        // from the base onCreate.
        setFunctionButtonEnabled( false );
        updateButton();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        // Only an OK result from the person list request replaces the selection; a cancel keeps
        // the previous one.
        if( requestCode == PERSON_LIST && resultCode == RESULT_OK ) {
            mPersonList = intent.getStringExtra( "person_list" );
            mPersonIds = intent.getStringExtra( "selected_ids" );
            // Blank list text falls back to the placeholder.
            setPersonListTextViewString( mPersonList );
            updateButton();
        }
    }

    /** 作成ボタンのリスナー */
    private View.OnClickListener mFunctionListener = new View.OnClickListener() {
        public void onClick( View v ) {
            String name = getName();
            // A blank name is ignored without any message.
            if( (name != null) && (name.trim().length() > 0) ) {
                name = name.trim();
                if( mNameList != null ) {
                    Boolean isExist = false;
                    for( String temp : mNameList ) {
                        // Exact, case-sensitive match against the trimmed name.
                        if( temp.compareTo( name ) == 0 ) {
                            isExist = true;
                            break;
                        }
                    }

                    if( isExist ) {
                        CommonDialog.ErrorWindow dig = new CommonDialog.ErrorWindow( PersonalGroupCreate.this, null, getString( R.string.D40 ) );
                        dig.show();
                        return;
                    }

                    try {
                        // The limit applies to MS932 bytes. For example, 200 full-width characters
                        // take 400 bytes and are rejected, although the character filter accepted
                        // them.
                        if( name.getBytes( "MS932" ).length > NAME_MAX_ENGTH ) {
                            String title = String.format( getString( R.string.H71 ), getString( R.string.F125 ) );
                            CommonUtils.hintPopup( PersonalGroupCreate.this, title );
                            return;
                        }
                    } catch (UnsupportedEncodingException e) {
                        DebugUtil.printStackTrace( e );
                        return;
                    }

                } else {
                    try {
                        if( name.getBytes( "MS932" ).length > NAME_MAX_ENGTH ) {
                            String title = String.format( getString( R.string.H71 ), getString( R.string.F125 ) );
                            CommonUtils.hintPopup( PersonalGroupCreate.this, title );
                            return;
                        }
                    } catch (UnsupportedEncodingException e) {
                        DebugUtil.printStackTrace( e );
                        return;
                    }
                }

                // Only the checks use the trimmed name; getPersonInfo reads the field again, so
                // the untrimmed text is sent.
                startPostInfo();
            }
        }
    };

    private View.OnClickListener mPersonListListener = new View.OnClickListener() {

        public void onClick( View v ) {
            // "can_create" is false. The current ids are passed only when something has already
            // been chosen.
            Intent intent = new Intent( PersonalGroupCreate.this, PersonalGroupList.class );
            intent.putExtra( "can_create", false );
            if( mPersonIds.length() > 0 ) {
                intent.putExtra( "selected_ids", mPersonIds );
            }
            startActivityForResult( intent, PERSON_LIST );
        }
    };

    /** グループ作成（POST） */
    @Override
    protected PersonInfo getPersonInfo() {
        // Runs on the background thread. A missing service yields null, which the base task treats
        // as success.
        PersonInfo personInfo = null;
        if( getService() != null ) {
            personInfo = getService().getPersonTagManager().addGroup( getName(), mPersonIds );
        }
        return personInfo;
    }

    @Override
    protected void getPersonInfoResult( PersonInfo info ) {
        // By now the base task has set RESULT_OK with "refresh", so closing returns that result.
        finish();
    }

    @Override
    protected void updateButton() {
        // Enabled only when both the name and the chosen person text are non-blank after trimming.
        if( (getName() != null && getName().trim().length() > 0) && (mPersonList != null && mPersonList.trim().length() > 0) ) {
            setFunctionButtonEnabled( true );
        } else {
            setFunctionButtonEnabled( false );
        }
    }

}
