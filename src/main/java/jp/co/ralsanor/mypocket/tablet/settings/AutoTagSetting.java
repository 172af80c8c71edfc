/*
 * Edits the automatic tag settings, which are stored in per-user SharedPreferences as seven
 * parallel comma-separated strings: name, start date, end date, start time, end time, default flag
 * and id. The same index across all seven forms one setting. createList reads and splits the
 * strings into the arrays and mList, binds a TagAdapter, and shows a help or hint popup. The add
 * button or a row tap opens CreateTagSetting for a result, and any return rebuilds the list. A
 * long press offers delete, which rewrites all seven strings without that index, while each row's
 * toggle rewrites only the default-flag string.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

public class AutoTagSetting extends RootActivity{

        /**
         * Row i of mList was built from index i of each array below; deleteSetting and the row
         * toggle rely on that alignment.
         */
        private List<TagItem> mList;
        private TagAdapter mAdapter;
        private String[] mName;
        private String[] mStartDate;
        private String[] mEndDate;
        private String[] mStartTime;
        private String[] mEndTime;
        private String[] mCheck;
        private String[] mId;

        private ListView mListView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.auto_tag_setting,R.id.linearlayout_header);

            mListView = (ListView)findViewById(R.id.listview_default_tag_list);

            Button addTag = (Button)findViewById(R.id.button_tag_settings_default_add);
            addTag.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(AutoTagSetting.this,CreateTagSetting.class);
                            // Request code 0 with no extras opens the editor for a new setting.
                            startActivityForResult(intent,0);
                        }
                    }
            );

            createList();
        }

        @Override
        protected void onActivityResult(int requestCode,int resultCode, Intent intent) {
                super.onActivityResult(requestCode, resultCode, intent);
                // Reloads whatever requestCode and resultCode are, so a cancelled edit also
                // re-reads preferences.
                createList();
        }

        /**
         * Creates main of contents
         */
        private void createList() {
            createListDate();
            createListView();

            registerForContextMenu(mListView);

            // A help popup is shown when settings exist and a hint popup when there are none.
            if(mList.size() !=0){
                CommonUtils.helpPopup(this, getString(R.string.H24));
            }else{
                CommonUtils.hintPopup(this, getString(R.string.H30));
            }

        }

        /**
         * Creates list main of contents
         */
        private void createListView() {
            // Each rebuild binds a new adapter over the freshly built mList.
            mAdapter = new TagAdapter(this, R.layout.auto_tag_setting_item, mList);
            mListView.setAdapter(mAdapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                    TagItem item=mList.get(position);
                    // getJointData gives name, start date, end date, start time, end time, default
                    // and id in that order; "tag_index" tells the editor which slot the data came
                    // from.
                    String[] data=item.getJointData();

                    Intent intent = new Intent(AutoTagSetting.this,CreateTagSetting.class);
                    intent.putExtra("tag_data",data);
                    intent.putExtra("tag_index",position);
                    startActivityForResult(intent,0);
                }
            });
            mListView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);
        }

        public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            View target = info.targetView;
            // The menu header is the text shown in the long-pressed row's tag name view.
            TextView t = (TextView) target.findViewById(R.id.textview_tag_name);
            String title = t.getText().toString();
            menu.setHeaderTitle(title);
            // Only this one item exists, so onContextItemSelected treats any selection as delete.
            menu.add(getString(R.string.M18));
        }

        public boolean onContextItemSelected(MenuItem item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            // The adapter position is also the index into the parallel arrays.
            int index =info.position;
            deleteSetting(index);
            return super.onContextItemSelected(item);
        }

        /**
         * Creates list data from the tag settings
         */
        private void createListDate() {
            // The preference file is chosen by the current user id, so each user has separate
            // settings.
            SharedPreferences sp = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());

            // Limit -1 keeps trailing empty fields: "x,," splits to ["x","",""] and not ["x"], so
            // blank values keep their index aligned with the names.
            mName = CommonUtils.getPreferenceTagName(sp).split(",", -1);
            mStartDate = CommonUtils.getPreferenceStartDate(sp).split(",", -1);
            mEndDate = CommonUtils.getPreferenceEndDate(sp).split(",", -1);
            mStartTime = CommonUtils.getPreferenceStartTime(sp).split(",", -1);
            mEndTime = CommonUtils.getPreferenceEndTime(sp).split(",", -1);
            mCheck = CommonUtils.getPreferenceDefault(sp).split(",", -1);
            mId = CommonUtils.getPreferenceTagId(sp).split(",", -1);

            mList = new ArrayList<TagItem>();

            // An empty stored string splits to [""], so an empty first name or id means no
            // settings and mList stays empty.
            if (mName[0].equals("")||mId[0].equals("")) {
                return;
            }

            // The loop runs to mName.length and indexes the other six arrays with the same i.
            for(int i = 0; i < mName.length; i++){
                mList.add(new TagItem(mName[i],mStartDate[i],mEndDate[i],mStartTime[i],mEndTime[i],mCheck[i],mId[i]));
            }
        }

        private void deleteSetting(int index) {
            SharedPreferences sp = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
            SharedPreferences.Editor editor = sp.edit();

            // With more than one setting, each string is rebuilt without the index. With exactly
            // one, all seven keys are removed so the next read gives an empty list.
            if(mName.length != 1) {
                    StringBuffer name = new StringBuffer();
                    StringBuffer sDate = new StringBuffer();
                    StringBuffer eDate = new StringBuffer();
                    StringBuffer hour1 = new StringBuffer();
                    StringBuffer hour2 = new StringBuffer();
                    StringBuffer check = new StringBuffer();
                    StringBuffer id = new StringBuffer();

                    // Trace: names "a,b,c" with index 1 append "a," then "c,", giving "a,c,"
                    // before the trim.
                    for (int i = 0; i < mName.length; i++) {
                        if (i != index) {
                                name.append(mName[i]);
                                sDate.append(mStartDate[i]);
                                eDate.append(mEndDate[i]);
                                hour1.append(mStartTime[i]);
                                hour2.append(mEndTime[i]);
                                check.append(mCheck[i]);
                                id.append(mId[i]);
                                name.append(",");
                                sDate.append(",");
                                eDate.append(",");
                                hour1.append(",");
                                hour2.append(",");
                                check.append(",");
                                id.append(",");
                        }
                    }

                    // substring drops the comma appended after the last kept value. There are at
                    // least two values here and only one is skipped, so each buffer holds at least
                    // one value.
                    editor.putString("tag_name", name.toString().substring(0, name.toString().length() - 1));
                    editor.putString("tag_start_date", sDate.toString().substring(0, sDate.toString().length() - 1));
                    editor.putString("tag_end_date", eDate.toString().substring(0, eDate.toString().length() - 1));
                    editor.putString("tag_start_time", hour1.toString().substring(0, hour1.toString().length() - 1));
                    editor.putString("tag_end_time", hour2.toString().substring(0, hour2.toString().length() - 1));
                    editor.putString("tag_default", check.toString().substring(0, check.toString().length() - 1));
                    editor.putString("tag_id", id.toString().substring(0, id.toString().length() - 1));
            }else{
                editor.remove("tag_name");
                editor.remove("tag_start_date");
                editor.remove("tag_end_date");
                editor.remove("tag_start_time");
                editor.remove("tag_end_time");
                editor.remove("tag_default");
                editor.remove("tag_id");
            }

            // commit writes synchronously, so createList reads back the updated strings.
            editor.commit();
            createList();
        }
        /**
         * Caches the row's views on the recycled convertView so rebinding skips findViewById.
         */
        static class ViewHolder {
            TextView name;
            TextView period;
            ToggleButton check;
        }

        /**
         * One setting, with each field kept as its stored string; check counts as on only when it
         * is exactly "true".
         */
        static class TagItem{
            public String name;
            public String startDate;
            public String endDate;
            public String startTime;
            public String endTime;
            public String check;
            public String id;

            TagItem(String name,String sDate,String eDate,String Time1,String Time2,String check,String id){
                this.name = name;
                this.startDate = sDate;
                this.endDate = eDate;
                this.startTime = Time1;
                this.endTime = Time2;
                this.check = check;
                this.id = id;
            }

            public String[] getJointData(){
                String[] data = {
                        this.name,
                        this.startDate,
                        this.endDate,
                        this.startTime,
                        this.endTime,
                        this.check,
                        this.id
                };
                return data;
            }
        }

        private class TagAdapter extends ArrayAdapter<TagItem> {
            private LayoutInflater mInflater;
            private List<TagItem> items;

            public TagAdapter(Context context, int textViewResourceId,List<TagItem> objects) {
                super(context, textViewResourceId, objects);
                this.items = objects;
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.auto_tag_setting_item, null);
                    holder = new ViewHolder();
                    holder.name = (TextView)convertView.findViewById(R.id.textview_tag_name);
                    holder.period = (TextView)convertView.findViewById(R.id.textview_period);
                    holder.check = (ToggleButton)convertView.findViewById(R.id.togglebutton_default);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }

                /* 入力された値を取得 入力がない場合は空欄を設定 */
                final TagItem item = this.items.get(position);
                String period ="";

                // The period is blank only when all four date and time parts are empty; otherwise
                // all four are joined with spaces around "～", even if some are blank.
                if(item.startDate.equals("")
                        && item.endDate.equals("")
                        && item.startTime.equals("")
                        && item.endTime.equals("")){
                    period = "";
                }else{
                    period =item.startDate + " "
                            + item.startTime + " "
                            + "～" +" "
                            + item.endDate + " "
                            + item.endTime;
                }

                holder.name.setText(item.name);
                holder.period.setText(period);

                // Any value other than "true" shows unchecked.
                if(item.check.equals("true")){
                    holder.check.setChecked(true);
                }else{
                    holder.check.setChecked(false);
                }
                // A final copy so the listener below can read this row's toggle.
                final ViewHolder holder1= holder;
                // The listener is replaced on every bind, so a recycled toggle writes to the
                // position captured for its current row.
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringBuffer check = new StringBuffer();
                        // Rebuilds the flag string from mCheck, replacing only the value at
                        // position, with commas between values but none after the last;
                        // ["true","false"] with position 1 switched on becomes "true,true".
                        for(int i = 0; i < mCheck.length;i++) {
                            if (i == position) {
                                if (holder1.check.isChecked()) {
                                    mCheck[i] = "true";
                                    // mList is updated too, so a rebind shows the new state
                                    // without reloading.
                                    mList.get(i).check = "true";
                                    check.append("true");
                                } else {
                                    mCheck[i] = "false";
                                    mList.get(i).check = "false";
                                    check.append("false");
                                }
                            }else{
                                check.append(mCheck[i]);
                            }
                            if(i != mCheck.length-1 ){
                                check.append(",");
                            }
                        }

                        SharedPreferences sp = CommonUtils.getSharedPreferences(AutoTagSetting.this, CommonUtils.getUserId());
                        SharedPreferences.Editor editor = sp.edit();
                        // Only "tag_default" is rewritten; the other six keys are left as they
                        // are.
                        editor.putString("tag_default",check.toString());
                        editor.commit();
                    }
                });
                return convertView;
            }
        }
}
