/*
 * Adds members to a disk-share group. It reuses the generic member-add screen with one input cell
 * at the start, no address book and an 80-character name limit. addMember keeps only filled-in
 * cells and sends them in batches of MAX_ADD_MEMBER_LENGTH, which is one. Each member the server
 * reports back is recorded in mSuccessMembers, which getSuccessMembers returns. When the failure
 * dialog is dismissed, onFailureDialogDismiss removes the cells of members that succeeded and
 * shows the failure notice, so only the failed entries remain.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareEntry;
import jp.co.ralsanor.mypocket.tablet.share.ShareDialog;
import jp.co.ralsanor.mypocket.tablet.share.ShareMemberAddList;

/**
 * メンバーシェア共有メンバー追加画面.
 */
public class ShareDiskMemberAddList extends ShareMemberAddList {
    /** 1度に追加できるメンバーの数. */
    private static final int MAX_ADD_MEMBER_LENGTH = 1;

    /** お客様名の最大入力値. */
    private static final int CUSTOMER_NAME_MAX_LENGTH = 80;

    /** 追加可能なメンバー数を超えないようにリクエストを分けた場合に成功したメンバー. */
    private List<ShareDialog.Member> mSuccessMembers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ソフトキーボードのUI制御
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // タイトルを設定します
        setTitle(getString(R.string.T308));
        // カスタマーネーム項目の見出しと最大入力数の変更
        setCustomerCaption(getString(R.string.F395));
        // Limits the name field to 80 characters.
        setCustomerNameMaxLength(CUSTOMER_NAME_MAX_LENGTH);
        // アドレス帳選択の非表示
        useAddressBook(false);
        // 保存ボタンの文言
        setSaveButtonCaption(getString(R.string.B319));
        // 情報表示領域を非表示
        View layout = findViewById(R.id.linearlayout_sharemember_info_view);
        // The info area stays hidden until onFailureDialogDismiss shows it.
        layout.setVisibility(View.GONE);
        // 最初から1個表示
        addNewCell();
    }

    /**
     * This screen loads nothing at start, so there is no initial task to run or stop.
     */
    @Override
    protected void startInitialTask() {
        // 処理なし.
    }

    @Override
    protected void stopInitialTask() {
        // 処理なし.
    }

    @Override
    protected int getMemberCellLayoutId() {
        return R.layout.share_disk_member_add_listitem;
    }

    @Override
    public jp.co.ralsanor.mypocket.tablet.lib.Result addMember(List<MemberCell> members) {
        // Without a service or cell list, no request is made and null is returned.
        if ((mService == null) || (members == null)) {
            return null;
        } else {
            // Reset on every call so successes from an earlier attempt are not counted again;
            // restFailureMembers reads this list later.
            mSuccessMembers = new ArrayList<ShareDialog.Member>();
            // 入力済みのメンバーのみ抽出する
            List<MemberCell> list = new ArrayList<MemberCell>();
            for (MemberCell member : members) {
                if (member != null && !member.isBlank()) {
                    list.add(member);
                }
            }

            int index = 0;
            int length = list.size();
            while (index < length) {
                // Batch size is the smaller of the remaining count and the limit; with three
                // filled cells and a limit of 1, this makes three requests of one member each.
                int targetLength = Math.min(length - index, MAX_ADD_MEMBER_LENGTH);
                int j = 0;
                String[] addresses = new String[targetLength];
                String[] names = new String[targetLength];
                while (j < targetLength) {
                    // index advances inside the inner loop, which is what ends the outer loop once
                    // every cell has been sent.
                    MemberCell member = list.get(index++);
                    if (member != null) {
                        addresses[j] = member.getAddress();
                        names[j] = member.getName();
                    }
                    j++;
                }

                jp.co.ralsanor.mypocket.tablet.lib.Result result = mService.getDiskShareManager().addGroupMember(mGroupId, 1,
                        addresses, names);
                if (result != null && result.getStatus() == 1) {
                    DiskShareEntry entry = (DiskShareEntry) result;
                    // The server returns addresses comma-joined and nicknames as a list; the k-th
                    // address is paired with the k-th nickname.
                    String[] address = entry.getMemberData().split(",");
                    String[] name = entry.getMemberInviteNicknameList().toArray(new String[0]);
                    int k = 0;
                    // If there are fewer nicknames than addresses, the index error ends the loop,
                    // and the members recorded before it are kept.
                    try {
                        while (k < address.length) {
                            // IDを取得.
                            long id = getMemberId(name[k], address[k]);
                            mSuccessMembers.add(new ShareDialog.Member(id + "", name[k], address[k]));
                            k++;
                        }
                    } catch (Exception e) {
                        // 名前を取得できない場合は以降を無視する
                    }
                }
            }
            // Outcomes are reported through mSuccessMembers and getSuccessMembers, not through the
            // return value.
            return null;
        }
    }

    @Override
    public List<ShareDialog.Member> getSuccessMembers(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
        return mSuccessMembers;
    }

    @Override
    public void onFailureDialogDismiss() {
        // Successful cells are removed first, and then the info area and failure notice are shown
        // above the remaining failed cells.
        restFailureMembers();
        View layout = findViewById(R.id.linearlayout_sharemember_info_view);
        // 情報表示領域を表示
        layout.setVisibility(View.VISIBLE);
        // 失敗時通知の表示
        findViewById(R.id.linearlayout_sharemember_failure_notification).setVisibility(View.VISIBLE);
    }

    /**
     * 追加失敗したメンバー以外を非表示にします.
     * <p>
     * 追加に成功したメンバーの入力行を削除し、失敗したメンバーのみ残す.<br>
     * </p>
     */
    private void restFailureMembers() {
        if (mSuccessMembers != null) {
            List<Long> deleteID = new ArrayList<Long>();
            for (ShareDialog.Member member : mSuccessMembers) {
                if (member != null) {
                    try {
                        String tmpID = member.getId();
                        // An ID that does not parse is skipped, so its cell is not removed.
                        long id = Long.parseLong(tmpID);
                        deleteID.add(id);
                    } catch (NumberFormatException e) {
                        // ID加算なし
                    }
                }
            }
            // Removes the cells whose IDs were collected; the true flag is passed as is.
            removeCells(deleteID.toArray(new Long[0]), true);
        }
    }
}
