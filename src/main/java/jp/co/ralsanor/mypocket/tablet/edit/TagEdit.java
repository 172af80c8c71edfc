/*
 * An activity lets the user choose tags from the list a bound service supplies, create new tags,
 * and then either return the chosen tag ids and names to the caller or write them onto a set of
 * files. onCreate reads the intent extras and binds the service. Once the service connects,
 * GetTagListTask fills mTagItems, marks the tags chosen at launch as checked, and sorts the list.
 * Row clicks toggle items, AddTagTask inserts a new checked item at the top, and OK either returns
 * the result at once or first runs UpdateFileInfoTask. mTagListReady keeps Add and OK disabled
 * until the list load has finished.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.KeyboardEventLinearLayout;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.TagInfo;
import jp.co.ralsanor.mypocket.tablet.lib.TagManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

public class TagEdit extends RootActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {

    private MyPocketService mService;

    /**
     * Shared by the adapter, the row click handler and all three tasks; the tasks read and change
     * it only in their UI-thread callbacks.
     */
    private ArrayList<TagItem> mTagItems = new ArrayList<TagItem>();
    private TagListAdapter mAdapter = new TagListAdapter();

    /**
     * Set once the list load has finished, even when it failed, so OK also works on an empty list.
     */
    private boolean mTagListReady;
    private String mAdditionalTagId;
    private String[] mInitialTagIds;
    private String[] mInitialTagNames;
    /**
     * When null, OK only returns the checked tags; otherwise those tags are first written onto
     * each of these files.
     */
    private String[] mFileIds;

    private KeyboardEventLinearLayout mKeyboardLayout;
    private LinearLayout mOkCancelLayout;
    private EditText mTagNameView;
    private Button mAddButton;
    private Button mOkButton;
    private ListView mListView;

    private GetTagListTask mGetTask;
    private AddTagTask mAddTask;
    private UpdateFileInfoTask mUpdateTask;
    private MyServiceConnection mServiceConnection;

    private boolean mWarnIfDeselect;

    /**
     * Non-null only after the user has confirmed removing a tag that was checked at launch;
     * UpdateFileInfoTask treats that as the signal to collect removals.
     */
    private String removeTagId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.tag_edit, R.id.framelayout_header);

        mInitialTagIds = getIntent().getStringArrayExtra("tag_id");
        mInitialTagNames = getIntent().getStringArrayExtra("tag_name");
        mAdditionalTagId = getIntent().getStringExtra("additional_tag_id");
        if (mAdditionalTagId == null) {
        	// An empty default gives the equals call in GetTagListTask a non-null receiver.
        	mAdditionalTagId = "";
        }
        mWarnIfDeselect = getIntent().getBooleanExtra("warn_deselect", false);
        mFileIds = getIntent().getStringArrayExtra("file_id");

        mKeyboardLayout = (KeyboardEventLinearLayout) findViewById(R.id.keyboard_linearlayout);
        mKeyboardLayout.setKeyboardListener(new KeyboardEventLinearLayout.KeyboardListener() {
			@Override
			public void onKeyboardShown() {
				// Hiding OK and Cancel while the keyboard is up leaves more room for the list and
				// the text field.
				mOkCancelLayout.setVisibility(View.GONE);
			}
			@Override
			public void onKeyboardHidden() {
				mOkCancelLayout.setVisibility(View.VISIBLE);
			}
		});

        mTagNameView = (EditText) findViewById(R.id.tagedit_edit_tagname);
        mTagNameView.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    // Adding from the keyboard's Go action has the same conditions that enable the Add
			    // button. Returning true consumes every editor action, including ones that add
			    // nothing.
			    if (mTagNameView.getText().length() > 0 && mTagListReady && actionId == EditorInfo.IME_ACTION_GO) {
					mAddTask = new AddTagTask();
					mAddTask.execute();
				}
				return true;
			}
        });
        // Input passes the project's tag-name filter and is capped at 300 characters.
        mTagNameView.setFilters(new InputFilter[]{
            new CommonFilters.TagNameInputFilter(),
            new InputFilter.LengthFilter(300)
        });
        mTagNameView.addTextChangedListener(this);

        mAddButton = (Button) findViewById(R.id.tagedit_button_add);
        mAddButton.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.tagedit_listview);
        mListView.setOnItemClickListener(this);
        mListView.setFocusableInTouchMode(false);

        mOkCancelLayout = (LinearLayout) findViewById(R.id.ok_cancel_linearlayout);
        mOkButton = (Button) findViewById(R.id.tagedit_button_ok);
        mOkButton.setOnClickListener(this);
        findViewById(R.id.tagedit_button_cancel).setOnClickListener(this);

        mServiceConnection = new MyServiceConnection();
        bindService(new Intent(this, MyPocketService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        // Runs before the service has connected, so both buttons start disabled.
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        // The binding made in onCreate is released here whether or not the service is still
        // connected.
        if (mServiceConnection != null) {
        	unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    protected void onPocketMovieServiceConnected(MyPocketService service) {
        mService = service;

        // The list task needs mService, so it starts only after the connection delivers it.
        updateButtons();

        mGetTask = new GetTagListTask();
        mGetTask.execute();
    }

    protected void onPocketMovieServiceDisconnected() {
        mService = null;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.tagedit_button_add:
			// No re-check is needed, because updateButtons keeps this button disabled unless there
			// is text and the list is ready.
			mAddTask = new AddTagTask();
			mAddTask.execute();
        	break;
        case R.id.tagedit_button_ok:
           	onOkButtonClicked();
        	break;
        case R.id.tagedit_button_cancel:
        	setResult(RESULT_CANCELED);
        	finish();
        	break;
        default:
        	super.onClick(v);
        	break;
        }
    }

    private void onOkButtonClicked() {
    	// With file ids, the result is returned only once UpdateFileInfoTask's onPostExecute sees
    	// success.
    	if (mFileIds != null) {
			mUpdateTask = new UpdateFileInfoTask();
			mUpdateTask.execute();
    	} else {
    		finishWithResultOK();
    	}
    }

    private void finishWithResultOK() {
		// The two arrays are parallel by index and follow the list's display order. That order is
		// the sorted load order, with any added tags at the front.
		ArrayList<String> tagIds = new ArrayList<String>();
		ArrayList<String> tagNames = new ArrayList<String>();
		for (TagItem item : mTagItems) {
			if (item.checked) {
				tagIds.add(item.tagId);
				tagNames.add(item.tagName);
			}
		}

		Intent intent = new Intent();
		intent.putExtra("tag_id", tagIds.toArray(new String[tagIds.size()]));
        intent.putExtra("tag_name", tagNames.toArray(new String[tagNames.size()]));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	final TagItem item = mTagItems.get(position);
    	// While the warning flag is set, clicking a tag checked at launch can only uncheck it, and
    	// only after confirmation; clicks on all other rows simply toggle.
    	if (mWarnIfDeselect && item.initialChecked) {
    		final CommonDialog.ConfirmWindow confirm = new CommonDialog.ConfirmWindow(this, getString(R.string.D07));
    		confirm.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
				@Override
				public void confirm(Boolean result) {
					if (result) {
						// Clearing the flag means only the first confirmed removal asks, and
						// removeTagId holds that one tag. The update task reads this same flag to
						// decide whether to drop the initial tags left unchecked.
						mWarnIfDeselect = false;
						item.checked = false;
						mAdapter.notifyDataSetChanged();
                        removeTagId = item.tagId;
					}
				}
			});
    		confirm.show();
    	} else {
    		item.checked = !item.checked;
    		mAdapter.notifyDataSetChanged();
    	}
    }

    private void updateButtons() {
    	// Add needs both a non-empty name and a loaded list; OK needs only the loaded list.
    	mAddButton.setEnabled(mTagNameView.getText().length() > 0 && mTagListReady);
    	mOkButton.setEnabled(mTagListReady);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	// Re-evaluates the Add button on every edit, so clearing the field disables it.
    	updateButtons();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * initialChecked records whether the tag was chosen at launch; checked is the current state
     * shown in the row.
     */
    private static class TagItem {
    	String tagName;
    	String tagId;
    	boolean checked;
    	boolean initialChecked;
    }

    private class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder type to reach the service object in
            // the same process.
            onPocketMovieServiceConnected(((MyPocketService.MyPocketBinder) service).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onPocketMovieServiceDisconnected();
        }
    }

    private class GetTagListTask extends AsyncTask<Void, Void, EntryList> {

        @Override
        protected EntryList doInBackground(Void... params) {
        	return mService.getTagInfoList();
        }

        @Override
        protected void onPostExecute(EntryList result) {
        	// The progress view is hidden and the list marked ready on every path, including a
        	// null result or an error status.
        	findViewById(R.id.tagedit_progress).setVisibility(View.GONE);

        	if (result != null) {
                // Status 1 is handled as success; any other status is passed to the shared error
                // handler without closing the screen.
                if (result.getStatus() == 1) {
                	List<String> initialTagIds;
                	if (mInitialTagIds == null) {
                		initialTagIds = Collections.emptyList();
                	} else {
                		initialTagIds = Arrays.asList(mInitialTagIds);
                	}

                	List<String> initialTagNames;
                	if (mInitialTagNames == null) {
                		initialTagNames = Collections.emptyList();
                	} else {
                		initialTagNames = Arrays.asList(mInitialTagNames);
                	}

                	String topTagName = null;
                    for (EntryList.Entry entry : result.getEntryList()) {
                    	TagItem item = new TagItem();
                    	item.tagName = entry.getTitle();
                    	item.tagId = entry.getTagId();

                    	if (mAdditionalTagId.equals(item.tagId)) {
                    		topTagName = item.tagName;
                    	}

                    	// Matching against the launch names uses a display form. A tag named like
                    	// string B203 is compared as B204, and one named F128 is compared with a
                    	// star prefix. The launch names are assumed to be in that form.
                    	String tagName = item.tagName;
                    	if (getString(R.string.B203).equals(tagName)) {
                    		tagName = getString(R.string.B204);
                    	} else if (getString(R.string.F128).equals(tagName)) {
                    		tagName = "\u2605" + getString(R.string.F128);
                    	}

                    	// A tag is pre-checked if either its display name or its id appears among
                    	// the launch values; names are tried first.
                    	if (item.tagName != null && initialTagNames.contains(tagName)) {
                    		item.initialChecked = true;
                    		item.checked = true;
                    	} else if (item.tagId != null && initialTagIds.contains(item.tagId)) {
                    		item.initialChecked = true;
                    		item.checked = true;
                    	}

                    	mTagItems.add(item);
                    }

                    // The comparator needs the checked flags set above, so sorting happens after
                    // the loop.
                    Collections.sort(mTagItems, new TagItemComparator(topTagName));
                } else {
                	CommonUtils.errorHandle(TagEdit.this, result, false);
                }
            }

        	mListView.setAdapter(mAdapter);
        	mTagListReady = true;
        	updateButtons();
        }
    }

    // Orders the top tag first, then checked tags, then by name.
    private class TagItemComparator implements Comparator<TagItem> {
        /**
         * Name of the tag matching the additional_tag_id extra, or null when no loaded tag has
         * that id.
         */
        private String topTagName = null;
        public TagItemComparator(String tagName) {
            topTagName = tagName;
        }

        @Override
        public int compare(TagItem t1, TagItem t2) {
            // Starts at -1, so whenever t1 is the top tag, t1 sorts first. For example, t1 "b"
            // checked against t2 "a" unchecked gives -1 (checked first). Two unchecked tags "a"
            // and "b" fall through to compareTo, which gives a negative value.
            int retVal = -1;
        	if (!t1.tagName.equals(topTagName)) {
                if (t2.tagName.equals(topTagName)) {
                    retVal = 1;
                } else {
                    if (t1.checked != t2.checked) {
                        if (!t1.checked) {
                            retVal = 1;
                        }
                    } else {
                        retVal = t1.tagName.compareTo(t2.tagName);
                    }
                }
            }

            return retVal;
        }
    }

    private class AddTagTask extends AsyncTask<Void, Void, TagInfo> {

    	String mTagName;
    	CommonDialog.ProgressWindow mProgressWindow;

    	@Override
    	protected void onPreExecute() {
    		// The name is read on the UI thread before the background call, so edits made while
    		// the task runs do not affect it.
    		mTagName = mTagNameView.getText().toString();

    		mProgressWindow = new CommonDialog.ProgressWindow(TagEdit.this);
    		mProgressWindow.show();
    	}

		@Override
		protected TagInfo doInBackground(Void... params) {
			return mService.addTag(mTagName);
		}

		@Override
		protected void onPostExecute(TagInfo result) {
			mProgressWindow.dismiss();

			if (result != null) {
				if (result.getStatus() == 1) {
					TagItem item = new TagItem();
					item.tagName = result.getTag();
					item.tagId = result.getTagId();
					// initialChecked stays false, so a new tag is never collected for removal and
					// never triggers the deselect warning.
					item.checked = true;

					// Clearing the field also fires onTextChanged, which disables Add again.
					mTagNameView.setText("");
					mTagItems.add(0, item);
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(0);

					// Records the new id-to-name pair in the shared TagManager so other screens
					// can resolve it.
					TagManager.getInstance().addTagIdToName(item.tagId, item.tagName);
				} else {
					CommonUtils.errorHandle(TagEdit.this, result, true);
				}
			}
		}
    }

    private class UpdateFileInfoTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {

    	ArrayList<String> mTagIds = new ArrayList<String>();
    	ArrayList<String> mRemoveTagIds = new ArrayList<String>();
    	CommonDialog.ProgressWindow mProgressWindow;
        private String mActDate;

    	@Override
    	protected void onPreExecute() {
            mActDate = ActionLogUtil.getActDate();

    		// Snapshots the current choices on the UI thread before the background loop starts. A
    		// tag is collected for removal only after a confirmed removal, and only if it was
    		// checked at launch and is now unchecked.
    		for (TagItem item : mTagItems) {
    			if (item.checked) {
    				mTagIds.add(item.tagId);
    			} else if (removeTagId != null && item.initialChecked) {
    				mRemoveTagIds.add(item.tagId);
    			}
    		}

    		mProgressWindow = new CommonDialog.ProgressWindow(TagEdit.this);
    		mProgressWindow.show();
    	}

		@Override
		protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... params) {
			jp.co.ralsanor.mypocket.tablet.lib.Result errorResult = null;

			int numSuccess = 0;

    		// Each file gets the checked ids plus its own current tags, minus any collected
    		// removals. A fresh list per file keeps one file's tags out of the next.
    		for (String fileId : mFileIds) {
    			ArrayList<String> tagIds = new ArrayList<String>();
    			tagIds.addAll(mTagIds);

    			FileInfo fileInfo = mService.getFileManager().getFileInfo(fileId);
    			if (fileInfo.getStatus() == 1) {
    				String fileName = fileInfo.getFileName();
    				String summary = fileInfo.getSummary();

    				List<String> sceneIdList = fileInfo.getSceneIdList();

    				// Keep the file's existing tags, except the initial tags unchecked after a confirmed removal
    				for (String tagId : fileInfo.getTagIdList()) {
    					// While the flag is still set, no removal was confirmed, so every existing
    					// tag is kept.
    					if(mWarnIfDeselect){
                            tagIds.add(tagId);
                        } else {
                            if(!mWarnIfDeselect && !mRemoveTagIds.contains(tagId)) {
                                tagIds.add(tagId);
                            }
                        }
                    }

					// The file's name, summary, scene ids and face ids are sent back as read, and
					// the three null arguments pass no value for those positions; only the tag
					// list is built here.
					FileInfo result = mService.getFileManager().changeFileInfo(
							fileId, fileName, null, null, null, summary, tagIds, sceneIdList, fileInfo.getFaceIdList());
					if (result.getStatus() == 1) {
					    numSuccess++;

                        // Each successful update queues one action-log entry with act id 7, the
                        // file's name and kind, and its resulting tags. All entries share the
                        // timestamp taken in onPreExecute.
                        ActionLogData mActLogData = new ActionLogData();
                        mActLogData.setActDate(mActDate);
                        mActLogData.setActId(7);
                        mActLogData.setFileName(result.getFileName());
                        mActLogData.setFileKind(ActionLogUtil.getFileKind(result.getFileName()));
                        mActLogData.setFileTag(ActionLogUtil.getFileTag(result.getTagIdList()));

                        ActionLogManager.getInstance().addActionLog(mActLogData);
					} else if (isIgnorableError(result)) {
    					if (errorResult == null) {
    						errorResult = result;
    					}
					} else {
						// Any other error stops the loop at once. Files after this one are not
						// processed, and the feeds are still marked expired.
						mService.setAllFeedsExpired();
						return result;
					}
				} else if (isIgnorableError(fileInfo)) {
					if (errorResult == null) {
						errorResult = fileInfo;
					}
				} else {
					mService.setAllFeedsExpired();
					return fileInfo;
				}
    		}

			mService.setAllFeedsExpired();

            // The queued log entries are sent once at the end, and only if something was actually
            // updated.
            if(numSuccess >= 1){
                ActionLogManager.getInstance().sendActionLog();
            }

    		// A single success makes the whole run count as a success. For example, with three
    		// files where the first gets an ignorable error and the second succeeds, the result is
    		// null. When every file fails with ignorable errors, the first error is returned. An
    		// empty file id array also gives null.
    		return numSuccess >= 1 ? null : errorResult;
		}

		private boolean isIgnorableError(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
			// Only status 3 with HTTP 400 counts as ignorable, and only when the error code is
			// none of the three listed ones.
			return result.getStatus() == 3
				&& result.getHttpStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST
				&& !result.getErrorCode().equals("ATOM0003E")
				&& !result.getErrorCode().equals("ATOM0030E")
				&& !result.getErrorCode().equals("ATOM0052E");
		}

		@Override
		protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
			mProgressWindow.dismiss();

			// A null result means success, so the checked tags are returned as the activity
			// result; otherwise the error handler runs and the screen stays open.
			if (result == null) {
				finishWithResultOK();
			} else {
				CommonUtils.errorHandle(TagEdit.this, result, true);
			}
		}
    }

    private class TagListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mTagItems.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
        	return true;
        }

        @Override
        public boolean isEnabled(int position) {
        	return true;
        }

        @Override
        public Object getItem(int position) {
            return mTagItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions are used as ids, because items have no stable numeric id and adding a tag
            // shifts every position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	TagListItemView tagView;
        	// A recycled row is reused only if it is one of these views; otherwise a new one is
        	// inflated.
        	if (convertView instanceof TagListItemView) {
        		tagView = (TagListItemView) convertView;
        	} else {
        		tagView = new TagListItemView(parent.getContext());
        	}

        	TagItem item = mTagItems.get(position);
        	tagView.setText(item.tagName);
        	tagView.setChecked(item.checked);

        	return tagView;
        }
    }

    /**
     * One list row: a tag name next to a checkbox. The checkbox only mirrors the item's checked
     * state; row clicks change that state through onItemClick.
     */
    private class TagListItemView extends FrameLayout {

    	private TextView mTextView;
    	private CheckBox mCheckBox;

    	public TagListItemView(Context context) {
    		super(context);
            getLayoutInflater().inflate(R.layout.tag_edit_item, this);
            mTextView = (TextView) findViewById(R.id.tagedit_text_tagname);
            mCheckBox = (CheckBox) findViewById(R.id.tagedit_checkbox);
    	}

    	public void setText(String text) {
    		mTextView.setText(text);
    	}

    	public void setChecked(boolean b) {
    		mCheckBox.setChecked(b);
    	}
    }
}
