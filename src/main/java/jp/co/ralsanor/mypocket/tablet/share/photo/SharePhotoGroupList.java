/*
 * Builds the photo-share group list. The rows are a fixed "all" row, one row per group, and a
 * fixed row for photos whose sharing was stopped. Tapping a row opens the photo list for it. The
 * base class fetches data through getEntryList and turns it into rows through createItemList. Each
 * row's mode and commonId are passed on to the photo list.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * 家族フォトシェア-グループ一覧画面 Activity Class
 * 
 */
public class SharePhotoGroupList extends BaseGroupList {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is set before the base class's onCreate runs.
        setTitle(getString(R.string.T320));
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Result getEntryList() {
        return mService.getPhotoShareManager().getShareGroupList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<ListItem> createItemList(Result result) {
        List<ListItem> list = new ArrayList<ListItem>();
        // Any result that is not a PhfrEntry, including null, yields an empty list with neither
        // fixed row.
        if (!(result instanceof PhfrEntry)) {
            return list;
        }
        PhfrEntry re = (PhfrEntry) result;

        // 一番最初に表示する「全て」
        ListItem all_item = createListItem(re, 0, re.getSharePhotoCount());
        // Order example: groups G1 and G2 give [all (mode 0), G1 (2), G2 (2), stopped (3)]. The
        // counts come from getSharePhotoCount, each group's getPhotoCount and getNSharePhotoCount.
        list.add(all_item);
        
        // グループ一覧
        List<PhfrEntry> group_list = re.getEntrys();
        if (group_list != null) {
            for (PhfrEntry item : group_list) {
                ListItem list_item = createListItem(item, 2, item.getPhotoCount());
                list.add(list_item);
            }
        }
        
        // 一番最後に表示する「共有中止したフォト一覧」
        ListItem cancel_item = createListItem(re, 3, re.getNSharePhotoCount());
        list.add(cancel_item);
        
        return list;
    }

    ListItem createListItem(PhfrEntry data, int mode, int count) {

        ListItem item = new ListItem();

        // Modes 0 and 3 are fixed rows with an empty commonId; mode 2 takes its id and name from
        // the group entry. Any other mode returns an item with none of these fields set.
        if (mode == 0) {
            item.count = count;

            item.commonId = "";
            item.title = getString(R.string.F343);

            // 全てのアイコン
            item.iconId = R.drawable.ic_photoshare_group_all;

            item.mode = mode;
        }
        else if (mode == 3) {
            item.count = count;

            item.commonId = "";
            item.title = getString(R.string.F344);
            // 共有中止したメディアのアイコン
            item.iconId = R.drawable.ic_photoshare_group_cancel;

            item.mode = mode;
        }
        else if (mode == 2) {
            item.count = count;

            item.commonId = data.findGroupId();
            item.title = data.getGroupName();

            item.mode = mode;

            // Only an allowcomment value of exactly 1 selects the allow icon; every other value
            // uses the disallow icon.
            if (data.getAllowcomment() == 1) {
                // コメント許可グループアイコン
                item.iconId = R.drawable.icon_group_comment_allow;
            }
            else {
                // コメント非許可グループアイコン
                item.iconId = R.drawable.icon_group_comment_disallow;
            }
        }

        return item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ListItem item = getItem(position);

        Intent intent = new Intent(this, 
                jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoList.class);
        intent.putExtra("title", item.title);
        intent.putExtra("my_share", true);
        // This is empty for the two fixed rows; share_photo_mode carries 0, 2 or 3 to tell the row
        // kinds apart.
        intent.putExtra("group_or_member_id", item.commonId);
        intent.putExtra("share_photo_mode", item.mode);

        startActivity(intent);
    }

}
