/*
 * Lets the user pick a tag and give it an optional display period (start and end dates, start and
 * end times, or whole days), then writes that setting into seven parallel comma-separated lists in
 * the user's SharedPreferences. onCreate wires the views and fills the fields. In modify mode the
 * values come from the "tag_data" intent extra; in create mode every field shows a placeholder. It
 * then binds MyPocketService, and once the service connects, reloadSpinner loads the tag entries
 * in the background and enables the spinner. The checkbox helpers and the text watcher keep the
 * settings button enabled only for consistent field combinations, and a successful
 * registPreference finishes the activity.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

/**
 * Acts as both the time and the date picker listener, so the single mStart flag decides which pair
 * of fields a picked value fills.
 */
public class CreateTagSetting extends RootActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private Spinner mSpinner;
    /**
     * Holds the visible tag titles; position i here and position i in mTagIdList describe the same
     * tag, because reloadSpinner adds to both for the same entries.
     */
    private ArrayAdapter<String> mAdapter;
    /**
     * Date fields hold "yyyy/MM/dd(weekday)" text built by getDay, or the placeholder
     * "----/--/--(-)" when unset; that placeholder is compared literally throughout the class.
     */
    private EditText mStartDate;
    /**
     * Time fields hold "HH:mm" text from onTimeSet, or the placeholder "--:--" when unset.
     */
    private EditText mStartTime;
    private EditText mEndDate;
    private EditText mEndTime;
    /**
     * When unchecked, registPreference stores empty dates and times, so the tag gets no period at
     * all.
     */
    private CheckBox mPeriod;
    /**
     * When checked, the times are ignored and stored empty, so the period covers whole days only.
     */
    private CheckBox mOneDay;
    /**
     * Enabled only when the field combination is consistent and the spinner is enabled; see
     * isChangeCheckDay and mTextWatcher.
     */
    private Button mSetting;

    /**
     * Id and name of the spinner's current selection; registPreference writes them through
     * getTagName.
     */
    private String mTagName;
    private String mTagId;
    /**
     * Name returned by CreateTag; reloadSpinner selects it once and then clears it.
     */
    private String mCreateTagName;
    /**
     * Name and id of the tag being edited, taken from tag_data; reloadSpinner consumes them once,
     * and onActivityResult restores them before another reload.
     */
    private String mModifyTagName;
    private String mModifyTagId;
    /**
     * Stored values of the edited tag: 0 name, 1 start date, 2 end date, 3 start time, 4 end time,
     * 5 display flag, 6 id; null in create mode.
     */
    private String [] mItem;
    /**
     * Position of the edited tag within the stored lists, used only in modify mode to replace that
     * element.
     */
    private int mIndex;

    /**
     * Null until onServiceConnected and again after a disconnect; reloadSpinner's background step
     * calls it, so it must be set first.
     */
    private MyPocketService mService;
    /**
     * Result of bindService, so onDestroy only unbinds a connection that was actually made.
     */
    private boolean mBound;
    /** Progress window */
    private CommonDialog.ProgressWindow mProgressWindow;

    /**
     * Brackets around the weekday in a date string; removeDay cuts the text at the opening one.
     */
    private final String FRONT = "(";
    private final String BACK = ")";

    //スピナーの項目に対応するタグID
    private ArrayList <String> mTagIdList = new ArrayList<String>();
    // 開始日、終了日の判定
    private Boolean mStart = true;
    // 新規、変更の判定
    private Boolean mCreate = true;;

    /**
     * Weekday labels from resources, indexed Sunday = 0 through Saturday = 6 by getDay, so the
     * array needs at least seven entries.
     */
    private CharSequence[] dayOfWeek;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_tag_setting,R.id.linearlayout_header);

        dayOfWeek = this.getResources().getTextArray(R.array.day_of_week);

        //スピナーの作成
        mAdapter = new ArrayAdapter<String>(this,R.layout.custom_spinner_item);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner = (Spinner)findViewById(R.id.spinner_tag_name);
        mSpinner.setAdapter(mAdapter);
        // Stays disabled until reloadSpinner has filled it, which through the checkbox helpers
        // also keeps the settings button disabled.
        mSpinner.setEnabled(false);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            // Keeps mTagId and mTagName in step with the selection; the id is read from mTagIdList
            // at the same position because both lists were filled in parallel. When mTagIdList is
            // empty, mTagId keeps its previous value and only the name is updated.
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                Spinner spinner = (Spinner) adapter;


                //選択の番号が0のnullを防ぐため
                if(mTagIdList.size()!=0){
                    //選択しているタグのIDをmTagIdに保存
                    mTagId = mTagIdList.get(spinner.getSelectedItemPosition());
                }
                //選択しているタグの名前を保存。
                mTagName = (String) spinner.getSelectedItem();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //開始日をクリックした時の動作
        mStartDate = (EditText)findViewById(R.id.edittext_tag_settings_edit_period_start_date);
        // Each of the four field click handlers first sets mStart to choose start or end, then
        // opens a picker seeded with the field's current text, with a start or end label prefixed
        // to the title.
        mStartDate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //開始日
                mStart = true;
                // v is the clicked EditText, whose own id matches, so this lookup returns the same
                // view.
                EditText t = (EditText) v.findViewById(R.id.edittext_tag_settings_edit_period_start_date);
                String text = t.getText().toString();
                //デートピッカーの表示
                showDatePicker(getString(R.string.F39) + getString(R.string.tag_settings_edit_datepicker_title), text);
            }
        });

        // All four date and time fields share mTextWatcher, so every picked value rechecks whether
        // the settings button may be enabled.
        mStartDate.addTextChangedListener(mTextWatcher);
        //開始日 ここまで//

        //開始時間をクリックした時の動作
        mStartTime = (EditText)findViewById(R.id.edittext_tag_settings_edit_period_start_time);
        mStartTime.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //開始時間
                mStart = true;
                EditText t = (EditText) v.findViewById(R.id.edittext_tag_settings_edit_period_start_time);
                String text = t.getText().toString();
                //タイムピッカーの表示
                showTimePicker(getString(R.string.F39) + getString(R.string.tag_settings_edit_timepicker_title), text);
            }
        });

        mStartTime.addTextChangedListener(mTextWatcher);
        //開始時間 ここまで//

        //終了日をクリックした時の動作
        mEndDate = (EditText)findViewById(R.id.edittext_tag_settings_edit_period_end_date);
        mEndDate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //終了日
                mStart = false;
                EditText t = (EditText) v.findViewById(R.id.edittext_tag_settings_edit_period_end_date);
                String text = t.getText().toString();
                //デートピッカーの表示
                showDatePicker(getString(R.string.F40) + getString(R.string.tag_settings_edit_datepicker_title), text);
            }
        });

        mEndDate.addTextChangedListener(mTextWatcher);
        //終了日 ここまで//

        //終了時間をクリックした時の動作
        mEndTime = (EditText)findViewById(R.id.edittext_tag_settings_edit_period_end_time);
        mEndTime.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //終了時間
                mStart = false;
                EditText t = (EditText) v.findViewById(R.id.edittext_tag_settings_edit_period_end_time);
                String text = t.getText().toString();
                //タイムピッカーの表示
                showTimePicker(getString(R.string.F40) + getString(R.string.tag_settings_edit_timepicker_title), text);
            }
        });

        mEndTime.addTextChangedListener(mTextWatcher);
        //終了時間 ここまで//

        /** 指定期間のチェックボックスの設置 */
        mPeriod = (CheckBox)findViewById(R.id.checkbox_tag_settings_edit_period);
        // Both checkboxes and all three buttons go through mOnClickListener, which dispatches on
        // the view id.
        mPeriod.setOnClickListener(mOnClickListener);

        /** １日のみ有効のチェックボックスの設置 */
        mOneDay = (CheckBox)findViewById(R.id.checkbox_tag_settings_edit_day);
        mOneDay.setOnClickListener(mOnClickListener);

        /** キャンセルボタンの設置 */
        Button buttonCancel = (Button)findViewById(R.id.button_tag_settings_edit_cancel);
        buttonCancel.setOnClickListener(mOnClickListener);

        /** 設定ボタンの設置 */
        mSetting = (Button)findViewById(R.id.button_tag_settings_edit_setting);
        mSetting.setOnClickListener(mOnClickListener);

        /** 新規作成ボタンの設置*/
        Button buttonCreate = (Button)findViewById(R.id.button_tag_settings_edit_create);
        buttonCreate.setOnClickListener(mOnClickListener);

        // Must run after all fields and checkboxes are looked up, since it writes text and checked
        // states into them.
        initValue();

        //サービスに接続
        Intent intent = new Intent(this, MyPocketService.class);
        // Binding completes asynchronously; the spinner is filled from onServiceConnected, not
        // here.
        mBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes field and button state from the current checkbox values. isChangeCheckPeriod
        // runs last, so when the period is unchecked its result wins: the button is enabled,
        // subject to the spinner.
        isChangeCheckDay();
        isChangeCheckPeriod();
    }

    @Override
    protected void onDestroy() {
        //バインドしていない場合は解除しない
        if(mBound)
            unbindService(mServiceConnection);

        super.onDestroy();
    }

    /**
     * In modify mode, each empty stored value shows its placeholder and counts toward
     * setPeriodDate or setPeriodTime, and those two counts then choose the checkbox states.
     */
    private void initValue() {

        int setPeriodDate = 0;
        int setPeriodTime = 0;

        String [] work;
        Intent intent = getIntent();

        //変更の場合、保存されていた値を表示。新規の場合は初期値を設定。
        mItem = intent.getStringArrayExtra("tag_data");
        // Defaults to 0 when the extra is absent; it is only read in modify mode.
        mIndex = intent.getIntExtra("tag_index", 0);

        if(mItem != null){
            //変更の場合。
            mCreate = false;
            if(mItem[1].equals(""))
            {
                mStartDate.setText("----/--/--(-)");
                setPeriodDate ++;

            } else {

                // Stored dates are "yyyy/MM/dd" without a weekday, so they are split and rebuilt
                // through getDay to add the weekday label.
                work = mItem[1].split("/");
                mStartDate.setText(getDay(Integer.parseInt(work[0]), Integer.parseInt(work[1]), Integer.parseInt(work[2])));
                //日付を設定
            }

            if(mItem[2].equals(""))
            {
                mEndDate.setText("----/--/--(-)");
                setPeriodDate ++;

            } else {

                work = mItem[2].split("/");
                mEndDate.setText(getDay(Integer.parseInt(work[0]), Integer.parseInt(work[1]), Integer.parseInt(work[2])));
                //日付を設定
            }

            if(mItem[3].equals(""))
            {
                mStartTime.setText("--:--");
                setPeriodTime ++;

            }else{

                mStartTime.setText(mItem[3]);
            }

            if(mItem[4].equals(""))
            {
                mEndTime.setText("--:--");
                setPeriodTime ++;

            }else{
                mEndTime.setText(mItem[4]);

            }
            // Worked cases: all four values present gives period on and one day off. Both dates
            // set with both times empty gives counts 0 and 2, so period on and one day on.
            // Everything empty gives counts 2 and 2, so period off and one day on.
            if((setPeriodDate + setPeriodTime) == 0 ){
                mPeriod.setChecked(true);
                mOneDay.setChecked(false);

            } else {
                if(setPeriodDate == 2){
                    mPeriod.setChecked(false);
                } else {
                    mPeriod.setChecked(true);
                }

                if(setPeriodTime == 2){
                    mOneDay.setChecked(true);
                } else {
                    mOneDay.setChecked(false);
                }

            }

            // The edited tag's name and id seed reloadSpinner's selection and its fallback entry
            // when no tags load.
            mModifyTagName = mItem[0];
            mModifyTagId = mItem[6];

        } else {
            //新規の表示。初期値を設定
            mCreate = true;
            mPeriod.setChecked(false);
            mOneDay.setChecked(false);
            mStartDate.setText("----/--/--(-)");
            mEndDate.setText("----/--/--(-)");
            mStartTime.setText("--:--");
            mEndTime.setText("--:--");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Runs when CreateTag returns successfully, and reloadSpinner then selects the new name.
        // If the service is not connected yet, onServiceConnected performs the reload later with
        // mCreateTagName still set.
        if (resultCode == RESULT_OK) {
            // mModifyTagId is restored from the stored tag data, so a reload can still select the
            // edited tag when the new tag is not found.
            if(mItem != null){
                mModifyTagName = mItem[0];
                mModifyTagId = mItem[6];
            }
            mCreateTagName = data.getStringExtra("tag_create");
            if(mService != null){
                //リストを更新
                reloadSpinner();
            }
        }
    }

    /**
     * Validates and saves the form, returning false only when isDateCheck rejects the period, in
     * which case nothing is written. Dates are stored without the weekday, and placeholders become
     * empty strings; with the period unchecked, all four values stay empty.
     */
    private boolean registPreference() {

        SharedPreferences sp = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
        SharedPreferences.Editor editor = sp.edit();

        String startDate = "";
        String endDate = "";
        String startTime = "";
        String endTime = "";

        if(mPeriod.isChecked()) {
            //日付設定
            if(mStartDate.getText().toString().equals("----/--/--(-)")){
                startDate = "";
            } else {
                startDate = removeDay(mStartDate.getText().toString());
            }
            if(mEndDate.getText().toString().equals("----/--/--(-)")){
                endDate = "";
            } else {
                endDate = removeDay(mEndDate.getText().toString());
            }

            //１日のみ有効　チェックあり　(２４時間)
            if(mOneDay.isChecked()){
                startTime = "";
                endTime = "";

            } else {

                if(mStartTime.getText().toString().equals("--:--")){
                    startTime = "";
                } else {
                    startTime = mStartTime.getText().toString();
                }
                if(mEndTime.getText().toString().equals("--:--")){
                    endTime = "";
                } else {
                    endTime = mEndTime.getText().toString();
                }

            }

            // The order check runs only when both dates are present; a period with only one date
            // is stored as it is.
            if(!startDate.equals("") && !endDate.equals("")){
                //開始日は～から～とかのチェック
                if(!isDateCheck(startDate, endDate, startTime, endTime)) {
                    return false;
                }
            }
        }

        StringBuffer newName = new StringBuffer();
        StringBuffer newStartD = new StringBuffer();
        StringBuffer newEndD = new StringBuffer();
        StringBuffer newStartT = new StringBuffer();
        StringBuffer newEndT = new StringBuffer();
        StringBuffer newCheck = new StringBuffer();
        StringBuffer newId = new StringBuffer();

        // The lists are split with limit -1 so that trailing empty values are kept and index i of
        // each list refers to the same tag, which both loops below rely on.
        String [] name = CommonUtils.getPreferenceTagName(sp).split(",",-1);
        String [] sDate = CommonUtils.getPreferenceStartDate(sp).split(",",-1);
        String [] eDate = CommonUtils.getPreferenceEndDate(sp).split(",",-1);
        String [] sTime = CommonUtils.getPreferenceStartTime(sp).split(",",-1);
        String [] eTime = CommonUtils.getPreferenceEndTime(sp).split(",",-1);
        String [] check = CommonUtils.getPreferenceDefault(sp).split(",",-1);
        String [] id = CommonUtils.getPreferenceTagId(sp).split(",",-1);

        // Create mode puts the new entry first and marks it shown with "true". For example, stored
        // names "A,B" become "New,A,B", and each of the other six lists gains its own first
        // element the same way.
        if(mCreate){

            //新規の場合
            newName.append(getTagName(mTagId));

            newStartD.append(startDate);
            newEndD.append(endDate);
            newStartT.append(startTime);
            newEndT.append(endTime);

            //表示するか?
            //最初の新規の場合、タグを初期状態で表示させる.文字列で。
            newCheck.append("true");
            newId.append(mTagId);

            //最初から設定がある場合
            if(!name[0].equals("")){
                // An empty first name means nothing is stored yet, because splitting "" yields one
                // empty element; in that case only the new entry is written.
                for(int i=0; i<name.length; i++){
                    //,の追加

                    newName.append(",");
                    newStartD.append(",");
                    newEndD.append(",");
                    newStartT.append(",");
                    newEndT.append(",");
                    newCheck.append(",");
                    newId.append(",");


                    newName.append(name[i]);
                    newStartD.append(sDate[i]);
                    newEndD.append(eDate[i]);
                    newStartT.append(sTime[i]);
                    newEndT.append(eTime[i]);
                    newCheck.append(check[i]);
                    newId.append(id[i]);
                }
            }

            //新規でも最初の設定の場合何もしない
        } else {
            //変更の場合
            for(int i=0; i<name.length; i++){

                //変更をいれる
                if(i == mIndex){
                    // Modify mode replaces only the element at mIndex and keeps that tag's stored
                    // display flag mItem[5]. For example, names "A,B,C" with mIndex 1 become
                    // "A,New,C", with commas placed only between elements.
                    newName.append(getTagName(mTagId));

                    newStartD.append(startDate);
                    newEndD.append(endDate);
                    newStartT.append(startTime);
                    newEndT.append(endTime);
                    //変更前を継続。設定された配列をそのままいれる
                    newCheck.append(mItem[5]);
                    newId.append(mTagId);

                    //それ以外をいれる
                } else {
                    newName.append(name[i]);
                    newStartD.append(sDate[i]);
                    newEndD.append(eDate[i]);
                    newStartT.append(sTime[i]);
                    newEndT.append(eTime[i]);
                    //変更前を継続。
                    newCheck.append(check[i]);
                    newId.append(id[i]);
                }

                //最後以外に,の追加
                if(i!=name.length-1){
                    newName.append(",");
                    newStartD.append(",");
                    newEndD.append(",");
                    newStartT.append(",");
                    newEndT.append(",");
                    newCheck.append(",");
                    newId.append(",");
                }
            }
        }
        editor.putString("tag_name", newName.toString());
        editor.putString("tag_start_date", newStartD.toString());
        editor.putString("tag_end_date", newEndD.toString());
        editor.putString("tag_start_time", newStartT.toString());
        editor.putString("tag_end_time", newEndT.toString());
        editor.putString("tag_default", newCheck.toString());
        editor.putString("tag_id", newId.toString());

        // commit writes synchronously, so the values are stored before the click handler calls
        // finish().
        editor.commit();

        return true;
    }

    /**
     * Looks up the tag title by id in mTagInfoList, falling back to the spinner's selected name
     * when the id is not found. mTagInfoList is read directly, so reloadSpinner must already have
     * set it.
     */
    private String getTagName(String tagId) {
        String tagName = "";
        for (EntryList.Entry entry : mTagInfoList.getEntryList()) {
            if(entry.getTagId().equals(tagId))
            {
                tagName = entry.getTitle();
                break;
            }
        }
        if(tagName.equals("") && mTagName != null)
        {
            tagName = mTagName;
        }
        // The name is stored in a comma-separated list, so a comma in it is kept as a full-width
        // comma and the seven lists stay aligned.
        return tagName.replace(",", "，");
    }

    //開始日、終了日のチェック
    private boolean isDateCheck(String startDate, String endDate, String startTime, String endTime) {

        // Builds both moments with Calendar, shifting the month down by one because Calendar
        // months start at 0 and setting the seconds to 0. A start later than the end shows a hint
        // and returns false; equal moments pass.
        boolean ret = true;

        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        String [] sd = startDate.split("/",-1);
        String [] ed = endDate.split("/",-1);
        String [] st;
        String [] et;

        // With whole days, or with no times given, both sides use 00:00, so only the dates are
        // compared; the same start and end date then passes.
        if(mOneDay.isChecked() || (startTime.equals("") && endTime.equals(""))){
            st = "00:00".split("\\:",-1);
            et = "00:00".split("\\:",-1);
        }else{
            st = startTime.split("\\:",-1);
            et = endTime.split("\\:",-1);
        }


        startCal.set(Integer.parseInt(sd[0]), Integer.parseInt(sd[1]) - 1, Integer.parseInt(sd[2]), Integer.parseInt(st[0]), Integer.parseInt(st[1]), 0);
        endCal.set(Integer.parseInt(ed[0]), Integer.parseInt(ed[1]) - 1, Integer.parseInt(ed[2]), Integer.parseInt(et[0]), Integer.parseInt(et[1]), 0);


        Date sDate = startCal.getTime();
        Date eDate = endCal.getTime();

        if(sDate.getTime() > eDate.getTime()){
            CommonUtils.hintPopup(this, getString(R.string.H29));
            ret = false;
        }

        return ret;
    }

    /**
     * 日付の曜日を取って返す。
     * @param date 取る曜日のついた日付
     * @return 曜日が取れた日付
     */
    private String removeDay(String date) {
        // Keeps the text before the first "(", so "yyyy/MM/dd(x)" becomes "yyyy/MM/dd"; text with
        // no bracket is returned whole.
        if(!date.equals("")){
            String [] work = date.split("[(]");
            String ret = work[0];
            return ret;
        } else {
            return date;
        }
    }

    /** OnClickListener オブジェクト */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch(v.getId())
            {
            /** チェックボックスの状態を変更時に */
            case R.id.checkbox_tag_settings_edit_period:
                isChangeCheckPeriod();
                break;

                /** チェックボックスの状態を変更時に */
            case R.id.checkbox_tag_settings_edit_day:
                isChangeCheckDay();
                break;

                /** 新規作成ボタンクリック時に */
            case R.id.button_tag_settings_edit_create:
                //タグ作成ボタン。
                {

                    // Opens CreateTag for a result; onActivityResult reads its "tag_create" extra
                    // and reloads the spinner.
                    Intent intent = new Intent(CreateTagSetting.this, CreateTag.class);
                    //CreateTagからは入力されたタグ名を表示したい。
                    startActivityForResult(intent,0);
                }
                break;

                /** 設定ボタンをクリック時に */
            case R.id.button_tag_settings_edit_setting:
                //設定ボタン
                //開始時間、終了時間のチェックを行い、OKだったら設定を保存する
                //fail -> 追加できない ok -> activityがfinishする
                if(registPreference())
                {
                    // Finishes only after a successful save; when the date check fails, the
                    // activity stays open with the hint shown.
                    finish();
                }
                break;

                /** キャンセルボタンをクリック時に */
            case R.id.button_tag_settings_edit_cancel:
                //キャンセルボタン。
                finish();
                break;

            default:
                break;
            }
        }
    };

    /** サービス接続 */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName className)
        {
            // Cleared so that onActivityResult skips reloadSpinner, whose background step calls
            // mService.
            mService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Fills the spinner as soon as the service is available; for a fresh screen this is
            // the first load.
            mService = ((MyPocketService.MyPocketBinder)binder).getService();
            reloadSpinner();
        }
    };

    /** 期間入力の変更監視 */
    private TextWatcher mTextWatcher = new TextWatcher() {

        // Acts only while the period is checked. Both dates must be set, and unless one day is
        // checked, the two times must be both set or both placeholders. For example, set dates
        // with start "09:00" and end "--:--" disable the button.
        public void afterTextChanged(Editable s) {
            if(mPeriod.isChecked()) {
                if(mStartDate.getText().toString().equals("----/--/--(-)") || mEndDate.getText().toString().equals("----/--/--(-)")) {
                    mSetting.setEnabled(false);
                } else {
                    mSetting.setEnabled(true);

                    if(!mOneDay.isChecked()) {
                        if((!mStartTime.getText().toString().equals("--:--") && !mEndTime.getText().toString().equals("--:--")) ||
                                (mStartTime.getText().toString().equals("--:--") && mEndTime.getText().toString().equals("--:--"))) {
                            mSetting.setEnabled(true);
                        } else {
                            mSetting.setEnabled(false);
                        }
                    }
                }

                // Whatever the fields allow, the button stays off while the spinner is disabled,
                // that is, while tags are loading or none were found.
                if(mSetting.isEnabled()) {
                    mSetting.setEnabled(mSpinner.isEnabled());
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * When the period is checked, enables the date fields and the one-day box and recomputes the
     * button through isChangeCheckDay. When it is unchecked, disables every period input and
     * enables the button, because registPreference saves an empty period without calling
     * isDateCheck.
     */
    private synchronized void isChangeCheckPeriod() {
        /** 期間が有効な場合の処理 */
        if(mPeriod.isChecked()){
            mStartDate.setEnabled(true);
            mStartDate.setFocusable(true);
            mEndDate.setEnabled(true);
            mEndDate.setFocusable(true);
            mOneDay.setEnabled(true);

            if(!mOneDay.isChecked()){
                mStartTime.setEnabled(true);
                mStartTime.setFocusable(true);
                mEndTime.setEnabled(true);
                mEndTime.setFocusable(true);
            }
            isChangeCheckDay();
        }
        /** 期間が無効になった場合の処理 */
        else
        {
            mStartDate.setEnabled(false);
            mStartDate.setFocusable(false);
            mEndDate.setEnabled(false);
            mEndDate.setFocusable(false);
            mStartTime.setEnabled(false);
            mStartTime.setFocusable(false);
            mEndTime.setEnabled(false);
            mEndTime.setFocusable(false);
            mOneDay.setEnabled(false);

            mSetting.setEnabled(true);
        }
        if(mSetting.isEnabled()) {
            mSetting.setEnabled(mSpinner.isEnabled());
        }
    }

    /**
     * With one day checked, the times are disabled and the button needs both dates set or both
     * unset. With it unchecked and the period checked, the button is enabled when all four are
     * set, when both dates are set with no times, or when nothing is set. With neither box
     * checked, only the spinner gate at the end applies.
     */
    private synchronized void isChangeCheckDay() {

        /** 日のみが有効の時の処理 */
        if(mOneDay.isChecked()){
            mStartTime.setEnabled(false);
            mStartTime.setFocusable(false);
            mEndTime.setEnabled(false);
            mEndTime.setFocusable(false);

            if((!mStartDate.getText().toString().equals("----/--/--(-)") && !mEndDate.getText().toString().equals("----/--/--(-)") )
                    ||
                    (mStartDate.getText().toString().equals("----/--/--(-)") && mEndDate.getText().toString().equals("----/--/--(-)"))){
                mSetting.setEnabled(true);
            } else {
                mSetting.setEnabled(false);
            }
        }
        /** 日のみが無効の時の処理 */
        else if(mPeriod.isChecked())
        {
            mStartTime.setEnabled(true);
            mStartTime.setFocusable(true);
            mEndTime.setEnabled(true);
            mEndTime.setFocusable(true);

            if((!mStartDate.getText().toString().equals("----/--/--(-)") && !mEndDate.getText().toString().equals("----/--/--(-)") &&
                    !mStartTime.getText().toString().equals("--:--") && !mEndTime.getText().toString().equals("--:--")) ||
                    (!mStartDate.getText().toString().equals("----/--/--(-)") && !mEndDate.getText().toString().equals("----/--/--(-)") &&
                            mStartTime.getText().toString().equals("--:--") && mEndTime.getText().toString().equals("--:--")) ||
                    (mStartDate.getText().toString().equals("----/--/--(-)") && mEndDate.getText().toString().equals("----/--/--(-)") &&
                            mStartTime.getText().toString().equals("--:--") && mEndTime.getText().toString().equals("--:--"))
            ){
                mSetting.setEnabled(true);
            }else{
                mSetting.setEnabled(false);
            }
        }
        if(mSetting.isEnabled()) {
            mSetting.setEnabled(mSpinner.isEnabled());
        }
    }

    /** 日付ピック */
    private void showDatePicker(String title, String text) {

        // A placeholder opens the picker on today. Otherwise the shown date is parsed after
        // removeDay, with the month reduced by one for the zero-based picker.
        int year;
        int monthOfYear;
        int dayOfMonth;

        String [] date;
        Calendar calendar = Calendar.getInstance();

        if(text.equals("----/--/--(-)")){
            year        = calendar.get(Calendar.YEAR);
            monthOfYear = calendar.get(Calendar.MONTH);
            dayOfMonth  = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            //年、月、日、を分ける
            date = removeDay(text).split("/");
            year        = Integer.parseInt(date[0]);
            monthOfYear = Integer.parseInt(date[1])-1;
            dayOfMonth  = Integer.parseInt(date[2]);
        }

        Dialog dialog = new CommonDialog.CommonDatePicker(this, R.style.Picker_Theme, this,
                year,
                monthOfYear,
                dayOfMonth);
        dialog.setTitle(title);
        dialog.show();
    }

    /** 時間ピック */
    private void showTimePicker(String title, String text) {

        // A placeholder opens the picker on the current time; otherwise "HH:mm" is split on ":",
        // and the last constructor argument selects 24-hour mode.
        int hourOfDay;
        int minute;

        String [] time;
        Calendar calendar = Calendar.getInstance();

        if(text.equals("--:--")){
            hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        } else {
            //時間、分、を分ける
            time = text.split(":");
            hourOfDay   = Integer.parseInt(time[0]);
            minute      = Integer.parseInt(time[1]);
        }
        Dialog dialog = new CommonDialog.CommonTimePicker(this, R.style.Picker_Theme, this,
                hourOfDay,
                minute,
                true);
        dialog.setTitle(title);
        dialog.show();
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker month is zero-based, so one is added before formatting; setting the text also
        // fires mTextWatcher.
        String date = getDay(year, monthOfYear+1, dayOfMonth);
        if(mStart) {
            mStartDate.setText(date);
        } else {
            mEndDate.setText(date);
        }
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        String h;
        String m;
        // Pads both parts to two digits; for example, hour 9 and minute 5 give "09:05", the form
        // that showTimePicker and isDateCheck split on ":".
        if(hourOfDay < 10) {
            h = "0" + Integer.toString(hourOfDay);
        } else {
            h = Integer.toString(hourOfDay);
        }
        if(minute < 10) {
            m = "0" + Integer.toString(minute);
        } else {
            m = Integer.toString(minute);
        }
        if(mStart) {
            mStartTime.setText(h+":"+m);
        } else {
            mEndTime.setText(h+":"+m);
        }
    }

    /**
     * Builds "yyyy/MM/dd(weekday)", padding month 3 and day 5 to "03" and "05". The weekday comes
     * from a Calendar moved to the given day; its time-of-day fields keep the current moment,
     * which does not change DAY_OF_WEEK.
     */
    private String getDay(int year, int month, int day) {

        String ret;
        String m;
        String d;

        if(month < 10) {
            m = "0" + Integer.toString(month);
        } else {
            m = Integer.toString(month);
        }

        if(day < 10) {
            d = "0" + Integer.toString(day);
        } else {
            d = Integer.toString(day);
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month-1);
        cal.set(Calendar.DATE, day);
        CharSequence week;

        int week_no = cal.get(Calendar.DAY_OF_WEEK);

        switch(week_no){
        case Calendar.SUNDAY:
            week = dayOfWeek[0];
            break;
        case Calendar.MONDAY:
            week = dayOfWeek[1];
            break;
        case Calendar.TUESDAY:
            week = dayOfWeek[2];
            break;
        case Calendar.WEDNESDAY:
            week = dayOfWeek[3];
            break;
        case Calendar.THURSDAY:
            week = dayOfWeek[4];
            break;
        case Calendar.FRIDAY:
            week = dayOfWeek[5];
            break;
        case Calendar.SATURDAY:
            week = dayOfWeek[6];
            break;
        default:
            week = dayOfWeek[0];
            break;
        }
        ret = Integer.toString(year) + "/" + m + "/" + d + FRONT + week + BACK;
        return ret;
    }

    //タグ情報リスト
    private EntryList mTagInfoList;

    /**
     *タグリストを更新
     *Update tag list
     */
    private void reloadSpinner() {
        // onPreExecute clears the adapter, the id list and mTagInfoList, and disables the spinner
        // and the button. doInBackground fetches the tags and collects their ids and titles.
        // onPostExecute restores a selection and re-enables the controls.
        AsyncTask<Void, String, Void> task = new AsyncTask<Void, String, Void>()
        {
            String tagId = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The progress window is shown only in modify mode, and onPostExecute dismisses it
                // under the same condition.
                if (!mCreate) {
                    //変更の場合のみプログレスを表示。終わったらdismiss
                    mProgressWindow = new CommonDialog.ProgressWindow(CreateTagSetting.this);
                    mProgressWindow.show();
                }

                mAdapter.clear();
                mTagIdList.clear();
                mTagInfoList = null;
                // The adapter was just cleared, so this always disables the button until
                // onPostExecute decides again.
                mSetting.setEnabled(!mAdapter.isEmpty());
                mSpinner.setEnabled(false);
            }

            protected Void doInBackground(Void... params) {

                // Runs off the UI thread and needs mService to be non-null; onActivityResult
                // checks this, and onServiceConnected has just set it.
                mTagInfoList = mService.getTagInfoList();

                for (EntryList.Entry entry : mTagInfoList.getEntryList()) {
                    //なしの場合表示しない。
                    if(!(entry.getTitle()).equals("ラベルなし")){
                        tagId = entry.getTagId();
                        mTagIdList.add(tagId);
                        // Titles reach the adapter through publishProgress, so the ArrayAdapter is
                        // changed only on the UI thread, in onProgressUpdate.
                        publishProgress(entry.getTitle());
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                for(String item : values) {
                    mAdapter.add(item);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if(!mAdapter.isEmpty()) {
                    // A tag just created in CreateTag takes priority and is matched by name;
                    // otherwise the edited tag is matched by id. Each is cleared after use, so it
                    // is applied only once.
                    if(mCreateTagName != null) {
                        for(int i = 0; i < mAdapter.getCount(); i++) {
                            if(mCreateTagName.equals( mAdapter.getItem(i))) {
                                mSpinner.setSelection(i);
                                break;
                            }
                        }
                        mCreateTagName = null;
                    } else if(mModifyTagId != null) {
                        for(int i = 0; i< mTagIdList.size(); i++) {
                            if(mModifyTagId.equals(mTagIdList.get(i))) {
                                mSpinner.setSelection(i);
                                break;
                            }
                        }
                        mModifyTagId = null;
                    }
                    mSpinner.setEnabled(true);
                    // Recomputes the button now that the spinner is enabled, with
                    // isChangeCheckPeriod running last, as in onResume.
                    isChangeCheckDay();
                    isChangeCheckPeriod();
                } else if(mModifyTagId != null && mModifyTagName != null) {
                    mTagIdList.add(mModifyTagId);
                    mAdapter.add(mModifyTagName);
                    mSpinner.setEnabled(true);
                    mSetting.setEnabled(true);
                    mModifyTagId = null;
                    mModifyTagName = null;
                } else {
                    // With neither loaded tags nor an edited tag, saving stays impossible.
                    mSetting.setEnabled(false);
                }

                if (!mCreate) {
                    //終わったらdismiss
                    if(mProgressWindow.isShowing()) {
                        mProgressWindow.dismiss();
                    }
                }

                // A status other than 1 is handed to CommonUtils.errorHandle after the spinner has
                // been updated.
                if(mTagInfoList.getStatus() != 1) {
                    CommonUtils.errorHandle(CreateTagSetting.this, mTagInfoList , false);
                }
            }
        };
        task.execute();
    }

}
