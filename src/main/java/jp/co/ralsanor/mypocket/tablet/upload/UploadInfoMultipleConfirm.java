/*
 * Shows a confirmation screen for uploading several selected items at once, where the user can set
 * the destination folder, shot date, place and tags for the whole selection and then start the
 * upload. onCreate reads the intent extras, classifies the selection with isFileType, fills the
 * views through updateFields and binds MyPocketService. Once the service connects,
 * onServiceConnected starts a thumbnail task and a tag-list task, and their results feed back into
 * the views. Edits made in child activities come back through onActivityResult, which stores the
 * new value, copies location, date and folder into every element of the matching per-item array,
 * and calls updateFields again. The upload button picks upload mode 3 or 4, either from a dialog
 * or from the stored Wi-Fi preference, and then calls startUpload.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.edit.DateEdit;
import jp.co.ralsanor.mypocket.tablet.edit.DirectorySelected;
import jp.co.ralsanor.mypocket.tablet.edit.LocationEdit;
import jp.co.ralsanor.mypocket.tablet.edit.TagEdit;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.FileManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;

/**
 * A class displays "Upload info" screen.
 * 
 */
public class UploadInfoMultipleConfirm extends BaseUploadInfoMultiple implements
        View.OnClickListener, ServiceConnection {

    // ------------------------------------------------------------------------
    // Public variables
    // ------------------------------------------------------------------------
    public static final int FILETYPE_ONLY_FOLDER = -1;
    /**
     * Values that isFileType assigns to mFileType are 1 for all photos, 2 for all movies or a mix
     * of photos and movies, 3 for other files, -1 when the selection holds nothing but folders,
     * and 4 when folders are present and some of them contain files.
     */
    public static final int FILETYPE_FILE_WITH_FOLDER = 4;

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------
    private static final int THUMBNAIL_SIZE = 100;

    // ------------------------------------------------------------------------
    // Private variables
    // ------------------------------------------------------------------------
    private static final int REQUEST_TAG = 1;
    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, and any other
     * code is passed to the superclass.
     */
    private static final int REQUEST_LOCATION = 4;
    private static final int REQUEST_DATE = 5;
    private static final int REQUEST_DIRECTORY = 6;
    /**
     * Placeholder shown as text or hint wherever a field cannot be edited or has no value.
     */
    private final String HYPHEN = "-";

    /**
     * Kept as the strings returned by LocationEdit. updateFields parses them with
     * Double.parseDouble, and text that cannot be parsed leaves the place view untouched.
     */
    private String mLongitude;
    private String mLatitude;
    private TextView mTextViewName;
    private TextView mTextViewTotal;
    private TextView mTextViewSize;
    private TextView mTextViewTag;
    private TextView mTextViewDate;
    private TextView mTextViewPlace;
    private TextView mTextViewDirectory;
    private TextView mTextViewDirectoryNotice;
    private Button mUploadButton;

    /**
     * At most one tag-list load is tracked here. It is cancelled in onDestroy and before the list
     * is fetched again after a tag edit.
     */
    private GetTagInfoListTask mGetTagInfoListTask;
    /**
     * Replaced on every updateFields call that sees coordinates, and the previous task is
     * cancelled first.
     */
    private AsyncTask<Void, ?, ?> mReverseGeocodingTask;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Tag refetches in
     * onActivityResult are skipped while it is null.
     */
    private MyPocketService mMyPocketService;
    private FileManager mFileManager;

    /**
     * Null until GetTagInfoListTask finishes. A status of 1 is the only value treated as a usable
     * list, both for display and for opening TagEdit.
     */
    private EntryList mTagList;
    /**
     * First holds the formatted latitude and longitude, and is replaced by the reverse-geocoding
     * text when that comes back non-null.
     */
    private String mPlaceText;
    /**
     * A single date applied to every selected item. When it is null, the date view stays empty.
     */
    private Date mDate;
    private String mFolderId;

    /**
     * One of 1, 2, 3 or the FILETYPE_ constants, set once by isFileType in onCreate.
     */
    private int mFileType;

    ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_info_multiple, R.id.framelayout_header);

        mTextViewName = (TextView)findViewById(R.id.uploadinfo_text_filename);
        mTextViewTotal = (TextView)findViewById(R.id.uploadinfo_text_total);
        mTextViewSize = (TextView)findViewById(R.id.uploadinfo_text_filesize);
        mTextViewDate = (TextView)findViewById(R.id.uploadinfo_text_date);
        mTextViewPlace = (TextView)findViewById(R.id.uploadinfo_text_place);
        mTextViewTag = (TextView)findViewById(R.id.uploadinfo_text_tag);
        mTextViewDirectory = (TextView)findViewById(R.id.uploadinfo_text_directory);
        mTextViewDirectory.setOnClickListener(this);
        mTextViewDirectoryNotice = (TextView)findViewById(R.id.uploadinfo_directory_notice);
        mTextViewDirectoryNotice.setOnClickListener(this);
        mUploadButton = (Button)findViewById(R.id.uploadinfo_button_upload);
        mUploadButton.setOnClickListener(this);
        findViewById(R.id.uploadinfo_button_cancel).setOnClickListener(this);

        // Must run before isFileType and updateFields, because both read the per-item arrays and
        // the totals it fills.
        readIntentExtras();

        // Shows the destination folder name
        mTextViewDirectory.setHint(mFolderName);
        ((TextView)findViewById(R.id.editColumnWidth))
                .setText(mDefaultFolder);

        // A null group id defaults to "0", which isShareDisk treats as not a share disk. This has
        // to happen before updateFields, because isShareDisk calls equals on mGroupId.
        if (mGroupId == null) {
            mGroupId = "0";
        }

        // Determines the overall type of the selected items
        isFileType();

        // For a folder-only selection isOnlyEmptyFolder is already true here, so updateFields
        // skips all field updates and attaches no listeners to date, place or tag.
        updateFields();

        // Folder-only selections get hyphen hints and no click listeners, so these three fields
        // cannot be opened.
        if (mFileType == FILETYPE_ONLY_FOLDER) {
            mTextViewDate.setHint(HYPHEN);
            mTextViewPlace.setHint(HYPHEN);
            mTextViewTag.setHint(HYPHEN);
        } else {
            mTextViewPlace.setOnClickListener(this);
            mTextViewTag.setOnClickListener(this);

            // Only photo and movie selections make the date editable and switch the date and place
            // labels to the F10 and F11 strings.
            if (mFileType == 1 || mFileType == 2) {
                mTextViewDate.setOnClickListener(this);
                ((TextView)findViewById(R.id.uploadinfo_date_label)).setText(R.string.F10);
                ((TextView)findViewById(R.id.uploadinfo_place_label)).setText(R.string.F11);
                mTextViewDate.setFocusable(true);
                mTextViewDate.setOnClickListener(this);
            }
        }

        mImageView = (ImageView)findViewById(R.id.uploadinfo_image);

        // Binding connects asynchronously, so the thumbnail and the tag list are loaded only
        // later, in onServiceConnected.
        Intent intent = new Intent(this, MyPocketService.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);

        // The logo stays visible only when the screen was launched by an ACTION_SEND_MULTIPLE
        // share. Otherwise it is hidden, and it is looked up in the action bar or in the layout
        // depending on isActionBarSet.
        if (!((Intent.ACTION_SEND_MULTIPLE).equals(getIntent()
                .getAction()))) {
            ImageView temp = null;
            if (isActionBarSet()) {
                temp = (ImageView)getUiComponentFromActionBar(R.id.uploadinfo_logo);
            } else {
                temp = (ImageView)findViewById(R.id.uploadinfo_logo);
            }
            temp.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling with true means AsyncTask skips onPostExecute, so these tasks do not write to
        // the views after the activity is gone.
        if (mReverseGeocodingTask != null) {
            mReverseGeocodingTask.cancel(true);
            mReverseGeocodingTask = null;
        }

        if (mGetTagInfoListTask != null) {
            mGetTagInfoListTask.cancel(true);
            mGetTagInfoListTask = null;
        }

        // Unbinds whether or not the service is currently connected, since bindService was called
        // in onCreate.
        unbindService(this);

        super.onDestroy();
    }

    // Determines the overall file type: photo (1), movie (2), other (3), file with folder, or only folder
    private void isFileType() {
        // Each entry of mFileTypes is counted as photo (1), movie (2), other (3), or folder for
        // any other value. For example, [1, 2] gives one photo and one movie; they are neither all
        // photos nor all movies, but their sum equals the length, so the result is 2. [1, 3] has
        // no folder, so the result is 3. An empty array matches the first test (0 == 0) and
        // becomes 1.
        int nbPhoto = 0;
        int nbMovie = 0;
        int nbOther = 0;
        int nbFolder = 0;
        for (int i = 0; i < mFileTypes.length; i++) {
            switch (mFileTypes[i]) {
                case 1:
                    nbPhoto++;
                    break;
                case 2:
                    nbMovie++;
                    break;
                case 3:
                    nbOther++;
                    break;
                default:
                    nbFolder++;
                    break;
            }
        }
        if (mFileTypes.length == nbPhoto) {
            mFileType = 1;
        } else if (mFileTypes.length == nbMovie) {
            mFileType = 2;
        } else if (nbPhoto + nbMovie == mFileTypes.length) {
            mFileType = 2;
        } else if (nbFolder > 0) {
            // When folders are present, every path is expanded with getFileFolderList and the
            // directories in the result are counted.
            List<File> listFiles = new ArrayList<File>();
            for (int i = 0; i < mPaths.length; i++) {
                listFiles.addAll(MyPocketUtils.getFileFolderList(new File(mPaths[i])));
            }
            int nbFolderByList = 0;
            for (File file : listFiles) {
                if(file.isDirectory()) {
                    nbFolderByList++;
                }
            }
            // When every listed entry is a directory, and also when the listing is empty (0 == 0),
            // the selection counts as folders only and isOnlyEmptyFolder is set.
            if(listFiles.size() == nbFolderByList) {
                mFileType = FILETYPE_ONLY_FOLDER;
                isOnlyEmptyFolder = true;
            }else {
                mFileType = FILETYPE_FILE_WITH_FOLDER;
            }
        } else {
            mFileType = 3;
        }
    }

    /**
     * Updates information views.
     */
    private void updateFields() {

        // Redraws every view from the current fields. It is safe to call repeatedly and runs after
        // each edit and after the tag list arrives. The upload button is disabled when mTotalCount
        // is zero or negative.
        mTextViewTotal.setText(getString(R.string.F104, mTotalCount));
        mUploadButton.setText(getString(R.string.B10, mTotalCount));

        // Updates the upload button
        if (mTotalCount > 0) {
            mUploadButton.setEnabled(true);
        } else {
            mUploadButton.setEnabled(false);
        }
        mTextViewDirectory.setText(CommonUtils.urlSpannedString(
                MyPocketUtils.decodeBackslashPath(mFolderName),
                null));

        // Everything below is skipped for folder-only selections, so size, date, place and tag
        // keep the hints set in onCreate.
        if (!isOnlyEmptyFolder) {
            // Updates total size

            mTextViewSize.setText(getString(
                    R.string.upload_list_file_size, mTotalSize));

            // Updates shot date
            mTextViewDate.setText("");
            // Only photo and movie selections show a date, formatted with the pattern from the
            // F102 string. Other types get a hyphen hint.
            if (mFileType == 1 || mFileType == 2) {
                mTextViewDate.setText("");
                if (mDate != null) {
                    mTextViewDate.setText(CommonUtils.urlSpannedString(
                            new SimpleDateFormat(getString(R.string.F102))
                                    .format(mDate), null));
                }
            }else {
                mTextViewDate.setHint(HYPHEN);
            }

            // Updates shot place
            if (mPlaceText != null) {
                mTextViewPlace.setText(CommonUtils.urlSpannedString(
                        mPlaceText, null));
            } else {
                mTextViewPlace.setText("");
            }

            // Updates tag name list
            if (mTagList == null) {
                mTextViewTag.setText("");
                mTextViewTag.setHint(null);
            } else {
                if (mTagList.getStatus() != 1) {
                    mTextViewTag.setText(HYPHEN);
                    mTextViewTag.setHint(null);
                } else {
                    if(mFileType == FILETYPE_ONLY_FOLDER) {
                        mTextViewTag.setText("");
                        mTextViewTag.setHint(HYPHEN);
                    }else {
                        // Collects the titles of the list entries whose id is in mTagIDs, sorts
                        // them, and moves the additional tag to the front. For example, with
                        // selected titles c, a, b and additional tag c: sorted gives [a, b, c],
                        // index 2 > 0, so c is removed and written first, giving "c,a,b". If the
                        // additional tag is not among the selected names, indexOf returns -1 and
                        // it is not shown.
                        ArrayList<String> tagNames = new ArrayList<String>();
                        String additionalTagName = null;
                        for (EntryList.Entry entry : mTagList.getEntryList()) {
                            String tagId = entry.getTagId();
                            if (tagId != null) {
                                if (mTagIDs.contains(tagId)) {
                                    tagNames.add(entry.getTitle());
                                }
                                if (mAdditionalTagId != null
                                        && mAdditionalTagId.equals(tagId)) {
                                    additionalTagName = entry.getTitle();
                                }
                            }
                        }
                        Collections.sort(tagNames);
                        StringBuilder sb = new StringBuilder();
                        // Puts the additional tag first
                        int index = tagNames.indexOf(additionalTagName);
                        if (index > 0) {
                            tagNames.remove(index);
                            sb.append(additionalTagName).append(',');
                        }
                        for (String name : tagNames) {
                            sb.append(name).append(',');
                        }
                        // Removes the trailing comma left by the loop. An empty builder is left as
                        // it is.
                        if (sb.length() > 0) {
                            sb.setLength(sb.length() - 1);
                        }

                        mTextViewTag.setText(CommonUtils.urlSpannedString(sb,
                                null));
                        mTextViewTag.setHint(R.string.F67);
                    }
                }
            }
            // The formatted coordinates appear at once, and a new reverse-geocoding task later
            // replaces them with its text. Any exception or error thrown while starting the task
            // is ignored, so the coordinate text stays.
            if (mLongitude != null && mLatitude != null
                    && !isShareDisk()) {
                try {
                    double lat = Double.parseDouble(mLatitude);
                    double lon = Double.parseDouble(mLongitude);
                    mPlaceText = new StringBuilder()
                            .append(CommonUtils.formatLatitude(this, lat))
                            .append(", ")
                            .append(CommonUtils.formatLongitude(this, lon)).toString();
                    mTextViewPlace.setText(CommonUtils.urlSpannedString(
                            mPlaceText, null));

                    if (mReverseGeocodingTask != null) {
                        mReverseGeocodingTask.cancel(true);
                    }
                    try {
                        mReverseGeocodingTask = new ReverseGeocodingTask(lat, lon);
                        mReverseGeocodingTask.execute(new Void[] {});
                    } catch (Throwable e) {
                    }
                } catch (NumberFormatException e) {
                }
            }
            /* Tag, place and date cannot be edited on a share disk */
            if (isShareDisk()) {
                mTextViewTag.setText(HYPHEN);
                mTextViewPlace.setText(HYPHEN);
                mTextViewDate.setText(HYPHEN);
                mTextViewTag.setOnClickListener(null);
                mTextViewPlace.setOnClickListener(null);
                mTextViewDate.setOnClickListener(null);
            } else {
                mTextViewTag.setOnClickListener(this);
                mTextViewPlace.setOnClickListener(this);
                mTextViewDate.setOnClickListener(this);
            }
        }
    }

    /**
     * Any group id other than "0" counts as a share disk. mGroupId must be non-null here.
     */
    private boolean isShareDisk() {
        return !mGroupId.equals("0");
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        // Reused for date and tag, and replaced for place and directory, which need an explicit
        // target.
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.uploadinfo_text_date:
                // the date of other files can't be edited
                if (mFileType == 1 || mFileType == 2) {
                    intent.setClass(this, DateEdit.class);
                    if (mDate != null) {
                        intent.putExtra("shot_date", mDate.getTime());
                    }
                    startActivityForResult(intent, REQUEST_DATE);
                }
                break;

            case R.id.uploadinfo_text_place:
                intent = new Intent(this, LocationEdit.class);
                // Passes the current strings, which are null if no location has been chosen yet.
                intent.putExtra("latitude", mLatitude);
                intent.putExtra("longitude", mLongitude);
                startActivityForResult(intent, REQUEST_LOCATION);
                break;

            case R.id.uploadinfo_text_tag:
                // Tags can be edited only after the tag list was loaded
                if (mTagList == null
                        || mTagList.getStatus() != 1) {
                    break;
                }
                intent.setClass(this, TagEdit.class);
                intent.putExtra("tag_id", mTagIDs.toArray(new String[0]));
                intent.putExtra("additional_tag_id", mAdditionalTagId);
                startActivityForResult(intent, REQUEST_TAG);
                break;
            case R.id.uploadinfo_text_directory:
            case R.id.uploadinfo_directory_notice:
                intent = DirectorySelected.createIntent(this, mFileType, true);
                startActivityForResult(intent, REQUEST_DIRECTORY);
                break;
            case R.id.uploadinfo_button_upload:
                // Outside the camera flow, a confirm dialog chooses the mode: yes gives 3 and no
                // gives 4. From the camera, the stored Wi-Fi preference chooses it without a
                // dialog: true gives 3 and false gives 4.
                final boolean camera = getIntent().getBooleanExtra("from_camera", false);
                if (!camera) {
                    CommonDialog.ConfirmWindow confirmWindow = new CommonDialog.ConfirmWindow(this,
                            getString(R.string.D31));
                    confirmWindow.setNoButtonLabel(getString(R.string.B100));
                    confirmWindow.setBackCancelMode(true);
                    confirmWindow.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {

                        @Override
                        public void confirm(Boolean result) {
                            if (result) {
                                mUploadMode = 3;
                            } else {
                                mUploadMode = 4;
                            }
                            startUpload(camera);
                        }
                    });
                    confirmWindow.show();
                }else {
                    boolean uploadWifi = CommonUtils.getPreferenceUploadWifi(
                            CommonUtils.getSharedPreferences(this, CommonUtils.getUserId()));
                    if (uploadWifi) {
                        mUploadMode = 3;
                    } else {
                        mUploadMode = 4;
                    }
                    startUpload(camera);
                }
                break;
            case R.id.uploadinfo_button_cancel:
                // Leaves without uploading and reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                // Any other view id is handled by the base class.
                super.onClick(v);
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TAG:
                if (resultCode == RESULT_OK) {
                    // The returned ids replace the whole selection. The tag list is then fetched
                    // again, but only while the service is connected; otherwise mTagList keeps its
                    // old contents.
                    final String[] tagId = data
                            .getStringArrayExtra("tag_id");
                    if (tagId != null) {
                        mTagIDs.clear();
                        mTagIDs.addAll(Arrays.asList(tagId));
                        updateFields();
                    }
                    if (mGetTagInfoListTask != null) {
                        mGetTagInfoListTask.cancel(true);
                        mGetTagInfoListTask = null;
                    }
                    // get tag again
                    if (mGetTagInfoListTask == null && mMyPocketService != null) {
                        mGetTagInfoListTask = new GetTagInfoListTask();
                        mGetTagInfoListTask.execute();
                    }
                }
                break;

            case REQUEST_LOCATION:
                if (resultCode == RESULT_OK) {
                    mLatitude = data
                            .getStringExtra("latitude");
                    mLongitude = data
                            .getStringExtra("longitude");
                    // The loop is bounded by mLatitudes, so mLongitudes must be at least as long
                    // as mLatitudes.
                    for(int i = 0; i<mLatitudes.length; i++) {
                        mLatitudes[i] = mLatitude;
                        mLongitudes[i] = mLongitude;
                    }
                    updateFields();
                }
                break;

            case REQUEST_DATE:
                if (resultCode == RESULT_OK) {
                    // A missing extra yields 0, which is the epoch.
                    mDate = new Date(data.getLongExtra(
                            "shot_date", 0));
                    for(int i = 0; i<mDates.length; i++) {
                        mDates[i] = mDate;
                    }
                    updateFields();
                }
                break;
            case REQUEST_DIRECTORY:
                if (resultCode == RESULT_OK) {
                    // The returned group id can switch the screen into or out of share-disk mode
                    // on the next updateFields call.
                    mFolderName = data
                            .getStringExtra("foldername");
                    mFolderId = data.getStringExtra("folderid");
                    mGroupId = data.getStringExtra("group_id");
                    for(int i = 0; i<mFolderIds.length; i++) {
                        mFolderIds[i] = mFolderId;
                    }
                    updateFields();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------
    private class ThumbnailTask extends AsyncTask<Void, String, FileInfo> {

        /**
         * Walks the paths in order. For the first path whose listing contains a file, it takes the
         * first file in that listing, publishes its name if the name view is still empty, and
         * returns that file's thumbnail. For example, if the first path holds only subfolders and
         * the second holds x.jpg, the thumbnail is for x.jpg. It returns null when no file is
         * found or when an exception is thrown.
         */
        @Override
        protected FileInfo doInBackground(Void... params) {
        	try {
                //GET file/folder for create thumbnail
                for(int i = 0; i < mPaths.length; i++) {
                    List<File> listFile = MyPocketUtils.getFileFolderList(new File(mPaths[i]));
                    if(listFile.size() != 0) {
                        File firstFile = null;
                        for (int j = 0; j < listFile.size(); j ++){
                            if(listFile.get(j).isFile()) {
                                firstFile = listFile.get(j);
                                break;
                            }
                        }
                        if(firstFile != null) {
                            if ("".equals(mTextViewName.getText())) {
                                publishProgress(firstFile.getName());
                            }
                            return mFileManager.getThumbnail("file", "", firstFile
                                    .getName(), 0, firstFile, new Date());
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mTextViewName.setText(values[0]);
        }

        /**
         * A bitmap is used only when the status is 1. Otherwise the placeholder image is shown at
         * a THUMBNAIL_SIZE square layout of 100 by 100. A null result leaves the image unchanged.
         */
        @Override
        protected void onPostExecute(FileInfo fileInfo) {
            if (fileInfo != null) {
                Bitmap bitmap = null;
                if (fileInfo.getStatus() == 1) {
                    bitmap = fileInfo.getBitmap();
                }
                if (bitmap != null) {
                    mImageView.setImageBitmap(bitmap);
                } else {
                    mImageView
                            .setImageResource(R.drawable.thumbnail_noimage);
                    mImageView.setLayoutParams(new LinearLayout.LayoutParams(
                            THUMBNAIL_SIZE, THUMBNAIL_SIZE));
                }
            }
        }
    }

    /**
     * Holds its own double copies of the coordinates, which shadow the outer string fields with
     * the same names.
     */
    private class ReverseGeocodingTask extends AsyncTask<Void, Void, String> {

        private double mLatitude;
        private double mLongitude;

        ReverseGeocodingTask(double latitude, double longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected String doInBackground(Void... params) {
            return CommonUtils.reverseGeocoding(UploadInfoMultipleConfirm.this, mLatitude,
                    mLongitude);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result leaves the formatted coordinates in the place view.
            if (result != null) {
                mPlaceText = result;
                if (mPlaceText != null) {
                    mTextViewPlace.setText(CommonUtils.urlSpannedString(
                            mPlaceText, null));
                }
            }
        }
    }

    private class GetTagInfoListTask extends
            AsyncTask<Void, Void, EntryList> {

        @Override
        protected EntryList doInBackground(Void... params) {
            // Runs off the main thread and reads mMyPocketService, so it is started only when that
            // reference is set.
            return mMyPocketService.getTagInfoList();
        }

        @Override
        protected void onPostExecute(EntryList result) {
            // A cancelled task drops its result. Otherwise the list is stored even on failure, so
            // updateFields shows a hyphen, and the error is reported.
            if (!isCancelled()) {
                mTagList = result;
                updateFields();

                if (result.getStatus() != 1) {
                    CommonUtils.errorHandle(UploadInfoMultipleConfirm.this, result, false);
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // Callbacks of ServiceConnection
    // ------------------------------------------------------------------------
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The file manager has to be set before ThumbnailTask runs, because that task calls
        // getThumbnail on it. The user id is copied only when the service reports a logged-in
        // user.
        mMyPocketService = ((MyPocketService.MyPocketBinder)binder)
                .getService();
        mFileManager = mMyPocketService.getFileManager();
        if (mMyPocketService != null) {
            if (mMyPocketService.isLogIn()) {
            	CommonUtils.setUserId(mMyPocketService.getLoginUserId());
            }
        }
        // No thumbnail is loaded for folder-only selections, so the image view keeps its layout
        // default.
        if (!isOnlyEmptyFolder) {
            ThumbnailTask temp = new ThumbnailTask();
            temp.execute(new Void[] {});
        }
        // Starts a tag load only if none is tracked, so a reconnection does not start a second
        // one.
        if (mGetTagInfoListTask == null) {
            mGetTagInfoListTask = new GetTagInfoListTask();
            mGetTagInfoListTask.execute(new Void[] {});
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the reference makes tag refetches wait.
        mMyPocketService = null;
    }

}
