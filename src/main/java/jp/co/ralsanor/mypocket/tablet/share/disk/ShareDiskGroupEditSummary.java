/*
 * Edits a group's summary in a three-line field filled from the group_summary extra. On OK, the
 * base class checks the text against the 500-byte limit, and then setInputData starts a
 * GroupUpdateTask with only the summary. updateGroup forwards it to changeGroup, and
 * notifyUpdateGroupSuccess finishes the screen on a non-null result.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.os.Bundle;
import android.text.InputFilter;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;

/**
 * 共有フォルダグループ概要説明変更画面
 */
public class ShareDiskGroupEditSummary extends ShareDiskGroupEditText {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String groupName
                = getIntent().getStringExtra("group_summary");
        this.setTitle(getString(R.string.T304));
        // The limit is checked in MS932 bytes, while the LengthFilter below counts characters. So
        // 300 double-byte characters pass the filter but make 600 bytes and bring up the H302
        // hint.
        this.setMaxLength(500);
        this.setAlertWordId(R.string.H302);
        this.setText(groupName != null ? groupName : "");
        // With more than one line, setLineNums also aligns the text to the top. Unlike the name
        // screen, setSingleLine is not called here.
        this.setLineNums(3);
        InputFilter inputFilter1 = new InputFilter.LengthFilter(500);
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
            mTask = new GroupUpdateTask(this.mGroupId, null, value, -1L, -1);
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
        // Only the summary carries a value; the name goes as null, capacity as -1L and publication
        // as -1.
        if (null != mService) {
            result = mService.getDiskShareManager().changeGroup(mGroupId, null, groupSummary,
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
