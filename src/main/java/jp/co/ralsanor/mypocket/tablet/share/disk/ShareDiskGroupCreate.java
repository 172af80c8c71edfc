/*
 * Form for creating a disk share group with a name, a summary, a capacity and an access mode.
 * onCreate reads the total, group and private sizes from the intent to work out free space. If any
 * size is missing or less than 1<<20 is free, the capacity row is hidden and both the field and
 * the create button are disabled; otherwise the capacity may range from mMin to toMB(free). Text
 * watchers clamp the capacity and re-evaluate the create button. Tapping create checks encoded
 * byte lengths and starts CreateGroupTask if none is running, and doCreate gathers the form for
 * the disk share manager.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareEntry;
import jp.co.ralsanor.mypocket.tablet.share.ShareGroupCreate;

public class ShareDiskGroupCreate extends ShareGroupCreate{
  private static final int GROUP_NAME_MAX_LENGTH = 256;
  private static final int GROUP_SUMMARY_MAX_LENGTH = 500;
  /**
   * Capacity offered in the field when free space allows it, in MB.
   */
  private static final long DEFAULT_CAPACITY_SIZE = 10; //MB

  private EditText mNameView;
  private EditText mSummaryView;
  private EditText mCapacityView;
  private View mCreateButton;
  
  //容量の範囲
  private long mMin = 1;
  /**
   * Upper capacity bound, assigned only when the capacity field is enabled; otherwise it keeps
   * Java's default of 0.
   */
  private long mMax;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.sharedisk_group_create, R.id.linearlayout_header);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    mNameView = (EditText)findViewById(R.id.edittext_sharegroup_create_name);
    mSummaryView = (EditText)findViewById(R.id.edittext_sharegroup_create_summary);
    mCapacityView = (EditText)findViewById(R.id.edittext_sharegroup_create_capacity);
    mCreateButton = findViewById(R.id.button_sharegroup_create);
    final View capacityStrageView = findViewById(R.id.tablerow_sharegroup_create_space);
    
    // LengthFilter caps the character count; the byte limit in MS932 is checked again when create
    // is tapped.
    InputFilter[] nameFilter = new InputFilter[2];
    nameFilter[0] = new InputFilter.LengthFilter(GROUP_NAME_MAX_LENGTH);
    nameFilter[1] = new CommonFilters.CommentCreateInputFilter();
    mNameView.setFilters(nameFilter);
    mNameView.addTextChangedListener(mGroupNameTextWatcher);
    
    InputFilter[] summaryFilter = new InputFilter[2];
    summaryFilter[0] = new InputFilter.LengthFilter(GROUP_SUMMARY_MAX_LENGTH);
    summaryFilter[1] = new CommonFilters.CommentCreateInputFilter();
    mSummaryView.setFilters(summaryFilter);
    mSummaryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // event is null when the action comes from the soft keyboard's action key
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
          manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
          manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Returning true consumes every editor action from the summary field.
        return true;
      }
    });

    final Intent intent = getIntent();
    if (intent == null) {
      capacityStrageView.setVisibility(View.INVISIBLE);
      mCapacityView.setEnabled(false);
      mCreateButton.setEnabled(false);
    } else {
      // Missing extras default to -1, which the check below treats as unknown sizes.
      long total = intent.getLongExtra("total_size", -1);
      long shareSize = intent.getLongExtra("group_size", -1);
      long privateSize = intent.getLongExtra("private_size", -1);

      // Computed before validation but only used after the -1 cases have been filtered out.
      long used = shareSize + privateSize;
      long free = total - used;

      if (total < 0 || shareSize < 0 || privateSize < 0) {
        capacityStrageView.setVisibility(View.INVISIBLE);
        mCapacityView.setEnabled(false);
        mCreateButton.setEnabled(false);
      } else if (free < (1<<20)) {
        capacityStrageView.setVisibility(View.INVISIBLE);
        mCapacityView.setEnabled(false);
        mCreateButton.setEnabled(false);
      }else {
        capacityStrageView.setVisibility(View.VISIBLE);
        mCapacityView.setEnabled(true);
        final TextView capacityRangeView = (TextView)findViewById(R.id.textview_sharegroup_create_capacity_range);
        final TextView capacitySpaceView = (TextView)findViewById(R.id.textview_sharegroup_create_capacity_space);
        final ProgressBar capacityBarView = (ProgressBar)findViewById(R.id.progressbar_sharegroup_create_capacity_space);

        capacityRangeView.setText(String.format(getString(R.string.F313), mMin ,toMB(free))); //MB
        capacitySpaceView.setText(String.format(getString(R.string.F314), changeMB(used), changeMB(total)));//MB
        // For example, used 30 and total 120 give 100*30/120 = 25; the multiplication is done in
        // long before the int cast.
        capacityBarView.setProgress((int)(100 * used / total));

        mCapacityView.addTextChangedListener(mCapacityTextWatcher);

        InputFilter[] capacityFilter = new InputFilter[1];
        capacityFilter[0] = new CommonFilters.NumberInputFilter();

        mCapacityView.setFilters(capacityFilter);
        // mMax must be set before the setText below, because that call fires the capacity watcher,
        // which clamps against mMax.
        mMax = toMB(free);
        // For example, mMax 4 fills in "4", while mMax 50 fills in the default "10".
        mCapacityView.setText(mMax < DEFAULT_CAPACITY_SIZE ?
            "" + mMax : "" + DEFAULT_CAPACITY_SIZE);
      }
    }

    mCreateButton.setOnClickListener(mCreateButtonClickListener);
    manageCreateButtonEnabled();
  }

  @Override
  protected void startInitialTask() {
    //do nothing
  }

  @Override
  protected void stopInitialTask() {
    //do nothing
  }

  @Override
  protected void onStartTask() {
    //do nothing
  }

  @Override
  protected void onEndTask(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
    // Clearing mTask lets startCreateTask run again after an attempt has finished.
    mTask = null;
  }
  
  @Override
  protected void notifyCreateGroupSuccess(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
    if (result != null) {
      // The result is cast to DiskShareEntry; a null result leaves this screen open.
      final DiskShareEntry entry = (DiskShareEntry) result;
      String groupUrlId = entry.getGroupId();
      String groupName = mNameView.getText().toString();
      Intent intent = new Intent(this, ShareDiskMemberAddList.class);
      intent.putExtra("group_id",groupUrlId);
      intent.putExtra("group_name",groupName);
      startActivity(intent);
      // Finishing keeps the back button from returning to the completed form.
      finish();
    }
  }

  @Override
  protected jp.co.ralsanor.mypocket.tablet.lib.Result doCreate() {
    final String name = mNameView.getText().toString();
    final String summary = mSummaryView.getText().toString();
    final String capacityStr = mCapacityView.getText().toString();
    long capacity;
    try {
      // Unparsable text falls back to mMin.
      capacity = Long.parseLong(capacityStr);
    } catch (Exception e) {
      capacity = mMin;
    }
    RadioButton readonlyView
        = (RadioButton)findViewById(R.id.radiobutton_sharegroup_create_access_readonly);
    // Read-only maps to access 2, anything else to 1.
    final int access = readonlyView.isChecked() ? 2 : 1;
    jp.co.ralsanor.mypocket.tablet.lib.Result result = mService.getDiskShareManager().createGroup(name, summary, capacity, access);
    return result;
  }

  private View.OnClickListener mCreateButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {
        // LengthFilter counts characters but this counts MS932 bytes, where Japanese characters
        // usually take two, so 200 kanji pass the filter yet make 400 bytes and trigger the hint.
        // An unsupported encoding ends the tap without starting the task.
        if (mNameView.getText().toString().getBytes("MS932").length > GROUP_NAME_MAX_LENGTH) {
          CommonUtils.hintPopup(ShareDiskGroupCreate.this, ShareDiskGroupCreate.this.getString(R.string.H301));
          return;
        }
      } catch (UnsupportedEncodingException e) {
        DebugUtil.printStackTrace(e);
        return;
      }
      
      try {
        if (mSummaryView.getText().toString().getBytes("MS932").length > GROUP_SUMMARY_MAX_LENGTH) {
          CommonUtils.hintPopup(ShareDiskGroupCreate.this, ShareDiskGroupCreate.this.getString(R.string.H302));
          return;
        }
      } catch (UnsupportedEncodingException e) {
        DebugUtil.printStackTrace(e);
        return;
      }

      startCreateTask();
    }
  };

  private void startCreateTask(){
    // A tap while a task is still pending is ignored.
    if(mTask == null){
      mTask = new CreateGroupTask();
      mTask.execute();
    }
  }

  private TextWatcher mCapacityTextWatcher = new TextWatcher(){
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      String text = s.toString();

      try{
        long v = Long.parseLong(text);
        // Setting text here re-enters this watcher with the new text. For example, "007" parses to
        // 7 and is rewritten as "7", and with mMax 50, typing 80 is replaced by 50 and a popup is
        // shown.
        if (text.length() >= 2 && text.charAt(0) == '0') {
          mCapacityView.setText("" + v);
        } else if (v < mMin) {
          mCapacityView.setText("" + mMin);
          CommonUtils.helpPopup(ShareDiskGroupCreate.this,
              String.format(getString(R.string.H304)));
        } else if (v > mMax) {
          mCapacityView.setText("" + mMax);
          CommonUtils.helpPopup(ShareDiskGroupCreate.this,
              String.format(getString(R.string.H303), mMax));
        }
      }catch (Exception e) {
        // Empty or unparsable text, for example after the field is cleared, is replaced with mMin.
        mCapacityView.setText("" + mMin);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      //do nothing.
    }

    @Override
    public void afterTextChanged(Editable s) {
      manageCreateButtonEnabled();
    }
  };
  private TextWatcher mGroupNameTextWatcher = new TextWatcher(){
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      //do nothing
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      //do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
      manageCreateButtonEnabled();
    }
  };

  private void manageCreateButtonEnabled(){
    String name = mNameView.getText().toString();
    String capa = mCapacityView.getText().toString();
    // The button is enabled only while both the name and the capacity are non-empty.
    if(name.length() != 0 && capa.length() != 0){
      mCreateButton.setEnabled(true);
    }else{
      mCreateButton.setEnabled(false);
    }
  }
}
