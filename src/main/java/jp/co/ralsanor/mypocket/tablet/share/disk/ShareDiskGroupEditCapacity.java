/*
 * Edits a share-disk group's capacity as a whole number. onCreate reads total storage, free
 * storage and current capacity from the intent. It shows the capacity, limits input to 1 through
 * the free size and fills the usage bar. Pressing OK hands the typed text to setInputData, which
 * parses it and starts a GroupUpdateTask that carries only the capacity. updateGroup sends the
 * change to the disk share manager, and notifyUpdateGroupSuccess closes the screen once a non-null
 * result comes back.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;

/**
 * 共有フォルダグループ容量変更画面
 */
public class ShareDiskGroupEditCapacity extends ShareDiskGroupEditNumber {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each value stays -1 when there is no intent or an extra is missing. With totalSize at
        // -1, the later setCurrentStatus call changes nothing because it needs a positive total.
        long totalSize = -1L;
        long freeSize = -1L;
        long capacity = -1L;

        final Intent intent = getIntent();
        if (null != intent) {
            totalSize = intent.getLongExtra("total_strage", -1L);
            freeSize = intent.getLongExtra("free_strage", -1L);
            capacity = intent.getLongExtra("group_capacity", -1L);
        }

        this.setTitle(getString(R.string.F312));
        this.setLineNums(1);
        this.setSingleLine();
        // This runs before setRange, so the first value is clamped only against the default full
        // long range and not against 1 through the free size.
        this.setText(toMB(capacity) + "");
        this.showRangeSupport(true);
        this.setRange(1, toMB(freeSize));
        // Used space is total minus free: a total of 1000 with 400 free shows 600 of 1000 and a
        // 60% bar.
        this.setCurrentStatus(totalSize - freeSize, totalSize);
        InputFilter capacityInputFilter = new CommonFilters.NumberInputFilter();
        final InputFilter[] filters = {
                capacityInputFilter
        };
        this.setInputFilter(filters);

        // 容量[追加][変更]制限ワード文言設定
        this.setMaxOverHint(String.format(getString(R.string.H303), toMB(freeSize)));
        this.setMinOverHint(getString(R.string.H304));
    }

    @Override
    protected jp.co.ralsanor.mypocket.tablet.lib.Result updateGroup(String groupId, String groupName,
                                 String groupSummary, long availableCapacity, int publication) {
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;
        // Only mGroupId and availableCapacity are read. Name and summary go as null and
        // publication as -1, the same values the other edit screens pass for fields they leave
        // alone.
        if (null != mService) {
            result = mService.getDiskShareManager().changeGroup(mGroupId, null, null,
                    availableCapacity, -1);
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
    protected void setInputData(String value) {
        if (null != mService) {
            long capacity;
            try {
                capacity = Long.parseLong(value);
            } catch (NumberFormatException e) {

                // Text that is not a valid long is dropped silently: no task starts and no message
                // is shown.
                return;
            }
            mTask = new GroupUpdateTask(this.mGroupId, null, null, capacity, -1);
            mTask.execute();
        }
    }
}
