/*
 * Runs a screen where the user enters rows of name and contact address, then hands them to a
 * subclass to register in the background. Each row is a MemberCell kept in mMemberList and shown
 * as a view under mListParent. Rows come from the add button, from address-book picks returned to
 * onActivityResult, or from subclass calls to addNewCell, and are dropped one at a time or in bulk
 * by id. Saving checks each name's byte length, then runs MemberAddTask, which calls addMember off
 * the UI thread and compares getSuccessMembers with the rows to either close the screen or list
 * the failures. The name length limit and the address filters only reach rows built after their
 * setters run, because addNewCell applies them when it creates a row.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ConfirmWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ConfirmWindow.OnConfirmListener;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.share.ShareDialog.FilureMemberDialog;
import jp.co.ralsanor.mypocket.tablet.share.ShareDialog.Member;

/**
 * 連絡先設定画面（メンバー追加）の基底クラス
 *
 */
public abstract class ShareMemberAddList extends ShareList {

    /** アドレス選択画面呼び出し時の識別番号 */
    private static final int SELECT_FROM_ADDRESS_BOOK = 1;

    /** 連絡先設定情報リスト */
    private List<MemberCell> mMemberList;

    /**
     * Maximum name length, -1 until setCustomerNameMaxLength runs. A value of zero or below leaves
     * new rows without a length filter. The same value is the byte limit checked on save.
     */
    private int mNameMaxLength = -1;
    /**
     * Filters for the address field, applied only to rows built after setCustomerInputFilter. Null
     * means no extra filter is applied.
     */
    private InputFilter[] mCustomerIdFilters;

    private TextView mTitleView;
    private TextView mGroupNameView;
    private View mOwnweNameFieldLayout;
    private TextView mOwnerNameView;

    /**
     * Container that row views are added to and removed from, kept in step with mMemberList.
     */
    private ViewGroup mListParent;

    private View mAddMoreView;
    private View mAddFromAddressBookView;

    /**
     * Wrapping group toggled by useAddressBook; the button inside it starts the address-book
     * picker.
     */
    private View mAddFromAddressBookViewGroup;

    /**
     * Enabled whenever a row is added and disabled when removeCell leaves no rows.
     */
    private Button mSaveView;
    private View mCancelView;
    private TextView mCustomerNumberCaptionView;

    /** 個別削除時にIDを一意にするため */
    private long mNextId;

    /**
     * Read from the launching Intent's "group_id" and "group_name" extras. Either stays null when
     * the extra or the Intent is missing. Subclasses can read both.
     */
    protected String mGroupId;
    protected String mGroupName;

    /**
     * onCreate()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would otherwise find
        // nothing.
        setContentView(R.layout.share_member_add_list, R.id.framelayout_header);

        Intent i = getIntent();
        if (i != null) {
            mGroupId = i.getStringExtra("group_id");
            mGroupName = i.getStringExtra("group_name");
        }

        // Row ids start at zero for each screen and only grow, so an id is never reused after its
        // row is removed.
        mNextId = 0;

        mTitleView = (TextView)findViewById(R.id.textview_title);
        mGroupNameView = (TextView)findViewById(R.id.textview_sharemember_add_list_group_name);
        mOwnweNameFieldLayout = findViewById(R.id.linearlayout_sharemember_owner_name);
        mOwnerNameView = (TextView)findViewById(R.id.textview_sharemember_owner_name);
        mListParent =
                (ViewGroup)findViewById(R.id.linearlayout_sharemember_list_parent);

        mAddMoreView = findViewById(R.id.button_sharemember_add_more);
        mAddFromAddressBookView =
                findViewById(R.id.button_sharemember_add_from_addressbook);
        mCustomerNumberCaptionView =
                (TextView)findViewById(R.id.textview_sharemember_list_address_caption);
        mAddFromAddressBookViewGroup =
                findViewById(R.id.linearlayout_sharemember_add_from_addressbook);

        mSaveView = (Button)findViewById(R.id.button_save);
        mCancelView = findViewById(R.id.button_cancel);

        mAddMoreView.setOnClickListener(mAddMoreButtonClickListener);
        mAddFromAddressBookView.setOnClickListener(mAddFromAddressBookButtonClickListener);

        mSaveView.setOnClickListener(mSaveButtonClickListener);
        mCancelView.setOnClickListener(mCancelButtonClickListener);

        // Starts with no rows because onCreate adds none; the add button, address-book picks or a
        // subclass call to addNewCell must supply the first row.
        mMemberList = new ArrayList<MemberCell>();

        // A null group name leaves the group name view as laid out, since setGroupName ignores
        // null.
        setGroupName(mGroupName);
    }

    /**
     * 画面タイトル設定
     * 
     * @param name タイトル
     */
    protected void setTitle(String name) {
        if (name != null) {
            mTitleView.setText(name);
        }
    }
    /**
     * 保存ボタンのテキストを設定する
     * 
     * @param name 名称
     */
    protected void setSaveButtonCaption(String name) {
        if (name != null) {
            mSaveView.setText(name);
        }
    }

    /**
     * グループ名称設定
     * 
     * @param name 名称
     */
    protected void setGroupName(String name) {
        if (name != null) {
            mGroupNameView.setText(name);
        }
    }

    /**
     * オーナー名設定
     * 
     * @param name 名称
     */
    protected void setOwnerName(String name) {
        // The owner row is made visible even when name is null; only its text is then left
        // unchanged.
        mOwnweNameFieldLayout.setVisibility(View.VISIBLE);

        if (name != null) {
            mOwnerNameView.setText(name);
        }
    }

    /**
     * 名前の最大文字数を設定する
     * 
     * @param length 最大文字数
     */
    protected void setCustomerNameMaxLength(int length) {
        // Takes effect only for rows built later by addNewCell, and also sets the byte limit
        // checked on save.
        mNameMaxLength = length;
    }

    /**
     * 連絡先項目の見出しを設定する
     * 
     * @param caption 名称
     */
    protected void setCustomerCaption(String caption) {
        if (caption != null) {
            mCustomerNumberCaptionView.setText(caption);
        }
    }

    /**
     * アドレス帳利用設定
     * 
     * @param use true：利用 / false：利用しない
     */
    protected void useAddressBook(boolean use) {
        if (use) {
            mAddFromAddressBookViewGroup.setVisibility(View.VISIBLE);
        } else {
            mAddFromAddressBookViewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * 連絡先フィルター登録
     * 
     * @param filters フィルター
     */
    protected void setCustomerInputFilter(InputFilter[] filters) {
        // Null is ignored, so filters set earlier cannot be cleared here. Like the length limit,
        // they only reach rows built afterwards.
        if (filters != null) {
            mCustomerIdFilters = filters;
        }
    }

    /**
     * addNewCell()
     */
    protected void addNewCell() {
        // Adds an empty row. The add button uses this, and so does removeCells when it has removed
        // every row.
        addNewCell("", "");
    }

    /**
     * 行を追加する
     * 
     * @param name 利用者名称
     * @param address 連絡先
     */
    protected void addNewCell(String name, String address) {
        LayoutInflater inflater = getLayoutInflater();

        // Post-increment gives this row the current counter; for example the first row gets 0 and
        // leaves mNextId at 1.
        long id = mNextId++;

        // The subclass layout supplies the row. Its inner group view, not the inflated root, is
        // what gets added to mListParent and later removed.
        View cell = inflater.inflate(getMemberCellLayoutId(), null);

        ViewGroup cellGroup =
                (ViewGroup)cell.findViewById(R.id.linearlayout_sharemember_list_group);
        EditText nameView =
                (EditText)cell.findViewById(R.id.edittext_sharemember_list_name);
        EditText addressView =
                (EditText)cell.findViewById(R.id.edittext_sharemember_list_address);
        View removeIconView = cell.findViewById(R.id.imageview_sharemember_list_remove_icon);

        if (mCustomerIdFilters != null) {
            // setFilters replaces any filters the layout declared, so only the registered filters
            // apply to the address field.
            addressView.setFilters(mCustomerIdFilters);
        }

        InputFilter[] filters;
        // The name field always gets FolderNameInputFilter, plus a LengthFilter when a positive
        // maximum is set. LengthFilter counts characters, while save counts MS932 bytes. With a
        // limit of 10, ten full-width characters pass here but are 20 bytes, so save still rejects
        // them.
        if (mNameMaxLength > 0) {
            InputFilter[] filter = {
                    new InputFilter.LengthFilter(mNameMaxLength),
                    new CommonFilters.FolderNameInputFilter(),
            };
            filters = filter;
        } else {
            InputFilter[] filter = {
                    new CommonFilters.FolderNameInputFilter(),
            };
            filters = filter;
        }
        nameView.setFilters(filters);
        nameView.setText(name);
        addressView.setText(address);

        // The row keeps its group view so that removeCell can detach exactly this row from
        // mListParent.
        MemberCell memberCell = new MemberCell(id, cellGroup);
        memberCell.setNameView(nameView);
        memberCell.setAddressView(addressView);
        memberCell.setRemoveView(removeIconView);
        // Order in mMemberList matches display order, since both are appended together.
        mMemberList.add(memberCell);

        mListParent.addView(cellGroup);

        // 保存ボタン押下可
        mSaveView.setEnabled(true);
    }

    /**
     * 行を削除する
     * 
     * @param options 削除対象IDリスト
     * @param isRemoveBlankValue true：空行も削除
     */
    protected void removeCells(Long[] options, boolean isRemoveBlankValue) {
        // Ids are collected first and removed afterwards, because removeCell edits mMemberList and
        // cannot run inside this loop over it.
        List<Long> removeIds = new ArrayList<Long>();

        for (MemberCell cell : mMemberList) {
            if (cell != null) {
                // When isRemoveBlankValue is true, a blank row is removed even if its id is not in
                // options. Otherwise a row is removed only when its id is listed.
                boolean isRemove = false;

                long id = cell.getId();

                // 空行を削除する場合、空行か
                if (isRemoveBlankValue && cell.getName().equals("") && cell.getAddress().equals("")) {
                    isRemove = true;
                } else {
                    // 連絡先選択解除対象か
                    for (long removeId : options) {
                        if (id == removeId) {
                            isRemove = true;
                            break;
                        }
                    }
                }

                // Ids of unfocused rows go to the front and focused ones to the end, so focused
                // rows are removed last. For example, rows 0 (focused), 1 and 2 give the order [2,
                // 1, 0].
                if (isRemove) {
                    // フォーカスが当たっているリストは最後に処理する
                    if (cell.hasFocus()) {
                        removeIds.add(id);
                    } else {
                        removeIds.add(0, id);
                    }
                }
            }
        }

        for (long id : removeIds) {
            removeCell(id);
        }

        // すべて削除の場合１行追加する
        if (mMemberList.size() == 0) {
            // Removing every row, for instance when all are blank, leaves one fresh empty row and
            // re-enables save through addNewCell.
            addNewCell();
        }
    }

    /**
     * 任意の連絡先を削除する
     * 
     * @param id 連絡先識別名称
     */
    protected void removeCell(long id) {
        if (mMemberList != null) {
            for (MemberCell cell : mMemberList) {
                // Only the first row with this id is removed. The loop breaks right after
                // mMemberList.remove, so the iterator is not used again on the changed list. An
                // unknown id changes nothing.
                if (cell != null && cell.mId == id) {
                    mListParent.removeView(cell.mCellGroupView);
                    mMemberList.remove(cell);
                    break;
                }
            }

            // Save is disabled when no rows remain. A remove-icon click on the last row leaves the
            // list empty in this state, unlike removeCells, which adds a row back.
            if (mMemberList.size() == 0) {
                // 保存ボタン押下不可
                mSaveView.setEnabled(false);
            }
        }
    }

    /**
     * ｢追加｣ボタン押下時
     */
    private View.OnClickListener mAddMoreButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addNewCell();
        }
    };

    /**
     * 連絡先追加ボタン押下時
     */
    private View.OnClickListener mAddFromAddressBookButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the picker for a result; the chosen names and mails arrive in onActivityResult
            // under SELECT_FROM_ADDRESS_BOOK.
            Intent in = new Intent(ShareMemberAddList.this,
                    ShareMemberAddressBookSelectList.class);
            startActivityForResult(in, SELECT_FROM_ADDRESS_BOOK);
        }
    };

    /**
     * 保存ボタン押下時
     */
    private View.OnClickListener mSaveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mMemberList != null) {
                // A row counts as filled if either field has text. If every row is empty, or there
                // are none, the screen closes with nothing saved.
                boolean isBlank = true;

                for (MemberCell cell : mMemberList) {
                    if (cell != null && !cell.isBlank()) {
                        isBlank = false;
                        break;
                    }
                }

                // 空のとき
                if (isBlank) {
                    // 処理しない
                    finish();
                } else {
                    // 名前の文字数チェック
                    List<Long> blanks = new ArrayList<Long>();

                    for (MemberCell cell : mMemberList) {
                        if (cell != null) {
                            String name = cell.getName();
                            String address = cell.getAddress();

                            // Rows with both fields empty skip the length check, but they stay in
                            // mMemberList and are still handed to addMember.
                            if (name.equals("") && address.equals("")) {
                                blanks.add(cell.getId());
                            } else {
                                // Length is measured in MS932 bytes, so full-width characters
                                // count double. With a limit of 20, ten full-width characters (20
                                // bytes) pass, but eleven (22) show the hint and stop the save
                                // before any task starts.
                                try {
                                    // 名前は日本語を考慮する
                                    if (name.getBytes("MS932").length > mNameMaxLength) {
                                        String errorMessagePattern =
                                                getString(R.string.H323);
                                        String errorMessage =
                                            String.format(errorMessagePattern, mNameMaxLength);
                                        CommonUtils.hintPopup(ShareMemberAddList.this, errorMessage);
                                        return;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    // If the MS932 encoding is unavailable, the check is skipped
                                    // for this row and saving goes on.
                                    DebugUtil.printStackTrace(e);
                                }
                            }
                        }
                    }

                    // A new task is created per save, and it passes the live mMemberList, blank
                    // rows included, to addMember.
                    AsyncTask<Void, Void, Result> addTask = new MemberAddTask();
                    addTask.execute();
                }
            }
        }
    };

    /**
     * キャンセルボタン押下時
     */
    private View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel behaves like back: it asks before discarding typed data.
            confirmDispose();
        }
    };

    /**
     * 利用者情報追加タスク
     *
     */
    protected class MemberAddTask extends AsyncTask<Void, Void, Result> {
        /**
         * Built in the constructor, which runs from the save click; it is shown and dismissed
         * through mHandler posts.
         */
        private CommonDialog.ProgressWindow mProgressWindow;

        /**
         * コンストラクタ
         */
        public MemberAddTask() {
            mProgressWindow =
                    new CommonDialog.ProgressWindow(ShareMemberAddList.this);
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Result doInBackground(Void... params) {
            // doInBackground runs off the UI thread, so showing the window is posted through
            // mHandler rather than done here.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressWindow.show();
                }
            });

            // The subclass does the actual registration here, off the UI thread, reading the row
            // fields directly.
            Result result = addMember(mMemberList);

            return result;
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
            // Routes a cancel through the normal finish path with a null result, so the progress
            // window still closes and getSuccessMembers must accept null.
            onPostExecute(null);
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Result result) {
            // The dismiss is queued through mHandler like the show, while notifyAddSuccessMember
            // below runs at once.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressWindow.dismiss();
                }
            });

            // 成功した一覧
            List<Member> successMembers = getSuccessMembers(result);
            notifyAddSuccessMember(successMembers);
        }
    }

    /**
     * 追加に成功したメンバーを受け取り、全件成功なら画面を閉じる
     * 
     * @param successMembers 成功したメンバーの一覧
     */
    private void notifyAddSuccessMember(List<Member> successMembers) {
        // Compares against every row, blanks included. With two filled rows plus one blank and two
        // successes, the count is 2 against 3, so the screen closes only after showFailureMembers
        // finds nothing to report.
        if (successMembers != null && successMembers.size() == mMemberList.size()) {
            finish();
            return;
        }

        // Closes when no filled row failed; otherwise the failure dialog is shown and the screen
        // stays open.
        if (!showFailureMembers(successMembers)) {
            finish();
        }
    }

    /**
     * 失敗したメンバーのみダイアログ表示する
     * 
     * @param successMembers 成功したメンバーの一覧
     */
    private boolean showFailureMembers(List<Member> successMembers) {
        // A null list, as after a cancel, treats every filled row as failed.
        if (successMembers == null) {
            successMembers = new ArrayList<Member>();
        }

        final int SIZE = successMembers.size();

        List<Member> members = new ArrayList<Member>();

        for (MemberCell cell : mMemberList) {
            // Blank rows are never reported. A filled row counts as succeeded when some success
            // member has the same name and mail, so two rows with equal values can both match one
            // success.
            if (cell != null && !cell.isBlank()) {
                boolean isSuccess = false;

                for (int i = 0; i < SIZE; i++) {
                    Member member = successMembers.get(i);
                    if (cell.isMe(member)) {
                        isSuccess = true;
                        break;
                    }
                }

                if (!isSuccess) {
                    // The failed entry carries the row id as a decimal string, for example "3",
                    // together with the row's current name and address.
                    Member member = new Member("" + cell.getId(),
                            cell.getName(), cell.getAddress());
                    members.add(member);
                }
            }
        }

        if (members.size() == 0) {
            return false;
        }

        FilureMemberDialog dialog = new FilureMemberDialog(this, members);
        dialog.show();

        return true;
    }

    /**
     * 任意の値が入っている変数からメンバー識別番号を取得する
     * 
     * @param name 登録した名称
     * @param mail 登録したメールアドレス
     * @return メンバー識別番号
     */
    protected long getMemberId(String name, String mail) {
        // Returns the id of the first row whose name and address both equal the arguments. It
        // returns -1 if either argument is null or nothing matches. With duplicate rows the
        // earlier id wins.
        long id = -1;

        if (name != null && mail != null && mMemberList != null) {
            for (MemberCell cell : mMemberList) {
                if (cell != null) {
                    String n = cell.getName();
                    String m = cell.getAddress();

                    if (n != null && m != null &&
                            n.equals(name) && m.equals(mail)) {
                        id = cell.getId();
                        break;
                    }
                }
            }
        }

        return id;
    }

    /**
     * onActivityResult()
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a cancelled or unknown request adds nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case SELECT_FROM_ADDRESS_BOOK:
                String[] names = data.getStringArrayExtra("name");
                String[] mails = data.getStringArrayExtra("mail");

                // Names and mails are paired by index, and arrays of different length are ignored
                // whole. A pair with a null side is skipped while the rest are added in order.
                if (names != null && mails != null && names.length == mails.length) {
                    for (int i = 0, SIZE = names.length; i < SIZE; i++) {
                        String name = names[i];
                        String mail = mails[i];

                        if (name != null && mail != null) {
                            addNewCell(name, mail);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * 連絡先追加処理（継承先実装用）
     * 
     * @param addCells 追加する連絡先一覧
     * @return リザルト
     */
    public abstract Result addMember(List<MemberCell> addCells);

    /**
     * メンバー成功データの取得（継承先実装用）
     * 
     * @param result リザルト
     * @return 成功したメンバーの一覧
     */
    public abstract List<Member> getSuccessMembers(Result result);
    /**
     * 連絡先設定レイアウト識別番号取得（継承先実装用）
     * 
     * @return 連絡先設定レイアウト識別番号
     */
    protected abstract int getMemberCellLayoutId();

    /**
     * onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as cancel, so one press does not lose typed
        // rows.
        confirmDispose();
    }

    /**
     * 画面を破棄する
     */
    private void confirmDispose() {
        // With no text in any row the screen closes without asking. Otherwise it closes only when
        // the confirm window reports true.
        if (!hasInputData()) {
            finish();
        } else {
            ConfirmWindow confirmWindow =
                    new ConfirmWindow(this, getString(R.string.D301));
            confirmWindow.setOnConfirmListener(new OnConfirmListener() {

                @Override
                public void confirm(Boolean status) {
                    if (status) {
                        finish();
                    }
                }
            });

            confirmWindow.show();
        }
    }

    /**
     * 入力されているデータがあるか
     * 
     * @return true：あり / false：なし
     */
    private boolean hasInputData() {
        // True as soon as any row has text in either field; no rows gives false.
        boolean result = false;

        if (mMemberList != null) {
            for (MemberCell cell : mMemberList) {
                if (cell != null && cell.hasInputData()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 連絡先設定情報
     *
     */
    public class MemberCell {

        /**
         * Group view added to mListParent; removeCell detaches the row by this reference.
         */
        private ViewGroup mCellGroupView;
        private EditText mNameView;
        private EditText mAddressView;

        /** 連絡先設定行識別番号 */
        private long mId;

        /**
         * コンストラクタ
         * 
         * @param id 連絡先設定行識別番号
         * @param cellGroupView 連絡先設定行ビューグループ
         */
        public MemberCell(long id, ViewGroup cellGroupView) {
            mId = id;
            mCellGroupView = cellGroupView;
        }

        /**
         * 利用者名称入力欄設定
         * 
         * @param view 利用者名称入力欄
         */
        public void setNameView(EditText view) {
            mNameView = view;
        }
        /**
         * 連絡先入力欄設定
         * 
         * @param view 連絡先入力欄
         */
        public void setAddressView(EditText view) {
            mAddressView = view;
        }
        /**
         * 連絡先削除View設定
         * 
         * @param view 連絡先削除View
         */
        public void setRemoveView(View view) {
            if (view != null) {
                // The listener captures this row's id, so the remove icon deletes only its own
                // row, even after other rows are removed.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeCell(mId);
                    }
                });
            }
        }

        /**
         * 設定連絡先の識別番号取得
         * 
         * @return 識別番号
         */
        public long getId() {
            return mId;
        }

        /**
         * 利用者名称入力欄内容取得
         * 
         * @return 利用者名称
         */
        public String getName() {
            // A missing view reads as an empty string, so callers can compare with equals without
            // null checks.
            return (mNameView == null) ? "" : mNameView.getText().toString();
        }

        /**
         * 連絡先入力欄内容取得
         * 
         * @return 入力欄内容
         */
        public String getAddress() {
            return (mAddressView == null) ? "" : mAddressView.getText().toString();
        }

        /**
         * 任意のメンバーか否か
         * 
         * @param member チェック対象メンバー
         * @return true：任意メンバー / false：任意メンバーでない
         */
        public boolean isMe(Member member) {
            // Matches on exact name and mail text only; the member id is not compared, and a null
            // member gives false.
            return member == null ? false :
                    (getName().equals(member.getName()) &&
                            getAddress().equals(member.getMail()));
        }

        /**
         * 入力されているデータの有無取得
         * 
         * @return true：あり / false：なし
         */
        public boolean hasInputData() {
            final String NAME = getName();
            final String MAIL = getAddress();

            // True if either field has text; a row without views reads as empty and gives false.
            return (!NAME.equals("") || !MAIL.equals(""));
        }

        /**
         * 連絡先設定行にフォーカスがあたっているか
         * 
         * @return true：フォーカスあたっている / false：フォーカスが当たっていない
         */
        public boolean hasFocus() {
            // removeCells uses this to remove the focused row last.
            return (mNameView != null && mNameView.hasFocus()) ||
                    (mAddressView != null && mAddressView.hasFocus());
        }

        /**
         * 連絡先設定行に入力値はないか
         * 
         * @return true：なし / false：あり
         */
        public boolean isBlank() {
            boolean isBlank = true;

            // A row missing either view counts as blank, even if the other view holds text.
            if (mNameView != null && mAddressView != null) {
                final String NAME = getName();
                final String MAIL = getAddress();

                isBlank = NAME.equals("") && MAIL.equals("");
            }

            return isBlank;
        }
    }

}
