/*
 * Lets the user pick people to attach to one file or to several comma-separated files, or, when
 * creation is allowed, type a new person's name. onCreate reads the launch extras into fields.
 * Those fields decide the title and controls, which rows start checked, and what the OK button
 * does. Three AsyncTasks do the server work: adding a person, appending a file to a person, or
 * rewriting the face-id list of each file. Each task shows a progress window, sends an action log
 * on success and closes the screen through finish(). The click handlers pass their choices to the
 * tasks through shared fields such as mName, mPosition and mIdListSelected.
 */
package jp.co.ralsanor.mypocket.tablet.share.person;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.PersonInfo;
import jp.co.ralsanor.mypocket.tablet.lib.PersonList;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

/**
 * Serves as the listener for the duplicate-name dialog opened by the create button, so its answer
 * arrives in confirm().
 */
public class PersonalGroupList extends BasePersonList implements CommonDialog.ConfirmWindow.OnConfirmListener {
    /**
     * Caps the typed length in characters and, in the create handler, the name's MS932 byte count.
     * A 200-character full-width name passes the character cap, but at two bytes per character it
     * is 400 bytes and is refused.
     */
    private static final int PERSONAL_NAME_MAX_LENGTH = 256;
    private static final String TAG = "PersonalGroupList";

    private UpdateFileTask mUpdateTask;
    private AddPersonTask mAddTask;
    private UpdatePersonTask mUpdatePersonTask;

    private String mName;
    /**
     * Ids of the rows to check at load time. Only mIdList[0] is used for the overwrite_id checks
     * in onItemClick and UpdateFileTask.
     */
    private String[] mIdList;
    private String mFileName;
    private String mFileId;
    /**
     * Coordinates joined with underscores; AddPersonTask and UpdatePersonTask send this string
     * along with mFileId.
     */
    private String mCoordinates;
    private Boolean mFromFiles;
    private Boolean mCanCreate;
    /**
     * Set once the user agrees to uncheck the row for mIdList[0], so the D45 dialog is not shown
     * again for this screen.
     */
    private Boolean mConfirmed;
    private String mNameListString;
    private String mIdListString;
    /**
     * Index in mItems of the row whose name matched the typed name, or -2 when none did; confirm()
     * acts only when it is zero or more.
     */
    private int mPosition;
    /**
     * Person titles in server order. Here it serves only as a sign that the list has loaded: the
     * create handler skips the duplicate search while it is null.
     */
    private ArrayList<String> mNameList;
    /**
     * Person ids that the file and person update tasks apply, filled by onOkButtonClick or by
     * confirm().
     */
    private ArrayList<String> mIdListSelected;
    /**
     * Row last checked by a tap while creation is enabled, used to keep the selection to a single
     * row; -1 means none.
     */
    private int mSelected;

    /**
     * Reads the launch extras into fields before initViews runs, because initViews branches on
     * mCanCreate and mFromFiles.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        updateOkButton(false);
        this.mConfirmed = false;
        this.mCanCreate = intent.getBooleanExtra("can_create", false);
        this.mFromFiles = intent.getBooleanExtra("from_files", false);

        this.mFileId = intent.getStringExtra("file_id");
        this.mFileName = intent.getStringExtra("file_name");

        // A non-blank personal_tag_id takes precedence over the comma list in selected_ids. With
        // neither, mIdList stays null and no row starts checked.
        String id = intent.getStringExtra("personal_tag_id");

        if (id != null && id.trim().length() > 0) {
            this.mIdList = new String[1];
            this.mIdList[0] = id;

        } else {
            String idlists = intent.getStringExtra("selected_ids");

            if (idlists != null && idlists.trim().length() > 0) {
                this.mIdList = idlists.split(",");
            }
        }

        // Joins the array with underscores and drops the trailing one, so {10, 20, 30, 40} becomes
        // "10_20_30_40". An empty array leaves mCoordinates null.
        int[] coords = intent.getIntArrayExtra("coordinates");

        if (coords != null) {
            StringBuilder sb = new StringBuilder();
            String delimeter = "_";

            for (int point : coords) {
                sb.append(point).append(delimeter);
            }

            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
                this.mCoordinates = sb.toString();
            }
        }

        this.mSelected = -1;

        this.mRefresh = false;

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads only when the flag has been raised, then clears it so later resumes do not
        // reload again.
        if (this.mRefresh) {
            reloadItems();
            this.mRefresh = false;
        }
    }

    /**
     * The base class builds its rows from this list through createItemList.
     */
    @Override
    protected PersonList getPersonList() {
        PersonList personList = getService().getPersonTagManager().getPersonList();
        return personList;
    }

    /**
     * Re-runs initViews so the title, visible rows, input filters and create listener are applied
     * again; setting the listener again replaces the previous one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        initViews();
    }

    /**
     * Sets the title and visible controls from mCanCreate and mFromFiles. When creation is
     * allowed, it also wires the create button, whose handler ends in either the duplicate dialog
     * or AddPersonTask.
     */
    private void initViews() {
        this.mEmptyView.setVisibility(View.GONE);

        findViewById(R.id.linearlayout_ok_cancel).setVisibility(View.VISIBLE);

        if (this.mCanCreate) {
            this.mTitleTextView.setText(R.string.T46);
            findViewById(R.id.linearlayout_create_person).setVisibility(View.VISIBLE);

            EditText editText = (EditText) findViewById(R.id.edittext_create_person);
            InputFilter[] filters = new InputFilter[]{
                    new InputFilter.LengthFilter(PersonalGroupList.PERSONAL_NAME_MAX_LENGTH),
                    new CommonFilters.PersonalNameEditInputFilter()
            };
            editText.setFilters(filters);

            findViewById(R.id.button_create_person).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String name = ((EditText) findViewById(R.id.edittext_create_person)).getText().toString();
                    boolean exists = false;

                    // This is reset before each search. The loop sets it to the index in mItems
                    // of an existing name equal to the trimmed input.
                    PersonalGroupList.this.mPosition = -2;
                    // Blank or whitespace-only input is ignored.
                    if (name.trim().length() > 0) {
                        // Before the first load there is nothing to compare with, so the else
                        // branch below goes straight to the byte check.
                        if (PersonalGroupList.this.mNameList != null) {
                            name = name.trim();
                            for (int i = 0; i < PersonalGroupList.this.mItems.size(); i++) {
                                // Exact, case-sensitive match of the trimmed input against row
                                // names; the first match sets mPosition.
                                if (PersonalGroupList.this.mItems.get(i).name.equals(name)) {
                                    exists = true;
                                    PersonalGroupList.this.mPosition = i;
                                    break;
                                }
                            }
                            // A name that equals an existing row or the F131 string is not
                            // created. The dialog instead lets confirm() tag the file with the
                            // matched row, if there is one.
                            if (exists || name.equals(getString(R.string.F131))) {
                                CommonDialog.ConfirmWindow dialog = new CommonDialog.ConfirmWindow(PersonalGroupList.this, getString(R.string.D38));

                                dialog.setYesButtonLabel(getString(R.string.B53));
                                dialog.setNoButtonLabel(getString(R.string.B306));
                                dialog.setOnConfirmListener(PersonalGroupList.this);
                                dialog.show();
                                return;
                            } else {
                                PersonalGroupList.this.mName = name.trim();
                                try {
                                    // The LengthFilter counts characters, but this check counts
                                    // MS932 bytes, so wide characters can pass the filter and
                                    // still be refused here with a hint popup.
                                    if (mName.getBytes("MS932").length > PERSONAL_NAME_MAX_LENGTH) {
                                        String message = String.format(getString(R.string.H71), getString(R.string.F126));
                                        CommonUtils.hintPopup(PersonalGroupList.this, message);
                                        return;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    DebugUtil.printStackTrace(e);
                                    return;
                                }

                                // Only a new name that passes the byte check reaches the add task.
                                startAddPerson();
                            }
                        } else {
                            // Same steps as the branch above, minus the duplicate search.
                            PersonalGroupList.this.mName = name.trim();
                            try {
                                if (mName.getBytes("MS932").length > PERSONAL_NAME_MAX_LENGTH) {
                                    String message = String.format(getString(R.string.H71), getString(R.string.F126));
                                    CommonUtils.hintPopup(PersonalGroupList.this, message);
                                    return;
                                }
                            } catch (UnsupportedEncodingException e) {
                                DebugUtil.printStackTrace(e);
                                return;
                            }

                            startAddPerson();
                        }
                    }
                }
            });
        } else {
            this.mTitleTextView.setText(R.string.T43);
        }

        // Both of these modes end in UpdateFileTask, so the OK button gets the F68 label instead
        // of the base label.
        if (this.mCanCreate || this.mFromFiles) {
            this.mOkButton.setText(R.string.F68);
        }
    }

    @Override
    public void confirm(Boolean result) {
        // On yes, the file is tagged with the matched person only, after unchecking the previously
        // checked row unless it is that same row. On no, or for an F131 name that no row has, focus
        // returns to the name field.
        if (result && this.mPosition >= 0) {
            if (this.mCanCreate) {
                if (this.mPosition != this.mSelected && this.mSelected >= 0) {
                    setItemChecked(this.mSelected, false);
                }
            }
            // Replaces any checked rows with just the matched id, so UpdateFileTask applies that
            // single person.
            this.mIdListSelected = new ArrayList<String>();
            this.mIdListSelected.add(this.mItems.get(this.mPosition).id);
            startUpdateFile();

        } else {
            this.mPersonNameText.requestFocus();
        }
    }

    /**
     * Collects the checked rows in list order. For example, checked rows A (id 3) and B (id 7)
     * give "A,B", "3,7" and [3, 7]. With nothing checked, all three stay empty.
     */
    protected void onOkButtonClick() {
        this.mNameListString = "";
        this.mIdListString = "";

        int i = 0;
        this.mIdListSelected = new ArrayList<String>();
        BasePersonList.PersonItem[] items = getCheckedItems();

        if (items != null) {
            for (BasePersonList.PersonItem item : items) {
                Log.w("PersonalGroupList", "item: " + item.id + " -> " + item.name);

                if (i == 0) {
                    this.mNameListString = item.name;
                    this.mIdListString = item.id;
                } else {
                    this.mNameListString = this.mNameListString + "," + item.name;
                    this.mIdListString = this.mIdListString + "," + item.id;
                }
                this.mIdListSelected.add(item.id);

                i++;
            }
        }

        Intent intent = getIntent();

        // update_person sends the first selected person to UpdatePersonTask; otherwise
        // processing() decides what happens next.
        if (intent.getBooleanExtra("update_person", false)) {
            startUpdatePerson();
        } else {
            processing();
        }
    }

    /**
     * Returns the selection as the result when creation is off or the call came from files. It
     * updates the file when creation is on or the call came from files. It finishes at once only
     * when both flags are off; in the other cases the update task finishes.
     */
    private void processing() {
        if (!this.mCanCreate || this.mFromFiles) {
            Intent intent = new Intent();

            intent.putExtra("person_list", this.mNameListString);
            intent.putExtra("selected_ids", this.mIdListString);

            setResult(RESULT_OK, intent);
        }
        if (this.mCanCreate || this.mFromFiles) {
            startUpdateFile();
        }
        if (!this.mCanCreate && !this.mFromFiles) {
            finish();
        }
    }

    /**
     * Builds one row per person and records each title in mNameList, then sorts the rows.
     */
    protected List<BasePersonList.PersonItem> createItemList(PersonList list) {
        ArrayList<BasePersonList.PersonItem> result = new ArrayList<BasePersonList.PersonItem>();
        mNameList = new ArrayList<String>();

        for (int i=0; i<list.getPersonList().size(); i++) {
            PersonList.Person person = list.getPersonList().get(i);
            mNameList.add(person.getTitle());
            result.add(createTagItem(person));
        }

        // An empty list shows the empty view that initViews hid.
        if (list.getPersonList().size() == 0) {
            this.mEmptyView.setVisibility(View.VISIBLE);
        }

        // Checked rows come first, then all rows sort by String.compareTo on the name. For
        // example, unchecked A and C with checked B give B, A, C.
        Collections.sort(result, new Comparator<BasePersonList.PersonItem>() {
            @Override
            public int compare(BasePersonList.PersonItem lhs, BasePersonList.PersonItem rhs) {
                return (lhs.isChecked == rhs.isChecked) ? lhs.name.compareTo(rhs.name) : ((lhs.isChecked)? -1: 1);
            }
        });

        return result;
    }

    /**
     * Only rows with a check box respond.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        BasePersonList.PersonItem item = this.mItems.get(position);

        if (item.isShowCheckBox) {
            // With overwrite_id set, the first tap that would uncheck the row for mIdList[0] asks
            // for confirmation first; once the user agrees, later taps toggle it freely.
            if (getIntent().getBooleanExtra("overwrite_id", false) && (this.mItems.get(position).id.equals(this.mIdList[0]) && getItemIsChecked(position)) && !this.mConfirmed) {
                CommonDialog.ConfirmWindow dialog = new CommonDialog.ConfirmWindow(this, getString(R.string.D45));

                dialog.setYesButtonLabel(getString(R.string.B97));
                dialog.setNoButtonLabel(getString(R.string.B98));
                dialog.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
                    @Override
                    public void confirm(Boolean result) {
                        if (result) {
                            // Recording the yes here stops the dialog from coming back when the
                            // row is tapped again.
                            PersonalGroupList.this.mConfirmed = result;
                            toggleItemChecked(position);
                        }
                    }
                });
                dialog.show();

            } else {
                // When creation is allowed the list is single-select: checking a new row unchecks
                // the one recorded in mSelected.
                if (this.mCanCreate) {
                    if (position != this.mSelected && this.mSelected >= 0) {
                        toggleItemChecked(this.mSelected);
                    }
                }
                toggleItemChecked(position);

                // mSelected follows the tapped row's new state, so unchecking it leaves no row
                // recorded.
                if (!getItemIsChecked(position)) {
                    this.mSelected = -1;
                } else {
                    this.mSelected = position;
                }
            }
        }
    }

    /**
     * Turns a person into a checkable row without an icon; loadItemIcon matches this by returning
     * null.
     */
    private BasePersonList.PersonItem createTagItem(PersonList.Person person) {
        BasePersonList.PersonItem item = new BasePersonList.PersonItem();

        item.fileId = person.getFileId();
        item.name = person.getTitle();
        item.id = person.getId();
        item.isShowCheckBox = true;
        item.hasIcon = false;

        // Pre-checks rows whose id is in mIdList and enables OK, so a pre-selected person can be
        // confirmed without any tap.
        if (this.mIdList != null && this.mIdList.length > 0) {
            if (Arrays.asList(this.mIdList).contains(person.getId())) {
                item.isChecked = true;
                updateOkButton(true);
            }
        }

        return item;
    }

    protected Object loadItemIcon(BasePersonList.PersonItem item) {
        return null;
    }

    /**
     * Cancels any add still running before starting a new one, so at most one AddPersonTask is
     * kept in mAddTask.
     */
    protected void startAddPerson() {
        if (this.mAddTask != null) {
            this.mAddTask.cancel(true);
            this.mAddTask = null;
        }

        this.mAddTask = new AddPersonTask();
        this.mAddTask.execute();
    }

    /**
     * Creates a person named mName linked to mFileId and mCoordinates, then logs the action and
     * closes the screen.
     */
    private class AddPersonTask extends AsyncTask<Void, Void, PersonInfo> {
        private CommonDialog.ProgressWindow mProgressWindow;
        private String mActDate;

        @Override
        protected void onPreExecute() {
            this.mProgressWindow = new CommonDialog.ProgressWindow(PersonalGroupList.this);
            this.mProgressWindow.show();

            // The action time is taken on the UI thread before the request, so the log records
            // when the action began.
            this.mActDate = ActionLogUtil.getActDate();
        }

        @Override
        protected PersonInfo doInBackground(Void... params) {
            PersonInfo result = null;

            // With no service the result stays null, and onPostExecute just finishes.
            if (getService() != null) {
                result = getService().getPersonTagManager()
                        .addPerson(mName, mFileId, mCoordinates);
            }

            return result;
        }

        /**
         * Routing cancellation through onPostExecute(null) dismisses the progress window and
         * finishes the screen.
         */
        @Override
        protected void onCancelled() {
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(PersonInfo result) {
            this.mProgressWindow.dismiss();

            if (result != null) {
                // Status 1 counts as success. On failure this method shows the error and sets
                // RESULT_CANCELED, but returns without calling finish().
                if (result.getStatus() != 1) {
                    CommonUtils.errorHandle(PersonalGroupList.this, result, true, PersonalGroupList.this.dismissListener);

                    Intent intent = new Intent();
                    PersonalGroupList.this.setResult(RESULT_CANCELED, intent);
                    return;
                } else {
                    // アクションログ送信処理
                    ActionLogData logData = new ActionLogData();
                    logData.setActDate(this.mActDate);
                    logData.setActId(23);
                    logData.setFileName(mFileName);
                    logData.setFileKind(ActionLogUtil.getFileKind(mFileName));
                    logData.setFilePersonLabel(result.getTitle());

                    ActionLogManager.getInstance().addActionLog(logData);
                    ActionLogManager.getInstance().sendActionLog();
                }
            }

            getPersonInfoResult(result);
        }
    }

    /**
     * Cancels any earlier person update before starting a new one.
     */
    protected void startUpdatePerson() {
        if (this.mUpdatePersonTask != null) {
            this.mUpdatePersonTask.cancel(true);
            this.mUpdatePersonTask = null;
        }

        this.mUpdatePersonTask = new UpdatePersonTask();
        this.mUpdatePersonTask.execute();
    }

    /**
     * Adds the current file and its coordinates to the comma-separated lists stored on the first
     * selected person, keeping at most ten entries when the list starts at ten.
     */
    private class UpdatePersonTask extends AsyncTask<Void, Void, PersonInfo> {
        private CommonDialog.ProgressWindow mProgressWindow;
        private String mActDate;

        @Override
        protected void onPreExecute() {
            this.mProgressWindow = new CommonDialog.ProgressWindow(PersonalGroupList.this);
            this.mProgressWindow.show();

            this.mActDate = ActionLogUtil.getActDate();
        }

        @Override
        protected PersonInfo doInBackground(Void... params) {
            PersonInfo result = null;

            if (getService() != null) {
                // Only the first selected id is used, even when several rows are checked.
                result = getService().getPersonTagManager().getPerson(PersonalGroupList.this.mIdListSelected.get(0));
                if (result.getStatus() == 1) {
                    String fileId = result.getFileId();
                    String coord = result.getCoord();

                    // Drop the oldest entry once ten are stored
                    if ((fileId.split(",")).length == 10) {
                        // The lazy pattern removes everything from the first digit through the
                        // first comma. For example, "11,12,...,20" becomes "12,...,20", and a
                        // coordinate list "1_2_3_4,5_6_7_8,..." loses "1_2_3_4,". The trim runs
                        // only at exactly ten entries, so the append below keeps the count at ten.
                        fileId = fileId.replaceFirst("\\d.*?,", "");
                        coord = coord.replaceFirst("\\d.*?,", "");
                    }

                    // An empty list gets no leading comma, so the new entry stands alone. Note
                    // that "".split(",") has length one, so the trim above does not fire.
                    if (fileId.trim().length() > 0) {
                        fileId = fileId + ",";
                        coord = coord + ",";
                    }

                    fileId = fileId + PersonalGroupList.this.mFileId;
                    coord = coord + PersonalGroupList.this.mCoordinates;
                    result = getService().getPersonTagManager().editPerson(result.getId(), result.getTitle(), fileId, coord);
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(PersonInfo result) {
            this.mProgressWindow.dismiss();

            if (result != null) {
                if (result.getStatus() != 1) {
                    // A failure that carries an error code or message is reported from the result
                    // itself; otherwise the explicit overload is called with the result's code,
                    // message and HTTP status.
                    if (result.getErrorCode().length() != 0 || result.getErrorMessage().length() != 0) {
                        CommonUtils.errorHandle(PersonalGroupList.this, result, true, PersonalGroupList.this.dismissListener);
                    } else {
                        CommonUtils.errorHandle(PersonalGroupList.this,
                                2, result.getErrorCode(), result.getErrorMessage(),
                                result.getHttpStatusCode(), 2, true,
                                PersonalGroupList.this.dismissListener, null, null);
                    }

                    Intent intent = new Intent();
                    PersonalGroupList.this.setResult(RESULT_CANCELED, intent);
                    return;
                } else {
                    // アクションログ送信処理
                    ActionLogData logData = new ActionLogData();
                    logData.setActDate(this.mActDate);
                    logData.setActId(23);
                    logData.setFileName(mFileName);
                    logData.setFileKind(ActionLogUtil.getFileKind(mFileName));
                    logData.setFilePersonLabel(result.getTitle());

                    ActionLogManager.getInstance().addActionLog(logData);
                    ActionLogManager.getInstance().sendActionLog();
                }
            }

            getPersonInfoResult(result);
        }
    }

    /**
     * The result is not inspected; every call closes the screen.
     */
    private void getPersonInfoResult(PersonInfo result){
        finish();
    }

    /**
     * Cancels any earlier file update before starting a new one.
     */
    protected void startUpdateFile() {
        if (this.mUpdateTask != null) {
            this.mUpdateTask.cancel(true);
            this.mUpdateTask = null;
        }

        this.mUpdateTask = new UpdateFileTask();
        this.mUpdateTask.execute();
    }

    /**
     * Rewrites the face-id list of each target file from mIdListSelected, keeping its name,
     * summary, tag ids and scene ids, then logs the action and closes the screen.
     */
    private class UpdateFileTask extends AsyncTask<Void, Void, FileInfo> {
        private CommonDialog.ProgressWindow mProgressWindow;
        private String mActDate;

        @Override
        protected void onPreExecute() {
            this.mProgressWindow = new CommonDialog.ProgressWindow(PersonalGroupList.this);
            this.mProgressWindow.show();

            this.mActDate = ActionLogUtil.getActDate();
        }

        @Override
        protected FileInfo doInBackground(Void... params) {
            ArrayList<String> faceIdList;
            FileInfo fileInfo;
            FileInfo result = null;

            if (getService() != null) {
                // mFileId may hold several comma-separated ids; each file is read and then
                // rewritten in turn.
                if (mFileId.contains(",")) {
                    String[] fileIds = mFileId.split(",");
                    for (String fileId: fileIds) {
                        fileInfo = getService().getFileManager().getFileInfo(fileId);

                        // Stops at the first failed lookup and reports it; files already rewritten
                        // keep their new face lists.
                        if (fileInfo.getStatus() != 1) {
                            result = fileInfo;
                            break;
                        }

                        // From the file screen, with overwrite absent or true, the file's faces
                        // become exactly the selected ids.
                        if (PersonalGroupList.this.mFromFiles && getIntent().getBooleanExtra("overwrite", true)) {
                            faceIdList = new ArrayList<>(PersonalGroupList.this.mIdListSelected);
                        } else {
                            faceIdList = new ArrayList<>(fileInfo.getFaceIdList());

                            // With overwrite_id set, the original person is removed from the file
                            // unless it is still selected.
                            if (getIntent().getBooleanExtra("overwrite_id", false)) {
                                if (!PersonalGroupList.this.mIdListSelected.contains(PersonalGroupList.this.mIdList[0])) {
                                    faceIdList.remove(PersonalGroupList.this.mIdList[0]);
                                }
                            }
                            faceIdList.addAll(PersonalGroupList.this.mIdListSelected);
                            // Merges and removes duplicates while keeping first-seen order. For
                            // example, existing [5, 8] with mIdList[0] = 8 unselected and
                            // selection [3, 5] gives [5], then [5, 3, 5], then [5, 3].
                            LinkedHashSet<String> hsl = new LinkedHashSet<>();
                            hsl.addAll(faceIdList);
                            faceIdList.clear();
                            faceIdList.addAll(hsl);
                        }

                        // The return value is not kept here, so after a full multi-file pass
                        // result stays null and onPostExecute finishes without an action log.
                        getService().getFileManager().changeFileInfo(fileId, fileInfo.getFileName(),
                                null, null, null, fileInfo.getSummary(), fileInfo.getTagIdList(),
                                fileInfo.getSceneIdList(), faceIdList);
                    }
                } else {
                    fileInfo = getService().getFileManager().getFileInfo(mFileId);
                    // Setting result first means a failed lookup is reported as-is when the
                    // rewrite is skipped.
                    result = fileInfo;
                    if (fileInfo.getStatus() == 1) {

                        if (PersonalGroupList.this.mFromFiles && getIntent().getBooleanExtra("overwrite", true)) {
                            faceIdList = new ArrayList<>(PersonalGroupList.this.mIdListSelected);
                        } else {
                            faceIdList = new ArrayList<>(fileInfo.getFaceIdList());

                            if (getIntent().getBooleanExtra("overwrite_id", false)) {
                                if (!PersonalGroupList.this.mIdListSelected.contains(PersonalGroupList.this.mIdList[0])) {
                                    faceIdList.remove(PersonalGroupList.this.mIdList[0]);
                                }
                            }
                            faceIdList.addAll(PersonalGroupList.this.mIdListSelected);
                            LinkedHashSet<String> hsl = new LinkedHashSet<>();
                            hsl.addAll(faceIdList);
                            faceIdList.clear();
                            faceIdList.addAll(hsl);
                        }

                        result = getService().getFileManager().changeFileInfo(mFileId, fileInfo.getFileName(), null, null, null,
                                fileInfo.getSummary(), fileInfo.getTagIdList(), fileInfo.getSceneIdList(), faceIdList);
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(FileInfo result) {
            mProgressWindow.dismiss();

            // A failure shows the error and sets RESULT_CANCELED but does not finish. Success logs
            // the action and finishes.
            if (result != null) {
                if (result.getStatus() != 1) {
                    CommonUtils.errorHandle(PersonalGroupList.this, result, true, PersonalGroupList.this.dismissListener);

                    Intent intent = new Intent();
                    PersonalGroupList.this.setResult(RESULT_CANCELED, intent);
                } else {
                    // アクションログ送信処理
                    ActionLogData logData = new ActionLogData();
                    logData.setActDate(this.mActDate);
                    logData.setActId(23);
                    logData.setFileName(mFileName);
                    logData.setFileKind(ActionLogUtil.getFileKind(mFileName));
                    // The person label is built from the face ids the server returned, not from
                    // the selection.
                    logData.setFilePersonLabel(ActionLogUtil.getFilePersonTag(result.getFaceIdList()));

                    ActionLogManager.getInstance().addActionLog(logData);
                    ActionLogManager.getInstance().sendActionLog();
                    finish();
                }

            } else {
                // A null result, from no service, cancellation or the multi-file path, closes the
                // screen with no log.
                finish();
            }
        }
    }
}
