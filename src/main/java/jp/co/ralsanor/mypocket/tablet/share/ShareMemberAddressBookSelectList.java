/*
 * Lets the user tick device contacts and returns the picks to the screen that started it.
 * ShareMemberList's load task calls receiveList in the background to read the local address list.
 * getList then turns each entry into a checkable item and keeps the list in mItems. The select
 * button gathers the checked items into two parallel string arrays, "name" and "mail", returned
 * with RESULT_OK, which ShareMemberAddList.onActivityResult pairs back by index.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils.AddressData;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * アドレス選択画面
 *
 */
public class ShareMemberAddressBookSelectList extends ShareMemberList {

    /**
     * Items from the last getList call; null until a load finishes.
     */
    private List<ShareListItem> mItems;

    /**
     * onCreate()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.T309));
        showCheckBox();
        showOkCancelButton(true);
        setOnOkButtonClickListener(mOkButtonClickListener);

        setNoItemComment(getString(R.string.F391));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown on every resume, including a return from another screen.
        CommonUtils.helpPopup(this, getString(R.string.H317));
    }

    /**
     * ｢選択｣ボタン押下時
     */
    private View.OnClickListener mOkButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no list loaded, the screen finishes without setResult, so the caller gets the
            // default cancelled result and adds nothing.
            if (mItems != null) {
                List<String> names = new ArrayList<String>();
                List<String> mails = new ArrayList<String>();

                for (ShareListItem item : mItems) {
                    if (item != null) {
                        // The cast holds because getList builds only ShareMemberListItem entries.
                        ShareMemberListItem memberinfo = (ShareMemberListItem)item;

                        if (memberinfo.isChecked()) {
                            String name = memberinfo.getName();
                            String mail = memberinfo.getSubInfo();

                            // Both values are added or neither, which keeps the arrays the same
                            // length; the caller drops them all if the lengths differ.
                            if (name != null && mail != null) {
                                names.add(name);
                                mails.add(mail);
                            }
                        }
                    }
                }

                Intent out = new Intent();
                out.putExtra("name", names.toArray(new String[0]));
                out.putExtra("mail", mails.toArray(new String[0]));
                setResult(RESULT_OK, out);
                finish();
            } else {
                finish();
            }
        }
    };

    /* (非 Javadoc)
     * @see jp.co.ralsanor.mypocket.tablet.share.ShareMemberList#onGetEnd(jp.co.ralsanor.mypocket.tablet.lib.Result)
     */
    @Override
    protected void onGetEnd(Result result) {
        // 実装なし
    }

    /**
     * アドレス帳用のリザルトを返す
     */
    @Override
    protected Result receiveList() {
        AddressResult addressResult = new AddressResult();
        // Reads the device contacts through the content resolver. The result reports status 1,
        // which ShareMemberList treats as success.
        addressResult.adds = MyPocketUtils.getLocalAddressList(getContentResolver());
        return addressResult;
    }

    /**
     * アドレス帳から連絡先のリスト情報を取得する
     */
    @Override
    protected List<ShareListItem> getList(Result result) {
        // Contacts are read in receiveList, off the UI thread. A cancelled load passes null and
        // gives an empty list.
        List<AddressData> adds = (result instanceof AddressResult)
                ? ((AddressResult) result).adds
                : new ArrayList<AddressData>();

        List<ShareListItem> items = new ArrayList<ShareListItem>();

        for (AddressData add : adds) {
            if (add != null) {
                final String NAME = add.displayName;
                final String MAIL = add.mail;

                // Each item gets an empty member id and starts unchecked; the mail becomes its sub
                // info, which is read back on select.
                ShareListItem item = new ShareMemberListItem(NAME, MAIL);
                items.add(item);
            }
        }

        mItems = items;
        return items;
    }

    /**
     * アドレス帳専用リザルト
     *
     */
    class AddressResult extends Result {
        List<AddressData> adds;

        @Override
        public int getStatus() {
            // Always 1, so ShareMemberList passes this result to getList instead of error
            // handling.
            return 1;
        }
    }

}
