/*
 * Edits a group's name in a single-line field filled from the group_name extra. The name is
 * limited to 256 characters by a LengthFilter and to 256 bytes by the base OK check. setInputData
 * starts a GroupUpdateTask carrying only the name, and updateGroup forwards that name to
 * changeGroup. notifyUpdateGroupSuccess finishes the screen on a non-null result.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.os.Bundle;
import android.text.InputFilter;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;

/**
 * 共有フォルダグループ名称変更画面
 */
public class ShareDiskGroupEditName extends ShareDiskGroupEditText {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String groupName = getIntent().getStringExtra("group_name");
        this.setTitle(getString(R.string.T303));
        this.setLineNums(1);
        this.setSingleLine();
        // The base OK handler compares this limit with the MS932 byte count, while the
        // LengthFilter below counts characters. So 200 double-byte characters pass the filter but
        // make 400 bytes, and pressing OK shows the H301 hint instead of saving.
        this.setMaxLength(256);
        this.setAlertWordId(R.string.H301);
        // A missing extra is shown as an empty field rather than passed on as null.
        this.setText(groupName != null ? groupName : "");

        InputFilter inputFilter1 = new InputFilter.LengthFilter(256);
        InputFilter inputFilter2 = new CommonFilters.CommentCreateInputFilter();
        final InputFilter[] filters = {
                inputFilter1,
                inputFilter2
        };
        this.setInputFilter(filters);
    }

    @Override
    protected void setInputData(String value) {
        if (null != mService) {
            mTask = new GroupUpdateTask(this.mGroupId, value, null, -1L, -1);
            mTask.execute();
        }
    }

    @Override
    protected void startInitialTask() {

    }

    @Override
    protected void stopInitialTask() {

    }

    @Override
    protected jp.co.ralsanor.mypocket.tablet.lib.Result updateGroup(String groupId, String groupName,
                                 String groupSummary, long availableCapacity, int publication) {
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;
        if (null != mService) {
            // The groupId argument is not read; mGroupId is used instead. Capacity -1L and
            // publication -1 match what the other screens pass for fields they leave unchanged.
            result = mService.getDiskShareManager().changeGroup(mGroupId, groupName, null,
                    -1L, -1);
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
    protected void onStartTask() {

    }

    @Override
    protected void onEndTask(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
        mTask = null;
    }
}
