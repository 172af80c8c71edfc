/*
 * Backs activities that list a group's members. It reads the group id, name and member count from
 * the launching intent, loads the list in a background task and maps each member's status code to
 * an icon. startInitialTask starts a GetMemberListTask only when mTask is empty, and
 * stopInitialTask cancels it. The task shows the progress bar and calls receiveList, then on the
 * handler either fills or refreshes the adapter or shows the empty view. Subclasses supply the
 * concrete adapter through getListAdapter.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.share.ShareSelectList;

public abstract class ShareMemberList extends ShareSelectList {
  /**
   * Shared by every instance and filled once by the static block. Status codes 4 to 8 have no
   * entry.
   */
  private static Map<Integer, Integer> sMemberStatusMap = new HashMap<Integer, Integer>();

  static {
    sMemberStatusMap.put(0, R.drawable.ic_member_unshare);
    sMemberStatusMap.put(1, R.drawable.ic_member_waiting);
    sMemberStatusMap.put(2, R.drawable.ic_member_expired);
    sMemberStatusMap.put(3, R.drawable.ic_member_registered);
    sMemberStatusMap.put(9, R.drawable.ic_member_canceled);
  }

  protected String mGroupId;
  protected String mGroupName;
  protected int mMemberCount;

  private ShareSelectList.GetListTask mTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    mGroupId = intent.getStringExtra("group_id");
    mGroupName = intent.getStringExtra("group_name");
    // A missing member_count becomes 0, while a missing group_id or group_name leaves the field
    // null.
    mMemberCount = intent.getIntExtra("member_count", 0);
  }

  @Override
  protected void startInitialTask() {
    // Stops repeated calls from starting a second load while one is still pending. onPostExecute
    // clears mTask, so a later call can load again.
    if (mTask == null) {
      mTask = new GetMemberListTask();
      mTask.execute();
    }
  }

  @Override
  protected void stopInitialTask() {
    if (mTask != null) {
      // cancel(true) may interrupt the background thread and leads to onCancelled, which finishes
      // the cleanup.
      mTask.cancel(true);
      mTask = null;
    }
  }

  protected abstract Adapter getListAdapter(List<ShareListItem> items);

  protected abstract class Adapter extends ShareSelectList.ShareAdapter {
    protected LayoutInflater mInflater;

    public Adapter(List<ShareListItem> items) {
      super(items);
      // Uses the enclosing activity's getSystemService, which is why Adapter is an inner class
      // tied to an activity instance.
      mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
  }

  protected class ShareMemberListItem extends ShareSelectList.ShareListItem {
    private String mId;
    private String mMail;
    private String mSubInfo;

    public ShareMemberListItem(String id, int status, String name, String mail, String subInfo) {
      // unknown statuses fall back to the "unshare" icon
      super((sMemberStatusMap.get(status) == null ? sMemberStatusMap.get(0) : sMemberStatusMap
          .get(status)), name);
      mId = id;
      mMail = mail;
      mSubInfo = subInfo;
    }

    @Override
    public String getSubInfo() {
      return mSubInfo;
    }

    @Override
    public String getId() {
      return mId;
    }

    public String getMail() {
      return mMail;
    }
  }

  private class GetMemberListTask extends ShareSelectList.GetListTask {
    private boolean mCanceled;

    /**
     * This runs off the UI thread, so the progress bar change is posted to mHandler instead of
     * being made directly.
     */
    @Override
    protected Result doInBackground(Void... params) {
      // ここでProgressBarを表示
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mProgressBar.setVisibility(View.VISIBLE);
        }
      });

      Result result = receiveList();

      return result;
    }

    @Override
    protected void onCancelled() {
      // onPostExecute is called by hand, unless a newer load is already stored, so cancelling also
      // clears mTask and hides the progress bar. mCanceled is set first, so the posted runnable
      // stops before touching the list.
      mCanceled = true;
      // 後処理を呼ぶ
      if (mTask == null || mTask == this) {
        onPostExecute(null);
      }
    }

    @Override
    protected void onPostExecute(final Result result) {
      // Cleared before the result is handled, so startInitialTask can start a fresh load even
      // after an error.
      mTask = null;

      // A null result (cancel) and status 1 take the list path, and any other status goes to
      // errorHandle. For example, status 1 with three items shows the list, while status 1 with
      // zero items shows mNoListItemView.
      if (result == null || result.getStatus() == 1) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mProgressBar.setVisibility(View.GONE);

            if (mCanceled) {
              return;
            }

            List<ShareListItem> items = getList(result);

            if (result != null && items != null && items.size() != 0) {
              mNoListItemView.setVisibility(View.GONE);
              mListView.setVisibility(View.VISIBLE);

              // Only the first successful load creates and attaches the adapter and click
              // listener. Later loads only replace the items.
              if (mAdapter == null) {
                mAdapter = getListAdapter(items);
                mListView.setAdapter(mAdapter);
                if (mItemClickListener != null) {
                  mListView.setOnItemClickListener(mItemClickListener);
                }
              } else {
                mAdapter.updateListItem(items);
              }
            } else {
              mNoListItemView.setVisibility(View.VISIBLE);
              mListView.setVisibility(View.GONE);
            }
            // Runs after either branch, so it sees the list state just set.
            manageOkButton();
          }
        });
      } else {
        // On error only the progress bar is hidden, and the list and empty views keep their
        // previous state.
        CommonUtils.errorHandle(ShareMemberList.this, result, false);
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mProgressBar.setVisibility(View.GONE);
          }
        });
      }
    }
  }
}
