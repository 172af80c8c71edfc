/*
 * Lets the user pick one local file for upload and opens UploadInfo for it directly. A button
 * switches to LocalViewMultiple for multi-file selection, and that button is enabled only when the
 * image list task reports at least one file. A help popup appears on the first resume, and its
 * shown/not-shown flag is carried through saved instance state so recreation does not repeat it.
 * initViews runs again on every configuration change so the button listener and global menu are
 * set up again.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.Date;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;

/**
 * アップロードするファイルを選択する画面。
 */
public class LocalView extends BaseLocalView implements View.OnClickListener {
    private static final String STATE_SHOW_STARTUP_HINT = "show_startup_hint";
    /**
     * True until the hint has been shown once; it is restored from and saved to the instance
     * state.
     */
    private boolean mShowStartupHint = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayoutId(R.layout.local_view);
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-running initViews after a configuration change binds the multiple button again and
        // shows the global menu frames again.
        initViews();
    }

    private void initViews() {
        // The multiple button is reached through the action bar when one is set, otherwise through
        // the layout.
        if (isActionBarSet()) {
            setActionBarOnClickListener(R.id.local_view_button_multiple, this);
        } else {
            findViewById(R.id.local_view_button_multiple).setOnClickListener(this);
        } // if
        findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to true when the key is absent, so the hint still shows once.
        mShowStartupHint = savedInstanceState.getBoolean(STATE_SHOW_STARTUP_HINT, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOW_STARTUP_HINT, mShowStartupHint);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mShowStartupHint) {
            CommonUtils.helpPopup(this, getString(R.string.H26));
            // Cleared right after showing, and onSaveInstanceState stores the cleared value so a
            // rotation does not show the hint again.
            mShowStartupHint = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.local_view_button_multiple:
                Intent intent = new Intent(this, LocalViewMultiple.class);
                // Started without a request code, so an upload finished in the multiple screen
                // does not close this screen.
                startActivity(intent);
                break;
            default:
                super.onClick(v);
                break;
        } // switch
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SharedPreferences prefs = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
        EntryList entryList = getEntryList();
        // The clicked position indexes straight into the loaded entry list.
        EntryList.Entry entry = entryList.getEntryList().get(position);
        Intent uploadIntent = new Intent(this, UploadInfo.class);
        File file = entry.getLocalPath();
        // A missing local path sends a null filepath extra and also passes null to getShotDate.
        String localPathAbsolutePath = (file == null) ? null : file.getAbsolutePath();
        uploadIntent.putExtra("filepath", localPathAbsolutePath);
        uploadIntent.putExtra("filename", entry.getFileName());
        uploadIntent.putExtra("filekind", entry.getKind());
        uploadIntent.putExtra("filescheme", entry.getScheme());
        uploadIntent.putExtra("fileid", entry.getFileId());
        uploadIntent.putExtra("filetype", entry.getFileType());
        Date date = CommonUtils.getShotDate(getContentResolver(), localPathAbsolutePath, entry.getShotDate());
        // datetime is added only when a shot date is found.
        if (date != null) {
            uploadIntent.putExtra("datetime", date.getTime());
        }
        uploadIntent.putExtra("latitude", entry.getLatitude());
        uploadIntent.putExtra("longitude", entry.getLongitude());
        uploadIntent.putExtra("without_confirm", !CommonUtils.getPreferenceUploadLocal(prefs).booleanValue());

        // Started without waiting for a result, so this picker stays open after the upload screen
        // closes.
        startActivity(uploadIntent);
    }

    @Override
    protected void completeImageListTask(int fileCount) {
        // With zero files, the multiple button is disabled and the no-files message is shown;
        // otherwise the message is hidden.
        findViewById(R.id.local_view_button_multiple).setEnabled(fileCount != 0);
        if (fileCount == 0) {
            findViewById(R.id.linearlayout_local_view_no_movie).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.linearlayout_local_view_no_movie).setVisibility(View.GONE);
        } // if
    }
}
