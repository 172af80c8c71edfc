/*
 * Lets the user check several local files and sends them to the upload screens. Item taps and
 * check changes refresh the OK button label and its enabled state. On OK, one checked file opens
 * UploadInfo directly, while two or more are packed off the UI thread into parallel arrays for
 * UploadInfoMultiple behind a progress window. Both launches wait for a result, and RESULT_OK
 * closes this screen with RESULT_OK. The checked file names and the hint flag are saved and
 * restored across recreation.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import java.io.File;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;

public class LocalViewMultiple extends BaseLocalView implements View.OnClickListener {
    private static final int REQUEST_UPLOAD = 1;
    private static final String STATE_CHECKED_ITEMS = "checked_items";
    private static final String STATE_SHOW_STARTUP_HINT = "show_startup_hint";
    /**
     * Null until initViews runs, which is why updateOkButton checks it first.
     */
    private Button mOkButton;
    private boolean mShowStartupHint = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayoutId(R.layout.multiple_upload);
        super.onCreate(savedInstanceState);
        // Check boxes are turned on before initViews, so the first updateOkButton sees a list that
        // can hold checks.
        showCheckBox(true);
        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Views can be replaced on a configuration change, so the button reference, its listeners
        // and its label are set up again.
        initViews();
    }

    /**
     * 各Viewを初期化する。
     */
    private void initViews() {
        mOkButton = (Button) findViewById(R.id.local_view_button_ok);
        mOkButton.setOnClickListener(this);
        // Called right after the lookup so the new button shows the current count and enabled
        // state.
        updateOkButton();
        findViewById(R.id.local_view_button_cancel).setOnClickListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mShowStartupHint = savedInstanceState.getBoolean(STATE_SHOW_STARTUP_HINT, true);
        // Checks are saved and restored by file name, not by row index, and are reapplied through
        // setFileNamesChecked.
        String[] checkedFileNames = savedInstanceState.getStringArray(STATE_CHECKED_ITEMS);
        if (checkedFileNames != null) {
            setFileNamesChecked(checkedFileNames, true);
        } // if
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOW_STARTUP_HINT, mShowStartupHint);
        outState.putStringArray(STATE_CHECKED_ITEMS, getCheckedFileNames());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mShowStartupHint) {
            // Shows the help popup on the first resume only; the flag is cleared right away and
            // saved with the instance state.
            CommonUtils.helpPopup(this, getString(R.string.H03));
            mShowStartupHint = false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.local_view_button_ok:
                onOkButtonClick();
                break;
            case R.id.local_view_button_cancel:
                // Cancel reports RESULT_CANCELED to the caller.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private void onOkButtonClick() {
        final SharedPreferences prefs = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
        // These are indices into the loaded entry list; n picks the path, and n == 0 does nothing.
        final int[] checked = getCheckedItemIndices();
        final int n = checked.length;
        // A single file is handled on the UI thread with the same extras LocalView sends, but
        // started for a result so a finished upload can close this screen.
        if (n == 1) {
            List<EntryList.Entry> entryList = getEntryList().getEntryList();
            EntryList.Entry entry = entryList.get(checked[0]);
            Intent uploadIntent = new Intent(LocalViewMultiple.this, UploadInfo.class);
            File file = entry.getLocalPath();
            String localPathAbsolutePath = (file == null) ? null : file.getAbsolutePath();
            uploadIntent.putExtra("filepath", localPathAbsolutePath);
            uploadIntent.putExtra("filename", entry.getFileName());
            Date date = CommonUtils.getShotDate(getContentResolver(), localPathAbsolutePath, entry.getShotDate());
            if (date != null) {
                uploadIntent.putExtra("datetime", date.getTime());
            }
            uploadIntent.putExtra("latitude", entry.getLatitude());
            uploadIntent.putExtra("longitude", entry.getLongitude());
            uploadIntent.putExtra("filekind", entry.getKind());
            uploadIntent.putExtra("filescheme", entry.getScheme());
            uploadIntent.putExtra("fileid", entry.getFileId());
            uploadIntent.putExtra("filetype", entry.getFileType());
            uploadIntent.putExtra("without_confirm", !CommonUtils.getPreferenceUploadLocal(prefs).booleanValue());
            startActivityForResult(uploadIntent, REQUEST_UPLOAD);
        } else if (n >= 2) {
            // The window is shown on the UI thread before the task starts, and onPostExecute
            // checks it again later.
            final CommonDialog.ProgressWindow progress = new CommonDialog.ProgressWindow(this);
            progress.show();
            new AsyncTask<Void, Void, Intent>() {
                @Override
                protected Intent doInBackground(Void... params) {
                    Intent intent = new Intent(LocalViewMultiple.this, UploadInfoMultiple.class);
                    // All arrays are sized n, and slot i holds data for entry checked[i].
                    String[] filepath = new String[n];
                    String[] filename = new String[n];
                    String[] filetype = new String[n];
                    long[] fileDateTimes = new long[n];
                    String[] latitude = new String[n];
                    String[] longitude = new String[n];
                    String[] summary = new String[n];
                    int[] filecount = new int[n];
                    long[] filesize = new long[n];
                    int[] filekind = new int[n];
                    String[] filescheme = new String[n];
                    String[] fileid = new String[n];
                    int[] filetype2 = new int[n];
                    List<EntryList.Entry> entryList = getEntryList().getEntryList();
                    for (int i = 0; i < n; i++) {
                        EntryList.Entry entry = entryList.get(checked[i]);
                        File file = entry.getLocalPath();
                        filepath[i] = (file == null) ? null : file.getAbsolutePath();
                        filename[i] = entry.getFileName();
                        filetype[i] = entry.getMimeType();
                        Date date = CommonUtils.getShotDate(getContentResolver(), filepath[i], entry.getShotDate());
                        // A missing shot date is sent as -1 here, while LocalFileListMultiple
                        // leaves its slot at 0.
                        fileDateTimes[i] = (date == null) ? -1 : date.getTime();
                        String entryLatitude = entry.getLatitude();
                        // A null or empty latitude or longitude leaves that slot null.
                        if (entryLatitude != null && entryLatitude.length() > 0) {
                            latitude[i] = entryLatitude;
                        }
                        String entryLongitude = entry.getLongitude();
                        if (entryLongitude != null && entryLongitude.length() > 0) {
                            longitude[i] = entryLongitude;
                        }
                        filesize[i] = entry.getFileSize();
                        // Every file is counted as 1 instead of using the entry's own count.
                        filecount[i] = 1;
                        filekind[i] = entry.getKind();
                        // Scheme is always "file", the same as in LocalFileListMultiple's
                        // background task.
                        filescheme[i] = "file";
                        fileid[i] = entry.getFileId();
                        filetype2[i] = entry.getFileType();
                    } // for
                    intent.putExtra("filepath", filepath);
                    intent.putExtra("filename", filename);
                    intent.putExtra("datetime", fileDateTimes);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("summary", summary);
                    intent.putExtra("without_confirm", !CommonUtils.getPreferenceUploadLocal(prefs).booleanValue());
                    intent.putExtra("filecount", filecount);
                    intent.putExtra("filesize", filesize);
                    intent.putExtra("filekind", filekind);
                    intent.putExtra("filescheme", filescheme);
                    intent.putExtra("fileid", fileid);
                    intent.putExtra("filetype", filetype2);
                    return intent;
                }

                @Override
                protected void onPostExecute(Intent result) {
                    // Opens the upload screen only while the progress window is still showing; if
                    // it has already been closed, the built intent is dropped.
                    if (progress.isShowing()) {
                        progress.dismiss();
                        startActivityForResult(result, REQUEST_UPLOAD);
                    } // if
                }
            }.execute();
        } // if
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_UPLOAD:
                // A non-OK result leaves the selection screen open.
                if (resultCode == Activity.RESULT_OK) {
                    // ファイルのアップロードが成功した場合はActivity終了。
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        } // switch
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap toggles that row's check, then the OK button is refreshed.
        toggleItemChecked(position);
        updateOkButton();
    }

    @Override
    public void onCheckedItemsChanged() {
        updateOkButton();
    }

    @Override
    protected void onReloadItems(boolean success) {
        // After a failed reload, OK is disabled whatever the check count.
        if (success) {
            updateOkButton();
        } else {
            mOkButton.setEnabled(false);
        } // if
    }

    /**
     * OKボタンの状態を更新する。
     */
    private void updateOkButton() {
        if (mOkButton != null) {
            int checkedItemCount = getCheckedItemCount();
            // B06 is formatted with the checked count. For example, 3 checked items give a label
            // built from 3 and an enabled button, while 0 gives a disabled button.
            mOkButton.setText(getString(R.string.B06, checkedItemCount));
            mOkButton.setEnabled(checkedItemCount > 0);
        } // if
    }
}
