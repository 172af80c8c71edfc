/*
 * Edits whether a group is public by letting the user pick one of two items. onCreate supplies the
 * item list. setInputData turns the picked index into a publication code and starts a
 * GroupUpdateTask, and updateGroup forwards that code to changeGroup. notifyUpdateGroupSuccess
 * closes the screen on a non-null result.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;

/**
 * 共有フォルダグループ公開範囲変更画面
 */
public class ShareDiskGroupEditPublic extends ShareDiskGroupSelectItem {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of adding sets the indexes that setInputData maps: the first item is index 0
        // and the second is index 1.
        List<String> valueList = new ArrayList<>();
        valueList.add(getString(R.string.F316));
        valueList.add(getString(R.string.F317));

        setValueList(valueList);
    }

    @Override
    protected jp.co.ralsanor.mypocket.tablet.lib.Result updateGroup(String groupId, String groupName,
                                 String groupSummary, long availableCapacity, int publication) {
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;
        // Only publication carries a value. Name and summary go as null and capacity as -1L, as
        // the other screens send for fields they leave unchanged.
        if (null != mService) {
            result = mService.getDiskShareManager().changeGroup(mGroupId, null, null,
                    -1L, publication);
        }
        return result;
    }

    @Override
    protected void notifyUpdateGroupSuccess(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
        if (null != result) {
            finish();
        }
    }

    @Override
    protected void startInitialTask() {

    }

    @Override
    protected void stopInitialTask() {

    }

    @Override
    protected void onStartTask() {

    }

    @Override
    protected void onEndTask(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
        mTask = null;
    }

    @Override
    protected void setInputData(int selectedItem) {
        if (null != mService) {
            int publicationType;
            // Index 0 maps to code 1 and index 1 to code 2. Any other index falls back to 1.
            switch (selectedItem) {
                // 公開
                case 0 :
                    publicationType = 1;
                    break;
                // 非公開
                case 1 :
                    publicationType = 2;
                    break;

                default:
                    publicationType = 1;
            }
            mTask = new GroupUpdateTask(this.mGroupId, null, null,
                    -1L, publicationType);
            mTask.execute();
        }
    }
}
