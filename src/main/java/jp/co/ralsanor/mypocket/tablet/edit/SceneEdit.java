/*
 * Shows the scene IDs and names from two resource arrays as a checkbox list and returns the chosen
 * scene IDs to the caller. Scenes the caller passed in under "scene_id" start out checked. When no
 * "file_id" array was passed, OK returns the checked IDs at once. Otherwise UpdateFileInfoTask
 * writes the new scenes to each file through the bound MyPocketService and returns the IDs only
 * after that succeeds. The fixed IDs below make the person scenes exclusive of each other, and
 * they add PERSON_ZERO or PET_ZERO when no person or pet scene is chosen.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/* シーン編集画面 */
public class SceneEdit extends RootActivity {

    /**
     * Set and cleared only by the service connection callbacks, so it is null until binding
     * completes and after a disconnect.
     */
    private MyPocketService mService;
    private MyServiceConnection mServiceConnection;

    /* ファイル詳細のシーンを選択解除された時の警告flag */
    private boolean mWarnningDeselect;

    private SceneItemAdapter mAdapter = new SceneItemAdapter();
    private ListView mListView;
    /**
     * Filled on a background thread by InitSceneItemTask. The adapter reads it only after
     * onPostExecute calls notifyDataSetChanged.
     */
    private List<SceneItem> mSceneItemList = new ArrayList<SceneItem>();

    /**
     * The scene confirmed for removal through the warning dialog. Once mWarnningDeselect is false,
     * the merge in UpdateFileInfoTask leaves this ID out of each file's existing scenes.
     */
    private String removeSceneId;
    /**
     * Null when the caller passed no files. In that case OK skips the update and returns the
     * selection directly.
     */
    private String[] mFileIds;

    /* 固定シーン設定 */
    private final String[] PERSON_LIST = {"101", "102", "103"};
    /**
     * PERSON_ZERO and PET_ZERO are never checked by the user here. They are added by
     * checkSceneControl, or kept from a file by addSceneIdsControl, when no person or pet scene is
     * selected.
     */
    private final String PERSON_ZERO = "100";
    private final String PET_ZERO = "200";
    private final String PET_ID = "201";

    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MyPocketBinder, so the bound service must return that type.
            onPocketMovieServiceConnected(((MyPocketService.MyPocketBinder) service).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onPocketMovieServiceDisconnected();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_edit,
                R.id.framelayout_header);

        mWarnningDeselect = getIntent().getBooleanExtra("sceneedit_warn_deselect", false);
        mFileIds = getIntent().getStringArrayExtra("file_id");

        findViewById(R.id.button_ok).setOnClickListener(mOnClickListener);
        findViewById(R.id.button_cancel).setOnClickListener(mOnClickListener);

        mAdapter = new SceneItemAdapter();
        mListView = (ListView) findViewById(R.id.listview_scene);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setAdapter(mAdapter);

        new InitSceneItemTask().execute();

        mServiceConnection = new MyServiceConnection();
        bindService(new Intent(this, MyPocketService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinds whenever the bind was requested in onCreate.
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }

        super.onDestroy();
    }

    protected void onPocketMovieServiceConnected(MyPocketService service) {
        mService = service;
    }

    protected void onPocketMovieServiceDisconnected() {
        mService = null;
    }

    /**
     * The checked IDs are collected in list order and then passed through checkSceneControl. For
     * example, checked {101, 7} returns {101, 7, 200}.
     */
    private void finishWithResultOK() {
        List<String> sceneIds = new ArrayList<String>();
        for (SceneItem item : mSceneItemList) {
            if (item.checked) {
                sceneIds.add(item.sceneId);
            }
        }
        // 人シーン・ペットシーンの強制指定
        sceneIds = checkSceneControl(sceneIds);

        Intent intent = new Intent();
        intent.putExtra("scene_id", sceneIds.toArray(new String[0]));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * initChecked records whether the scene was among the caller's initial IDs. checked is the
     * current state. Together they identify scenes the user deselected.
     */
    private static class SceneItem {
        String sceneId;
        String sceneName;
        boolean checked;
        boolean initChecked;
    }

    private class InitSceneItemTask extends AsyncTask<Void, Void, Void> {
        private List<String> initSceneList = new ArrayList<String>();
        private List<String> sceneIdList;
        private List<String> sceneNameList;

        @Override
        protected void onPreExecute() {
            // A missing "scene_id" extra leaves the list empty, so every item starts unchecked.
            String[] initSceneIds = getIntent().getStringArrayExtra("scene_id");
            if (initSceneIds != null) {
                initSceneList = Arrays.asList(initSceneIds);
            }
            // The ID and name arrays are read by the same index, so the name array must have at
            // least as many entries as the ID array.
            sceneIdList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.scene_edit_list_id)));
            sceneNameList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.scene_edit_list_name)));
        }

        @Override
        protected Void doInBackground(Void... params) {
            int sceneIdSize = sceneIdList.size();
            for (int i = 0; i < sceneIdSize; i++) {
                SceneItem item = new SceneItem();
                item.sceneId = sceneIdList.get(i);
                item.sceneName = sceneNameList.get(i);
                item.checked = false;
                item.initChecked = false;

                // Compares every initial ID, so duplicates in the extra have no further effect.
                for (String initScene : initSceneList) {
                    if (initScene.equals(item.sceneId)) {
                        item.checked = true;
                        item.initChecked = true;
                    }
                }
                mSceneItemList.add(item);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            findViewById(R.id.progressbar_scene).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }

    }

    /* ファイル情報更新タスク */
    private class UpdateFileInfoTask extends
            AsyncTask<Void, Void, Result> {
        /**
         * These lists are built on the UI thread in onPreExecute and only read by doInBackground.
         */
        private CommonDialog.ProgressWindow mProgressWindow;
        private List<String> checkedSceneIds = new ArrayList<String>();
        private List<String> deselectedSceneIds = new ArrayList<String>();
        private boolean isPersonExist = false;
        private boolean isPetExist = false;
        /**
         * Rebuilt for each file in the loop; addSceneIdsControl appends to it, so it must only be
         * called inside that loop.
         */
        private List<String> sceneIds;

        @Override
        protected void onPreExecute() {
            for (SceneItem item : mSceneItemList) {
                if (item.checked) {
                    checkedSceneIds.add(item.sceneId);
                } else if (item.initChecked) {
                    deselectedSceneIds.add(item.sceneId);
                }
            }

            isPersonExist = isExistPerson(checkedSceneIds);
            isPetExist = isExistPet(checkedSceneIds);

            mProgressWindow = new CommonDialog.ProgressWindow(SceneEdit.this);
            mProgressWindow.show();
        }

        @Override
        protected Result doInBackground(Void... params) {
            Result result2 = null;
            Result errorResult = null;
            int numSuccess = 0;

            // An empty mFileIds array skips the loop. numSuccess stays 0 and errorResult null, so
            // null is returned and the screen finishes with OK.
            for (String fileId : mFileIds) {
                sceneIds = new ArrayList<String>();
                sceneIds.addAll(checkedSceneIds);

                FileInfo fileInfo = mService
                        .getFileManager()
                        .getFileInfo(fileId);

                // A status of 1 is treated as success here and for changeFileInfo. Any other
                // status goes through isIgnorableError.
                if (fileInfo.getStatus() == 1) {
                    String fileName = fileInfo.getFileName();
                    String summary = fileInfo.getSummary();
                    List<String> tagIds = fileInfo.getTagIdList();

                    /* ファイル詳細で選択されていたシーンを追加 */
                    for (String sceneId : fileInfo.getSceneIdList()) {
                        // Scenes checked on entry and unchecked since are skipped, so the removal
                        // reaches the server. Every other scene already on the file is offered
                        // for merging.
                        if (deselectedSceneIds.contains(sceneId)) {
                            continue;
                        }
                        if (mWarnningDeselect) {
                            addSceneIdsControl(sceneId);
                        } else if (!mWarnningDeselect && !sceneId.equals(removeSceneId)) {
                            addSceneIdsControl(sceneId);
                        }
                    }

                    result2 = mService
                            .getFileManager()
                            .changeFileInfo(fileId, fileName, null, null, null,
                                    summary, tagIds, sceneIds, fileInfo.getFaceIdList());
                    // An ignorable failure keeps only the first such result and moves on to the
                    // next file. Any other failure stops the loop and is returned at once.
                    // setAllFeedsExpired is called on every exit path.
                    if (result2.getStatus() != 1) {
                        if (isIgnorableError(result2)) {
                            if (errorResult == null) {
                                errorResult = result2;
                            }
                        } else {
                            mService.setAllFeedsExpired();
                            return result2;
                        }
                    } else {
                        numSuccess++;
                    }
                } else {
                    if (isIgnorableError(fileInfo)) {
                        if (errorResult == null) {
                            errorResult = fileInfo;
                        }
                    } else {
                        mService.setAllFeedsExpired();
                        return fileInfo;
                    }
                }
            }

            mService.setAllFeedsExpired();
            // A single successful file is enough to return null and finish OK, even if other files
            // failed in an ignorable way.
            return (numSuccess >= 1) ? null : errorResult;
        }

        /**
         * Decides whether a scene already stored on the file is kept. A stored person or pet scene
         * is dropped when the user checked one of that kind. PERSON_ZERO or PET_ZERO is kept only
         * when nothing of that kind is checked. Any other ID is kept. Example: checked {101}, file
         * {102, 100, 5} gives {101, 5}.
         */
        private void addSceneIdsControl(String sceneId) {
            boolean isAdd = false;

            if (isCheckedPerson(sceneId)) {
                if (!isPersonExist) {
                    isAdd = true;
                }
            } else if (isCheckedPet(sceneId)) {
                if (!isPetExist) {
                    isAdd = true;
                }
            } else if (PERSON_ZERO.equals(sceneId) && !isPersonExist) {
                isAdd = true;
            } else if (PET_ZERO.equals(sceneId) && !isPetExist) {
                isAdd = true;
            } else {
                // This branch is reached by PERSON_ZERO or PET_ZERO only when a matching scene is
                // checked, so this test drops them.
                if (!PERSON_ZERO.equals(sceneId) && !PET_ZERO.equals(sceneId)) {
                    isAdd = true;
                }
            }

            // Skips IDs already present, so checked scenes also stored on the file are not
            // duplicated.
            if (isAdd && !sceneIds.contains(sceneId)) {
                sceneIds.add(sceneId);
            }
        }

        /**
         * Only status 3 with HTTP 400 and an error code outside the three listed counts as
         * ignorable. getErrorCode must be non-null in that case.
         */
        private boolean isIgnorableError(Result result) {
            if (result.getStatus() == 3) {
                if (result.getHttpStatusCode() == 400) {
                    if (!result.getErrorCode().equals("ATOM0003E")
                            && !result.getErrorCode().equals("ATOM0030E")
                            && !result.getErrorCode().equals("ATOM0052E")) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (mProgressWindow.isShowing()) {
                mProgressWindow.dismiss();
            }

            // Null means at least one file was updated, or that there were no files. The returned
            // selection is rebuilt from the current checks.
            if (result == null) {
                finishWithResultOK();
            } else {
                CommonUtils.errorHandle(SceneEdit.this, result,
                        true);
            }
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final SceneItem item = mSceneItemList.get(position);
            // Only an item that started checked and is still checked asks before being unchecked.
            // The confirmed path does not run personControl.
            if (mWarnningDeselect && item.initChecked && item.checked) {
                final CommonDialog.ConfirmWindow confirm = new CommonDialog.ConfirmWindow(SceneEdit.this, getString(R.string.D401));
                confirm.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
                    @Override
                    public void confirm(Boolean result) {
                        if (result) {
                            mWarnningDeselect = false;
                            item.checked = false;
                            removeSceneId = item.sceneId;
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
                confirm.show();
            } else {
                // 人チェック時の人物制御処理
                if (isCheckedPerson(item.sceneId)) {
                    personControl(item.sceneId);
                }

                // 選択状態の反転
                item.checked = !item.checked;
                mAdapter.notifyDataSetChanged();
            }
        }

        /* 人チェック時の制御処理 */
        private void personControl(String checkedId) {
            List<String> personList = new ArrayList<String>(Arrays.asList(PERSON_LIST));
            if (personList.indexOf(checkedId) != -1) {
                personList.remove(checkedId);
                for (String personId : personList) {
                    for (SceneItem item : mSceneItemList) {
                        if (personId.equals(item.sceneId)) {
                            item.checked = false;
                        }
                    }
                }
            }
        }
    };

    private class SceneItemAdapter extends BaseAdapter {
        /**
         * Stays 0 until notifyDataSetChanged copies the list size. This keeps the ListView from
         * showing items while the background task is still adding them.
         */
        private int count = 0;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return mSceneItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            count = mSceneItemList.size();
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            SceneListItemView sceneView;
            // Reuses a recycled row when it is a SceneListItemView. Otherwise a new row is
            // inflated.
            if (view instanceof SceneListItemView) {
                sceneView = (SceneListItemView) view;
            } else {
                sceneView = new SceneListItemView(parent.getContext());
            }

            SceneItem item = mSceneItemList.get(position);
            sceneView.setText(item.sceneName);
            sceneView.setCheced(item.checked);
            return sceneView;
        }
    }

    private class SceneListItemView extends LinearLayout {
        private TextView textView;
        private CheckBox checkBox;

        public SceneListItemView(Context context) {
            super(context);
            // Inflates the row layout into this LinearLayout, which becomes the layout's parent.
            getLayoutInflater().inflate(R.layout.scene_edit_item, this);
            textView = (TextView) findViewById(R.id.textview_scene_name);
            checkBox = (CheckBox) findViewById(R.id.checkbox_scene);
        }

        public void setText(String text) {
            textView.setText(text);
        }

        public void setCheced(boolean checked) {
            checkBox.setChecked(checked);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_ok:
                    // With files to update but no bound service yet, the click does nothing and
                    // the screen stays open.
                    if (mFileIds != null) {
                        if (mService != null) {
                            new UpdateFileInfoTask().execute();
                        }
                    } else {
                        finishWithResultOK();
                    }
                    break;

                case R.id.button_cancel:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    };

    /* 人チェックがついているか1件チェック */
    private boolean isCheckedPerson(String checkedId) {
        // True only for the three IDs in PERSON_LIST.
        boolean check = false;
        for (String id : PERSON_LIST) {
            if (id.equals(checkedId)) {
                check = true;
                break;
            }
        }

        return check;
    }

    /* 人チェックがついているか複数チェック */
    private boolean isExistPerson(List<String> list) {
        // True when any person ID appears in the list. PERSON_ZERO does not count.
        boolean check = false;
        for (String person : PERSON_LIST) {
            if (list.contains(person)) {
                check = true;
                break;
            }
        }

        return check;
    }

    /* ペットチェックがついているか1件チェック */
    private boolean isCheckedPet(String checkedId) {
        // True only for PET_ID. PET_ZERO does not count as a pet.
        return PET_ID.equals(checkedId) ? true : false;
    }

    /* ペットチェックがついているか複数チェック */
    private boolean isExistPet(List<String> list) {
        boolean check = false;
        for (String scene : list) {
            if (PET_ID.equals(scene)) {
                check = true;
                break;
            }
        }

        return check;
    }

    /* シーンの強制制御処理 */
    private List<String> checkSceneControl(List<String> sceneList) {
        // Works on a copy, so the caller's list is left unchanged. PERSON_ZERO or PET_ZERO is
        // appended only when neither a real scene of that kind nor the zero ID is present.
        // Example: {5} becomes {5, 100, 200} and {101, 201} stays as it is.
        List<String> resultList = new ArrayList<String>();
        resultList.addAll(sceneList);

        if (!isExistPerson(sceneList) && !sceneList.contains(PERSON_ZERO)) {
            resultList.add(PERSON_ZERO);
        }

        if (!isExistPet(sceneList) && !sceneList.contains(PET_ZERO)) {
            resultList.add(PET_ZERO);
        }

        return resultList;
    }

}
