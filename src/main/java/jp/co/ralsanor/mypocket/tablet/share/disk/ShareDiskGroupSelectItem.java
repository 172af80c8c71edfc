/*
 * Abstract base for screens that pick one string from a list. onCreate inflates the selection
 * layout and wires the row click to setInputData. Subclasses pass the values to setValueList and
 * get the tapped row's index back through setInputData. The adapter inflates a fresh row for each
 * position and shows the string at that index.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;

/**
 * 項目を一覧から選択する画面の抽象クラス.<br>
 */
abstract class ShareDiskGroupSelectItem extends ShareDiskGroupEdit {
    /** 選択項目のリストビュー. */
    private ListView mListView;

    /* リスト行選択時のリスナー. */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position is passed unchanged, so it indexes the list most recently given to
            // setValueList.
            setInputData(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below can find the list view.
        setContentView(R.layout.share_select_item, R.id.framelayout_header);

        mListView = (ListView) findViewById(R.id.listview_select_item);
        mListView.setBackgroundColor(CommonConstants.COMMON_BACKGROUND_COLOR);
        mListView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);
        mListView.setOnItemClickListener(mItemClickListener);
    }

    /**
     * 選択処理のインプット情報を設定する.<br>
     * @param index 選択項目のインデックス値
     */
    protected abstract void setInputData(int index);

    /**
     * 表示するリストを設定する.<br>
     * @param valueList リスト値
     */
    protected void setValueList(List<String> valueList) {
        // A null list leaves the current adapter in place; each non-null call installs a new
        // adapter.
        if (valueList != null) {
            ListAdapter adapter = new GroupPublicSelectAdapter(valueList);
            mListView.setAdapter(adapter);
        }
    }

    /* リストビュー設定用アダプター. */
    private class GroupPublicSelectAdapter extends BaseAdapter {

        /* 選択項目リスト. */
        private List<String> mItems;

        /* Inflater. */
        private LayoutInflater mInflater;

        /**
         * コンストラクタ.
         * @param items 表示項目リスト
         */
        public GroupPublicSelectAdapter(List<String> items) {
            mItems = items;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows.
            return (mItems == null) ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return (mItems == null) ? null : mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row ID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; every call inflates a new row view.
            View view = mInflater.inflate(R.layout.share_select_item_listitem, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.textview_share_select_item_listitem);

            String value;
            if ((mItems != null) && (mItems.size() >= position)) {
                value = mItems.get(position);
            } else {
                // Falls back to an empty string when the list is missing.
                value = "";
            }

            textView.setText(value);

            return view;
        }
    }
}
